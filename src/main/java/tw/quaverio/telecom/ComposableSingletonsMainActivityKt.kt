/*
 * Supplies fixed, stateless Compose pieces for one screen's dialogs and privacy pages. Short
 * button labels take a RowScope parameter so they fit a button's row content slot. Bold titles and
 * wrapped body texts describe licence states. The saving dialog is an AppDialogSurface filled by a
 * lambda stored in a field. Privacy blocks are either ColumnScope lambda values, passed whole as a
 * card's content, or ColumnScope extension functions, called inside a column the caller already
 * has.
 */
package tw.quaverio.telecom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ComposableSingletons holder for the MainActivity.kt file.
// It holds the composable lambda contents used by the dialogs and text buttons of that
// screen: the button labels, the warning texts and the saving progress dialog.
internal object ComposableSingletonsMainActivityKt {
    /**
     * The RowScope parameter gives this label the same shape as a button's row content, so it can
     * be placed straight into that slot.
     */
    @Composable
    fun NotNowButtonText(scope: RowScope) {
        Text("現在不要")
    }

    /**
     * Titles in this object are bold at the default size, and their paired body texts set
     * lineHeight 21.sp so long wrapped paragraphs get even line spacing.
     */
    @Composable
    fun AppBannedText() {
        Text(
            text = "App 已禁止使用",
            fontWeight = FontWeight.Bold
        )
    }

    @Composable
    fun VerificationFailedText() {
        Text(
            text = "偵測到您的App版本或授權可能不是經由正規管道取得，因此無法再繼續使用。若有任何問題，請洽客服信箱: support@telecom-app.example。",
            lineHeight = 21.sp
        )
    }

    /**
     * A plain confirm label with the same RowScope shape as the other button labels.
     */
    @Composable
    fun ConfirmButtonText(scope: RowScope) {
        Text("確定")
    }

