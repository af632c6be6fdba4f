/*
 * Zero-argument function behind DeviceCatalog.serviceLazy: each invoke builds a new SettingsStore
 * from MyApplication.appContext, so that context must be set before the first
 * DeviceCatalog.getService call.
 */
package app.audio.upmix;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.content.Context;

import jp.co.draratro.threesixtyra.system.MyApplication;

public final class CatalogServiceFactory extends Lambda implements Function0 {
    public static final CatalogServiceFactory INSTANCE = new CatalogServiceFactory();

    public CatalogServiceFactory() {
        super(0);
    }

    public Object invoke() {
        Context appCtx = MyApplication.appContext;
        return new SettingsStore(appCtx);
    }
}
