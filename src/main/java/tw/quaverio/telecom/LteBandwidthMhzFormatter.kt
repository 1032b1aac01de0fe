/*
 * Function object that formats an LTE bandwidth value through formatMeasuredLteBandwidthMhz.
 */
package tw.quaverio.telecom

internal object LteBandwidthMhzFormatter : (Int) -> String {
    override fun invoke(bandwidth: Int): String = formatMeasuredLteBandwidthMhz(bandwidth)
}
