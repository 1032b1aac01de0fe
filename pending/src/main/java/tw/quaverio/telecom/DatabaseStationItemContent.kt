package tw.quaverio.telecom

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Item content for one stored station. Both MutableState holders are shared by every item.
 */
internal class DatabaseStationItemContent(
    private val items: List<StoredStation>,
    private val activeStation: DatabaseStationIdentity?,
    private val showEstimatedLocation: Boolean,
    private val protectStationIdentity: Boolean,
    private val stationIdentityPrivacyMode: StationIdentityPrivacyMode,
    private val readOnly: Boolean,
    private val expandedConnectionHistoryStationKey: MutableState<String?>,
    private val pendingStationAction: MutableState<StoredStation?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller has not said whether scope changed, ask the composer. 0x4 means changed
        // and 0x2 means unchanged.
        if ((dirty and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        // The same check for index: 0x20 means changed and 0x10 means unchanged.
        if ((dirty and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Matching 0x92 under the mask means scope and index both reported unchanged, so the body
        // is skipped.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // Throws if index is past the end of items.
            val station = items[index]
            composer.startReplaceGroup(-748123874)
            sourceInformation(
                composer,
                "CN(station)*1897@95403L1215:MainActivity.kt#wyqcy5",
            )

            val stationKey: String = databaseCardKey(station)
            val active: Boolean = station.matches(activeStation)
            val connectionHistoryExpanded: Boolean = expandedConnectionHistoryStationKey.value == stationKey
            val identityPrivacyMode: StationIdentityPrivacyMode = stationIdentityPrivacyMode
            val onToggleConnectionHistory: (() -> Unit)?
            if (station.connectionHistory.isEmpty()) {
                // Each branch opens its own group with a distinct key, so the slot table stays
                // aligned when the branch flips.
                composer.startReplaceGroup(-747505797)
                composer.endReplaceGroup()
                onToggleConnectionHistory = null
            } else {
                composer.startReplaceGroup(-747421818)
                sourceInformation(
                    composer,
                    "1907@96105L345"
                )
                sourceInformationMarkerStart(
                    composer,
                    1361363964,
                    "CC(remember):MainActivity.kt#9igjgp"
                )
                // The toggle is rebuilt whenever stationKey changes, so it never captures a stale
                // key.
                val keyChanged: Boolean = composer.changed(stationKey)
                var toggle: Any? = composer.rememberedValue()
                if (keyChanged || toggle === Composer.Empty) {
                    // A single shared key means at most one station's history is expanded. Tapping
                    // the expanded station collapses it.
                    toggle = {
                        expandedConnectionHistoryStationKey.value =
                            if (expandedConnectionHistoryStationKey.value == stationKey) null else stationKey
                    }
                    composer.updateRememberedValue(toggle)
                }
                // The value stored at this slot is always the lambda written above.
                @Suppress("UNCHECKED_CAST")
                onToggleConnectionHistory = toggle as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }

            val onStationAction: (() -> Unit)?
            if (readOnly) {
                composer.startReplaceGroup(-746966150)
                composer.endReplaceGroup()
                onStationAction = null
            } else {
                composer.startReplaceGroup(-746955175)
                sourceInformation(
                    composer,
                    "1915@96555L34"
                )
                sourceInformationMarkerStart(
                    composer,
                    1361378053,
                    "CC(remember):MainActivity.kt#9igjgp"
                )
                // This lambda is keyed on the station instance, so a new instance replaces the
                // captured one.
                val stationChanged: Boolean = composer.changedInstance(station)
                var action: Any? = composer.rememberedValue()
                if (stationChanged || action === Composer.Empty) {
                    action = {
                        pendingStationAction.value = station
                    }
                    composer.updateRememberedValue(action)
                }
                @Suppress("UNCHECKED_CAST")
                onStationAction = action as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }

            DatabaseStationCard(
                station,
                active,
                connectionHistoryExpanded,
                showEstimatedLocation,
                protectStationIdentity,
                identityPrivacyMode,
                onToggleConnectionHistory,
                onStationAction,
                composer,
                StoredStation.`$stable`,
            )
            // Closes the group opened before the station was read.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping keeps the previously emitted card unchanged.
            composer.skipToGroupEnd()
        }
    }
}
