package app.audio.upmix;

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
        a2.b.L(this);
        HrtfController hrtfController = this.controller;
        hrtfController.listener.onCleared();
    }

    @Override
    public void onDeviceDisconnected() {
        a2.b.L(this);
        this.controller.listener.onStateChanged(false, new DeviceInfoParcel());
    }

    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        a2.b.L(this);
        deviceInfo.toString();
        DeviceInfoParcel deviceInfoParcel = new DeviceInfoParcel();
        deviceInfoParcel.fileName = deviceInfo.hrtfFile;
        deviceInfoParcel.productName = deviceInfo.name;
        deviceInfoParcel.supported = deviceInfo.is360raCompatible;
        this.controller.listener.onStateChanged(true, deviceInfoParcel);
    }

    @Override
    public void onInstallError(int selection) {
        a2.b.L(this);
        this.controller.listener.onSelectionChanged(selection);
    }

    @Override
    public void onInstallFinished() {
        a2.b.L(this);
        this.controller.listener.onInitFailed();
        SpatialAudioManager spatialAudioManager = this.controller.spatialAudioManager;
        spatialAudioManager.getClass();
        HrtfConfig hrtfConfig = spatialAudioManager.bluetoothConfig;
        // bluetoothConfig is set only in initHrtf, so this fails if an install finishes before
        // initHrtf has run.
        if (hrtfConfig == null) {
            r1.f_2.h("virtualizerConfigBluetooth");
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
        a2.b.L(this);
        this.controller.listener.onStatusChanged(stage != 0 ? stage != 1 ? stage != 2 ? stage != 3 ? stage != 4 ? 10 : 3 : 3 : 2 : 1 : 10);
    }

    @Override
    public void onInstallStarted() {
        // Sends status 10, the same value onInstallProgress sends for stage 0 and unknown stages.
        this.controller.listener.onStatusChanged(10);
    }
}
