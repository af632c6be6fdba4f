/*
 * Keeps downloadable device data current. It schedules a periodic WorkManager job, and that job
 * fetches a JSON version manifest, compares each version with the one stored in preferences, and
 * queues downloads for any newer files. Downloads are tracked by id and file group, and a group is
 * installed only when every file in it has succeeded. Installation goes through the shared
 * delegateFileUpdate. The SystemFileUpdater methods unpack or copy the downloaded files into app
 * or system folders and record their versions. Before any worker run gets past its first check,
 * initialized must be true and delegateFileUpdate must be set.
 */
package jp.co.draratro.threesixtyra.system

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.audio.upmix.DeviceCatalog
import app.audio.upmix.HrtfFiles
import app.audio.upmix.FileDownloader
import app.audio.upmix.SettingsStore
import app.audio.upmix.ServerUrls
import app.audio.upmix.UpdateController
import okhttp3.OkHttpClient
import okhttp3.Request
import util.AndroidUtils.copyFile
import util.AndroidUtils.logTag
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.text.ParseException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import org.json.JSONException
import org.json.JSONObject

class SystemFileUpdater(@JvmField val context: Context) {
    companion object {
        /**
         * Gate read by FileUpdateWorker.doWork. While it is false, each run exits at once with
         * success, so the work stays scheduled and tries again on its next period.
         */
        var initialized = false
        /**
         * Receives every install call and every stop request from the worker. It is lateinit, so a
         * worker that passes the initialized check before this is assigned throws
         * UninitializedPropertyAccessException.
         */
        lateinit var delegateFileUpdate: UpdateController
        /**
         * Last interval applied, held in process memory only and starting at 24 in each new
         * process. doWork reschedules only when the manifest's CheckInterval differs from this
         * value.
         */
        var checkIntervalHours: Long = 24
        /**
         * Copies the file at the absolute filepath to filesDir/path, where path is relative such
         * as DEVICE_LIST_PATH, and then deletes the source. The copy happens first, so the source
         * is removed only after copyFile returns.
         */
        fun moveFile(updater: SystemFileUpdater, filepath: String, path: String) {
            val externalFile = File(filepath)
            val systemFile = File(updater.context.filesDir.toString() + "/" + path)
            copyFile(externalFile, systemFile)
            externalFile.delete()
        }

        /**
         * These paths are relative to context.filesDir and are used by the no-argument update
         * methods below.
         */
        private const val DEVICE_LIST_PATH = "dl/device_list.json"
        private const val DEVICE_IMAGE_PATH = "di/di_pack.zip"
        private const val DEVICE_PARAM_PATH = "dp/dp_pack.zip"
        private const val PREF_KEY_DEVICELIST_VERSION = "devicelist_version"
        private const val PREF_KEY_DPPACK_VERSION = "dppack_version"
        private const val PREF_KEY_TUNEDAPPLIST_VERSION = "tunedapplist_version"
    }

    interface UpdateListener {
        fun onUpdated()
    }
    /**
     * Notified only after the tuned app list has been installed by updateTunedAppList.
     */
    @JvmField var listener: UpdateListener? = null
    /**
     * Id of the last request built by scheduleVersionCheck.
     */
    @JvmField var workId: UUID? = null
    val preferences: SettingsStore by lazy { SettingsStore(context) }

