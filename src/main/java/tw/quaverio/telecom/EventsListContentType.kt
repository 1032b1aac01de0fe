/*
 * Gives every event row a null content type, after indexing its item.
 */
package tw.quaverio.telecom

internal class EventsListContentType(
    private val items: List<NetworkEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
