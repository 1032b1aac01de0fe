// The top-level content below would otherwise get the facade class ComposableSingletonsMainActivityKt,
// the name of the object in ComposableSingletonsMainActivityKt.kt.
@file:JvmName("ComposableSingletonsMainActivityContentKt")

package tw.quaverio.telecom

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambda singletons shared by the main activity's screens.
internal object `ComposableSingletons$MainActivityKt` {
  /**
   * One object instance holds these properties, so every read returns the same lambda until the
   * property is reassigned. Each lambda passes no arguments to a single function, so callers and
   * recompositions that share one instance all get the same content.
   */
  var announcementTitleText: @Composable () -> Unit = @Composable { AnnouncementTitleText() }

  /**
   * A RowScope lambda needs a RowScope receiver, so it fits only slots typed RowScope.() -> Unit,
   * not plain () -> Unit slots. Changing the receiver type stops compiling wherever the lambda is
   * passed to such a slot.
   */
  var announcementConfirmButtonText: @Composable RowScope.() -> Unit = @Composable
      { AnnouncementConfirmButtonText() }

  var locationPromptTitleText: @Composable () -> Unit = @Composable { LocationPromptTitleText() }

  var locationPromptText: @Composable () -> Unit = @Composable { LocationPromptText() }

  var grantLocationPermissionButtonText: @Composable RowScope.() -> Unit = @Composable
      { GrantLocationPermissionButtonText() }

  var laterButtonText: @Composable RowScope.() -> Unit = @Composable
      { LaterButtonText() }

  var notificationPromptTitleText: @Composable () -> Unit = @Composable { NotificationPromptTitleText() }

  var notificationPromptText: @Composable () -> Unit = @Composable { NotificationPromptText() }

  var allowNotificationsButtonText: @Composable RowScope.() -> Unit = @Composable
      { AllowNotificationsButtonText() }

