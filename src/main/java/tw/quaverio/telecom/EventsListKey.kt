/*
 * Turns an (index, event) key function into a lazy-list key function that takes only the index.
 */
package tw.quaverio.telecom

internal class EventsListKey(
    private val key: (Int, NetworkEvent) -> Any,
    private val items: List<NetworkEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
