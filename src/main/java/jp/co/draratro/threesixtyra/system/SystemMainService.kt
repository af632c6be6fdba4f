/*
 * Runs a service that owns one HrtfController and exposes it to the settings app through a binder
 * and to other apps through permission-guarded broadcasts. onCreate wires the upmix AudioFlinger
 * link (when supported), builds the controller with SystemMainCallback and registers every
 * receiver; onDestroy undoes the same steps under the same conditions. The listener field is
 * shared state: ServiceBinder sets and clears it, and SystemMainCallback reads it to push
 * controller events back to the client. Binder methods and receivers all use systemMain, so they
 * depend on onCreate having assigned it.
 */
package jp.co.draratro.threesixtyra.system

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.RemoteException
import android.os.UserHandle
import android.os.UserManager
import android.util.Log
import androidx.work.WorkManager
import com.sony.threesixtyra.audiofx.api.Upmix
import app.audio.upmix.AudioFlingerLink
import app.audio.upmix.DeviceCatalog
import app.audio.upmix.DeviceInfo
import app.audio.upmix.DeviceType
import app.audio.upmix.HrtfController
import app.audio.upmix.HrtfController.HrtfListener
import app.audio.upmix.SettingsStore
import app.audio.upmix.I360raSystemListener
import app.audio.upmix.ParcelableDevice
import app.audio.upmix.HrtfFiles.HrtfStorage
import app.audio.upmix.SystemServiceStub
import app.audio.upmix.UpmixController
import app.audio.upmix.UpmixState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import util.AndroidUtils.logTag

class SystemMainService : Service() {
    private val clientBinder = ServiceBinder()
    /**
     * Assigned in onCreate before any receiver is registered, so receiver callbacks always find it
     * set; a binder call can only arrive after onBind, which follows onCreate.
     */
    private lateinit var systemMain: HrtfController
    /**
     * Only one client is held: a new registration replaces the old one, and SystemMainCallback
     * nulls it when the remote process has died.
     */
    private var listener: I360raSystemListener? = null
    private val systemMainCallback = SystemMainCallback()
    /**
     * These receiver objects are built with the service but only receive broadcasts between
     * registration in onCreate and unregistration in onDestroy.
     */
    private val packageDataClearedReceiver = PackageDataClearedReceiver()
    private val userSwitchReceiver = UserSwitchReceiver()
    private val setUpmixEnabledReceiver = SetUpmixEnabledReceiver()
    private val setUpmixConfigReceiver = SetUpmixConfigReceiver()
    private val getUpmixConfigReceiver = GetUpmixConfigReceiver()

