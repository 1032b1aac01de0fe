/*
 * Runs MainActivity through a Compose rule and reaches the 事件 and 資料庫 pages from the bottom bar. A
 * RuleChain first marks onboarding done and saves a trial licence, so the pages are writable when
 * the activity starts. Stations are seeded by CSV import and events through the shared store, then
 * searched, deleted, cleared, exported and imported through the UI, with the document pickers
 * answered via Robolectric shadows.
 */
package tw.quaverio.telecom

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The 事件 and 資料庫 pages, reached through the bottom bar of the running app. */
@OptIn(ExperimentalTestApi::class)
// A tall screen keeps every seeded card composed.
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner::class)
class EventsDatabasePagesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val now = System.currentTimeMillis()
    private val day = 24L * 60 * 60 * 1000
    /**
     * Column order for importCsv; each row built in seedStations fills these columns in this
     * order.
     */
    private val header = "plmn,tac,enb,connection_count,first_connected_at_millis,last_connected_at_millis," +
        "cell,pci,bands,has_endc,manual_nr_selections,rat,station_position_estimates,station_connection_history"

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Before the activity starts: onboarding done, and the test begins behind the licence gate with
     * a running trial, so the app itself lets the pages write.
     */
    @get:Rule
    val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                context.getSharedPreferences("app_identity", Context.MODE_PRIVATE).edit()
                    .putBoolean("onboarding_completed", true).commit()
                AppLicenseRepository.save(
                    context,
                    LicenseSnapshot(LicenseStatus.TRIAL, now, now + day, now + day, now + 7 * day, null, null),
                )
                base.evaluate()
            }
        }
    }.around(compose)

    private fun seedStations(vararg rows: Pair<Long, Long>) {
        StationDatabaseStore.repository(context).importCsv(
            header + "\n" + rows.joinToString("") { (enb, at) -> "46692,12345,$enb,1,$at,$at,1,45,B3[1275],false,,LTE,,\n" },
        )
    }

    private fun openTab(label: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        // A "稍後再說" prompt may cover the bar, so it is dismissed when present before the tab is
        // clicked.
        if (compose.onAllNodesWithText("稍後再說").fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("稍後再說").performClick()
        }
        compose.onNodeWithText(label).performClick()
    }

    private fun card(enb: Long) = "TAC 12345  eNB $enb"

    /**
     * With present = false, waits up to 5 s for the text to disappear rather than appear.
     */
    private fun waitFor(text: String, present: Boolean = true) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    @Test
    fun databaseCardsSearchDeleteAndClearBy7Days() {
        // Stations from today, one day ago and 40 days ago, so the 7-day clearing below removes
        // only 100001.
        seedStations(123_456L to now, 23_456L to now - day, 100_001L to now - 40 * day)
        openTab("資料庫")
        listOf(123_456L, 23_456L, 100_001L).forEach { waitFor(card(it)) }

        // "23456" is a substring of 123456 and 23456 but not of 100001. Exact search then keeps
        // only 23456.
        compose.onNodeWithTag("database_search").performTextInput("23456")
        waitFor(card(100_001L), present = false)
        compose.onNodeWithText(card(123_456L)).assertExists()
        compose.onNodeWithText("精確搜尋").performClick()
        waitFor(card(123_456L), present = false)
        compose.onNodeWithText(card(23_456L)).assertExists()

        // Only the 23456 card remains after the exact search, so the first action button belongs
        // to it.
        compose.onAllNodesWithContentDescription(DatabaseStationActionDescription)[0].performClick()
        compose.onNodeWithText("刪除單筆基地台資料").performClick()
        waitFor(card(23_456L), present = false)

        compose.onNodeWithTag("database_search").performTextClearance()
        waitFor(card(100_001L))
        compose.onNodeWithText("清除資料").performClick()
        compose.onNodeWithText("7日").performClick()
        compose.onNodeWithText("刪除站台資料").performClick()
        compose.onNodeWithText("清除").performClick()
        waitFor(card(100_001L), present = false)
        compose.onNodeWithText(card(123_456L)).assertExists()
    }

    @Test
    fun exportThenImportThroughTheDocumentPickersRoundTrips() {
        seedStations(123_456L to now)
        openTab("資料庫")
        waitFor(card(123_456L))
        val resolver = shadowOf(context.contentResolver)
        val exported = ByteArrayOutputStream()
        val exportUri = Uri.parse("content://documents/export.csv")
        // Whatever the export writes to this URI is collected here and later fed back as the
        // import file.
        resolver.registerOutputStream(exportUri, exported)

        compose.onNodeWithText("匯出 CSV").performClick()
        answerPicker(exportUri)
        waitFor("資料庫已匯出")

        // Clearing with null removes every station, so the card can only come back through the
        // import.
        StationDatabaseStore.repository(context).clearNotReconnectedSince(null)
        waitFor(card(123_456L), present = false)
        val importUri = Uri.parse("content://documents/import.csv")
        resolver.registerInputStream(importUri, ByteArrayInputStream(exported.toByteArray()))
        compose.onNodeWithText("匯入 CSV").performClick()
        answerPicker(importUri)
        waitFor("資料庫已匯入")
        waitFor(card(123_456L))
    }

    /** Answers the document picker the page started, as the system picker would. */
    private fun answerPicker(uri: Uri) {
        // Waiting for idle first makes sure the page has launched the picker before its result is
        // taken and answered with the given URI.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun eventsShowUnderTheirDateAndClearAllEmptiesTheList() {
        NetworkEventStore.repository(context).append(NetworkEvent(NetworkEventType.LTE_TAU, now, "TAC 12345 -> 12346"))
        openTab("事件")
        waitFor("LTE_TAU")
        // Events are grouped under a yyyy/MM/dd heading in the Taiwan locale; substring matching
        // allows for more text around the date.
        compose.onNode(hasText(SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN).format(Date(now)), substring = true))
            .assertExists()

        compose.onNodeWithText("清除所有事件記錄").performClick()
        compose.onNodeWithText("確定").performClick()
        waitFor("LTE_TAU", present = false)
    }
}
