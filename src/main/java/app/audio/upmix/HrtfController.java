/*
 * Builds and wires the HRTF parts and serves upmix and per-user state requests. The constructor
 * hands HrtfCallbacks to the file installer and the spatial audio manager, hooks the updater so
 * its callback reapplies the stored upmix mode, and starts the updater. initHrtf must run for a
 * user before install results arrive, since it creates the Bluetooth and wired configs those
 * callbacks use. Upmix state lives in preferences whose keys carry a user serial number as prefix.
 */
package app.audio.upmix;

import kotlin.jvm.internal.Intrinsics;
import util.AndroidUtils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Objects;

import jp.co.draratro.threesixtyra.system.MyApplication;
import jp.co.draratro.threesixtyra.system.SystemFileUpdater;
import jp.co.draratro.threesixtyra.system.SystemMainService.SystemMainCallback;

public final class HrtfController {

    public final AudioFileInstaller audioFileInstaller;

    public final SpatialAudioManager spatialAudioManager;

    public final HrtfListener listener;

    public final UpdateController updateController;

    public interface HrtfListener {
        void onHrtfConfigChanged();

        void onDownloadComplete();

        void onDownloadError(int errorCode);

        void onBluetoothConnectStateChanged(boolean connected, ParcelableDevice deviceInfoParcel);

        void onStatusChanged(int status);
    }

