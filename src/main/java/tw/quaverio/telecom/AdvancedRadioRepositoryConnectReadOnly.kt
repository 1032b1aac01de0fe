/*
 * Opens read-only channels through a fresh bridge on the IO dispatcher. It keeps that bridge and
 * marks the state connected only if the result says ok and Shizuku is ready. A thrown error or any
 * other failure goes to lost().
 */
package tw.quaverio.telecom

import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject
import rikka.shizuku.Shizuku

internal suspend fun AdvancedRadioRepository.connectReadOnlyAttempt(
    attempt: Long,
    startGeneration: Long,
) {
    val adapter = ShizukuRegistryBridge()
    val result: JSONObject? = runCatching {
        withContext(Dispatchers.IO) { connectReadOnlyChannels(adapter) }
    }.getOrNull()
    // A newer attempt, a generation change or disabling during the IO call makes this result
    // stale, so it is dropped.
    if (attempt != connectionAttempt || startGeneration != generation || !_state.value.enabled) return
    binding = false
    // Shizuku must be running as the ADB shell user (uid 2000) with permission granted.
    val ready = runCatching {
        Shizuku.pingBinder() &&
            Shizuku.getUid() == 2000 &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)
    if (result?.optBoolean("ok") == true && ready) {
        bridge = adapter
        _state.update { it.copy(connected = true, readOnly = true, status = "已連接 Shizuku（ADB／唯讀相容模式）") }
    } else lost(
        result?.optString("error")?.ifBlank { null }
            ?: "相容連接未成功；請重新啟動 Shizuku 後再試",
    )
}
