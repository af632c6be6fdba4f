/*
 * Parcelable holding whether headphone upmix is on and the upmix mode, so the state can cross a
 * binder call.
 */
package app.audio.upmix;

import android.os.Parcel;
import android.os.Parcelable;

public final class UpmixState implements Parcelable {

    public static final UpmixStateCreator CREATOR = new UpmixStateCreator();

    public boolean headphoneEnabled;

    /**
     * Default for a new state; the Parcel constructor replaces it with the value that was sent.
     */
    public int mode = 3;

    public static final class UpmixStateCreator implements Parcelable.Creator {
        @Override
        public final Object[] newArray(int size) {
            return new UpmixState[size];
        }

        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new UpmixState(parcel);
        }
    }

    public UpmixState(Parcel parcel) {
        this.headphoneEnabled = parcel.readBoolean();
        // Reads must follow the order of writeToParcel, boolean then int, or the fields get each
        // other's data.
        this.mode = parcel.readInt();
    }

    public UpmixState() {
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeBoolean(this.headphoneEnabled);
        parcel.writeInt(this.mode);
    }
}
