/*
 * Parceler converter that writes and reads one of three shapes, chosen by kind: a single value, a
 * collection, or a SparseArray. Subclasses supply the per-element write and read and the empty
 * collection to fill. Each shape starts with an int header in which -1 means null. The same kind
 * must be used to read a parcel as was used to write it, because the layouts differ.
 */
package app.ui;

import android.os.Parcel;
import android.util.SparseArray;

import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.parceler.ParcelConverter;

public abstract class KindedValueCodec implements ParcelConverter {
  // 2: collection, 3: single value, anything else: sparse array.
  public final int kind;

  public KindedValueCodec(int kind) {
    this.kind = kind;
  }

  public abstract List resolveList(List value, String checksum)
    throws SSLPeerUnverifiedException;

  public abstract Collection newCollection();

  public abstract void writeSingle(Object value, Parcel dest);

  public abstract Object readSingle(Parcel parcel);

  public abstract void writeItem(Object item, Parcel dest);

  public abstract Object readItem(Parcel parcel);

  @Override public final void toParcel(Object value, Parcel dest) {
    switch (kind) {
      case 3: {
        if (value == null) {
          dest.writeInt(-1);
        } else {
          dest.writeInt(1);
          writeSingle(value, dest);
        }
        break;
      }
      case 2: {
        Collection collection = (Collection) value;
        if (collection == null) {
          dest.writeInt(-1);
        } else {
          // The size header is followed by each item in iteration order, and fromParcel reads back
          // exactly that many items.
          dest.writeInt(collection.size());
          for (Object item : collection) {
            writeItem(item, dest);
          }
        }
        break;
      }
      default: {
        SparseArray sparseArray = (SparseArray) value;
        if (sparseArray == null) {
          dest.writeInt(-1);
        } else {
          dest.writeInt(sparseArray.size());
          for (int i = 0; i < sparseArray.size(); i++) {
            // Each entry is written as a key followed by its value, so {5: a, 9: b} becomes 2, 5,
            // a, 9, b.
            dest.writeInt(sparseArray.keyAt(i));
            writeItem(sparseArray.valueAt(i), dest);
          }
        }
        break;
      }
    }
  }

  @Override public final Object fromParcel(Parcel parcel) {
    Object result = null;
    int size;
    switch (kind) {
      case 3: {
        // Any header other than -1 means a value follows. toParcel writes 1 in that case.
        if (parcel.readInt() != -1) {
          result = readSingle(parcel);
        }
        break;
      }
      case 2: {
        size = parcel.readInt();
        if (size != -1) {
          Collection collection = newCollection();
          for (int i = 0; i < size; i++) {
            collection.add(readItem(parcel));
          }
          result = collection;
        }
        break;
      }
      default: {
        size = parcel.readInt();
        // Any negative header, not only -1, yields null here. A header of 0 yields an empty
        // SparseArray.
        if (size >= 0) {
          SparseArray sparseArray = new SparseArray(size);
          for (int i = 0; i < size; i++) {
            int key = parcel.readInt();
            Object value = readItem(parcel);
            // toParcel writes keys in keyAt order, which is ascending, so each append adds at the
            // end of the array.
            sparseArray.append(key, value);
          }
          result = sparseArray;
        }
        break;
      }
    }
    return result;
  }
}
