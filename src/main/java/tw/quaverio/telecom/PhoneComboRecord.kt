/*
 * Bundles brand and model strings with three string-to-string maps, named lte, nrNsa and endc.
 */
package tw.quaverio.telecom

internal data class PhoneComboRecord(
    val brand: String,
    val model: String,
    val lte: Map<String, String>,
    val nrNsa: Map<String, String>,
    val endc: Map<String, String>,
)
