/*
 * Reacts to Bluetooth connect and reset events for a SpatialAudioManager. It resolves the
 * connected headphones against DeviceCatalog, keeps the saved pairing list, shows or hides a
 * recommendation notification through a broadcast to the settings package, and reapplies the
 * Bluetooth HRTF config. manager.enabled records whether a show broadcast has been sent, so
 * onReset sends the hide broadcast only after a show. Both handlers end by updating the config
 * from currentDevice and then notifying manager.listener.
 */
package app.audio.upmix;

import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import util.AndroidUtils;

public final class RecommendationCallback implements DeviceEventDispatcher.DeviceListener {
    public final SpatialAudioManager manager;

    public RecommendationCallback(final SpatialAudioManager owner) {
        this.manager = owner;
    }

    @Override
    public void onReset() {
        final DeviceInfo oldDevice = this.manager.currentDevice;
        // currentDevice is cleared first so that setHeadphones below receives null.
        this.manager.currentDevice = null;
        if (this.manager.enabled) {
            Log.i(AndroidUtils.logTag(this.manager), "Request notification: hide");
            final Intent intent = new Intent();
            intent.setAction("jp.co.draratro.threesixtyra.system.ACTION_HIDE_RECOMMENDATION");
            intent.setClassName("jp.co.draratro.threesixtyra.settings", "jp.co.draratro.threesixtyra.settings.NotificationReceiver");
            intent.setPackage("jp.co.draratro.threesixtyra.settings");
            // The broadcast targets the user whose serial number AndroidUtils holds.
            final long serialNumber = AndroidUtils.userSerialNumber;
            final UserHandle forSerialNumber = this.manager.userManager.getUserForSerialNumber(serialNumber);
            this.manager.context.sendBroadcastAsUser(intent, forSerialNumber);
            this.manager.enabled = false;
        }
        final HrtfConfig config = this.manager.bluetoothConfig;
        // Config files are saved and the HRTF reapplied only when setHeadphones reports a change.
        if (config.setHeadphones(this.manager.currentDevice)) {
            config.saveConfigFiles();
            this.manager.applyHrtf(config);
        }
        this.manager.listener.onDeviceDisconnected();
    }

    @Override
    public void onDeviceConnected(String name, final String macAddress, final boolean isLea) {
        final DeviceType bluetooth = DeviceType.BLUETOOTH;
        // 左右別デバイス名の末尾 "_L" / "_R" を取り除く
        if (name.endsWith("_L") || name.endsWith("_R")) {
            // endsWith guarantees at least two characters, so "Buds_L" becomes "Buds" and a bare
            // "_R" becomes empty.
            final int length = name.length() - 2;
            name = name.substring(0, length < 0 ? 0 : length);
        }
        this.manager.currentDevice = DeviceCatalog.getDeviceInfo(bluetooth, name, macAddress, isLea);
        final ArrayList pairedDevices = this.manager.pairedDevices;
        // An incompatible name gets a second lookup using the name saved for the same MAC in the
        // pairing list; getDeviceInfo never returns null, so any saved match replaces
        // currentDevice even if it is still incompatible.
        if (!this.manager.currentDevice.is360raCompatible) {
            // 非対応の場合はペアリング済みリストのモデル名で再検索する
            final DeviceInfo currentDevice = this.manager.currentDevice;
            SavedDeviceInfo pairingDeviceInfo = null;
            for (final Object item : pairedDevices) {
                final SavedDeviceInfo candidate = (SavedDeviceInfo) item;
                if (Objects.equals(candidate.macAddress, currentDevice.macAddress)) {
                    pairingDeviceInfo = candidate;
                    break;
                }
            }
            final DeviceInfo deviceInfo;
            if (pairingDeviceInfo != null) {
                deviceInfo = DeviceCatalog.getDeviceInfo(DeviceType.BLUETOOTH, pairingDeviceInfo.name, currentDevice.macAddress, isLea);
            } else {
                deviceInfo = null;
            }
            if (deviceInfo != null) {
                this.manager.currentDevice = deviceInfo;
            }
        }
        if (this.manager.currentDevice.is360raCompatible) {
            final DeviceInfo currentDevice2 = this.manager.currentDevice;
            SavedDeviceInfo pairingDeviceInfo3 = null;
            for (final Object item : pairedDevices) {
                final SavedDeviceInfo candidate = (SavedDeviceInfo) item;
                if (Objects.equals(candidate.macAddress, currentDevice2.macAddress)) {
                    pairingDeviceInfo3 = candidate;
                    break;
                }
            }
            final String model = currentDevice2.name;
            // The labeled block uses selected to decide the pairing-list and notification work. A
            // known entry that is not selected skips everything, and a known selected entry is
            // cleared, saved and may notify. A new entry with nonzero state is saved as selected
            // without notifying, and any other new entry is saved and may notify. So a device with
            // nonzero state connects silently the first time, notifies on its second connect, and
            // stays silent after that.
            update: {
                if (pairingDeviceInfo3 != null) {
                    if (!pairingDeviceInfo3.selected) {
                        break update;
                    }
                    pairingDeviceInfo3.selected = false;
                } else {
                    final SavedDeviceInfo pairingDeviceInfo5 = new SavedDeviceInfo(currentDevice2.macAddress, model);
                    if (currentDevice2.state != 0) {
                        pairingDeviceInfo5.selected = true;
                        pairedDevices.add(pairingDeviceInfo5);
                        this.manager.getSettings().savePairingList(pairedDevices);
                        break update;
                    }
                    pairedDevices.add(pairingDeviceInfo5);
                }
                this.manager.getSettings().savePairingList(pairedDevices);
                // The notification is sent only while no personalized.hki exists in the system
                // HRTF folder, and it carries the catalog brand (held in hrtfFile) and the
                // stripped model name.
                if (!new File(HrtfFiles.HrtfStorage.getSystemFolder() + "/personalized.hki").exists()) {
                    Log.i(AndroidUtils.logTag(this.manager), "Request notification: show");
                    final Intent intent = new Intent();
                    intent.setAction("jp.co.draratro.threesixtyra.system.ACTION_SHOW_RECOMMENDATION");
                    intent.setClassName("jp.co.draratro.threesixtyra.settings", "jp.co.draratro.threesixtyra.settings.NotificationReceiver");
                    intent.setPackage("jp.co.draratro.threesixtyra.settings");
                    intent.putExtra("jp.co.draratro.threesixtyra.system.EXTRA_BRAND", currentDevice2.hrtfFile);
                    intent.putExtra("jp.co.draratro.threesixtyra.system.EXTRA_MODEL", model);
                    final long serialNumber = AndroidUtils.userSerialNumber;
                    final UserHandle forSerialNumber2 = this.manager.userManager.getUserForSerialNumber(serialNumber);
                    this.manager.context.sendBroadcastAsUser(intent, forSerialNumber2);
                    // Setting enabled lets onReset hide this notification later.
                    this.manager.enabled = true;
                }
            }
        }
        // The config update runs on every connect, compatible or not.
        final HrtfConfig config = this.manager.bluetoothConfig;
        if (config.setHeadphones(this.manager.currentDevice)) {
            config.saveConfigFiles();
            this.manager.applyHrtf(config);
        }
        final DeviceInfo currentDevice3 = this.manager.currentDevice;
        this.manager.listener.onDeviceChanged(currentDevice3);
    }
}
