/*
 * Resolves a carrier from network identity; each entry holds PLMN codes, lowercase operator-name
 * tokens, display names and a packed color value.
 */
package tw.quaverio.telecom

enum class Carrier(
    val plmns: Set<String>,
    val operatorTokens: Set<String>,
    val displayName: String,
    val englishName: String,
    val accent: Long,
) {
    CHT(setOf("46692"), setOf("chunghwa", "中華"), "中華電信", "Chunghwa", 0xFF4A9DFF),
    FET(setOf("46601"), setOf("fareastone", "遠傳"), "遠傳電信", "FarEasTone", 0xFFFF5A70),
    TWM(setOf("46697"), setOf("taiwanmobile", "台灣大哥大"), "台灣大哥大", "TaiwanMobile", 0xFFFF9E42),
    TSTAR(setOf("46689"), setOf("t-star", "tstar"), "台灣大哥大TS", "T-Star", 0xFFFF9E42),
    UNKNOWN(emptySet(), emptySet(), "未識別電信業者", "Unknown", 0xFF9BA7BD);

    companion object {
        fun fromNetwork(plmn: String?, operator: String?): Carrier {
            entries.firstOrNull { plmn != null && it.plmns.contains(plmn) }?.let { return it }
            // A PLMN of five or six digits with no matching entry returns UNKNOWN without checking
            // the operator name, e.g. "46605".
            if (plmn != null && plmn.matches(Regex("\\d{5,6}"))) return UNKNOWN
            val value = operator?.lowercase().orEmpty()
            // The lowercased operator is searched for each token as a substring, so the first
            // entry in declaration order wins, and a null operator matches nothing.
            return entries.firstOrNull { carrier -> carrier.operatorTokens.any { token -> value.contains(token) } } ?: UNKNOWN
        }
    }
}
