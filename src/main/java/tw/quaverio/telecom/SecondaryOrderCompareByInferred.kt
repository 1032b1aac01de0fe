/*
 * Lists display cells not marked inferred before inferred ones.
 */
package tw.quaverio.telecom

class SecondaryOrderCompareByInferred : Comparator<DisplayCell> {
    override fun compare(a: DisplayCell, b: DisplayCell): Int = compareValues(
        a.isInferred,
        b.isInferred
    )
}
