package tw.quaverio.telecom

/**
 * Registered cells or connectionStatus 1 sort first; b and a are swapped because false sorts
 * before true.
 */
class ClassifyRegisteredOrConnectedDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as RawLteCell).isRegistered || b.connectionStatus == 1,
        (a as RawLteCell).isRegistered || a.connectionStatus == 1
    )
}
