/*
 * Turns a key function of index and item into a lazy-list key lookup by index alone.
 */
package tw.quaverio.telecom

class IndexedItemKeyMapper(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
