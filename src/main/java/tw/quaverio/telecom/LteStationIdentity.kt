/*
 * Checks that a raw LTE cell has an in-range, non-placeholder tracking area code and cell
 * identity.
 */
package tw.quaverio.telecom

object LteStationIdentity {
    const val UNAVAILABLE_TAC = 65535
    const val UNAVAILABLE_ENB = 0x7fffffL

    fun isValid(raw: RawLteCell): Boolean {
        // Dividing by 256 drops the low 8 bits, leaving the eNB part.
        val enb = raw.eci / 256
        return raw.tac in 0 until UNAVAILABLE_TAC &&
            raw.eci in 1L..0x0FFFFFFFL &&
            enb in 1L..0xFFFFFL &&
            enb != UNAVAILABLE_ENB
    }
}