    /** The client's binder: each call is refused unless it comes from the settings app. */
    internal inner class ServiceBinder : SystemServiceStub() {
        // Binder.getCallingUid returns the remote caller's uid only while a transaction is being
        // handled, so check must run at the top of each method, before any state is touched.
        private fun check() = checkCallerPackage(this@SystemMainService, Binder.getCallingUid())

        fun registerListener(client: I360raSystemListener): Boolean {
            check()
            // The previous listener is replaced without being told, and the call always returns
            // true.
            listener = client
            return true
        }

        fun unregisterListener(client: I360raSystemListener): Boolean {
            check()
            // Binders are compared rather than the interface objects, so two proxy wrappers of the
            // same remote object match; with no listener set, null differs from any binder and
            // false is returned.
            if (listener?.asBinder() != client.asBinder()) {
                return false
            }
            listener = null
            return true
        }

        fun downloadHrtf(url: String?): Boolean {
            check()
            // The url is handed to the installer unchanged, null included, and its result is
            // returned as is.
            return systemMain.audioFileInstaller.download(url)
        }

        fun cancelDownloadHrtf(): Boolean {
            check()
            return systemMain.audioFileInstaller.cancel()
        }

        val hasHrtf: Boolean
            get() {
                check()
                return systemMain.audioFileInstaller.hasHrtf()
            }

        /** Removes the personalized file; both configs go back to the standard file. */
        fun deleteHrtf(): Boolean {
            check()
            val deleted = systemMain.audioFileInstaller.delete()
            val manager = systemMain.spatialAudioManager
            // Each config is saved and re-applied only when resetToStandard returns true; a config
            // for which it returns false is left as it is.
            for (config in listOf(manager.bluetoothConfig, manager.wiredConfig)) {
                if (config.resetToStandard()) {
                    config.saveConfigFiles()
                    manager.applyHrtf(config)
                }
            }
            // The listener is told even when neither config was reset, and the return value
            // reflects only whether the file was deleted.
            manager.listener.onHrtfUpdated()
            return deleted
        }

        fun getCurrentDevice(info: ParcelableDevice): Boolean {
            check()
            // With no current device the parcel is left untouched and false tells the client to
            // ignore it.
            val device = systemMain.spatialAudioManager.currentDevice ?: return false
            fill(info, device)
            return true
        }

        fun getWiredDeviceInfo(info: ParcelableDevice): Boolean {
            check()
            val device = systemMain.spatialAudioManager.getSettings().getWiredDeviceInfo() ?: return false
            fill(info, device)
            return true
        }

        /** Takes the model chosen in the settings app as the wired headphones. */
        fun setWiredDeviceInfo(info: ParcelableDevice): Boolean {
            check()
            // Only the name is read from the parcel; its brand and supported fields are ignored,
            // and a null name becomes an empty string before the catalog lookup.
            val device = DeviceCatalog.getDeviceInfo(DeviceType.WIRED, info.name ?: "", "", false)
            systemMain.spatialAudioManager.saveWiredDevice(device)
            return true
        }

        fun resetWiredDeviceInfo(): Boolean {
            check()
            // Passing null clears the stored wired device instead of saving one.
            systemMain.spatialAudioManager.saveWiredDevice(null)
            return true
        }

        fun getUpmixIndex(type: Int, state: UpmixState): Boolean {
            check()
            // The controller fills the caller's state object in place and the filled parcel goes
            // back to the client; the receivers below call the same pair with type 1.
            return systemMain.readUpmixState(type, state)
        }

        fun setUpmixIndex(type: Int, state: UpmixState): Boolean {
            check()
            return systemMain.saveUpmixState(type, state)
        }

        // The parcel carries the model, its brand and whether it is compatible, as
        // HrtfCallbacks.onDeviceChanged fills it.
        private fun fill(info: ParcelableDevice, device: DeviceInfo) {
            info.name = device.name
            info.brand = device.hrtfFile
            info.supported = device.is360raCompatible
        }
    }

    /**
     * Each method forwards one controller event to the registered client. DeadObjectException is a
     * subclass of RemoteException, so it must be caught first: a dead client is dropped, while
     * other remote failures are only logged and the listener kept.
     */
    internal inner class SystemMainCallback : HrtfListener {
        override fun onDownloadComplete() {
            Log.i(logTag(this), "Download complete")
            try {
                // A null listener makes every forward a no-op, so events raised while no client is
                // registered are lost.
                listener?.start()
            } catch (e: DeadObjectException) {
                Log.e(logTag(this), "No Listener")
                listener = null
            } catch (e: RemoteException) {
                Log.e(logTag(this), "RemoteException: " + e.message)
            }
        }

        override fun onStatusChanged(version: Int) {
            logTag(this)
            try {
                // The version number is passed to the client unchanged.
                listener?.setDppackVersion(version)
            } catch (e: DeadObjectException) {
                Log.e(logTag(this), "No Listener")
                listener = null
            } catch (e: RemoteException) {
                Log.e(logTag(this), "RemoteException: " + e.message)
            }
        }

        override fun onHrtfConfigChanged() {
            try {
                Log.i(logTag(this), "Hrtf config is changed")
                listener?.stop()
            } catch (e: DeadObjectException) {
                Log.e(logTag(this), "No Listener")
                listener = null
            } catch (e: RemoteException) {
                Log.e(logTag(this), "RemoteException: " + e.message)
            }
        }

        override fun onDownloadError(errorCode: Int) {
            try {
                Log.i(logTag(this), "Download error: $errorCode")
                // The error code is delivered through setDeviceListVersion, so the client receives
                // it on that method.
                listener?.setDeviceListVersion(errorCode)
            } catch (e: DeadObjectException) {
                Log.e(logTag(this), "No Listener")
                listener = null
            } catch (e: RemoteException) {
                Log.e(logTag(this), "RemoteException: " + e.message)
            }
        }

        override fun onBluetoothConnectStateChanged(
            connected: Boolean,
            device: ParcelableDevice?,
        ) {
            try {
                Log.i(logTag(this), "Bluetooth connect state: $connected")
                // The device parcel may be null and is forwarded as is along with the connect
                // flag.
                listener?.setCallback(connected, device)
            } catch (e: DeadObjectException) {
                Log.e(logTag(this), "No Listener")
                listener = null
            } catch (e: RemoteException) {
                Log.e(logTag(this), "RemoteException: " + e.message)
            }
        }
    }

