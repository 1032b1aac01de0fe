package tw.quaverio.telecom

/**
 * Data-class equality: the same enb under a different plmn is a separate key.
 */
private data class EndcAnchorKey(
    val plmn: String,
    val enb: Long,
)
