/*
 * Base ordering for raw cells, usable as the innermost comparator under the then-by wrappers.
 */
package tw.quaverio.telecom

class ClassifySourceOrder : Comparator<RawLteCell> {
    /**
     * Ascending sourceOrder.
     */
    override fun compare(a: RawLteCell, b: RawLteCell): Int = compareValues(
        a.sourceOrder,
        b.sourceOrder
    )
}
