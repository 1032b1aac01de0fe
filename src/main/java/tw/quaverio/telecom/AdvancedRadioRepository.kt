/*
 * Connects through Shizuku, in ADB shell mode, to a user service that reads modem channel reports
 * and applies or restores LTE band and EARFCN locks for each subscription. One process-wide
 * instance from get keeps all observable state in a single StateFlow and keeps the enable flags
 * and per-SIM lock backups in SharedPreferences. At startup it rebuilds lock entries from the
 * saved "backup_" keys. A generation counter and an attempt counter let it ignore late callbacks,
 * timeouts and reads that outlive a connection; a bind that stays pending for ten seconds switches
 * to a read-only path. decorate attaches modem channels to snapshots and needs two matching scans
 * before a lock counts as verified, while applyLock and unlock run one at a time under a mutex
 * with the state marked busy.
 */
package tw.quaverio.telecom

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import rikka.shizuku.Shizuku

/**
 * The constructor is private, so callers get the shared instance through get in the companion
 * object.
 */
class AdvancedRadioRepository private constructor(private val context: Context) {
    /**
     * Holds "enabled" and "raw" plus per-subscription keys with a numeric suffix, such as
     * "backup_", "bands_", "earfcn_", "selection_backup_" and the network and primary backups that
     * restore reads and removes.
     */
    internal val prefs = context.getSharedPreferences("advanced_radio", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the polling loop or the
     * other launched operations.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val main = Handler(Looper.getMainLooper())
    private val mutationMutex = Mutex()
    /**
     * Each "backup_<n>" key with a numeric suffix becomes a lock for subscription n, and its bands
     * come from the comma list with non-numbers dropped, so "3,7,x" gives {3, 7}. The EARFCN stays
     * null unless its key exists, and every rebuilt lock starts unverified.
     */
    internal val _state = MutableStateFlow(
        AdvancedRadioState(
            enabled = prefs.getBoolean("enabled", false),
            rawEnabled = prefs.getBoolean("raw", false),
            locks = prefs.all.keys
                .filter { it.startsWith("backup_") }
                .mapNotNull { key ->
                    key.removePrefix("backup_").toIntOrNull()?.let { sub ->
                        sub to LteLockState(
                            bands = prefs.getString("bands_$sub", "").orEmpty()
                                .split(',')
                                .mapNotNull(String::toIntOrNull)
                                .toSet(),
                            earfcn = if (prefs.contains("earfcn_$sub")) prefs.getInt("earfcn_$sub", -1) else null,
                            message = "有未解除的設定；重新連接後檢查或解除",
                        )
                    }
                }
                .toMap(),
        ),
    )
    val state: StateFlow<AdvancedRadioState> = _state.asStateFlow()

    /**
     * Written on the main thread and read from the IO dispatcher in decorate and restore.
     */
    @Volatile
    internal var bridge: IRadioBridge? = null
    /**
     * Incremented by every lost call; decorate and the bind timeout compare a captured value with
     * it to drop work that spans a lost connection.
     */
    @Volatile
    internal var generation = 0L
    /**
     * True while a bind or a read-only attempt is in flight, which makes refreshConnection return
     * early instead of binding twice.
     */
    internal var binding = false
    /**
     * Incremented by every attempt, disconnect and lost, so a scheduled timeout only acts on the
     * attempt it was created for.
     */
    internal var connectionAttempt = 0L
    /**
     * Set when the user is sent to the Shizuku manager; refreshConnection then asks for permission
     * once and clears it.
     */
    private var requestOnResume = false
    /**
     * Once set by the bind timeout, service callbacks are ignored and refreshConnection goes to
     * connectReadOnly until retryConnection clears it.
     */
    private var preferReadOnly = false
    /**
     * The same args object is passed to bind and unbind. Because daemon is false, the service is
     * not kept running after the app unbinds.
     */
    private val serviceArgs = Shizuku.UserServiceArgs(ComponentName(context, RadioUserService::class.java))
        .daemon(false)
        .processNameSuffix("radio_shell")
        .tag("quaverio_radio_shell")
        .debuggable(false)
        .version(297)
    private val connection = object : ServiceConnection {
        // If the feature was disabled while the bind was pending, the new binder is dropped and
        // the service is unbound instead of being kept.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            if (preferReadOnly) return
            binding = false
            if (!_state.value.enabled) {
                disconnect()
                return
            }
            bridge = IRadioBridge.Stub.asInterface(binder)
            _state.update { it.copy(connected = true, readOnly = false, status = "已連接 Shizuku（ADB / 非 Root）") }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            if (!preferReadOnly) lost("Shizuku 服務已中斷；原始資料暫不可用")
        }

        override fun onBindingDied(name: ComponentName) {
            if (!preferReadOnly) lost("Shizuku 連線已失效，請重新連接")
        }
    }
    /**
     * Each listener posts to the main handler, so connection fields and refreshes run on the main
     * thread.
     */
    private val binderReceived = Shizuku.OnBinderReceivedListener { main.post(::refreshConnection) }
    private val binderDead = Shizuku.OnBinderDeadListener { main.post { lost("Shizuku 已停止；請重新啟動") } }
    /**
     * Only results for this repository's request code are handled; a grant triggers an immediate
     * connection attempt.
     */
    private val permissionResult = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
        if (requestCode == PERMISSION_REQUEST) {
            main.post {
                requestOnResume = false
                if (grantResult == PackageManager.PERMISSION_GRANTED) refreshConnection()
                else _state.update { it.copy(status = "尚未授權；請在 Shizuku 允許愛蓁電信") }
            }
        }
    }

    init {
        // Runs every three seconds for the lifetime of the scope, retrying the connection and
        // expiring stale verifications.
        scope.launch {
            while (isActive) {
                delay(3_000)
                refreshConnection()
                _state.update { old ->
                    old.copy(
                        locks = old.locks.mapValues { (_, lock) ->
                            if (lock.verified && SystemClock.elapsedRealtime() - lock.checkedAt > 12_000) {
                                lock.copy(
                                    verified = false,
                                    awaitingVerification = false,
                                    observations = 0,
                                    message = "驗證已過期，等待新的連線回報",
                                )
                            } else lock
                        },
                    )
                }
            }
        }
        // Posted so registration runs on the main thread; the sticky receiver is called at once if
        // a binder is already available.
        main.post {
            Shizuku.addBinderReceivedListenerSticky(binderReceived)
            Shizuku.addBinderDeadListener(binderDead)
            Shizuku.addRequestPermissionResultListener(permissionResult)
            refreshConnection()
        }
    }

    /**
     * The result depends only on the manufacturer, model and SDK level, so it is fixed for the
     * life of the process.
     */
    internal fun samsungPrimarySupported(): Boolean =
        supportsSamsungPrimarySelection(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)

    /**
     * Returns false unless the device passes samsungPrimarySupported and the report is ok;
     * otherwise compares the allowed mask, scan entries, network mode and manual PLMN with the
     * saved primary PLMN and registration flag for this subscription.
     */
    internal fun samsungSelectionMatches(json: JSONObject, subId: Int, bands: Set<Int>, earfcn: Int): Boolean {
        if (!samsungPrimarySupported() || !json.optBoolean("ok")) return false
        val entries = json.optJSONArray("selection") ?: return false
        return matchesSamsungPrimarySelection(
            json.optLong("allowed"),
            scanEntries(entries),
            bands,
            earfcn,
            json.optInt("networkMode", -1),
            json.optString("manualPlmn"),
            prefs.getString("primary_plmn_$subId", "").orEmpty(),
            prefs.getBoolean("primary_registered_$subId", false),
        )
    }

    /**
     * Checks in order that the feature is enabled, the SDK is 30 or higher, the Shizuku binder
     * answers, it is not pre-v11, permission is granted and the uid is the shell. Each failure
     * goes through lost, which also bumps the generation.
     */
    fun refreshConnection() {
        if (!_state.value.enabled) return
        if (Build.VERSION.SDK_INT < 30) return lost("此進階功能需要 Android 11 以上")
        try {
            if (!Shizuku.pingBinder()) return lost("請在 Shizuku 啟動服務，再返回此頁")
            if (Shizuku.isPreV11()) return lost("請更新 Shizuku")
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                lost("等待 Shizuku 授權")
                // The prompt appears only once after the user visits the manager, and not when
                // Shizuku says a rationale should be shown.
                if (requestOnResume && !Shizuku.shouldShowRequestPermissionRationale()) {
                    requestOnResume = false
                    Shizuku.requestPermission(PERMISSION_REQUEST)
                }
                return
            }
            // 2000 is the shell (ADB) uid.
            if (Shizuku.getUid() != 2000) {
                return lost("此功能使用非 Root 的 ADB 模式，請以無線偵錯啟動 Shizuku")
            }
            // An alive bridge or an in-flight bind means there is nothing to do.
            if (bridge?.asBinder()?.isBinderAlive == true || binding) return
            if (preferReadOnly) return connectReadOnly()
            binding = true
            val attempt = ++connectionAttempt
            val startGeneration = generation
            _state.update { it.copy(status = "正在連接 Shizuku…") }
            Shizuku.bindUserService(serviceArgs, connection)
            // If attempt 5 was scheduled and a disconnect has since raised the counter to 6, or
            // lost has changed the generation, this does nothing; otherwise the bind is abandoned
            // and the read-only path is used from then on.
            main.postDelayed({
                if (binding && connectionAttempt == attempt && generation == startGeneration) {
                    preferReadOnly = true
                    disconnect()
                    connectReadOnly()
                }
            }, 10_000)
        } catch (e: Exception) {
            // Only the exception class name is shown in the status.
            lost("無法連接：${e.javaClass.simpleName}")
        }
    }

    /**
     * Uses the same binding flag and counters as a normal bind and passes the captured attempt
     * number and generation to connectReadOnlyAttempt.
     */
    private fun connectReadOnly() {
        if (binding || !_state.value.enabled) return
        binding = true
        val attempt = ++connectionAttempt
        val startGeneration = generation
        _state.update { it.copy(status = "正在嘗試唯讀相容連接…") }
        scope.launch {
            connectReadOnlyAttempt(attempt, startGeneration)
        }
    }

    /**
     * Unbinds, marks every lock unconfirmed through lost and clears the read-only preference, so a
     * full bind is tried again.
     */
    fun retryConnection() {
        disconnect()
        lost("正在重新連接 Shizuku…")
        preferReadOnly = false
        refreshConnection()
    }

    /**
     * The flag is persisted before the manager opens, so the next refresh after the user returns
     * can request permission.
     */
    fun enableAndOpenManager() {
        prefs.edit().putBoolean("enabled", true).apply()
        _state.update { it.copy(enabled = true) }
        requestOnResume = true
        openManager()
    }

    fun openManager() {
        requestOnResume = true
        // Falls back to the Shizuku download page when the manager app is not installed.
        val intent = context.packageManager.getLaunchIntentForPackage("moe.shizuku.privileged.api")
            ?: Intent(Intent.ACTION_VIEW, Uri.parse("https://shizuku.rikka.app/download/"))
        // NEW_TASK is needed because the stored context is the application context, not an
        // activity.
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { _state.update { state -> state.copy(status = "無法開啟 Shizuku，請手動開啟並授權") } }
    }

    /**
     * Saved lock backups are kept, because disabling does not reset the modem, and the status says
     * so when locks exist.
     */
    fun disable() {
        prefs.edit().putBoolean("enabled", false).apply()
        _state.update { it.copy(enabled = false) }
        disconnect()
        lost(if (_state.value.locks.isEmpty()) "Shizuku 已停用" else "Shizuku 已停用；頻段設定不會自動解除，請重新連接後解除")
    }

    fun setRawEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("raw", enabled).apply()
        _state.update { it.copy(rawEnabled = enabled) }
    }

    /**
     * Bumping the attempt cancels any pending timeout. The generation and state are left
     * unchanged, so callers that need the state updated also call lost.
     */
    private fun disconnect() {
        connectionAttempt++
        runCatching { Shizuku.unbindUserService(serviceArgs, connection, true) }
        bridge = null
        binding = false
    }

    /**
     * Keeps the enabled flag but resets the connection, bumps both counters and marks every lock
     * as needing confirmation.
     */
    internal fun lost(message: String) {
        bridge = null
        binding = false
        generation++
        connectionAttempt++
        _state.update {
            it.copy(
                connected = false,
                readOnly = false,
                status = message,
                locks = it.locks.mapValues { (_, lock) ->
                    lock.copy(
                        verified = false,
                        awaitingVerification = false,
                        observations = 0,
                        message = "連線中斷，鎖頻狀態待確認",
                    )
                },
            )
        }
    }

    /**
     * Always returns the snapshot tagged with subId, and returns early when raw mode is off and
     * this SIM has no lock.
     */
    internal suspend fun decorate(snapshot: NetworkSnapshot, subId: Int): NetworkSnapshot = withContext(Dispatchers.IO) {
        val current = _state.value
        val fixedSnapshot = snapshot.copy(radioSubscriptionId = subId)
        if (!current.rawEnabled && !current.locks.containsKey(subId)) return@withContext fixedSnapshot

        val myGeneration = generation
        val service = bridge
        var directModemChannels: List<ModemChannel> = emptyList()
        var rawStatus: String

        // No read happens without a connection, in airplane mode or without service; the lock for
        // this SIM is marked unconfirmed.
        if (!current.enabled || !current.connected || service == null || snapshot.isAirplaneModeOn || !snapshot.isInService) {
            rawStatus = if (!current.enabled || !current.connected || service == null) {
                "Shizuku 未連接；目前不顯示推測載波"
            } else if (snapshot.isAirplaneModeOn) {
                "飛航模式已開啟，暫無載波回報"
            } else {
                "目前無行動網路服務，暫無載波回報"
            }
            invalidateLock(subId, "目前無行動網路連線，鎖頻狀態待確認")
        } else {
            try {
                val report = JSONObject(service.readChannels(subId))
                // In read-only mode any error becomes ReadOnlyRadioException, and otherwise the
                // "UnsupportedOperationException:" prefix picks its own exception, so each case
                // reaches its own catch below.
                if (!report.optBoolean("ok")) {
                    val error = report.optString("error", "資料讀取失敗")
                    when {
                        current.readOnly -> throw ReadOnlyRadioException(error)
                        error.startsWith("UnsupportedOperationException:") -> throw UnsupportedOperationException(error)
                        else -> throw IllegalStateException(error)
                    }
                }
                // A report for another subscription is rejected.
                if (report.getInt("subId") != subId) {
                    error("SIM 已變更")
                }
                // With a report stamped at 10000 ms, reading at 12500 ms gives 2500 and passes; at
                // 16000 ms it gives 6000 and fails, and a negative age also fails.
                val ageMs = SystemClock.elapsedRealtime() - report.getLong("elapsed")
                if (ageMs !in 0..5_000) error("資料已過期")
                val physical = report.getString("physical")
                val channels = ModemChannelParser.parse(physical)
                directModemChannels = channels
                rawStatus = if (channels.isEmpty()) {
                    "系統未回報目前載波；不補入推測資料"
                } else {
                    "Shizuku 實際回報：${channels.size} 個載波"
                }
                // Verification is skipped while an apply or unlock is running, so readings taken
                // during a change are not counted.
                if (!_state.value.busy && _state.value.locks.containsKey(subId)) {
                    if (current.readOnly) {
                        invalidateLock(subId, "唯讀相容模式無法驗證或解除鎖頻；請修復 Shizuku 服務後重新連接")
                    } else {
                        verifyLock(
                            service = service,
                            subId = subId,
                            channels = fixedSnapshot.resolveDirectModemChannels(directModemChannels),
                        )
                    }
                }
            } catch (error: ReadOnlyRadioException) {
                rawStatus = error.message ?: "唯讀相容模式無法讀取此 SIM"
                invalidateLock(subId, "唯讀相容模式無法驗證鎖頻")
            } catch (error: UnsupportedOperationException) {
                rawStatus = "Shizuku 已連接，但此 Android／韌體未提供本版支援的原始載波介面；可關閉原始模式使用一般讀取"
                invalidateLock(subId, "此韌體無法提供載波驗證，未確認鎖定")
            } catch (error: Exception) {
                Log.w("QuaverioRadio", "Unable to read direct modem data for SIM $subId", error)
                rawStatus = "暫時無法取得此 SIM 的載波回報；請重新連接 Shizuku"
                invalidateLock(subId, "無法讀取目前連線，鎖頻狀態待確認")
            }
        }
        // If the connection changed during the read, the channels are discarded. Without a
        // connection at the start nothing was read, and the not-connected status stands.
        val currentStatus = if (generation == myGeneration && (_state.value.connected || !current.connected)) {
            rawStatus
        } else {
            directModemChannels = emptyList()
            "Shizuku 連線已中斷；不補入推測資料"
        }

        // Channels are attached only when raw mode is still on at the end; lock verification above
        // used them either way.
        if (_state.value.rawEnabled) {
            fixedSnapshot.withDirectModemChannels(
                channels = directModemChannels,
                message = currentStatus,
            )
        } else {
            fixedSnapshot
        }
    }

    /**
     * Changes only the given SIM and does nothing if that SIM has no lock.
     */
    private fun invalidateLock(subId: Int, message: String) {
        _state.update {
            it.copy(
                locks = it.locks.mapValues { (sim, lock) ->
                    if (sim == subId) {
                        lock.copy(
                            verified = false,
                            awaitingVerification = false,
                            observations = 0,
                            message = message,
                        )
                    } else {
                        lock
                    }
                },
            )
        }
    }

    /**
     * Generic path: compares the allowed mask and scan entries with the requested bands and
     * optional EARFCN.
     */
    internal fun selectionMatches(
        json: JSONObject,
        bands: Set<Int>,
        earfcn: Int? = null,
    ): Boolean {
        if (!json.optBoolean("ok")) return false
        val entries = json.optJSONArray("selection") ?: return false
        return matchesLteBandSelection(json.optLong("allowed"), scanEntries(entries), bands, earfcn)
    }

    /**
     * Throws a JSONException if an entry lacks ran, bands or channels; the callers in decorate and
     * restore catch it.
     */
    private fun scanEntries(entries: JSONArray): List<RadioScanEntry> =
        (0 until entries.length()).map { index ->
            val entry = entries.getJSONObject(index)
            fun values(name: String): Set<Int> {
                val array = entry.getJSONArray(name)
                return (0 until array.length()).map(array::getInt).toSet()
            }
            RadioScanEntry(
                ran = entry.getInt("ran"),
                bands = values("bands"),
                channels = values("channels"),
            )
        }

    // Order-insensitive "ran:bands:channels" keys for comparing selections.
    private fun JSONArray.normalizedSelection(): Set<String> =
        (0 until length()).map { index ->
            val entry = getJSONObject(index)
            fun values(name: String): String {
                val array = entry.getJSONArray(name)
                return (0 until array.length()).map(array::getInt).sorted().joinToString(",")
            }
            "${entry.getInt("ran")}:${values("bands")}:${values("channels")}"
        }.toSet()

    /**
     * Reads the modem's selection and updates the lock's observation count; it runs only from
     * decorate, inside its try block.
     */
    private fun verifyLock(service: IRadioBridge, subId: Int, channels: List<ModemChannel>) {
        val target = _state.value.locks[subId] ?: return
        val json = JSONObject(service.inspectSelection(subId))
        // The primary-carrier check is used only when an EARFCN is set and the device is
        // supported; otherwise the selection and the observed channels must both match.
        val useSamsungPrimary = target.earfcn != null && samsungPrimarySupported()
        val primaryElapsed = json.optLong("primaryElapsed", 0L)
        // On the primary path the reported primary EARFCN and PLMN must match the target and saved
        // values, and the primary report must be at most five seconds old.
        val verifiedThisScan = when {
            useSamsungPrimary ->
                samsungSelectionMatches(json, subId, target.bands, checkNotNull(target.earfcn)) &&
                    json.optInt("primaryEarfcn", -1) == target.earfcn &&
                    json.optString("primaryPlmn") == prefs.getString("primary_plmn_$subId", "") &&
                    primaryElapsed > 0 &&
                    SystemClock.elapsedRealtime() - primaryElapsed in 0..5_000
            selectionMatches(json, target.bands, target.earfcn) &&
                isObservedLteLockValid(channels, target.bands, target.earfcn) ->
                true
            else -> false
        }
        // The scan result is dropped if the lock was removed or changed while reading, or if an
        // operation became busy.
        _state.update { current ->
            val latest = current.locks[subId]
            if (latest == null || latest.bands != target.bands || latest.earfcn != target.earfcn || current.busy) return@update current
            // The first matching scan gives 1 and stays pending, and the second gives 2 and is
            // verified; a miss resets to 0. On the primary path a report no newer than the last
            // accepted one leaves the count unchanged, so one report is counted once.
            val observations = when {
                !verifiedThisScan -> 0
                useSamsungPrimary && primaryElapsed <= latest.primaryElapsed -> latest.observations
                else -> latest.observations + 1
            }
            val verified = observations >= 2
            val pending = verifiedThisScan && observations < 2
            val checkedAt = SystemClock.elapsedRealtime()
            // A primary timestamp is kept only after a matching primary-path scan; otherwise it is
            // stored as 0.
            val acceptedPrimaryElapsed = if (verifiedThisScan && useSamsungPrimary) primaryElapsed else 0L
            current.copy(
                locks = current.locks + (
                    subId to latest.copy(
                        verified = verified,
                        awaitingVerification = pending,
                        observations = observations,
                        checkedAt = checkedAt,
                        primaryElapsed = acceptedPrimaryElapsed,
                        message = when {
                            verified && useSamsungPrimary ->
                                "主載波 P 目前符合 EARFCN ${target.earfcn}；手機未回讀頻點限制，CA 次載波可使用其他頻點"
                            verified ->
                                "已確認設定回讀及目前 LTE 連線符合${target.earfcn?.let { " EARFCN $it（主載波 P）" } ?: "選取頻段"}"
                            useSamsungPrimary && !verifiedThisScan ->
                                "主載波尚未符合 EARFCN ${target.earfcn}，未確認鎖定；可按解除恢復"
                            verifiedThisScan -> "正在確認連線…"
                            else -> "設定或連線尚未符合，未確認鎖定；可按解除恢復"
                        },
                    )
                    ),
            )
        }
    }

    /**
     * The mutex keeps applyLock and unlock from overlapping, and busy stops decorate from
     * verifying while the change is applied on the IO dispatcher.
     */
    fun applyLock(
        subId: Int,
        bands: Set<Int>,
        earfcn: Int? = null,
        homePlmn: String? = null,
    ) {
        scope.launch {
            mutationMutex.withLock {
                _state.update { it.copy(busy = true, operationSubscriptionId = subId, operationMessage = "正在套用並驗證…") }
                withContext(Dispatchers.IO) {
                    applyLockBandSelection(bands = bands, earfcn = earfcn, subId = subId, homePlmn = homePlmn)
                }
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Returns true only when the modem reads back the saved state and the backups are deleted; any
     * failure marks the lock with the first 100 characters of the error and returns false.
     */
    internal fun restore(subId: Int) = runCatching {
        val allowed = prefs.getLong("backup_$subId", -1L)
        // A missing backup reads as -1, so a subscription without a saved mode fails here.
        if (allowed <= 0) error("沒有可還原的網路模式")
        val backupSelection = prefs.getString("selection_backup_$subId", null)
        // For this one model the saved LTE scan selection is written back; other devices use
        // restoreAutomatic with only the allowed mask.
        val isNote10Plus = Build.MANUFACTURER.equals("xiaomi", true) && Build.MODEL == "22081212UG"
        val service = checkNotNull(bridge)
        val response = if (isNote10Plus) {
            service.restoreLteSelection(
                subId,
                allowed,
                backupSelection ?: error("沒有原始 LTE 掃描設定"),
            )
        } else {
            service.restoreAutomatic(subId, allowed)
        }
        var json = JSONObject(response)
        // When a network mode backup exists, the network selection is also restored and the
        // selection is read again, so the checks below see the final state.
        if (prefs.contains("network_mode_backup_$subId")) {
            restoreNetworkSelection(service, subId)
            if (!json.optBoolean("ok")) error(json.optString("error"))
            json = JSONObject(service.inspectSelection(subId))
        }
        if (!json.optBoolean("ok")) error(json.optString("error"))
        // The allowed mask must read back exactly as saved.
        if (json.optLong("allowed", -1L) != allowed) error("原網路模式尚未恢復")
        val restoredSelection = json.getJSONArray("selection")
        // This model needs a match of scan entries through sameLteScanSelection. Other devices
        // accept an empty selection, or one equal to the backup regardless of order.
        val selectionMatchesBackup = if (isNote10Plus) {
            backupSelection != null && sameLteScanSelection(
                scanEntries(restoredSelection),
                scanEntries(JSONArray(backupSelection)),
            )
        } else {
            restoredSelection.length() == 0 ||
                (backupSelection != null && restoredSelection.normalizedSelection() == JSONArray(backupSelection).normalizedSelection())
        }
        if (!selectionMatchesBackup) error("網路模式已還原，但選頻回讀尚未恢復原狀")
        // commit is synchronous, and check throws if it returns false, so the lock stays in state
        // and restore can be run again.
        check(
            prefs.edit()
                .remove("backup_$subId")
                .remove("bands_$subId")
                .remove("earfcn_$subId")
                .remove("selection_backup_$subId")
                .remove("network_mode_backup_$subId")
                .remove("network_plmn_backup_$subId")
                .remove("primary_plmn_$subId")
                .remove("primary_registered_$subId")
                .commit(),
        )
        // The lock leaves the state only after the backups are deleted from storage.
        _state.update { it.copy(locks = it.locks - subId) }
        true
    }.getOrElse { error ->
        invalidateLock(subId, "解除未完成：${error.message?.take(100)}")
        false
    }

    /**
     * Without saved values the mode is sent as -1 and the PLMN as empty; a failed response throws,
     * which restore turns into false.
     */
    internal fun restoreNetworkSelection(service: IRadioBridge, subId: Int) {
        val json = JSONObject(
            service.restoreNetworkSelection(
                subId,
                prefs.getInt("network_mode_backup_$subId", -1),
                prefs.getString("network_plmn_backup_$subId", "").orEmpty(),
            ),
        )
        if (!json.optBoolean("ok")) error("尚未恢復原電信網路選擇：${json.optString("error")}")
    }

    /**
     * Runs under the same mutex as applyLock, and the result message depends on whether restore
     * returned true.
     */
    fun unlock(subId: Int) {
        scope.launch {
            mutationMutex.withLock {
                _state.update { it.copy(busy = true, operationSubscriptionId = subId, operationMessage = "正在解除鎖定…") }
                val ok = withContext(Dispatchers.IO) { restore(subId) }
                _state.update { it.copy(busy = false, operationMessage = if (ok) "已解除：恢復全頻自動掃描與原網路模式" else "解除未完成，請重新連接 Shizuku 後再試") }
            }
        }
    }

    /**
     * A distinct type lets decorate handle read-only failures apart from other errors.
     */
    private class ReadOnlyRadioException(message: String) : Exception(message)

    companion object {
        /**
         * Matched in permissionResult to ignore results of other requests.
         */
        private const val PERMISSION_REQUEST = 466
        private const val LTE_ONLY = 0x41000L

        @Volatile
        private var instance: AdvancedRadioRepository? = null

        /**
         * Double-checked locking builds one instance, and it keeps the application context, so no
         * activity is held by it.
         */
        fun get(context: Context): AdvancedRadioRepository = instance ?: synchronized(this) {
            instance ?: AdvancedRadioRepository(context.applicationContext).also { instance = it }
        }
    }
}
