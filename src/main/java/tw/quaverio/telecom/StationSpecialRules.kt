/*
 * Flags the digits of eNB and cell identifiers that fall outside the patterns expected for each
 * carrier. It returns digit positions rather than booleans, so callers can highlight the odd
 * characters. For FET it compares the first three eNB digits against a fixed prefix table and
 * marks the positions that differ from the nearest entries. The boolean helpers only check whether
 * those index sets are empty.
 */
package tw.quaverio.telecom

object StationSpecialRules {
    private val FET_NORMAL_ENB_PREFIXES = setOf(
        "100",
        "101",
        "102",
        "110",
        "120",
        "130",
        "140",
        "200",
        "201",
        "202",
        "210",
        "211",
        "220",
        "224",
        "500",
        "510",
        "511",
        "512",
        "520",
        "530",
        "540",
        "700",
        "705",
        "710",
        "711",
        "720",
        "721",
        "722",
        "730",
        "740",
        "747"
    )

    /**
     * Indexes refer to enb.toString(). For the four named carriers, a value shorter than six
     * characters has every index flagged. For example, CHT 531234 has index 1 = '3', which is not
     * in "12", so the result is {1}.
     */
    fun unusualEnbDigitIndexes(carrier: Carrier, enb: Long): Set<Int> {
        val value = enb.toString()
        if (carrier in setOf(Carrier.CHT, Carrier.FET, Carrier.TWM, Carrier.TSTAR) && value.length < 6) {
            return value.indices.toSet()
        }
        return when (carrier) {
            Carrier.CHT -> buildSet {
                if (value.getOrNull(1)?.let { it !in "12" } == true) add(1)
                if (value.getOrNull(2) == '9') add(2)
            }
            Carrier.FET -> unusualFetEnbDigitIndexes(value)
            Carrier.TWM,
            Carrier.TSTAR -> setOfNotNull(value.getOrNull(3)?.takeIf { it in "456789" }?.let { 3 })
            Carrier.UNKNOWN -> emptySet()
        }
    }

    // Marks the digits that differ from the closest known prefixes.
    private fun unusualFetEnbDigitIndexes(digits: String): Set<Int> {
        val prefix = digits.take(3)
        // A known prefix means nothing is flagged, whatever the remaining digits are.
        if (prefix in FET_NORMAL_ENB_PREFIXES) return emptySet()
        if (prefix.length < 3) return prefix.indices.toSet()
        // Distance is the count of mismatched positions. Every table entry has three characters,
        // so indexing prefix is in range here.
        val minimumDistance = FET_NORMAL_ENB_PREFIXES.minOf { normal ->
            normal.indices.count { normal[it] != prefix[it] }
        }
        // Takes the union of the mismatched positions across every prefix tied at the minimum
        // distance. For example, "103" is one digit from 100, 101 and 102, each at index 2, so the
        // result is {2}.
        return buildSet {
            FET_NORMAL_ENB_PREFIXES.forEach { normal ->
                val distance = normal.indices.count { normal[it] != prefix[it] }
                if (distance == minimumDistance) {
                    normal.indices.forEach { index ->
                        if (normal[index] != prefix[index]) add(index)
                    }
                }
            }
        }
    }

    fun isUnusualEnb(carrier: Carrier, enb: Long): Boolean =
        unusualEnbDigitIndexes(carrier, enb).isNotEmpty()

    /**
     * Nothing is flagged unless the decoded cell is 7 to 9. In that case, a single position in the
     * raw cell ID's digits is marked.
     */
    fun unusualRawCellDigitIndexes(carrier: Carrier, rawCellId: Int, cell: Int): Set<Int> {
        if (!isUnusualCell(cell)) return emptySet()
        val raw = rawCellId.toString()
        val index = when (carrier) {
            Carrier.CHT,
            Carrier.FET -> raw.lastIndex - 1
            Carrier.TWM,
            Carrier.TSTAR,
            Carrier.UNKNOWN -> raw.lastIndex
        }
        // For a one-digit raw ID on CHT or FET, the index is -1, so nothing is returned.
        return if (index in raw.indices) setOf(index) else emptySet()
    }

    fun isUnusualCell(cell: Int): Boolean = cell in 7..9
}
