/*
 * Turns a key function that takes (index, item) into a lazy-list key function that takes only the
 * index.
 */
package tw.quaverio.telecom

internal class DatabaseStationConnectionKey(
    private val key: (Int, StoredStationConnection) -> Any,
    private val items: List<StoredStationConnection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
