/*
 * Keeps the application context in a static field from onCreate on, for code that has no Context
 * of its own, and supplies the WorkManager configuration so that WorkInitErrorHandler receives
 * initialization failures.
 */
package jp.co.draratro.threesixtyra.system;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

public final class MyApplication extends Application implements Configuration.Provider {

    /**
     * Null until onCreate runs; HrtfProvider and ContextHolder read it directly.
     */
    public static Context appContext;

    public final WorkInitErrorHandler workErrorHandler = new WorkInitErrorHandler();

    public static final class ContextHolder {
        public static Context getContext() {
            return MyApplication.appContext;
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public final Configuration getWorkManagerConfiguration() {
        final Configuration.Builder builder = new Configuration.Builder();
        // Reports WorkManager initialization failures through workErrorHandler.
        builder.setInitializationExceptionHandler(workErrorHandler);
        return builder.build();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it statically does not
        // pin an activity.
        appContext = this.getApplicationContext();
    }
}
