/*
 * Holds a saved map position with its integer zoom level and a separate float visual scale.
 */
package tw.quaverio.telecom

data class SavedMapViewport(
    val latitude: Double,
    val longitude: Double,
    val sourceZoom: Int,
    val visualScale: Float,
)
