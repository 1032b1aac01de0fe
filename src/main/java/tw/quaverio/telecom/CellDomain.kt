package tw.quaverio.telecom

import java.util.Locale

fun Carrier.isTaiwanNetwork(): Boolean =
    this == Carrier.CHT ||
        this == Carrier.FET ||
        this == Carrier.TWM ||
        this == Carrier.TSTAR

val validTaiwanLteBandwidthsKhz: Set<Int> =
    setOf(5_000, 10_000, 15_000, 20_000)

val validMeasuredLteBandwidthsKhz: Set<Int> =
    validTaiwanLteBandwidthsKhz + setOf(1_400, 3_000)

/**
 * Formats an LTE channel bandwidth in MHz, keeping one decimal for
 * non-integral values such as 1.4 MHz.
 */
fun formatMeasuredLteBandwidthMhz(bandwidthKhz: Int): String {
    // Whole MHz prints without decimals: 20000 gives "20", 1400 gives "1.4".
    return if (bandwidthKhz % 1_000 == 0) {
        (bandwidthKhz / 1_000).toString()
    } else {
        // Locale.US forces a dot as the decimal separator.
        String.format(Locale.US, "%.1f", bandwidthKhz / 1_000.0)
    }
}
