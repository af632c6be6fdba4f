/*
 * Holds the Upmix effect and the settings given to it. setUpmixMode and setHrtf store each value
 * and pass it to the effect when one exists. When the AudioFlinger link reports death, the effect
 * is dropped. On relink a new effect is made and every stored value is applied again.
 */
package app.audio.upmix

import com.sony.threesixtyra.audiofx.api.Upmix
import java.util.concurrent.ConcurrentHashMap

/** The bridge to the device's Upmix audio effect. */
object UpmixController {
    /** The device offers the Upmix effect. */
    @JvmField
    val supported = runCatching { Class.forName("com.sony.threesixtyra.audiofx.api.Upmix") }.isSuccess

    var upmix: Upmix? = null

    var audioFlingerLink: AudioFlingerLink? = null

    // The last upmix mode and HRTF value of each device type handed over, for a new effect
    private var upmixMode = 0
    /**
     * Keyed by device type, so each type keeps only its latest value; the map can be written while
     * onLinked walks it.
     */
    private val hrtf = ConcurrentHashMap<Int, Int>()

    /**
     * The effect goes with AudioFlinger and is made again, with the settings handed over, once
     * AudioFlinger is back.
     */
    val upmixRemoteCallback = object : AudioFlingerLink.LinkListener {
        override fun onDied() {
            upmix = null
        }

        override fun onLinked() {
            // The mode starts at 0, so a new effect gets 0 if setUpmixMode was never called.
            upmix = Upmix().also { effect ->
                effect.setUpmixMode(upmixMode)
                hrtf.forEach { (deviceType, value) -> effect.setHrtf(deviceType, value) }
            }
        }
    }

    fun isAvailable(): Boolean = upmix != null

    fun setUpmixMode(mode: Int) {
        upmixMode = mode
        upmix?.setUpmixMode(mode)
    }

    fun setHrtf(deviceType: Int, value: Int) {
        hrtf[deviceType] = value
        upmix?.setHrtf(deviceType, value)
    }
}
