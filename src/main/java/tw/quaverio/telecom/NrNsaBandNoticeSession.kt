package tw.quaverio.telecom

/** Allows the notice to be claimed only once until reset. */
object NrNsaBandNoticeSession {
    private var shown = false

    /**
     * Synchronized so that two concurrent claims can never both return true.
     */
    @Synchronized
    fun claim(): Boolean {
        if (shown) return false
        shown = true
        return true
    }

    @Synchronized
    fun reset() {
        shown = false
    }
}
