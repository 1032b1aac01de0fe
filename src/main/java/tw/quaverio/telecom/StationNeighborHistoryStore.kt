/*
 * Keeps two lock-guarded, in-memory histories and mirrors each to a JSON-lines file in app
 * storage: neighbor-cell signal observations and serving-cell sightings. Each entry point that
 * changes data first calls ensureInitialized, which loads both files once and builds the lookup
 * indexes. An append filters out repeats, adds the rest to memory, appends them to the file and
 * bumps revision so collectors can refresh. When the observation count passes the cap, the list is
 * thinned and the whole file is rewritten through AtomicFile. clearKnownStation rewrites the
 * sightings file in the same way.
 */
package tw.quaverio.telecom

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

@Suppress("TooManyFunctions")
internal object StationNeighborHistoryStore {
    private const val FILE_NAME = "station-neighbor-history.jsonl"
    private const val KNOWN_FILE_NAME = "station-serving-cell-sightings.jsonl"
    /**
     * The cap is applied at load, by dropping the oldest lines, and after an append, by thinning.
     */
    private const val MAX_OBSERVATIONS = 50_000
    private val lock = Any()
    private val records = arrayListOf<NeighborSignalObservation>()
    private val knownRecords = arrayListOf<KnownStationCell>()
    /**
     * Holds the latest accepted observation for each plmn, earfcn and pci, and is used only for
     * the repeat check in append.
     */
    private val latestByIdentity = hashMapOf<Triple<String, Int, Int>, NeighborSignalObservation>()
    /**
     * Holds the keys from knownGridKey; a sighting whose key is already present is rejected, so
     * each station cell gets at most one sighting per roughly 100 m square.
     */
    private val knownGrids = hashSetOf<List<Any>>()
    private var file: File? = null
    private var knownFile: File? = null
    private var initialized = false
    /**
     * Incremented after initialization and after each change; the number is only a change counter.
     */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    fun initialize(context: Context) = synchronized(lock) {
        ensureInitialized(context.applicationContext)
    }

    /**
     * Returns a copy, so callers can iterate while appends continue; this does not load the files,
     * so it is empty before initialization.
     */
    fun observations(): List<NeighborSignalObservation> = synchronized(lock) {
        records.toList()
    }

    fun knownCells(): List<KnownStationCell> = synchronized(lock) {
        knownRecords.toList()
    }

    @Suppress("TooGenericExceptionCaught")
    fun clearKnownStation(context: Context, plmn: String, enb: Long) = synchronized(lock) {
        ensureInitialized(context.applicationContext)
        // Removes every sighting of the station across all its earfcn and pci values; if nothing
        // matched, nothing is rewritten and revision does not change.
        val filtered = knownRecords.filterNot { it.plmn == plmn && it.enb == enb }
        if (filtered.size == knownRecords.size) return@synchronized
        knownRecords.clear()
        knownRecords += filtered
        knownGrids.clear()
        // The key set is rebuilt from the remaining sightings, so squares of the removed station
        // can be recorded again.
        knownRecords.forEach { knownGrids += knownGridKey(it) }
        runCatching { compactKnownLocked() }
        _revision.value += 1
    }

    fun appendKnown(context: Context, known: KnownStationCell?) = synchronized(lock) {
        ensureInitialized(context.applicationContext)
        val value = known ?: return@synchronized
        // The key set is only added to once all other checks pass, and a key that already exists
        // rejects the sighting; 0..503 is the LTE physical cell ID range.
        if (value.latitude == null || value.longitude == null ||
            value.enb <= 0L || value.pci !in 0..503 ||
            value.earfcn < 0 || !knownGrids.add(knownGridKey(value))
        ) return@synchronized

        knownRecords += value
        // A write failure is ignored, and the sighting stays in memory.
        runCatching { knownFile?.appendText(value.toJson().toString() + "\n", Charsets.UTF_8) }
        _revision.value += 1
    }

