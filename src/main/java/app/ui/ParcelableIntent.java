/*
 * Carries an IntentSender, an Intent, a request code and flags through a Parcel so the four values
 * can travel in a Bundle or between components. CREATOR rebuilds an instance with the Parcel
 * constructor, which reads the fields in exactly the order writeToParcel writes them.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for an {@link IntentSender}, an {@link Intent} and two int values.
 */
@SuppressLint("BanParcelableUsage")
public final class ParcelableIntent implements Parcelable {
    public static final Creator<ParcelableIntent> CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new ParcelableIntent(parcel);
        }

        @Override
        public final Object[] newArray(int size) {
            // The caller chooses the size, and every slot starts as null.
            return new ParcelableIntent[size];
        }
    };

    public final int flags;
    public final Intent intent;
    public final IntentSender intentSender;
    public final int requestCode;

    public ParcelableIntent(IntentSender intentSender, Intent intent, int requestCode, int flags) {
        this.intentSender = intentSender;
        this.intent = intent;
        this.requestCode = requestCode;
        this.flags = flags;
    }

    /**
     * The reads must mirror writeToParcel exactly. Swapping the two readInt calls would silently
     * exchange requestCode and flags, since both are plain ints.
     */
    public ParcelableIntent(Parcel parcel) {
        this.intentSender = (IntentSender) parcel.readParcelable(IntentSender.class.getClassLoader());
        this.intent = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
        this.requestCode = parcel.readInt();
        this.flags = parcel.readInt();
    }

    @Override
    public final int describeContents() {
        // Zero declares that the parcel holds no special contents such as file descriptors.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int writeFlags) {
        // The framework's writeFlags are passed on so the nested parcelables are written under the
        // same rules.
        parcel.writeParcelable(this.intentSender, writeFlags);
        parcel.writeParcelable(this.intent, writeFlags);
        parcel.writeInt(this.requestCode);
        parcel.writeInt(this.flags);
    }
}
