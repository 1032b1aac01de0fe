/*
 * Treats a set of EARFCNs as a selection made by whole bands. Every operation first normalizes the
 * selection. Normalizing drops unknown ids and adds every block of each band that is touched.
 */
package tw.quaverio.telecom

data class LteSpectrumPlan(
    val carrier: Carrier,
    val blocks: List<LteSpectrumBlock>,
) {
    val allIds: Set<Int>
        get() = blocks.map { it.earfcn }.toSet()

    /**
     * Example: blocks 100 and 200 are in band 1, and block 300 is in band 3. normalize({100, 999})
     * returns {100, 200}.
     */
    fun normalize(selected: Set<Int>): Set<Int> {
        val valid = selected intersect allIds
        val selectedBands = blocks.filter { it.earfcn in valid }.map { it.band }.toSet()
        return blocks.filter { it.band in selectedBands }.map { it.earfcn }.toSet()
    }

    fun toggle(selected: Set<Int>, earfcn: Int): Set<Int> {
        val normalizedSelection = normalize(selected)
        // An EARFCN not in the plan leaves the normalized selection unchanged.
        val changedBlock = blocks.firstOrNull { it.earfcn == earfcn } ?: return normalizedSelection
        return if (earfcn in normalizedSelection) {
            // Deselecting one block removes its whole band.
            normalizedSelection - blocks.filter { it.band == changedBlock.band }
                .map { it.earfcn }
                .toSet()
        } else {
            normalize(normalizedSelection + earfcn)
        }
    }

    /**
     * The result is also made of whole bands.
     */
    fun invert(selected: Set<Int>): Set<Int> = allIds - normalize(selected)

    fun target(selected: Set<Int>): LteLockTarget? {
        val selectedBlocks = blocks.filter { it.earfcn in normalize(selected) }
        if (selectedBlocks.isEmpty()) return null
        // Returns bands only, not a specific EARFCN. Returns null when nothing valid is selected.
        return LteLockTarget(selectedBlocks.map { it.band }.toSet())
    }
}
