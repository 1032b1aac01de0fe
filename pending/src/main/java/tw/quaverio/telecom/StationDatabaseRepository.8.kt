package tw.quaverio.telecom

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

class StationDatabaseRepository {

    // Two estimates overlap when their distance is within twice the smaller uncertainty,
    // clamped to 90..180 m. Degrees are converted to meters with an equirectangular approximation.
    private fun StoredStationPositionEstimate.overlapsPhysicalLocation(
        other: StoredStationPositionEstimate
    ): Boolean {
        // Uncertainties of 30 and 80 m give 60, raised to 90; 120 and 150 m give 240, capped at
        // 180.
        val thresholdMeters = min(
            180.0,
            max(90.0, minOf(uncertaintyMeters, other.uncertaintyMeters) * 2.0)
        )
        val northMeters = (other.latitude - latitude) * 110540.0
        // East distance shrinks with cos of the mean latitude: at 60°, 0.001° of longitude is
        // about 111320 × 0.001 × 0.5 ≈ 56 m, while 0.001° of latitude is about 111 m.
        val eastMeters = (other.longitude - longitude) * 111320.0 *
            cos(Math.toRadians((latitude + other.latitude) / 2.0))
        return hypot(eastMeters, northMeters) <= thresholdMeters
    }

    // Drops invalid estimates, de-duplicates by (location, observation time) and keeps
    // at most six estimates per location.
    private fun normalizePositionEstimates(
        estimates: List<StoredStationPositionEstimate>
    ): List<StoredStationPositionEstimate> =
        estimates
            .filter { estimate ->
                estimate.locationId > 0 &&
                    estimate.latitude in -90.0..90.0 &&
                    estimate.longitude in -180.0..180.0 &&
                    estimate.uncertaintyMeters > 0f &&
                    estimate.confidenceWeight >= 0f &&
                    estimate.pci in VALID_PCI_RANGE &&
                    estimate.observedAtMillis >= 0L &&
                    estimate.observationCount >= 2 &&
                    (estimate.sectorCenterDegrees?.let { it in 0f..360f } ?: true) &&
                    (estimate.sectorCount?.let { it in 2..4 } ?: true) &&
                    estimate.sectors.all { sector ->
                        sector.pci in VALID_PCI_RANGE && sector.centerDegrees in 0f..360f
                    }
            }
            .associateBy { it.locationId to it.observedAtMillis }
            .values
            .groupBy { it.locationId }
            .flatMap { (_, group) ->
                group.sortedByDescending { it.observedAtMillis }.take(6)
            }
            .sortedByDescending { it.observedAtMillis }

    /**
     * A field with a comma, quote, CR or LF is wrapped in quotes with its quotes doubled, so a"b
     * becomes "a""b". That is the form parseCsvRows reads back.
     */
    private fun StringBuilder.appendCsvRow(values: List<String>) {
        append(
            values.joinToString(",") { value ->
                if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
                    "\"" + value.replace("\"", "\"\"") + "\""
                } else {
                    value
                }
            }
        )
        append('\n')
    }

    // Returns no rows when a quoted field is left unterminated.
    private fun parseCsvRows(content: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        var index = 0
        while (index < content.length) {
            val char = content[index]
            when (char) {
                '"' -> {
                    // Inside quotes, a doubled quote is one literal quote, and the second one is
                    // skipped. Outside quotes, two quotes open and close an empty span.
                    if (inQuotes && content.getOrNull(index + 1) == '"') {
                        field.append('"')
                        index++
                    } else {
                        inQuotes = !inQuotes
                    }
                }
                ',' -> if (inQuotes) {
                    field.append(char)
                } else {
                    row += field.toString()
                    field.clear()
                }
                '\n' -> if (inQuotes) {
                    field.append(char)
                } else {
                    row += field.toString()
                    field.clear()
                    // The row buffer is reused, so a copy is stored.
                    rows += row.toList()
                    row.clear()
                }
                '\r' -> if (inQuotes) {
                    // A bare carriage return outside quotes is dropped, so CRLF and LF line
                    // endings parse to the same rows.
                    field.append(char)
                }
                else -> field.append(char)
            }
            index++
        }
        if (inQuotes) {
            return emptyList()
        }
        // A last row with no trailing newline is still kept, and a trailing newline adds no empty
        // row.
        if (field.isNotEmpty() || row.isNotEmpty()) {
            row += field.toString()
            rows += row.toList()
        }
        return rows
    }

    private fun parseCsvBands(value: String): List<StoredBand> =
        value.split(';')
            .mapNotNull { part ->
                val match = BAND_PATTERN.matchEntire(part.trim()) ?: return@mapNotNull null
                val number = match.groupValues[1].toIntOrNull()
                val subNumber = match.groupValues[2].toIntOrNull()
                if (number != null && number > 0 && subNumber != null && subNumber >= 0) {
                    // Bands are normalized before distinct(), so entries that normalize to the
                    // same band are kept once.
                    StoredBand(number, subNumber).normalized()
                } else {
                    null
                }
            }
            .distinct()
            .sorted()

    private companion object {
        fun validAreaCode(rat: RadioAccessTechnology, tac: Int): Boolean = when (rat) {
            RadioAccessTechnology.WCDMA -> tac in 0 until 65536
            // NR_SA codes and IDs are 24-bit, 1..16777215, with zero excluded; WCDMA area codes
            // are 16-bit and include zero.
            RadioAccessTechnology.NR_SA -> tac in 1 until 16777216
            else -> tac in VALID_TAC_RANGE
        }

        fun validStationId(rat: RadioAccessTechnology, id: Long): Boolean = when (rat) {
            RadioAccessTechnology.WCDMA -> id in 0L until 4096L
            RadioAccessTechnology.NR_SA -> id in 1L until 16777216L
            else -> id in VALID_ENB_RANGE
        }

        fun validPhysicalCellId(rat: RadioAccessTechnology, pci: Int): Boolean = when (rat) {
            RadioAccessTechnology.WCDMA -> pci in 0 until 512
            RadioAccessTechnology.NR_SA -> pci in 0 until 1008
            else -> pci in VALID_PCI_RANGE
        }
    }

    private data class Observation(
        val stationKey: StationKey,
        val cell: Int,
        val pci: Int,
        val band: StoredBand,
        val isPrimary: Boolean
    )

    private data class StationContext(
        val stationKey: StationKey,
        val cell: Int
    )

    private data class WcdmaObservation(
        val stationKey: StationKey,
        val cid: Int,
        val psc: Int,
        val band: StoredBand,
        val isPrimary: Boolean
    )
}
