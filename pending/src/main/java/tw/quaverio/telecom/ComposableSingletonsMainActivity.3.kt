package tw.quaverio.telecom

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content blocks of the privacy notice card and of the privacy policy cards.
internal object ComposableSingletonsMainActivityKt {
    /**
     * Kept as properties of an object so every card reuses the same lambda instances. The
     * ColumnScope receiver means each block can only be invoked inside a Column-like scope.
     */
    val shieldNoticeContent: @Composable ColumnScope.() -> Unit = {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // With the 16dp padding, the 34dp glyph and the 13dp gap, the text column starts 63dp
            // from the card's leading edge.
            ShieldMenuGlyph(Color(0xFF81E0C2), Modifier.size(34.dp))
            Spacer(Modifier.width(13.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = "先說重點：資料主要留在你的手機", color = Color(0xFFB9F5DE), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(text = "基地台資料、訊號數值、GPS 軌跡與站台資料庫都在本機處理，不會被上傳成資料庫。", color = Bright, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
    }
    val localDataContent: @Composable ColumnScope.() -> Unit = {
        PrivacyPolicyBullet("基地台與訊號資料：PLMN、TAC、eNB、PCI、Cell／Sector、TA、頻段、頻寬、EARFCN、RSRP、RSRQ、SINR 等。")
        PrivacyPolicyBullet("目前位置、GPS 軌跡、地圖視圖，以及依觀測資料推估的站台位置。")
        PrivacyPolicyBullet("你建立、匯入或編輯的站台資料庫、事件／觀測紀錄與個人設定。")
        Text(text = "這些資料儲存在 App 的本機空間；清除 App 資料或解除安裝即可移除。", color = Muted, fontSize = 12.sp, lineHeight = 18.sp)
    }
    /**
     * The lead Text and the bullets are emitted straight into the caller's column, so the caller's
     * arrangement sets the spacing between them.
     */
    val networkContent: @Composable ColumnScope.() -> Unit = {
        Text(text = "只有在提供授權、更新、裝置相容性、地圖或付款功能時，App 才會連網。", color = Muted, fontSize = 13.sp, lineHeight = 19.sp)
        PrivacyPolicyBullet("授權：App 序號、裝置製造商與型號、Android API、App 版本；符合回報條件時，也會帶上目前使用數據 SIM 的 PLMN，以核對授權與後台電信商資訊。")
        PrivacyPolicyBullet("CA／EN-DC：App 下載公開組合資料後，在手機本機比對你的裝置型號；不會把基地台或訊號資料回傳。")
        PrivacyPolicyBullet("地圖底圖：會向 OpenStreetMap 請求目前畫面需要的圖磚。圖磚座標可能反映你正在看的地圖區域，但不會附帶原始 GPS 軌跡或站台資料庫。")
        PrivacyPolicyBullet("付款：只有你主動選擇購買授權時，才會在系統瀏覽器開啟綠界的信用卡或 TWQR 付款頁。完整卡號及支付帳戶憑證不會進入本 App。")
    }
    val noTrackingContent: @Composable ColumnScope.() -> Unit = {
        PrivacyPolicyBullet("不會上傳基地台參數、訊號量測值、GPS 位置、GPS 軌跡、站台位置推估結果或你的站台資料庫。")
        PrivacyPolicyBullet("不會讀取或上傳聯絡人、簡訊、通話內容、相片、影片、麥克風錄音或相機影像。")
        PrivacyPolicyBullet("沒有廣告追蹤、跨 App 追蹤或第三方分析追蹤 SDK，也不會出售你的資料。")
    }
}
