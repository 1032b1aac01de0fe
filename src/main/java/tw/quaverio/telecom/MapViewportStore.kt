/*
 * Saves one map viewport in private shared preferences and reads it back. Coordinates are stored
 * as raw double bits in long slots, so no precision is lost in the round trip. read returns null
 * both when nothing was saved and when any field falls outside its accepted range.
 */
package tw.quaverio.telecom

import android.content.Context

// Persists the last map viewport; invalid stored values are ignored when reading.
object MapViewportStore {

    fun read(context: Context): SavedMapViewport? {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The flag tells apart a never-saved store from a saved one before any field is read.
        if (!preferences.getBoolean(KEY_HAS_VIEWPORT, false)) return null
        // A missing zoom (-1) or scale (NaN) fails the check below.
        val viewport = SavedMapViewport(
            latitude = Double.fromBits(preferences.getLong(KEY_LATITUDE, Long.MIN_VALUE)),
            longitude = Double.fromBits(preferences.getLong(KEY_LONGITUDE, Long.MIN_VALUE)),
            sourceZoom = preferences.getInt(KEY_SOURCE_ZOOM, -1),
            visualScale = preferences.getFloat(KEY_VISUAL_SCALE, Float.NaN)
        )
        return viewport.takeIf {
            // Zoom must be 3 to 19 inclusive, so a stored 20 or a scale of 0 turns the whole
            // viewport into null.
            it.latitude in -MAX_LATITUDE..MAX_LATITUDE &&
                it.longitude in -180.0..180.0 &&
                it.sourceZoom in 3 until 20 &&
                it.visualScale.isFinite() &&
                it.visualScale > 0f
        }
    }

    fun save(context: Context, viewport: SavedMapViewport) {
        // All five values go in one edit, so the flag and the fields are applied together and
        // written to disk asynchronously.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_HAS_VIEWPORT, true)
            .putLong(KEY_LATITUDE, viewport.latitude.toBits())
            .putLong(KEY_LONGITUDE, viewport.longitude.toBits())
            .putInt(KEY_SOURCE_ZOOM, viewport.sourceZoom)
            .putFloat(KEY_VISUAL_SCALE, viewport.visualScale)
            .apply()
    }

    // Web Mercator latitude limit
    private const val MAX_LATITUDE = 85.05112878
    private const val PREFERENCES = "map_viewport"
    private const val KEY_HAS_VIEWPORT = "has_viewport"
    private const val KEY_LATITUDE = "latitude"
    private const val KEY_LONGITUDE = "longitude"
    private const val KEY_SOURCE_ZOOM = "source_zoom"
    private const val KEY_VISUAL_SCALE = "visual_scale"
}
