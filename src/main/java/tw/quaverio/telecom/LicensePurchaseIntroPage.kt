/*
 * Lays out the licence purchase intro as one scrolling column: a heading, three cards and two
 * buttons. The card bodies and button labels come as composable lambdas from one shared object.
 * This page sets only their order, spacing and colours and hands navigation to onNavigate.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The 取得完整功能授權 page: the donation card, the trial/full comparison and the sponsor notice; the
 * donation button opens the purchase page, the last button goes back to 裝置與授權.
 */
@Composable
internal fun LicensePurchaseIntroPage(onNavigate: (AppPage) -> Unit, modifier: Modifier = Modifier) {
    // The card bodies and button texts are ready-made composable lambdas on this object, so
    // changing their wording does not touch this layout.
    val fragments = `ComposableSingletons$MainActivityKt`
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageHeading("取得完整功能授權")
        PageCard(contentPadding = 0.dp, content = fragments.donationCardContent)
        // The only way forward to the purchase page. Its fixed green container and content colours
        // replace the theme's button colours.
        Button(
            onClick = { onNavigate(AppPage.PURCHASE_LICENSE) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D5B), contentColor = Color(0xFFD3FFE2)),
            content = fragments.donationButtonText,
        )
        PageCard(contentPadding = 0.dp, content = fragments.licenseFeatureComparisonCardContent)
        PageCard(contentPadding = 0.dp, content = fragments.sponsorNoticeCardContent)
        // This outlined button returns to DEVICE_AND_LICENSE instead of popping a back stack.
        OutlinedButton(
            onClick = { onNavigate(AppPage.DEVICE_AND_LICENSE) },
            modifier = Modifier.fillMaxWidth(),
            content = fragments.backToDeviceAndLicenseButtonText,
        )
    }
}
