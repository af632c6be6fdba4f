/*
 * Asks the platform Spatializer, through the application context's AudioManager, whether this
 * device renders spatial audio itself.
 */
package app.audio.upmix

import android.content.Context
import android.media.AudioManager
import android.media.Spatializer
import jp.co.draratro.threesixtyra.system.MyApplication

object SpatializerSupport {
    /** True where the platform's Spatializer handles spatial audio: it reports an immersive level. */
    fun isSupported(): Boolean {
        val audioManager = MyApplication.appContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.spatializer.immersiveAudioLevel != Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE
    }
}
