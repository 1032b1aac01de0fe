/*
 * Tests the startup update check and the on-demand check against a flag file of "key: value"
 * lines. Each fake connection factory records the URL it is asked for in requested and answers
 * with a fixed body and code, or throws as if offline. checkAtStartup gives a config with
 * forcedUpdate and announcementToShow, or null when the fetch fails. checkNow passes its number
 * into the cacheBust query and falls back on the last good flag, which is remembered across calls.
 */
package tw.quaverio.telecom

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The flag file is served by an in-memory connection: nothing here reaches a host. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private val requested = mutableListOf<URL>()

    /**
     * The anonymous connection opens no socket: connect and disconnect do nothing, and the
     * response is only the given code and body bytes.
     */
    private fun served(body: String, code: Int = 200): (URL) -> HttpURLConnection = { url ->
        requested += url
        object : HttpURLConnection(url) {
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
            override fun getResponseCode() = code
            override fun getInputStream(): InputStream = ByteArrayInputStream(body.toByteArray())
        }
    }

    private val offline: (URL) -> HttpURLConnection = { throw IOException("offline") }

    /**
     * The body mixes a \r\n and plain \n line ends, capitalises the first key and ends with a line
     * without a colon, so the parser must accept all three for these tests to pass.
     */
    private fun flag(version: String, link: String, force: String = "1", announcement: String = "0") =
        served("Version: $version\r\ndllink: $link\nforceupdate: $force\nannouncement: $announcement\nno separator line\n")

    private fun startup(version: String, link: String, force: String = "1", announcement: String = "0") =
        AppUpdateRepository.checkAtStartup(context, flag(version, link, force, announcement))

    @Test
    fun forcedUpdateNeedsAnHttpsLinkAndANewerVersion() {
        val https = "https://flags.example/app.apk"
        // Taken together, these cases count a version as newer only above 0.9.5 build 297. A
        // leading "v" is accepted and a bare "1" outranks it, while a "-beta" suffix is not newer.
        assertEquals(AppUpdateInfo("v0.9.6", https), startup("v0.9.6", https)?.forcedUpdate)
        assertEquals(AppUpdateInfo("0.9.5 (298)", https), startup("0.9.5 (298)", https)?.forcedUpdate)
        assertEquals(AppUpdateInfo("1", https), startup("1", https)?.forcedUpdate)

        // A newer version alone is not enough: the link must be a valid https URL and forceupdate
        // must be "1".
        assertNull(startup("v0.9.6", "http://flags.example/app.apk")?.forcedUpdate)
        assertNull(startup("v0.9.6", "not a url")?.forcedUpdate)
        assertNull(startup("v0.9.6", https, force = "0")?.forcedUpdate)
        assertNull(startup("0.9.5", https)?.forcedUpdate)
        assertNull(startup("0.9.5 (297)", https)?.forcedUpdate)
        assertNull(startup("0.9.4 (999)", https)?.forcedUpdate)
        assertNull(startup("0.9.5-beta", https)?.forcedUpdate)

        // A failed fetch gives no config at all.
        assertNull(AppUpdateRepository.checkAtStartup(context, offline))
        // A 503 counts as a failed fetch even though the body itself is a valid forced-update
        // flag.
        assertNull(AppUpdateRepository.checkAtStartup(context, served("version: v0.9.6\ndllink: $https\nforceupdate: 1", code = 503)))
        // Each request, whichever test step made it, used https and began its query with
        // cacheBust=.
        assertTrue(requested.all { it.protocol == "https" && it.query.startsWith("cacheBust=") })
    }

    @Test
    fun announcementIsShownOnce() {
        val https = "https://flags.example/app.apk"
        // The shown announcement is remembered, so the same text gives null on the next start, a
        // different text is shown, and "0" or an empty value means there is none.
        assertEquals("維護公告", startup("0.9.5", https, announcement = "維護公告")?.announcementToShow)
        assertNull(startup("0.9.5", https, announcement = "維護公告")?.announcementToShow)
        assertEquals("新公告", startup("0.9.5", https, announcement = "新公告")?.announcementToShow)
        assertNull(startup("0.9.5", https, announcement = "0")?.announcementToShow)
        assertNull(startup("0.9.5", https, announcement = "")?.announcementToShow)
    }

    @Test
    fun checkNowReportsANewerVersionAndFallsBackToTheLastGoodFlag() {
        val https = "https://flags.example/app.apk"
        // A flag that is not newer gives null, and the number 1 becomes the query cacheBust=1.
        assertNull(AppUpdateRepository.checkNow(context, 1L, flag("0.9.5", https)))
        assertEquals("cacheBust=1", requested.last().query)
        assertEquals(AppUpdateInfo("v0.9.7", https), AppUpdateRepository.checkNow(context, 2L, flag("v0.9.7", https)))
        // Offline or malformed: the cached newer version is reported again.
        assertEquals(
            AppUpdateInfo("v0.9.7", https),
            AppUpdateRepository.checkNow(context, 3L, offline),
        )
        // An http link makes the v0.9.8 flag unusable, handled like the offline call above, so the
        // cached v0.9.7 is reported.
        assertEquals(
            AppUpdateInfo("v0.9.7", https),
            AppUpdateRepository.checkNow(context, 4L, flag("v0.9.8", "http://flags.example/app.apk")),
        )
        // A newer flag naming the installed version clears the cached update.
        assertNull(AppUpdateRepository.checkNow(context, 5L, flag("0.9.5", https)))
        // Once the newer-version cache was cleared at step 5, a failed fetch has nothing to fall
        // back on.
        assertNull(AppUpdateRepository.checkNow(context, 6L, offline))
    }
}
