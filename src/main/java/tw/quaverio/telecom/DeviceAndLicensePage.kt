/*
 * Provides the shared page card and heading, and the device and licence page built from them. The
 * page gets its licence state and refresh callback from the caller and keeps only the update check
 * as local state. Pressing 檢查更新 runs checkAppUpdate in the composition's coroutine scope, then
 * records that a check finished and what it found. Read-only mode is derived from the licence
 * snapshot, and a missing snapshot counts as read-only. When the page first enters composition, it
 * may ask the caller to refresh the licence.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Card fill, plus the colours of the licence error line, the full-use line and the read-only line.
 */
private val PageCardBackground = Color(0xFF0F1A30)
private val ErrorText = Color(0xFFFF8A80)
private val FullUseText = Color(0xFF79E2B2)
private val ReadOnlyText = Color(0xFFFFC779)

/** A rounded card of the info pages, with an optional Bright title above its content. */
@Composable
internal fun PageCard(
    title: String? = null,
    modifier: Modifier = Modifier,
    contentPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip comes before background so the fill follows the 18.dp corners. Padding comes after,
    // so contentPadding insets the title and the content together.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(PageCardBackground)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With a null title only the content is laid out, and the 8.dp spacing applies between
        // content children alone.
        if (title != null) Text(title, color = Bright, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** Title line at the top of a page. */
@Composable
internal fun PageHeading(text: String) {
    Text(text, color = Bright, fontSize = 23.sp, fontWeight = FontWeight.Bold)
}

/**
 * Locale.TAIWAN fixes the formatting locale, and the time is shown in the device's default time
 * zone. A new formatter is built on each call.
 */
private fun formatLicenseTime(millis: Long): String =
    SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN).format(Date(millis))

/**
 * The 裝置與授權 page: this phone, the app serial, the licence state with 重新檢查, the app update
 * check, and the links to the purchase, privacy and bug-report pages. The licence and download
 * state belong to the UI root, which passes them in; the download dialog is the root's too.
 * Opening the page sends the PLMN report when shouldRequestPlmnRefreshSecond says it is due.
 */
@Composable
internal fun DeviceAndLicensePage(
    appSerial: String,
    licenseSnapshot: LicenseSnapshot?,
    isCheckingLicense: Boolean,
    licenseCheckError: String?,
    onRefreshLicense: () -> Unit,
    requestedAppUpdate: AppUpdateInfo?,
    onStartAppUpdateDownload: (AppUpdateInfo) -> Unit,
    onNavigate: (AppPage) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The device identity is resolved once per entry into composition and reused on later
    // recompositions.
    val device = remember { resolveDeviceIdentity() }
    var isCheckingUpdate by remember { mutableStateOf(false) }
    var updateChecked by remember { mutableStateOf(false) }
    var availableUpdate by remember { mutableStateOf<AppUpdateInfo?>(null) }

    // This effect runs once per entry into composition. It skips the refresh while a licence check
    // is already running, so opening the page mid-check does not start a second one.
    LaunchedEffect(Unit) {
        if (!isCheckingLicense && shouldRequestPlmnRefreshSecond(context)) onRefreshLicense()
    }

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageHeading("裝置與授權")

        PageCard("裝置") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                device.deviceBrand?.let { brand ->
                    Image(painterResource(brand.logoRes), contentDescription = brand.label, modifier = Modifier.size(40.dp))
                    Spacer(Modifier.width(12.dp))
                }
                Column {
                    Text(device.brandName ?: "未知品牌", color = Bright, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(device.displayModel, color = Muted, fontSize = 13.sp)
                }
            }
        }

        PageCard("App 序號") {
            Text(appSerial, color = Bright, fontSize = 15.sp)
        }

        PageCard("授權狀態") {
            // A missing snapshot is treated like a read-only licence; its status line then shows
            // 尚未驗證 and no expiry.
            val readOnly = licenseSnapshot == null || licenseSnapshot.isReadOnly()
            Text("狀態：${licenseSnapshot?.status?.label ?: "尚未驗證"}", color = Bright, fontSize = 14.sp)
            licenseSnapshot?.let {
                Text("到期時間：${formatLicenseTime(it.displayedExpiryMillis)}", color = Bright, fontSize = 14.sp)
            }
            Text(
                if (readOnly) "唯讀模式：僅能檢視，無法記錄或修改資料" else "完整功能",
                color = if (readOnly) ReadOnlyText else FullUseText,
                fontSize = 14.sp,
            )
            // The spinner row is shown only while the caller reports a licence check in progress.
            if (isCheckingLicense) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("正在驗證授權…", color = Muted, fontSize = 13.sp)
                }
            }
            licenseCheckError?.let { Text(it, color = ErrorText, fontSize = 13.sp) }
            // The button is disabled during a check, so it cannot start overlapping refreshes.
            Button(onClick = onRefreshLicense, enabled = !isCheckingLicense) { Text("重新檢查") }
            OutlinedButton(onClick = { onNavigate(AppPage.LICENSE_PURCHASE_INTRO) }) { Text("取得完整功能授權") }
        }

        PageCard("App 更新") {
            Text("目前版本：${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = Bright, fontSize = 14.sp)
            // The delegated state is copied into a local val so the null check in the when
            // smart-casts it. The when tests checking first, then a found update, then a finished
            // check with none; before any check, only the version line and button show.
            val update = availableUpdate
            when {
                isCheckingUpdate -> Text("正在檢查更新…", color = Muted, fontSize = 13.sp)
                update != null -> {
                    Text("發現新版本 ${update.version}", color = FullUseText, fontSize = 14.sp)
                    // A version already downloaded once in this run is offered again as 重新下載.
                    Button(
                        onClick = { onStartAppUpdateDownload(update) },
                        content = if (requestedAppUpdate == update) redownloadLabel else downloadUpdateNowLabel,
                    )
                }
                updateChecked -> Text("目前已是最新版本", color = Muted, fontSize = 13.sp)
            }
            // Both flags change before the coroutine starts, so the button disables at once. Each
            // finished check overwrites availableUpdate, so a later check that finds nothing
            // clears an earlier result.
            OutlinedButton(
                onClick = {
                    isCheckingUpdate = true
                    scope.launch {
                        // The coroutine belongs to rememberCoroutineScope, so leaving the page
                        // cancels a check in flight and the results below are never written.
                        availableUpdate = checkAppUpdate(context)
                        updateChecked = true
                        isCheckingUpdate = false
                    }
                },
                enabled = !isCheckingUpdate,
            ) { Text("檢查更新") }
        }

        PageCard("其他") {
            // Both links only ask the caller to switch pages.
            OutlinedButton(onClick = { onNavigate(AppPage.PRIVACY_POLICY) }, modifier = Modifier.fillMaxWidth()) { Text("隱私權政策") }
            OutlinedButton(onClick = { onNavigate(AppPage.BUG_REPORT) }, modifier = Modifier.fillMaxWidth()) { Text("問題回報") }
        }
    }
}
