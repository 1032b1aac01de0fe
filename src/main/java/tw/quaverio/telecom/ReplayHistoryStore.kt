/*
 * Keeps a rolling two-hour history of replay frames, map samples, station-estimation observations
 * and network-speed samples, both in in-memory deques and in four line-per-record files under the
 * app's files directory. Appends run on one daemon writer thread under a single lock. Each append
 * loads the files on first use, adds the record and drops entries older than two hours. It then
 * either appends one encoded line or, once five minutes of record time have passed since the last
 * compaction, rewrites all four files atomically from memory. Readers first wait for queued
 * writes, then prune by wall-clock time and return filtered copies, and exported snapshots can
 * later be removed by instance identity.
 */
package tw.quaverio.telecom

import android.content.Context
import android.util.AtomicFile
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.util.ArrayDeque
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The deques, the file fields and lastCompactionAtMillis are read and changed only inside
 * synchronized(lock); only initialized is read outside it.
 */
internal object ReplayHistoryStore {
    private const val HISTORY_FILE_NAME = "replay-history.jsonl"
    private const val MAP_HISTORY_FILE_NAME = "replay-map-history.jsonl"
    private const val STATION_ESTIMATION_HISTORY_FILE_NAME = "replay-station-estimation-history.jsonl"
    private const val NETWORK_SPEED_HISTORY_FILE_NAME = "replay-network-speed-history.jsonl"
    /**
     * Two hours, 7,200,000 ms: records captured before the reference time minus this are pruned
     * from memory, and leave the files at the next rewrite.
     */
    private const val MAX_HISTORY_MILLIS = 2 * 60 * 60 * 1000L
    /**
     * Five minutes, 300,000 ms, compared against record capture times in the append paths. After a
     * compaction at 1,000,000, a record at 1,300,000 triggers a full rewrite, while one at
     * 1,299,999 is only appended.
     */
    private const val COMPACTION_INTERVAL_MILLIS = 5 * 60 * 1000L