  var notNowButtonText: @Composable RowScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.NotNowButtonText(this) }

  var appBannedText: @Composable () -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.AppBannedText() }

  var verificationFailedText: @Composable () -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.VerificationFailedText() }

  var confirmButtonText: @Composable RowScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.ConfirmButtonText(this) }

  var authExpiredText: @Composable () -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.AuthExpiredText() }

  var partialFeaturesText: @Composable () -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.PartialFeaturesText() }

  var understoodButtonText: @Composable RowScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.UnderstoodButtonText(this) }

  var getAuthButtonText: @Composable RowScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.GetAuthButtonText(this) }

  var savingDialog: @Composable () -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.SavingDialog() }

  var savingDialogContent: @Composable () -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.savingDialogContent() }

  var deleteStationDataButtonText: @Composable RowScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.DeleteStationDataButtonText(this) }

  var deleteEstimateDataButtonText: @Composable RowScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.DeleteEstimateDataButtonText(this) }

  var cancelButtonText: @Composable RowScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.CancelButtonText(this) }

  var enableNowLabel: @Composable RowScope.() -> Unit = @Composable
      { EnableNowLabel(this) }

  var closeIconText: @Composable () -> Unit = @Composable { CloseIconText() }

  var invertSelectionLabel: @Composable RowScope.() -> Unit = @Composable
      { InvertSelectionLabel(this) }

  var saveGlyphWithContentColor: @Composable () -> Unit = @Composable { SaveGlyphWithContentColor() }

  var importGlyphWithContentColor: @Composable () -> Unit = @Composable { ImportGlyphWithContentColor() }

  var statusIndicatorColumn: @Composable () -> Unit = @Composable { StatusIndicatorColumn() }

  var continuousTransferOnGlyph: @Composable () -> Unit = @Composable { ContinuousTransferOnGlyph() }

  var continuousTransferOffGlyph: @Composable () -> Unit = @Composable { ContinuousTransferOffGlyph() }

  var replayPauseGlyphWithContentColor: @Composable () -> Unit = @Composable
      { ReplayPauseGlyphWithContentColor() }

  var saveGlyphWithContentColorInPanel: @Composable () -> Unit = @Composable { SaveGlyphWithContentColorInPanel() }

  var importGlyphWithContentColorInPanel: @Composable () -> Unit = @Composable { ImportGlyphWithContentColorInPanel() }

  var rrcStatusText: @Composable () -> Unit = @Composable { RrcStatusText() }

  var saveGlyphWithContentColorThird: @Composable () -> Unit = @Composable
      { SaveGlyphWithContentColorThird() }

  var importGlyphWithContentColorThird: @Composable () -> Unit = @Composable
      { ImportGlyphWithContentColorThird() }

  /**
   * A ColumnScope lambda needs a ColumnScope receiver, so it fits only slots typed ColumnScope.()
   * -> Unit. It cannot be swapped with a RowScope or receiverless lambda of this object without
   * changing the receiver type here and at each place it is passed.
   */
  var shieldNoticeCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.shieldNoticeContent(this) }

  var localDataCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.localDataContent(this) }

  var networkCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.networkContent(this) }

  var noTrackingCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { ComposableSingletonsMainActivityKt.noTrackingContent(this) }

  var privacyPermissionsCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { privacyPermissionsContent() }

  var privacyThirdPartyServicesCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { privacyThirdPartyServicesContent() }

  var privacyDataDeletionCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { privacyDataDeletionContent() }

  /**
   * This is a RowScope lambda among the ColumnScope ones. The receiver type, not the position in
   * the object, decides which slots accept it.
   */
  var fullPrivacyPolicyButtonText: @Composable RowScope.() -> Unit = @Composable
      { privacyFullPolicyButtonContent() }

  var privacyDataCollectionCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { privacyDataCollectionContent() }

  var privacyNetworkRequestsCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { privacyNetworkRequestsContent() }

  var notCollectedDataCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { with(ComposableSingletonsMainActivityKt) { notCollectedDataBullets() } }

  var permissionsCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { with(ComposableSingletonsMainActivityKt) { phoneAndLocationPermissionBullets() } }

  var thirdPartyServicesCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { with(ComposableSingletonsMainActivityKt) { thirdPartyServicesBullets() } }

  var retentionAndSecurityCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { with(ComposableSingletonsMainActivityKt) { cloudflareAuthorizationText() } }

  var paymentCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { with(ComposableSingletonsMainActivityKt) { paymentTextBlock() } }

  var userRightsCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { with(ComposableSingletonsMainActivityKt) { userRightsBlock() } }

  var minorsAndPolicyUpdatesCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { PrivacyPolicyPublicReminder() }

  var contactCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { PrivacyPolicyContact() }

  var simplePrivacyPolicyButtonText: @Composable RowScope.() -> Unit = @Composable
      { SimplePrivacyPolicyButtonText() }

  var donationCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { DonationCardText() }

  var donationButtonText: @Composable RowScope.() -> Unit = @Composable
      { DonationButtonText() }

  var licenseFeatureComparisonCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { LicenseFeatureComparisonCardContent() }

  var sponsorNoticeCardContent: @Composable ColumnScope.() -> Unit = @Composable
      { sponsorNoticeContent() }

  var backToDeviceAndLicenseButtonText: @Composable RowScope.() -> Unit = @Composable
      { backToDeviceAndLicenseLabel() }

  var recreateOrderButtonText: @Composable RowScope.() -> Unit = @Composable { recreateOrderLabel() }

  var closeDialogButtonText: @Composable RowScope.() -> Unit = @Composable { closeDialogLabel() }

  /**
   * Each lambda is built once in this object and shared, so every caller passes the same instance on
   * every recomposition instead of allocating a new one.
   */
  @JvmField val enableNowLabelField: @Composable RowScope.() -> Unit = { EnableNowLabel(this) }
  @JvmField val closeIconTextField: @Composable () -> Unit = { CloseIconText() }
  @JvmField val invertSelectionLabelField: @Composable RowScope.() -> Unit = { InvertSelectionLabel(this) }
  @JvmField val saveGlyphWithContentColorField: @Composable () -> Unit = { SaveGlyphWithContentColor() }
  @JvmField val importGlyphWithContentColorField: @Composable () -> Unit = { ImportGlyphWithContentColor() }
  @JvmField val statusIndicatorColumnField: @Composable () -> Unit = { StatusIndicatorColumn() }
  @JvmField val continuousTransferOnGlyphField: @Composable () -> Unit = { ContinuousTransferOnGlyph() }
  @JvmField val continuousTransferOffGlyphField: @Composable () -> Unit = { ContinuousTransferOffGlyph() }
  @JvmField val replayPauseGlyphWithContentColorField: @Composable () -> Unit = { ReplayPauseGlyphWithContentColor() }
  @JvmField val saveGlyphWithContentColorInPanelField: @Composable () -> Unit = { SaveGlyphWithContentColorInPanel() }
  @JvmField val importGlyphWithContentColorInPanelField: @Composable () -> Unit = { ImportGlyphWithContentColorInPanel() }
  @JvmField val rrcStatusTextField: @Composable () -> Unit = { RrcStatusText() }
  @JvmField val saveGlyphWithContentColorThirdField: @Composable () -> Unit = { SaveGlyphWithContentColorThird() }
  @JvmField val importGlyphWithContentColorThirdField: @Composable () -> Unit = { ImportGlyphWithContentColorThird() }

  /**
   * Each lambda is kept in a val of this object, so every use gets the same instance and Compose
   * can skip the slot on recomposition when nothing else changed.
   */
  private val formWebViewCardContent: @Composable ColumnScope.() -> Unit = { formWebViewContent() }

  /**
   * RowScope receivers fit Row-scoped slots such as button content. ColumnScope ones fit column
   * slots, and the plain ones take no scope.
   */
  private val backToDeviceAndLicenseLargeButtonText: @Composable RowScope.() -> Unit = { backToDeviceAndLicenseLargeLabel() }

  private val redownloadButtonText: @Composable RowScope.() -> Unit = { redownloadLabel() }

  private val installNowButtonText: @Composable RowScope.() -> Unit = { installNowLabel() }

  private val cancelDownloadButtonText: @Composable RowScope.() -> Unit = { cancelDownloadLabel() }

  private val installLaterButtonText: @Composable RowScope.() -> Unit = { installLaterLabel() }

  private val closeButtonText: @Composable RowScope.() -> Unit = { closeLabel() }

  private val downloadUpdateNowButtonText: @Composable RowScope.() -> Unit = { downloadUpdateNowLabel() }

  private val retryButtonText: @Composable RowScope.() -> Unit = { retryLabel() }

  private val skipIntroButtonText: @Composable RowScope.() -> Unit = { skipIntroLabel() }

  private val enterMainScreenButtonText: @Composable RowScope.() -> Unit = { enterMainScreenLabel() }

  private val maskedStationNumberImageContent: @Composable ColumnScope.() -> Unit = { maskedStationNumberImage() }

  private val privacySettingsIcon: @Composable ColumnScope.() -> Unit = { PrivacySettingsIcon() }

  private val resetDefaultsLabel: @Composable RowScope.() -> Unit = { ResetDefaultsLabel() }

  private val allowSystemNotificationsLabel: @Composable RowScope.() -> Unit = { AllowSystemNotificationsLabel() }

  private val resetAllSettingsQuestion: @Composable () -> Unit = { ResetAllSettingsQuestion() }

  private val resetAllSettingsWarning: @Composable () -> Unit = { ResetAllSettingsWarning() }

  private val resetLabel: @Composable RowScope.() -> Unit = { ResetLabel() }

  private val cancelLabel: @Composable RowScope.() -> Unit = { CancelLabel() }

  private val ipAddressLabel: @Composable () -> Unit = { IpAddressLabel() }

  private val resetBoldLabel: @Composable RowScope.() -> Unit = { ResetBoldLabel() }

  private val enbCodeLabel: @Composable () -> Unit = { EnbCodeLabel() }

  private val saveBoldLabel: @Composable RowScope.() -> Unit = { SaveBoldLabel() }

  private val clearLabel: @Composable RowScope.() -> Unit = { ClearLabel() }

  private val clearAllEventsLabel: @Composable () -> Unit = { ClearAllEventsLabel() }

  private val confirmClearAllEventsQuestion: @Composable () -> Unit = { ConfirmClearAllEventsQuestion() }

  private val confirmLabel: @Composable RowScope.() -> Unit = { ConfirmLabel() }

  private val clearEventsCancelLabel: @Composable RowScope.() -> Unit = { ClearEventsCancelLabel() }

  private val clearButtonLabel: @Composable RowScope.() -> Unit = { ClearButtonLabel() }

  private val clearDatabaseCancelLabel: @Composable RowScope.() -> Unit = { ClearDatabaseCancelLabel() }

  private val cancelLabelC: @Composable RowScope.() -> Unit = { CancelLabelC() }

  /**
   * Bold title text for the announcement ("公告").
   */
  @Composable
  fun AnnouncementTitleText() {
    Text("公告", fontWeight = FontWeight.Bold)
  }

  /**
   * Confirm label. The RowScope receiver lets it be passed straight into a Row-scoped slot.
   */
  @Composable
  fun RowScope.AnnouncementConfirmButtonText() {
    Text("確定")
  }

  @Composable
  fun LocationPromptTitleText() {
    Text("等等！還差最後一步…", fontWeight = FontWeight.Bold)
  }

  /**
   * Location-permission rationale. The doubled "\n" leaves a blank line between the reason and
   * the note that cell data stays on the device. lineHeight 21.sp spaces the wrapped lines.
   */
  @Composable
  fun LocationPromptText() {
    Text(
      "需要位置權限，才能讀取基地台與訊號參數；部分裝置也會一併請求電話狀態權限以取得行動網路資訊。\n" +
          "\n" +
          "請放心：所有基地台資料都只在您的裝置上處理，我們不會蒐集或上傳您的位置資訊。", lineHeight = 21.sp
    )
  }

  /**
   * Label for granting location permission.
   */
  @Composable
  fun RowScope.GrantLocationPermissionButtonText() {
    Text("授予位置權限")
  }

  /**
   * Label for postponing the request ("later").
   */
  @Composable
  fun RowScope.LaterButtonText() {
    Text("稍後再說")
  }

  @Composable
  fun NotificationPromptTitleText() {
    Text("開啟通知提醒", fontWeight = FontWeight.Bold)
  }

  /**
   * Notification-permission rationale. It says nearby, special or distant cell alerts, and their
   * sounds, arrive only once the permission is granted.
   */
  @Composable
  fun NotificationPromptText() {
    Text(
      "若您會使用附近基地台、特殊站台或較遠站台提醒，請授予通知權限，才能正常收到通知與音效。",
      lineHeight = 21.sp,
    )
  }

  @Composable
  fun RowScope.AllowNotificationsButtonText() {
    Text("允許通知")
  }
}

