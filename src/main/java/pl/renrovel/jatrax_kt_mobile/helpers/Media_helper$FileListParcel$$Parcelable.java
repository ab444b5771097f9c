/*
 * Converts a Media_helper.FileListParcel, which holds a list of FileListItem, to and from an
 * Android Parcel. The format is the container's int identity, then the list length, or -1 for a
 * null list, then each element in the FileListItem format. Container and elements share one
 * ObjectRegistry, so an item repeated in the list is stored once and comes back as one shared
 * instance. Read consumes the fields in the same order that write produces them.
 */
package pl.renrovel.jatrax_kt_mobile.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.ParcelHolder;
import app.ui.ObjectRegistry;

import java.util.ArrayList;
import java.util.List;

import org.parceler.ParcelerRuntimeException;

public class Media_helper$FileListParcel$$Parcelable
    implements Parcelable, ParcelHolder<Media_helper.FileListParcel> {

  private Media_helper.FileListParcel fileListParcel$$0;

  public Media_helper$FileListParcel$$Parcelable(Media_helper.FileListParcel fileListParcel$$2) {
    fileListParcel$$0 = fileListParcel$$2;
  }

  @Override
  public Media_helper.FileListParcel getParcel() {
    return fileListParcel$$0;
  }

  @Override
  public void writeToParcel(Parcel parcel$$2, int flags) {
    // Each top-level write uses a new registry, so identities are only meaningful within this one
    // parcel entry.
    write(fileListParcel$$0, parcel$$2, flags, new ObjectRegistry());
  }

  public static void write(Media_helper.FileListParcel fileListParcel$$1, Parcel parcel$$3, int flags, ObjectRegistry objectRegistry$$1) {
    int identity = objectRegistry$$1.indexOf(fileListParcel$$1);
    if (identity != -1) {
      parcel$$3.writeInt(identity);
      return;
    }
    parcel$$3.writeInt(objectRegistry$$1.append(fileListParcel$$1));
    // A null list is written as -1 so that read can tell it apart from an empty list, which is
    // written as 0.
    if (fileListParcel$$1.fileList == null) {
      parcel$$3.writeInt(-1);
    } else {
      parcel$$3.writeInt(fileListParcel$$1.fileList.size());
      for (Media_helper.FileListItem fileListItem$$2 : fileListParcel$$1.fileList) {
        // Passing the same registry lets items that repeat in the list be written as
        // back-references; for [a, a], a is written in full and then as its identity only.
        Media_helper$FileListItem$$Parcelable.write(fileListItem$$2, parcel$$3, flags, objectRegistry$$1);
      }
    }
  }

  public static final Parcelable.Creator<Media_helper$FileListParcel$$Parcelable> CREATOR = new Parcelable.Creator<Media_helper$FileListParcel$$Parcelable>() {

    @Override
    public Media_helper$FileListParcel$$Parcelable createFromParcel(Parcel parcel$$0) {
      return new Media_helper$FileListParcel$$Parcelable(read(parcel$$0, new ObjectRegistry()));
    }

    @Override
    public Media_helper$FileListParcel$$Parcelable[] newArray(int size) {
      return new Media_helper$FileListParcel$$Parcelable[size];
    }

  };

  public static Media_helper.FileListParcel read(Parcel parcel$$1, ObjectRegistry objectRegistry$$0) {
    int identity = parcel$$1.readInt();
    // A known identity returns the container read earlier, without consuming further data.
    if (objectRegistry$$0.hasIndex(identity)) {
      if (objectRegistry$$0.isInProgress(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Media_helper.FileListParcel) objectRegistry$$0.getItem(identity);
    }
    Media_helper.FileListParcel fileListParcel$$1 = null;
    // The container is registered before its items are read, so the slot is marked in progress
    // while the items are read.
    int key$$RESERVE = objectRegistry$$0.appendMarker();
    Media_helper.FileListParcel fileListParcel$$3 = new Media_helper.FileListParcel();
    objectRegistry$$0.replaceAt(key$$RESERVE, fileListParcel$$3);
    List<Media_helper.FileListItem> fileList$$0 = null;
    int listSize$$0 = parcel$$1.readInt();
    // Any negative length gives back a null list, which matches the -1 that write uses.
    if (listSize$$0 < 0) {
      fileList$$0 = null;
    } else {
      fileList$$0 = new ArrayList<Media_helper.FileListItem>(listSize$$0);
      for (int i$$0 = 0; i$$0 < listSize$$0; i$$0++) {
        Media_helper.FileListItem fileListItem$$1 = null;
        // An element that is a back-reference returns the earlier instance, so duplicate entries
        // share one object after reading.
        fileListItem$$1 = Media_helper$FileListItem$$Parcelable.read(parcel$$1, objectRegistry$$0);
        fileList$$0.add(fileListItem$$1);
      }
    }
    fileListParcel$$3.fileList = fileList$$0;
    fileListParcel$$1 = fileListParcel$$3;
    // Storing the finished container under its parcel identity lets later references to that
    // number find it.
    objectRegistry$$0.replaceAt(identity, fileListParcel$$1);
    return fileListParcel$$1;
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
