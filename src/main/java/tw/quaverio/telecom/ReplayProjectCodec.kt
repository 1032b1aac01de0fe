/*
 * Converts replay projects to JSON text and back. encode writes a header with a format marker and
 * a version, then a frames array that is always present and up to three optional sample arrays.
 * decodeProject checks that header, rebuilds each record and sorts each list by capture time.
 * Every record type has a private writer and reader that rely on matching defaults: a value equal
 * to its default (false, null, zero, empty or a sentinel) is left out on write and restored by the
 * reader's fallback. Snapshots also store full-list entries that repeat a displayed cell as an
 * index into that displayed list.
 */
package tw.quaverio.telecom

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; every call builds new JSON objects.
 */
internal object ReplayProjectCodec {
    /**
     * Written into every encoded project; decodeProject accepts any version from 1 up to this
     * value, so older files still load while higher versions are refused.
     */
    private const val version = 6
    /**
     * Compared exactly with the file's format field; a file without that field does not match and
     * is rejected.
     */
    private const val format = "telezhen-replay"

    /**
     * Media type for exported project files; nothing in this object reads it.
     */
    const val mimeType = "application/vnd.telezhen.replay+json"

    /**
     * Frames are written in the order given, with no sorting. The three other lists are written
     * only when non-empty, and decodeProject turns a missing key back into an empty list. An empty
     * frames list still encodes, but decodeProject refuses to load the result.
     */
    fun encode(
        frames: List<ReplayFrame>,
        mapSamples: List<LocationTrackSample> = emptyList(),
        stationEstimationObservations: List<StationEstimationObservation> = emptyList(),
        networkSpeedSamples: List<NetworkSpeedSample> = emptyList()
    ): String {
        val root = JSONObject()
        root.put("format", format)
        root.put("version", version)
        // Stored alongside the data; decodeProject does not read it back.
        root.put("exportedAtMillis", System.currentTimeMillis())
        // The frames key is always present, even for an empty list, because decodeProject reads it
        // with getJSONArray.
        root.put("frames", JSONArray().also { array ->
            frames.forEach { array.put(toJson(it)) }
        })
        if (mapSamples.isNotEmpty()) {
            root.put("mapSamples", JSONArray().also { array ->
                mapSamples.forEach { array.put(toJson(it)) }
            })
        }
        if (stationEstimationObservations.isNotEmpty()) {
            root.put("stationEstimationObservations", JSONArray().also { array ->
                stationEstimationObservations.forEach { array.put(toJson(it)) }
            })
        }
        if (networkSpeedSamples.isNotEmpty()) {
            root.put("networkSpeedSamples", JSONArray().also { array ->
                networkSpeedSamples.forEach { array.put(toJson(it)) }
            })
        }
        return root.toString()
    }

    /**
     * Returns only the frames, but runs every project check and parses the other lists as well, so
     * a bad sample array still makes this fail.
     */
    fun decode(content: String): List<ReplayFrame> = decodeProject(content).frames

    fun decodeProject(content: String): ReplayProjectData {
        // Throws JSONException when the text is not a JSON object.
        val root = JSONObject(content)
        require(root.optString("format") == format) { "這不是 Telezhen 回放專案檔" }
        // optInt gives 0 when the key is missing or not numeric, and 0 falls outside 1..version,
        // so such a file is rejected below.
        val decodedVersion = root.optInt("version")
        require(decodedVersion in 1..version) { "不支援的回放專案版本" }
        // Unlike the optional arrays, frames is mandatory: getJSONArray throws JSONException when
        // it is absent.
        val frameArray = root.getJSONArray("frames")
        // Sorting makes the frame order independent of the file order. sortedBy is stable, so
        // frames with equal timestamps keep their file order.
        val frames = mapObjects(frameArray, ::toReplayFrame).sortedBy { it.capturedAtMillis }
        // A project must carry at least one frame, so a file with an empty frames array is
        // rejected here.
        require(frames.isNotEmpty()) { "回放專案沒有量測資料" }
        // A missing key becomes an empty list, matching encode, which omits empty lists; entries
        // that are present are sorted by capture time, like the frames.
        val mapSamples = root.optJSONArray("mapSamples")
            ?.let { array -> mapObjects(array, ::toLocationTrackSample).sortedBy { it.capturedAtMillis } }
            ?: emptyList()
        val stationEstimationObservations = root.optJSONArray("stationEstimationObservations")
            ?.let { array ->
                mapObjects(array, ::toStationEstimationObservation).sortedBy { it.capturedAtMillis }
            }
            ?: emptyList()
        val networkSpeedSamples = root.optJSONArray("networkSpeedSamples")
            ?.let { array -> mapObjects(array, ::toNetworkSpeedSample).sortedBy { it.capturedAtMillis } }
            ?: emptyList()
        return ReplayProjectData(
            frames = frames,
            mapSamples = mapSamples,
            stationEstimationObservations = stationEstimationObservations,
            networkSpeedSamples = networkSpeedSamples
        )
    }

