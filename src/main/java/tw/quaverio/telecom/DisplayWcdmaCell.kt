/*
 * Wraps a raw WCDMA cell reading and an optional band definition, and turns each field into a
 * display string. Band and bandwidth come from the definition. Each measured value shows only
 * inside a fixed range and "-" otherwise.
 */
package tw.quaverio.telecom

internal data class DisplayWcdmaCell(
    val raw: RawWcdmaCell,
    val role: WcdmaCellRole,
    val band: WcdmaBandDefinition?
) {
    val bandDisplay: String
        get() {
            return band?.band ?: "-"
        }

    val bandwidthDisplay: String
        get() = band?.bandwidthMhz?.toString() ?: "-"

    val uarfcnDisplay: String
        get() {
            // Any negative UARFCN shows "-".
            return raw.uarfcn.takeIf { it >= 0 }?.toString() ?: "-"
        }

    val pscDisplay: String
        get() {
            // Only PSC values 0..511 are shown.
            return raw.psc
                .takeIf { it in 0..<512 }
                ?.toString()
                ?: "-"
        }

    val rssiDisplay: String
        get() {
            return raw.rssi
                ?.takeIf { it in -130..-20 }
                ?.toString()
                ?: "-"
        }

    val rscpDisplay: String
        get() {
            return raw.rscp
                ?.takeIf { it in -120..-24 }
                ?.toString()
                ?: "-"
        }

    val ecNoDisplay: String
        get() {
            return raw.ecNo
                ?.takeIf { it in -24..1 }
                ?.toString()
                ?: "-"
        }
}
