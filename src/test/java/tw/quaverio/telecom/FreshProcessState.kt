package tw.quaverio.telecom

import androidx.lifecycle.ViewModelProvider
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
    }
}