    class FileUpdateWorker(private val appContext: Context, params: WorkerParameters) :
        CoroutineWorker(appContext, params) {
        /**
         * Links a download id to its filename and to the group that must finish before it is
         * installed.
         */
        private data class DownloadData (
            val id: Long,
            val filename: String,
            val fileGroup: Int
        ) {
            /**
             * Stays -1 except for tuned app list downloads, where doWork sets it to the manifest
             * version so the install can store it.
             */
            var version = -1
        }
        private val downloader = FileDownloader(appContext)
        private val preferences: SettingsStore by lazy { SettingsStore(appContext) }
        /**
         * Both lists belong to this worker instance and are changed from the download callbacks,
         * so copy-on-write lists are used to tolerate reads and writes from different threads.
         */
        private val pendingDownloads = CopyOnWriteArrayList<DownloadData>()
        private val completedDownloads = CopyOnWriteArrayList<DownloadData>()
        private val downloadListener = object : FileDownloader.DownloadListener {
            override fun onDownloadSucceeded(id: Long) {
                //exit if the id doesn't exist in pendingDownloads
                val download = pendingDownloads.firstOrNull { it.id == id } ?: return
                pendingDownloads.remove(download)
                completedDownloads.add(download)
                
                // Example: the device list and the DP pack share group 1. If the DP pack finishes
                // first, the device list is still pending, so nothing is installed. When the
                // device list then succeeds, both files are installed in one pass.
                val group = download.fileGroup
                //if all downloads in the group are completed, install them
                if (pendingDownloads.count { it.fileGroup == group } == 0) {
                    val data = completedDownloads.filter { it.fileGroup == group }
                    // data is a filtered copy, so removing items from completedDownloads inside
                    // this loop does not affect the iteration.
                    data.forEach {
                        val filename = it.filename
                        // Cases match the filename constants in the companion. Every file is read
                        // from FileDownloader.externalDir under its own filename.
                        when (filename) {
                            "di_pack.zip" -> {
                                val tempPath = FileDownloader.externalDir + "/" + filename
                                delegateFileUpdate.updateDeviceImage(tempPath)
                                Log.i(logTag(delegateFileUpdate), "Device Image has been updated")
                            }
                            "device_list.json" -> {
                                val tempPath = FileDownloader.externalDir + "/" + filename
                                delegateFileUpdate.updateDeviceList(tempPath)
                                Log.i(logTag(delegateFileUpdate), "Device List has been updated")
                            }
                            "dp_pack.zip" -> {
                                val tempPath = FileDownloader.externalDir + "/" + filename
                                delegateFileUpdate.updateDeviceParameter(tempPath)
                                Log.i(logTag(delegateFileUpdate), "Device Parameter has been updated")
                            }
                            "tunedapp_list" -> {
                                val tempPath = FileDownloader.externalDir + "/" + filename
                                val version = it.version
                                // Only the tuned app list passes a version here. The other
                                // installs take their version from the file content.
                                delegateFileUpdate.updateTunedAppList(tempPath, version)
                            }
                        }
                        // Clearing each installed entry stops a later success in the same group
                        // from installing it again.
                        completedDownloads.remove(it)
                    }
                }
            }

            override fun onDownloadProgress(progress: Int, id: Long) {
            }

            override fun onDownloadFailed(id: Long, cause: Int, detail: Int) {
                Log.w(logTag(this), "Download is failed id: ${id}, cause: ${cause}, detail: ${detail}")
                //exit if the id doesn't exist in pendingDownloads
                val download = pendingDownloads.firstOrNull { it.id == id } ?: return

                // A cause of 3 together with detail 410 stops periodic updates through the
                // delegate, which matches how fetchVersionInfo treats an HTTP 410.
                if (cause == 3 && detail == 410) {
                    delegateFileUpdate.stopUpdate()
                }
                // One failure discards its whole group from both lists. The files in that group
                // that did succeed are then never installed, and the group is only tried again
                // when a later run finds the stored version still older.
                val group = download.fileGroup
                pendingDownloads.removeAll { it.fileGroup == group }
                completedDownloads.removeAll { it.fileGroup == group }
            }
        }

        /**
         * Every path returns success, so WorkManager never retries a run. Each later check simply
         * waits for the next period. The method returns as soon as downloads are queued, and
         * installs happen later in downloadListener.
         */
        override suspend fun doWork(): Result {
            if (!initialized) {
                Log.w(logTag(this), "Initialization not completed, will be performed next time")
                return Result.success()
            }

            // Checks for Internet connectivity
            var isNetworkAvailable = false
            MyApplication.appContext?.let { context ->
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.getNetworkCapabilities(cm.activeNetwork)?.run {
                    // A network counts as usable only when it offers internet and has been
                    // validated. The infix and evaluates both checks.
                    isNetworkAvailable = this.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) and
                            this.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
            }

            if (!isNetworkAvailable) {
                Log.w(logTag(this), "Network is NOT available")
                return Result.success()
            }

            try {
                // When the request fails or the body is missing, fetchVersionInfo gives null and
                // nothing else happens in this run.
                fetchVersionInfo()?.let { versionInfo ->
                    if (versionInfo.has(KEY_HPLIST_VERSION)) {
                        // Manifest values arrive as strings and are parsed here. A non-numeric
                        // value throws NumberFormatException, which skips every check after it in
                        // this run, while downloads already queued keep running.
                        val latestVersion = versionInfo.getString(KEY_HPLIST_VERSION).toInt()

                        // A missing preference counts as 0. For example, a server value of "5"
                        // with nothing stored gives 5 > 0, so the file is downloaded.
                        if (latestVersion > preferences.prefs.getInt(PREF_KEY_DEVICELIST_VERSION, 0)) {
                            Log.i(logTag(this), "New Device List ver. $latestVersion found.")
                            val downloadId = downloader.enqueueDownload(ServerUrls.hplistUrl, DEVICE_LIST_FILENAME, API_KEY, downloadListener)
                            // A returned id of -1 means nothing was queued, so the file is not
                            // tracked and its group does not wait for it.
                            if (downloadId != -1L) {
                                pendingDownloads.add(DownloadData(downloadId, DEVICE_LIST_FILENAME, FILE_GROUP_DEVICE_LIST))
                            }
                        }
                    }

                    if (versionInfo.has(KEY_DP_PACK_VERSION)) {
                        val latestVersion = versionInfo.getString(KEY_DP_PACK_VERSION).toInt()

                        if (latestVersion > preferences.prefs.getInt(PREF_KEY_DPPACK_VERSION, 0)) {
                            Log.i(logTag(this), "New Device Package ver. $latestVersion found.")
                            // A newer DpPackVersion fetches both the parameter pack (group 1) and
                            // the image pack (group 2). The image pack installs independently once
                            // it succeeds.
                            var downloadId = downloader.enqueueDownload(ServerUrls.dppackUrl, DEVICE_PARAM_FILENAME, API_KEY, downloadListener)
                            if (downloadId != -1L) {
                                pendingDownloads.add(DownloadData(downloadId, DEVICE_PARAM_FILENAME, FILE_GROUP_DEVICE_PARAM))
                            }

                            downloadId = downloader.enqueueDownload(ServerUrls.dipackUrl, DEVICE_IMAGE_FILENAME, API_KEY, downloadListener)
                            if (downloadId != -1L) {
                                pendingDownloads.add(DownloadData(downloadId, DEVICE_IMAGE_FILENAME, FILE_GROUP_DEVICE_IMAGE))
                            }
                        }
                    }

                    if(versionInfo.has(KEY_TUNED_APP_LIST_VERSION)){
                        val latestVersion = versionInfo.getString(KEY_TUNED_APP_LIST_VERSION).toInt()

                        if(latestVersion > preferences.prefs.getInt(PREF_KEY_TUNEDAPPLIST_VERSION, 0)){
                            Log.i(logTag(this), "New Tuned App List ver. $latestVersion found.")
                            val downloadId = downloader.enqueueDownload(ServerUrls.tunedAppListUrl, TUNED_APP_LIST_FILENAME, API_KEY, downloadListener)
                            if (downloadId != -1L) {
                                pendingDownloads.add(DownloadData(downloadId, TUNED_APP_LIST_FILENAME, FILE_GROUP_TUNED_APP_LIST).also{ it.version = latestVersion})
                            }

                        }
                    }

                    // Example: with the default of 24 and a manifest value of "12",
                    // scheduleUpdate(12) is called and 12 is kept. A later "12" then causes no
                    // reschedule.
                    if (versionInfo.has(KEY_CHECK_INTERVAL)) {
                        val newCheckIntervalHours = versionInfo.getString(KEY_CHECK_INTERVAL).toLong()
                        
                        if (checkIntervalHours != newCheckIntervalHours) {
                            delegateFileUpdate.scheduleUpdate(newCheckIntervalHours)
                            checkIntervalHours = newCheckIntervalHours
                        }
                    }
                }
            }
            catch (nfe: NumberFormatException) {
                Log.e(logTag(this), "NumberFormatException: ${nfe.message}")
            }

            return Result.success()
        }

        /**
         * Sends a blocking GET to ServerUrls.versionUrl with an x-api-key header and a newly built
         * OkHttpClient, and returns the parsed JSON body. It returns null for any non-2xx status,
         * a missing body, invalid JSON or an I/O error. A 410 status also stops periodic updates.
         */
        fun fetchVersionInfo(): JSONObject? {
            try {
                val requestBuilder = Request.Builder().let {
                    it.url(ServerUrls.versionUrl)
                    it.addHeader("x-api-key", API_KEY)
                    it.build()
                }

                val client = OkHttpClient.Builder().build()
                // use closes the response on every path, including the early returns inside the
                // block.
                client.newCall(requestBuilder).execute().use { response ->
                    val rCode = response.code
                    if (rCode !in 200..299) {
                        if (rCode == 410) {
                            Log.e(logTag(this), "HTTP Error: $rCode. Periodic download will be stopped.")
                            delegateFileUpdate.stopUpdate()
                        }
                        else {
                            Log.e(logTag(this), "Version dl Error: $rCode")
                        }
                        return null
                    }

                    val content = response.body?.string() ?: return null

                    return JSONObject(content)
                }
            }
            catch (je: JSONException) {
                Log.e(logTag(this), "JSONException: ${je.message}")
            }
            catch (ioe: IOException) {
                Log.e(logTag(this), "IOException: ${ioe.message}")
            }

            return null
        }

        private companion object {
            // files of the same group are installed together once all of them are downloaded
            const val FILE_GROUP_DEVICE_LIST = 1
            /**
             * This shares value 1 with FILE_GROUP_DEVICE_LIST, so a new device list and a new
             * parameter pack wait for each other before either is installed.
             */
            const val FILE_GROUP_DEVICE_PARAM = 1
            const val FILE_GROUP_DEVICE_IMAGE = 2
            const val FILE_GROUP_TUNED_APP_LIST = 3

            const val KEY_HPLIST_VERSION = "HpListVersion"
            const val KEY_DP_PACK_VERSION = "DpPackVersion"
            const val KEY_TUNED_APP_LIST_VERSION = "TunedAppListVersion"
            const val KEY_CHECK_INTERVAL = "CheckInterval"
            const val DEVICE_LIST_FILENAME = "device_list.json"
            const val DEVICE_IMAGE_FILENAME = "di_pack.zip"
            const val DEVICE_PARAM_FILENAME = "dp_pack.zip"
            const val TUNED_APP_LIST_FILENAME = "tunedapp_list"
            const val API_KEY = "YOUR_API_KEY"
        }
    }
    fun updateDeviceList() {
        updateDeviceList(context.filesDir.toString() + "/" + DEVICE_LIST_PATH)
    }

