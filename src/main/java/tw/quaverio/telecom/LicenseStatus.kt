/*
 * Lists license states, each with a numeric code and a display label.
 */
package tw.quaverio.telecom

enum class LicenseStatus(val code: Int, val label: String) {
    TRIAL(0, "試用中"),
    ACTIVE(1, "啟用中"),
    EXPIRED(2, "已到期"),
    BLOCKED(8, "禁止使用"),
    TESTER(9, "內測人員");

    companion object {
        /**
         * Unknown codes, such as 3 or 7, give null.
         */
        fun fromCode(code: Int): LicenseStatus? = entries.firstOrNull { it.code == code }
    }
}
