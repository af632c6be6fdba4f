/*
 * Queues a file with the system DownloadManager into the app's external files folder and follows
 * it from a coroutine on the IO dispatcher. enqueueDownload answers the download id, or -1 when
 * the request is refused. It hands the id, file name and listener to a DownloadPollingJob, which
 * reports success, progress and failure. externalDir is shared by all instances, and each
 * constructor sets it.
 */
package app.audio.upmix

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.AndroidUtils.logTag

/** Downloads files with Android's DownloadManager into the external files folder. */
class FileDownloader(private val context: Context) {
    interface DownloadListener {
        fun onDownloadSucceeded(id: Long)
        fun onDownloadProgress(progress: Int, id: Long)
        fun onDownloadFailed(id: Long, cause: Int, detail: Int)
    }

    @JvmField
    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    init {
        externalDir = context.getExternalFilesDir(null).toString()
    }

    /**
     * Answers the download's id, or -1 when it could not start. DownloadPollingJob follows it off
     * the main thread and reports to the listener.
     */
    fun enqueueDownload(url: String?, fileName: String, apiKey: String?, listener: DownloadListener): Long {
        // The polling job accepts one file of this name only
        File(externalDir, fileName).delete()
        // The id reaches the polling job through this holder; it is set before the job is built.
        val downloadId = Ref.LongRef()
        try {
            // DownloadManager.Request takes only http and https URIs and throws otherwise. The
            // catch turns that into -1, as for an ftp or content URL.
            val request = DownloadManager.Request(Uri.parse(url))
                .setDestinationInExternalFilesDir(context, null, fileName)
            if (!apiKey.isNullOrEmpty()) {
                request.addRequestHeader("x-api-key", apiKey)
            }
            downloadId.element = downloadManager.enqueue(request)
        } catch (e: RuntimeException) {
            Log.e(logTag(this), "Download is not started: ${e.message}")
            return -1L
        }
        @Suppress("UNCHECKED_CAST")
        val job = DownloadPollingJob(this, downloadId, fileName, listener, null) as suspend CoroutineScope.() -> Unit
        // Each download gets a new scope, so the job is not tied to any caller's lifecycle.
        CoroutineScope(Dispatchers.IO).launch { job(this) }
        return downloadId.element
    }

    companion object {
        @JvmField
        var externalDir: String = ""
    }
}
