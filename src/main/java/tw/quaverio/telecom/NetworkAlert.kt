/*
 * Value record for an alert; equality compares key, kind, title and message together.
 */
package tw.quaverio.telecom

data class NetworkAlert(
    val key: String,
    val kind: NetworkAlertKind,
    val title: String,
    val message: String
)
