package tw.quaverio.telecom

/**
 * Suppresses repeated nearby-cell alerts: one alert per eNB within the cooldown
 * window, unless the strongest RSRP has improved.
 */
internal object NearbyAlertThrottle {
    /**
     * Five minutes.
     */
    private const val COOLDOWN_MILLIS = 5 * 60 * 1000L
    private data class NotificationRecord(val atMillis: Long, val strongestRsrp: Int)
    private val records = LinkedHashMap<Long, NotificationRecord>()

    /**
     * The check and the update happen under one lock, so two racing calls cannot both alert.
     * Records are never removed.
     */
    @Synchronized
    fun shouldNotify(enb: Long, strongestRsrp: Int, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val previous = records[enb]
        val allowed = previous == null ||
            nowMillis - previous.atMillis >= COOLDOWN_MILLIS ||
            strongestRsrp > previous.strongestRsrp
        if (allowed) {
            // For example, an alert at 0 min with -100 blocks -100 at 2 min, but -95 passes and
            // restarts the window.
            records[enb] = NotificationRecord(nowMillis, strongestRsrp)
        }
        return allowed
    }
}
