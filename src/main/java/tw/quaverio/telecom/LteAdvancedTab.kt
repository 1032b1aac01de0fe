/*
 * Names the two LTE advanced tabs, one for bands and one for EARFCN.
 */
package tw.quaverio.telecom

enum class LteAdvancedTab {
    BANDS,
    EARFCN
}