    /**
     * Replaces DeviceCatalog.devices only after the whole file has parsed. Any parse or I/O error
     * is logged and leaves the current list and version as they are. Expected JSON: a string
     * "Version", plus "BrandList" mapping each brand name to an array of device objects.
     */
    private fun updateDeviceList(filepath: String) {
        val dlist = DeviceCatalog.INSTANCE

        val file = File(filepath)
        var fis : FileInputStream? = null

        try {
            fis = FileInputStream(file)

            // The whole file is read with a single read sized by available(). A short read returns
            // early, and the finally block still closes the stream.
            val fileData = ByteArray(fis.available())
            val readSize = fis.read(fileData)
            if (readSize != fileData.size) {
                Log.e(logTag(dlist), "File size doesn't match")
                return
            }
            fis.close()
            // The stream is set to null after closing so that the finally block does not close it
            // a second time.
            fis = null

            val jstr = String(fileData, Charset.forName("UTF-8"))
            val jObject = JSONObject(jstr)
            val version = jObject.getString("Version").toInt()
            val brandList = ArrayList<DeviceCatalog.DeviceListItem>()
            val jBrandList = jObject.getJSONObject("BrandList")
            val brandArray = jBrandList.names()!!
            brandArray.run {
                for (i in 0 until this.length()) {
                    val brand = this.getString(i)
                    val jDeviceList = jBrandList.getJSONArray(brand)
                    for (j in 0 until jDeviceList.length()) {
                        val deviceItem = jDeviceList.getJSONObject(j)
                        val item = DeviceCatalog.DeviceListItem(
                            brand,
                            deviceItem.getString("Model"),
                            deviceItem.getString("Type"),
                            if (deviceItem.has("Group")) deviceItem.getInt("Group") else -1,
                            deviceItem.getInt("FastPair"),
                            deviceItem.getString("DeviceParameter"),
                            if (deviceItem.has("Image")) deviceItem.getString("Image") else "",
                        )
                        brandList.add(item)
                    }
                }
            }
            DeviceCatalog.devices.clear()
            DeviceCatalog.devices = brandList
            DeviceCatalog.getService().setDeviceListVersion(version)

            Log.i(logTag(dlist), "Update Device List Version $version")
        } catch (e: NumberFormatException) {
            Log.e(logTag(dlist), "NumberFormatException: ${e.message}")
        } catch (e: JSONException) {
            Log.e(logTag(dlist), "JSONException: ${e.message}")
        } catch (e: ParseException) {
            Log.e(logTag(dlist), "ParseException: ${e.message}")
        } catch (e: FileNotFoundException) {
            Log.e(logTag(dlist), "FileNotFoundException: ${e.message}")
        } catch (e: IOException) {
            Log.e(logTag(dlist), "IOException: ${e.message}")
        } finally {
            try {
                fis?.close()
            } catch (e: IOException) {
                Log.e(logTag(dlist), "IOException: ${e.message}")
            }
        }
    }

