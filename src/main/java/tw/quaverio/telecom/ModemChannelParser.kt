/*
 * Reads a text dump in three steps that callers chain. defaultPhoneId confirms the dump's default
 * subscription matches and returns its phone id. physicalLine finds that phone's
 * mPhysicalChannelConfigs value. parse turns each brace group in that value into a ModemChannel,
 * dropping entries whose fields fail validation.
 */
package tw.quaverio.telecom

object ModemChannelParser {

    /**
     * Returns null unless exactly one mDefaultSubId equals subId and exactly one mDefaultPhoneId
     * lies in 0..7.
     */
    fun defaultPhoneId(dump: String, subId: Int): Int? {
        if (subId < 0) return null
        // Cutting off the log sections keeps logged lines from adding duplicate field matches.
        val section = dump
            .substringBefore("local logs:")
            .substringBefore("listen logs:")
        // singleOrNull gives null for a missing field, a repeated field, or a value that overflows
        // Int.
        fun field(name: String): Int? = Regex("(?m)^\\s*$name=(-?\\d+)\\s*$")
            .findAll(section)
            .map { it.groupValues[1].toIntOrNull() }
            .toList()
            .singleOrNull()
        val snapshotSubId = field("mDefaultSubId") ?: return null
        if (snapshotSubId != subId) return null
        val phoneId = field("mDefaultPhoneId") ?: return null
        return phoneId.takeIf { it in 0 until 8 }
    }

    /**
     * Tracks the latest "Phone Id=N" header line and returns the text after '=' on the first
     * mPhysicalChannelConfigs line under header phoneId.
     */
    fun physicalLine(dump: String, phoneId: Int): String? {
        var currentPhone: Int? = null
        dump.lineSequence().forEach { line ->
            Regex("^\\s*Phone Id=(\\d+)\\s*$").matchEntire(line)?.let {
                // Lines before any header leave currentPhone null, so they never match.
                currentPhone = it.groupValues[1].toInt()
            }
            if (currentPhone == phoneId && line.trimStart().startsWith("mPhysicalChannelConfigs=")) {
                return line.trim().substringAfter('=')
            }
        }
        return null
    }

    /**
     * Each group without nested braces yields at most one channel, and a repeated field name keeps
     * its last value.
     */
    fun parse(line: String): List<ModemChannel> =
        Regex("\\{([^{}]*)\\}").findAll(line).mapNotNull { match ->
            val fields = Regex("(m[A-Za-z]+)=([^,}]+)").findAll(match.groupValues[1])
                .associate { it.groupValues[1] to it.groupValues[2].trim() }
            // Both numeric codes and names are accepted. For example, "13" and "LTE_CA" both
            // become LTE, and other values drop the entry.
            val network = when (fields["mNetworkType"] ?: return@mapNotNull null) {
                "13", "19", "LTE", "LTE_CA" -> "LTE"
                "20", "NR" -> "NR"
                "0", "UNKNOWN" -> "UNKNOWN"
                else -> return@mapNotNull null
            }
            val primary = when (fields["mConnectionStatus"] ?: return@mapNotNull null) {
                "1", "PrimaryServing" -> true
                "2", "SecondaryServing" -> false
                else -> return@mapNotNull null
            }
            val band = fields["mBand"]?.toIntOrNull()?.takeIf { it in 1..1024 }
            val channel = fields["mDownlinkChannelNumber"]?.toIntOrNull()?.let { number ->
                when (network) {
                    "UNKNOWN" -> null
                    "LTE" -> number.takeIf {
                        // An EARFCN must be below 262144, may be 0 only for band 1, and must map
                        // back to any reported band.
                        it in 0 until 262144 &&
                            (it != 0 || band == 1) &&
                            (band == null || EutraBandLookup.bandForDownlinkEarfcn(it) == band)
                    }
                    else -> number.takeIf { it in 1 until 3278166 }
                }
            }
            val bandwidth = fields["mCellBandwidthDownlinkKhz"]?.toIntOrNull()?.takeIf {
                if (network == "LTE") it in validMeasuredLteBandwidthsKhz else it in 1_000..400_000
            }
            // The upper limit for a PCI is 503 on LTE and 1007 on NR or UNKNOWN.
            val maxPci = if (network == "LTE") 503 else 1_007
            val pci = fields["mPhysicalCellId"]?.toIntOrNull()?.takeIf { it in 0..maxPci }
            // PCI 0 on an NR entry without band, channel or bandwidth is treated as absent.
            val bareNr = network == "NR" && band == null && channel == null && bandwidth == null
            // A missing LTE band is derived from the channel. NR and UNKNOWN bands stay as parsed.
            ModemChannel(network, primary, band ?: channel?.takeIf { network == "LTE" }
                ?.let(EutraBandLookup::bandForDownlinkEarfcn),
                channel, pci?.takeUnless { bareNr && it == 0 }, bandwidth)
        }.toList()
}
