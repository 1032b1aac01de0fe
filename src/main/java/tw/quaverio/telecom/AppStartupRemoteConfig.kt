/*
 * Startup config pairing an optional forced update with optional announcement text.
 */
package tw.quaverio.telecom

internal data class AppStartupRemoteConfig(val forcedUpdate: AppUpdateInfo?, val announcementToShow: String?)
