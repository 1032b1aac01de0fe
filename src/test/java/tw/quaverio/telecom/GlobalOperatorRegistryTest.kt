/*
 * Checks that GlobalOperatorRegistry resolves operators from the bundled data and logo table. The
 * cases cover a known Taiwanese PLMN, an unknown PLMN with a network name, a code too short to be
 * a PLMN, and a PLMN that has a bundled logo.
 */
package tw.quaverio.telecom

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalOperatorRegistryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun resolvesOperatorsFromTheBundledAssetAndLogos() {
        // Surrounding spaces are trimmed before lookup, and a known PLMN gets a real name rather
        // than a "PLMN" fallback.
        val registered = GlobalOperatorRegistry.resolve(context, " 46603 ", null)
        assertEquals("46603", registered.plmn)
        assertEquals("tw", registered.countryIso)
        assertFalse(registered.displayName.startsWith("PLMN"))

        // An unknown PLMN takes the passed network name as its display name and has no bundled
        // logo.
        val unknown = GlobalOperatorRegistry.resolve(context, "99999", "Foo Mobile")
        assertEquals("Foo Mobile", unknown.displayName)
        assertFalse(unknown.hasBundledBrandLogo)

        // "12" is too short to be a PLMN, so plmn is null and the fixed unidentified label is
        // shown.
        val noPlmn = GlobalOperatorRegistry.resolve(context, "12", null)
        assertEquals(null, noPlmn.plmn)
        assertEquals("未識別電信業者", noPlmn.displayName)

        // Any entry of the logo table will do; the first one is resolved by its key and expected
        // to carry that entry's resource id.
        val branded = BundledOperatorLogos.byPlmn.entries.first()
        val logo = GlobalOperatorRegistry.resolve(context, branded.key, null)
        assertTrue(logo.hasBundledBrandLogo)
        assertEquals(branded.value.resId, logo.logoRes)
        // the placeholder drawable behind the pinned id is loadable
        assertTrue(context.resources.getDrawable(logo.logoRes!!, null) != null)
    }
}
