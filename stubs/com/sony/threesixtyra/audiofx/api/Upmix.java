// Stand-in for the device's Upmix audio effect, which no registry serves: it keeps the upmix mode
// and the HRTF choices that it is given, for the audio side to read.
package com.sony.threesixtyra.audiofx.api;

import java.util.HashMap;
import java.util.Map;

public class Upmix {
    private int upmixMode;
    private final Map<Integer, Integer> hrtf = new HashMap<>();

    public void setUpmixMode(int mode) {
        this.upmixMode = mode;
    }

    public int getUpmixMode() {
        return this.upmixMode;
    }

    public void setHrtf(int deviceType, int value) {
        this.hrtf.put(deviceType, value);
    }

    /** The value given for the device type: 1 standard, 2 personalized; 0 when none was given. */
    public int getHrtf(int deviceType) {
        return this.hrtf.getOrDefault(deviceType, 0);
    }
}