    /**
     * A bold title for the expired-licence state, styled like the banned title.
     */
    @Composable
    fun AuthExpiredText() {
        Text(
            text = "App 授權已到期",
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The body lists the features that stop working and points to the licence page, using the same
     * 21.sp line spacing as the other warning bodies.
     */
    @Composable
    fun PartialFeaturesText() {
        Text(
            text = "部分設定及功能（地圖、事件、站台資料庫更新等）將無法使用。請至「裝置與授權」頁面查看，並可透過「低至NT$ 1／天」的小額贊助或填寫回饋表單繼續取得完整功能授權，感謝您對「星橋」電信App的支持！",
            lineHeight = 21.sp
        )
    }

    @Composable
    fun UnderstoodButtonText(scope: RowScope) {
        Text("我知道了")
    }

    @Composable
    fun GetAuthButtonText(scope: RowScope) {
        Text("取得授權")
    }

    /**
     * Passes the stored savingDialogContent lambda, so every call reuses one lambda instance, and
     * stretches the surface to the full available width.
     */
    @Composable
    fun SavingDialog() {
        AppDialogSurface(
            modifier = Modifier.fillMaxWidth(),
            content = savingDialogContent
        )
    }

    /**
     * A centred column holds the spinner, title and subtitle inside 26 dp horizontal and 24 dp
     * vertical padding.
     */
    internal val savingDialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(
                horizontal = 26.dp,
                vertical = 24.dp
            ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is given, so the indicator spins indefinitely until the caller
            // stops showing the dialog; it takes the dialog border colour.
            CircularProgressIndicator(
                color = DialogBorderColor,
                strokeWidth = 3.dp
            )
            // The 18 dp gap here and the 8 dp gap below keep the title closer to its subtitle than
            // to the spinner.
            Spacer(Modifier.height(18.dp))
            Text(
                text = "正在儲存回放專案",
                color = Bright,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            // horizontalAlignment centres only the Text box, so textAlign Center is what centres
            // each wrapped line; alpha 0.78 dims Bright so this line reads as secondary to the
            // title.
            Text(
                text = "正在彙整資料並寫入檔案，請勿關閉 App。",
                color = Bright.copy(alpha = 0.78f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
        }
    }

    /**
     * The two delete-option labels use 14.sp SemiBold, a style of their own rather than the
     * default label style.
     */
    @Composable
    fun DeleteStationDataButtonText(scope: RowScope) {
        Text(
            text = "刪除單筆基地台資料",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    @Composable
    fun DeleteEstimateDataButtonText(scope: RowScope) {
        Text(
            text = "僅刪除定位推估資料",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * A plain cancel label with the same RowScope shape as the other button labels.
     */
    @Composable
    fun CancelButtonText(scope: RowScope) {
        Text("取消")
    }

    // Content blocks of the privacy notice card and of the privacy policy cards.
    val shieldNoticeContent: @Composable ColumnScope.() -> Unit = {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The glyph is tinted mint and fixed at 34 dp; the Row's vertical centring lines it up
            // against the two-line text column beside it.
            ShieldMenuGlyph(Color(0xFF81E0C2), Modifier.size(34.dp))
            Spacer(Modifier.width(13.dp))
            // spacedBy puts 4 dp between the heading and the body without separate Spacers.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = "先說重點：資料主要留在你的手機", color = Color(0xFFB9F5DE), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(text = "基地台資料、訊號數值、GPS 軌跡與站台資料庫都在本機處理，不會被上傳成資料庫。", color = Bright, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
    }
    /**
     * The bullets come first and the muted note last, because a ColumnScope lambda lays its
     * children out in call order.
     */
    val localDataContent: @Composable ColumnScope.() -> Unit = {
        PrivacyPolicyBullet("基地台與訊號資料：PLMN、TAC、eNB、PCI、Cell／Sector、TA、頻段、頻寬、EARFCN、RSRP、RSRQ、SINR 等。")
        PrivacyPolicyBullet("目前位置、GPS 軌跡、地圖視圖，以及依觀測資料推估的站台位置。")
        PrivacyPolicyBullet("你建立、匯入或編輯的站台資料庫、事件／觀測紀錄與個人設定。")
        Text(text = "這些資料儲存在 App 的本機空間；清除 App 資料或解除安裝即可移除。", color = Muted, fontSize = 12.sp, lineHeight = 18.sp)
    }
    /**
     * This block opens with a muted lead-in and then one bullet for each kind of network use.
     */
    val networkContent: @Composable ColumnScope.() -> Unit = {
        Text(text = "只有在提供授權、更新、裝置相容性、地圖或付款功能時，App 才會連網。", color = Muted, fontSize = 13.sp, lineHeight = 19.sp)
        PrivacyPolicyBullet("授權：App 序號、裝置製造商與型號、Android API、App 版本；符合回報條件時，也會帶上目前使用數據 SIM 的 PLMN，以核對授權與後台電信商資訊。")
        PrivacyPolicyBullet("CA／EN-DC：App 下載公開組合資料後，在手機本機比對你的裝置型號；不會把基地台或訊號資料回傳。")
        PrivacyPolicyBullet("地圖底圖：會向 OpenStreetMap 請求目前畫面需要的圖磚。圖磚座標可能反映你正在看的地圖區域，但不會附帶原始 GPS 軌跡或站台資料庫。")
        PrivacyPolicyBullet("付款：只有你主動選擇購買授權時，才會在系統瀏覽器開啟綠界的信用卡或 TWQR 付款頁。完整卡號及支付帳戶憑證不會進入本 App。")
    }
    /**
     * This block holds bullets only, with no footnote.
     */
    val noTrackingContent: @Composable ColumnScope.() -> Unit = {
        PrivacyPolicyBullet("不會上傳基地台參數、訊號量測值、GPS 位置、GPS 軌跡、站台位置推估結果或你的站台資料庫。")
        PrivacyPolicyBullet("不會讀取或上傳聯絡人、簡訊、通話內容、相片、影片、麥克風錄音或相機影像。")
        PrivacyPolicyBullet("沒有廣告追蹤、跨 App 追蹤或第三方分析追蹤 SDK，也不會出售你的資料。")
    }

    // Content blocks of the privacy policy cards. PrivacyPolicyBullet, Muted and Bright come from
    // AppUiComponents.kt.
    @Composable
    fun ColumnScope.notCollectedDataBullets() {
        // As an extension on ColumnScope, this runs inside the caller's column, so its bullets
        // stack directly under whatever the caller placed before it.
        PrivacyPolicyBullet("基地台參數、訊號量測值、站台資料庫、站台位置推估、GPS 位置或 GPS 軌跡。")
        PrivacyPolicyBullet("聯絡人、簡訊、通話內容與紀錄、相片、影片、麥克風錄音、相機影像或檔案內容。")
        PrivacyPolicyBullet("帳號密碼、完整信用卡號或其他付款卡資料。")
        PrivacyPolicyBullet("廣告識別碼、跨 App 追蹤資料或廣告／行銷分析用的使用行為資料。")
        Text(
            text = "本 App 未整合廣告或第三方分析追蹤 SDK。",
            color = Muted,
            fontSize = 12.sp,
        )
    }

    /**
     * The phone and location bullets end with a muted note on managing permissions in system
     * settings.
     */
    @Composable
    fun ColumnScope.phoneAndLocationPermissionBullets() {
        PrivacyPolicyBullet("電話：讀取手機狀態與基地台資訊；不用於撥打電話、讀取通話內容或聯絡人。")
        PrivacyPolicyBullet("精確／粗略位置：取得基地台相關資訊、顯示位置、記錄 GPS 軌跡與站台位置推估；位置與軌跡只在本機處理。持續紀錄時會使用 Android 前景服務並顯示系統通知。")
        PrivacyPolicyBullet("通知：顯示 App 狀態、提醒與前景服務通知；不用於廣告推播。")
        PrivacyPolicyBullet("檔案選擇器：由你選擇匯入或匯出的檔案；App 不要求傳統廣泛的外部儲存空間讀寫權限。")
        PrivacyPolicyBullet("網際網路／網路狀態：執行授權、更新、資料下載與地圖圖磚功能；不會上傳其他本機量測與紀錄。")
        Text(
            text = "你可以在 Android 系統設定管理權限。拒絕權限不會影響不依賴該權限的功能，但對應功能將無法使用。",
            color = Muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }

    @Composable
    fun ColumnScope.thirdPartyServicesBullets() {
        // Each bullet names one outside service and what it provides; the muted closing note
        // covers all of them together.
        PrivacyPolicyBullet("GitHub／GitHub Pages：提供 App 版本旗標、服務／公告頁面與 CA／EN-DC 組合資料；比對在裝置本機完成。")
        PrivacyPolicyBullet("Cloudflare Workers／D1：保存、建立及核對 App 授權、付款訂單與符合條件的數據 SIM PLMN。")
        PrivacyPolicyBullet("綠界科技（ECPay）及 TWQR 合作支付機構：處理信用卡或 TWQR 付款頁與付款結果。完整付款卡資料及支付帳戶憑證由支付服務處理，本 App、Cloudflare Worker 與 D1 不會取得或保存。")
        PrivacyPolicyBullet("jsDelivr：提供裝置型號資料，協助辨識裝置名稱。")
        PrivacyPolicyBullet("OpenStreetMap 圖磚服務：提供地圖底圖。圖磚座標可反映正在瀏覽的地圖區域，但不會收到原始 GPS 軌跡或站台資料庫。")
        Text(
            text = "這些服務可能在臺灣以外處理連線與技術紀錄，並依各自的條款及隱私權政策處理。",
            color = Muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }

    @Composable
    fun ColumnScope.cloudflareAuthorizationText() {
        // Across these blocks, main text uses Bright at 13.sp with 19.sp lines, and supporting
        // notes use Muted at 12.sp with 18.sp lines.
        Text(
            text = "Cloudflare 授權服務只在提供授權、處理爭議、資安防護及履行法令義務所需期間保存授權資料；不再需要時，將依適用法令與作業流程刪除或去識別化。",
            color = Bright,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        Text(
            text = "本機資料儲存在 Android 的 App 私有空間，傳輸使用 HTTPS。不過任何網路傳輸或儲存方式都無法保證絕對安全，請妥善保護裝置與匯出檔。",
            color = Muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }

    @Composable
    fun ColumnScope.paymentTextBlock() {
        // The first paragraph explains how an order is created and tied to the app serial, and the
        // muted second paragraph gives when a licence is or isn't granted.
        Text(
            text = "App 可提供購買 30 天完整功能授權。系統瀏覽器會開啟綠界信用卡或 TWQR 付款頁；Cloudflare Worker 會建立一次性訂單並自動綁定目前 App 序號，不必在付款備註手動輸入序號。",
            color = Bright,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        Text(
            text = "綠界回傳付款結果後，Worker 驗證成功才會延長對應序號的授權。付款未完成、回呼驗證失敗或訂單資料不符時，App 不會授權。",
            color = Muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }

    @Composable
    fun ColumnScope.userRightsBlock() {
        // A paragraph, two bullets and a muted closing note render in this order, so any
        // reordering changes what the user reads.
        Text(
            text = "依適用個人資料保護法令，你可請求查詢、閱覽、複製、補充或更正、停止蒐集／處理／利用或刪除我們保有的個人資料。",
            color = Bright,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
        PrivacyPolicyBullet("可在 App 內刪除紀錄，或清除 App 資料／解除安裝來刪除本機資料。")
        PrivacyPolicyBullet("可撤回 Android 權限，或不使用需要網路、外部地圖或授權驗證的功能；這可能影響更新、授權核對或對應功能。")
        Text(
            text = "若要行使與授權服務資料相關的權利，請使用下列聯絡方式；我們可能會合理確認身分與請求範圍，以保護資料安全。",
            color = Muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}
