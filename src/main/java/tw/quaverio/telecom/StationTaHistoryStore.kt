/*
 * Keeps a list of station observations in memory, mirrored to a file in the app's files directory
 * with one encoded observation per line. The list is published through a StateFlow. Every public
 * call takes the lock and loads the file on first use. Invalid or duplicate observations are
 * dropped both when loading and when appending. append writes only the new line, while
 * clearStation rewrites the whole file through AtomicFile.
 */
package tw.quaverio.telecom

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object StationTaHistoryStore {

    private const val HISTORY_FILE_NAME = "station-ta-history.jsonl"
    /**
     * This value marks an absent timing advance and is the lower bound of the accepted range.
     */
    private const val MISSING_TIMING_ADVANCE = -1
    /**
     * The lock guards initialized, historyFile, every list replacement and all file writes.
     * Readers of observations do not take it.
     */
    private val lock = Any()

    /**
     * Becomes true after the first load attempt, even if reading the file failed.
     */
    private var initialized = false
    private var historyFile: File? = null
    private val _observations = MutableStateFlow<List<StationEstimationObservation>>(emptyList())
    val observations: StateFlow<List<StationEstimationObservation>> = _observations.asStateFlow()

    fun initialize(context: Context) {
        synchronized(lock) {
            ensureInitializedLocked(context.applicationContext)
        }
    }

    /**
     * Invalid or duplicate observations return silently. The in-memory list changes before the
     * file write, so if the write throws, runCatching swallows it and the entry exists only in
     * memory.
     */
    fun append(context: Context, observation: StationEstimationObservation) {
        synchronized(lock) {
            ensureInitializedLocked(context.applicationContext)
            if (!observation.isValidTaHistoryObservation()) return
            if (_observations.value.any { it.isSameTaHistoryObservation(observation) }) return
            val updated = _observations.value + observation
            _observations.value = updated
            runCatching {
                val file = checkNotNull(historyFile)
                file.parentFile?.mkdirs()
                // Appends directly to the base file, which is the same file AtomicFile reads on
                // the next load.
                file.appendText(
                    ReplayProjectCodec.encodeStationEstimationObservation(observation) + "\n",
                    Charsets.UTF_8
                )
            }
        }
    }

    /**
     * Drops every observation matching both plmn and enb. If nothing matched, the file is not
     * rewritten.
     */
    fun clearStation(context: Context, plmn: String, enb: Long) {
        synchronized(lock) {
            ensureInitializedLocked(context.applicationContext)
            val remaining = _observations.value.filterNot { it.plmn == plmn && it.enb == enb }
            if (remaining.size == _observations.value.size) return
            _observations.value = remaining
            rewriteLocked()
        }
    }

    /**
     * The caller must hold the lock. A missing or unreadable file leaves the list empty. A single
     * line that fails to decode or validate is skipped on its own.
     */
    private fun ensureInitializedLocked(context: Context) {
        if (initialized) return

        val store = File(context.filesDir, HISTORY_FILE_NAME)
        historyFile = store
        val loaded = mutableListOf<StationEstimationObservation>()
        val atomicFile = AtomicFile(store)
        runCatching {
            atomicFile.openRead().bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach { line ->
                    if (line.isBlank()) return@forEach
                    val observation = runCatching {
                        ReplayProjectCodec.decodeStationEstimationObservation(line)
                    }.getOrNull()
                    if (observation != null && observation.isValidTaHistoryObservation()) {
                        loaded += observation
                    }
                }
            }
        }

        // Keeps the first of each group sharing these nine fields, which are the same ones
        // isSameTaHistoryObservation compares. The file itself is left unchanged.
        val deduplicated = loaded.distinctBy {
            listOf(
                it.capturedAtMillis,
                it.gpsCapturedAtMillis,
                it.plmn,
                it.enb,
                it.cell,
                it.pci,
                it.timingAdvance,
                it.latitude,
                it.longitude
            )
        }
        _observations.value = deduplicated
        initialized = true
    }

    /**
     * The list is written to a new file that finishWrite swaps in. On any failure, failWrite
     * discards it and the old file stays. If startWrite fails, memory stays ahead of disk.
     */
    private fun rewriteLocked() {
        val atomicFile = AtomicFile(checkNotNull(historyFile))
        val output = runCatching { atomicFile.startWrite() }.getOrNull() ?: return
        try {
            output.bufferedWriter(Charsets.UTF_8).apply {
                _observations.value.forEach { observation ->
                    append(ReplayProjectCodec.encodeStationEstimationObservation(observation))
                    append('\n')
                }
                // The buffered writer is never closed, so this flush is needed before finishWrite.
                flush()
            }
            atomicFile.finishWrite(output)
        } catch (_: Throwable) {
            atomicFile.failWrite(output)
        }
    }

    // Observations without a timing advance need a precise fix and an auxiliary RSRP reading.
    private fun StationEstimationObservation.isValidTaHistoryObservation(): Boolean =
        enb > 0L &&
            timingAdvance in MISSING_TIMING_ADVANCE..25 &&
            (
                timingAdvance >= 0 ||
                    (accuracyMeters ?: Float.MAX_VALUE) <= 12f &&
                    auxiliaryRsrp != null &&
                    auxiliaryRsrpEarfcn != null
                ) &&
            latitude in -90.0..90.0 &&
            longitude in -180.0..180.0

    /**
     * Fields outside these nine, such as accuracyMeters or the auxiliary RSRP, are ignored. Two
     * captures differing only in those count as duplicates.
     */
    private fun StationEstimationObservation.isSameTaHistoryObservation(
        other: StationEstimationObservation
    ): Boolean =
        capturedAtMillis == other.capturedAtMillis &&
            gpsCapturedAtMillis == other.gpsCapturedAtMillis &&
            plmn == other.plmn &&
            enb == other.enb &&
            cell == other.cell &&
            pci == other.pci &&
            timingAdvance == other.timingAdvance &&
            latitude == other.latitude &&
            longitude == other.longitude
}
