/*
 * Records a network event's type, the time it occurred and free-text detail, with a localized name
 * and a check for whether the detail contains certain fixed eNB or TAC values.
 */
package tw.quaverio.telecom

data class NetworkEvent(
    val type: NetworkEventType,
    val occurredAtMillis: Long,
    val detail: String = ""
) {
    fun displayName(useChinese: Boolean): String =
        if (useChinese) type.chineseName else type.englishName

    fun hasUnavailableStationIdentity(): Boolean =
        detail.contains("eNB 8388607") || detail.contains("TAC 65535") || detail.contains("-> 65535")
}