// Privacy policy card: permissions the app requests and what each one is used for.
internal val privacyPermissionsContent: @Composable ColumnScope.() -> Unit = {
    PrivacyPolicyBullet("電話：讀取行動網路與基地台資訊；不會用來撥打電話或讀取通話內容。")
    PrivacyPolicyBullet("位置：取得基地台相關資訊、記錄軌跡與協助推估站台位置；資料只留在本機。")
    PrivacyPolicyBullet("通知：顯示 App 狀態、提醒及前景服務通知，不用於廣告。")
    PrivacyPolicyBullet("檔案選擇器：由你選擇要匯入或匯出的檔案。App 不要求傳統的全面儲存空間讀寫權限。")
    Text(
        text = "你可以隨時在 Android 系統設定撤回權限；對應功能就會停止使用。",
        fontSize = 12.sp, lineHeight = 18.sp, color = Muted
    )
}

// Privacy policy card: third-party services the app connects to.
internal val privacyThirdPartyServicesContent: @Composable ColumnScope.() -> Unit = {
    PrivacyPolicyBullet("GitHub Pages：版本、服務狀態與 CA／EN-DC 公開資料。")
    PrivacyPolicyBullet("Cloudflare Workers／D1：建立、保存與核對 App 授權及付款訂單狀態。")
    PrivacyPolicyBullet("jsDelivr：下載裝置型號資料，協助顯示與辨識手機名稱。")
    PrivacyPolicyBullet("OpenStreetMap：提供地圖底圖圖磚。")
    PrivacyPolicyBullet("綠界科技及 TWQR 合作支付機構：你主動購買授權時的付款處理。")
    Text(
        text = "這些服務在正常網路運作下可能保有 IP 位址、請求時間及存取紀錄，並依各自的隱私權政策處理。",
        fontSize = 12.sp, lineHeight = 18.sp, color = Muted
    )
}

