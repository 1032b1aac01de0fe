package tw.quaverio.telecom

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app under Robolectric, not a test: MainActivity through its real start path, left running for
 * `-Dapp.seconds` (default 20) with the main looper idling, then the texts on screen are printed and the window is
 * saved as target/app-start.png. Its name does not end in Test, so the normal test run leaves it out; the README
 * section "Start the app" gives the command (with the stand-ins of stubs/).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {

    private fun collectTexts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach { collectTexts(it, out) }
    }

    @Test
    fun start() {
        // The RRC ping goes to the stand-in on this machine, never to the default 8.8.8.8.
        AppSettingsRepository(ApplicationProvider.getApplicationContext())
            .update { it.copy(useCustomRrcPingAddress = true, customRrcPingAddress = "127.0.0.1") }
        // Every Compose root (the activity's and any dialog's), in the order they are made.
        val roots = mutableListOf<ViewRootForTest>()
        ViewRootForTest.onViewCreatedCallback = { roots += it }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val mainLooper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + Integer.getInteger("app.seconds", 20) * 1000L
        while (System.currentTimeMillis() < end) {
            mainLooper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        mainLooper.idle()

        val shown = roots.filter { it.view.isAttachedToWindow }
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        decor.draw(canvas)
        // Dialog windows lie over the activity's window at their place on the screen.
        for (root in shown) {
            val window = root.view.rootView
            if (window === decor) continue
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val out = File("target/app-start.png").absoluteFile
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

        for ((i, root) in shown.withIndex()) {
            val texts = mutableListOf<String>()
            collectTexts(root.semanticsOwner.unmergedRootSemanticsNode, texts)
            println("screen texts (window ${i + 1} of ${shown.size}): $texts")
        }
        println("screenshot ${bmp.width}x${bmp.height}: $out")
    }
}
