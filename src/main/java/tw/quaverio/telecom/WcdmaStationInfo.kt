package tw.quaverio.telecom

internal data class WcdmaStationInfo(
    val lac: Int,
    val rnc: Int,
    val cid: Int,
    val psc: Int?
) {

    companion object {
        fun from(cell: DisplayWcdmaCell?): WcdmaStationInfo? {
            val raw = cell?.raw ?: return null
            // Rejects cell ids that are negative or do not fit in 28 bits.
            if (raw.longCid < 0 || raw.longCid >= 0x10000000L) return null
            // LAC must fit in 16 bits.
            if (raw.lac < 0 || raw.lac >= 0x10000) return null

            // 28-bit UTRAN cell id: RNC in the upper bits, cell id in the lower 16 bits.
            val rnc = (raw.longCid shr 16).toInt()
            // For example, longCid 0x1234567 gives rnc 0x123 and cid 0x4567.
            val cid = (raw.longCid and 0xFFFFL).toInt()
            // A PSC outside 0..511 becomes null instead of rejecting the whole cell.
            return WcdmaStationInfo(
                lac = raw.lac,
                rnc = rnc,
                cid = cid,
                psc = raw.psc?.takeIf { it in 0..511 }
            )
        }
    }
}