// Privacy policy card: how users can remove their data.
internal val privacyDataDeletionContent: @Composable ColumnScope.() -> Unit = {
    PrivacyPolicyBullet("用 App 內功能刪除資料，或清除 App 資料／解除安裝來移除本機紀錄。")
    PrivacyPolicyBullet("匯出的檔案由你決定保存、分享或刪除；請自行保護匯出檔。")
    PrivacyPolicyBullet("不使用地圖、付款或其他連網功能時，這些服務不會因該功能而收到請求。")
}

// Label of the button that opens the full privacy policy.
internal val privacyFullPolicyButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "檢視完整版隱私權政策", fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// Privacy policy card: data kept on the device versus data sent to provide features.
internal val privacyDataCollectionContent: @Composable ColumnScope.() -> Unit = {
    Text(text = "僅在手機本機處理及保存", fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold, color = Bright
    )
    PrivacyPolicyBullet("基地台與訊號資料：TAC、eNB、PCI、Cell／Sector、TA、Band、Bandwidth、EARFCN、RSRP、RSRQ、SINR 與其衍生結果。PLMN 除了下列的數據 SIM 回報外，也只用於本機畫面與紀錄。")
    PrivacyPolicyBullet("目前位置、GPS 軌跡、地圖視圖、站台位置推估、站台資料庫、事件／觀測紀錄、設定，以及匯入／匯出檔案內容。")
    Text(
        text = "這些資料儲存在 App 的本機空間。你可透過 App 內功能、清除 App 資料或解除安裝來移除；自行匯出的檔案由你決定如何保存與分享。",
        fontSize = 12.sp, lineHeight = 18.sp, color = Muted
    )
    Text(text = "為提供功能而傳送的資料", fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold, color = Bright
    )
    PrivacyPolicyBullet("授權與序號驗證：App 序號、裝置製造商與型號、Android API、App 版本名稱與版本代碼。")
    PrivacyPolicyBullet("取得電話權限且目前有行動網路服務時，另傳送目前註冊的數據 SIM PLMN（5 至 6 位數字）。首次取得有效 PLMN 後回報，之後成功回報滿 72 小時且 App 再次連線時更新；沒有有效 PLMN 就不回報。它只供後台辨識使用地區與電信商，不影響授權或其他功能。")
    PrivacyPolicyBullet("購買完整功能授權：App 序號、訂單編號、金額、訂單與付款結果；不會傳送基地台、訊號、GPS 軌跡或本機資料庫。")
    PrivacyPolicyBullet("手機 CA／EN-DC 組合：裝置型號與 Android 版本只在手機本機用來比對下載的組合資料，不會回傳查詢結果或訊號資料。")
    PrivacyPolicyBullet("App 版本與服務狀態：App 版本及必要的連線請求資訊。")
    Text(
        text = "上述資料不會用於廣告、行銷、跨 App／跨網站行為檔案，也不會出售或出租。",
        fontSize = 12.sp, lineHeight = 18.sp, color = Muted
    )
}

