/*
 * Entry activity: it starts a fresh UI session only on first creation, calls the activation-time
 * and serial-number helpers on every creation, then sets up dark edge-to-edge bars and shows the
 * Compose app bound to the shared view model.
 */
package tw.quaverio.telecom

import android.graphics.Color
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null saved state means the activity is being recreated, for example after
        // rotation, so the existing session is kept.
        val isRecreate = savedInstanceState != null
        if (!isRecreate) viewModel.beginFreshUiSession()
        recordFirstActivationTime(this)
        ensureAppSerialNumber(this)
        enableEdgeToEdge(SystemBarStyle.dark(Color.rgb(7, 11, 24)))
        // 螢幕圖示列（時間、訊號、電量）走深色畫面，需淺色圖示
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            false
        setContent { QuaverioTelecomApp(viewModel) }
    }
}
