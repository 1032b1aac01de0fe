/*
 * Lays out the bug-report page as a full-height column: a heading, a card that takes all the
 * height the heading and button leave, and a full-width button that asks the caller to switch to
 * AppPage.DEVICE_AND_LICENSE.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The 問題回報 page: the report form in a WebView card, and the way back to 裝置與授權. */
@Composable
internal fun BugReportPage(onNavigate: (AppPage) -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageHeading("問題回報")
        // weight(1f) stretches the card into the leftover height, and contentPadding 0.dp drops
        // PageCard's default 16.dp so the card content reaches the card edges.
        PageCard(modifier = Modifier.weight(1f), contentPadding = 0.dp, content = formWebViewContent)
        OutlinedButton(
            onClick = { onNavigate(AppPage.DEVICE_AND_LICENSE) },
            modifier = Modifier.fillMaxWidth(),
            content = backToDeviceAndLicenseLargeLabel,
        )
    }
}
