package utils

import android.content.Context
import android.media.AudioManager
import android.media.RingtoneManager
import com.zm.common.BaseApplication

/** The app's short sounds: the system's notification sound, and its click when something opens. */
object RingUtils {
    fun startRing() {
        RingtoneManager.getRingtone(BaseApplication.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.play()
    }

    fun startOperate() {
        (BaseApplication.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).playSoundEffect(AudioManager.FX_KEY_CLICK)
    }
}