    /**
     * Single-record form without the project header, so decodeFrame does no format or version
     * check; encodeFrame output reads back through decodeFrame.
     */
    fun encodeFrame(frame: ReplayFrame): String = toJson(frame).toString()

    /**
     * Each decode function throws JSONException on text that is not a JSON object or that lacks a
     * required key.
     */
    fun decodeFrame(content: String): ReplayFrame = toReplayFrame(JSONObject(content))

    fun encodeMapSample(sample: LocationTrackSample): String = toJson(sample).toString()

    fun decodeMapSample(content: String): LocationTrackSample =
        toLocationTrackSample(JSONObject(content))

    fun encodeStationEstimationObservation(observation: StationEstimationObservation): String =
        toJson(observation).toString()

    fun decodeStationEstimationObservation(content: String): StationEstimationObservation =
        toStationEstimationObservation(JSONObject(content))

    fun encodeNetworkSpeedSample(sample: NetworkSpeedSample): String = toJson(sample).toString()

    fun decodeNetworkSpeedSample(content: String): NetworkSpeedSample =
        toNetworkSpeedSample(JSONObject(content))

    /**
     * Only non-default values are written: rrcStatus is left out when it is UNAVAILABLE and the
     * two flags only when true, because toReplayFrame restores exactly these defaults.
     */
    private fun toJson(frame: ReplayFrame): JSONObject = JSONObject().apply {
        put("capturedAtMillis", frame.capturedAtMillis)
        putOptional("subscriptionId", frame.subscriptionId)
        if (frame.rrcStatus != RrcDisplayStatus.UNAVAILABLE) put("rrcStatus", frame.rrcStatus.name)
        putIfTrue("isNonDataSim", frame.isNonDataSim)
        putIfTrue("snrSupported", frame.snrSupported)
        put("snapshot", toJson(frame.snapshot))
    }

    /**
     * capturedAtMillis and snapshot are required and throw JSONException when missing; all other
     * keys fall back. An rrcStatus name not found in RrcDisplayStatus also decodes as UNAVAILABLE.
     */
    private fun toReplayFrame(json: JSONObject): ReplayFrame = ReplayFrame(
        capturedAtMillis = json.getLong("capturedAtMillis"),
        subscriptionId = json.optNullableInt("subscriptionId"),
        snapshot = toSnapshot(json.getJSONObject("snapshot")),
        rrcStatus = enumOrDefault(json.optString("rrcStatus"), RrcDisplayStatus.UNAVAILABLE),
        isNonDataSim = json.optBoolean("isNonDataSim"),
        snrSupported = json.optBoolean("snrSupported")
    )

    /**
     * Both speeds are always written; the subscription id is written only when non-null.
     */
    private fun toJson(sample: NetworkSpeedSample): JSONObject = JSONObject().apply {
        put("capturedAtMillis", sample.capturedAtMillis)
        put("downloadBytesPerSecond", sample.downloadBytesPerSecond)
        put("uploadBytesPerSecond", sample.uploadBytesPerSecond)
        putOptional("subscriptionId", sample.subscriptionId)
    }

    /**
     * Missing speeds read as 0 and negative ones are clamped to 0, so a stored -512 decodes as 0
     * while 2048 stays 2048.
     */
    private fun toNetworkSpeedSample(json: JSONObject): NetworkSpeedSample = NetworkSpeedSample(
        capturedAtMillis = json.getLong("capturedAtMillis"),
        downloadBytesPerSecond = json.optLong("downloadBytesPerSecond").coerceAtLeast(0L),
        uploadBytesPerSecond = json.optLong("uploadBytesPerSecond").coerceAtLeast(0L),
        subscriptionId = json.optNullableInt("subscriptionId")
    )

    /**
     * Latitude and longitude are always written. Every other field is written only when non-null,
     * so a sample without an altitude or serving-cell data keeps those keys out.
     */
    private fun toJson(sample: LocationTrackSample): JSONObject = JSONObject().apply {
        put("capturedAtMillis", sample.capturedAtMillis)
        putOptional("subscriptionId", sample.subscriptionId)
        put("latitude", sample.latitude)
        put("longitude", sample.longitude)
        putOptional("altitudeMeters", sample.altitudeMeters)
        putOptional("accuracyMeters", sample.accuracyMeters)
        putOptional("bearingDegrees", sample.bearingDegrees)
        putOptional("speedKmh", sample.speedKmh)
        putOptional("primaryBand", sample.primaryBand)
        putOptional("primaryEarfcn", sample.primaryEarfcn)
        putOptional("primaryPci", sample.primaryPci)
        putOptional("primaryRsrp", sample.primaryRsrp)
    }

