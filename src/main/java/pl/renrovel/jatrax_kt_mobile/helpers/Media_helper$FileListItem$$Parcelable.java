/*
 * Converts a Media_helper.FileListItem to and from an Android Parcel. The constructor,
 * writeToParcel and CREATOR handle one top-level item and give each call a fresh ObjectRegistry.
 * The static write and read methods hold the byte format, so other classes can nest items in a
 * registry they share. Each item is an int identity, followed the first time only by name,
 * fileNameWithPath, orgFileNameWithPath, size and changed, and read must consume them in that
 * order.
 */
package pl.renrovel.jatrax_kt_mobile.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.ParcelHolder;
import app.ui.ObjectRegistry;

import org.parceler.ParcelerRuntimeException;

public class Media_helper$FileListItem$$Parcelable
    implements Parcelable, ParcelHolder<Media_helper.FileListItem> {

  private Media_helper.FileListItem fileListItem$$0;

  public Media_helper$FileListItem$$Parcelable(Media_helper.FileListItem fileListItem$$2) {
    fileListItem$$0 = fileListItem$$2;
  }

  @Override
  public Media_helper.FileListItem getParcel() {
    return fileListItem$$0;
  }

  @Override
  public void writeToParcel(Parcel parcel$$2, int flags) {
    // Because the registry is created here, back-references only span this one write; a separate
    // writeToParcel call repeats every field.
    write(fileListItem$$0, parcel$$2, flags, new ObjectRegistry());
  }

  public static void write(Media_helper.FileListItem fileListItem$$1, Parcel parcel$$3, int flags, ObjectRegistry objectRegistry$$1) {
    int identity = objectRegistry$$1.indexOf(fileListItem$$1);
    // An item already in this registry is written as its identity alone, so a list holding the
    // same item twice stores its fields once.
    if (identity != -1) {
      parcel$$3.writeInt(identity);
      return;
    }
    parcel$$3.writeInt(objectRegistry$$1.append(fileListItem$$1));
    parcel$$3.writeString(fileListItem$$1.name);
    parcel$$3.writeString(fileListItem$$1.fileNameWithPath);
    parcel$$3.writeString(fileListItem$$1.orgFileNameWithPath);
    parcel$$3.writeLong(fileListItem$$1.size);
    // The flag is stored as an int, and read treats only 1 as true.
    parcel$$3.writeInt(fileListItem$$1.changed ? 1 : 0);
  }

  public static final Parcelable.Creator<Media_helper$FileListItem$$Parcelable> CREATOR = new Parcelable.Creator<Media_helper$FileListItem$$Parcelable>() {

    @Override
    public Media_helper$FileListItem$$Parcelable createFromParcel(Parcel parcel$$0) {
      return new Media_helper$FileListItem$$Parcelable(read(parcel$$0, new ObjectRegistry()));
    }

    @Override
    public Media_helper$FileListItem$$Parcelable[] newArray(int size) {
      return new Media_helper$FileListItem$$Parcelable[size];
    }

  };

  public static Media_helper.FileListItem read(Parcel parcel$$1, ObjectRegistry objectRegistry$$0) {
    int identity = parcel$$1.readInt();
    // A known identity is a back-reference, so the item read earlier is returned instead of new
    // bytes being consumed.
    if (objectRegistry$$0.hasIndex(identity)) {
      // An identity whose slot is still marked in progress points at an object that is only partly
      // built, so reading cannot continue.
      if (objectRegistry$$0.isInProgress(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Media_helper.FileListItem) objectRegistry$$0.getItem(identity);
    }
    Media_helper.FileListItem fileListItem$$1 = null;
    int key$$RESERVE = objectRegistry$$0.appendMarker();
    String name$$0 = parcel$$1.readString();
    String fileNameWithPath$$0 = parcel$$1.readString();
    // Name and path are read first because they are the constructor arguments, and the remaining
    // fields are assigned afterwards in write order.
    Media_helper.FileListItem fileListItem$$3 = new Media_helper.FileListItem(name$$0, fileNameWithPath$$0);
    objectRegistry$$0.replaceAt(key$$RESERVE, fileListItem$$3);
    fileListItem$$3.orgFileNameWithPath = parcel$$1.readString();
    fileListItem$$3.size = parcel$$1.readLong();
    fileListItem$$3.changed = parcel$$1.readInt() == 1;
    fileListItem$$1 = fileListItem$$3;
    // Storing the item under the identity read from the parcel lets later back-references with
    // that number resolve to this same instance.
    objectRegistry$$0.replaceAt(identity, fileListItem$$1);
    return fileListItem$$1;
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
