package tw.quaverio.telecom

data class LicenseSnapshot(
    val status: LicenseStatus,
    val checkedAtMillis: Long,
    val nextCheckAtMillis: Long,
    val offlineDeadlineMillis: Long,
    val trialExpiresAtMillis: Long,
    val paidLicenseExpiresAtMillis: Long?,
    val testerGraceUntilMillis: Long?,
) {
    /**
     * Read-only when the license is expired or blocked, or once the displayed
     * expiry time has been reached.
     */
    fun isReadOnly(nowMillis: Long = System.currentTimeMillis()): Boolean =
        status == LicenseStatus.EXPIRED ||
            status == LicenseStatus.BLOCKED ||
            nowMillis >= displayedExpiryMillis

    fun allowsFullUse(nowMillis: Long = System.currentTimeMillis()): Boolean =
        !isReadOnly(nowMillis)

    /**
     * A tester with no grace time falls back to the paid expiry, or the trial expiry if there is
     * none.
     */
    val displayedExpiryMillis: Long
        get() = when (status) {
            LicenseStatus.TESTER -> testerGraceUntilMillis ?: normalExpiryMillis
            else -> normalExpiryMillis
        }

    /**
     * A paid expiry, when present, replaces the trial expiry even if it is earlier.
     */
    val normalExpiryMillis: Long
        get() = paidLicenseExpiresAtMillis ?: trialExpiresAtMillis

    /**
     * Blocked licenses always need the network; others only once the offline deadline is reached.
     */
    fun needsNetworkNow(now: Long = System.currentTimeMillis()): Boolean =
        status == LicenseStatus.BLOCKED || now >= offlineDeadlineMillis

    /**
     * True for expired, blocked or tester licenses, or once the displayed
     * expiry or the next scheduled check time has been reached.
     */
    fun shouldRefreshAuthorization(now: Long = System.currentTimeMillis()): Boolean =
        status == LicenseStatus.EXPIRED ||
            status == LicenseStatus.BLOCKED ||
            status == LicenseStatus.TESTER ||
            now >= displayedExpiryMillis ||
            now >= nextCheckAtMillis
}
