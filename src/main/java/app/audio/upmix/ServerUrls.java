/*
 * Builds the update server's endpoint URLs once, when the class is first used, by appending fixed
 * paths to the base_url string resource.
 */
package app.audio.upmix;

import android.content.Context;

import jp.co.draratro.threesixtyra.system.MyApplication;
import jp.co.draratro.threesixtyra.system.R;
import kotlin.jvm.internal.Intrinsics;

public final class ServerUrls {

	public static final String dipackUrl;

	public static final String dppackUrl;

	public static final String hplistUrl;

	public static final String tunedAppListUrl;

	public static final String versionUrl;

	static {
		// The application context must already be set at this point, or checkNotNull throws and
		// class initialization fails.
		Context appContext = MyApplication.appContext;
		Intrinsics.checkNotNull(appContext);
		String string = appContext.getString(R.string.base_url);
		versionUrl = string.concat("version");
		hplistUrl = string.concat("device/hplist");
		dppackUrl = string.concat("device/dppack");
		dipackUrl = string.concat("device/dipack");
		tunedAppListUrl = string.concat("upmix/tunedapplist");
	}
}
