/*
 * Supplies the system folder path for the lazy value in HrtfFiles: the SYSTEM_FOLDER string
 * resource, or null when the application context is not yet set.
 */
package app.audio.upmix;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.content.Context;

import jp.co.draratro.threesixtyra.system.MyApplication;
import jp.co.draratro.threesixtyra.system.R;

public final class SystemFolderProvider extends Lambda implements Function0 {

    public static final SystemFolderProvider INSTANCE = new SystemFolderProvider();

    public SystemFolderProvider() {
        super(0);
    }

    @Override
    public final Object invoke() {
        Context context = MyApplication.appContext;
        return context != null ? context.getString(R.string.SYSTEM_FOLDER) : null;
    }
}
