/*
 * Identifies an LTE primary cell on a Taiwanese network by carrier, eNB, PCI and EARFCN, used as
 * the key for a manual NR choice; from returns null for cells that fail the range checks.
 */
package tw.quaverio.telecom

data class ManualNrSelectionKey(
    val carrier: Carrier,
    val enb: Long,
    val pci: Int,
    val earfcn: Int,
) {
    companion object {
        fun from(carrier: Carrier, primary: RawLteCell): ManualNrSelectionKey? {
            // The eNB id is the ECI without its low 8-bit cell id
            val enb = primary.eci / 256L
            // Example: ECI 25,601 gives eNB 100; an ECI below 256 gives eNB 0, which yields no
            // key.
            return if (
                carrier.isTaiwanNetwork() &&
                enb in 1..999_999 &&
                primary.pci in 0..503 &&
                primary.earfcn >= 0
            ) {
                ManualNrSelectionKey(carrier, enb, primary.pci, primary.earfcn)
            } else {
                null
            }
        }
    }
}
