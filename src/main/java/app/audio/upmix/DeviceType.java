/*
 * Kinds of audio output; Gson reads and writes each constant by its upper-case name, while key
 * carries a separate lower-case string.
 */
package app.audio.upmix;

import com.google.gson.annotations.SerializedName;

public enum DeviceType {

    @SerializedName("BLUETOOTH")
    BLUETOOTH("bluetooth"),

    @SerializedName("WIRED")
    WIRED("wired"),

    @SerializedName("SPEAKER")
    SPEAKER("speaker");

    public final String key;

    DeviceType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
