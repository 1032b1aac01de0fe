/*
 * Puts cells that are registered or have status 1 (PRIMARY_SERVING) first, because b is compared
 * before a.
 */
package tw.quaverio.telecom

class ClassifyRegisteredOrConnectedDescending : Comparator<RawLteCell> {
    override fun compare(a: RawLteCell, b: RawLteCell): Int = compareValues(
        b.isRegistered || b.connectionStatus == 1,
        a.isRegistered || a.connectionStatus == 1
    )
}
