package tw.quaverio.telecom

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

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
