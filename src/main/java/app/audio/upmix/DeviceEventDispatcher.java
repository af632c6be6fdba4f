/*
 * Sends device events to every registered DeviceListener in list order; the public listeners list
 * is the only state.
 */
package app.audio.upmix;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public abstract class DeviceEventDispatcher {

    /**
     * Raw list of DeviceListener; an item of another type fails with ClassCastException at
     * dispatch, and adding or removing during a dispatch makes the iterator throw
     * ConcurrentModificationException.
     */
    public final ArrayList listeners = new ArrayList();

    public interface DeviceListener {
        void onDeviceConnected(String name, String macAddress, boolean is360raCompatible);

        void onReset();
    }

    public final void notifyDeviceConnected(String name, String macAddress, boolean is360raCompatible) {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(macAddress, "macAddress");
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((DeviceListener) it.next()).onDeviceConnected(name, macAddress, is360raCompatible);
        }
    }

    public final void notifyReset(boolean notify) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((DeviceListener) it.next()).onReset();
        }
    }
}
