/*
 * Logs WorkManager initialization failures as errors, including the throwable's string form;
 * MyApplication registers it in its WorkManager configuration.
 */
package jp.co.draratro.threesixtyra.system;

import util.AndroidUtils;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.work.InitializationExceptionHandler;

@SuppressLint("RestrictedApi")
public final class WorkInitErrorHandler implements InitializationExceptionHandler {

    @Override
    public final void onError(final Throwable throwable) {
        Log.e(AndroidUtils.logTag(this), "Failed to WorkManager initialization: " + throwable);
    }
}
