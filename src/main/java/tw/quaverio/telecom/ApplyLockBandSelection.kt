/*
 * Validates a requested LTE band or EARFCN lock against the device's band catalog and the bridge's
 * connection state, then sends it to the modem. Before anything changes, it saves the prior band
 * mask, selection and, for the EARFCN primary path, the network mode into prefs, once per
 * subscription. It then records the new choice, marks the lock as awaiting verification and sends
 * one of three bridge commands. It polls the readback until it matches the request. The lockSent
 * flag tells the catch block whether a command may have reached the modem and a restore is needed.
 */
package tw.quaverio.telecom

import android.os.Build
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun AdvancedRadioRepository.applyLockBandSelection(
    bands: Set<Int>,
    earfcn: Int?,
    subId: Int,
    homePlmn: String?,
) {
    // This is set only just before the first radio-changing call, so failures during validation or
    // backup never trigger a restore.
    var lockSent = false
    try {
        val supportedBands = LteDeviceBandCatalog.bands(
            Build.MANUFACTURER,
            Build.MODEL,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SKU else null,
        )
        // An empty set, or any band outside the device catalog, is rejected before any state is
        // touched.
        require(bands.isNotEmpty() && bands.all { it in supportedBands }) {
            "請選取已確認支援的 LTE 頻段"
        }
        // An EARFCN is accepted only when its downlink band equals the whole selection; for
        // example, bands {3, 7} with any EARFCN fail because a one-element set cannot equal a
        // two-element set.
        require(earfcn == null || bands == setOf(EutraBandLookup.bandForDownlinkEarfcn(earfcn))) {
            "請輸入一個有效且手機支援的 LTE 下行 EARFCN"
        }
        check(_state.value.enabled && _state.value.connected) { "Shizuku 尚未連接" }
        check(!_state.value.readOnly) { "唯讀相容模式無法套用鎖頻" }
        val service = checkNotNull(bridge) { "Shizuku 尚未連接" }
        val before = JSONObject(service.inspectSelection(subId))
        check(before.optBoolean("ok")) { before.optString("error") }
        // Otherwise, an EARFCN request goes through setLteEarfcn instead.
        val useSamsungEarfcnPath = earfcn != null && samsungPrimarySupported()
        if (useSamsungEarfcnPath) {
            requireNotNull(homePlmn) { "無法確認此 SIM 的 PLMN，未變更設定" }
            require(Regex("[0-9]{5,6}").matches(homePlmn)) { "無法確認此 SIM 的 PLMN，未變更設定" }
            // The backup is written only once per subscription, so repeated locks keep the
            // original network selection rather than an earlier lock's.
            if (!prefs.contains("network_mode_backup_$subId")) {
                val mode = before.getInt("networkMode")
                val plmn = before.optString("manualPlmn")
                // Only mode 1, or mode 2 with a 5–6 digit PLMN, is accepted for backup; any other
                // state aborts before the radio is changed.
                val backupReady = mode == 1 ||
                    (mode == 2 && Regex("[0-9]{5,6}").matches(plmn))
                check(backupReady) { "無法備份原電信網路選擇" }
                check(
                    prefs.edit()
                        .putInt("network_mode_backup_$subId", mode)
                        .putString("network_plmn_backup_$subId", plmn)
                        .commit(),
                ) { "無法儲存原電信網路選擇" }
            }
        }
        // The same once-only rule applies to the allowed-band mask and selection array, which the
        // restore path later reads back.
        if (!prefs.contains("backup_$subId")) {
            val saved = prefs.edit()
                .putLong("backup_$subId", before.getLong("allowed"))
                .putString("selection_backup_$subId", before.getJSONArray("selection").toString())
                .commit()
            check(saved) { "無法儲存還原設定" }
        }
        // Clearing the primary registration flags first ensures a new lock never inherits an
        // earlier registration result.
        val saved = prefs.edit().putString("bands_$subId", bands.sorted().joinToString(","))
            .remove("primary_registered_$subId")
            .remove("primary_plmn_$subId")
            .apply {
                if (useSamsungEarfcnPath) putString("primary_plmn_$subId", homePlmn)
            }
        if (earfcn == null) saved.remove("earfcn_$subId") else saved.putInt("earfcn_$subId", earfcn)
        check(saved.commit()) { "無法儲存選取頻段／頻點" }
        _state.update { current ->
            val locks = current.locks.toMutableMap()
            locks[subId] = LteLockState(
                bands = bands,
                earfcn = earfcn,
                awaitingVerification = true,
                message = "等待設定與連線驗證",
            )
            current.copy(locks = locks)
        }
        lockSent = true
        // A plain band or EARFCN lock first restores any network selection left backed up by an
        // earlier primary-path lock.
        if (!useSamsungEarfcnPath && prefs.contains("network_mode_backup_$subId")) {
            restoreNetworkSelection(service, subId)
        }
        val response = if (useSamsungEarfcnPath) {
            service.setSamsungLtePrimary(subId, checkNotNull(earfcn), checkNotNull(homePlmn))
        } else if (earfcn == null) {
            service.setLteBands(subId, bands.sorted().toIntArray())
        } else {
            service.setLteEarfcn(subId, earfcn)
        }
        val json = JSONObject(response)
        if (useSamsungEarfcnPath) {
            check(json.optBoolean("ok") && json.optBoolean("primaryRegistration")) {
                json.optString("error", "主頻點註冊流程未完成")
            }
            check(
                prefs.edit().putBoolean("primary_registered_$subId", true).commit(),
            ) { "無法儲存主頻點註冊結果" }
        }
        // The local function captures earfcn, which is always non-null whenever the primary path
        // was chosen.
        fun matchesExpectation(readback: JSONObject): Boolean =
            if (useSamsungEarfcnPath) {
                samsungSelectionMatches(readback, subId, bands, checkNotNull(earfcn))
            } else {
                selectionMatches(readback, bands, earfcn)
            }

        var readback = json
        // Without an acknowledgement, only the immediate response is checked; otherwise, the worst
        // case is four 750 ms waits.
        if (json.optBoolean("acknowledged")) {
            // Poll the modem up to four times until the readback matches the requested lock.
            var attempts = 0
            while (attempts < 4 && !matchesExpectation(readback)) {
                delay(750)
                readback = JSONObject(service.inspectSelection(subId))
                attempts++
            }
        }
        Log.i("TelecomRadio", "Band selection readback for SIM $subId: $readback")
        // A mismatch throws here, and because lockSent is already true, the catch block attempts a
        // restore.
        check(matchesExpectation(readback)) {
            readback.optString(
                "error",
                if (earfcn == null) {
                    "modem 回讀與指定頻段不符，未確認鎖定"
                } else {
                    "手機未保留 EARFCN $earfcn 限制，未確認鎖頻點"
                },
            )
        }
        _state.update { current ->
            val locks = current.locks.mapValues { (id, lock) ->
                if (id == subId) lock.copy(awaitingVerification = true, message = "等待實際連線確認…") else lock
            }
            // The bands.single() call holds because the EARFCN check above allows exactly one band
            // whenever an EARFCN is set.
            current.copy(
                operationMessage = if (useSamsungEarfcnPath) {
                    "已送出 B${bands.single()} + EARFCN $earfcn 並重新註冊。等待主載波 P 實測；CA 次載波不受此頻點限制。可返回基地台查看。"
                } else {
                    "設定已回讀；等待兩次實際連線確認。可返回基地台查看。"
                },
                locks = locks,
            )
        }
    } catch (exception: Exception) {
        // Short-circuiting skips restore when nothing was sent, and the message reports one of
        // three outcomes.
        val restored = lockSent && restore(subId)
        _state.update {
            it.copy(
                operationMessage = "鎖頻未成功：${exception.message?.take(180)}。${
                    if (!lockSent) {
                        "未送出新的鎖頻指令。"
                    } else if (restored) {
                        "已恢復自動選頻／原網路模式。"
                    } else {
                        "尚未完整還原，請保持 Shizuku 連接並按解除。"
                    }
                }",
            )
        }
    }
}
