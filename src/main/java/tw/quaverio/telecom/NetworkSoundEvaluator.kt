/*
 * Decides which alert sounds a batch of network events and the latest snapshot should trigger, and
 * remembers the last primary-cell frequency and the last weak-signal sound time between calls.
 * That memory belongs to one subscription: a different id clears it, and reset clears it outright.
 * Both methods are synchronized, so each evaluation reads and updates the state as one step. Event
 * sounds come first, then a frequency-change sound, then a weak-signal sound, with duplicates
 * removed.
 */
package tw.quaverio.telecom

import android.os.SystemClock

class NetworkSoundEvaluator {
    private var observedSubscriptionId: Int? = null
    private var previousPrimaryEarfcn: Int? = null
    private var lastWeakSignalSoundElapsedMillis: Long? = null

    @Synchronized
    fun reset() {
        observedSubscriptionId = null
        previousPrimaryEarfcn = null
        lastWeakSignalSoundElapsedMillis = null
    }

    @Synchronized
    internal fun evaluate(
        events: List<NetworkEvent>,
        snapshot: NetworkSnapshot,
        subscriptionId: Int?,
        settings: AppSettings,
    ): List<NetworkSound> {
        // Any change of id, including to or from null, clears the state, so the first call for a
        // new subscription cannot report a frequency change.
        if (observedSubscriptionId != subscriptionId) {
            observedSubscriptionId = subscriptionId
            previousPrimaryEarfcn = null
            lastWeakSignalSoundElapsedMillis = null
        }

        // The frequency counts only when the primary cell passes LteStationIdentity.isValid and is
        // non-negative; otherwise it is null.
        val currentPrimaryEarfcn = snapshot.cells
            .firstOrNull { it.role == CellRole.PRIMARY }
            ?.takeIf { LteStationIdentity.isValid(it.raw) }
            ?.raw
            ?.earfcn
            ?.takeIf { it >= 0 }
        val previousPrimaryEarfcn = previousPrimaryEarfcn
        // Both values must be known, so 1275 then 3050 is a change, but 1275 then null is not;
        // null is then stored, so the next known value is not a change either.
        val primaryEarfcnChanged = previousPrimaryEarfcn != null &&
            currentPrimaryEarfcn != null &&
            previousPrimaryEarfcn != currentPrimaryEarfcn
        this.previousPrimaryEarfcn = currentPrimaryEarfcn

        // Unlike the frequency, the signal level is read only while the snapshot reports LTE.
        val currentRsrp = snapshot.cells
            .firstOrNull { it.role == CellRole.PRIMARY }
            ?.takeIf {
                snapshot.rat == RadioAccessTechnology.LTE &&
                    LteStationIdentity.isValid(it.raw)
            }
            ?.raw
            ?.rsrp
        val currentRsrpIsWeak = currentRsrp != null && currentRsrp < settings.weakSignalRsrpThreshold
        val nowElapsedMillis = SystemClock.elapsedRealtime()
        // While the signal stays weak the sound repeats at most every 3000 ms: last played at
        // 1000, a call at 3500 (2500 ms later) stays silent and keeps 1000, and a call at 4000
        // plays and stores 4000.
        val weakSignalCanPlay = settings.soundOnWeakSignal &&
            if (currentRsrpIsWeak) {
                lastWeakSignalSoundElapsedMillis?.let { previous ->
                    nowElapsedMillis - previous >= WEAK_SIGNAL_REPEAT_MILLIS
                } ?: true
            } else {
                false
            }
        if (weakSignalCanPlay) {
            lastWeakSignalSoundElapsedMillis = nowElapsedMillis
        } else if (!currentRsrpIsWeak || !settings.soundOnWeakSignal) {
            lastWeakSignalSoundElapsedMillis = null
        }

        val sounds = buildList {
            events.forEach { event ->
                when (event.type) {
                    NetworkEventType.LTE_TAU -> {
                        if (settings.soundOnTacChange) add(NetworkSound.TAC_CHANGED)
                    }
                    NetworkEventType.LTE_DISCONNECT -> {
                        if (settings.soundOnDisconnect) add(NetworkSound.DISCONNECTED)
                    }
                    NetworkEventType.LTE_CONNECT -> {
                        if (settings.soundOnConnect) add(NetworkSound.CONNECTED)
                    }
                    else -> Unit
                }
            }
            if (primaryEarfcnChanged && settings.soundOnPrimaryBandChange) {
                add(NetworkSound.PRIMARY_FREQUENCY_CHANGED)
            }
            if (weakSignalCanPlay) add(NetworkSound.WEAK_SIGNAL)
        }
        // Several events of one type in a batch, such as two LTE_TAU, yield one sound.
        return sounds.distinct()
    }

    private companion object {
        const val WEAK_SIGNAL_REPEAT_MILLIS = 3_000L
    }
}
