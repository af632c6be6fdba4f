/*
 * Holds a saved device's MAC address and name, the form in which SettingsStore stores the pairing
 * list as JSON.
 */
package app.audio.upmix;

import java.util.Objects;

public final class SavedDeviceInfo {
	public final String macAddress;

	public final String name;

	public boolean selected;

	public SavedDeviceInfo(String macAddress, String name) {
		Objects.requireNonNull(macAddress, "macAddress");
		Objects.requireNonNull(name, "name");
		this.macAddress = macAddress;
		this.name = name;
	}

	/**
	 * Equality and the hash use only macAddress and name, so toggling selected never changes
	 * either.
	 */
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SavedDeviceInfo)) {
			return false;
		}
		SavedDeviceInfo other = (SavedDeviceInfo) obj;
		java.lang.String str = other.macAddress;
		if (!Objects.equals(this.macAddress, str)) {
			return false;
		}
		return Objects.equals(this.name, other.name);
	}

	public final int hashCode() {
		return this.name.hashCode() + (this.macAddress.hashCode() * 31);
	}

	public final String toString() {
		return "PairingDeviceInfo(macAddress=" + this.macAddress + ", name=" + this.name + ")";
	}
}
