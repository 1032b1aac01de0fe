/*
 * Reads the current cellular service of one subscription through public telephony APIs and turns
 * it into a NetworkSnapshot. Each read resolves the subscription and returns early in airplane
 * mode. Outside nearby scans it also keeps display-info listeners registered, plus
 * physical-channel listeners for debug reads. It then starts a background refresh of a cached cell
 * list and suspends until a fresh cell-info callback or a timed fallback on the main looper
 * resumes it. readFrameworkSnapshot merges cell rows, ServiceState text, global signal readings
 * and listener flags into RAT, carrier, classified cells, bandwidth components and 5G indicators.
 * Listener flags and the Wi-Fi anchor persist between reads and are reset when the observed
 * subscription changes or close() runs.
 */
package tw.quaverio.telecom

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.PhoneStateListener
import android.telephony.PhysicalChannelConfig
import android.telephony.ServiceState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * How long a nearby-scan read waits on the main looper for requestCellInfoUpdate before
 * CachedFallbackRunnable answers from the cached cell list.
 */
private const val NEARBY_SCAN_CALLBACK_FALLBACK_MILLIS = 4_000L

/**
 * Wait before falling back to the cached cell list on a normal read; it is shorter than the
 * nearby-scan wait.
 */
private const val CELL_INFO_CALLBACK_FALLBACK_MILLIS = 2_400L

/**
 * Not read by any code in this file.
 */
private const val CACHED_LOCATION_QUERY_TIMEOUT_MILLIS = 1_500L

/**
 * Time the LTE primary eNB must stay unchanged while Wi-Fi is the default network before
 * wifiHandoffReleasedCa reports CA as released.
 */
private const val WIFI_HANDOFF_CA_RELEASE_DELAY_MILLIS = 15_000L

/**
 * Consecutive reads of the same PCI-changed fingerprint needed before
 * isEnbIdentityTemporarilyInvalid adopts it as the confirmed primary identity.
 */
private const val REQUIRED_LIVE_IDENTITY_CONFIRMATIONS = 2

/**
 * Maximum age, measured on the elapsed-realtime clock, of a cached NR primary profile that
 * readFrameworkSnapshot may still reuse.
 */
private const val NR_PRIMARY_IDENTITY_CACHE_MILLIS = 15_000L

/**
 * Captures a signed integer after "rssi" and an equals sign, ignoring case and surrounding spaces.
 * Only the first match in the signal's toString text is used.
 */
private val WCDMA_RSSI_PATTERN = Regex("\\brssi\\s*=\\s*(-?\\d+)", RegexOption.IGNORE_CASE)

/**
 * On WCDMA, evidence comes only from the snapshot's WCDMA network type. On other RATs it is false
 * whenever shouldTreatCaAsReleased is set. Otherwise any one of these is enough: the CA or NSA
 * flag, more than one reported serving component, or an LTE row marked secondary serving.
 */
internal fun NetworkSnapshot.hasActiveRrcConnectionEvidence(): Boolean =
    when (rat) {
        RadioAccessTechnology.WCDMA -> wcdmaNetworkType?.isRrcConnected == true
        else ->
            !shouldTreatCaAsReleased &&
                (isLteAdvanced ||
                    isNrNsa ||
                    reportedServingComponentCount > 1 ||
                    allLteCells.any { it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING })
    }

/** 負責以平台公開 API 讀取目前服務；不使用 shell commands、ADB、Root、Xposed 或 LSPosed。 */
class TelephonyReader(private val context: Context) {
    /**
     * Manager whose display listener is currently registered. unregisterDisplayInfoListener needs
     * it to detach the callbacks, and it is null until the first registration.
     */
    private var observedManager: TelephonyManager? = null
    /**
     * Subscription the display listener belongs to; -1 means none. When a read arrives for a
     * different id, observeDisplayInfo clears the display and timing-advance flags.
     */
    private var observedSubscriptionId = -1
    private var displayCallback: TelephonyCallback? = null
    private var displayListener: PhoneStateListener? = null
    /**
     * Registered only on API 31+ for debug reads, and unregistered together with the display
     * callback.
     */
    private var physicalChannelCallback: TelephonyCallback? = null
    /**
     * Subscription for which physical-channel registration was last attempted, so each id is tried
     * once until the listeners are torn down.
     */
    private var physicalChannelAttemptedSubscriptionId = -1
    /**
     * Text appended to the debug report. The physical-channel callback on the main executor
     * rewrites it, which is why it is volatile.
     */
    @Volatile private var physicalChannelDebug = "尚未在 Debug 頁面請求 PhysicalChannelConfig。"

    /**
     * Set by the display-info callback when the network type is LTE with the LTE_CA override.
     * Reads use it only after hasReceivedDisplayInfo is true.
     */
    @Volatile private var isLteAdvanced = false

    /**
     * Set by the display-info callback when the override is NR_NSA. Once display info has arrived,
     * it alone decides EN-DC.
     */
    @Volatile private var isNrNsa = false

    /**
     * False until the first display-info callback after (re)registration. Until then,
     * readFrameworkSnapshot falls back to ServiceState's nrState.
     */
    @Volatile private var hasReceivedDisplayInfo = false

    // Set once the primary LTE cell reports a timing advance of 1..1281; cleared when the
    // observed subscription changes or the reader is closed.
    @Volatile private var hasObservedNonZeroTimingAdvance = false

    /**
     * Subscription the eNB fingerprint state belongs to. A different id drops the confirmed and
     * pending fingerprints.
     */
    private var enbIntegritySubscriptionId = -1
    /**
     * Last primary-cell fingerprint accepted as stable, compared on every non-scan read.
     */
    private var confirmedPrimaryIdentity: PrimaryIdentityFingerprint? = null
    /**
     * Candidate fingerprint that differs from the confirmed one only in PCI, together with how
     * many consecutive reads have produced it.
     */
    private var pendingPrimaryIdentity: PrimaryIdentityFingerprint? = null
    private var pendingPrimaryIdentitySamples = 0
    /**
     * Latest allCellInfo result from the background thread, tagged with its subscription. It is
     * guarded by cellInfoCacheLock.
     */
    private var cachedCellInfo: CachedCellInfo? = null
    /**
     * Last measured NR primary profile together with the LTE anchor it was seen on. It is cleared
     * in airplane mode and whenever NSA is not active.
     */
    private var cachedNrPrimaryIdentity: CachedNrPrimaryIdentity? = null
    /**
     * Keeps at most one background allCellInfo thread running. It is checked and set under
     * cellInfoCacheLock.
     */
    private var cellInfoCacheRefreshInProgress = false
    /**
     * eNB seen as the primary while Wi-Fi was the default network, plus when it was first seen.
     * Null means no Wi-Fi session is being timed.
     */
    private var wifiAnchorEnb: Long? = null
    private var wifiAnchorSinceElapsedMillis = 0L
    /**
     * Guards cachedCellInfo and the refresh flag, which the refresh thread and the main thread
     * both touch.
     */
    private val cellInfoCacheLock = Any()

    /**
     * A stored NR primary profile may be reused only while the current anchor equals this one and
     * the record is at most 15 s old.
     */
    private data class CachedNrPrimaryIdentity(
        val anchor: NrIdentityAnchor,
        val profile: TaiwanNrProfile,
        val recordedAtElapsedMillis: Long,
    )

    /**
     * Result of splitting ServiceState bandwidths during NSA: widths kept as LTE component
     * candidates and widths attributed to NR, with the NR profile used for the split.
     */
    private data class NsaBandwidthPartition(
        val lteCandidatesKhz: List<Int>,
        val nrCandidatesKhz: List<Int>,
        val nrPrimaryProfile: TaiwanNrProfile? = null,
    )

    /**
     * plmn is the SIM's home code; displayName is the resolved name or the SIM operator name, and
     * either may be null.
     */
    private data class HomeOperatorIdentity(
        val plmn: String?,
        val displayName: String?,
    )

    /**
     * Cell list tagged with the subscription it was read for, so cachedCellInfoFor never returns
     * another SIM's cells.
     */
    private data class CachedCellInfo(
        val subscriptionId: Int,
        val cells: List<CellInfo>,
    )

    /**
     * LTE primary identity (carrier, EARFCN, eNB, PCI) that an NR primary profile was observed on.
     * Data-class equality is the matching test.
     */
    private data class NrIdentityAnchor(
        val carrier: Carrier,
        val earfcn: Int,
        val enb: Long,
        val pci: Int,
    )

    /**
     * Signal values after the SS-over-CSI preference. Null means the platform reported the value
     * as unavailable.
     */
    private data class NrSignalMeasurements(
        val rsrp: Int?,
        val rsrq: Int?,
        val sinr: Int?,
    )

    /**
     * Primary-cell identity compared across reads. rawCid is the ECI remainder modulo 256. For
     * example, ECI 25,600,513 gives eNB 25,600,513 / 256 = 100,002 when StationResolver derives it
     * that way, and rawCid 1.
     */
    private data class PrimaryIdentityFingerprint(
        val enb: Long,
        val tac: Int,
        val rawCid: Int,
        val earfcn: Int,
        val pci: Int,
    )

    // The SIM operator code wins for the PLMN; the subscription's MCC/MNC is preferred for the name lookup.
    private fun homeOperatorIdentity(subscriptionId: Int, manager: TelephonyManager): HomeOperatorIdentity {
        // SIM operator code accepted only as 5 or 6 digits; any read exception counts as absent.
        val simOperator = runCatching { manager.simOperator }.getOrNull()
            ?.takeIf { it.matches(Regex("\\d{5,6}")) }
        val simOperatorName = runCatching { manager.simOperatorName }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        // The subscription record is looked up by id among active subscriptions. A missing
        // permission or an empty list leaves it null.
        val subscription = runCatching {
            context.getSystemService(SubscriptionManager::class.java)
                ?.activeSubscriptionInfoList
                ?.firstOrNull { it.subscriptionId == subscriptionId }
        }.getOrNull()
        // Both parts must be well formed, otherwise the result is null. For example, MCC "123"
        // with MNC "45" becomes "12345", while MCC "12" drops it.
        val subscriptionPlmn = listOfNotNull(
            subscription?.mccString?.takeIf { it.matches(Regex("\\d{3}")) },
            subscription?.mncString?.takeIf { it.matches(Regex("\\d{2,3}")) },
        ).takeIf { it.size == 2 }?.joinToString("")
        val plmn = simOperator ?: subscriptionPlmn
        val lookupPlmn = subscriptionPlmn ?: simOperator
        // One specific lookup code gets a fixed name. Other codes go through
        // GlobalOperatorRegistry, and its placeholder names (the fixed fallback text or one
        // starting with "PLMN ") are discarded so the SIM's own name can be used.
        val registryName = if (lookupPlmn == "20601") {
            "Proximus BE"
        } else {
            GlobalOperatorRegistry.resolve(context.applicationContext, lookupPlmn, null).displayName
                .takeIf { it != "未識別電信業者" && !it.startsWith("PLMN ") }
        }
        return HomeOperatorIdentity(plmn, registryName ?: simOperatorName)
    }

