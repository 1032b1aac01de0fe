package tw.quaverio.telecom

/**
 * As a data class, equality and hashCode compare only resId and accent.
 */
private data class BundledOperatorLogo(
    val resId: Int,
    val accent: Long,
)
