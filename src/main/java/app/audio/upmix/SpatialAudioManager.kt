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

class SpatialAudioManager(host: SystemMainHost, val context: Context) {

    interface Listener {
        fun onWiredDeviceChanged(device: DeviceInfo?)
        fun onUpmixChanged()
        fun onReset()
    }

    val listener: Listener = host

    val settingsProvider = lazy { SettingsStore(context) }

    var currentDevice: DeviceInfo? = null
    val deviceMonitor = BluetoothAudioMonitor()
    val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val userManager =
        context.getSystemService(Context.USER_SERVICE) as UserManager

    val pairedDevices = ArrayList(getSettings().loadPairedDevices())

    val audioDeviceCallback = AudioDeviceCallbackImpl(this)

    lateinit var virtualizerConfigBluetooth: HrtfConfig
    var virtualizerConfigWired: HrtfConfig

    var enabled = false

    fun getSettings(): SettingsStore {
        return settingsProvider.value
    }

    init {
        deviceMonitor.registerCallback(audioDeviceCallback)

        val personal = if (File(StorageLocations.getHrtfDirectory() + "/personalized.hki").exists()) {
            "personalized.hki"
        } else {
            ""
        }

        fun putHrtfConfig(type: DeviceType): HrtfConfig {
            val hrtf = HrtfConfig(type, "standard.hki")
            hrtf.setPersonalizedFile(personal)
            return hrtf
        }

        // Bluetooth:
        virtualizerConfigBluetooth = putHrtfConfig(DeviceType.BLUETOOTH).also {
            it.saveConfigFiles()
            applyHrtf(it)
        }
        virtualizerConfigWired = putHrtfConfig(DeviceType.WIRED).also { hrtf ->
            val settings = getSettings()
            val wired = settings.getWiredDeviceInfo()
            wired?.let {
                hrtf.updateHeadphones(it)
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

    fun applyUpmMode(upmConfig: UpmConfig) {
        if (UpmBridge.ENABLE_BRIDGE) {
            val mode = if (upmConfig.headphoneEnabled) {
                Log.i(AndroidUtils.tag(this), "Set upm mode: ${upmConfig.mode}")
                upmConfig.mode
            } else {
                Log.i(AndroidUtils.tag(this), "Set upm mode: 0")
                0
            }
            UpmBridge.setUpmixMode(mode)
        } else {
            val str = if (upmConfig.headphoneEnabled) {
                Log.i(AndroidUtils.tag(this), "Set upm mode: ${upmConfig.mode}")
                "360ra_upmix_headphone=${upmConfig.mode}"
            } else {
                Log.i(AndroidUtils.tag(this), "Set upm mode: 0")
                "360ra_upmix_headphone=0"
            }
            audioManager.setParameters(str)
        }
    }

    fun applyHrtf(config: HrtfConfig) {
        val enabled = if (config.isPersonalized) 1 else 0
        if (SpatializerSupport.isSupported()) {
            // Effect parameter ids of the spatializer's HRTF settings
            val effectType: Int = when (config.type) {
                DeviceType.BLUETOOTH -> 10
                DeviceType.WIRED -> 11
                else -> -1
            }
            if (effectType == -1) {
                Log.w(AndroidUtils.tag(this), "Unknown DeviceType is set: ${config.type}")
                return
            } else {
                if (audioManager.spatializer.isEnabled) {
                    try {
                        val setParam = Spatializer::class.java.getMethod(
                            "setEffectParameter", Int::class.java, ByteArray::class.java
                        )
                        Log.i(AndroidUtils.tag(this), "Set spt hrtf_${config.type.key}: $enabled")
                        setParam.invoke(audioManager.spatializer, effectType, byteArrayOf(enabled.toByte()))
                    } catch (error: NoSuchMethodError) {
                        Log.e(AndroidUtils.tag(this), "NoSuchMethodError: ${error.message}")
                    } catch (error: InvocationTargetException) {
                        Log.w(AndroidUtils.tag(this), "Spatializer was not created yet: ${error.targetException}")
                    }
                }
            }
        } else {
            Log.i(AndroidUtils.tag(this), "Set hrtf_${config.type.key}: $enabled")
            audioManager.setParameters("360ra_hrtf_${config.type.key}=${enabled}")
        }

        if (UpmBridge.isAvailable()) {
            val deviceType = when (config.type) {
                DeviceType.BLUETOOTH -> 1
                DeviceType.WIRED -> 0
                else -> -1
            }
            if (deviceType == -1) {
                Log.w(AndroidUtils.tag(this), "Unknown DeviceType is set: ${config.type}")
            }
            val useIndividualValue = if (config.isPersonalized) 2 else 1
            Log.i(AndroidUtils.tag(this), "Set upm hrtf_${config.type.key}: $useIndividualValue")
            UpmBridge.setHrtf(deviceType, useIndividualValue)
        }
    }

    fun saveWiredDevice(device: DeviceInfo?) {
        val storage = getSettings()
        val sp = storage.sp.edit()
        val prefix = if (AndroidUtils.keyPrefixId != 0L) AndroidUtils.keyPrefixId.toString() else ""
        if (device == null) {
            sp.putString("${prefix}wired_deviceinfo", null).apply()
        } else {
            val json = Gson().toJson(device)
            sp.putString("${prefix}wired_deviceinfo", json).apply()
        }

        val hrtf = virtualizerConfigWired
        if (hrtf.updateHeadphones(device)) {
            hrtf.saveConfigFiles()
            applyHrtf(hrtf)
        }
    }
}
