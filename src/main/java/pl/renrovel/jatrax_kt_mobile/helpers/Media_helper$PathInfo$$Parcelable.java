/*
 * Converts a Media_helper.PathInfo to and from an Android Parcel. The format is an int identity,
 * then the actualPath string, then the listHistory length, or -1 for null, followed by each
 * history string. Strings are written inline with no identity tracking, so equal strings are
 * stored again each time. The static write and read methods accept an outside registry so a
 * PathInfo can be nested, while writeToParcel and CREATOR start a fresh one.
 */
package pl.renrovel.jatrax_kt_mobile.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.ParcelHolder;
import app.ui.ObjectRegistry;

import java.util.ArrayList;
import java.util.List;

import org.parceler.ParcelerRuntimeException;

public class Media_helper$PathInfo$$Parcelable
    implements Parcelable, ParcelHolder<Media_helper.PathInfo> {

  private Media_helper.PathInfo pathInfo$$0;

  public Media_helper$PathInfo$$Parcelable(Media_helper.PathInfo pathInfo$$2) {
    pathInfo$$0 = pathInfo$$2;
  }

  @Override
  public Media_helper.PathInfo getParcel() {
    return pathInfo$$0;
  }

  @Override
  public void writeToParcel(Parcel parcel$$2, int flags) {
    write(pathInfo$$0, parcel$$2, flags, new ObjectRegistry());
  }

  public static void write(Media_helper.PathInfo pathInfo$$1, Parcel parcel$$3, int flags, ObjectRegistry objectRegistry$$1) {
    // A PathInfo already in the registry is written as its identity alone, and none of its fields
    // are written again.
    int identity = objectRegistry$$1.indexOf(pathInfo$$1);
    if (identity != -1) {
      parcel$$3.writeInt(identity);
      return;
    }
    parcel$$3.writeInt(objectRegistry$$1.append(pathInfo$$1));
    // actualPath comes before the history, and read must follow the same order.
    parcel$$3.writeString(pathInfo$$1.actualPath);
    if (pathInfo$$1.listHistory == null) {
      // -1 marks a null history, while 0 marks an empty one.
      parcel$$3.writeInt(-1);
    } else {
      parcel$$3.writeInt(pathInfo$$1.listHistory.size());
      for (String string$$0 : pathInfo$$1.listHistory) {
        // Each entry is written with writeString, so a null entry is written too and read with
        // readString.
        parcel$$3.writeString(string$$0);
      }
    }
  }

  public static final Parcelable.Creator<Media_helper$PathInfo$$Parcelable> CREATOR = new Parcelable.Creator<Media_helper$PathInfo$$Parcelable>() {

    @Override
    public Media_helper$PathInfo$$Parcelable createFromParcel(Parcel parcel$$0) {
      return new Media_helper$PathInfo$$Parcelable(read(parcel$$0, new ObjectRegistry()));
    }

    @Override
    public Media_helper$PathInfo$$Parcelable[] newArray(int size) {
      return new Media_helper$PathInfo$$Parcelable[size];
    }

  };

  public static Media_helper.PathInfo read(Parcel parcel$$1, ObjectRegistry objectRegistry$$0) {
    Media_helper.PathInfo pathInfo$$1 = null;
    int identity = parcel$$1.readInt();
    // A known identity is a back-reference, so the PathInfo read earlier is returned and no fields
    // are consumed.
    if (objectRegistry$$0.hasIndex(identity)) {
      if (objectRegistry$$0.isInProgress(identity)) {
        throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
      }
      return (Media_helper.PathInfo) objectRegistry$$0.getItem(identity);
    }
    // The slot is reserved before any fields are read, so the registry marks this identity as in
    // progress.
    int key$$RESERVE = objectRegistry$$0.appendMarker();
    Media_helper.PathInfo pathInfo$$3 = new Media_helper.PathInfo();
    objectRegistry$$0.replaceAt(key$$RESERVE, pathInfo$$3);
    pathInfo$$3.actualPath = parcel$$1.readString();
    List<String> listHistory$$0 = null;
    int listSize$$0 = parcel$$1.readInt();
    // Any negative length, not just -1, gives back a null list.
    if (listSize$$0 < 0) {
      listHistory$$0 = null;
    } else {
      listHistory$$0 = new ArrayList<String>(listSize$$0);
      for (int i$$0 = 0; i$$0 < listSize$$0; i$$0++) {
        String string$$0 = null;
        string$$0 = parcel$$1.readString();
        listHistory$$0.add(string$$0);
      }
    }
    pathInfo$$3.listHistory = listHistory$$0;
    pathInfo$$1 = pathInfo$$3;
    // The finished object is stored under the identity read from the parcel, so later references
    // to it resolve to this instance.
    objectRegistry$$0.replaceAt(identity, pathInfo$$1);
    return pathInfo$$1;
  }

  @Override
  public int describeContents() {
    return 0;
  }

}
