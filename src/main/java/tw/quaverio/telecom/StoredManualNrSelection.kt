/*
 * Stores a profile token against one carrier, enb, pci and earfcn.
 */
package tw.quaverio.telecom

data class StoredManualNrSelection(
    val carrier: Carrier,
    val enb: Long,
    val pci: Int,
    val earfcn: Int,
    val profileToken: String
) {
    /**
     * Leaves profileToken out, so a key matches whatever token is stored.
     */
    fun matches(key: ManualNrSelectionKey): Boolean {
        return carrier == key.carrier &&
            enb == key.enb &&
            pci == key.pci &&
            earfcn == key.earfcn
    }

    /**
     * Joins the carrier name, enb, pci and earfcn with colons.
     */
    fun anchorId(): String {
        return "${carrier.name}:$enb:$pci:$earfcn"
    }
}
