package tw.quaverio.telecom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 隱私權政策 page in two modes: the simple one (the short cards) and the full one; the button at
 * the end of each switches to the other and scrolls back to the top.
 */
@Composable
internal fun PrivacyPolicyPage(modifier: Modifier = Modifier) {
    val fragments = `ComposableSingletons$MainActivityKt`
    var fullPolicy by rememberSaveable { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    LaunchedEffect(fullPolicy) { scrollState.scrollTo(0) }
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageHeading(if (fullPolicy) "隱私權政策（完整版）" else "隱私權政策")
        if (!fullPolicy) {
            PageCard(contentPadding = 0.dp, content = fragments.shieldNoticeCardContent)
            PageCard("只存在手機裡的資料", content = fragments.localDataCardContent)
            PageCard("何時會連網", content = fragments.networkCardContent)
            PageCard("我們不會做的事", content = fragments.noTrackingCardContent)
            PageCard("權限用途", content = fragments.privacyPermissionsCardContent)
            PageCard("第三方服務", content = fragments.privacyThirdPartyServicesCardContent)
            PageCard("刪除資料", content = fragments.privacyDataDeletionCardContent)
            OutlinedButton(
                onClick = { fullPolicy = true },
                modifier = Modifier.fillMaxWidth(),
                content = fragments.fullPrivacyPolicyButtonText,
            )
        } else {
            PageCard("蒐集與處理的資料", content = fragments.privacyDataCollectionCardContent)
            PageCard("網路請求", content = fragments.privacyNetworkRequestsCardContent)
            PageCard("不蒐集的資料", content = fragments.notCollectedDataCardContent)
            PageCard("權限", content = fragments.permissionsCardContent)
            PageCard("第三方服務", content = fragments.thirdPartyServicesCardContent)
            PageCard("保存期間與安全", content = fragments.retentionAndSecurityCardContent)
            PageCard("付款", content = fragments.paymentCardContent)
            PageCard("你的權利", content = fragments.userRightsCardContent)
            PageCard("未成年人與政策更新", content = fragments.minorsAndPolicyUpdatesCardContent)
            PageCard("聯絡方式", content = fragments.contactCardContent)
            OutlinedButton(
                onClick = { fullPolicy = false },
                modifier = Modifier.fillMaxWidth(),
                content = fragments.simplePrivacyPolicyButtonText,
            )
        }
    }
}
