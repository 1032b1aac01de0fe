/*
 * Holds network events in a StateFlow and mirrors them as one JSON array string in private
 * SharedPreferences. Loading is lazy: every public mutator calls ensureInitialized under the
 * instance lock, so the stored list is read once before the first change. Appends are capped at
 * the newest 10,000 and pruned by the retention window. A retention of 0 keeps events in memory
 * only and deletes the stored copy.
 */
package tw.quaverio.telecom

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class EventLogRepository(context: Context) {
    private val preferences = context.getSharedPreferences("network_events", Context.MODE_PRIVATE)
    @Volatile private var initialized = false
    private val _events = MutableStateFlow<List<NetworkEvent>>(emptyList())
    /**
     * Null means no age pruning, 0 means memory only, and a positive value is a window in days. It
     * starts as null, so nothing is pruned by age until a retention method runs.
     */
    private var retentionDays: Int? = null
    val events: StateFlow<List<NetworkEvent>> = _events.asStateFlow()

    @Synchronized fun initialize() {
        if (initialized) return
        _events.value = read()
        initialized = true
    }

    private fun ensureInitialized() {
        if (!initialized) initialize()
    }

    fun append(event: NetworkEvent) {
        synchronized(this) {
            ensureInitialized()
            if (event.hasUnavailableStationIdentity()) return
            // Appends the event, then keeps only the last MAX_EVENTS, dropping the oldest from the
            // front.
            val updated = (_events.value + event).takeLast(MAX_EVENTS)
            if (retentionDays != 0) persist(prune(updated)) else _events.value = updated
        }
    }

    /**
     * Unlike setRetention, a value of 0 here also empties the in-memory list.
     */
    fun initializeRetention(days: Int?) = synchronized(this) {
        ensureInitialized()
        retentionDays = days
        if (days == 0) {
            _events.value = emptyList()
            preferences.edit().remove(EVENTS_KEY).apply()
        } else persist(prune(_events.value))
    }

    fun setRetention(days: Int?) = synchronized(this) {
        ensureInitialized()
        retentionDays = days
        if (days == 0) preferences.edit().remove(EVENTS_KEY).apply()
        else persist(prune(_events.value))
    }

    @Synchronized fun clear() {
        ensureInitialized()
        _events.value = emptyList()
        preferences.edit().remove(EVENTS_KEY).apply()
    }

    /**
     * Skips entries that aren't objects, have an unknown type name, or have an unavailable station
     * identity; any parse error yields an empty list.
     */
    private fun read(): List<NetworkEvent> = try {
        val array = JSONArray(preferences.getString(EVENTS_KEY, "[]"))
        buildList {
            repeat(array.length()) { index ->
                val item = array.optJSONObject(index) ?: return@repeat
                val type = NetworkEventType.entries.firstOrNull { it.name == item.optString("type") } ?: return@repeat
                NetworkEvent(type, item.optLong("occurredAtMillis"), item.optString("detail"))
                    .takeUnless(NetworkEvent::hasUnavailableStationIdentity)?.let(::add)
            }
        }
    } catch (e: Throwable) {
        emptyList()
    }

    private fun persist(events: List<NetworkEvent>) {
        // Skips the write when the list is unchanged, unless nothing has been stored yet.
        if (_events.value != events || preferences.getString(EVENTS_KEY, null) == null) {
            _events.value = events
            preferences.edit().putString(EVENTS_KEY, encode(events)).apply()
        }
    }

    private fun encode(events: List<NetworkEvent>): String =
        JSONArray().apply {
            events.forEach {
                put(JSONObject()
                    .put("type", it.type.name)
                    .put("occurredAtMillis", it.occurredAtMillis)
                    .put("detail", it.detail))
            }
        }.toString()

    /**
     * Keeps events at or after now minus the window. For example, 3 days keeps events no older
     * than 259,200,000 ms.
     */
    private fun prune(events: List<NetworkEvent>, now: Long = System.currentTimeMillis()): List<NetworkEvent> =
        retentionDays?.takeIf { it != 0 }?.let { days ->
            events.filter { it.occurredAtMillis >= now - days * DAY_MILLIS }
        } ?: events

    private companion object {
        const val EVENTS_KEY = "items"
        const val MAX_EVENTS = 10_000
        const val DAY_MILLIS = 24L * 60L * 60L * 1_000L
    }
}
