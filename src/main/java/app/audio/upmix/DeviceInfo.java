/*
 * Holds one audio device's identity, its state and the HRTF file names chosen for it. Identity for
 * equals and hashCode is the type, name, address and compatibility flag. The state and the three
 * HRTF strings are mutable and ignored there, so they can change while the object sits in a hash
 * set or map.
 */
package app.audio.upmix;

import java.util.Objects;

public final class DeviceInfo {

    /**
     * Not set by the constructor, so it starts at 0.
     */
    public int state;

    public final DeviceType type;

    public final String name;

    public final String macAddress;

    public final boolean is360raCompatible;

    public String hrtfFile;

    public String hrtfConfig;

    public String hrtfPath;

    public DeviceInfo(DeviceType deviceType, String name, String macAddress, boolean is360raCompatible) {
        Objects.requireNonNull(deviceType, "type");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(macAddress, "macAddress");
        this.type = deviceType;
        this.name = name;
        this.macAddress = macAddress;
        this.is360raCompatible = is360raCompatible;
        // Empty strings rather than null, so the isBlank checks in HrtfConfig treat a new device
        // as having no HRTF config.
        this.hrtfFile = "";
        this.hrtfConfig = "";
        this.hrtfPath = "";
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal;
        if (this == obj) {
            return true;
        }
        if (obj instanceof DeviceInfo) {
            DeviceInfo deviceInfo = (DeviceInfo) obj;
            if (this.type == deviceInfo.type && Objects.equals(this.name, deviceInfo.name) && Objects.equals(this.macAddress, deviceInfo.macAddress) && this.is360raCompatible == deviceInfo.is360raCompatible) {
                equal = true;
                return equal;
            }
        }
        equal = false;
        return equal;
    }

    @Override
    public final int hashCode() {
        // Computes ((type * 31 + name) * 31 + macAddress) * 31 + flag, adding 1 for a compatible
        // device and 0 otherwise.
        return ((this.macAddress.hashCode() + ((this.name.hashCode() + (this.type.hashCode() * 31)) * 31)) * 31) + (this.is360raCompatible ? 1 : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("DeviceInfo(type=");
        sb.append(this.type);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", macAddress=");
        sb.append(this.macAddress);
        sb.append(", is360raCompatible=");
        sb.append(this.is360raCompatible);
        sb.append(')');
        return sb.toString();
    }
}
