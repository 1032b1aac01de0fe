/*
 * Plays one short notification sound per call by mapping each NetworkSound to a raw resource and
 * creating a fresh MediaPlayer for it. Each player releases itself when playback ends, fails or
 * cannot start, and a player that cannot be created means no sound and no error.
 */
package tw.quaverio.telecom

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer

class NetworkSoundPlayer(context: Context) {
    private val appContext = context.applicationContext
    private val audioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    fun play(sound: NetworkSound) {
        val resource = when (sound) {
            NetworkSound.TAC_CHANGED -> R.raw.tau
            NetworkSound.PRIMARY_FREQUENCY_CHANGED -> R.raw.base_station_handoff
            NetworkSound.WEAK_SIGNAL -> R.raw.weak_signal
            NetworkSound.DISCONNECTED -> R.raw.network_disconnected
            NetworkSound.CONNECTED -> R.raw.network_connected
            NetworkSound.SIGNAL_DETECTED -> R.raw.signal_detected
        }
        // A null result or an exception from create both end the call silently.
        val player = runCatching {
            MediaPlayer.create(appContext, resource, audioAttributes, AudioManager.AUDIO_SESSION_ID_GENERATE)
        }.getOrNull() ?: return
        // Volume is a fixed 0.6 on both channels, scaled by the stream volume.
        player.setVolume(BASELINE_VOLUME, BASELINE_VOLUME)
        player.setOnCompletionListener { completedPlayer -> completedPlayer.release() }
        player.setOnErrorListener { errorPlayer, _, _ ->
            errorPlayer.release()
            // Returning true marks the error as handled, so the completion listener is not also
            // called and release runs only once.
            true
        }
        if (runCatching { player.start() }.isFailure) {
            player.release()
        }
    }

    private companion object {
        const val BASELINE_VOLUME = 0.6f
    }
}
