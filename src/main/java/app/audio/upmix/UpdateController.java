/*
 * Forwards update commands to a SystemFileUpdater: stopping or rescheduling its WorkManager job
 * and installing downloaded device list, image, parameter and tuned-app list files. The three
 * device update methods move the file at path to a fixed relative name before calling the matching
 * updater method.
 */
package app.audio.upmix;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Objects;
import java.util.UUID;

import jp.co.draratro.threesixtyra.system.SystemFileUpdater;
import util.AndroidUtils;
import androidx.work.WorkManager;

public final class UpdateController {

	public final SystemFileUpdater updater;

	/** Hands the settings to the audio side again after a tuned-app list update. */
	public SystemFileUpdater.UpdateListener callback;

	public UpdateController(SystemFileUpdater updater) {
		this.updater = updater;
	}

	/**
	 * Also works when no job is queued, because cancellation is skipped for a null id; the job id
	 * and listener are cleared either way.
	 */
	public final void stopUpdate() {
		Log.e(AndroidUtils.logTag(this), "Termination of the update server");
		SystemFileUpdater fileUpdater = this.updater;
		UUID uuid = fileUpdater.workId;
		if (uuid != null) {
			WorkManager.getInstance(fileUpdater.context).cancelWorkById(uuid);
		}
		fileUpdater.workId = null;
		fileUpdater.listener = null;
		SharedPreferences.Editor edit = fileUpdater.getPreferences().prefs.edit();
		edit.putBoolean("service_life", true);
		edit.apply();
	}

	public final void scheduleUpdate(long j) {
		Log.i(AndroidUtils.logTag(this), "Update CheckInterval: " + j);
		SystemFileUpdater fileUpdater = this.updater;
		UUID uuid = fileUpdater.workId;
		// A job must already be scheduled: a null workId throws NullPointerException before
		// anything is cancelled or rescheduled.
		Objects.requireNonNull(uuid);
		WorkManager.getInstance(fileUpdater.context).cancelWorkById(uuid);
		fileUpdater.scheduleVersionCheck(j, false);
	}

	public final void updateDeviceList(String path) {
		SystemFileUpdater.Companion.moveFile(this.updater, path, "dl/device_list.json");
		this.updater.updateDeviceList();
	}

	public final void updateDeviceImage(String path) {
		SystemFileUpdater.Companion.moveFile(this.updater, path, "di/di_pack.zip");
		this.updater.updateDeviceImage();
	}

	public final void updateDeviceParameter(String path) {
		SystemFileUpdater.Companion.moveFile(this.updater, path, "dp/dp_pack.zip");
		this.updater.updateDeviceParameter();
	}

	public final void updateTunedAppList(String path, int version) {
		this.updater.updateTunedAppList(path, version);
	}
}
