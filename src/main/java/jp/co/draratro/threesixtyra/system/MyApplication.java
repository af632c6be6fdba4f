package jp.co.draratro.threesixtyra.system;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.activity.e_2;

/**
 * Provides the WorkManager configuration on request, so initialization runs with workErrorHandler
 * attached.
 */
public final class MyApplication extends Application implements androidx.work.a_2.b {

    public static Context appContext;

    public final WorkInitErrorHandler workErrorHandler = new WorkInitErrorHandler();

    public static final class ContextHolder {
        public static Context getContext() {
            return MyApplication.appContext;
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public final androidx.work.a_2 a() {
        final androidx.work.a_2.a_3 builder = new androidx.work.a_2.a_3();
        // Reports WorkManager initialization failures through workErrorHandler.
        builder.a = new e_2(1, workErrorHandler);
        return new androidx.work.a_2(builder);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Stored statically so classes without a Context, such as HrtfProvider and ContextHolder,
        // can reach it. It is null until this line runs.
        appContext = this.getApplicationContext();
    }
}
