package tw.quaverio.telecom

import androidx.compose.ui.graphics.Color

/**
 * Holds the text and colours for one offer on the purchase page.
 */
internal data class LicensePurchaseOffer(
    val title: String,
    val buttonLabel: String,
    val containerColor: Color,
    val titleColor: Color,
    val buttonColor: Color
)