    fun updateDeviceImage() {
        updateDeviceImage(context.filesDir.toString() + "/" + DEVICE_IMAGE_PATH)
    }

    /**
     * Extracts every zip entry into filesDir/di and then deletes the zip, whether or not
     * extraction succeeded.
     */
    private fun updateDeviceImage(filepath: String) {
        val parent = this
        File(filepath).run {
            val zipInput = ZipInputStream(this.inputStream())
            var fout: BufferedOutputStream? = null
            try {
                // The trailing separator means a sibling folder such as "di2" does not pass the
                // prefix check. For example, an entry named "../x.png" resolves to filesDir/x.png,
                // which is outside filesDir/di/, and is skipped.
                val targetDir = File(context.filesDir, "di").canonicalPath + File.separator
                while (true) {
                    val entry = zipInput.nextEntry?:break
                    val newFilepath = context.filesDir.toString() + "/di/" + entry.name
                    val newFile = File(newFilepath)
                    // skip entries that would be written outside the target folder
                    if (!newFile.canonicalPath.startsWith(targetDir)) {
                        continue
                    }
                    fout = BufferedOutputStream(newFile.outputStream())
                    zipInput.copyTo(fout)
                    fout.close()
                    zipInput.closeEntry()
                }
            } catch (e: NumberFormatException) {
                Log.e(logTag(parent), "NumberFormatException: ${e.message}")
            } catch (e: FileNotFoundException) {
                Log.e(logTag(parent), "FileNotFoundException: ${e.message}")
            } catch (ioe: IOException) {
                Log.e(logTag(parent), "IOException: ${ioe.message}")
            } finally {
                try {
                    zipInput.close()
                    fout?.close()
                } catch (ioe: IOException) {
                    Log.e(logTag(parent), "IOException: ${ioe.message}")
                }
            }
            this.delete()
        }
    }