    @Suppress("NestedBlockDepth", "ReturnCount", "TooGenericExceptionCaught")
    fun append(
        context: Context,
        observations: List<NeighborSignalObservation>
    ): List<NeighborSignalObservation> = synchronized(lock) {
        ensureInitialized(context.applicationContext)
        // Skip readings of the same cell that are too recent or too similar to the last accepted one.
        val accepted = observations.mapNotNull { observation ->
            val key = Triple(observation.plmn, observation.earfcn, observation.pci)
            val previous = latestByIdentity[key]
            val duplicate = previous?.let {
                // && binds tighter than ||, so a reading is a repeat if it is under 8 s after the
                // previous one, or under 39 of distanceMeters away with less than 3 dB of RSRP
                // change. For example, with the previous reading at 0 s and -100, a reading at 10
                // s, 20 m away, is dropped at -98 and kept at -96.
                observation.capturedAtMillis - it.capturedAtMillis < 8_000L ||
                    NeighborSignalEvidence.distanceMeters(observation, it) < 39.0 &&
                    abs(observation.rsrp - it.rsrp) < 3
            } == true
            // The map is updated inside the loop, so later items in the same batch are compared
            // against earlier accepted ones.
            if (duplicate) null else observation.also { latestByIdentity[key] = it }
        }
        // An empty result writes nothing and leaves revision unchanged.
        if (accepted.isEmpty()) return@synchronized accepted

        records += accepted
        runCatching {
            file?.appendText(accepted.joinToString("\n") { it.toJson().toString() } + "\n", Charsets.UTF_8)
        }
        if (records.size > MAX_OBSERVATIONS) {
            // Keep one reading per cell and grid square: the one closest to the median RSRP, then the most accurate.
            val retained = records
                .groupBy { Triple(it.plmn, it.earfcn to it.pci, NeighborSignalEvidence.gridKey(it)) }
                .map { (_, group) ->
                    val median = group.sortedBy { it.rsrp }[group.size / 2].rsrp
                    // Ties in distance from the median go to the smallest accuracyMeters.
                    group.minWith(compareBy<NeighborSignalObservation> { abs(it.rsrp - median) }.thenBy { it.accuracyMeters })
                }
                .sortedBy { it.capturedAtMillis }
                .takeLast(MAX_OBSERVATIONS)
            records.clear()
            records += retained
            // Rebuilt in capture order, so each identity ends up mapped to its most recent
            // retained reading.
            latestByIdentity.clear()
            records.forEach {
                latestByIdentity[Triple(it.plmn, it.earfcn, it.pci)] = it
            }
            compact()
        }
        _revision.value += 1
        accepted
    }