    public HrtfController(Context context, SystemMainCallback listener) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(listener, "listener");
        this.listener = listener;
        // The installer and the manager each get their own adapter; both forward to this
        // controller.
        HrtfCallbacks hrtfCallbacks = new HrtfCallbacks(this);
        this.audioFileInstaller = new AudioFileInstaller(hrtfCallbacks, context);
        HrtfCallbacks hrtfCallbacks2 = new HrtfCallbacks(this);
        this.spatialAudioManager = new SpatialAudioManager(hrtfCallbacks2, context);
        // The server updates: the stored device list is loaded and the version check scheduled,
        // unless the server has ended the service.
        SystemFileUpdater updater = new SystemFileUpdater(context);
        this.updateController = new UpdateController(updater);
        // The callback rereads the stored upmix settings and applies them; the updater is given
        // the same callback.
        this.updateController.callback = () -> this.spatialAudioManager.applyUpmMode(this.spatialAudioManager.getSettings().getUpmixSettings());
        updater.listener = this.updateController.callback;
        SystemFileUpdater.Companion.setDelegateFileUpdate(this.updateController);
        updater.updateDeviceList();
        // A missing "service_life" key reads as false, so a fresh install schedules the check.
        if (!updater.getPreferences().prefs.getBoolean("service_life", false)) {
            updater.scheduleVersionCheck(SystemFileUpdater.Companion.getCheckIntervalHours(), true);
        }
        SystemFileUpdater.Companion.setInitialized(true);
    }

    public final void clearDeviceData(long userId) {
        Context context = MyApplication.appContext;
        String str = context.getFilesDir().getPath();
        // For userId 10 the folder is filesDir/10; for 0 it is filesDir itself, so the direct
        // files of filesDir are removed.
        if (userId != 0L) {
            str = str + "/" + userId;
        } else {
            Intrinsics.checkNotNullExpressionValue(str, "dir");
        }
        File file = new File(str);
        if (file.exists()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File file2 : listFiles) {
                    // Only direct children are deleted; a subfolder that still holds files stays,
                    // and the folder delete below then fails without an error.
                    file2.delete();
                }
            }
            file.delete();
        }
        // The key prefix comes from the userId argument, not from the current user in AndroidUtils.userSerialNumber, so
        // another user's settings can be cleared.
        SharedPreferences.Editor edit = this.spatialAudioManager.getSettings().prefs.edit();
        StringBuilder sb = new StringBuilder();
        // User 10 gives "10upmix_headphone" and similar keys; user 0 gives the bare key names.
        sb.append(userId == 0L ? "" : String.valueOf(userId));
        sb.append("wired_deviceinfo");
        edit.remove(sb.toString());
        StringBuilder sb2 = new StringBuilder();
        sb2.append(userId == 0L ? "" : String.valueOf(userId));
        sb2.append("upmix_headphone");
        edit.remove(sb2.toString());
        StringBuilder sb3 = new StringBuilder();
        sb3.append(userId != 0L ? String.valueOf(userId) : "");
        sb3.append("upmix_headphone_mode");
        edit.remove(sb3.toString());
        // apply writes asynchronously, so the removal may not be on disk when this method returns.
        edit.apply();
    }

    public final boolean readUpmixState(int deviceType, UpmixState upmixState) {
        // Only device type 1 has upmix state; for any other type, upmixState is left as is and
        // false is returned.
        boolean handled = deviceType == 1;
        if (handled) {
            UpmixState upmixSettings = this.spatialAudioManager.getSettings().getUpmixSettings();
            upmixState.headphoneEnabled = upmixSettings.headphoneEnabled;
            upmixState.mode = upmixSettings.mode;
        }
        return handled;
    }

    public final void initHrtf(long userId) {
        // Current user id, used as prefix of the preference keys
        AndroidUtils.userSerialNumber = userId;
        AudioFileInstaller.clearPersonalizedFile();
        SpatialAudioManager spatialAudioManager = this.spatialAudioManager;
        String str = HrtfFiles.HrtfStorage.getSystemFolder() + "/personalized.hki";
        // The personalized name is passed only when the installed file exists; a blank name leaves
        // setPersonalizedFile without effect.
        String str2 = new File(str).exists() ? "personalized.hki" : "";
        DeviceType deviceType = DeviceType.BLUETOOTH;
        HrtfConfig hrtfConfig = new HrtfConfig(deviceType, "standard.hki");
        // The Bluetooth config has no headphones yet, so it stays on standard.hki even when the
        // personalized file exists; it can only change after setHeadphones gives it compatible
        // headphones.
        hrtfConfig.setPersonalizedFile(str2);
        hrtfConfig.saveConfigFiles();
        spatialAudioManager.applyHrtf(hrtfConfig);
        // Stored only after saving and applying; HrtfCallbacks.onInstallFinished throws while this
        // field is still null.
        spatialAudioManager.bluetoothConfig = hrtfConfig;
        DeviceType deviceType2 = DeviceType.WIRED;
        HrtfConfig hrtfConfig2 = new HrtfConfig(deviceType2, "standard.hki");
        hrtfConfig2.setPersonalizedFile(str2);
        DeviceInfo wiredDeviceInfo = spatialAudioManager.getSettings().getWiredDeviceInfo();
        if (wiredDeviceInfo != null) {
            // A stored wired device that is compatible and has a headphone config switches this
            // config to the personalized file before it is saved.
            hrtfConfig2.setHeadphones(wiredDeviceInfo);
        }
        hrtfConfig2.saveConfigFiles();
        spatialAudioManager.applyHrtf(hrtfConfig2);
        spatialAudioManager.wiredConfig = hrtfConfig2;
        spatialAudioManager.applyUpmMode(spatialAudioManager.getSettings().getUpmixSettings());
    }

    public final boolean saveUpmixState(int deviceType, UpmixState upmixState) {
        boolean handled = true;
        if (deviceType == 1) {
            SharedPreferences.Editor edit = this.spatialAudioManager.getSettings().prefs.edit();
            StringBuilder sb = new StringBuilder();
            // Same prefix scheme as clearDeviceData, but the prefix comes from the current user.
            sb.append(AndroidUtils.userSerialNumber == 0L ? "" : String.valueOf(AndroidUtils.userSerialNumber));
            sb.append("upmix_headphone");
            edit.putBoolean(sb.toString(), upmixState.headphoneEnabled);
            StringBuilder sb2 = new StringBuilder();
            sb2.append(AndroidUtils.userSerialNumber != 0L ? String.valueOf(AndroidUtils.userSerialNumber) : "");
            sb2.append("upmix_headphone_mode");
            edit.putInt(sb2.toString(), upmixState.mode);
            edit.apply();
            // The saved values are applied right away, without waiting for the asynchronous write.
            this.spatialAudioManager.applyUpmMode(upmixState);
        } else {
            handled = false;
        }
        return handled;
    }
}