    /**
     * The float fields are read as doubles and narrowed with toFloat. A missing key or a JSON null
     * stays null rather than becoming 0.
     */
    private fun toLocationTrackSample(json: JSONObject): LocationTrackSample = LocationTrackSample(
        capturedAtMillis = json.getLong("capturedAtMillis"),
        subscriptionId = json.optNullableInt("subscriptionId"),
        latitude = json.getDouble("latitude"),
        longitude = json.getDouble("longitude"),
        altitudeMeters = json.optNullableDouble("altitudeMeters"),
        accuracyMeters = json.optNullableDouble("accuracyMeters")?.toFloat(),
        bearingDegrees = json.optNullableDouble("bearingDegrees")?.toFloat(),
        speedKmh = json.optNullableDouble("speedKmh")?.toFloat(),
        primaryBand = json.optNullableString("primaryBand"),
        primaryEarfcn = json.optNullableInt("primaryEarfcn"),
        primaryPci = json.optNullableInt("primaryPci"),
        primaryRsrp = json.optNullableInt("primaryRsrp")
    )

    /**
     * Three fields are stored only when they differ from their decode defaults:
     * gpsCapturedAtMillis when it differs from capturedAtMillis, isTimingAdvanceFresh when false,
     * and timingAdvanceAgeMillis when not 0.
     */
    private fun toJson(observation: StationEstimationObservation): JSONObject = JSONObject().apply {
        put("capturedAtMillis", observation.capturedAtMillis)
        // For example, capturedAtMillis 5000 with gpsCapturedAtMillis 5000 writes only
        // capturedAtMillis, and the reader copies 5000 back into both fields.
        if (observation.gpsCapturedAtMillis != observation.capturedAtMillis) {
            put("gpsCapturedAtMillis", observation.gpsCapturedAtMillis)
        }
        putOptional("subscriptionId", observation.subscriptionId)
        putOptional("plmn", observation.plmn)
        put("tac", observation.tac)
        put("enb", observation.enb)
        put("cell", observation.cell)
        put("pci", observation.pci)
        put("earfcn", observation.earfcn)
        put("timingAdvance", observation.timingAdvance)
        put("latitude", observation.latitude)
        put("longitude", observation.longitude)
        putOptional("accuracyMeters", observation.accuracyMeters)
        putOptional("bearingDegrees", observation.bearingDegrees)
        putOptional("speedKmh", observation.speedKmh)
        putOptional("auxiliaryRsrp", observation.auxiliaryRsrp)
        putOptional("auxiliaryRsrpEarfcn", observation.auxiliaryRsrpEarfcn)
        if (!observation.isTimingAdvanceFresh) put("isTimingAdvanceFresh", false)
        if (observation.timingAdvanceAgeMillis != 0L) {
            put("timingAdvanceAgeMillis", observation.timingAdvanceAgeMillis)
        }
    }

    /**
     * Identity fields, timing advance and coordinates are required and throw JSONException when
     * missing. A missing isTimingAdvanceFresh decodes as true and a missing timingAdvanceAgeMillis
     * as 0, the inverse of the omissions in the writer.
     */
    private fun toStationEstimationObservation(json: JSONObject): StationEstimationObservation =
        StationEstimationObservation(
            capturedAtMillis = json.getLong("capturedAtMillis"),
            gpsCapturedAtMillis = json.optLong(
                "gpsCapturedAtMillis",
                json.getLong("capturedAtMillis")
            ),
            subscriptionId = json.optNullableInt("subscriptionId"),
            plmn = json.optNullableString("plmn"),
            tac = json.getInt("tac"),
            enb = json.getLong("enb"),
            cell = json.getInt("cell"),
            pci = json.getInt("pci"),
            earfcn = json.getInt("earfcn"),
            timingAdvance = json.getInt("timingAdvance"),
            latitude = json.getDouble("latitude"),
            longitude = json.getDouble("longitude"),
            accuracyMeters = json.optNullableDouble("accuracyMeters")?.toFloat(),
            bearingDegrees = json.optNullableDouble("bearingDegrees")?.toFloat(),
            speedKmh = json.optNullableDouble("speedKmh")?.toFloat(),
            auxiliaryRsrp = json.optNullableInt("auxiliaryRsrp"),
            auxiliaryRsrpEarfcn = json.optNullableInt("auxiliaryRsrpEarfcn"),
            isTimingAdvanceFresh = json.optBoolean("isTimingAdvanceFresh", true),
            timingAdvanceAgeMillis = json.optLong("timingAdvanceAgeMillis")
        )

