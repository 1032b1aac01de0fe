/*
 * Checks how AppLicenseRepository caches a LicenseSnapshot in the app_license shared preferences,
 * and how a snapshot decides between read-only and full use. The first test saves a snapshot, then
 * changes single keys behind the repository's back. It expects load to return null whenever the
 * server stamp, the status code or a required instant is wrong or missing. The second test builds
 * snapshots around a fixed now and probes isReadOnly and allowsFullUse on and around each expiry.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Opens the same preferences file the repository writes, so the test can change single keys;
     * the key names used below must match the repository's.
     */
    private val prefs = context.getSharedPreferences("app_license", Context.MODE_PRIVATE)

    private val now = 1_767_225_600_000L // 2026-01-01T00:00:00Z
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60L * 60L * 1000L

    /**
     * Fixes the fields no case varies: checked a day ago, due again in a day, usable offline for
     * three days. Only the status and the three expiry instants change per case.
     */
    private fun snapshot(
        status: LicenseStatus,
        trialExpires: Long = now + day,
        paidExpires: Long? = null,
        testerGrace: Long? = null,
    ) = LicenseSnapshot(
        status = status,
        checkedAtMillis = now - day,
        nextCheckAtMillis = now + day,
        offlineDeadlineMillis = now + 3 * day,
        trialExpiresAtMillis = trialExpires,
        paidLicenseExpiresAtMillis = paidExpires,
        testerGraceUntilMillis = testerGrace,
    )

    @Test
    fun loadRefusesACacheFromAnotherServerOrWithAnUnknownStatus() {
        val saved = snapshot(LicenseStatus.ACTIVE, paidExpires = now + 30 * day)
        AppLicenseRepository.save(context, saved)
        assertEquals(saved, AppLicenseRepository.load(context))

        // Keeps the stamp that save wrote so it can be restored; a different stamp and an absent
        // stamp must both make the cache unreadable.
        val stamp = prefs.getString("authorization_api_base_url", null)
        prefs.edit().putString("authorization_api_base_url", "https://other-license.example").commit()
        assertNull(AppLicenseRepository.load(context))
        prefs.edit().remove("authorization_api_base_url").commit()
        assertNull(AppLicenseRepository.load(context))

        prefs.edit().putString("authorization_api_base_url", stamp).commit()
        assertEquals(saved, AppLicenseRepository.load(context))
        // These integer codes are expected to map to no LicenseStatus, so the whole cache is
        // refused. The loop leaves status at 10, which is why the next step saves again.
        for (unknown in listOf(3, 5, 7, -1, 10)) {
            prefs.edit().putInt("status", unknown).commit()
            assertNull("status $unknown", AppLicenseRepository.load(context))
        }

        // A cache missing one of its required instants is refused too.
        AppLicenseRepository.save(context, saved)
        prefs.edit().remove("offline_deadline").commit()
        assertNull(AppLicenseRepository.load(context))
    }

    @Test
    fun readOnlyFollowsStatusAndExpiry() {
        // Trial: full use until its expiry, read-only from that instant on.
        val trial = snapshot(LicenseStatus.TRIAL, trialExpires = now + day)
        assertFalse(trial.isReadOnly(now))
        // The expiry instant is exclusive: at exactly now + day the trial is already read-only.
        assertTrue(trial.isReadOnly(now + day))
        assertTrue(trial.isReadOnly(now + 2 * day))

        // Paid: the paid expiry replaces the trial expiry, later or earlier.
        val paid = snapshot(LicenseStatus.ACTIVE, trialExpires = now - day, paidExpires = now + 30 * day)
        assertFalse(paid.isReadOnly(now))
        assertTrue(paid.allowsFullUse(now))
        assertTrue(paid.isReadOnly(now + 31 * day))
        // A paid expiry one millisecond in the past wins over a trial that is still running.
        val paidLapsed = snapshot(LicenseStatus.ACTIVE, trialExpires = now + day, paidExpires = now - 1)
        assertTrue(paidLapsed.isReadOnly(now))

        // Expired and blocked are read-only even with dates in the future.
        val expired = snapshot(LicenseStatus.EXPIRED, trialExpires = now + day, paidExpires = now + day)
        assertTrue(expired.isReadOnly(now))
        assertFalse(expired.allowsFullUse(now))
        val blocked = snapshot(LicenseStatus.BLOCKED, trialExpires = now + day, paidExpires = now + day)
        assertTrue(blocked.isReadOnly(now))

        // Tester: the grace time decides; without one the normal expiry does.
        val tester = snapshot(LicenseStatus.TESTER, trialExpires = now - day, testerGrace = now + day)
        assertFalse(tester.isReadOnly(now))
        assertTrue(tester.isReadOnly(now + day))
        val testerNoGrace = snapshot(LicenseStatus.TESTER, trialExpires = now - day)
        assertTrue(testerNoGrace.isReadOnly(now))
        // Only a tester gets the grace time.
        val trialWithGrace = snapshot(LicenseStatus.TRIAL, trialExpires = now - day, testerGrace = now + day)
        assertTrue(trialWithGrace.isReadOnly(now))
    }
}
