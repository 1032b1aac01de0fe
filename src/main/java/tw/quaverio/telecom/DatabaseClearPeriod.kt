/*
 * Clear-period choices in days, where ALL holds null to mean there is no age limit.
 */
package tw.quaverio.telecom

internal enum class DatabaseClearPeriod(
    val label: String,
    val days: Int?,
) {
    DAYS_7(label = "7日", days = 7),
    DAYS_30(label = "30日", days = 30),
    DAYS_90(label = "90日", days = 90),
    ALL(label = "全部", days = null),
}
