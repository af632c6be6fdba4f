/*
 * Keeps headphone HRTF and upmix settings in step with the platform audio stack. Construction
 * registers a callback with BluetoothAudioMonitor, builds HRTF configs for Bluetooth, wired and
 * speaker output, writes their files, pushes the headphone configs, and then applies the stored
 * upmix mode. There are two back ends: UpmixController when it reports support, and otherwise
 * AudioManager parameter strings or a Spatializer effect parameter. Later calls to saveWiredDevice
 * persist the wired headphones and re-push only the wired config.
 */
package app.audio.upmix

import android.content.Context
import android.media.AudioManager
import android.media.Spatializer
import android.os.UserManager
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.lang.reflect.InvocationTargetException
import util.AndroidUtils

class SpatialAudioManager(host: Listener, @JvmField val context: Context) {

    interface Listener {
        fun onDeviceChanged(device: DeviceInfo?)
        fun onHrtfUpdated()
        fun onDeviceDisconnected()
    }

    @JvmField val listener: Listener = host

    /**
     * Created on the first getSettings call, which already happens while the object is being
     * constructed, through pairedDevices.
     */
    val settingsProvider = lazy { SettingsStore(context) }

    @JvmField var currentDevice: DeviceInfo? = null
    val deviceMonitor = BluetoothAudioMonitor()
    val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @JvmField val userManager =
        context.getSystemService(Context.USER_SERVICE) as UserManager

    /**
     * Property initializers and init blocks run in textual order, so settingsProvider must stay
     * declared above this line; the loaded list is copied into a mutable ArrayList.
     */
    @JvmField val pairedDevices = ArrayList(getSettings().loadPairedDevices())

    /**
     * Must be declared above the init block, which registers it; declared later, it would still be
     * null at registration.
     */
    val audioDeviceCallback = RecommendationCallback(this)

    /**
     * Both are assigned in init, so they are always set once construction finishes.
     */
    lateinit var bluetoothConfig: HrtfConfig
    lateinit var wiredConfig: HrtfConfig

    @JvmField var enabled = false

    fun getSettings(): SettingsStore {
        return settingsProvider.value
    }

    init {
        deviceMonitor.registerCallback(audioDeviceCallback)

        // Only the presence of a personalized file in the HRTF directory decides this name, and
        // both headphone configs receive the same value.
        val personal = if (File(AndroidUtils.getHrtfDir() + "/personalized.hki").exists()) {
            "personalized.hki"
        } else {
            ""
        }

        // The Bluetooth and wired configs both start from the standard file plus the shared
        // personalized name.
        fun putHrtfConfig(type: DeviceType): HrtfConfig {
            val hrtf = HrtfConfig(type, "standard.hki")
            hrtf.setPersonalizedFile(personal)
            return hrtf
        }

        // Bluetooth:
        bluetoothConfig = putHrtfConfig(DeviceType.BLUETOOTH).also {
            it.saveConfigFiles()
            applyHrtf(it)
        }
        // Stored headphones are set before the files are saved and the config is applied, so the
        // first push already reflects them.
        wiredConfig = putHrtfConfig(DeviceType.WIRED).also { hrtf ->
            val settings = getSettings()
            val wired = settings.getWiredDeviceInfo()
            wired?.let {
                hrtf.setHeadphones(it)
            }
            hrtf.saveConfigFiles()
            applyHrtf(hrtf)
        }
        // Speaker:
        HrtfConfig(DeviceType.SPEAKER, "speaker.hki").also {
            it.saveConfigFiles()
        }

        val upmix = getSettings().getUpmixSettings()
        applyUpmMode(upmix)
    }

    /**
     * Disabled headphone upmix always sends 0, whatever mode is stored; for example,
     * headphoneEnabled=false with mode=3 sends 0. The controller is used when supported, and
     * otherwise a key=value parameter string.
     */
    fun applyUpmMode(upmConfig: UpmixState) {
        if (UpmixController.supported) {
            val mode = if (upmConfig.headphoneEnabled) {
                Log.i(AndroidUtils.logTag(this), "Set upm mode: ${upmConfig.mode}")
                upmConfig.mode
            } else {
                Log.i(AndroidUtils.logTag(this), "Set upm mode: 0")
                0
            }
            UpmixController.setUpmixMode(mode)
        } else {
            val str = if (upmConfig.headphoneEnabled) {
                Log.i(AndroidUtils.logTag(this), "Set upm mode: ${upmConfig.mode}")
                "360ra_upmix_headphone=${upmConfig.mode};"
            } else {
                Log.i(AndroidUtils.logTag(this), "Set upm mode: 0")
                "360ra_upmix_headphone=0;"
            }
            audioManager.setParameters(str)
        }
    }

