/*
 * Models each phase of an update APK download as a closed set of states that a when can match
 * exhaustively.
 */
package tw.quaverio.telecom

import java.io.File

sealed interface AppUpdateDownloadState {
    data object Idle : AppUpdateDownloadState
    /**
     * Progress is carried as raw byte counts.
     */
    data class Downloading(val downloadedBytes: Long, val totalBytes: Long) : AppUpdateDownloadState
    data class Ready(val apk: File) : AppUpdateDownloadState
    data class Failed(val message: String) : AppUpdateDownloadState
}
