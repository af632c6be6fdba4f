/*
 * Turns installer and audio-manager callbacks into calls on the controller's HrtfListener,
 * translating device and progress data on the way. When an install finishes, it also points both
 * the Bluetooth and wired HRTF configs at the installed personalized file and applies whichever
 * one changed.
 */
package app.audio.upmix;

import kotlin.jvm.internal.Intrinsics;

/**
 * One adapter for installer and audio-manager events, handed on to the controller's listener.
 */
public final class HrtfCallbacks implements AudioFileInstaller.InstallListener, SpatialAudioManager.Listener {

    public final HrtfController controller;

    public HrtfCallbacks(HrtfController hrtfController) {
        this.controller = hrtfController;
    }

    @Override
    public void onHrtfUpdated() {
        this.controller.listener.onHrtfConfigChanged();
    }

    @Override
    public void onDeviceDisconnected() {
        // A disconnect is reported with a new, unfilled ParcelableDevice.
        this.controller.listener.onBluetoothConnectStateChanged(false, new ParcelableDevice());
    }

    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        ParcelableDevice deviceInfoParcel = new ParcelableDevice();
        deviceInfoParcel.brand = deviceInfo.hrtfFile;
        deviceInfoParcel.name = deviceInfo.name;
        deviceInfoParcel.supported = deviceInfo.is360raCompatible;
        this.controller.listener.onBluetoothConnectStateChanged(true, deviceInfoParcel);
    }

    @Override
    public void onInstallError(int selection) {
        this.controller.listener.onDownloadError(selection);
    }

    @Override
    public void onInstallFinished() {
        this.controller.listener.onDownloadComplete();
        SpatialAudioManager spatialAudioManager = this.controller.spatialAudioManager;
        HrtfConfig hrtfConfig = spatialAudioManager.bluetoothConfig;
        if (hrtfConfig == null) {
            // Throws when initHrtf has not yet created the Bluetooth config, so an install must
            // not finish before that.
            Intrinsics.throwUninitializedPropertyAccessException("bluetoothConfig");
            throw null;
        }
        // setPersonalizedFile returns true only when the chosen file or headphone file changed;
        // for example, with no compatible headphones the config stays on standard.hki and returns
        // false, and nothing is written or applied.
        if (hrtfConfig.setPersonalizedFile("personalized.hki")) {
            hrtfConfig.saveConfigFiles();
            spatialAudioManager.applyHrtf(hrtfConfig);
        }
        HrtfConfig hrtfConfig2 = spatialAudioManager.wiredConfig;
        if (hrtfConfig2.setPersonalizedFile("personalized.hki")) {
            hrtfConfig2.saveConfigFiles();
            spatialAudioManager.applyHrtf(hrtfConfig2);
        }
        // Runs even when neither config changed.
        spatialAudioManager.listener.onHrtfUpdated();
    }

    // Maps install stages 1..4 to status 1, 2, 3, 3; anything else is 10
    @Override
    public void onInstallProgress(int stage) {
        // Stage 0 is handled like any unknown stage and gives 10, the same status onInstallStarted
        // reports.
        this.controller.listener.onStatusChanged(stage != 0 ? stage != 1 ? stage != 2 ? stage != 3 ? stage != 4 ? 10 : 3 : 3 : 2 : 1 : 10);
    }

    /**
     * A downloaded file that could not be converted or installed: reported to the listener with
     * the download's code for an invalid file.
     */
    @Override
    public void onInstallFailed() {
        this.controller.listener.onDownloadError(6);
    }

    @Override
    public void onInstallStarted() {
        this.controller.listener.onStatusChanged(10);
    }
}