    /**
     * The raw lists of the displayed LTE and WCDMA cells are computed first, so that the full cell
     * lists can be compared with them and written as index references.
     */
    private fun toJson(snapshot: NetworkSnapshot): JSONObject {
        val lteRawCells = snapshot.cells.map { it.raw }
        val raw3gCells = snapshot.wcdmaCells.map { it.raw }
        return JSONObject().apply {
        putIfTrue("directModemMode", snapshot.directModemMode)
        // The message and the direct NR cells are written only in direct-modem mode. In any other
        // mode toSnapshot restores an empty message and no direct NR cells.
        if (snapshot.directModemMode) {
            put("directModemMessage", snapshot.directModemMessage)
            // Each direct NR cell keeps only its raw cell, role, bandwidth and secondary index;
            // toSnapshot fills the other constructor arguments itself.
            put("directNrCells", JSONArray().also { array ->
                snapshot.directNrCells.forEach { cell ->
                    array.put(
                        JSONObject()
                            .put("raw", toJson(cell.raw))
                            .put("role", cell.role.name)
                            .put("bandwidth", cell.directBandwidthKhz)
                            .put("secondaryIndex", cell.directSecondaryIndex)
                    )
                }
            })
        }
        // Always written, because toSnapshot needs the carrier to look up the band of every
        // displayed cell.
        put("carrier", snapshot.carrier.name)
        putOptional("plmn", snapshot.plmn)
        putOptional("operatorName", snapshot.operatorName)
        putOptional("homeCarrier", snapshot.homeCarrier?.name)
        putOptional("homeOperatorName", snapshot.homeOperatorName)
        putOptional("homePlmn", snapshot.homePlmn)
        putIfTrue("isDomesticRoaming", snapshot.isDomesticRoaming)
        putIfTrue("isInService", snapshot.isInService)
        // IN_SERVICE is left out; the reader then derives the availability from isInService.
        if (snapshot.serviceAvailability != CellularServiceAvailability.IN_SERVICE) {
            put("serviceAvailability", snapshot.serviceAvailability.name)
        }
        put("rat", snapshot.rat.name)
        putOptional("wcdmaNetworkType", snapshot.wcdmaNetworkType?.name)
        if (snapshot.wcdmaCells.isNotEmpty()) {
            put("wcdmaCells", JSONArray().also { array ->
                snapshot.wcdmaCells.forEach { array.put(toJson(it)) }
            })
        }
        // When the full list equals the displayed raw list entry for entry, nothing is stored, and
        // the reader reuses the displayed raw cells.
        if (snapshot.allWcdmaCells != raw3gCells) {
            // Cells already present in wcdmaCells are stored as index references.
            put("allWcdmaCells", toRawWcdmaArray(snapshot.allWcdmaCells, raw3gCells))
        }
        // Always written, even when empty, because toSnapshot reads cells with getJSONArray and
        // fails without it.
        put("cells", JSONArray().also { array -> snapshot.cells.forEach { array.put(toJson(it)) } })
        // For example, displayed raw cells [A, B] with allLteCells [B, C, A] are stored as [1,
        // {C}, 0].
        if (snapshot.allLteCells != lteRawCells) {
            // Cells already present in cells are stored as index references,
            // all others as inline records.
            put("allLteCells", toRawLteArray(snapshot.allLteCells, lteRawCells))
        }
        // NR cells have no displayed list to reference, so every entry is written inline.
        if (snapshot.allNrCells.isNotEmpty()) {
            put("allNrCells", JSONArray().also { array ->
                snapshot.allNrCells.forEach { array.put(toJson(it)) }
            })
        }
        putIfTrue("isLteAdvanced", snapshot.isLteAdvanced)
        putIfTrue("isNrNsa", snapshot.isNrNsa)
        putIfTrue("isLikelyRrcIdleAfterCaRelease", snapshot.isLikelyRrcIdleAfterCaRelease)
        putIfTrue("isLikelyRrcIdleAfterWifiHandoff", snapshot.isLikelyRrcIdleAfterWifiHandoff)
        putIfTrue("hasNrUpperLayerIndicator", snapshot.hasNrUpperLayerIndicator)
        putIfTrue("isDcNrRestricted", snapshot.isDcNrRestricted)
        putIfTrue("has5gIndicatorContext", snapshot.has5gIndicatorContext)
        // Both bandwidth lists are omitted when empty and decode back as empty lists.
        if (snapshot.serviceCellBandwidthsKhz.isNotEmpty()) {
            put("serviceCellBandwidthsKhz", toJsonArray(snapshot.serviceCellBandwidthsKhz))
        }
        if (snapshot.nrComponentBandwidthsKhz.isNotEmpty()) {
            put("nrComponentBandwidthsKhz", toJsonArray(snapshot.nrComponentBandwidthsKhz))
        }
        putIfTrue("isNearbyScanOnly", snapshot.isNearbyScanOnly)
        if (snapshot.nearbyScanCells.isNotEmpty()) {
            put("nearbyScanCells", JSONArray().also { array ->
                snapshot.nearbyScanCells.forEach { array.put(toJson(it)) }
            })
        }
        }
    }

