package tw.quaverio.telecom

/**
 * Enumerates the allowed bit widths from 22 to 32, each stored in bits.
 */
enum class NrGnbCellLength(val bits: Int) {
    BITS_22(22),
    BITS_24(24),
    BITS_26(26),
    BITS_28(28),
    BITS_32(32)
}
