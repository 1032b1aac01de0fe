/*
 * Fetches a plain-text flag file of "key: value" lines and compares its version with the installed
 * "0.9.5" (code 297). checkAtStartup uses a 3-second timeout and returns a forced update only when
 * the flag asks for one. It shows each announcement once, keeping the last one seen in
 * SharedPreferences. checkNow stores the fetched version and link, and falls back to that stored
 * pair when the fetch fails. Both go through fetchFlag, and every update they return has a
 * parseable version and an https download link.
 */
package tw.quaverio.telecom

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object AppUpdateRepository {
    private const val FLAG_URL: String =
        "https://flags.example/Telecom/SpectrumInfo466_v1/aztapp_flag.txt"
    private const val PREFERENCES: String = "app_update"
    private const val LAST_CHECKED_AT: String = "last_checked_at"
    private const val REMOTE_VERSION: String = "remote_version"
    private const val DOWNLOAD_URL: String = "download_url"
    private const val LAST_ANNOUNCEMENT: String = "last_announcement"
    /**
     * Startup waits at most 3000 ms, while checkNow uses fetchFlag's default of 8000 ms.
     */
    private const val STARTUP_FLAG_TIMEOUT_MILLIS: Int = 3000
    private const val LOG_TAG: String = "SampleAppUpdate"

    /**
     * [openConnection] opens the flag URL; a caller (a test) may pass its own transport.
     */
    internal fun checkAtStartup(
        context: Context,
        openConnection: (URL) -> HttpURLConnection = ::openFlagConnection,
    ): AppStartupRemoteConfig? {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Any network, HTTP or parse failure is logged and turns into null, so startup goes on
        // without remote config.
        return runCatching {
            val remoteFlag = fetchFlag(
                timeoutMillis = STARTUP_FLAG_TIMEOUT_MILLIS,
                cacheBust = System.currentTimeMillis(),
                openConnection = openConnection,
            )
            // The previous announcement must be read before it is overwritten, because the check
            // below compares against the old value. It is stored even when blank or "0".
            val lastAnnouncement = preferences.getString(LAST_ANNOUNCEMENT, null)
            preferences.edit()
                .putString(LAST_ANNOUNCEMENT, remoteFlag.announcement)
                .apply()
            // Installed version name and code are "0.9.5" and 297.
            val updateInfo = if (remoteFlag.forceUpdate) {
                // Requires a parseable version, an https link and a newer version; otherwise no
                // forced update.
                remoteFlag.updateInfoOrNull()
                    ?.takeIf { isNewerVersion(it.version, "0.9.5", 297) }
            } else {
                null
            }
            // Blank or "0" means no announcement. A value equal to the stored one has already been
            // shown.
            val announcement = remoteFlag.announcement
                .takeIf { it.isNotBlank() && it != "0" && it != lastAnnouncement }
            AppStartupRemoteConfig(
                forcedUpdate = updateInfo,
                announcementToShow = announcement
            )
        }.onFailure { error ->
            Log.w(LOG_TAG, "Unable to fetch startup update flag", error)
        }.getOrNull()
    }

    fun checkNow(
        context: Context,
        now: Long = System.currentTimeMillis(),
        openConnection: (URL) -> HttpURLConnection = ::openFlagConnection,
    ): AppUpdateInfo? {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Read before the fetch, so the fallback uses values from the last successful check.
        val cachedUpdate = cachedUpdate(preferences)
        // requiredUpdateInfo throws on a bad version or a non-https link, so such a flag takes the
        // failure path and nothing is stored.
        return runCatching { fetchFlag(cacheBust = now, openConnection = openConnection).requiredUpdateInfo() }.fold(
            onSuccess = { remoteUpdate ->
                val hasUpdate = isNewerVersion(remoteUpdate.version, "0.9.5", 297)
                preferences.edit()
                    .putLong(LAST_CHECKED_AT, now)
                    .putString(REMOTE_VERSION, remoteUpdate.version)
                    .putString(DOWNLOAD_URL, remoteUpdate.downloadUrl)
                    .apply()
                if (hasUpdate) {
                    remoteUpdate
                } else {
                    null
                }
            },
            onFailure = { error ->
                Log.w(LOG_TAG, "Unable to fetch current update flag", error)
                cachedUpdate?.takeIf { update ->
                    isNewerVersion(update.version, "0.9.5", 297)
                }
            },
        )
    }

    private fun cachedUpdate(preferences: SharedPreferences): AppUpdateInfo? {
        val update = AppUpdateInfo(
            version = preferences.getString(REMOTE_VERSION, null)?.trim().orEmpty(),
            downloadUrl = preferences.getString(DOWNLOAD_URL, null)?.trim().orEmpty(),
        )
        // Returns null when nothing is stored yet, because the empty strings fail these checks.
        if (update.version.isBlank() || !isSafeDownloadUrl(update.downloadUrl)) return null
        return update
    }

    private fun fetchFlag(
        timeoutMillis: Int = 8000,
        cacheBust: Long = System.currentTimeMillis(),
        openConnection: (URL) -> HttpURLConnection,
    ): RemoteAppFlag {
        // With cacheBust 42 the request is "...aztapp_flag.txt?cacheBust=42", a fresh URL on each
        // call.
        val requestUrl = "$FLAG_URL?cacheBust=$cacheBust"
        val connection = openConnection(URL(requestUrl))
        connection.requestMethod = "GET"
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.useCaches = false
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("Accept", "text/plain")
        connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
        connection.setRequestProperty("Pragma", "no-cache")
        connection.setRequestProperty("User-Agent", "SampleTelecom/0.9.5")

        try {
            // A non-2xx status throws IllegalStateException, and finally still disconnects.
            if (connection.responseCode !in 200..299) {
                error("更新資訊暫時無法使用")
            }

            // Each "key: value" line becomes an entry with a lower-cased key.
            val values = connection.inputStream.bufferedReader().use { reader ->
                reader.lineSequence()
                    .mapNotNull { line ->
                        val separator = line.indexOf(':')
                        if (separator <= 0) {
                            null
                        } else {
                            line.substring(0, separator).trim().lowercase(Locale.ROOT) to
                                line.substring(separator + 1).trim()
                        }
                    }
                    .toMap()
            }
            return RemoteAppFlag(
                version = values["version"].orEmpty(),
                downloadUrl = values["dllink"].orEmpty(),
                forceUpdate = values["forceupdate"].orEmpty() == "1",
                announcement = values["announcement"].orEmpty(),
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun openFlagConnection(url: URL): HttpURLConnection = url.openConnection() as HttpURLConnection

    private fun RemoteAppFlag.updateInfoOrNull(): AppUpdateInfo? {
        return AppUpdateInfo(
            version = version,
            downloadUrl = downloadUrl,
        ).takeIf { candidate ->
            candidate.version.versionInfo() != null && isSafeDownloadUrl(candidate.downloadUrl)
        }
    }

    private fun RemoteAppFlag.requiredUpdateInfo(): AppUpdateInfo {
        return updateInfoOrNull() ?: error("更新資訊格式錯誤")
    }

    /**
     * A malformed URL throws inside runCatching and yields false; only the https scheme passes.
     */
    private fun isSafeDownloadUrl(value: String): Boolean =
        runCatching { URL(value).protocol.equals("https", ignoreCase = true) }
            .getOrDefault(false)

    private data class RemoteAppFlag(
        val version: String,
        val downloadUrl: String,
        val forceUpdate: Boolean,
        val announcement: String,
    )

    private fun isNewerVersion(
        candidate: String,
        installedName: String,
        installedCode: Int,
    ): Boolean {
        val candidateVersion = candidate.versionInfo() ?: return false
        val installedVersion = installedName.versionInfo() ?: return false
        val parts = candidateVersion.nameParts
        val installedParts = installedVersion.nameParts

        // The shorter list is padded with zeros, so "1.0" equals "1.0.0", and "0.10" beats "0.9.5"
        // because 10 > 9.
        for (index in 0 until maxOf(parts.size, installedParts.size)) {
            val remotePart = parts.getOrElse(index) { 0 }
            val installedPart = installedParts.getOrElse(index) { 0 }
            if (remotePart != installedPart) return remotePart > installedPart
        }

        // When the names are equal, the candidate is newer only if it carries a code above 297.
        // "0.9.5 (298)" is newer; plain "0.9.5" is not.
        return candidateVersion.versionCode?.let { it > installedCode } == true
    }

    // Accepts forms like "v1.2.3" or "1.2 (45)".
    private fun String.versionInfo(): VersionInfo? {
        // Group 1 is the dotted number. Group 2 is the optional parenthesized code.
        val match = Regex("""^\s*[vV]?(\d+(?:\.\d+)*)\s*(?:\(\s*(\d+)\s*\))?\s*$""")
            .matchEntire(this)
            ?: return null
        val nameParts = match.groupValues[1]
            .split('.')
            .map { it.toIntOrNull() ?: return null }
        // With no "(n)", group 2 is empty and versionCode is null.
        val versionCode = match.groupValues[2].takeIf { it.isNotBlank() }?.toIntOrNull()
        return VersionInfo(nameParts, versionCode)
    }

    private data class VersionInfo(
        val nameParts: List<Int>,
        val versionCode: Int?,
    )
}
