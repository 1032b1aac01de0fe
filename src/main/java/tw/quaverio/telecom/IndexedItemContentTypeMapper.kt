/*
 * Maps a lazy-list index to its content type, which is null for every item.
 */
package tw.quaverio.telecom

class IndexedItemContentTypeMapper(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