    /**
     * Rebuilds a snapshot and fills in everything the writer left out: false flags, null
     * optionals, empty lists and the cell bands, which are not stored.
     */
    private fun toSnapshot(json: JSONObject): NetworkSnapshot {
        // Decoded first, because the band of each displayed LTE and WCDMA cell is looked up from
        // this carrier. A missing or unknown name gives Carrier.UNKNOWN.
        val carrier = enumOrDefault(json.optString("carrier"), Carrier.UNKNOWN)
        // wcdmaCells is optional here, while cells is required by getJSONArray below.
        val wcdmaCells = json.optJSONArray("wcdmaCells")
            ?.let { array -> mapObjects(array) { toDisplayWcdmaCell(it, carrier) } }
            ?: emptyList()
        // Both displayed lists must exist before allWcdmaCells and allLteCells are read, because
        // their numeric entries index into the displayed raw cells.
        val cells = mapObjects(json.getJSONArray("cells")) { toDisplayCell(it, carrier) }
        val directModemMode = json.optBoolean("directModemMode")
        // Every decoded direct NR cell has directOnly = true, and its two null arguments are not
        // stored in the file. debugReport is never stored and always decodes as "".
        return NetworkSnapshot(
            directModemMode = directModemMode,
            directModemMessage = json.optString("directModemMessage", ""),
            directNrCells = json.optJSONArray("directNrCells")?.let { array ->
                mapObjects(array) { cell ->
                    val raw = toRawNrCell(cell.getJSONObject("raw"))
                    // A missing or unknown role makes the direct cell a neighbour.
                    val role = enumOrDefault(cell.optString("role"), NrCellRole.NEIGHBOR)
                    DisplayNrCell(
                        raw,
                        role,
                        null,
                        cell.optNullableInt("bandwidth"),
                        null,
                        directOnly = true,
                        directSecondaryIndex = cell.optNullableInt("secondaryIndex")
                    )
                }
            } ?: emptyList(),
            carrier = carrier,
            plmn = json.optNullableString("plmn"),
            operatorName = json.optNullableString("operatorName"),
            // An unrecognised home carrier decodes as null.
            homeCarrier = json.optNullableString("homeCarrier")
                ?.let { enumOrDefault(it, Carrier.UNKNOWN) }
                ?.takeIf { it != Carrier.UNKNOWN },
            homeOperatorName = json.optNullableString("homeOperatorName"),
            homePlmn = json.optNullableString("homePlmn"),
            isDomesticRoaming = json.optBoolean("isDomesticRoaming"),
            isInService = json.optBoolean("isInService"),
            serviceAvailability = json.optNullableString("serviceAvailability")
                ?.let { enumOrDefault(it, CellularServiceAvailability.NO_SERVICE) }
                ?: if (json.optBoolean("isInService")) {
                    // With no stored serviceAvailability the value follows isInService:
                    // isInService true with no serviceAvailability key yields IN_SERVICE. A stored
                    // name that is not in the enum gives NO_SERVICE.
                    CellularServiceAvailability.IN_SERVICE
                } else {
                    CellularServiceAvailability.NO_SERVICE
                },
            rat = enumOrDefault(json.optString("rat"), RadioAccessTechnology.LTE),
            wcdmaNetworkType = json.optNullableString("wcdmaNetworkType")
                ?.let { enumOrDefault(it, WcdmaNetworkType.WCDMA) },
            wcdmaCells = wcdmaCells,
            allWcdmaCells = json.optJSONArray("allWcdmaCells")
                ?.let { array -> toRawWcdmaCells(array, wcdmaCells.map { it.raw }) }
                ?: wcdmaCells.map { it.raw },
            cells = cells,
            allLteCells = json.optJSONArray("allLteCells")
                ?.let { array -> toRawLteCells(array, cells.map { it.raw }) }
                ?: cells.map { it.raw },
            allNrCells = json.optJSONArray("allNrCells")
                ?.let { array -> mapObjects(array, ::toRawNrCell) }
                ?: emptyList(),
            isLteAdvanced = json.optBoolean("isLteAdvanced"),
            isNrNsa = json.optBoolean("isNrNsa"),
            isLikelyRrcIdleAfterCaRelease = json.optBoolean("isLikelyRrcIdleAfterCaRelease"),
            isLikelyRrcIdleAfterWifiHandoff = json.optBoolean("isLikelyRrcIdleAfterWifiHandoff"),
            hasNrUpperLayerIndicator = json.optBoolean("hasNrUpperLayerIndicator"),
            isDcNrRestricted = json.optBoolean("isDcNrRestricted"),
            has5gIndicatorContext = json.optBoolean("has5gIndicatorContext"),
            serviceCellBandwidthsKhz = json.optJSONArray("serviceCellBandwidthsKhz")
                ?.mapInts()
                ?: emptyList(),
            nrComponentBandwidthsKhz = json.optJSONArray("nrComponentBandwidthsKhz")
                ?.mapInts()
                ?: emptyList(),
            debugReport = "",
            isNearbyScanOnly = json.optBoolean("isNearbyScanOnly"),
            nearbyScanCells = json.optJSONArray("nearbyScanCells")?.let { array ->
                mapObjects(array, ::toNearbyScanCell)
            } ?: emptyList()
        )
    }

