/*
 * Shared helpers for log tags, for the current user's HRTF folder, and for placing a file in the
 * HRTF system folder with that folder's permissions and group.
 */
package util

import android.util.Log
import app.audio.upmix.HrtfFiles
import jp.co.draratro.threesixtyra.system.MyApplication
import java.io.File
import java.io.IOException

/** The project's own helpers: log tags, the current user and the HRTF files of that user. */
object AndroidUtils {
    /** The current user's serial number, set by HrtfController.initHrtf; 0 for the system user. */
    @JvmField
    var userSerialNumber: Long = 0

    @JvmStatic
    fun logTag(obj: Any): String = obj.javaClass.simpleName.ifEmpty { obj.javaClass.name }

    /** The files folder, or files/<serial> for a user other than the system user. */
    @JvmStatic
    fun getHrtfDir(): String {
        val dir = MyApplication.appContext!!.filesDir.path
        // With serial 7 the folder is <files>/7, as the user-switch test expects.
        return if (userSerialNumber != 0L) "$dir/$userSerialNumber" else dir
    }

    @JvmStatic
    fun copyFile(src: File, dst: File): Boolean =
        try {
            // Creates the target's parent folders first and replaces an existing target; a missing
            // source or a failed write ends as false.
            dst.parentFile?.mkdirs()
            src.copyTo(dst, overwrite = true)
            true
        } catch (e: IOException) {
            Log.e(logTag(this), "Copy error: ${e.message}")
            false
        }

    /** Copies the file into the system folder under that name, readable by the audio group. */
    @JvmStatic
    fun registerFile(src: File, name: String): Boolean {
        val dst = File(HrtfFiles.HrtfStorage.getSystemFolder(), name)
        // Permissions and group are set only after a successful copy; a failed copy answers false
        // and touches nothing more.
        if (!copyFile(src, dst)) {
            return false
        }
        HrtfFiles.storage.setRwxPermissions(dst)
        HrtfFiles.storage.setAudioGroup(dst)
        return true
    }
}
