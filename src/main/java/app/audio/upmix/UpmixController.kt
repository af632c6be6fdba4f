package app.audio.upmix

import com.sony.threesixtyra.audiofx.api.Upmix

/** The bridge to the device's Upmix audio effect. */
object UpmixController {
    /** The device offers the Upmix effect. */
    @JvmField
    val supported = runCatching { Class.forName("com.sony.threesixtyra.audiofx.api.Upmix") }.isSuccess

    var upmix: Upmix? = null

    var audioFlingerLink: AudioFlingerLink? = null

    /** The effect goes with AudioFlinger and is made again once AudioFlinger is back. */
    val upmixRemoteCallback = object : AudioFlingerLink.LinkListener {
        override fun onDied() {
            upmix = null
        }

        override fun onLinked() {
            upmix = Upmix()
        }
    }

    fun isAvailable(): Boolean = upmix != null

    fun setUpmixMode(mode: Int) {
        upmix?.setUpmixMode(mode)
    }

    fun setHrtf(deviceType: Int, value: Int) {
        upmix?.setHrtf(deviceType, value)
    }
}
