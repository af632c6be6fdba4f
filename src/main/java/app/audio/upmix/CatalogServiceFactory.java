package app.audio.upmix;

import android.content.Context;

import jp.co.draratro.threesixtyra.system.MyApplication;

public final class CatalogServiceFactory extends r1.g_2 implements q1.a_2 {
    public static final CatalogServiceFactory INSTANCE = new CatalogServiceFactory();

    public CatalogServiceFactory() {
        super(0);
    }

    public Object a() {
        Context appCtx = MyApplication.appContext;
        return new HrtfPreferences(appCtx);
    }
}
