/*
 * Carries a certificate, key, alias, slot number and three flags between Android components as a
 * Parcelable. writeToParcel writes every field as a Serializable in a fixed order, and the Parcel
 * constructor reads them back in that order. Equality looks only at the certificate and the key's
 * encoded bytes.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Arrays;

public final class KeyEntry implements Parcelable {
    public Certificate certificate = null;
    public Key key = null;
    public String alias = "";
    public int slot = -1;
    public boolean isLocked = false;
    public boolean exportable = true;
    public boolean shared = false;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side would
     * cast values into the wrong fields or throw ClassCastException.
     */
    public KeyEntry(Parcel in) {
        certificate = (Certificate) in.readSerializable();
        key = (Key) in.readSerializable();
        alias = (String) in.readSerializable();
        slot = (Integer) in.readSerializable();
        isLocked = (Boolean) in.readSerializable();
        exportable = (Boolean) in.readSerializable();
        shared = (Boolean) in.readSerializable();
    }

    public KeyEntry() {

    }

    public static final Creator<KeyEntry> CREATOR = new Creator<KeyEntry>() {
        @Override
        public KeyEntry createFromParcel(Parcel in) {
            return new KeyEntry(in);
        }

        @Override
        public KeyEntry[] newArray(int size) {
            return new KeyEntry[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // For a non-KeyEntry argument this falls back to Object.equals, which is identity.
        // Identity was already ruled out above, so the result is false.
        if ((obj == null) || (!(obj instanceof KeyEntry))) {
            return super.equals(obj);
        }

        KeyEntry entry = (KeyEntry) obj;

        // An entry with a null certificate never equals another instance, even if every other
        // field matches. Alias, slot and the flags are never compared.
        if (certificate == null || !certificate.equals(entry.certificate)) {
            return false;
        }

        // Keys match if they are the same reference, which covers both being null, or if both are
        // present with identical encoded byte arrays.
        return (key == entry.key) || (key != null && entry.key != null && Arrays.equals(key.getEncoded(), entry.key.getEncoded()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Primitives are autoboxed into Integer and Boolean here, so the constructor can unbox
        // them after casting.
        dest.writeSerializable(certificate);
        dest.writeSerializable(key);
        dest.writeSerializable(alias);
        dest.writeSerializable(slot);
        dest.writeSerializable(isLocked);
        dest.writeSerializable(exportable);
        dest.writeSerializable(shared);
    }
}
