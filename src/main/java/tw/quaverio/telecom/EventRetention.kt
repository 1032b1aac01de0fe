/*
 * Retention choices whose days follow EventLogRepository's convention: 0 for memory only, null for
 * no pruning.
 */
package tw.quaverio.telecom

enum class EventRetention(val preferenceValue: String, val label: String, val days: Int?) {
    NONE("none", "本次運行", 0),
    DAYS_3("days_3", "3日", 3),
    DAYS_7("days_7", "7日", 7),
    PERMANENT("permanent", "永久", null),
}