    internal inner class PackageDataClearedReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            // A missing uid extra yields Int.MIN_VALUE, which fails the package match below and
            // returns.
            val uid = intent.getIntExtra(Intent.EXTRA_UID, Int.MIN_VALUE)
            if (uid == -1) {
                return
            }
            // getNameForUid gives null for an unknown uid, which differs from packageName, so only
            // clears of this app's own data go on.
            val callerPackage = context.packageManager.getNameForUid(uid)
            if (callerPackage != context.packageName) {
                return
            }
            Log.i(logTag(this), "Delete system folder files")
            // listFiles returns null when the folder is missing, so nothing is deleted; only
            // direct entries are removed, and File.delete cannot remove a non-empty subdirectory.
            val files = File(HrtfStorage.getSystemFolder().toString()).listFiles()
            if (files != null) {
                for (file in files) {
                    file.delete()
                }
            }
            // Clears every preference of the store; apply writes the change in the background.
            SettingsStore(context)
                .prefs.edit().clear().apply()
            // The coroutine is not tied to the service, so it outlives onDestroy; after 1000 ms
            // startService runs through the application context, and a fresh onCreate rebuilds the
            // controller from the cleared files and prefs. If a client is still bound, stopSelf
            // does not destroy the service and the later start reaches the existing instance.
            CoroutineScope(Dispatchers.Default).launch {
                this@SystemMainService.stopSelf()
                // Wait a moment before starting the service again
                delay(1000L)
                val intent = Intent(MyApplication.appContext!!, SystemMainService::class.java)
                MyApplication.appContext!!.startService(intent)
            }
        }
    }

    internal inner class UserSwitchReceiver : BroadcastReceiver() {
        /**
         * Looked up when the service constructs this receiver, so MyApplication.appContext must
         * already be set by then.
         */
        private val userManager =
            MyApplication.appContext!!.getSystemService(Context.USER_SERVICE) as UserManager

        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            // API 33 adds the typed overload; older releases need the deprecated form.
            val userHandle =
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra(Intent.EXTRA_USER, UserHandle::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<UserHandle>(Intent.EXTRA_USER)
                }
            // The user's serial number, not its user id, is what the controller receives as
            // userId.
            val userId =
                userManager.getSerialNumberForUser(userHandle)
            when (intent.action) {
                Intent.ACTION_USER_SWITCHED -> {
                    Log.i(logTag(this), "User is switched")
                    // A switch reloads HRTF state for the incoming user, while a removal only
                    // clears the removed user's device data.
                    systemMain.initHrtf(userId)
                }

                Intent.ACTION_USER_REMOVED -> {
                    Log.i(logTag(this), "User is removed")
                    systemMain.clearDeviceData(userId)
                }

                else -> {}
            }
        }
    }

    internal inner class SetUpmixEnabledReceiver : BroadcastReceiver() {
        /**
         * The same client type 1 is used by all three receivers, so they read and write one shared
         * upmix slot.
         */
        private val clientType = 1

        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            var resultCode = Activity.RESULT_CANCELED
            var resultExtras: Bundle? = null
            if (intent.hasExtra("jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_ENABLED")) {
                val state = UpmixState()
                // Read-modify-write keeps stored fields other than headphoneEnabled: with stored
                // mode 2 and enabled false, a broadcast with true saves mode 2 and enabled true.
                systemMain.readUpmixState(clientType, state)
                state.headphoneEnabled = intent.getBooleanExtra("jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_ENABLED", false)
                Log.i(logTag(this), "Set upm enabled: " + state.headphoneEnabled)
                systemMain.saveUpmixState(clientType, state)
                resultCode = Activity.RESULT_OK
                // resultExtras is still null here, and getResultExtras(true) creates an empty
                // bundle when the broadcast carried none.
                resultExtras = resultExtras ?: getResultExtras(true)
                resultExtras.putBoolean("jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_ENABLED", state.headphoneEnabled)
            } else {
                Log.w(logTag(this), "No EXTRA_UPMIX_ENABLED")
            }
            // Result code, extras and abort only mean something for ordered broadcasts; a plain
            // broadcast gets the side effect but no reply. abortBroadcast stops lower-priority
            // receivers from seeing it.
            if (isOrderedBroadcast) {
                if (resultExtras != null) {
                    setResultExtras(resultExtras)
                }
                setResultCode(resultCode)
                abortBroadcast()
            }
        }
    }

    internal inner class SetUpmixConfigReceiver : BroadcastReceiver() {
        private val clientType = 1

        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            var resultCode = Activity.RESULT_CANCELED
            if (intent.hasExtra("jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_ENABLED") &&
                intent.hasExtra("jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_MODE")
            ) {
                // A missing extra gives -1, which is out of range; only 1, 2 and 3 pass, so 0 or 4
                // leaves RESULT_CANCELED.
                val modeExtra = intent.getIntExtra("jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_MODE", -1)
                if (modeExtra in
                    1
                    ..3
                ) {
                    // Unlike SetUpmixEnabledReceiver, a fresh UpmixState is saved, so any field
                    // besides these two comes from its defaults rather than from the stored state.
                    val state = UpmixState()
                    // A value that is not a boolean reads as false.
                    state.headphoneEnabled = intent.getBooleanExtra("jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_ENABLED", false)
                    state.mode = modeExtra
                    Log.i(logTag(this), "Set upm enabled:" + state.headphoneEnabled + ", mode:" + state.mode)
                    systemMain.saveUpmixState(clientType, state)
                    resultCode = Activity.RESULT_OK
                } else {
                    Log.w(logTag(this), "Upm mode is invalid value")
                }
            } else {
                Log.w(logTag(this), "No EXTRA_UPMIX_ENABLED or EXTRA_UPMIX_MODE")
            }
            if (isOrderedBroadcast) {
                setResultCode(resultCode)
                abortBroadcast()
            }
        }
    }

    internal inner class GetUpmixConfigReceiver : BroadcastReceiver() {
        private val clientType = 1

        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            val state = UpmixState()
            // The state is read on every broadcast, but the reply only goes back when the
            // broadcast is ordered.
            systemMain.readUpmixState(clientType, state)
            Log.i(logTag(this), "Get upm enabled: " + state.headphoneEnabled + ", mode: " + state.mode)
            val resultExtras = getResultExtras(true)
            resultExtras.putBoolean("jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_ENABLED", state.headphoneEnabled)
            resultExtras.putInt("jp.co.draratro.threesixtyra.system.EXTRA_UPMIX_MODE", state.mode)
            if (isOrderedBroadcast) {
                setResultExtras(resultExtras)
                setResultCode(Activity.RESULT_OK)
                abortBroadcast()
            }
        }
    }

    companion object {
        private fun checkCallerPackage(
            service: SystemMainService,
            uid: Int,
        ) {
            val packages = MyApplication.appContext!!.packageManager.getPackagesForUid(uid)
            // A null package list makes get(0) null, which fails the match, and an empty list
            // throws as well; only the first package of a shared uid is compared. The
            // SecurityException escapes the binder method to the caller.
            if (packages?.isEmpty() == true || packages?.get(0) != "jp.co.draratro.threesixtyra.settings") {
                throw SecurityException("Invalid package")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        logTag(this)
        // The Upmix instance and AudioFlinger link live in UpmixController's fields, so onDestroy
        // must clear them under the same supported check.
        if (UpmixController.supported) {
            UpmixController.upmix = Upmix()
            val link = AudioFlingerLink(UpmixController.upmixRemoteCallback)
            UpmixController.audioFlingerLink = link
            link.linkToAudioFlinger(true)
        }
        // The callback passed here is how controller events reach the bound client.
        systemMain =
            HrtfController(
                this,
                systemMainCallback,
            )
        // Registered on the application context, so onDestroy must unregister through that same
        // context. The package data scheme is needed because this action carries a package URI,
        // and a filter with no scheme does not match intents that carry data.
        MyApplication.appContext!!.registerReceiver(
            packageDataClearedReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_DATA_CLEARED)
                addDataScheme("package")
            },
        )
        // onDestroy tests the same condition; if the two answers differ, unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        if (HrtfStorage.isMultiUserEnabled()) {
            MyApplication.appContext!!.registerReceiver(
                userSwitchReceiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_USER_SWITCHED)
                    addAction(Intent.ACTION_USER_REMOVED)
                },
            )
        }
        // From Android 14 a receiver for non-system broadcasts must be registered with an exported
        // flag; senders must also hold the ACCESS permission. The get and set config receivers
        // exist only on this path, and onDestroy unregisters them only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            MyApplication.appContext!!.registerReceiver(
                setUpmixEnabledReceiver,
                IntentFilter("jp.co.draratro.threesixtyra.system.ACTION_SET_UPMIX_ENABLED"),
                "jp.co.draratro.threesixtyra.system.permission.ACCESS",
                null,
                RECEIVER_EXPORTED,
            )
            MyApplication.appContext!!.registerReceiver(
                setUpmixConfigReceiver,
                IntentFilter("jp.co.draratro.threesixtyra.system.ACTION_SET_UPMIX_CONFIG"),
                "jp.co.draratro.threesixtyra.system.permission.ACCESS",
                null,
                RECEIVER_EXPORTED,
            )
            MyApplication.appContext!!.registerReceiver(
                getUpmixConfigReceiver,
                IntentFilter("jp.co.draratro.threesixtyra.system.ACTION_GET_UPMIX_CONFIG"),
                "jp.co.draratro.threesixtyra.system.permission.ACCESS",
                null,
                RECEIVER_EXPORTED,
            )
        } else {
            MyApplication.appContext!!.registerReceiver(
                setUpmixEnabledReceiver,
                IntentFilter("jp.co.draratro.threesixtyra.system.ACTION_SET_UPMIX_ENABLED"),
                "jp.co.draratro.threesixtyra.system.permission.ACCESS",
                null,
            )
        }
    }

    /**
     * Every bind returns the same binder object, so all clients share one listener slot.
     */
    override fun onBind(intent: Intent): IBinder {
        Log.i(logTag(this), "Client is bound")
        return clientBinder
    }

    override fun onDestroy() {
        logTag(this)
        super.onDestroy()
        // Each unregister mirrors a condition in onCreate, because unregistering a receiver that
        // was never registered throws.
        MyApplication.appContext!!.unregisterReceiver(packageDataClearedReceiver)
        if (HrtfStorage.isMultiUserEnabled()) {
            MyApplication.appContext!!.unregisterReceiver(userSwitchReceiver)
        }
        MyApplication.appContext!!.unregisterReceiver(setUpmixEnabledReceiver)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            MyApplication.appContext!!.unregisterReceiver(setUpmixConfigReceiver)
            MyApplication.appContext!!.unregisterReceiver(getUpmixConfigReceiver)
        }

        // Stop watching audio devices
        val deviceManager = systemMain.spatialAudioManager
        // Device monitoring is torn down directly: the controller's callback is removed, the
        // current device cleared, the monitor's broadcast receiver unregistered through the
        // application context and its audio device callback removed from AudioManager.
        val observer = deviceManager.deviceMonitor
        observer.listeners.remove(deviceManager.audioDeviceCallback)
        observer.currentDevice = null
        MyApplication.appContext!!.unregisterReceiver(observer.receiver)
        observer.audioManager.unregisterAudioDeviceCallback(observer.audioDeviceCallback)

        // Cancel a pending system file update
        val updateController = systemMain.updateController
        val fileUpdater = updateController.updater
        val workId = fileUpdater.workId
        // A null workId means no update is queued; the listener and callback are cleared
        // afterwards so late work results reach no destroyed service.
        if (workId != null) {
            WorkManager.getInstance(fileUpdater.context).cancelWorkById(workId)
        }
        fileUpdater.workId = null
        fileUpdater.listener = null
        updateController.callback = null

        if (UpmixController.supported) {
            UpmixController.audioFlingerLink?.let {
                val binder = it.binder
                // With a binder the link is unregistered as its death recipient; without one,
                // every message and callback still queued on its handler is dropped instead.
                if (binder != null) {
                    Log.i(logTag(it), "Unlink to AudioFlinger")
                    binder.unlinkToDeath(it, it.hashCode())
                } else {
                    it.handler.removeCallbacksAndMessages(null)
                }
                it.binder = null
            }
            // Clearing these fields lets a later onCreate install a new Upmix and link.
            UpmixController.audioFlingerLink = null
            UpmixController.upmix = null
        }
    }
}
