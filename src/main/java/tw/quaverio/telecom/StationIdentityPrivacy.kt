/*
 * Masks cell-site identifiers, either as bare numbers or inside free text, according to a
 * StationIdentityPrivacyMode. TAC values lose their last three digits and eNB or gNB values lose
 * their first three, while FULLY_HIDE turns each one into a single asterisk. maskInText finds
 * labelled numbers by regex and sends them through tac or enb, keeping each label and its spacing.
 */
package tw.quaverio.telecom

object StationIdentityPrivacy {
    private val TAC_PATTERN = Regex("TAC(\\s*)(\\d+)")
    private val ENB_PATTERN = Regex("eNB(\\s*)(\\d+)")
    private val GNB_PATTERN = Regex("gNB(\\s*)(\\d+)")
    private val ENB_HANDOVER_PATTERN = Regex("eNB(\\s*)(\\d+)(\\s*->\\s*)(\\d+)")

    fun tac(
        value: Int,
        mode: StationIdentityPrivacyMode = StationIdentityPrivacyMode.MASK_THREE
    ): String =
        when (mode) {
            // For example, 12345 becomes "12***", and a value shorter than three digits, such as
            // 42, becomes all asterisks ("**").
            StationIdentityPrivacyMode.MASK_THREE -> maskLastDigits(value.toString(), 3)
            StationIdentityPrivacyMode.FULLY_HIDE -> "*"
        }

    fun enb(
        value: Long,
        mode: StationIdentityPrivacyMode = StationIdentityPrivacyMode.MASK_THREE
    ): String =
        when (mode) {
            // For example, 123456 becomes "***456".
            StationIdentityPrivacyMode.MASK_THREE -> maskFirstDigits(value.toString(), 3)
            StationIdentityPrivacyMode.FULLY_HIDE -> "*"
        }

    /**
     * The handover pattern must run before ENB_PATTERN. Otherwise "eNB 123456 -> 654321" would
     * have only its first id masked, leaving the second in clear.
     */
    fun maskInText(
        value: String,
        mode: StationIdentityPrivacyMode = StationIdentityPrivacyMode.MASK_THREE
    ): String =
        value
            .replace(TAC_PATTERN) { match ->
                "TAC${match.groupValues[1]}${tac(match.groupValues[2].toInt(), mode)}"
            }
            .replace(ENB_HANDOVER_PATTERN) { match ->
                "eNB${match.groupValues[1]}${enb(match.groupValues[2].toLong(), mode)}${match.groupValues[3]}${
                    enb(
                        match.groupValues[4].toLong(),
                        mode
                    )
                }"
            }
            .replace(ENB_PATTERN) { match ->
                "eNB${match.groupValues[1]}${enb(match.groupValues[2].toLong(), mode)}"
            }
            .replace(GNB_PATTERN) { match ->
                "gNB${match.groupValues[1]}${enb(match.groupValues[2].toLong(), mode)}"
            }

    private fun maskLastDigits(value: String, count: Int): String {
        val maskCount = minOf(count, value.length)
        return value.dropLast(maskCount) + "*".repeat(maskCount)
    }

    private fun maskFirstDigits(value: String, count: Int): String {
        val maskCount = minOf(count, value.length)
        return "*".repeat(maskCount) + value.drop(maskCount)
    }
}