    // A PCI change on an otherwise unchanged primary identity is reported as temporarily
    // invalid until the same fingerprint is seen on two consecutive reads.
    @Synchronized
    private fun isEnbIdentityTemporarilyInvalid(
        subscriptionId: Int,
        carrier: Carrier,
        cells: List<DisplayCell>,
    ): Boolean {
        // Switching subscriptions restarts confirmation from scratch, so the first read on the new
        // SIM is never reported as invalid.
        if (enbIntegritySubscriptionId != subscriptionId) {
            enbIntegritySubscriptionId = subscriptionId
            confirmedPrimaryIdentity = null
            pendingPrimaryIdentity = null
            pendingPrimaryIdentitySamples = 0
        }
        // Without a primary cell, or when StationResolver cannot produce a station, the state is
        // left untouched and the read counts as valid.
        val primaryCell = cells.firstOrNull { it.role == CellRole.PRIMARY } ?: return false
        val station = StationResolver.from(primaryCell, carrier) ?: return false
        val raw = primaryCell.raw
        val fingerprint = PrimaryIdentityFingerprint(
            enb = station.enb,
            tac = raw.tac,
            rawCid = (raw.eci % 256L).toInt(),
            earfcn = raw.earfcn,
            pci = raw.pci,
        )
        val confirmed = confirmedPrimaryIdentity
        // A change in eNB, TAC, rawCid or EARFCN counts as a new cell and is adopted at once
        // (handled at the end). Only a PCI-only change enters the confirmation path.
        if (confirmed != null &&
            confirmed.enb == fingerprint.enb &&
            confirmed.tac == fingerprint.tac &&
            confirmed.rawCid == fingerprint.rawCid &&
            confirmed.earfcn == fingerprint.earfcn
        ) {
            if (confirmed.pci == fingerprint.pci) {
                pendingPrimaryIdentity = null
                pendingPrimaryIdentitySamples = 0
                return false
            }
            // Trace: confirmed PCI 100, a read shows PCI 101 → pending set, samples 1, result
            // true. The next read shows PCI 101 again → samples 2, which is adopted and returns
            // false. If PCI 102 appears instead, pending restarts at 1.
            val samples = if (pendingPrimaryIdentity == fingerprint) {
                pendingPrimaryIdentitySamples + 1
            } else {
                pendingPrimaryIdentity = fingerprint
                1
            }
            pendingPrimaryIdentitySamples = samples
            if (samples >= REQUIRED_LIVE_IDENTITY_CONFIRMATIONS) {
                confirmedPrimaryIdentity = fingerprint
                pendingPrimaryIdentity = null
                pendingPrimaryIdentitySamples = 0
                return false
            }
            return true
        }
        // First fingerprint, or a changed cell identity, becomes the confirmed one immediately and
        // any pending PCI candidate is discarded.
        confirmedPrimaryIdentity = fingerprint
        pendingPrimaryIdentity = null
        pendingPrimaryIdentitySamples = 0
        return false
    }

    fun activeSubscriptions(): List<SimSubscription> {
        // Slot order makes SIM 1 come before SIM 2. The MCC/MNC pair is null when either part is
        // blank, and any exception from the subscription list yields an empty list.
        val manager = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()

        return runCatching {
            manager.activeSubscriptionInfoList
                .orEmpty()
                .filter { SubscriptionManager.isValidSubscriptionId(it.subscriptionId) }
                .sortedBy { it.simSlotIndex }
                .map { subscription ->
                    val mccMnc = subscription.mccString
                        ?.takeIf { it.isNotBlank() }
                        ?.let { mcc ->
                            subscription.mncString
                                ?.takeIf { it.isNotBlank() }
                                ?.let { mnc -> mcc + mnc }
                        }
                    SimSubscription(
                        subscription.subscriptionId,
                        subscription.simSlotIndex,
                        mccMnc,
                    )
                }
        }.getOrElse { emptyList() }
    }

    internal suspend fun read(
        requestedSubscriptionId: Int? = null,
        includeDebugReport: Boolean = false,
        historicalStations: List<StoredStation> = emptyList(),
        nearbyScanOnly: Boolean = false,
    ): NetworkSnapshot {
        // A null or invalid requested id falls back to the default data subscription. That same
        // resolved id is used both for the framework read and for the decoration step.
        val subscriptionId = requestedSubscriptionId
            ?.takeIf(SubscriptionManager::isValidSubscriptionId)
            ?: SubscriptionManager.getDefaultDataSubscriptionId()
        val frameworkSnapshot = readFramework(
            requestedSubscriptionId = subscriptionId,
            includeDebugReport = includeDebugReport,
            historicalStations = historicalStations,
            nearbyScanOnly = nearbyScanOnly,
        )
        // The framework snapshot is handed to AdvancedRadioRepository.decorate together with the
        // resolved subscription id; read's caller receives that call's result.
        return AdvancedRadioRepository.get(context).decorate(frameworkSnapshot, subscriptionId)
    }

