/*
 * Pairs a frequency text with a position text, both kept as plain strings.
 */
package tw.quaverio.telecom

data class LteFrequencyPosition(
    val frequency: String,
    val position: String
)
