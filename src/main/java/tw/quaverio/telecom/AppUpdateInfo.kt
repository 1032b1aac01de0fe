/*
 * Pairs an available update's version string with its download URL.
 */
package tw.quaverio.telecom

data class AppUpdateInfo(val version: String, val downloadUrl: String)