    /**
     * Sends 1 for a personalized config and 0 otherwise, through the Spatializer effect parameter
     * when available and otherwise through a parameter string. If UpmixController is available, it
     * is updated as well.
     */
    fun applyHrtf(config: HrtfConfig) {
        val enabled = if (config.isPersonalized) 1 else 0
        if (SpatializerSupport.isSupported()) {
            // Effect parameter ids of the spatializer's HRTF settings
            val effectType: Int = when (config.type) {
                DeviceType.BLUETOOTH -> 10
                DeviceType.WIRED -> 11
                else -> -1
            }
            // A speaker config returns here, which also skips the UpmixController step below.
            if (effectType == -1) {
                Log.w(AndroidUtils.logTag(this), "Unknown DeviceType is set: ${config.type}")
                return
            } else {
                // With the spatializer disabled, nothing is sent and there is no fallback to
                // setParameters.
                if (audioManager.spatializer.isEnabled) {
                    try {
                        // The method is found by name at run time; if it is absent,
                        // NoSuchMethodException is caught and only logged.
                        val setParam = Spatializer::class.java.getMethod(
                            "setEffectParameter", Int::class.java, ByteArray::class.java
                        )
                        Log.i(AndroidUtils.logTag(this), "Set spt hrtf_${config.type.key}: $enabled")
                        setParam.invoke(audioManager.spatializer, effectType, byteArrayOf(enabled.toByte()))
                    } catch (error: NoSuchMethodException) {
                        Log.e(AndroidUtils.logTag(this), "NoSuchMethodException: ${error.message}")
                    } catch (error: InvocationTargetException) {
                        // An exception thrown inside setEffectParameter arrives wrapped in
                        // InvocationTargetException and is logged as the spatializer not existing
                        // yet.
                        Log.w(AndroidUtils.logTag(this), "Spatializer was not created yet: ${error.targetException}")
                    }
                }
            }
        } else {
            Log.i(AndroidUtils.logTag(this), "Set hrtf_${config.type.key}: $enabled")
            audioManager.setParameters("360ra_hrtf_${config.type.key}=${enabled};")
        }

        if (UpmixController.isAvailable()) {
            val deviceType = when (config.type) {
                DeviceType.BLUETOOTH -> 1
                DeviceType.WIRED -> 0
                else -> -1
            }
            if (deviceType == -1) {
                Log.w(AndroidUtils.logTag(this), "Unknown DeviceType is set: ${config.type}")
            }
            // The value scale differs from the spatializer's 1/0: a personalized config sends 2
            // and a standard one sends 1.
            val useIndividualValue = if (config.isPersonalized) 2 else 1
            Log.i(AndroidUtils.logTag(this), "Set upm hrtf_${config.type.key}: $useIndividualValue")
            UpmixController.setHrtf(deviceType, useIndividualValue)
        }
    }

    /**
     * The key is prefixed with the user serial number when it is non-zero, so serial 10 gives
     * "10wired_deviceinfo". Writing null through SharedPreferences removes the entry, and apply()
     * saves asynchronously.
     */
    fun saveWiredDevice(device: DeviceInfo?) {
        val storage = getSettings()
        val sp = storage.prefs.edit()
        val prefix = if (AndroidUtils.userSerialNumber != 0L) AndroidUtils.userSerialNumber.toString() else ""
        if (device == null) {
            sp.putString("${prefix}wired_deviceinfo", null).apply()
        } else {
            val json = Gson().toJson(device)
            sp.putString("${prefix}wired_deviceinfo", json).apply()
        }

        val hrtf = wiredConfig
        // Files are rewritten and the HRTF re-applied only when setHeadphones returns true.
        if (hrtf.setHeadphones(device)) {
            hrtf.saveConfigFiles()
            applyHrtf(hrtf)
        }
    }
}
