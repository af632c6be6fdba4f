package app.audio.upmix;

import kotlin.jvm.internal.Intrinsics;
import util.AndroidUtils;

/**
 * One adapter for installer and audio-manager events. Listener names do not match one to one:
 * onHrtfUpdated calls onCleared, onInstallError calls onSelectionChanged, and onInstallFinished
 * calls onInitFailed.
 */
public final class HrtfCallbacks implements AudioFileInstaller.InstallListener, SpatialAudioManager.Listener {

    public final HrtfController controller;

    public HrtfCallbacks(HrtfController hrtfController) {
        this.controller = hrtfController;
    }

    @Override
    public void onHrtfUpdated() {
        AndroidUtils.logTag(this);
        HrtfController hrtfController = this.controller;
        hrtfController.listener.onCleared();
    }

    @Override
    public void onDeviceDisconnected() {
        AndroidUtils.logTag(this);
        this.controller.listener.onStateChanged(false, new ParcelableDevice());
    }

    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        AndroidUtils.logTag(this);
        deviceInfo.toString();
        ParcelableDevice deviceInfoParcel = new ParcelableDevice();
        deviceInfoParcel.address = deviceInfo.hrtfFile;
        deviceInfoParcel.name = deviceInfo.name;
        deviceInfoParcel.connected = deviceInfo.is360raCompatible;
        this.controller.listener.onStateChanged(true, deviceInfoParcel);
    }

    @Override
    public void onInstallError(int selection) {
        AndroidUtils.logTag(this);
        this.controller.listener.onSelectionChanged(selection);
    }

    @Override
    public void onInstallFinished() {
        AndroidUtils.logTag(this);
        this.controller.listener.onInitFailed();
        SpatialAudioManager spatialAudioManager = this.controller.spatialAudioManager;
        spatialAudioManager.getClass();
        HrtfConfig hrtfConfig = spatialAudioManager.bluetoothConfig;
        // bluetoothConfig is set only in initHrtf, so this fails if an install finishes before
        // initHrtf has run.
        if (hrtfConfig == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bluetoothConfig");
            throw null;
        }
        // Config files are rewritten and applied only when switching to personalized.hki changed
        // the active selection.
        if (hrtfConfig.setPersonalizedFile("personalized.hki")) {
            hrtfConfig.saveConfigFiles();
            spatialAudioManager.applyHrtf(hrtfConfig);
        }
        HrtfConfig hrtfConfig2 = spatialAudioManager.wiredConfig;
        // wiredConfig has no null check; it is set in initHrtf together with bluetoothConfig.
        if (hrtfConfig2.setPersonalizedFile("personalized.hki")) {
            hrtfConfig2.saveConfigFiles();
            spatialAudioManager.applyHrtf(hrtfConfig2);
        }
        spatialAudioManager.listener.onHrtfUpdated();
    }

    // Maps install stages 1..4 to status 1, 2, 3, 3; anything else is 10
    @Override
    public void onInstallProgress(int stage) {
        AndroidUtils.logTag(this);
        this.controller.listener.onStatusChanged(stage != 0 ? stage != 1 ? stage != 2 ? stage != 3 ? stage != 4 ? 10 : 3 : 3 : 2 : 1 : 10);
    }

    /**
     * A downloaded file that could not be converted or installed: reported to the listener with
     * the download's code for an invalid file.
     */
    @Override
    public void onInstallFailed() {
        AndroidUtils.logTag(this);
        this.controller.listener.onSelectionChanged(6);
    }

    @Override
    public void onInstallStarted() {
        // Sends status 10, the same value onInstallProgress sends for stage 0 and unknown stages.
        this.controller.listener.onStatusChanged(10);
    }
}