    /**
     * Guards all mutable state below; both the writer thread and reader threads take it.
     */
    private val lock = Any()
    /**
     * A single thread runs queued tasks in submission order, so appends reach memory and disk in
     * call order. An empty task submitted later finishes only after all of them. Being a daemon,
     * the thread does not keep the process alive.
     */
    private val diskWriter: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "QuaverioReplayWriter").apply {
            isDaemon = true
        }
    }
    /**
     * Pruning assumes each deque is ordered oldest first and stops at the first entry still inside
     * the window.
     */
    private val frames = ArrayDeque<ReplayFrame>()
    private val mapSamples = ArrayDeque<LocationTrackSample>()
    private val stationEstimationObservations = ArrayDeque<StationEstimationObservation>()
    private val networkSpeedSamples = ArrayDeque<NetworkSpeedSample>()

    /**
     * Volatile because enqueueInitialization reads it without the lock; it turns true once, after
     * the files are loaded, and nothing sets it back.
     */
    @Volatile
    private var initialized = false
    /**
     * Plain File handles serve the one-line appends, while the AtomicFile wrappers over the same
     * paths serve loading and full rewrites; all are assigned by ensureInitializedLocked.
     */
    private var historyFile: File? = null
    private var mapHistoryFile: File? = null
    private var stationEstimationHistoryFile: File? = null
    private var networkSpeedHistoryFile: File? = null
    private var atomicHistoryFile: AtomicFile? = null
    private var atomicMapHistoryFile: AtomicFile? = null
    private var atomicStationEstimationHistoryFile: AtomicFile? = null
    private var atomicNetworkSpeedHistoryFile: AtomicFile? = null
    /**
     * Set when the frames file is rewritten successfully, or at initialization when no rewrite was
     * needed. A failed rewrite leaves it unchanged, so the next append tries to compact again.
     */
    private var lastCompactionAtMillis: Long = 0L

    /**
     * Only queues the loading on the writer thread and returns at once; once loading has finished,
     * further calls enqueue nothing.
     */
    fun initialize(context: Context) {
        val appContext = context.applicationContext
        enqueueInitialization(appContext)
    }

    /**
     * Returns before the frame is stored; framesFor and the snapshot functions wait for it through
     * awaitPendingWrites.
     */
    fun append(context: Context, frame: ReplayFrame) {
        val appContext = context.applicationContext
        diskWriter.execute {
            synchronized(lock) {
                ensureInitializedLocked(appContext)
                val frameTimeMillis = frame.capturedAtMillis
                frames += frame
                // Pruning here uses the new frame's capture time rather than the clock.
                pruneLocked(frameTimeMillis)
                val file = checkNotNull(historyFile)
                // A compaction rewrites every file from memory, which already holds this frame, so
                // that branch needs no separate append.
                if (frameTimeMillis - lastCompactionAtMillis >= COMPACTION_INTERVAL_MILLIS) {
                    compactLocked(frameTimeMillis)
                } else {
                    // A failed append is dropped silently; the frame stays in memory and reaches
                    // disk at the next compaction.
                    runCatching {
                        file.parentFile?.mkdirs()
                        file.appendText(ReplayProjectCodec.encodeFrame(frame) + "\n")
                    }
                }
            }
        }
    }

    /**
     * Blocks the caller until queued writes finish, so the result includes every frame appended
     * before the call; a null subscriptionId returns all frames.
     */
    fun framesFor(context: Context, subscriptionId: Int? = null): List<ReplayFrame> {
        val appContext = context.applicationContext
        awaitPendingWrites(appContext)
        synchronized(lock) {
            ensureInitializedLocked(appContext)
            val now = System.currentTimeMillis()
            // All four files are rewritten only when wall-clock pruning removed something, and a
            // successful frames rewrite also resets the compaction timer.
            if (pruneLocked(now)) {
                compactLocked(now)
            }
            return frames.filter { frame ->
                subscriptionId == null || frame.subscriptionId == subscriptionId
            }
        }
    }

    fun appendMapSample(context: Context, sample: LocationTrackSample) {
        val appContext = context.applicationContext
        // Same flow as append: load on first use, prune map samples by this sample's time, then
        // append one line or rewrite all four files.
        diskWriter.execute {
            synchronized(lock) {
                ensureInitializedLocked(appContext)
                mapSamples += sample
                val sampleTimeMillis = sample.capturedAtMillis
                pruneMapSamplesLocked(sampleTimeMillis)
                val file = checkNotNull(mapHistoryFile)
                if (sampleTimeMillis - lastCompactionAtMillis >= COMPACTION_INTERVAL_MILLIS) {
                    compactLocked(sampleTimeMillis)
                } else {
                    runCatching {
                        file.parentFile?.mkdirs()
                        file.appendText(ReplayProjectCodec.encodeMapSample(sample) + "\n")
                    }
                }
            }
        }
    }

    /**
     * Waits for queued writes like framesFor, then returns map samples for one subscription, or
     * all when subscriptionId is null.
     */
    fun mapSamplesFor(context: Context, subscriptionId: Int? = null): List<LocationTrackSample> {
        val appContext = context.applicationContext
        awaitPendingWrites(appContext)
        synchronized(lock) {
            ensureInitializedLocked(appContext)
            val now = System.currentTimeMillis()
            if (pruneMapSamplesLocked(now)) {
                compactLocked(now)
            }
            return mapSamples.filter { sample ->
                subscriptionId == null || sample.subscriptionId == subscriptionId
            }
        }
    }

    fun appendStationEstimationObservation(
        context: Context,
        observation: StationEstimationObservation
    ) {
        val appContext = context.applicationContext
        // Same flow as append, applied to the station-estimation list and its file.
        diskWriter.execute {
            synchronized(lock) {
                ensureInitializedLocked(appContext)
                stationEstimationObservations += observation
                val observationTimeMillis = observation.capturedAtMillis
                pruneStationEstimationObservationsLocked(observationTimeMillis)
                val file = checkNotNull(stationEstimationHistoryFile)
                if (observationTimeMillis - lastCompactionAtMillis >= COMPACTION_INTERVAL_MILLIS) {
                    compactLocked(observationTimeMillis)
                } else {
                    runCatching {
                        file.parentFile?.mkdirs()
                        file.appendText(ReplayProjectCodec.encodeStationEstimationObservation(observation) + "\n")
                    }
                }
            }
        }
    }

    fun stationEstimationObservationsFor(
        context: Context,
        subscriptionId: Int? = null
    ): List<StationEstimationObservation> {
        val appContext = context.applicationContext
        awaitPendingWrites(appContext)
        synchronized(lock) {
            ensureInitializedLocked(appContext)
            val now = System.currentTimeMillis()
            if (pruneStationEstimationObservationsLocked(now)) {
                compactLocked(now)
            }
            return stationEstimationObservations.filter { observation ->
                subscriptionId == null || observation.subscriptionId == subscriptionId
            }
        }
    }

    /**
     * Removes every observation matching both plmn and enb, running on the writer thread after
     * earlier queued tasks.
     */
    fun clearStationEstimationObservations(
        context: Context,
        plmn: String,
        enb: Long
    ) {
        val appContext = context.applicationContext
        diskWriter.execute {
            synchronized(lock) {
                ensureInitializedLocked(appContext)
                val retained = stationEstimationObservations.filterNot { observation ->
                    observation.plmn == plmn && observation.enb == enb
                }
                // When nothing matched, no file is touched.
                if (retained.size == stationEstimationObservations.size) {
                    return@synchronized
                }
                stationEstimationObservations.clear()
                retained.forEach(stationEstimationObservations::addLast)
                // Only the station file is rewritten, and the compaction timer is left as it is.
                compactStationEstimationObservationsLocked()
            }
        }
    }

    fun appendNetworkSpeedSample(context: Context, sample: NetworkSpeedSample) {
        val appContext = context.applicationContext
        // Same flow as append, applied to the network-speed list and its file.
        diskWriter.execute {
            synchronized(lock) {
                ensureInitializedLocked(appContext)
                networkSpeedSamples += sample
                val sampleTimeMillis = sample.capturedAtMillis
                pruneNetworkSpeedSamplesLocked(sampleTimeMillis)
                val file = checkNotNull(networkSpeedHistoryFile)
                if (sampleTimeMillis - lastCompactionAtMillis >= COMPACTION_INTERVAL_MILLIS) {
                    compactLocked(sampleTimeMillis)
                } else {
                    runCatching {
                        file.parentFile?.mkdirs()
                        file.appendText(ReplayProjectCodec.encodeNetworkSpeedSample(sample) + "\n")
                    }
                }
            }
        }
    }

    /**
     * Unlike the other readers, this takes no subscription filter and returns every stored speed
     * sample.
     */
    fun networkSpeedSamplesFor(context: Context): List<NetworkSpeedSample> {
        val appContext = context.applicationContext
        awaitPendingWrites(appContext)
        synchronized(lock) {
            ensureInitializedLocked(appContext)
            val now = System.currentTimeMillis()
            if (pruneNetworkSpeedSamplesLocked(now)) {
                compactLocked(now)
            }
            return networkSpeedSamples.toList()
        }
    }

    /**
     * Prunes all four lists by the clock but writes nothing to disk, so dropped entries leave the
     * files only at the next compaction.
     */
    fun snapshotForReplay(
        context: Context,
        subscriptionId: Int?
    ): ReplayHistorySnapshot {
        val appContext = context.applicationContext
        awaitPendingWrites(appContext)
        synchronized(lock) {
            ensureInitializedLocked(appContext)
            val now = System.currentTimeMillis()
            pruneLocked(now)
            pruneMapSamplesLocked(now)
            pruneStationEstimationObservationsLocked(now)
            pruneNetworkSpeedSamplesLocked(now)
            // A null subscriptionId means all subscriptions, for the frames as for the other lists.
            return ReplayHistorySnapshot(
                frames = frames.filter { subscriptionId == null || it.subscriptionId == subscriptionId },
                mapSamples = mapSamples.filter {
                    subscriptionId == null || it.subscriptionId == subscriptionId
                },
                stationEstimationObservations = stationEstimationObservations.filter {
                    subscriptionId == null || it.subscriptionId == subscriptionId
                },
                networkSpeedSamples = networkSpeedSamples.toList()
            )
        }
    }

    /**
     * Frames are copied for every subscription. mapSubscriptionId narrows only map samples and
     * station observations, and null keeps all of them. The lists hold the same record instances
     * as the deques, which discardExportedSnapshot depends on.
     */
    fun snapshotForProjectExport(
        context: Context,
        mapSubscriptionId: Int?
    ): ReplayProjectExportSnapshot {
        val appContext = context.applicationContext
        awaitPendingWrites(appContext)
        synchronized(lock) {
            ensureInitializedLocked(appContext)
            val now = System.currentTimeMillis()
            pruneLocked(now)
            pruneMapSamplesLocked(now)
            pruneStationEstimationObservationsLocked(now)
            pruneNetworkSpeedSamplesLocked(now)
            return ReplayProjectExportSnapshot(
                ReplayHistorySnapshot(
                    frames = frames.toList(),
                    mapSamples = mapSamples.filter {
                        mapSubscriptionId == null || it.subscriptionId == mapSubscriptionId
                    },
                    stationEstimationObservations = stationEstimationObservations.filter {
                        mapSubscriptionId == null || it.subscriptionId == mapSubscriptionId
                    },
                    networkSpeedSamples = networkSpeedSamples.toList()
                )
            )
        }
    }

    /**
     * Runs on the calling thread under the lock without waiting for queued writes. Records
     * appended after the snapshot are not among the exported instances and stay. For example,
     * frames [a, b, c] with exported frames [a, b] leave [c].
     */
    fun discardExportedSnapshot(context: Context, exported: ReplayProjectExportSnapshot) {
        val appContext = context.applicationContext
        synchronized(lock) {
            ensureInitializedLocked(appContext)
            val history = exported.history
            val removedFrames = discardExactLocked(frames, history.frames)
            val removedMapSamples = discardExactLocked(mapSamples, history.mapSamples)
            val removedStationObservations = discardExactLocked(
                stationEstimationObservations,
                history.stationEstimationObservations
            )
            val removedNetworkSamples = discardExactLocked(
                networkSpeedSamples,
                history.networkSpeedSamples
            )
            // One rewrite of all four files covers whichever lists changed; with nothing removed,
            // the files stay untouched.
            if (removedFrames || removedMapSamples || removedStationObservations || removedNetworkSamples) {
                compactLocked(System.currentTimeMillis())
            }
        }
    }

    /**
     * The unlocked check only skips queuing; the queued task re-checks under the lock, so two
     * early calls still load once.
     */
    private fun enqueueInitialization(context: Context) {
        if (initialized) {
            return
        }
        diskWriter.execute {
            synchronized(lock) {
                ensureInitializedLocked(context)
            }
        }
    }

    // Blocks until every task already queued on the disk writer has run.
    private fun awaitPendingWrites(context: Context) {
        enqueueInitialization(context)
        runCatching {
            // The executor is single-threaded and first in, first out, so this no-op completes
            // only after every earlier task. Failures and interrupts while waiting are swallowed
            // and the caller proceeds. The wait targets a task queued behind the current one, so
            // this must not be called from the writer thread.
            diskWriter.submit(Runnable {}).get()
        }
    }

    /**
     * Callers hold lock. Sets the file handles and loads all four files into memory on the first
     * call only.
     */
    private fun ensureInitializedLocked(context: Context) {
        if (initialized) {
            return
        }
        val file = File(context.filesDir, HISTORY_FILE_NAME)
        val mapFile = File(context.filesDir, MAP_HISTORY_FILE_NAME)
        val stationObservationFile = File(
            context.filesDir,
            STATION_ESTIMATION_HISTORY_FILE_NAME
        )
        val networkSpeedFile = File(
            context.filesDir,
            NETWORK_SPEED_HISTORY_FILE_NAME
        )
        historyFile = file
        mapHistoryFile = mapFile
        stationEstimationHistoryFile = stationObservationFile
        networkSpeedHistoryFile = networkSpeedFile
        atomicHistoryFile = AtomicFile(file)
        atomicMapHistoryFile = AtomicFile(mapFile)
        atomicStationEstimationHistoryFile = AtomicFile(stationObservationFile)
        atomicNetworkSpeedHistoryFile = AtomicFile(networkSpeedFile)
        // A missing or unreadable file leaves its deque empty. Each line is decoded on its own, so
        // a bad line is skipped and the rest still load.
        runCatching {
            atomicHistoryFile!!.openRead().bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.isBlank()) return@forEach
                    runCatching {
                        ReplayProjectCodec.decodeFrame(line)
                    }.getOrNull()?.let(frames::addLast)
                }
            }
        }
        runCatching {
            atomicStationEstimationHistoryFile!!.openRead().bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.isBlank()) return@forEach
                    runCatching {
                        ReplayProjectCodec.decodeStationEstimationObservation(line)
                    }.getOrNull()?.let(stationEstimationObservations::addLast)
                }
            }
        }
        runCatching {
            atomicMapHistoryFile!!.openRead().bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.isBlank()) return@forEach
                    runCatching {
                        ReplayProjectCodec.decodeMapSample(line)
                    }.getOrNull()?.let(mapSamples::addLast)
                }
            }
        }
        runCatching {
            atomicNetworkSpeedHistoryFile!!.openRead().bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.isBlank()) return@forEach
                    runCatching {
                        ReplayProjectCodec.decodeNetworkSpeedSample(line)
                    }.getOrNull()?.let(networkSpeedSamples::addLast)
                }
            }
        }
        initialized = true
        val now = System.currentTimeMillis()
        // If any prune removes stale loaded entries, all four files are rewritten. Otherwise the
        // timer starts now, so the next append compacts only once its record time is five minutes
        // later.
        if (
            pruneLocked(now) ||
            pruneMapSamplesLocked(now) ||
            pruneStationEstimationObservationsLocked(now) ||
            pruneNetworkSpeedSamplesLocked(now)
        ) {
            compactLocked(now)
        } else {
            lastCompactionAtMillis = now
        }
    }

    /**
     * Drops frames from the front that are older than the window and reports whether any went.
     * With now at 10,000,000 the cutoff is 2,800,000: a frame at 2,799,999 goes, and one at
     * 2,800,000 stays and ends the loop.
     */
    private fun pruneLocked(now: Long): Boolean {
        val cutoff = now - MAX_HISTORY_MILLIS
        var changed = false
        while (true) {
            val first = frames.firstOrNull() ?: break
            if (first.capturedAtMillis >= cutoff) {
                break
            }
            frames.removeFirst()
            changed = true
        }
        return changed
    }

    // Removes records that are the very same instances as the exported ones (identity, not equality).
    private fun <T> discardExactLocked(records: ArrayDeque<T>, exportedRecords: List<T>): Boolean {
        // If either side is empty nothing can match, so it returns false without copying.
        if (records.isEmpty() || exportedRecords.isEmpty()) {
            return false
        }
        // An identity map gives lookups by instance without relying on the records' equals or
        // hashCode.
        val exportedIdentities = IdentityHashMap<T, Boolean>(exportedRecords.size).also { identities ->
            exportedRecords.forEach { record -> identities[record] = true }
        }
        val retainedRecords = records.filterNot { record -> exportedIdentities.containsKey(record) }
        // An unchanged size means nothing matched; returning false lets the caller skip the
        // rewrite.
        if (retainedRecords.size == records.size) {
            return false
        }
        // Refilling in the retained order keeps the oldest-first order that pruning needs.
        records.clear()
        retainedRecords.forEach(records::addLast)
        return true
    }

    /**
     * Same window and front-only removal as pruneLocked, applied to map samples.
     */
    private fun pruneMapSamplesLocked(now: Long): Boolean {
        val cutoff = now - MAX_HISTORY_MILLIS
        var changed = false
        while (true) {
            val first = mapSamples.firstOrNull() ?: break
            if (first.capturedAtMillis >= cutoff) {
                break
            }
            mapSamples.removeFirst()
            changed = true
        }
        return changed
    }

    /**
     * Same window and front-only removal as pruneLocked, applied to station observations.
     */
    private fun pruneStationEstimationObservationsLocked(now: Long): Boolean {
        val cutoff = now - MAX_HISTORY_MILLIS
        var changed = false
        while (true) {
            val first = stationEstimationObservations.firstOrNull() ?: break
            if (first.capturedAtMillis >= cutoff) {
                break
            }
            stationEstimationObservations.removeFirst()
            changed = true
        }
        return changed
    }

    /**
     * Same window and front-only removal as pruneLocked, applied to network-speed samples.
     */
    private fun pruneNetworkSpeedSamplesLocked(now: Long): Boolean {
        val cutoff = now - MAX_HISTORY_MILLIS
        var changed = false
        while (true) {
            val first = networkSpeedSamples.firstOrNull() ?: break
            if (first.capturedAtMillis >= cutoff) {
                break
            }
            networkSpeedSamples.removeFirst()
            changed = true
        }
        return changed
    }

    /**
     * Rewrites every file from the current deques. Only compactFramesLocked takes now, because
     * only its success resets the compaction timer.
     */
    private fun compactLocked(now: Long) {
        compactFramesLocked(now)
        compactMapSamplesLocked()
        compactStationEstimationObservationsLocked()
        compactNetworkSpeedSamplesLocked()
    }

    private fun compactFramesLocked(now: Long) {
        val target = checkNotNull(atomicHistoryFile)
        // If the write cannot be started, the file keeps its old contents and nothing else
        // happens.
        val output = runCatching { target.startWrite() }.getOrNull() ?: return
        try {
            val writer = BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8))
            frames.forEach { frame ->
                writer.append(ReplayProjectCodec.encodeFrame(frame))
                writer.append('\n')
            }
            writer.flush()
            // finishWrite commits the new contents in one step, so readers of the file see either
            // the old history or the new one.
            target.finishWrite(output)
            lastCompactionAtMillis = now
        } catch (_: Throwable) {
            // Any failure while encoding or writing abandons the new contents and keeps the
            // previous file, leaving the timer as it was.
            target.failWrite(output)
        }
    }

    /**
     * Same atomic rewrite as compactFramesLocked, but it never touches lastCompactionAtMillis.
     */
    private fun compactMapSamplesLocked() {
        val target = checkNotNull(atomicMapHistoryFile)
        val output = runCatching { target.startWrite() }.getOrNull() ?: return
        try {
            val writer = BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8))
            mapSamples.forEach { sample ->
                writer.append(ReplayProjectCodec.encodeMapSample(sample))
                writer.append('\n')
            }
            writer.flush()
            target.finishWrite(output)
        } catch (_: Throwable) {
            target.failWrite(output)
        }
    }

    /**
     * Also called on its own by clearStationEstimationObservations after a removal.
     */
    private fun compactStationEstimationObservationsLocked() {
        val target = checkNotNull(atomicStationEstimationHistoryFile)
        val output = runCatching { target.startWrite() }.getOrNull() ?: return
        try {
            val writer = BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8))
            stationEstimationObservations.forEach { observation ->
                writer.append(
                    ReplayProjectCodec.encodeStationEstimationObservation(observation)
                )
                writer.append('\n')
            }
            writer.flush()
            target.finishWrite(output)
        } catch (_: Throwable) {
            target.failWrite(output)
        }
    }

    /**
     * Same atomic rewrite for the network-speed file; failure keeps the previous file.
     */
    private fun compactNetworkSpeedSamplesLocked() {
        val target = checkNotNull(atomicNetworkSpeedHistoryFile)
        val output = runCatching { target.startWrite() }.getOrNull() ?: return
        try {
            val writer = BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8))
            networkSpeedSamples.forEach { sample ->
                writer.append(ReplayProjectCodec.encodeNetworkSpeedSample(sample))
                writer.append('\n')
            }
            writer.flush()
            target.finishWrite(output)
        } catch (_: Throwable) {
            target.failWrite(output)
        }
    }
}
