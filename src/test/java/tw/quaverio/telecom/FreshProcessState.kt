package tw.quaverio.telecom

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Runs before every Robolectric test (listed in META-INF/services). A process of the app has one
 * Application; here each test has its own, so the process-wide objects that keep the first one they
 * were given are forgotten, and each test starts with its own preferences, database and event log.
 */
class FreshProcessState : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        listOf(
            ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
            NetworkEventStore::class.java to "repositoryInstance",
            StationDatabaseStore::class.java to "instance",
            AdvancedRadioRepository::class.java to "instance",
        ).forEach { (owner, name) -> owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        reviveComposeMainDispatcher()
    }

    /**
     * Compose's AndroidUiDispatcher.Main lives as long as the JVM, and Compose applies snapshot changes
     * through it. A dispatch it had posted when a test ended is dropped with that test's looper queue and
     * frame callbacks, yet its "scheduled" flags stay set: it would never post again, and no later test's
     * Compose would get idle. Such a dispatch is run here, as the looper and choreographer would have.
     */
    private fun reviveComposeMainDispatcher() {
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        if (!(field("Main\$delegate").get(null) as Lazy<*>).isInitialized()) return
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        if (field("scheduledTrampolineDispatch").getBoolean(dispatcher) || field("scheduledFrameDispatch").getBoolean(dispatcher)) {
            (field("dispatchCallback").get(dispatcher) as Choreographer.FrameCallback).doFrame(System.nanoTime())
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { field(it).setBoolean(dispatcher, false) }
        }
    }
}
