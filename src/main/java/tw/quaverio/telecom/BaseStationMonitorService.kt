/*
 * Runs a started foreground service that polls telephony readings on a background loop, keeps an
 * ongoing notification summarizing the serving cell, and passes each reading to alert, event,
 * sound, map and history stores. The companion's start, setUiActive, setReplayActive and stop send
 * intents that onStartCommand turns into the uiIsActive and replayActive flags, and the polling
 * coroutine checks those flags on every pass. A process-wide monitoringEnabled flag gates every
 * entry point, so after stop or task removal, later intents stop the service instead of resuming
 * it. Persistent writes to history, the event log, the station database and map radio updates run
 * only while hasActiveWriteLicense passes. onDestroy turns off map recording, cancels the
 * coroutine scope, closes every reader and removes the notification under notificationLock.
 */
package tw.quaverio.telecom

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.telephony.SubscriptionManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Binding is not supported, so the service lives only between start commands and stopSelf or
 * stopService.
 */
class BaseStationMonitorService : Service() {
    /**
     * SupervisorJob keeps a failure in the settings collector from cancelling the monitoring loop,
     * and the reverse. The IO dispatcher is used because telephony reads and storage writes block.
     * onDestroy cancels the whole scope.
     */
    private val monitoringScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Reader for the primary subscription, created in onCreate and closed in onDestroy.
     */
    private lateinit var reader: TelephonyReader
    /**
     * Holds one reader per non-primary subscription id, filled lazily by the loop with putIfAbsent
     * and pruned when a subscription disappears. It is a concurrent map because onDestroy clears
     * it on the main thread while the loop runs on IO.
     */
    private val databaseReaders = java.util.concurrent.ConcurrentHashMap<Int, TelephonyReader>()
    private lateinit var settingsRepository: AppSettingsRepository
    private lateinit var stationDatabaseRepository: StationDatabaseRepository
    private lateinit var eventLogRepository: EventLogRepository
    private lateinit var alertNotifier: NetworkAlertNotifier
    /**
     * The three evaluators live as long as the service and are reset together in onStartCommand
     * when a replay ends.
     */
    private val alertEvaluator = NetworkAlertEvaluator()
    private val dataEventEvaluator = NetworkEventEvaluator()
    private val dataSoundEvaluator = NetworkSoundEvaluator()
    private lateinit var soundPlayer: NetworkSoundPlayer
    /**
     * Remembers the running loop so startMonitoring never launches a second one while it is
     * active.
     */
    private var monitoringJob: Job? = null
    /**
     * Written on the main thread by onStartCommand and read by the IO loop, hence volatile.
     */
    @Volatile private var uiIsActive: Boolean = false
    @Volatile private var replayActive: Boolean = false
    /**
     * The last primary snapshot posted, kept so a settings change can rebuild the notification
     * without waiting for a new reading.
     */
    @Volatile private var notificationSnapshot: NetworkSnapshot? = null
    /**
     * Set by onDestroy so late updates from the loop do not repost the notification; every start
     * command clears it again.
     */
    @Volatile private var stopping: Boolean = false
    private var foregroundStarted: Boolean = false
    /**
     * Serializes notification posts against the cancel and stopForeground in onDestroy, so an
     * update in flight cannot bring the notification back after removal.
     */
    private val notificationLock = Any()