    fun updateDeviceParameter() {
        updateDeviceParameter(context.filesDir.toString() + "/" + DEVICE_PARAM_PATH)
    }

    /**
     * Extracts the DP pack into the HRTF system folder, setting permissions and the audio group on
     * each file. A version.txt entry supplies the version, which is saved only after all entries
     * have extracted without an exception. The zip is deleted afterwards in every case.
     */
    private fun updateDeviceParameter(filepath: String) {
        val file = File(filepath)
        val parent = this

        val zipInput = ZipInputStream(file.inputStream())
        var fout: BufferedOutputStream? = null
        var fos: FileOutputStream? = null
        var version: Int? = null
        val buffer = ByteArray(256)
        try {
            while (true) {
                val entry = zipInput.nextEntry ?: break
                if (entry.name == "version.txt") {
                    // Only the first 8 bytes are read, and the version is parsed only when exactly
                    // 8 arrive. For example, "00000012" becomes 12. Otherwise version stays null
                    // and no version is saved.
                    val bytesRead = zipInput.read(buffer, 0, 8)
                    if (bytesRead == 8)
                    {
                        version = String(buffer, 0, 8).toInt()
                    }
                    zipInput.closeEntry()
                }
                else {
                    val folder = HrtfFiles.HrtfStorage.getSystemFolder()
                    val newFile = File(folder + "/" + entry.name)
                    // skip entries that would be written outside the target folder
                    if (!newFile.canonicalPath.startsWith(File(folder).canonicalPath + File.separator)) {
                        continue
                    }
                    fos = FileOutputStream(newFile)
                    fout = BufferedOutputStream(fos)
                    // Copies through the shared 256-byte buffer until read returns -1 at the end
                    // of the entry.
                    while (true) {
                        val bytesRead = zipInput.read(buffer)
                        if (bytesRead == -1) {
                            break
                        }
                        fout.write(buffer,0, bytesRead)
                    }
                    HrtfFiles.storage.setRwxPermissions(newFile)
                    HrtfFiles.storage.setAudioGroup(newFile)
                    fout.flush()
                    fout.close()
                    zipInput.closeEntry()
                }
            }
            version?.let {
                Log.i(logTag(parent), "Update DP Pack Version: $it")
                preferences.setDppackVersion(it)
            }
        } catch (e: NumberFormatException) {
            Log.e(logTag(parent), "NumberFormatException: ${e.message}")
        } catch (e: FileNotFoundException) {
            Log.e(logTag(parent), "FileNotFoundException: ${e.message}")
        } catch (ioe: IOException) {
            Log.e(logTag(parent), "IOException: ${ioe.message}")
        } finally {
            try {
                zipInput.close()
                fout?.close()
                fos?.close()
            } catch (ioe: IOException) {
                Log.e(logTag(parent), "IOException: ${ioe.message}")
            }
        }
        file.delete()
    }