    /**
     * Writes a displayed LTE cell without its band, which toDisplayCell recomputes from the
     * carrier and EARFCN. Each flag appears only when true.
     */
    private fun toJson(cell: DisplayCell): JSONObject = JSONObject().apply {
        putIfTrue("directOnly", cell.directOnly)
        putOptional("directSecondaryIndex", cell.directSecondaryIndex)
        put("raw", toJson(cell.raw))
        put("role", cell.role.name)
        putIfTrue("isInferred", cell.isInferred)
        putIfTrue("isNsaPromotedSecondary", cell.isNsaPromotedSecondary)
        putIfTrue("inferredPciFromHistory", cell.inferredPciFromHistory)
        putIfTrue("inferredPciFromPrimary", cell.inferredPciFromPrimary)
    }

    /**
     * The band is whatever TaiwanBands.find returns for the snapshot carrier and EARFCN. No
     * placeholder replaces a failed lookup, unlike in toNearbyScanCell.
     */
    private fun toDisplayCell(json: JSONObject, carrier: Carrier): DisplayCell {
        val raw = toRawLteCell(json.getJSONObject("raw"))
        return DisplayCell(
            raw = raw,
            role = enumOrDefault(json.optString("role"), CellRole.NEIGHBOR),
            band = TaiwanBands.find(carrier, raw.earfcn),
            isInferred = json.optBoolean("isInferred"),
            isNsaPromotedSecondary = json.optBoolean("isNsaPromotedSecondary"),
            inferredPciFromHistory = json.optBoolean("inferredPciFromHistory"),
            inferredPciFromPrimary = json.optBoolean("inferredPciFromPrimary"),
            directOnly = json.optBoolean("directOnly"),
            directSecondaryIndex = json.optNullableInt("directSecondaryIndex")
        )
    }

    /**
     * Only the raw cell and role are stored; toDisplayWcdmaCell recomputes the band from the
     * snapshot carrier and the UARFCN.
     */
    private fun toJson(cell: DisplayWcdmaCell): JSONObject = JSONObject().apply {
        put("raw", toJson(cell.raw))
        put("role", cell.role.name)
    }

    private fun toDisplayWcdmaCell(json: JSONObject, carrier: Carrier): DisplayWcdmaCell {
        val raw = toRawWcdmaCell(json.getJSONObject("raw"))
        // A missing or unknown role reads as MEASURED.
        return DisplayWcdmaCell(
            raw = raw,
            role = enumOrDefault(json.optString("role"), WcdmaCellRole.MEASURED),
            band = TaiwanWcdmaBands.find(carrier, raw.uarfcn)
        )
    }

    /**
     * Each nearby scan cell stores its own carrier, and its band is later looked up from that
     * carrier, not from the snapshot's.
     */
    private fun toJson(cell: NearbyScanCell): JSONObject = JSONObject().apply {
        put("carrier", cell.carrier.name)
        put("carrierLabel", cell.carrierLabel)
        put("raw", toJson(cell.raw))
    }

    private fun toNearbyScanCell(json: JSONObject): NearbyScanCell {
        val carrier = enumOrDefault(json.optString("carrier"), Carrier.UNKNOWN)
        val raw = toRawLteCell(json.getJSONObject("raw"))
        // carrierLabel falls back to the carrier's display name when absent. The band falls back
        // to a placeholder BandDefinition with an empty set, so it is never null here.
        return NearbyScanCell(
            carrier = carrier,
            carrierLabel = json.optString("carrierLabel", carrier.displayName),
            raw = raw,
            band = TaiwanBands.find(carrier, raw.earfcn)
                ?: BandDefinition("未知", "-", emptySet())
        )
    }