    override fun onCreate() {
        super.onCreate()
        // The process-wide write flag is overwritten here from the stored license; a missing
        // license yields false.
        persistentWritesAllowed =
            AppLicenseRepository.load(applicationContext)?.allowsFullUse() == true
        reader = TelephonyReader(applicationContext)
        settingsRepository = AppSettingsRepository(applicationContext)
        stationDatabaseRepository = StationDatabaseStore.repository(applicationContext)
        ReplayHistoryStore.initialize(applicationContext)
        eventLogRepository = NetworkEventStore.repository(applicationContext)
        // Retention is initialized from the settings value at creation time.
        eventLogRepository.initializeRetention(settingsRepository.settings.value.eventRetention.days)
        alertNotifier = NetworkAlertNotifier(applicationContext)
        soundPlayer = NetworkSoundPlayer(applicationContext)
        // The collector runs for the service's whole lifetime and ends only when monitoringScope
        // is cancelled.
        monitoringScope.launch {
            settingsRepository.settings.collect(SettingsCollector(this@BaseStationMonitorService))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every accepted intent updates the flags first, then makes sure the service is in the
     * foreground, then starts the loop. All paths return START_NOT_STICKY, so the system does not
     * recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Never resume monitoring after it has been explicitly stopped.
        if (!monitoringEnabled) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A new start command after onDestroy set the flag lets notification updates resume.
        stopping = false
        if (
            intent?.action == ACTION_START ||
            intent?.action == ACTION_SET_UI_ACTIVE
        ) {
            // Both actions carry EXTRA_UI_ACTIVE; when the extra is missing the UI counts as
            // inactive.
            uiIsActive = intent.getBooleanExtra(EXTRA_UI_ACTIVE, false)
            updateMapLocationTracking()
        }
        if (intent?.action == ACTION_SET_REPLAY_ACTIVE) {
            // The old value is kept so that only a true to false transition counts as the end of a
            // replay.
            val previousReplayActive = replayActive
            replayActive = intent.getBooleanExtra(EXTRA_REPLAY_ACTIVE, false)
            MapLocationRecorder.setReplayActive(replayActive)
            // Evaluator state is dropped only when a replay ends; starting a replay or repeating
            // false leaves it alone.
            if (previousReplayActive && !replayActive) {
                alertEvaluator.reset()
                dataEventEvaluator.reset()
                dataSoundEvaluator.reset()
            }
            // Passes a null snapshot: during a replay the replay texts are shown, and after it the
            // generic texts stay until the next pass posts a reading. Before foreground promotion
            // this call does nothing.
            updateMonitoringNotification(null)
        }
        // Monitoring needs the foreground state; if promotion fails, only this start request is
        // stopped.
        if (!ensureForeground()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Returns at once when a loop is already active, so repeated intents do not stack loops.
        startMonitoring()
        return START_NOT_STICKY
    }

    /**
     * Promotes the service once per instance; later calls return true without reposting. The
     * channel is created first because the notification is built for CHANNEL_ID.
     */
    private fun ensureForeground(): Boolean {
        if (foregroundStarted) return true
        createChannel()
        val notification = buildMonitoringNotification(null)
        // Foreground promotion may throw; report the failure instead of crashing the service.
        return runCatching {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
            // Set only after startForeground returns, so a throw leaves it false and the next
            // start command tries again.
            foregroundStarted = true
        }.isSuccess
    }

    /**
     * Rebuilds the map recorder configuration from the current settings, the license and
     * uiIsActive. It runs on every settings emission, on start and UI intents, and on every pass
     * that gets a snapshot.
     */
    private fun updateMapLocationTracking() {
        runCatching {
            val settings = settingsRepository.settings.value
            // Example: licensed, tracking on, mode not ALWAYS and UI hidden gives false; the same
            // settings with the UI visible give true.
            val backgroundMapEnabled =
                hasActiveWriteLicense() &&
                    settings.mapLocationTrackingEnabled &&
                    (
                        settings.mapLocationTrackingMode ==
                            MapLocationTrackingMode.ALWAYS ||
                            uiIsActive
                    )
            MapLocationRecorder.configure(
                context = applicationContext,
                enabled = backgroundMapEnabled,
                estimateStationPositions =
                    settings.mapStationPositionEstimationEnabled,
                requestedSamplingIntervalMillis = settings.dataRefreshIntervalSeconds * 1_000L,
                monitorGpsSignal =
                    settings.mapLocationTrackingEnabled &&
                        settings.notifyDistantStation,
            )
        }.onFailure { error ->
            Log.e(LOG_TAG, "Map tracking configuration failed", error)
        }
    }

    /**
     * Both the process-wide flag and a freshly loaded license must allow full use. The license is
     * reloaded on every call, so a change takes effect on the next check.
     */
    private fun hasActiveWriteLicense(): Boolean =
        persistentWritesAllowed &&
            AppLicenseRepository.load(applicationContext)?.allowsFullUse() == true

    /**
     * Tapping opens MainActivity with CLEAR_TOP and SINGLE_TOP, which reuses a running instance.
     * Request code 0 with FLAG_UPDATE_CURRENT replaces the same PendingIntent on every rebuild.
     */
    private fun buildMonitoringNotification(snapshot: NetworkSnapshot?): Notification {
        val notificationIcon =
            settingsRepository.settings.value.monitoringNotificationIcon
        val contentIntent =
            Intent(this, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                .let { activityIntent ->
                    PendingIntent.getActivity(
                        this,
                        0,
                        activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE,
                    )
                }
        // setOnlyAlertOnce keeps the frequent reposts from alerting again, and ongoing keeps the
        // notification from being swiped away.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(notificationIcon.drawableResource)
            .setContentTitle(notificationTitle(snapshot))
            .setContentText(notificationDetail(snapshot))
            .setContentIntent(contentIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build()
    }

    /**
     * Does nothing before foreground promotion, while stopping, or after monitoring is disabled.
     * The check and the notify share notificationLock with onDestroy, so a cancel cannot be undone
     * by an update. Errors from notify are swallowed.
     */
    private fun updateMonitoringNotification(snapshot: NetworkSnapshot?) {
        synchronized(notificationLock) {
            if (!foregroundStarted || stopping || !monitoringEnabled) return
            runCatching {
                getSystemService(NotificationManager::class.java)?.notify(
                    NOTIFICATION_ID,
                    buildMonitoringNotification(snapshot),
                )
            }
        }
    }

    /**
     * The title is chosen in order: replay, no snapshot, NR SA, WCDMA, then the LTE path for
     * everything else.
     */
    private fun notificationTitle(snapshot: NetworkSnapshot?): String {
        if (replayActive) return "基地台回放中"
        return if (snapshot == null) {
            "基地台監測中"
        } else if (snapshot.rat == RadioAccessTechnology.NR_SA) {
            val primary = snapshot.nrSaPrimaryCell()
            // The band comes from the measured TaiwanNrBands profile, or else from the first
            // positive band the cell reports.
            val band = primary?.let { cell ->
                TaiwanNrBands.measuredProfile(snapshot.carrier, cell)?.bandNumber
            } ?: primary?.reportedBands?.firstOrNull { it > 0 }
            // When the primary's NRARFCN is exactly 517230 and the band is 38 or 41, the title
            // shows both as N38/41.
            val n38n41 =
                primary?.nrarfcn == 517_230 &&
                (band == 38 || band == 41)
            // Example: band 78 gives "N78", and no band at all gives "NR".
            val bandDisplay = when {
                n38n41 -> "N38/41"
                band != null -> "N$band"
                else -> "NR"
            }
            "${snapshot.carrier.displayName} $bandDisplay | 5G SA"
        } else if (snapshot.rat == RadioAccessTechnology.WCDMA) {
            // Uses the first ACTIVE WCDMA cell; without one the band shows "-".
            val primary = snapshot.wcdmaCells
                .firstOrNull { it.role == WcdmaCellRole.ACTIVE }
            val band = primary?.bandDisplay ?: "-"
            "${snapshot.carrier.displayName} $band | " +
                (snapshot.wcdmaNetworkType?.displayLabel ?: "3G WCDMA")
        } else {
            val cells = snapshot.cells
            val primary = cells.firstOrNull { it.role == CellRole.PRIMARY }
            // An LTE snapshot without a PRIMARY cell falls back to the generic monitoring title.
            if (primary == null) {
                "基地台監測中"
            } else {
                // A trailing "*" is stripped and only values starting with "B" are kept, so "B3*"
                // becomes "B3" and anything else becomes "-".
                val band = primary.bandDisplay
                    .removeSuffix("*")
                    .takeIf { it.startsWith("B") }
                    ?: "-"
                // Every cell that is not a neighbor counts as a serving component.
                val caCount = cells.count { it.role != CellRole.NEIGHBOR }
                // Takes the larger of the listed and reported counts; for example, two listed
                // cells with three reported give "4G 3CA".
                val observedCa = maxOf(caCount, snapshot.reportedServingComponentCount)
                // NSA takes precedence over the CA count, and isLteAdvanced gives "4G CA" only
                // when at most one component is seen.
                val technology = when {
                    snapshot.isNrNsa -> "4G+5G NSA"
                    observedCa > 1 -> "4G ${observedCa}CA"
                    snapshot.isLteAdvanced -> "4G CA"
                    else -> "4G"
                }
                "${snapshot.carrier.displayName} $band | $technology"
            }
        }
    }

    /**
     * Mirrors the title branches. When fullyHideTacAndEnb is set, the area and station numbers are
     * masked with MASK_THREE; otherwise they are printed raw.
     */
    private fun notificationDetail(snapshot: NetworkSnapshot?): String {
        if (replayActive) return "回放歷史資料中，已暫停即時監測"
        if (snapshot == null) return "愛蓁電信正在監測目前基地台資訊"
        val settings = settingsRepository.settings.value
        return if (snapshot.rat == RadioAccessTechnology.NR_SA) {
            val primary = snapshot.nrSaPrimaryCell()
            // The identity is derived using the configured gNB cell length; a null primary or
            // identity leaves every field as "-".
            val sa = NrSaIdentity.from(
                raw = primary,
                carrier = snapshot.carrier,
                overseasGnbLength = settings.nrGnbCellLength,
            )
            val station = sa?.station
            // A null mode means no masking, so the raw number is printed.
            val privacyMode = if (settings.fullyHideTacAndEnb) {
                StationIdentityPrivacyMode.MASK_THREE
            } else {
                null
            }
            val tac = station?.tac?.let {
                privacyMode?.let { mode -> StationIdentityPrivacy.tac(it, mode) } ?: it.toString()
            } ?: "-"
            val gnb = station?.enb?.let {
                privacyMode?.let { mode -> StationIdentityPrivacy.enb(it, mode) } ?: it.toString()
            } ?: "-"
            // Only a positive cell value is shown.
            val nci = station?.cell?.takeIf { it > 0 } ?: "-"
            "TAC $tac | gNB $gnb | Cell $nci"
        } else if (snapshot.rat == RadioAccessTechnology.WCDMA) {
            val primary = snapshot.wcdmaCells
                .firstOrNull { it.role == WcdmaCellRole.ACTIVE }
            val station = WcdmaStationInfo.from(primary)
            // Same masking rule as the NR branch, written with takeIf.
            val privacyMode = settings.fullyHideTacAndEnb
                .takeIf { it }
                ?.let { StationIdentityPrivacyMode.MASK_THREE }
            // LAC goes through the TAC masker and RNC through the eNB masker.
            val lac = station?.lac?.let {
                privacyMode?.let { mode -> StationIdentityPrivacy.tac(it, mode) }
                    ?: it.toString()
            } ?: "-"
            val rnc = station?.rnc?.let {
                privacyMode?.let { mode -> StationIdentityPrivacy.enb(it.toLong(), mode) }
                    ?: it.toString()
            } ?: "-"
            val cid = station?.cid ?: "-"
            val psc = station?.psc ?: "-"
            "$lac | $rnc | $cid | $psc"
        } else {
            // Without a PRIMARY cell, returns the same text as a null snapshot.
            val primary = snapshot.cells
                .firstOrNull { it.role == CellRole.PRIMARY }
                ?: return "愛蓁電信正在監測目前基地台資訊"
            val station = StationResolver.from(primary, snapshot.carrier)
            val privacyMode = settings.fullyHideTacAndEnb
                .takeIf { it }
                ?.let { StationIdentityPrivacyMode.MASK_THREE }
            val tac = station?.tac?.let {
                privacyMode?.let { mode -> StationIdentityPrivacy.tac(it, mode) } ?: it.toString()
            } ?: "-"
            val enb = station?.enb?.let {
                privacyMode?.let { mode -> StationIdentityPrivacy.enb(it, mode) } ?: it.toString()
            } ?: "-"
            // A PCI outside 0..503 is shown as "-", for example 504.
            val pci = primary.raw.pci.takeIf { it in 0..503 }?.toString() ?: "-"
            // "dBm" is appended only to a real reading, so "-110" becomes "-110dBm".
            val rsrp = primary.rsrpDisplay.takeIf { it != "-" }?.plus("dBm") ?: "-"
            "$tac | $enb | $pci | $rsrp"
        }
    }

    /**
     * stopping is set first so any update the loop is still making becomes a no-op. Map writes and
     * distant recording are turned off before the live session ends.
     */
    override fun onDestroy() {
        stopping = true
        alertNotifier.release()
        runCatching {
            val settings = settingsRepository.settings.value
            // Only the write and distant flags are forced off; the other settings are passed
            // through as they are.
            MapLocationRecorder.configure(
                context = applicationContext,
                enabled = false,
                estimateStationPositions =
                    settings.mapStationPositionEstimationEnabled,
                requestedSamplingIntervalMillis = settings.dataRefreshIntervalSeconds * 1_000L,
                monitorGpsSignal = false,
            )
        }.onFailure { error ->
            Log.e(LOG_TAG, "Map tracking shutdown failed", error)
        }
        MapLocationRecorder.endLiveMapSession()
        // Cancelling the scope stops the loop and the settings collector from starting further
        // passes.
        monitoringScope.cancel()
        // Each close is wrapped separately, so one failing reader does not keep the others open.
        runCatching { reader.close() }
            .onFailure { error -> Log.e(LOG_TAG, "Primary reader shutdown failed", error) }
        databaseReaders.values.forEach { secondaryReader ->
            runCatching { secondaryReader.close() }
                .onFailure { error -> Log.e(LOG_TAG, "Secondary reader shutdown failed", error) }
        }
        databaseReaders.clear()
        // Under the lock, a concurrent update either finishes before the cancel or sees
        // foregroundStarted false and does nothing.
        synchronized(notificationLock) {
            getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
            @Suppress("DEPRECATION")
            stopForeground(STOP_FOREGROUND_REMOVE)
            foregroundStarted = false
        }
        super.onDestroy()
    }

    /**
     * Removing the task disables monitoring for the whole process, so pending or later intents
     * stop the service; only start turns it back on.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        monitoringEnabled = false
        MapLocationRecorder.endLiveMapSession()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Each pass waits while the UI or a replay is active, prunes stale readers, picks the primary
     * subscription, reads it with a timeout, posts and records it, runs evaluations, records the
     * other subscriptions, then sleeps for the refresh interval.
     */
    private fun startMonitoring() {
        // A finished or cancelled job lets a new loop start.
        if (monitoringJob?.isActive == true) return
        monitoringJob = monitoringScope.launch {
            while (isActive) {
                try {
                    // Polls at 500 ms so the loop resumes soon after both flags clear.
                    if (uiIsActive || replayActive) {
                        // Skip polling while the UI is visible or a replay is running.
                        delay(UI_ACTIVE_POLL_DELAY_MILLIS)
                        continue
                    }
                    val subscriptions = reader.activeSubscriptions()
                    val activeSubIds = subscriptions.map { it.subscriptionId }.toSet()
                    // Close readers of subscriptions that are no longer active.
                    databaseReaders.entries
                        .filter { it.key !in activeSubIds }
                        .forEach { (subId, secondaryReader) ->
                            if (databaseReaders.remove(subId, secondaryReader)) {
                                secondaryReader.close()
                            }
                        }
                    // With no SIM at all the reader runs a nearby scan instead of a subscription read.
                    val noSimScan = subscriptions.isEmpty()
                    // The default data subscription is used only if it is among the active ones;
                    // otherwise it is null.
                    val defaultSubId = SubscriptionManager.getDefaultDataSubscriptionId()
                        .takeIf { it in activeSubIds }
                    // Falls back to the first active subscription, or null when there are none.
                    val primarySubId = defaultSubId
                        ?: subscriptions.firstOrNull()?.subscriptionId
                    // A read that takes longer than 2.5 s yields null, which skips posting and
                    // evaluation but still waits the refresh interval.
                    val primarySnapshot = withTimeoutOrNull(READ_TIMEOUT_MILLIS) {
                        reader.loadSnapshot(
                            subscriptionId = primarySubId,
                            noSimScan = noSimScan,
                        )
                    }
                    // A replay may have started during the read; the reading is discarded and the
                    // loop goes back to waiting.
                    if (replayActive) {
                        delay(UI_ACTIVE_POLL_DELAY_MILLIS)
                        continue
                    }
                    if (primarySnapshot != null) {
                        // The license is checked once and used for both the map update and the
                        // history append below.
                        val shouldWriteHistoricalData = hasActiveWriteLicense()
                        updateMapLocationTracking()
                        if (shouldWriteHistoricalData) {
                            MapLocationRecorder.updateRadio(
                                snapshot = primarySnapshot,
                                subscriptionId = primarySubId,
                            )
                        }
                        // Publish the snapshot to the notification before the history write runs.
                        notificationSnapshot = primarySnapshot
                        // The notification is updated whether or not writes are licensed.
                        updateMonitoringNotification(primarySnapshot)
                        if (shouldWriteHistoricalData) {
                            // Stores the frame with debugText cleared. RRC shows CONNECTED only
                            // with connection evidence, and per-cell measurement means at least
                            // one cell has an SNR other than "-" or "0".
                            ReplayHistoryStore.append(
                                context = applicationContext,
                                frame = ReplayFrame(
                                    capturedAtMillis = System.currentTimeMillis(),
                                    subscriptionId = primarySubId,
                                    snapshot = primarySnapshot.copy(debugReport = ""),
                                    rrcStatus = if (primarySnapshot.hasActiveRrcConnectionEvidence()) {
                                        RrcDisplayStatus.CONNECTED
                                    } else {
                                        RrcDisplayStatus.UNAVAILABLE
                                    },
                                    isNonDataSim = defaultSubId != null &&
                                        primarySubId != defaultSubId,
                                    snrSupported = primarySnapshot.cells.any {
                                        it.snrDisplay != "-" && it.snrDisplay != "0"
                                    },
                                ),
                            )
                        }
                    }
                    // Scan-only snapshots are posted but not evaluated or recorded.
                    if (primarySnapshot != null && !primarySnapshot.isNearbyScanOnly) {
                        val settings = settingsRepository.settings.value
                        val privacyMode =
                            if (settings.fullyHideTacAndEnb) StationIdentityPrivacyMode.MASK_THREE else null
                        // Events are logged only with a valid license, while the alerts below are
                        // shown either way.
                        if (hasActiveWriteLicense()) {
                            NetworkEventStore.evaluator
                                .evaluate(primarySnapshot, primarySubId)
                                .forEach { event -> eventLogRepository.append(event) }
                        }
                        alertEvaluator.evaluate(primarySnapshot, settings).forEach { alert ->
                            alertNotifier.show(
                                alert = alert,
                                privacyMode = privacyMode,
                                readContentAloud = settings.readStationAlertContentAloud,
                            )
                        }
                        // Data events and sounds need a valid default data subscription; the
                        // primary fallback does not count.
                        if (defaultSubId != null) {
                            val dataEvents = dataEventEvaluator.evaluate(primarySnapshot, defaultSubId)
                            dataSoundEvaluator.evaluate(
                                events = dataEvents,
                                snapshot = primarySnapshot,
                                subscriptionId = defaultSubId,
                                settings = settings,
                            ).forEach(soundPlayer::play)
                        }
                        // The license is checked again because the alert and sound steps ran in
                        // between.
                        if (hasActiveWriteLicense()) {
                            val collectedSnapshots = mutableListOf<DatabaseSnapshot>()
                            // Covers every subscription other than the primary; when there is no
                            // primary, all subscriptions are included.
                            subscriptions
                                .filter { subscription -> primarySubId == null || subscription.subscriptionId != primarySubId }
                                .forEach { subscription ->
                                    val subscriptionId = subscription.subscriptionId
                                    // Reuses the cached reader or creates one; if another reader
                                    // was registered first, the new one is closed and the
                                    // registered one is used.
                                    val databaseReader =
                                        databaseReaders[subscriptionId] ?: TelephonyReader(applicationContext)
                                            .let { createdReader ->
                                                val existingReader =
                                                    databaseReaders.putIfAbsent(
                                                        subscriptionId,
                                                        createdReader,
                                                    )
                                                if (existingReader == null) {
                                                    createdReader
                                                } else {
                                                    createdReader.close()
                                                    existingReader
                                                }
                                            }
                                    // Each secondary read has its own 2.5 s timeout, so with two
                                    // secondaries the reads alone can take up to 7.5 s.
                                    val secondarySnapshot = withTimeoutOrNull(READ_TIMEOUT_MILLIS) {
                                        databaseReader.loadDatabaseSnapshot(subscription)
                                    }
                                    // Secondary frames go to history whether or not
                                    // recordStationsInBackground is set.
                                    if (secondarySnapshot != null && !secondarySnapshot.isNearbyScanOnly) {
                                        ReplayHistoryStore.append(
                                            context = applicationContext,
                                            frame = ReplayFrame(
                                                capturedAtMillis = System.currentTimeMillis(),
                                                subscriptionId = subscriptionId,
                                                snapshot = secondarySnapshot.copy(debugReport = ""),
                                                rrcStatus = RrcDisplayStatus.UNAVAILABLE,
                                                isNonDataSim = defaultSubId == null ||
                                                    subscriptionId != defaultSubId,
                                                snrSupported = secondarySnapshot.cells.any {
                                                    // Same SNR rule as the primary frame.
                                                    it.snrDisplay != "-" && it.snrDisplay != "0"
                                                },
                                            ),
                                        )
                                        // Collected for the single station-database batch below.
                                        collectedSnapshots.add(
                                            DatabaseSnapshot(
                                                snapshot = secondarySnapshot,
                                                subscriptionId = subscriptionId,
                                            ),
                                        )
                                    }
                                }
                            // Record the primary snapshot together with the secondary SIM snapshots.
                            if (settings.recordStationsInBackground) {
                                // The primary comes first, followed by the secondaries, in one
                                // recordAll call.
                                stationDatabaseRepository.recordAll(
                                    snapshots = listOf(
                                        DatabaseSnapshot(
                                            snapshot = primarySnapshot,
                                            subscriptionId = primarySubId,
                                        ),
                                    ) + collectedSnapshots,
                                    observedAtMillis = System.currentTimeMillis(),
                                )
                            }
                        }
                    }
                    // The interval is read fresh on every pass; for example, 10 s sleeps 10000 ms.
                    delay(settingsRepository.settings.value.dataRefreshIntervalSeconds * 1_000L)
                } catch (cancellation: CancellationException) {
                    // Cancellation is rethrown so cancelling the scope ends the loop instead of
                    // being logged as a failure.
                    throw cancellation
                } catch (error: Throwable) {
                    // Log the failed pass and retry after a short pause instead of ending the loop.
                    Log.e(LOG_TAG, "Background monitoring pass failed", error)
                    // After a failed pass the loop waits 1 s and runs a new pass.
                    delay(MONITORING_ERROR_RETRY_MILLIS)
                }
            }
        }
    }

    /**
     * The channel has low importance and no badge. Creating a channel with an existing id updates
     * it rather than adding a second one.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "基地台監測",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "顯示愛蓁電信目前正在監測基地台。"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Reads the primary subscription. Any failure, including an uninitialized reader or repository,
     * yields null.
     */
    private suspend fun TelephonyReader.loadSnapshot(
        subscriptionId: Int?,
        noSimScan: Boolean,
    ): NetworkSnapshot? =
        runCatching {
            // A null subscriptionId is passed on unchanged; noSimScan becomes nearbyScanOnly, and
            // stations are read per call.
            read(
                subscriptionId,
                historicalStations = stationDatabaseRepository.stations.value,
                nearbyScanOnly = noSimScan,
            )
        }.getOrNull()

    /**
     * Reads one non-primary subscription. Any failure, including an uninitialized repository, yields
     * null.
     */
    private suspend fun TelephonyReader.loadDatabaseSnapshot(subscription: SimSubscription): NetworkSnapshot? =
        runCatching {
            // Reads the repository's current station list on each fetch; later changes are only
            // seen by the next fetch.
            read(
                subscription.subscriptionId,
                historicalStations = stationDatabaseRepository.stations.value,
            )
        }.getOrNull()

    /**
     * Collects settings for the service's whole lifetime: each emission reconfigures map tracking and
     * rebuilds the notification.
     */
    private class SettingsCollector(
        private val service: BaseStationMonitorService,
    ) : FlowCollector<AppSettings> {
        override suspend fun emit(value: AppSettings) {
            // runCatching also catches CancellationException, so it is rethrown to keep coroutine
            // cancellation working; other failures are logged and later settings still arrive.
            runCatching {
                service.updateMapLocationTracking()
                // Reuses the cached snapshot so the title and text pick up new icon or privacy
                // settings at once. Before the first reading the snapshot is null and the generic
                // text is shown.
                service.updateMonitoringNotification(service.notificationSnapshot)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.e(LOG_TAG, "Monitoring settings update failed", error)
            }
        }
    }

    companion object {
        /**
         * Shared by createChannel and the notification builder.
         */
        private const val CHANNEL_ID = "base_station_monitor"
        /**
         * The same id is used for startForeground, notify, and both cancel calls.
         */
        private const val NOTIFICATION_ID = 466_001
        private const val READ_TIMEOUT_MILLIS = 2_500L
        private const val UI_ACTIVE_POLL_DELAY_MILLIS = 500L
        /**
         * These actions are matched only in onStartCommand; any other action just ensures
         * foreground and starts the loop.
         */
        private const val ACTION_START =
            "tw.quaverio.telecom.action.START_MONITOR"
        private const val ACTION_SET_UI_ACTIVE =
            "tw.quaverio.telecom.action.SET_UI_ACTIVE"
        private const val ACTION_SET_REPLAY_ACTIVE =
            "tw.quaverio.telecom.action.SET_REPLAY_ACTIVE"
        private const val EXTRA_UI_ACTIVE = "ui_active"
        private const val EXTRA_REPLAY_ACTIVE = "replay_active"
        private const val MONITORING_ERROR_RETRY_MILLIS = 1_000L
        private const val LOG_TAG = "QuaverioTelecom"

        /**
         * Process-wide: setPersistentWritesAllowed sets it, and each onCreate overwrites it from
         * the stored license.
         */
        @Volatile private var persistentWritesAllowed: Boolean = true

        fun setPersistentWritesAllowed(allowsWrites: Boolean) {
            persistentWritesAllowed = allowsWrites
        }

        /**
         * Process-wide and true by default; stop and onTaskRemoved clear it, and only start sets
         * it again.
         */
        @Volatile
        private var monitoringEnabled: Boolean = true

        fun start(context: Context, uiIsActive: Boolean) {
            // Set before the intent is sent so onStartCommand does not reject it.
            monitoringEnabled = true
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, BaseStationMonitorService::class.java)
                        .setAction(ACTION_START)
                        .putExtra(EXTRA_UI_ACTIVE, uiIsActive),
                )
            }
        }

        /**
         * Sends nothing while monitoring is disabled, so UI visibility changes cannot restart a
         * stopped service. Failures of startService are swallowed.
         */
        fun setUiActive(context: Context, isActive: Boolean) {
            if (!monitoringEnabled) return
            runCatching {
                context.startService(
                    Intent(context, BaseStationMonitorService::class.java)
                        .setAction(ACTION_SET_UI_ACTIVE)
                        .putExtra(EXTRA_UI_ACTIVE, isActive),
                )
            }
        }

        /**
         * Same gating as setUiActive; onStartCommand resets the evaluators when this flips from
         * true to false.
         */
        fun setReplayActive(context: Context, isActive: Boolean) {
            if (!monitoringEnabled) return
            runCatching {
                context.startService(
                    Intent(context, BaseStationMonitorService::class.java)
                        .setAction(ACTION_SET_REPLAY_ACTIVE)
                        .putExtra(EXTRA_REPLAY_ACTIVE, isActive),
                )
            }
        }

        /**
         * The flag is cleared first so intents still queued stop the service, and the notification
         * is cancelled here directly because onDestroy runs later.
         */
        fun stop(context: Context) {
            monitoringEnabled = false
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
            context.stopService(Intent(context, BaseStationMonitorService::class.java))
        }
    }
}

/**
 * The exhaustive when means a new icon value won't compile until mapped here.
 */
private val MonitoringNotificationIcon.drawableResource: Int
    get() = when (this) {
        MonitoringNotificationIcon.TOWER -> R.drawable.ic_notification_monitor
        MonitoringNotificationIcon.ZHEN -> R.drawable.ic_notification_zhen
    }