    /**
     * Copies the downloaded list to a fixed name in the system folder, removes the download, sets
     * permissions and the audio group, notifies the listener, and then stores the version.
     */
    fun updateTunedAppList(filepath: String, version: Int) {
        val file = File(filepath)
        val parent = this
        val dir = HrtfFiles.HrtfStorage.getSystemFolder()
        val savedFile = File("$dir/tunedapp_list")

        copyFile(file, savedFile)
        file.delete()

        HrtfFiles.storage.setRwxPermissions(savedFile)
        HrtfFiles.storage.setAudioGroup(savedFile)

        listener?.onUpdated()
        Log.i(logTag(parent), "Tuned App List has been updated")

        // The version is stored under tunedapplist_version, the key doWork compares against, so a
        // manifest with the same version no longer triggers a download.
        saveTunedAppListVersion(version)
    }

    private fun saveTunedAppListVersion(version: Int) {
        with(preferences.prefs.edit()) {
            putInt(PREF_KEY_TUNEDAPPLIST_VERSION, version)
            apply()
        }
        Log.i(logTag(this), "Update Tuned App List Version $version")
    }

    /**
     * The period is always checkIntervalHours. The first run starts at once when immediateLaunch
     * is true, otherwise after one full period. For example, 24 with false runs first after 24
     * hours and then every 24 hours.
     */
    fun scheduleVersionCheck(checkIntervalHours: Long, immediateLaunch: Boolean) {
        val interval = if (immediateLaunch) 0 else checkIntervalHours
        val versionCheck = PeriodicWorkRequestBuilder<FileUpdateWorker>(checkIntervalHours, TimeUnit.HOURS)
            .setInitialDelay(interval, TimeUnit.HOURS)
            .addTag("versionDl")
            .build()

        workId = versionCheck.id
        // Unique work name with REPLACE: calling this again cancels the existing "versionDl"
        // schedule and starts the new one in its place.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("versionDl", ExistingPeriodicWorkPolicy.REPLACE, versionCheck)
    }
}