    @Suppress("TooGenericExceptionCaught")
    private fun ensureInitialized(context: Context) {
        if (initialized) return
        file = File(context.filesDir, FILE_NAME)
        knownFile = File(context.filesDir, KNOWN_FILE_NAME)
        runCatching {
            // A missing file throws and is caught, so the store starts empty; each malformed line
            // is skipped on its own.
            AtomicFile(checkNotNull(file)).openRead().bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    runCatching { if (line.isNotBlank()) line.toObservation() else null }
                        .getOrNull()
                        ?.let(records::add)
                }
            }
        }
        if (records.size > MAX_OBSERVATIONS) {
            // Drops the oldest lines, in file order.
            records.subList(0, records.size - MAX_OBSERVATIONS).clear()
        }
        // Later lines overwrite earlier ones, so each identity maps to the last reading read.
        records.forEach { latestByIdentity[Triple(it.plmn, it.earfcn, it.pci)] = it }
        runCatching {
            AtomicFile(checkNotNull(knownFile)).openRead().bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    runCatching { if (line.isNotBlank()) line.toKnownCell() else null }
                        .getOrNull()
                        ?.let(knownRecords::add)
                }
            }
        }
        knownRecords.forEach { knownGrids += knownGridKey(it) }
        initialized = true
        _revision.value += 1
    }

    /**
     * Cells are about 100 m: latitude times 110,540 m per degree, and longitude times 111,320
     * times cos(latitude). Latitude 25.0 gives floor(2,763,500 / 100) = 27635; floor keeps
     * negative coordinates in contiguous squares.
     */
    private fun knownGridKey(known: KnownStationCell): List<Any> = listOf(
        known.plmn,
        known.enb,
        known.earfcn,
        known.pci,
        floor((checkNotNull(known.latitude) * 110_540.0) / 100.0).toLong(),
        floor((checkNotNull(known.longitude) * 111_320.0 * cos(Math.toRadians(checkNotNull(known.latitude)))) / 100.0)
            .toLong()
    )

    @Suppress("TooGenericExceptionCaught")
    private fun compact() {
        // On any write error, failWrite discards the temporary output and the error is rethrown
        // into runCatching, so the previous file stays as it was.
        val atomicFile = AtomicFile(checkNotNull(file))
        runCatching {
            val stream = atomicFile.startWrite()
            try {
                stream.bufferedWriter().apply {
                    records.forEach { append(it.toJson().toString()).append('\n') }
                    flush()
                }
                atomicFile.finishWrite(stream)
            } catch (error: Exception) {
                atomicFile.failWrite(stream)
                throw error
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private fun compactKnownLocked() {
        val atomicFile = AtomicFile(checkNotNull(knownFile))
        // A failing startWrite is skipped quietly; later errors are rethrown to the runCatching in
        // clearKnownStation.
        runCatching { atomicFile.startWrite() }.getOrNull()?.let { stream ->
            try {
                stream.bufferedWriter().apply {
                    knownRecords.forEach { append(it.toJson().toString()).append('\n') }
                    flush()
                }
                atomicFile.finishWrite(stream)
            } catch (error: Exception) {
                atomicFile.failWrite(stream)
                throw error
            }
        }
    }

    /**
     * With org.json, putting a null value removes the key, so a null subscriptionId is left out
     * and read back as null.
     */
    private fun NeighborSignalObservation.toJson(): JSONObject = JSONObject()
        .put("capturedAtMillis", capturedAtMillis)
        .put("subscriptionId", subscriptionId)
        .put("plmn", plmn)
        .put("earfcn", earfcn)
        .put("pci", pci)
        .put("rsrp", rsrp)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("accuracyMeters", accuracyMeters)

    private fun KnownStationCell.toJson(): JSONObject = JSONObject()
        .put("plmn", plmn)
        .put("enb", enb)
        .put("earfcn", earfcn)
        .put("pci", pci)
        .put("capturedAtMillis", capturedAtMillis)
        .put("latitude", latitude)
        .put("longitude", longitude)

    /**
     * A missing or non-numeric field throws here, and the loader then skips that line.
     */
    private fun String.toKnownCell(): KnownStationCell = JSONObject(this)
        .let {
            KnownStationCell(
                plmn = it.getString("plmn"),
                enb = it.getLong("enb"),
                earfcn = it.getInt("earfcn"),
                pci = it.getInt("pci"),
                capturedAtMillis = it.getLong("capturedAtMillis"),
                latitude = it.getDouble("latitude"),
                longitude = it.getDouble("longitude")
            )
        }

    private fun String.toObservation(): NeighborSignalObservation = JSONObject(this)
        .let { json ->
            NeighborSignalObservation(
                capturedAtMillis = json.getLong("capturedAtMillis"),
                subscriptionId = if (json.has("subscriptionId") && !json.isNull("subscriptionId")) {
                    json.optInt("subscriptionId")
                } else {
                    null
                },
                plmn = json.getString("plmn"),
                earfcn = json.getInt("earfcn"),
                pci = json.getInt("pci"),
                rsrp = json.getInt("rsrp"),
                latitude = json.getDouble("latitude"),
                longitude = json.getDouble("longitude"),
                accuracyMeters = json.getDouble("accuracyMeters").toFloat()
            )
        }
}