// Privacy policy card: what external services may see in ordinary network requests.
internal val privacyNetworkRequestsContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "連線到外部服務時，服務提供者在正常網路與安全紀錄中可能取得 IP 位址、請求時間、使用者代理／裝置技術資訊、請求網址，以及錯誤或存取紀錄。除本政策已說明的 PLMN 回報外，App 不會把基地台參數、訊號、GPS 軌跡或本機資料庫附加到這些請求。",
        fontSize = 13.sp, lineHeight = 19.sp, color = Bright
    )
}

/**
 * Typed as a RowScope lambda so it can be passed directly as row-scoped content, such as a
 * button's content slot.
 */
internal val SimplePrivacyPolicyButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "返回簡明版隱私權政策",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

internal val PrivacyPolicyPublicReminder: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "本 App 並非以未成年人為主要對象，也不會故意蒐集未成年人的個人資料。未成年人使用前，建議由法定代理人先閱讀本政策。",
        color = Bright,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
    Text(
        text = "功能、資料處理方式或適用法令有重大變動時，我們會更新本政策，並在 App 內、官方發布頁面或其他適當位置公告新的生效日期。",
        color = Muted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}

internal val PrivacyPolicyContact: @Composable ColumnScope.() -> Unit = {
    PrivacyPolicyBullet("開發者名稱：範例開發團隊")
    PrivacyPolicyBullet("聯絡電子郵件：contact@studio.example")
    Text(
        text = "可用於詢問隱私權政策、行使個人資料權利、請求刪除資料或通報安全問題。",
        color = Muted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}

internal val DonationCardText: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Text(
            text = buildAnnotatedString {
                append("一天只要 ")
                // The amount renders at 28.sp inside text whose base size is 19.sp, so it stands
                // out from the words around it.
                withStyle(SpanStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold)) {
                    // The backslash keeps the dollar sign literal, so the text shows "NT$1".
                    append("NT\$1")
                }
                // The leading newline puts the sponsor line on a second line, and lineHeight 31.sp
                // spaces both lines.
                append("\n贊助範例開發團隊一起讓 App 更完善")
            },
            color = Color(0xFFD3FFE2),
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 31.sp
        )
        Text(
            text = "感謝您的支持！",
            color = Color(0xFFB8D9C4),
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * The backslash keeps the dollar sign literal, so the button reads "NT$30".
 */
internal val DonationButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "贊助 NT\$30 以取得 30 天完整功能授權",
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val LicenseFeatureComparisonCardContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(1.dp)) {
        LicenseFeatureComparisonHeader()
        // The first three rows are marked for both trial and paid; every row after them is paid
        // only.
        LicenseFeatureComparisonRow("基地台即時資訊與 SIM 切換", trial = true, paid = true)
        LicenseFeatureComparisonRow("頻譜、Debug 與裝置資訊查閱", trial = true, paid = true)
        LicenseFeatureComparisonRow("基地台資料庫與既有資料瀏覽", trial = true, paid = true)
        LicenseFeatureComparisonRow("通知與提示音設定", trial = false, paid = true)
        LicenseFeatureComparisonRow("RRC 保持連線、連續速率測試", trial = false, paid = true)
        LicenseFeatureComparisonRow("地圖定位、基地台估算與回放", trial = false, paid = true)
        LicenseFeatureComparisonRow("事件頁面與即時資料更新", trial = false, paid = true)
        LicenseFeatureComparisonRow("資料庫新增、編輯、匯入與匯出", trial = false, paid = true)
        // The last row passes its fourth argument explicitly
        LicenseFeatureComparisonRow("全部 App 設定調整", trial = false, paid = true, false)
    }
}