    /**
     * Null signal values, a false isRegistered, a connectionStatus of 0 and empty reportedBands
     * are left out, and each is restored by a matching default in toRawLteCell.
     */
    private fun toJson(cell: RawLteCell): JSONObject = JSONObject().apply {
        // Int.MAX_VALUE is the decoding default, so it is left out.
        if (cell.sourceOrder != Int.MAX_VALUE) {
            put("sourceOrder", cell.sourceOrder)
        }
        put("earfcn", cell.earfcn)
        put("pci", cell.pci)
        put("eci", cell.eci)
        put("tac", cell.tac)
        put("bandwidthKhz", cell.bandwidthKhz)
        putOptional("rsrp", cell.rsrp)
        putOptional("rsrq", cell.rsrq)
        putOptional("snrTenthDb", cell.snrTenthDb)
        putOptional("timingAdvance", cell.timingAdvance)
        putIfTrue("isRegistered", cell.isRegistered)
        if (cell.connectionStatus != 0) put("connectionStatus", cell.connectionStatus)
        if (cell.reportedBands.isNotEmpty()) put("reportedBands", toJsonArray(cell.reportedBands))
    }

    /**
     * earfcn, pci, eci, tac and bandwidthKhz are required and throw JSONException when missing.
     */
    private fun toRawLteCell(json: JSONObject): RawLteCell = RawLteCell(
        sourceOrder = json.optInt("sourceOrder", Int.MAX_VALUE),
        earfcn = json.getInt("earfcn"),
        pci = json.getInt("pci"),
        eci = json.getLong("eci"),
        tac = json.getInt("tac"),
        bandwidthKhz = json.getInt("bandwidthKhz"),
        rsrp = json.optNullableInt("rsrp"),
        rsrq = json.optNullableInt("rsrq"),
        snrTenthDb = json.optNullableInt("snrTenthDb"),
        timingAdvance = json.optNullableInt("timingAdvance"),
        isRegistered = json.optBoolean("isRegistered"),
        connectionStatus = json.optInt("connectionStatus", 0),
        reportedBands = json.optJSONArray("reportedBands")?.mapInts() ?: emptyList()
    )

    /**
     * Identity fields are always written; signal values are written only when non-null and
     * connectionStatus only when not 0, mirrored by toRawWcdmaCell.
     */
    private fun toJson(cell: RawWcdmaCell): JSONObject = JSONObject().apply {
        put("uarfcn", cell.uarfcn)
        put("longCid", cell.longCid)
        put("lac", cell.lac)
        put("psc", cell.psc)
        putOptional("rssi", cell.rssi)
        putOptional("rscp", cell.rscp)
        putOptional("ecNo", cell.ecNo)
        putIfTrue("isRegistered", cell.isRegistered)
        if (cell.connectionStatus != 0) put("connectionStatus", cell.connectionStatus)
    }

    private fun toRawWcdmaCell(json: JSONObject): RawWcdmaCell = RawWcdmaCell(
        uarfcn = json.getInt("uarfcn"),
        longCid = json.getLong("longCid"),
        lac = json.getInt("lac"),
        psc = json.getInt("psc"),
        rssi = json.optNullableInt("rssi"),
        rscp = json.optNullableInt("rscp"),
        ecNo = json.optNullableInt("ecNo"),
        isRegistered = json.optBoolean("isRegistered"),
        connectionStatus = json.optInt("connectionStatus", 0)
    )

    /**
     * nci and tac are written only when non-negative and plmn only when not blank, so a cell
     * without identity data stores just its channel, pci and measurements.
     */
    private fun toJson(cell: RawNrCell): JSONObject = JSONObject().apply {
        put("nrarfcn", cell.nrarfcn)
        put("pci", cell.pci)
        if (cell.nci >= 0) put("nci", cell.nci)
        if (cell.tac >= 0) put("tac", cell.tac)
        if (!cell.plmn.isNullOrBlank()) put("plmn", cell.plmn)
        putOptional("timingAdvance", cell.timingAdvance)
        putOptional("ssRsrp", cell.ssRsrp)
        putOptional("ssRsrq", cell.ssRsrq)
        putOptional("ssSinr", cell.ssSinr)
        putIfTrue("isRegistered", cell.isRegistered)
        if (cell.connectionStatus != 0) put("connectionStatus", cell.connectionStatus)
        if (cell.reportedBands.isNotEmpty()) put("reportedBands", toJsonArray(cell.reportedBands))
    }

    /**
     * A missing nci or tac decodes as -1, so any negative value, for example -5, comes back as -1.
     * plmn is kept only when it is five or six digits; a missing key or any other text gives null.
     */
    private fun toRawNrCell(json: JSONObject): RawNrCell = RawNrCell(
        nrarfcn = json.getInt("nrarfcn"),
        pci = json.getInt("pci"),
        ssRsrp = json.optNullableInt("ssRsrp"),
        ssRsrq = json.optNullableInt("ssRsrq"),
        ssSinr = json.optNullableInt("ssSinr"),
        isRegistered = json.optBoolean("isRegistered"),
        connectionStatus = json.optInt("connectionStatus", 0),
        reportedBands = json.optJSONArray("reportedBands")?.mapInts() ?: emptyList(),
        nci = json.optLong("nci", -1L),
        tac = json.optInt("tac", -1),
        timingAdvance = json.optNullableInt("timingAdvance"),
        plmn = json.optString("plmn").takeIf { it.matches(Regex("\\d{5,6}")) }
    )

