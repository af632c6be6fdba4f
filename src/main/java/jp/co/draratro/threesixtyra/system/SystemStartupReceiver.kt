/*
 * Starts SystemMainService for each broadcast it receives, in the system user only; a start while
 * the service already runs reaches the existing instance.
 */
package jp.co.draratro.threesixtyra.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import util.AndroidUtils.logTag

class SystemStartupReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        logTag(this)

        // We run service only for system user
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        if (!userManager.isSystemUser()) {
            return
        }

        context.startService(Intent(context, SystemMainService::class.java))
    }
}
