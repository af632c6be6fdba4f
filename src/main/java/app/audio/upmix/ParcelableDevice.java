package app.audio.upmix;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableDevice implements Parcelable {

    public static final DeviceCreator CREATOR = new DeviceCreator();
    public boolean connected;
    public String name;
    public String address;

    public ParcelableDevice(Parcel parcel) {
        this.name = parcel.readString();
        this.address = parcel.readString();
        this.connected = parcel.readBoolean();
    }

    public ParcelableDevice() {}

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeString(this.address);
        parcel.writeBoolean(this.connected);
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