    private suspend fun readFramework(
        requestedSubscriptionId: Int? = null,
        includeDebugReport: Boolean = false,
        historicalStations: List<StoredStation> = emptyList(),
        nearbyScanOnly: Boolean = false,
    ): NetworkSnapshot {
        // Runs on every read before the airplane-mode check, using the chipset that
        // ChipsetDetector reports.
        FetTddTimingAdvanceCalibration.initialize(context, ChipsetDetector.detect().chipset)
        val platformManager = context.getSystemService(TelephonyManager::class.java)
        // Resolved again with the same rule as read(), so direct calls with null or invalid ids
        // also land on the default data subscription.
        val subscriptionId = requestedSubscriptionId
            ?.takeIf(SubscriptionManager::isValidSubscriptionId)
            ?: SubscriptionManager.getDefaultDataSubscriptionId()
        // A per-subscription manager is used when the id is valid. If createForSubscriptionId
        // returns null, the platform manager serves instead.
        val manager = if (platformManager != null && SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            platformManager.createForSubscriptionId(subscriptionId) ?: platformManager
        } else {
            platformManager
        }

        // Checked before the manager, so airplane mode wins even without telephony. The NR profile
        // cache is dropped here, so no stale NR identity survives into the next read after
        // airplane mode ends.
        if (isAirplaneModeOn()) {
            cachedNrPrimaryIdentity = null
            return NetworkSnapshot(
                carrier = Carrier.UNKNOWN,
                plmn = null,
                operatorName = null,
                isInService = false,
                cells = emptyList(),
                allLteCells = emptyList(),
                allNrCells = emptyList(),
                isLteAdvanced = false,
                isNrNsa = false,
                isAirplaneModeOn = true,
                hasNrUpperLayerIndicator = false,
                isDcNrRestricted = false,
                has5gIndicatorContext = false,
                serviceCellBandwidthsKhz = emptyList(),
                nrComponentBandwidthsKhz = emptyList(),
                debugReport = "飛航模式已開啟；已忽略殘留的行動網路資料。",
                isNearbyScanOnly = nearbyScanOnly,
            )
        }

        if (manager == null) {
            return NetworkSnapshot(
                carrier = Carrier.UNKNOWN,
                plmn = null,
                operatorName = null,
                isInService = false,
                cells = emptyList(),
                allLteCells = emptyList(),
                allNrCells = emptyList(),
                isLteAdvanced = false,
                isNrNsa = false,
                hasNrUpperLayerIndicator = false,
                isDcNrRestricted = false,
                has5gIndicatorContext = false,
                serviceCellBandwidthsKhz = emptyList(),
                nrComponentBandwidthsKhz = emptyList(),
                debugReport = "TelephonyManager unavailable",
                isNearbyScanOnly = nearbyScanOnly,
            )
        }

        // Nearby scans never register listeners. The physical-channel listener is only requested
        // for debug reads on API 31+; lower levels just record why.
        if (!nearbyScanOnly) {
            observeDisplayInfoOnMainLooper(manager, subscriptionId)
            if (includeDebugReport) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    observePhysicalChannelConfig(manager, subscriptionId)
                } else {
                    physicalChannelDebug = "PhysicalChannelConfig 需要 Android 12（API 31）以上。"
                }
            }
        }
        // Started before suspending, so the fallback or error path can use whatever list the
        // previous refresh stored. If the current refresh has not finished, that list may be older
        // or empty.
        requestCachedCellInfoRefresh(subscriptionId, manager)

        // The fallback timer, the cell-info callback (delivered on the main executor) and the
        // cancellation cleanup all run against the main looper. Their resumes are therefore
        // serialized there.
        val mainHandler = Handler(Looper.getMainLooper())
        return suspendCancellableCoroutine { continuation ->
            // Falls back to the cached cell list when the framework callback does not arrive in time.
            val fallback = CachedFallbackRunnable(
                continuation,
                this,
                nearbyScanOnly,
                subscriptionId,
                manager,
                historicalStations,
                includeDebugReport,
            )
            // The callback removes the pending fallback before resuming, which keeps it from
            // building a second, cached snapshot after a fresh one has already resumed the caller.
            val callback = CellInfoResultCallback(
                this,
                manager,
                subscriptionId,
                nearbyScanOnly,
                historicalStations,
                includeDebugReport,
                mainHandler,
                fallback,
                continuation,
            )
            // On cancellation the timed fallback is removed so it does not build a snapshot for a
            // caller that has gone away.
            continuation.invokeOnCancellation(CancelCallbackRemover(mainHandler, fallback))
            // The delay depends on the mode: 4,000 ms for nearby scans, 2,400 ms otherwise.
            mainHandler.postDelayed(
                fallback,
                if (nearbyScanOnly) NEARBY_SCAN_CALLBACK_FALLBACK_MILLIS else CELL_INFO_CALLBACK_FALLBACK_MILLIS,
            )
            // If the request itself throws, the coroutine resumes right away with the cached
            // snapshot, and the pending fallback is removed by readFrameworkResume.
            runCatching { manager.requestCellInfoUpdate(context.mainExecutor, callback) }
                .onFailure {
                    readFrameworkResume(
                        handler = mainHandler,
                        fallback = fallback,
                        continuation = continuation,
                        snapshot = readFrameworkCachedSnapshot(
                            nearbyScanOnly = nearbyScanOnly,
                            subscriptionId = subscriptionId,
                            manager = manager,
                            historicalStations = historicalStations,
                            includeDebugReport = includeDebugReport,
                        ),
                    )
                }
        }
    }

    /**
     * Shared empty snapshot: unknown carrier, out of service, no cells or bandwidths, with the
     * message placed in the debug report.
     */
    private fun readFrameworkUnavailableSnapshot(
        nearbyScanOnly: Boolean,
        message: String,
    ): NetworkSnapshot = NetworkSnapshot(
        carrier = Carrier.UNKNOWN,
        plmn = null,
        operatorName = null,
        isInService = false,
        cells = emptyList(),
        allLteCells = emptyList(),
        allNrCells = emptyList(),
        isLteAdvanced = false,
        isNrNsa = false,
        hasNrUpperLayerIndicator = false,
        isDcNrRestricted = false,
        has5gIndicatorContext = false,
        serviceCellBandwidthsKhz = emptyList(),
        nrComponentBandwidthsKhz = emptyList(),
        debugReport = message,
        isNearbyScanOnly = nearbyScanOnly,
    )

    private fun readFrameworkSnapshot(
        manager: TelephonyManager,
        subscriptionId: Int,
        nearbyScanOnly: Boolean,
        historicalStations: List<StoredStation>,
        includeDebugReport: Boolean,
        cellInfos: List<CellInfo>,
    ): NetworkSnapshot {
        val networkOperator = manager.networkOperator
            ?.takeIf { plmn -> plmn.matches(Regex("\\d{5,6}")) && !plmn.all { it == '0' } }
        val homeOperatorIdentity = homeOperatorIdentity(
            subscriptionId = subscriptionId,
            manager = manager,
        )
        val homePlmn = homeOperatorIdentity.plmn
        val homeOperator = homeOperatorIdentity.displayName
        // UNKNOWN is turned into null so the snapshot carries no home carrier rather than an
        // unknown one.
        val homeCarrier = Carrier.fromNetwork(homePlmn, homeOperator)
            .takeIf { it != Carrier.UNKNOWN }

        // ServiceState supplies the service state, NR fields parsed from its text, and the raw
        // per-component bandwidth list, whose order is kept for splitNsaBandwidths.
        val serviceState = runCatching { manager.serviceState }.getOrNull()
        val nrServiceStateInfo = nrServiceStateInfo(serviceState)
        val nrAvailabilityState = nrServiceStateInfo.availabilityState
        val globalLteSignal = readGlobalLteSignal(manager)
        val globalNrSignal = readGlobalNrSignal(manager)
        val rawBandwidthsKhz = serviceState
            ?.cellBandwidths
            ?.toList()
            .orEmpty()
        val isInService = serviceState?.state == ServiceState.STATE_IN_SERVICE
        // Any state other than in-service or emergency-only, including a null ServiceState, maps
        // to NO_SERVICE.
        val serviceAvailability = when (serviceState?.state) {
            ServiceState.STATE_IN_SERVICE -> CellularServiceAvailability.IN_SERVICE
            ServiceState.STATE_EMERGENCY_ONLY -> CellularServiceAvailability.EMERGENCY_ONLY
            else -> CellularServiceAvailability.NO_SERVICE
        }

        // Each LTE row keeps its index in the full CellInfo list as source order, so indexes skip
        // non-LTE rows. Rows whose conversion throws are dropped silently.
        val telephonyCells = mergeGlobalLteSnr(
            cellInfoCells = cellInfos.mapIndexedNotNull { index, cellInfo ->
                if (cellInfo is CellInfoLte) {
                    runCatching { cellInfo.toRaw(index) }.getOrNull()
                } else {
                    null
                }
            },
            globalSignals = globalLteSignal.signals,
        )
        // promoteServing applies while in service, outside scans, when data is not on NR. A single
        // NR row merged with a single global reading is then marked registered and secondary
        // serving.
        val telephonyNrCells = mergeGlobalNrSignals(
            cellInfoCells = cellInfos
                .filterIsInstance<CellInfoNr>()
                .mapNotNull { cellInfo -> runCatching { cellInfo.toRaw() }.getOrNull() },
            globalSignals = globalNrSignal.signals,
            promoteServing = isInService &&
                !nearbyScanOnly &&
                manager.dataNetworkType != TelephonyManager.NETWORK_TYPE_NR,
        )
        // WCDMA rows are always converted; whether they are shown depends on the RAT chosen below.
        val wcdmaCellCandidates = cellInfos
            .filterIsInstance<CellInfoWcdma>()
            .mapNotNull { cellInfo -> runCatching { cellInfo.toRaw() }.getOrNull() }
        // Null unless the data network type is one of the five WCDMA-family types, which makes it
        // the RAT test used just below.
        val wcdmaNetworkType = wcdmaNetworkTypeFor(manager.dataNetworkType)
        // NCI is a 36-bit identity (0 until 2^36).
        val activeRadioAccessTechnology = when {
            manager.dataNetworkType == TelephonyManager.NETWORK_TYPE_NR -> RadioAccessTechnology.NR_SA
            wcdmaNetworkType != null -> RadioAccessTechnology.WCDMA
            manager.dataNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN &&
                telephonyNrCells.any { nr ->
                    nr.nci in 0L until 68_719_476_736L &&
                        (nr.isRegistered || nr.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING ||
                            (!isInService && !nearbyScanOnly && telephonyCells.isEmpty() && wcdmaCellCandidates.isEmpty()))
                } &&
                telephonyCells.none {
                    it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING
                } &&
                wcdmaCellCandidates.none {
                    it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING
                } -> RadioAccessTechnology.NR_SA
            wcdmaCellCandidates.any {
                it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING
            } && telephonyCells.none {
                it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING
            } -> RadioAccessTechnology.WCDMA
            else -> RadioAccessTechnology.LTE
        }
        // Only under NR_SA. Rows need an NR-ARFCN below 3,278,166 and either a valid NCI or an
        // SS-RSRP within -156..-31 dBm. They are ordered serving first, then valid NCI, then
        // strongest RSRP, so the first PLMN and first carrier match come from the best row.
        val telephonyRawNrCells = if (activeRadioAccessTechnology == RadioAccessTechnology.NR_SA) {
            telephonyNrCells.asSequence()
                .filter { raw ->
                    raw.nrarfcn in 0 until 3_278_166 &&
                        (
                            raw.nci in 0L until 68_719_476_736L ||
                                (raw.ssRsrp?.let { it in -156..-31 } == true)
                        )
                }
                .sortedWith(
                    compareByDescending<RawNrCell> {
                        it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING
                    }
                        .thenByDescending { it.nci in 0L until 68_719_476_736L }
                        .thenByDescending { it.ssRsrp ?: Int.MIN_VALUE },
                )
                .toList()
        } else {
            emptyList()
        }
        val registeredNrPlmn = telephonyRawNrCells.asSequence()
            .mapNotNull { it.plmn }
            .firstOrNull()
        // While out of service on SA, the NR cell's own PLMN is trusted over networkOperator. In
        // every other case networkOperator comes first and the NR PLMN only fills a gap.
        val operatorCode = if (activeRadioAccessTechnology == RadioAccessTechnology.NR_SA && !isInService) {
            registeredNrPlmn ?: networkOperator
        } else {
            networkOperator ?: registeredNrPlmn
        }
        // The operator name is passed only while in service, so an out-of-service name cannot
        // steer carrier matching.
        val registeredCarrier = Carrier.fromNetwork(
            operatorCode,
            manager.networkOperatorName.takeIf { isInService },
        )
        // Without a usable operator code, an NR SA camp falls back to the carrier owning the NR ARFCN.
        val displayCarrier = if (
            activeRadioAccessTechnology == RadioAccessTechnology.NR_SA &&
            registeredCarrier == Carrier.UNKNOWN &&
            (operatorCode == null || (!isInService && operatorCode.startsWith("466")))
        ) {
            telephonyRawNrCells.asSequence()
                .mapNotNull { TaiwanNrBands.carrierForArfcn(it.nrarfcn) }
                .firstOrNull()
                ?: registeredCarrier
        } else {
            registeredCarrier
        }
        // Roaming is flagged only in service, when the platform reports roaming and the shown
        // carrier is a Taiwan network. A read failure counts as not roaming.
        val roaming = isInService && runCatching { manager.isNetworkRoaming }.getOrDefault(false) &&
            displayCarrier.isTaiwanNetwork()
        // WCDMA rows are built only when WCDMA is the RAT; a registered or primary-serving row is
        // ACTIVE. They are sorted by role declaration order, then strongest RSCP (missing last),
        // then UARFCN and PSC, so the order is stable across reads.
        val wcdmaCells = if (activeRadioAccessTechnology == RadioAccessTechnology.WCDMA) {
            wcdmaCellCandidates
                .map { raw ->
                    DisplayWcdmaCell(
                        raw,
                        if (raw.isRegistered ||
                            raw.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING
                        ) {
                            WcdmaCellRole.ACTIVE
                        } else {
                            WcdmaCellRole.MEASURED
                        },
                        TaiwanWcdmaBands.find(displayCarrier, raw.uarfcn),
                    )
                }
                .sortedWith(
                    compareBy<DisplayWcdmaCell> { it.role.ordinal }
                        .thenByDescending { it.raw.rscp ?: Int.MIN_VALUE }
                        .thenBy { it.raw.uarfcn }
                        .thenBy { it.raw.psc },
                )
        } else {
            emptyList()
        }
        val nearbyCells = if (nearbyScanOnly) {
            NearbyScanClassifier.classify(telephonyCells)
        } else {
            emptyList()
        }
        // For Taiwan carriers, LTE rows whose EARFCN has no band for that carrier are dropped
        // before classification and CA checks. Other carriers keep every row.
        val lteCandidateCells = if (displayCarrier.isTaiwanNetwork()) {
            telephonyCells.filter { TaiwanBands.find(displayCarrier, it.earfcn) != null }
        } else {
            telephonyCells
        }

        val hasExplicitSecondaryServingCell = lteCandidateCells.any {
            it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING
        }
        // Counts serving NR rows from all rows, including those promoted by mergeGlobalNrSignals,
        // not only the SA-filtered list.
        val hasExplicitNrServingCell = telephonyNrCells.any {
            it.isRegistered ||
                it.connectionStatus ==
                CellInfo.CONNECTION_PRIMARY_SERVING ||
                it.connectionStatus ==
                CellInfo.CONNECTION_SECONDARY_SERVING
        }
        val selectedIsDefaultDataSubscription = subscriptionId == SubscriptionManager.getDefaultDataSubscriptionId()
        val hasNrTableData = telephonyNrCells.isNotEmpty()
        // Label for the debug report only. The priority mirrors endcConnected: once display info
        // has arrived it is the source, otherwise the ServiceState CONNECTED state.
        val endcConnectionSource = when {
            nearbyScanOnly -> "nearby scan"
            hasReceivedDisplayInfo -> "TelephonyDisplayInfo"
            nrAvailabilityState == NrAvailabilityState.CONNECTED -> "ServiceState compatibility"
            else -> "no current EN-DC evidence"
        }
        val endcConnected = !nearbyScanOnly &&
            (if (hasReceivedDisplayInfo) isNrNsa else nrAvailabilityState == NrAvailabilityState.CONNECTED)
        // NSA needs a non-SA RAT, a normal read, EN-DC evidence and at least one NR row. A SIM
        // that is not the default data one also needs an explicit serving NR row.
        val isNrNsaActive = activeRadioAccessTechnology != RadioAccessTechnology.NR_SA &&
            !nearbyScanOnly &&
            endcConnected &&
            hasNrTableData &&
            (selectedIsDefaultDataSubscription || hasExplicitNrServingCell)

        // Serving NR rows are preferred. With none marked serving, a lone NR row is still used,
        // while two or more unmarked rows give no EN-DC rows at all.
        val nrRawCellsForEnDc = if (isNrNsaActive) {
            telephonyNrCells
                .filter {
                    it.isRegistered ||
                        it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING ||
                        it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING
                }
                .ifEmpty { if (telephonyNrCells.size == 1) telephonyNrCells else emptyList() }
        } else {
            emptyList()
        }
        // Distinct valid NR-ARFCNs in first-seen order, passed to CellClassifier as the active NR
        // carriers.
        val activeNrArfcns = nrRawCellsForEnDc
            .mapTo(LinkedHashSet()) { it.nrarfcn }
            .filter { it in 0 until 3_278_166 }
            .toSet()
        // The primary LTE row is the first registered row, or else the first marked primary
        // serving. It anchors timing advance, bandwidth, the NR cache and the Wi-Fi guard.
        val primaryAnchorRaw = lteCandidateCells.firstOrNull { it.isRegistered }
            ?: lteCandidateCells.firstOrNull {
                it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING
            }
        FetTddTimingAdvanceCalibration.observe(context, displayCarrier, primaryAnchorRaw)
        val observedNowMillis = SystemClock.elapsedRealtime()
        // The anchor exists only for rows LteStationIdentity accepts. Its eNB is ECI / 256, so ECI
        // 25,600,513 gives eNB 100,002.
        val currentNrIdentityAnchor = primaryAnchorRaw?.takeIf { LteStationIdentity.isValid(it) }?.let { raw ->
            NrIdentityAnchor(
                carrier = displayCarrier,
                earfcn = raw.earfcn,
                enb = raw.eci / 256L,
                pci = raw.pci,
            )
        }
        val measuredNrPrimaryProfile = nrRawCellsForEnDc.asSequence()
            .mapNotNull { raw -> TaiwanNrBands.measuredProfile(displayCarrier, raw) }
            .firstOrNull()
        // True only when EN-DC rows exist and every one lacks a valid NR-ARFCN. An empty row list
        // never triggers cache reuse.
        val nrArfcnUnavailable = nrRawCellsForEnDc.isNotEmpty() &&
            nrRawCellsForEnDc.none { raw -> raw.nrarfcn in 0 until 3_278_166 }
        // A cached NR primary profile is reused for up to 15 s on the same LTE anchor
        // while the current NR rows carry no usable NR-ARFCN.
        val cachedNrPrimaryProfile = cachedNrPrimaryIdentity
            ?.takeIf {
                isNrNsaActive &&
                    nrArfcnUnavailable &&
                    currentNrIdentityAnchor == it.anchor &&
                    observedNowMillis - it.recordedAtElapsedMillis <= NR_PRIMARY_IDENTITY_CACHE_MILLIS
            }
            ?.profile
        // A fresh measurement overwrites the cache with the current time. Reuse leaves the
        // original timestamp, so a profile measured at t=100,000 ms is reusable until t=115,000
        // and cleared at t=115,001. Without NSA or an anchor, the cache is dropped.
        if (isNrNsaActive && currentNrIdentityAnchor != null) {
            if (measuredNrPrimaryProfile != null) {
                cachedNrPrimaryIdentity = CachedNrPrimaryIdentity(
                    anchor = currentNrIdentityAnchor,
                    profile = measuredNrPrimaryProfile,
                    recordedAtElapsedMillis = observedNowMillis,
                )
            } else if (cachedNrPrimaryProfile == null) {
                cachedNrPrimaryIdentity = null
            }
        } else {
            cachedNrPrimaryIdentity = null
        }
        val nrPrimaryProfile = measuredNrPrimaryProfile ?: cachedNrPrimaryProfile

        val isWifiDefaultNetwork = isWifiDefaultNetwork()
        // Also updates the Wi-Fi anchor as a side effect, so it must run once per read with the
        // current primary row.
        val isWifiHandoffReleasedCa = wifiHandoffReleasedCa(
            isWifiDefaultNetwork = isWifiDefaultNetwork,
            nearbyScanOnly = nearbyScanOnly,
            nsaActive = isNrNsaActive,
            primaryServingCell = primaryAnchorRaw,
        )
        // The reported width is used only if it is a valid Taiwan LTE width. Otherwise the band
        // table's MHz value for the EARFCN is converted, for example 20 MHz becomes 20,000 kHz.
        // Null when neither is known.
        val primaryBandwidthKhz = primaryAnchorRaw?.bandwidthKhz?.takeIf { bandwidth ->
            bandwidth in validTaiwanLteBandwidthsKhz
        } ?: primaryAnchorRaw?.earfcn
            ?.let { earfcn -> TaiwanBands.bandwidthMhz(displayCarrier, earfcn)?.times(1_000) }
        val primaryTimingAdvance = primaryAnchorRaw?.timingAdvance
        // Latched until the subscription changes or close() runs, so an earlier connected-mode
        // reading can mark a later missing value as idle.
        if (primaryTimingAdvance != null && primaryTimingAdvance in 1..1281) {
            hasObservedNonZeroTimingAdvance = true
        }
        // Example: TA 5 was seen earlier, and now the primary TA is missing or outside 0..1281.
        // With no NSA and no secondary LTE row, this is treated as idle and stale CA widths are
        // suppressed. A current TA of 0 keeps it false.
        val isLikelyRrcIdleAfterCaRelease = !nearbyScanOnly &&
            primaryAnchorRaw != null &&
            hasObservedNonZeroTimingAdvance &&
            !isNrNsaActive &&
            !hasExplicitSecondaryServingCell &&
            primaryAnchorRaw.timingAdvance?.let { it in 0..1281 } != true
        val nsaBandwidthPartition = if (isNrNsaActive) {
            splitNsaBandwidths(rawBandwidthsKhz, nrPrimaryProfile)
        } else {
            null
        }
        // During NSA only the LTE side of the split feeds the component list. Without a split, all
        // raw widths do.
        val componentBandwidthsKhz = effectiveComponentBandwidths(
            rawBandwidthsKhz = nsaBandwidthPartition?.lteCandidatesKhz ?: rawBandwidthsKhz,
            selectedIsDefaultDataSubscription = selectedIsDefaultDataSubscription,
            hasExplicitSecondaryServingCell = hasExplicitSecondaryServingCell,
            primaryBandwidthKhz = primaryBandwidthKhz,
            suppressStaleCaComponents = isLikelyRrcIdleAfterCaRelease || isWifiHandoffReleasedCa,
        )
        val hasServiceStateNrFields = nrServiceStateInfo.enDcAvailable != null ||
            nrServiceStateInfo.nrAvailable != null
        // Also true when the NSA display flag is set. Explicit ServiceState booleans win when
        // present; otherwise any nrState other than UNKNOWN or NONE is enough. Nearby scans always
        // give false.
        val has5gIndicatorContext = !nearbyScanOnly && (
            isNrNsa || if (hasServiceStateNrFields) {
                nrServiceStateInfo.enDcAvailable == true ||
                    nrServiceStateInfo.nrAvailable == true ||
                    nrServiceStateInfo.dcNrRestricted == true
            } else {
                nrAvailabilityState !in setOf(NrAvailabilityState.UNKNOWN, NrAvailabilityState.NONE)
            }
            )
        // An explicit EN-DC availability value is used as is. Otherwise nrState other than UNKNOWN
        // or NONE counts, or UNKNOWN together with the NSA display flag.
        val hasNrUpperLayerIndicator = !nearbyScanOnly && (
            nrServiceStateInfo.enDcAvailable
                ?: (
                    nrAvailabilityState !in setOf(NrAvailabilityState.UNKNOWN, NrAvailabilityState.NONE) ||
                        (nrAvailabilityState == NrAvailabilityState.UNKNOWN && isNrNsa)
                    )
            )
        val isDcNrRestricted = !nearbyScanOnly && nrServiceStateInfo.dcNrRestricted == true
        // SA treats every raw width valid for NR as NR. NSA uses the NR side of the split, or,
        // with no split, the raw list minus one entry per LTE component width.
        val nrComponentBandwidthsKhz = when {
            activeRadioAccessTechnology == RadioAccessTechnology.NR_SA ->
                rawBandwidthsKhz.filter { it in TaiwanNrBands.validBandwidthsKhz }
            isNrNsaActive -> nsaBandwidthPartition?.nrCandidatesKhz
                ?.filter { it in TaiwanNrBands.validBandwidthsKhz }
                ?: nrComponentBandwidths(rawBandwidthsKhz, componentBandwidthsKhz)
            else -> emptyList()
        }

        // Secondary LTE cells are shown only on a normal read with the CA display flag and no idle
        // or Wi-Fi release heuristic. A non-default SIM also needs an explicit secondary row.
        val canShowLteSCell = !nearbyScanOnly &&
            !isLikelyRrcIdleAfterCaRelease &&
            !isWifiHandoffReleasedCa &&
            isLteAdvanced &&
            (selectedIsDefaultDataSubscription || hasExplicitSecondaryServingCell)

        var displayCells: List<DisplayCell> = if (nearbyScanOnly) {
            emptyList()
        } else {
            // The sixth argument lets secondary roles be assigned whenever NSA or LTE CA is shown;
            // the seventh and eighth pass the NSA state and the active NR-ARFCNs.
            CellClassifier.classify(
                displayCarrier,
                lteCandidateCells,
                operatorCode,
                componentBandwidthsKhz,
                historicalStations,
                isNrNsaActive || canShowLteSCell,
                isNrNsaActive,
                activeNrArfcns,
            )
        }
        // After a Wi-Fi hand-off has released CA, secondary cells are shown as neighbors.
        if (isWifiHandoffReleasedCa) {
            displayCells = displayCells.map { cell ->
                if (cell.role in setOf(
                        CellRole.SECONDARY_1,
                        CellRole.SECONDARY_2,
                        CellRole.SECONDARY_3,
                        CellRole.SECONDARY_4,
                    )
                ) {
                    cell.copy(role = CellRole.NEIGHBOR)
                } else {
                    cell
                }
            }
        }

        // Nearby scans skip the check entirely, so they never touch the fingerprint state.
        val isEnbTemporarilyInvalid = if (nearbyScanOnly) {
            false
        } else {
            isEnbIdentityTemporarilyInvalid(subscriptionId, displayCarrier, displayCells)
        }

        // Unlike the carrier lookup, the snapshot's operator name is read even when out of
        // service.
        val networkOperatorName = manager.networkOperatorName
        // A WCDMA RAT chosen from a serving row while the data type was not a WCDMA type still
        // reports plain WCDMA.
        val activeWcdmaNetworkType = if (activeRadioAccessTechnology == RadioAccessTechnology.WCDMA) {
            wcdmaNetworkType ?: WcdmaNetworkType.WCDMA
        } else {
            null
        }

        // isLteAdvanced carries canShowLteSCell rather than the raw display flag, so the idle and
        // Wi-Fi heuristics also hide CA here.
        return NetworkSnapshot(
            carrier = displayCarrier,
            plmn = operatorCode,
            operatorName = networkOperatorName,
            homeCarrier = homeCarrier,
            homeOperatorName = homeOperator,
            homePlmn = homePlmn,
            isDomesticRoaming = roaming,
            isInService = isInService,
            serviceAvailability = serviceAvailability,
            rat = activeRadioAccessTechnology,
            wcdmaNetworkType = activeWcdmaNetworkType,
            wcdmaCells = wcdmaCells,
            allWcdmaCells = wcdmaCellCandidates,
            cells = displayCells,
            allLteCells = telephonyCells,
            allNrCells = telephonyNrCells,
            isLteAdvanced = canShowLteSCell,
            isNrNsa = isNrNsaActive,
            isLikelyRrcIdleAfterCaRelease = isLikelyRrcIdleAfterCaRelease,
            isLikelyRrcIdleAfterWifiHandoff = isWifiHandoffReleasedCa,
            isWifiDefaultNetwork = isWifiDefaultNetwork,
            isEnbIdentityTemporarilyInvalid = isEnbTemporarilyInvalid,
            hasNrUpperLayerIndicator = hasNrUpperLayerIndicator,
            isDcNrRestricted = isDcNrRestricted,
            has5gIndicatorContext = has5gIndicatorContext,
            serviceCellBandwidthsKhz = if (nearbyScanOnly) emptyList() else componentBandwidthsKhz,
            nrComponentBandwidthsKhz = nrComponentBandwidthsKhz,
            cachedNrPrimaryProfile = cachedNrPrimaryProfile,
            debugReport = if (includeDebugReport) {
                // A failure while building the report replaces the text with the exception class
                // name and leaves the rest of the snapshot intact.
                runCatching {
                    buildDebugReport(
                        manager = manager,
                        subscriptionId = subscriptionId,
                        cells = cellInfos,
                        serviceStateRaw = runCatching { serviceState?.toString().orEmpty() }
                            .getOrDefault("<unavailable>"),
                        rawServiceCellBandwidthsKhz = rawBandwidthsKhz,
                        effectiveServiceCellBandwidthsKhz = componentBandwidthsKhz,
                        nrComponentBandwidthsKhz = nrComponentBandwidthsKhz,
                        nsaBandwidthPartition = nsaBandwidthPartition,
                        selectedIsDefaultDataSubscription = selectedIsDefaultDataSubscription,
                        hasExplicitSecondaryServingCell = hasExplicitSecondaryServingCell,
                        hasExplicitNrServingCell = hasExplicitNrServingCell,
                        endcConnected = endcConnected,
                        endcConnectionSource = endcConnectionSource,
                        isLikelyRrcIdleAfterCaRelease = isLikelyRrcIdleAfterCaRelease,
                        isLikelyRrcIdleAfterWifiHandoff = isWifiHandoffReleasedCa,
                        isWifiDefaultNetwork = isWifiDefaultNetwork,
                        nrServiceState = nrServiceStateInfo,
                        hasNrUpperLayerIndicator = hasNrUpperLayerIndicator,
                        isDcNrRestricted = isDcNrRestricted,
                        has5gIndicatorContext = has5gIndicatorContext,
                        globalLteSignal = globalLteSignal,
                        globalNrSignal = globalNrSignal,
                        hasNrTableData = hasNrTableData,
                        classifiedLteCells = displayCells,
                    )
                }.getOrElse { error ->
                    "Debug 資料讀取失敗：${error.javaClass.simpleName}"
                }
            } else {
                "Debug 頁面開啟時才收集詳細原始資料。"
            },
            isNearbyScanOnly = nearbyScanOnly,
            nearbyScanCells = nearbyCells,
        )
    }

    /**
     * Any exception while parsing the given rows becomes an unavailable snapshot whose message
     * names the label ("callback" or the cache label) and the exception class.
     */
    private fun readFrameworkGuardedSnapshot(
        manager: TelephonyManager,
        subscriptionId: Int,
        nearbyScanOnly: Boolean,
        historicalStations: List<StoredStation>,
        includeDebugReport: Boolean,
        cellInfos: List<CellInfo>,
        label: String,
    ): NetworkSnapshot = runCatching {
        readFrameworkSnapshot(
            manager = manager,
            subscriptionId = subscriptionId,
            nearbyScanOnly = nearbyScanOnly,
            historicalStations = historicalStations,
            includeDebugReport = includeDebugReport,
            cellInfos = cellInfos,
        )
    }.getOrElse { error ->
        readFrameworkUnavailableSnapshot(
            nearbyScanOnly = nearbyScanOnly,
            message = "Telephony $label 解析失敗：${error.javaClass.simpleName}",
        )
    }

    /**
     * Used by the timeout, callback errors and request failures. A failure to read ServiceState
     * counts as out of service.
     */
    private fun readFrameworkCachedSnapshot(
        nearbyScanOnly: Boolean,
        subscriptionId: Int,
        manager: TelephonyManager,
        historicalStations: List<StoredStation>,
        includeDebugReport: Boolean,
    ): NetworkSnapshot {
        val isInService = runCatching { manager.serviceState?.state == ServiceState.STATE_IN_SERVICE }
            .getOrDefault(false)
        // Outside a nearby scan, the cached cell list is only used while in service.
        if (!nearbyScanOnly && !isInService) return readFrameworkUnavailableSnapshot(
            nearbyScanOnly = nearbyScanOnly,
            message = "目前沒有服務；已略過舊小區快取。",
        )
        // Uses the cached list only when it belongs to this subscription; otherwise it parses an
        // empty list.
        return readFrameworkGuardedSnapshot(
            manager = manager,
            subscriptionId = subscriptionId,
            nearbyScanOnly = nearbyScanOnly,
            historicalStations = historicalStations,
            includeDebugReport = includeDebugReport,
            cellInfos = cachedCellInfoFor(subscriptionId),
            label = "快取資料",
        )
    }

    /**
     * Removing the fallback first means a timed fallback cannot run after this resume. The
     * isActive check makes a second resume attempt, for example after cancellation, a no-op.
     */
    private fun readFrameworkResume(
        handler: Handler,
        fallback: Runnable,
        continuation: CancellableContinuation<NetworkSnapshot>,
        snapshot: NetworkSnapshot,
    ) {
        handler.removeCallbacks(fallback)
        if (continuation.isActive) continuation.resume(snapshot)
    }

    private fun requestCachedCellInfoRefresh(
        subscriptionId: Int,
        manager: TelephonyManager,
    ) {
        // If a refresh is already running, this call starts nothing and the running thread's
        // result serves both reads.
        synchronized(cellInfoCacheLock) {
            if (cellInfoCacheRefreshInProgress) return
            cellInfoCacheRefreshInProgress = true
        }
        // allCellInfo runs on a daemon thread so it does not block the caller. Failures store an
        // empty list, and the in-progress flag is cleared under the lock in every case.
        Thread({
            val cells = runCatching { manager.allCellInfo.orEmpty().toList() }.getOrDefault(emptyList())
            synchronized(cellInfoCacheLock) {
                cachedCellInfo = CachedCellInfo(
                    subscriptionId = subscriptionId,
                    cells = cells,
                )
                cellInfoCacheRefreshInProgress = false
            }
        }, "TelephonyCellInfoCache").apply { isDaemon = true }.start()
    }

    /**
     * Returns an empty list when nothing is cached or the cache belongs to another subscription.
     */
    private fun cachedCellInfoFor(subscriptionId: Int): List<CellInfo> =
        synchronized(cellInfoCacheLock) {
            cachedCellInfo
                ?.takeIf { it.subscriptionId == subscriptionId }
                ?.cells
                .orEmpty()
        }

    // Registers the display-info listener on the main looper, posting there when called from another thread.
    private fun observeDisplayInfoOnMainLooper(manager: TelephonyManager, subscriptionId: Int) {
        // When called off the main looper, registration happens later, so a read started on
        // another thread may still see the previous flags.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            observeDisplayInfo(manager, subscriptionId)
        } else {
            Handler(Looper.getMainLooper()).post {
                observeDisplayInfo(manager, subscriptionId)
            }
        }
    }

    // Uses TelephonyCallback on API 31+ and the legacy PhoneStateListener on API 30.
    @Suppress("DEPRECATION")
    @Synchronized
    private fun observeDisplayInfo(manager: TelephonyManager, subscriptionId: Int) {
        // The same subscription with a live registration is left alone. Below API 30 the same
        // subscription always returns here, since nothing can be registered there. A failed
        // registration leaves both fields null, so the next read retries and resets the flags
        // again.
        if (
            observedSubscriptionId == subscriptionId &&
            (
                displayCallback != null ||
                    displayListener != null ||
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                )
        ) {
            return
        }
        // Old listeners are detached before the flags are reset, so a late callback from the
        // previous subscription cannot set them afterward.
        unregisterDisplayInfoListener()
        observedManager = manager
        observedSubscriptionId = subscriptionId
        isLteAdvanced = false
        isNrNsa = false
        hasReceivedDisplayInfo = false
        hasObservedNonZeroTimingAdvance = false
        resetWifiHandoffGuard()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val callback = object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
                override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
                    hasReceivedDisplayInfo = true
                    isLteAdvanced = telephonyDisplayInfo.networkType ==
                        TelephonyManager.NETWORK_TYPE_LTE &&
                        telephonyDisplayInfo.overrideNetworkType ==
                        TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA
                    isNrNsa = telephonyDisplayInfo.overrideNetworkType ==
                        TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                }
            }
            // Only a successful registration is stored. A thrown exception leaves displayCallback
            // null.
            runCatching { manager.registerTelephonyCallback(context.mainExecutor, callback) }
                .onSuccess { displayCallback = callback }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val listener = object : PhoneStateListener() {
                override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
                    hasReceivedDisplayInfo = true
                    isLteAdvanced = telephonyDisplayInfo.networkType ==
                        TelephonyManager.NETWORK_TYPE_LTE &&
                        telephonyDisplayInfo.overrideNetworkType ==
                        TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_CA
                    isNrNsa = telephonyDisplayInfo.overrideNetworkType ==
                        TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
                }
            }
            // API 30 path with the same flag logic as the API 31+ callback.
            runCatching { manager.listen(listener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED) }
                .onSuccess { displayListener = listener }
        }
    }

    @Synchronized
    private fun unregisterDisplayInfoListener() {
        // Nothing was registered yet when no manager is stored, and the physical-channel fields
        // are left as they are in that case.
        val manager = observedManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the physical-channel callback is detached here too, and its attempted id
            // is reset so a later debug read registers it again.
            displayCallback?.let { runCatching { manager.unregisterTelephonyCallback(it) } }
            physicalChannelCallback?.let { runCatching { manager.unregisterTelephonyCallback(it) } }
        } else {
            displayListener?.let {
                @Suppress("DEPRECATION")
                runCatching { manager.listen(it, PhoneStateListener.LISTEN_NONE) }
            }
        }
        displayCallback = null
        physicalChannelCallback = null
        physicalChannelAttemptedSubscriptionId = -1
        physicalChannelDebug = "尚未在 Debug 頁面請求 PhysicalChannelConfig。"
        displayListener = null
    }

    @Synchronized
    fun close() {
        unregisterDisplayInfoListener()
        observedManager = null
        observedSubscriptionId = -1
        isLteAdvanced = false
        isNrNsa = false
        hasReceivedDisplayInfo = false
        hasObservedNonZeroTimingAdvance = false
        resetWifiHandoffGuard()
    }

    private fun isWifiDefaultNetwork(): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
            ?: return false
        // False when there is no connectivity service, no active network or no capabilities.
        // Otherwise true only when the active network has a Wi-Fi transport.
        val network = connectivityManager.activeNetwork ?: return false
        return connectivityManager.getNetworkCapabilities(network)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private fun isAirplaneModeOn(): Boolean = runCatching {
        // Any non-zero setting counts as on, and a read failure counts as off.
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }.getOrDefault(false)

    // True once Wi-Fi has been the default network while the LTE primary eNB stayed the same for 15 s.
    private fun wifiHandoffReleasedCa(
        isWifiDefaultNetwork: Boolean,
        nearbyScanOnly: Boolean,
        nsaActive: Boolean,
        primaryServingCell: RawLteCell?,
    ): Boolean {
        // eNB = ECI / 256, used only within 1..999,999. A missing or out-of-range eNB stops
        // tracking.
        val primaryEnb = primaryServingCell
            ?.let { raw -> raw.eci / 256L }
            ?.takeIf { enb -> enb in 1L..999_999L }
        val shouldTrackWifiSession = isWifiDefaultNetwork &&
            !nearbyScanOnly &&
            !nsaActive &&
            primaryEnb != null
        // Leaving Wi-Fi, entering NSA, a nearby scan or no valid eNB all clear the anchor, so the
        // 15 s count restarts next time.
        if (!shouldTrackWifiSession) {
            resetWifiHandoffGuard()
            return false
        }

        val now = SystemClock.elapsedRealtime()
        // Example: Wi-Fi default with eNB 100,002 first seen at t=0 → false. At t=14,999 it is
        // still false, and at t=15,000 it becomes true. Moving to eNB 100,003 re-anchors at that
        // moment.
        if (wifiAnchorEnb == null || wifiAnchorEnb != primaryEnb) {
            wifiAnchorEnb = primaryEnb
            wifiAnchorSinceElapsedMillis = now
            return false
        }

        return now - wifiAnchorSinceElapsedMillis >= WIFI_HANDOFF_CA_RELEASE_DELAY_MILLIS
    }

    private fun resetWifiHandoffGuard() {
        wifiAnchorEnb = null
        wifiAnchorSinceElapsedMillis = 0L
    }

    @RequiresApi(Build.VERSION_CODES.S)
    @Synchronized
    private fun observePhysicalChannelConfig(
        manager: TelephonyManager,
        subscriptionId: Int,
    ) {
        // Registration is attempted once per subscription id, including failed attempts, until
        // unregisterDisplayInfoListener clears the marker.
        if (physicalChannelAttemptedSubscriptionId == subscriptionId) return
        physicalChannelAttemptedSubscriptionId = subscriptionId
        // Initial text, shown until the first callback. It records whether the manager reports
        // carrier privileges.
        physicalChannelDebug =
            "PhysicalChannelConfig：等待系統回報… carrierPrivileges=${manager.hasCarrierPrivileges()}"
        val callback = object : TelephonyCallback(), TelephonyCallback.PhysicalChannelConfigListener {
            override fun onPhysicalChannelConfigChanged(configs: MutableList<PhysicalChannelConfig>) {
                physicalChannelDebug = formatPhysicalChannelConfigs(configs)
            }
        }
        runCatching { manager.registerTelephonyCallback(context.mainExecutor, callback) }
            .onSuccess { physicalChannelCallback = callback }
            .onFailure { error ->
                // A registration failure only updates the debug text.
                physicalChannelDebug =
                    "PhysicalChannelConfig 無法註冊：${error.javaClass.simpleName} " +
                        "（一般 app 通常缺少 READ_PRECISE_PHONE_STATE 或 carrier privileges）"
            }
    }

    /**
     * One header line with the channel count, then three lines per channel (type and identity,
     * downlink, uplink), or a fixed line for an empty list.
     */
    private fun formatPhysicalChannelConfigs(configs: List<PhysicalChannelConfig>): String {
        val report = StringBuilder()
        report.appendLine("PhysicalChannelConfig：${configs.size} 個目前通道")
        if (configs.isEmpty()) {
            report.append("系統回傳空清單。")
        } else {
            configs.forEachIndexed { index, config ->
                val type = when (config.networkType) {
                    TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
                    TelephonyManager.NETWORK_TYPE_NR -> "NR"
                    else -> "type=${config.networkType}"
                }
                report.appendLine(
                    "#${index + 1} $type conn=${config.connectionStatus} band=${config.band} pci=${config.physicalCellId}",
                )
                report.appendLine(
                    "  DL: ${config.downlinkFrequencyKhz}kHz, ARFCN=${config.downlinkChannelNumber}, BW=${config.cellBandwidthDownlinkKhz}kHz",
                )
                report.appendLine(
                    "  UL: ${config.uplinkFrequencyKhz}kHz, ARFCN=${config.uplinkChannelNumber}, BW=${config.cellBandwidthUplinkKhz}kHz",
                )
            }
        }
        return report.toString()
    }

    /**
     * Reported values are copied without range checks, so unavailable markers pass through. Bands
     * are read only on API 30+, keeping positive distinct values.
     */
    private fun CellInfoLte.toRaw(sourceOrder: Int): RawLteCell = RawLteCell(
        sourceOrder,
        cellIdentity.earfcn,
        cellIdentity.pci,
        cellIdentity.ci.toLong(),
        cellIdentity.tac,
        cellIdentity.bandwidth,
        cellSignalStrength.rsrp,
        cellSignalStrength.rsrq,
        cellSignalStrength.rssnr,
        cellSignalStrength.timingAdvance,
        isRegistered,
        cellConnectionStatus,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            cellIdentity.bands.toList()
                .filter { it > 0 }
                .distinct()
        } else {
            emptyList()
        },
    )

    /**
     * RSSI is taken from the signal's text form. The dBm value is kept unless unavailable, and
     * Ec/No is read only on API 30+.
     */
    private fun CellInfoWcdma.toRaw(): RawWcdmaCell {
        val identity = cellIdentity
        val signal = cellSignalStrength
        return RawWcdmaCell(
            identity.uarfcn,
            identity.cid.toLong(),
            identity.lac,
            identity.psc,
            parseWcdmaRssi(signal.toString()),
            signal.dbm.takeIf { it != CellInfo.UNAVAILABLE },
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                signal.ecNo.takeIf { it != CellInfo.UNAVAILABLE }
            } else {
                null
            },
            isRegistered,
            cellConnectionStatus,
        )
    }

    /**
     * "rssi=-75" gives -75. "rssi = -140" is outside -130..-20 and gives null, as does text with
     * no match.
     */
    private fun parseWcdmaRssi(value: String): Int? = WCDMA_RSSI_PATTERN
        .find(value)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
        ?.takeIf { it in -130..-20 }

    /**
     * Only these five data network types select WCDMA; every other value, including LTE and
     * UNKNOWN, gives null.
     */
    private fun wcdmaNetworkTypeFor(networkType: Int): WcdmaNetworkType? = when (networkType) {
        TelephonyManager.NETWORK_TYPE_UMTS -> WcdmaNetworkType.UMTS
        TelephonyManager.NETWORK_TYPE_HSDPA -> WcdmaNetworkType.HSDPA
        TelephonyManager.NETWORK_TYPE_HSUPA -> WcdmaNetworkType.HSUPA
        TelephonyManager.NETWORK_TYPE_HSPA -> WcdmaNetworkType.HSPA
        TelephonyManager.NETWORK_TYPE_HSPAP -> WcdmaNetworkType.HSPAP
        else -> null
    }

    private fun CellInfoNr.toRaw(): RawNrCell {
        // A non-NR identity produces a row with NR-ARFCN and PCI -1 and no signal, which fails
        // every ARFCN range check downstream.
        val identity = cellIdentity as? CellIdentityNr ?: return RawNrCell(
            -1,
            -1,
            null,
            null,
            null,
            isRegistered,
            cellConnectionStatus,
        )
        // A signal of another type leaves RSRP, RSRQ and SINR null, and no timing advance is read.
        val strength = cellSignalStrength as? CellSignalStrengthNr
        val signalMeasurements = strength?.toNrSignalMeasurements()
        val bands = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            identity.bands
                .toList()
                .filter { it > 0 }
                .distinct()
        } else {
            emptyList()
        }
        // The PLMN is kept only when both MCC and MNC are well-formed and not all zeros.
        val plmn = identity.mccString
            ?.takeIf { mcc -> mcc.matches(Regex("\\d{3}")) }
            ?.let { mcc ->
                identity.mncString
                    ?.takeIf { mnc -> mnc.matches(Regex("\\d{2,3}")) }
                    ?.let { mnc -> mcc + mnc }
            }
            ?.takeIf { plmn -> !plmn.all { it == '0' } }
        // NR timing advance is read only on API 34+ and kept only within 0..3846 µs.
        val timingAdvance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && strength != null) {
            strength.timingAdvanceMicros.takeIf { it in 0..3846 }
        } else {
            null
        }
        return RawNrCell(
            identity.nrarfcn,
            identity.pci,
            signalMeasurements?.rsrp,
            signalMeasurements?.rsrq,
            signalMeasurements?.sinr,
            isRegistered,
            cellConnectionStatus,
            bands,
            identity.nci,
            identity.tac,
            timingAdvance,
            plmn,
        )
    }

    // Uses the SS value, falling back to CSI when SS is unavailable.
    private fun preferSsMeasurement(ssValue: Int, csiValue: Int): Int? =
        ssValue.takeIf { it != CellInfo.UNAVAILABLE }
            ?: csiValue.takeIf { it != CellInfo.UNAVAILABLE }

    private fun CellSignalStrengthNr.toNrSignalMeasurements(): NrSignalMeasurements {
        val rsrp = preferSsMeasurement(ssRsrp, csiRsrp)
        val rsrq = preferSsMeasurement(ssRsrq, csiRsrq)
        val ssSinr = preferSsMeasurement(ssSinr, csiSinr)
        // A zero SINR without any RSRP or RSRQ is treated as missing.
        val sinr = ssSinr?.takeUnless { it == 0 && rsrp == null && rsrq == null }
        return NrSignalMeasurements(
            rsrp = rsrp,
            rsrq = rsrq,
            sinr = sinr,
        )
    }

    /**
     * Any exception gives an empty reading with the error text, which the debug report prints; no
     * exception reaches the caller.
     */
    private fun readGlobalLteSignal(manager: TelephonyManager): GlobalLteSignalReading = runCatching {
        val signalStrength = manager.signalStrength
        GlobalLteSignalReading(
            signals = signalStrength?.getCellSignalStrengths(CellSignalStrengthLte::class.java).orEmpty(),
            signalStrengthDump = signalStrength?.toString() ?: "null",
        )
    }.getOrElse { error ->
        GlobalLteSignalReading(
            signals = emptyList(),
            signalStrengthDump = "unavailable",
            error = "${error.javaClass.simpleName}: ${error.message.orEmpty()}",
        )
    }

    // Fills a missing serving-cell RSSNR from a single global LTE signal reading.
    private fun mergeGlobalLteSnr(
        cellInfoCells: List<RawLteCell>,
        globalSignals: List<CellSignalStrengthLte>,
    ): List<RawLteCell> {
        // Only applies when exactly one global LTE reading exists with an RSSNR that is neither
        // unavailable nor 0.
        val snr = globalSignals.singleOrNull()?.rssnr?.takeIf {
            it != CellInfo.UNAVAILABLE && it != 0
        } ?: return cellInfoCells
        // The first registered or primary-serving row is the target. Its SNR is overwritten only
        // when missing, unavailable or 0; a real value is kept.
        val index = cellInfoCells.indexOfFirst {
            it.isRegistered || it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING
        }
        if (index < 0) return cellInfoCells
        val currentSnr = cellInfoCells[index].snrTenthDb
        if (currentSnr != null && currentSnr != CellInfo.UNAVAILABLE && currentSnr != 0) return cellInfoCells
        return cellInfoCells.toMutableList().also {
            it[index] = it[index].copy(snrTenthDb = snr)
        }
    }

    private fun readGlobalNrSignal(manager: TelephonyManager): GlobalNrSignalReading = runCatching {
        val signalStrength = manager.signalStrength
        GlobalNrSignalReading(
            signals = signalStrength?.getCellSignalStrengths(CellSignalStrengthNr::class.java).orEmpty(),
            signalStrengthDump = signalStrength?.toString() ?: "null",
        )
    }.getOrElse { error ->
        GlobalNrSignalReading(
            signals = emptyList(),
            signalStrengthDump = "unavailable",
            error = "${error.javaClass.simpleName}: ${error.message.orEmpty()}",
        )
    }

    // A signal-only NR row built from the global SignalStrength, marked as a secondary serving cell.
    private fun CellSignalStrengthNr.toSignalOnlyRaw(): RawNrCell {
        val measurements = toNrSignalMeasurements()
        // With no NR-ARFCN, PCI or identity, the row is marked registered and secondary serving,
        // so it counts as serving NR evidence.
        return RawNrCell(
            -1,
            -1,
            measurements.rsrp,
            measurements.rsrq,
            measurements.sinr,
            true,
            CellInfo.CONNECTION_SECONDARY_SERVING,
            timingAdvance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                timingAdvanceMicros.takeIf { it in 0..3846 }
            } else {
                null
            },
        )
    }

    private fun mergeGlobalNrSignals(
        cellInfoCells: List<RawNrCell>,
        globalSignals: List<CellSignalStrengthNr>,
        promoteServing: Boolean,
    ): List<RawNrCell> {
        // With no global readings the cell rows pass through, and with no cell rows the
        // signal-only rows stand in for them.
        val globalCells = globalSignals.map { it.toSignalOnlyRaw() }
        if (globalCells.isEmpty()) return cellInfoCells
        if (cellInfoCells.isEmpty()) return globalCells
        // One row and one reading merge into one row whose fields come from the cell row first.
        // When promoteServing is set, the row also becomes registered and secondary serving.
        if (cellInfoCells.size == 1 && globalCells.size == 1) {
            val global = globalCells.single()
            val registered = cellInfoCells.single()
            return listOf(
                registered.copy(
                    ssRsrp = registered.ssRsrp ?: global.ssRsrp,
                    ssRsrq = registered.ssRsrq ?: global.ssRsrq,
                    ssSinr = registered.ssSinr ?: global.ssSinr,
                    isRegistered = registered.isRegistered || promoteServing,
                    connectionStatus = if (promoteServing) {
                        CellInfo.CONNECTION_SECONDARY_SERVING
                    } else {
                        registered.connectionStatus
                    },
                    timingAdvance = registered.timingAdvance ?: global.timingAdvance,
                ),
            )
        }
        // A single global reading only fills missing signal fields of the first serving row.
        if (globalCells.size == 1) {
            val servingIndex = cellInfoCells.indexOfFirst {
                it.isRegistered ||
                    it.connectionStatus == CellInfo.CONNECTION_PRIMARY_SERVING ||
                    it.connectionStatus == CellInfo.CONNECTION_SECONDARY_SERVING
            }
            // With no serving row the signal-only row is placed first, so it becomes the first
            // serving candidate for later checks.
            if (servingIndex < 0) return globalCells + cellInfoCells
            val global = globalCells.single()
            return cellInfoCells.toMutableList().also {
                val registered = it[servingIndex]
                it[servingIndex] = registered.copy(
                    ssRsrp = registered.ssRsrp ?: global.ssRsrp,
                    ssRsrq = registered.ssRsrq ?: global.ssRsrq,
                    ssSinr = registered.ssSinr ?: global.ssSinr,
                    timingAdvance = registered.timingAdvance ?: global.timingAdvance,
                )
            }
        }
        // Two or more global readings are appended after the cell rows rather than matched to
        // them.
        return cellInfoCells + globalCells
    }

    private fun nrServiceStateInfo(serviceState: ServiceState?): NrServiceStateInfo {
        if (serviceState == null) return NrServiceStateInfo()
        // The NR fields are parsed from ServiceState's text form, so any of them can be null when
        // the text lacks them.
        val raw = serviceState.toString()
        // Tries each name in order. A masked value such as "***" or a missing field moves on to
        // the next name, and null means none gave true or false.
        fun booleanField(vararg names: String): Boolean? {
            for (name in names) {
                val token = Regex("""\b${Regex.escape(name)}\s*[=:]\s*(true|false|\*+)""", RegexOption.IGNORE_CASE)
                    .find(raw)
                    ?.groupValues
                    ?.getOrNull(1)
                    ?.lowercase()
                when (token) {
                    "true" -> return true
                    "false" -> return false
                    else -> Unit
                }
            }
            return null
        }
        // Vendor-style 0/1 field; "1" gives true, "0" false, anything else null.
        fun binaryVendorField(name: String): Boolean? = Regex(
            """\b${Regex.escape(name)}\s*[=:]\s*([01])""",
            RegexOption.IGNORE_CASE,
        ).find(raw)?.groupValues?.getOrNull(1)?.let { it == "1" }
        // The equals sign is optional, and the captured word is upper-cased. An absent field gives
        // an empty string and therefore UNKNOWN.
        val nrState = Regex("""nrState\s*=?\s*([A-Za-z_]+)""")
            .find(raw)
            ?.groupValues
            ?.getOrNull(1)
            ?.uppercase()
            .orEmpty()
        // NOT_RESTRICTED is tested before RESTRICTED because it contains that word. For example,
        // "nrState=NOT_RESTRICTED" gives NOT_RESTRICTED, not RESTRICTED.
        val availabilityState = when {
            "CONNECTED" in nrState -> NrAvailabilityState.CONNECTED
            "NOT_RESTRICTED" in nrState -> NrAvailabilityState.NOT_RESTRICTED
            "RESTRICTED" in nrState -> NrAvailabilityState.RESTRICTED
            "NONE" in nrState -> NrAvailabilityState.NONE
            else -> NrAvailabilityState.UNKNOWN
        }
        return NrServiceStateInfo(
            availabilityState = availabilityState,
            enDcAvailable = booleanField("isEnDcAvailable") ?: binaryVendorField("EndcStatus"),
            nrAvailable = booleanField("isNrAvailable"),
            dcNrRestricted = booleanField("isDcNrRestricted") ?: binaryVendorField("RestrictDcnr"),
        )
    }

    private fun nrComponentBandwidths(
        rawBandwidthsKhz: List<Int>,
        lteBandwidthsKhz: List<Int>,
    ): List<Int> {
        // Removes one matching entry per LTE width. For example, raw [20000, 20000, 100000] minus
        // LTE [20000] leaves [20000, 100000], which is then kept only where TaiwanNrBands accepts
        // the width.
        val filtered = rawBandwidthsKhz.toMutableList()
        lteBandwidthsKhz.forEach { lteBandwidth ->
            val index = filtered.indexOf(lteBandwidth)
            if (index >= 0) filtered.removeAt(index)
        }
        return filtered.filter { it in TaiwanNrBands.validBandwidthsKhz }
    }

    // Entries from the first 40/60/80/90 MHz width onward, plus the slot matching the NR
    // primary profile's bandwidth, are treated as NR; the rest stay LTE.
    private fun splitNsaBandwidths(
        rawBandwidthsKhz: List<Int>,
        nrPrimaryProfile: TaiwanNrProfile?,
    ): NsaBandwidthPartition? {
        // Example: raw [15000, 20000, 40000, 100000] starts NR at index 2, so indexes 2 and 3 are
        // NR. A 20 MHz profile adds index 1, leaving LTE [15000] and NR [20000, 40000, 100000].
        val nrStartIndex = rawBandwidthsKhz.indexOfFirst { bandwidth ->
            bandwidth in setOf(40_000, 60_000, 80_000, 90_000)
        }
        val nrIndices = LinkedHashSet<Int>()
        if (nrStartIndex >= 0) nrIndices.addAll(nrStartIndex until rawBandwidthsKhz.size)
        if (nrPrimaryProfile != null) {
            val primaryBandwidthKhz = nrPrimaryProfile.bandwidthMhz * 1_000
            // The last matching index before the NR start is preferred. If the width only occurs
            // from the start onward, its first index is used, and that index is already in the
            // set.
            val primaryIndex = rawBandwidthsKhz.indices
                .filter { index -> rawBandwidthsKhz[index] == primaryBandwidthKhz }
                .filterNot { index -> nrStartIndex >= 0 && index >= nrStartIndex }
                .maxOrNull()
                ?: rawBandwidthsKhz.indexOf(primaryBandwidthKhz).takeIf { it >= 0 }
            if (primaryIndex != null) nrIndices.add(primaryIndex)
        }
        // Null when there is neither a start width nor a profile match, and the caller then uses
        // the raw list for LTE.
        if (nrIndices.isEmpty()) return null
        return NsaBandwidthPartition(
            lteCandidatesKhz = rawBandwidthsKhz.filterIndexed { index, _ -> index !in nrIndices },
            nrCandidatesKhz = rawBandwidthsKhz.filterIndexed { index, _ -> index in nrIndices },
            nrPrimaryProfile = nrPrimaryProfile,
        )
    }

    private fun effectiveComponentBandwidths(
        rawBandwidthsKhz: List<Int>,
        selectedIsDefaultDataSubscription: Boolean,
        hasExplicitSecondaryServingCell: Boolean,
        primaryBandwidthKhz: Int?,
        suppressStaleCaComponents: Boolean,
    ): List<Int> {
        // Only widths that are valid for Taiwan LTE count. If none remain, the result is empty
        // whatever the other flags say.
        val validWidths = rawBandwidthsKhz
            .filter { it in validTaiwanLteBandwidthsKhz }
        if (validWidths.isEmpty()) return emptyList()
        // When the idle or Wi-Fi heuristic says CA has been released, only the primary's width is
        // used. The first valid raw width is the fallback when the primary width is unknown.
        if (suppressStaleCaComponents) {
            return primaryBandwidthKhz?.let { listOf(it) } ?: validWidths.take(1)
        }
        // A non-default SIM without an explicit secondary row shows just the first valid width.
        if (!selectedIsDefaultDataSubscription && !hasExplicitSecondaryServingCell) {
            return validWidths.take(1)
        }
        // The default data subscription without CA or NSA display evidence shows only the primary width.
        if (selectedIsDefaultDataSubscription &&
            hasReceivedDisplayInfo &&
            !isLteAdvanced &&
            !isNrNsa &&
            !hasExplicitSecondaryServingCell
        ) {
            return validWidths.take(1)
        }
        // Otherwise every valid width is a component, in ServiceState order.
        return validWidths
    }

    private fun buildDebugReport(
        manager: TelephonyManager,
        subscriptionId: Int,
        cells: List<CellInfo>,
        serviceStateRaw: String,
        rawServiceCellBandwidthsKhz: List<Int>,
        effectiveServiceCellBandwidthsKhz: List<Int>,
        nrComponentBandwidthsKhz: List<Int>,
        nsaBandwidthPartition: NsaBandwidthPartition?,
        selectedIsDefaultDataSubscription: Boolean,
        hasExplicitSecondaryServingCell: Boolean,
        hasExplicitNrServingCell: Boolean,
        endcConnected: Boolean,
        endcConnectionSource: String,
        isLikelyRrcIdleAfterCaRelease: Boolean,
        isLikelyRrcIdleAfterWifiHandoff: Boolean,
        isWifiDefaultNetwork: Boolean,
        nrServiceState: NrServiceStateInfo,
        hasNrUpperLayerIndicator: Boolean,
        isDcNrRestricted: Boolean,
        has5gIndicatorContext: Boolean,
        globalLteSignal: GlobalLteSignalReading,
        globalNrSignal: GlobalNrSignalReading,
        hasNrTableData: Boolean,
        classifiedLteCells: List<DisplayCell>,
    ): String = buildString {
        // Apart from the values passed in, this reads live manager state such as the data network
        // type and duplex mode, and the current display and physical-channel fields. These can
        // differ slightly from what the snapshot used.
        appendLine("資料來源：Android 公開 Telephony API")
        appendLine("dataSubscriptionId=$subscriptionId")
        appendLine("networkOperator=${manager.networkOperator}")
        appendLine("networkOperatorName=${manager.networkOperatorName}")
        appendLine("dataNetworkType=${runCatching { manager.dataNetworkType }.getOrDefault(0)}")
        appendLine("LTE-CA display flag=$isLteAdvanced (received=$hasReceivedDisplayInfo)")
        appendLine("NR-NSA display flag=$isNrNsa (received=$hasReceivedDisplayInfo)")
        appendLine(
            "EN-DC connection confirmed=$endcConnected (source=$endcConnectionSource; no NR bandwidth-only inference)",
        )
        appendLine("ServiceState NR 解析=$nrServiceState (null=欄位未公開或已遮罩)")
        appendLine(
            "5G indicators: ULI=$hasNrUpperLayerIndicator, ENDC=$isNrNsa, DCNR-R=$isDcNrRestricted, visible=$has5gIndicatorContext",
        )
        appendLine("ServiceState.toString(): $serviceStateRaw")
        appendLine(
            "ServiceState.duplexMode=${runCatching { manager.serviceState?.duplexMode }.getOrNull()} " +
                "(current service only)",
        )
        appendLine("selectedIsDefaultDataSubscription=$selectedIsDefaultDataSubscription")
        appendLine("hasExplicitSecondaryServingCell=$hasExplicitSecondaryServingCell")
        appendLine("hasExplicitNrServingCell=$hasExplicitNrServingCell")
        appendLine("isLikelyRrcIdleAfterCaRelease=$isLikelyRrcIdleAfterCaRelease")
        appendLine("isWifiDefaultNetwork=$isWifiDefaultNetwork")
        appendLine(
            "isLikelyRrcIdleAfterWifiHandoff=$isLikelyRrcIdleAfterWifiHandoff " +
                "(Wi-Fi default + LTE eNB unchanged >=15s + no EN-DC)",
        )
        appendLine("NR 連接表目前有資料=$hasNrTableData")
        appendLine(physicalChannelDebug)
        appendLine("Global SignalStrength LTE count=${globalLteSignal.signals.size}")
        globalLteSignal.error?.let { appendLine("Global SignalStrength LTE read error=$it") }
        globalLteSignal.signals.forEachIndexed { index, signal ->
            appendLine(
                "Global LTE SignalStrength #${index + 1}: " +
                    "rssi=${signal.rssi}, rsrp=${signal.rsrp}, rsrq=${signal.rsrq}, " +
                    "rssnr=${signal.rssnr}, cqi=${signal.cqi}, timingAdvance=${signal.timingAdvance}",
            )
            appendLine("Global LTE SignalStrength #${index + 1}.toString(): $signal")
        }
        appendLine("Global SignalStrength NR count=${globalNrSignal.signals.size}")
        globalNrSignal.error?.let { appendLine("Global SignalStrength NR read error=$it") }
        globalNrSignal.signals.forEachIndexed { index, signal ->
            appendLine(
                "Global NR SignalStrength #${index + 1} SS: " +
                    "rsrp=${signal.ssRsrp}, rsrq=${signal.ssRsrq}, sinr=${signal.ssSinr}",
            )
            appendLine(
                "Global NR SignalStrength #${index + 1} CSI: " +
                    "rsrp=${signal.csiRsrp}, rsrq=${signal.csiRsrq}, sinr=${signal.csiSinr}",
            )
            val effectiveRsrp = preferSsMeasurement(signal.ssRsrp, signal.csiRsrp)
            val effectiveRsrq = preferSsMeasurement(signal.ssRsrq, signal.csiRsrq)
            val effectiveSinr = preferSsMeasurement(signal.ssSinr, signal.csiSinr)
            appendLine(
                "Global NR SignalStrength #${index + 1} used as SS: " +
                    "rsrp=$effectiveRsrp, rsrq=$effectiveRsrq, sinr=$effectiveSinr",
            )
            appendLine("Global NR SignalStrength #${index + 1}.toString(): $signal")
        }
        appendLine("Global LTE SignalStrength.toString(): ${globalLteSignal.signalStrengthDump}")
        appendLine("Global NR SignalStrength.toString(): ${globalNrSignal.signalStrengthDump}")
        appendLine("ServiceState.cellBandwidthsKhz(raw)=$rawServiceCellBandwidthsKhz")
        appendLine("componentBandwidthsKhz(used by UI)=$effectiveServiceCellBandwidthsKhz")
        if (nsaBandwidthPartition != null) {
            val nrPrimary = nsaBandwidthPartition.nrPrimaryProfile
            val nrPrimaryText = nrPrimary?.let {
                "N${it.bandNumber}/${it.bandwidthMhz}MHz/${it.nrarfcn}"
            } ?: "none"
            appendLine(
                "NSA bandwidth partition: LTE=${nsaBandwidthPartition.lteCandidatesKhz}, " +
                    "NR=${nsaBandwidthPartition.nrCandidatesKhz}; NR P identity reservation=$nrPrimaryText",
            )
        }
        appendLine("NR componentBandwidthsKhz(used by UI)=$nrComponentBandwidthsKhz")
        // Lists cells that CellClassifier flagged as NSA-promoted secondaries. The eNB is shown
        // only when LteStationIdentity accepts the row.
        val promotedSCells = classifiedLteCells.filter { it.isNsaPromotedSecondary }
        appendLine(
            "同站台 S Cell 補強（NSA/LTE-CA）=" +
                if (promotedSCells.isEmpty()) "無" else promotedSCells.joinToString { c ->
                    val enb = if (LteStationIdentity.isValid(c.raw)) "eNB=${c.raw.eci / 256L}" else "CI/TAC 未公開（以 PCI+TA+CHT CA 組合補強）"
                    "EARFCN=${c.raw.earfcn}, PCI=${c.raw.pci}, $enb"
                },
        )
        appendLine("cellInfoCount=${cells.size}")

        // Numbering is 1-based over all CellInfo rows, so LTE entries may skip numbers where other
        // RATs sit.
        val lteObservationOrder = cells.mapIndexedNotNull { index, cell ->
            (cell as? CellInfoLte)?.let {
                "#${index + 1} EARFCN=${it.cellIdentity.earfcn}, registered=${it.isRegistered}, " +
                    "conn=${it.cellConnectionStatus}"
            }
        }
        appendLine("LTE 原始 CellInfo 順序（實驗用，非 S 編號）=${lteObservationOrder.joinToString(" -> ")}")

        // Each row gets a block with its class, registration and connection status, the
        // RAT-specific identity and signal fields, and the platform's own toString output.
        cells.forEachIndexed { index, cellInfo ->
            appendLine()
            appendLine("========== CellInfo #${index + 1}: ${cellInfo.javaClass.simpleName} ==========")
            appendLine("registered=${cellInfo.isRegistered}")
            appendLine("connectionStatus=${cellInfo.cellConnectionStatus}")

            if (cellInfo is CellInfoLte) {
                val lteIdentity = cellInfo.cellIdentity
                val lteSignal = cellInfo.cellSignalStrength
                val bandText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    lteIdentity.bands.joinToString(",")
                } else {
                    "API<30"
                }
                appendLine(
                    "LTE identity: earfcn=${lteIdentity.earfcn}, bands=[$bandText], pci=${lteIdentity.pci}, " +
                        "ci=${lteIdentity.ci}, tac=${lteIdentity.tac}, bandwidthKhz=${lteIdentity.bandwidth}",
                )
                appendLine(
                    "LTE signal: rssi=${lteSignal.rssi}, rsrp=${lteSignal.rsrp}, rsrq=${lteSignal.rsrq}, " +
                        "rssnr=${lteSignal.rssnr}, cqi=${lteSignal.cqi}, " +
                        "timingAdvance=${lteSignal.timingAdvance}",
                )
                appendLine("CellIdentityLte.toString(): $lteIdentity")
                appendLine("CellSignalStrengthLte.toString(): $lteSignal")
            }

            if (cellInfo is CellInfoNr) {
                val nrIdentity = cellInfo.cellIdentity as? CellIdentityNr
                val nrSignal = cellInfo.cellSignalStrength as? CellSignalStrengthNr
                val bandText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    nrIdentity?.bands?.joinToString(",") ?: "unavailable"
                } else {
                    "API<30"
                }
                appendLine(
                    "NR identity: nrarfcn=${nrIdentity?.nrarfcn}, bands=[$bandText], pci=${nrIdentity?.pci}, " +
                        "nci=${nrIdentity?.nci}, tac=${nrIdentity?.tac}",
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    appendLine("NR timingAdvanceRaw=${nrSignal?.timingAdvanceMicros}")
                }
                appendLine("NR signal SS: rsrp=${nrSignal?.ssRsrp}, rsrq=${nrSignal?.ssRsrq}, sinr=${nrSignal?.ssSinr}")
                appendLine("NR signal CSI: rsrp=${nrSignal?.csiRsrp}, rsrq=${nrSignal?.csiRsrq}, sinr=${nrSignal?.csiSinr}")
                val effectiveRsrp = nrSignal?.let { preferSsMeasurement(it.ssRsrp, it.csiRsrp) }
                val effectiveRsrq = nrSignal?.let { preferSsMeasurement(it.ssRsrq, it.csiRsrq) }
                val effectiveSinr = nrSignal?.let { preferSsMeasurement(it.ssSinr, it.csiSinr) }
                appendLine("NR signal used as SS: rsrp=$effectiveRsrp, rsrq=$effectiveRsrq, sinr=$effectiveSinr")
                appendLine("CellIdentityNr.toString(): $nrIdentity")
                appendLine("CellSignalStrengthNr.toString(): ${cellInfo.cellSignalStrength}")
            }

            if (cellInfo is CellInfoWcdma) {
                val identity = cellInfo.cellIdentity
                val signal = cellInfo.cellSignalStrength
                // Ec/No is printed only on API 30+; older levels print a marker instead.
                val ecNo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) signal.ecNo else "API<30"
                appendLine(
                    "WCDMA identity: uarfcn=${identity.uarfcn}, psc=${identity.psc}, " +
                        "cid=${identity.cid}, lac=${identity.lac}",
                )
                appendLine("WCDMA signal: rssi=${parseWcdmaRssi(signal.toString())}, rscp=${signal.dbm}, ecNo=$ecNo")
                appendLine("CellIdentityWcdma.toString(): $identity")
                appendLine("CellSignalStrengthWcdma.toString(): $signal")
            }

            appendLine("CellInfo.toString(): $cellInfo")
        }
    }

    /**
     * Turns a TelephonyManager cell-info request into a coroutine result; both paths resume through
     * readFrameworkResume with the same handler and fallback.
     */
    private class CellInfoResultCallback(
        private val reader: TelephonyReader,
        private val manager: TelephonyManager,
        private val subscriptionId: Int,
        private val nearbyScanOnly: Boolean,
        private val historicalStations: List<StoredStation>,
        private val includeDebugReport: Boolean,
        private val callbackHandler: Handler,
        private val cachedFallback: Runnable,
        private val continuation: CancellableContinuation<NetworkSnapshot>
    ) : TelephonyManager.CellInfoCallback() {
        /**
         * Runs on the main executor. The rows are parsed through the guarded path, and the pending
         * fallback is cancelled as part of resuming.
         */
        override fun onCellInfo(cellInfo: MutableList<CellInfo>) {
            reader.readFrameworkResume(
                callbackHandler, cachedFallback, continuation,
                reader.readFrameworkGuardedSnapshot(
                    manager,
                    subscriptionId,
                    nearbyScanOnly,
                    historicalStations,
                    includeDebugReport,
                    cellInfo,
                    "callback"
                )
            )
        }

        /**
         * On an error, the error code and detail are not used; the reply comes from the cached
         * cell list, with the same in-service rule as the timeout.
         */
        override fun onError(errorCode: Int, detail: Throwable?) {
            reader.readFrameworkResume(
                callbackHandler, cachedFallback, continuation,
                reader.readFrameworkCachedSnapshot(
                    nearbyScanOnly,
                    subscriptionId,
                    manager,
                    historicalStations,
                    includeDebugReport
                )
            )
        }
    }

    /**
     * Posted on the main looper with the read's timeout. It builds a snapshot from the cached cell
     * list only if the caller is still waiting.
     */
    private class CachedFallbackRunnable(
        private val continuation: CancellableContinuation<NetworkSnapshot>,
        private val reader: TelephonyReader,
        private val nearbyScanOnly: Boolean,
        private val subscriptionId: Int,
        private val manager: TelephonyManager,
        private val historicalStations: List<StoredStation>,
        private val includeDebugReport: Boolean
    ) : Runnable {
        // Resumes with the cached snapshot if the continuation is still waiting.
        override fun run() {
            // A successful callback removes this runnable before resuming, but the check still
            // guards against a run after cancellation.
            if (continuation.isActive) {
                continuation.resumeWith(
                    Result.success(
                        reader.readFrameworkCachedSnapshot(
                            nearbyScanOnly,
                            subscriptionId,
                            manager,
                            historicalStations,
                            includeDebugReport
                        )
                    )
                )
            }
        }
    }

    /**
     * Registered with invokeOnCancellation; it only removes the pending fallback and does not
     * touch the cell-info request.
     */
    private class CancelCallbackRemover(private val callbackHandler: Handler, private val cachedFallback: Runnable) :
        Function1<Throwable?, Unit> {
        override operator fun invoke(ignored: Throwable?) {
            callbackHandler.removeCallbacks(cachedFallback)
        }
    }
}