/**
 * The ColumnScope receiver limits this to Column content. fillMaxSize takes all the space the
 * column offers, and ContentScale.Fit keeps the drawable's aspect ratio inside that area after the
 * 2 dp inset.
 */
@Composable
internal fun ColumnScope.PrivacySettingsIcon() {
    // Screen readers announce contentDescription for this image, so it must stay a readable label.
    Image(
        painter = painterResource(R.drawable.intro_p2_2_1),
        contentDescription = "隱私設定",
        modifier = Modifier
            .fillMaxSize()
            .padding(2.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * The RowScope receiver means these labels only compile inside Row content, such as a Button's
 * content lambda.
 */
@Composable
internal fun RowScope.ResetDefaultsLabel() {
    Text(text = "重設預設值", fontSize = 13.sp)
}

@Composable
internal fun RowScope.AllowSystemNotificationsLabel() {
    Text(text = "允許系統通知")
}

@Composable
internal fun ResetAllSettingsQuestion() {
    Text(text = "重設所有設定？")
}

@Composable
internal fun ResetAllSettingsWarning() {
    Text(text = "這會將所有設定恢復為預設值，且無法復原。")
}

@Composable
internal fun RowScope.ResetLabel() {
    Text(text = "重設")
}

@Composable
internal fun RowScope.CancelLabel() {
    Text(text = "取消")
}

@Composable
internal fun IpAddressLabel() {
    Text(text = "IP 位址")
}

@Composable
internal fun RowScope.ResetBoldLabel() {
    Text(text = "重設", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun EnbCodeLabel() {
    Text(text = "eNB 號碼")
}

@Composable
internal fun RowScope.SaveBoldLabel() {
    Text(text = "儲存", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun RowScope.ClearLabel() {
    Text(text = "清除", fontSize = 13.sp)
}

@Composable
internal fun ClearAllEventsLabel() {
    Text(text = "清除所有事件記錄")
}

@Composable
internal fun ConfirmClearAllEventsQuestion() {
    Text(text = "確定清除所有事件記錄？")
}

@Composable
internal fun RowScope.ConfirmLabel() {
    // Color takes ARGB here, so the leading FF makes the text fully opaque and 818F completes the
    // RGB value.
    Text(text = "確定", color = Color(0xFFFF818F))
}

@Composable
internal fun RowScope.ClearEventsCancelLabel() {
    Text(text = "取消")
}

@Composable
internal fun RowScope.ClearButtonLabel() {
    Text(text = "清除", fontSize = 13.sp)
}

@Composable
internal fun RowScope.ClearDatabaseCancelLabel() {
    Text(text = "取消")
}

@Composable
internal fun RowScope.CancelLabelC() {
    Text(text = "取消")
}
