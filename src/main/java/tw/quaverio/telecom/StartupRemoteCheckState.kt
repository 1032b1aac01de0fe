/*
 * Tracks whether the startup remote check is finished and holds an optional config, defaulting to
 * unfinished with no config.
 */
package tw.quaverio.telecom

internal data class StartupRemoteCheckState(
    val isFinished: Boolean = false,
    val config: AppStartupRemoteConfig? = null,
)
