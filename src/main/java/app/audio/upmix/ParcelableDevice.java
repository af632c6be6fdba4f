/*
 * Carries a device's name, brand and supported flag across a Parcel; CREATOR rebuilds instances,
 * or arrays of a given size, on the receiving side.
 */
package app.audio.upmix;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableDevice implements Parcelable {

    public static final DeviceCreator CREATOR = new DeviceCreator();
    public boolean supported;
    public String name;
    public String brand;

    /**
     * Reads must stay in name, brand, supported order to match writeToParcel, or the fields come
     * back shifted.
     */
    public ParcelableDevice(Parcel parcel) {
        this.name = parcel.readString();
        this.brand = parcel.readString();
        this.supported = parcel.readBoolean();
    }

    public ParcelableDevice() {}

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.brand);
        parcel.writeBoolean(this.supported);
    }

    public static final class DeviceCreator implements Parcelable.Creator {
        public Object createFromParcel(Parcel parcel) {
            return new ParcelableDevice(parcel);
        }

        public Object[] newArray(int size) {
            return new ParcelableDevice[size];
        }
    }
}