    /**
     * Replaces each cell that equals a displayed raw cell with its index in displayedCells.
     * indexOf uses equality and returns the first match, so duplicates all point at one index,
     * which decodes to an equal cell.
     */
    private fun toRawLteArray(
        cells: List<RawLteCell>,
        displayedCells: List<RawLteCell>
    ): JSONArray = JSONArray().also { array ->
        cells.forEach { cell ->
            val index = displayedCells.indexOf(cell)
            if (index >= 0) {
                array.put(index)
            } else {
                array.put(toJson(cell))
            }
        }
    }

    private fun toRawWcdmaArray(
        cells: List<RawWcdmaCell>,
        displayedCells: List<RawWcdmaCell>
    ): JSONArray = JSONArray().also { array ->
        cells.forEach { cell ->
            val index = displayedCells.indexOf(cell)
            if (index >= 0) {
                array.put(index)
            } else {
                array.put(toJson(cell))
            }
        }
    }

    /**
     * Reverses toRawLteArray: a number is an index into displayedCells and an object is an inline
     * cell. An index outside displayedCells, or an entry of any other type, throws
     * IllegalArgumentException and aborts the whole decode.
     */
    private fun toRawLteCells(
        array: JSONArray,
        displayedCells: List<RawLteCell>
    ): List<RawLteCell> {
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                add(
                    when (val value = array.get(index)) {
                        is Number -> displayedCells.getOrNull(value.toInt())
                            ?: throw IllegalArgumentException("回放專案的 LTE 儲存格參照無效")
                        is JSONObject -> toRawLteCell(value)
                        else -> throw IllegalArgumentException("回放專案的 LTE 儲存格格式無效")
                    }
                )
            }
        }
    }

    /**
     * WCDMA counterpart of toRawLteCells, with the same index and inline rules and the same
     * failures.
     */
    private fun toRawWcdmaCells(
        array: JSONArray,
        displayedCells: List<RawWcdmaCell>
    ): List<RawWcdmaCell> {
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                add(
                    when (val value = array.get(index)) {
                        is Number -> displayedCells.getOrNull(value.toInt())
                            ?: throw IllegalArgumentException("回放專案的 WCDMA 儲存格參照無效")
                        is JSONObject -> toRawWcdmaCell(value)
                        else -> throw IllegalArgumentException("回放專案的 WCDMA 儲存格格式無效")
                    }
                )
            }
        }
    }

    private fun toJsonArray(values: List<Int>): JSONArray = JSONArray().also { array ->
        values.forEach { array.put(it) }
    }

    /**
     * getInt throws JSONException on an element that cannot be read as a number.
     */
    private fun JSONArray.mapInts(): List<Int> = List(length()) { getInt(it) }

    /**
     * Applies transform to each element in file order. An element that is not a JSON object makes
     * getJSONObject throw JSONException.
     */
    private fun <T> mapObjects(array: JSONArray, transform: (JSONObject) -> T): List<T> {
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                add(array.getJSONObject(index).let(transform))
            }
        }
    }

    /**
     * Pairs with optBoolean on read: a false value is left out and reads back as false.
     */
    private fun JSONObject.putIfTrue(name: String, value: Boolean) {
        if (value) put(name, true)
    }

    /**
     * Leaves null values out, so the reader's optNullable helpers return null for the missing key.
     */
    private fun JSONObject.putOptional(name: String, value: Any?) {
        if (value != null) put(name, value)
    }

    /**
     * Returns null for a missing key, a JSON null or an empty string, so all three decode alike.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotEmpty() } else null

    /**
     * A present value that cannot be read as a number comes back from optInt as 0, not null.
     */
    private fun JSONObject.optNullableInt(name: String): Int? =
        if (has(name) && !isNull(name)) optInt(name) else null

    /**
     * A present value that cannot be read as a number comes back from optDouble as NaN, not null.
     */
    private fun JSONObject.optNullableDouble(name: String): Double? =
        if (has(name) && !isNull(name)) optDouble(name) else null

    /**
     * Matches constant names exactly and case-sensitively. An empty, misspelt or unknown name
     * returns the fallback instead of throwing as valueOf would.
     */
    private inline fun <reified T : Enum<T>> enumOrDefault(value: String, fallback: T): T =
        enumValues<T>().firstOrNull { it.name == value } ?: fallback
}
