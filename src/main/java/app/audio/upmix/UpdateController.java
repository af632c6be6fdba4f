package app.audio.upmix;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

import jp.co.draratro.threesixtyra.system.SystemFileUpdater;
import kotlinjvm.KotlinIntrinsics;
import utils.AndroidUtils;
import work.WorkScheduler;
import worktasks.CancelWorkTask;

public final class UpdateController {

	public final SystemFileUpdater updater;

	public UpdateController(SystemFileUpdater updater) {
		this.updater = updater;
	}

	/**
	 * Safe to call with no workId. The cancel is skipped and the state is still cleared.
	 */
	public final void stopUpdate() {
		Log.e(AndroidUtils.tagOf(this), "Termination of the update server");
		SystemFileUpdater fileUpdater = this.updater;
		UUID uuid = fileUpdater.workId;
		if (uuid != null) {
			WorkScheduler scheduler = WorkScheduler.getInstance(fileUpdater.context);
			CancelWorkTask cancelTask = new CancelWorkTask(scheduler, uuid);
			scheduler.taskExecutor.execute(cancelTask);
		}
		fileUpdater.workId = null;
		fileUpdater.listener = null;
		SharedPreferences.Editor edit = fileUpdater.getPreferences().prefs.edit();
		// Set to true even when no work was scheduled.
		edit.putBoolean("service_life", true);
		edit.apply();
	}

	/**
	 * Requires a non-null workId and throws after stopUpdate has cleared it. The running check is
	 * cancelled before the new one is scheduled with interval j.
	 */
	public final void scheduleUpdate(long j) {
		Log.i(AndroidUtils.tagOf(this), "Update CheckInterval: " + j);
		SystemFileUpdater fileUpdater = this.updater;
		WorkScheduler scheduler = WorkScheduler.getInstance(fileUpdater.context);
		UUID uuid = fileUpdater.workId;
		KotlinIntrinsics.checkNotNull(uuid);
		CancelWorkTask cancelTask = new CancelWorkTask(scheduler, uuid);
		scheduler.taskExecutor.execute(cancelTask);
		fileUpdater.scheduleVersionCheck(j, false);
	}
}
