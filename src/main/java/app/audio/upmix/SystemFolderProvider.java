package app.audio.upmix;

import android.content.Context;

import jp.co.draratro.threesixtyra.system.MyApplication;
import jp.co.draratro.threesixtyra.system.R;

public final class SystemFolderProvider extends r1.g_2 implements q1.a_2 {

    public static final SystemFolderProvider INSTANCE = new SystemFolderProvider();

    public SystemFolderProvider() {
        super(0);
    }

    /**
     * Returns null while appContext is not yet set; otherwise returns the SYSTEM_FOLDER string
     * resource.
     */
    @Override
    public final Object a() {
        Context context = MyApplication.appContext;
        return context != null ? context.getString(R.string.SYSTEM_FOLDER) : null;
    }
}
