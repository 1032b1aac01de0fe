/*
 * Speaks alert messages through a lazily created TextToSpeech engine. Any message requested before
 * the engine reports successful initialization is queued, and the init callback flushes that
 * queue. Every entry point is synchronized on the player, so the queue, engine and initialized
 * flag change together. After release shuts the engine down, the next speak creates a fresh
 * engine.
 */
package tw.quaverio.telecom

import android.content.Context
import android.speech.tts.TextToSpeech

internal class NetworkAlertSpeechPlayer(context: Context) {
    private val appContext = context.applicationContext
    private val pendingUtterances = mutableListOf<Pair<CharSequence, String>>()

    @Volatile
    private var engine: TextToSpeech? = null

    @Volatile
    private var initialized = false

    @Synchronized
    fun speak(message: CharSequence, utteranceId: String) {
        val current = engine
        if (current == null || !initialized) {
            pendingUtterances += message to utteranceId
            if (current == null) {
                engine = TextToSpeech(appContext) { status -> onInitialized(status) }
            }
            return
        }
        current.speak(message, TextToSpeech.QUEUE_ADD, null, utteranceId)
    }

    @Synchronized
    private fun onInitialized(status: Int) {
        // On failure the queued messages are dropped and the engine reference is cleared, so the
        // next speak builds a new engine.
        if (status != TextToSpeech.SUCCESS) {
            pendingUtterances.clear()
            engine = null
            return
        }
        val current = engine ?: return
        initialized = true
        pendingUtterances.forEach { (message, utteranceId) ->
            current.speak(message, TextToSpeech.QUEUE_ADD, null, utteranceId)
        }
        pendingUtterances.clear()
    }

    @Synchronized
    fun release() {
        initialized = false
        pendingUtterances.clear()
        engine?.shutdown()
        engine = null
    }
}
