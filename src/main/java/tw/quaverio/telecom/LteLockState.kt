/*
 * Lock status snapshot holding target bands and EARFCN, verification progress, timestamps and a
 * message; the defaults mean no lock.
 */
package tw.quaverio.telecom

data class LteLockState(
    val bands: Set<Int> = emptySet(),
    val earfcn: Int? = null,
    val verified: Boolean = false,
    val awaitingVerification: Boolean = false,
    val observations: Int = 0,
    val checkedAt: Long = 0L,
    val primaryElapsed: Long = 0L,
    val message: String = "尚未鎖定"
)
