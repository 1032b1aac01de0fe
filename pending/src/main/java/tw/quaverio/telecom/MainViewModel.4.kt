package tw.quaverio.telecom

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val reader = TelephonyReader(application)
    private val connectivityManager: ConnectivityManager? =
            application.getSystemService(ConnectivityManager::class.java)
    @Volatile private var replayActive = false
    private val _rrcKeepAliveActive = MutableStateFlow(false)
    private fun measureTcp53Reachability(networkAddress: String): Int {
            val startedAt = System.nanoTime()
            // A connect failure or the 10 s timeout returns TCP_PING_FAILED (-1) in place of a
            // millisecond time.
            return runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(networkAddress, 53), 10_000)
                }
                ((System.nanoTime() - startedAt) / 1_000_000L).toInt()
            }.getOrDefault(TCP_PING_FAILED)
    }
    // Uploads a throwaway file over anonymous FTP until told to stop, then deletes it.
    private suspend fun uploadFtpSpeedTestChunk(
            shouldContinue: () -> Boolean,
            rateLimiter: TransferRateLimiter
        ) {
            Socket().use { control ->
                control.connect(InetSocketAddress(FTP_SPEED_TEST_HOST, 21), 10_000)
                // Each reply read waits at most 10 s, then throws rather than hanging.
                control.soTimeout = 10_000
                val controlInput = BufferedReader(control.getInputStream().reader(Charsets.US_ASCII))
                val controlOutput = control.getOutputStream().writer(Charsets.US_ASCII)
                expectFtp(controlInput, setOf(220))
                sendFtpCommand(controlOutput, "USER ${FTP_SPEED_TEST_USER}")
                expectFtp(controlInput, setOf(230, 331))
                sendFtpCommand(controlOutput, "PASS ${FTP_SPEED_TEST_PASSWORD}")
                expectFtp(controlInput, setOf(230))
                sendFtpCommand(controlOutput, "TYPE I")
                expectFtp(controlInput, setOf(200))
                sendFtpCommand(controlOutput, "CWD /uploads")
                expectFtp(controlInput, setOf(250))
                sendFtpCommand(controlOutput, "PASV")
                val passiveAddress = parsePassiveAddress(expectFtp(controlInput, setOf(227)))
                // A random name keeps runs from overwriting each other, and DELE removes only this
                // run's file.
                val remoteName = "quaverio_speed_${java.util.UUID.randomUUID()}.tmp"
                Socket().use { data ->
                    data.connect(passiveAddress, 10_000)
                    data.soTimeout = 10_000
                    // STOR is sent only after the data socket has connected to the passive
                    // endpoint.
                    sendFtpCommand(controlOutput, "STOR $remoteName")
                    expectFtp(controlInput, setOf(125, 150))
                    data.getOutputStream().use { output ->
                        val block = ByteArray(16 * 1024) { (it and 0xFF).toByte() }
                        while (shouldContinue()) {
                            rateLimiter.awaitNextBlock(block.size)
                            // Checking again after the limiter wait means a stop requested during
                            // that wait writes no further block.
                            if (shouldContinue()) output.write(block)
                        }
                    }
                    // The transfer-complete reply is read only after the data stream is closed,
                    // because the server confirms the STOR once it sees end of data.
                    expectFtp(controlInput, setOf(226, 250))
                }
                sendFtpCommand(controlOutput, "DELE $remoteName")
                // Failures in the DELE and QUIT replies are swallowed, so a refused delete or a
                // dropped connection after the upload does not fail the run.
                runCatching { expectFtp(controlInput, setOf(200, 250)) }
                sendFtpCommand(controlOutput, "QUIT")
                runCatching { expectFtp(controlInput, setOf(221)) }
            }
    }
    private fun sendFtpCommand(output: OutputStreamWriter, command: String) {
            output.write(command)
            output.write("\r\n")
            output.flush()
    }
    private fun expectFtp(
            input: BufferedReader,
            expectedCodes: Set<Int>
        ): String {
            val line = readFtpResponse(input)
            // A reply shorter than three characters, or without a numeric code, gives null. Null
            // is never in the expected set, so the check fails and reports the whole line.
            val code = line.take(3).toIntOrNull()
            check(code in expectedCodes) { "FTP response: $line" }
            return line
    }
    // Multi-line replies ("123-...") end with a line starting with the same code and a space.
    private fun readFtpResponse(input: BufferedReader): String {
            val first = input.readLine() ?: error("FTP connection closed")
            val code = first.take(3)
            // For example, "220-Welcome" opens a multi-line reply, and reading stops at "220
            // Ready".
            if (first.length > 3 && first[3] == '-') {
                while (true) {
                    val line = input.readLine() ?: error("FTP connection closed")
                    if (line.startsWith("$code ")) return line
                }
            }
            return first
    }
    // PASV reply carries h1,h2,h3,h4,p1,p2; the port is p1 * 256 + p2.
    private fun parsePassiveAddress(response: String): InetSocketAddress {
            val match = FTP_PASSIVE_ADDRESS.find(response)
                ?: error("Missing FTP passive endpoint: $response")
            val octets = match.groupValues.drop(1).map { it.toInt() }
            val host = "${octets[0]}.${octets[1]}.${octets[2]}.${octets[3]}"
            // For example, "10,0,0,1,19,137" gives port 19 * 256 + 137 = 5001.
            val port = octets[4] * 256 + octets[5]
            return InetSocketAddress(host, port)
    }
    /**
     * This checks characters only: any non-blank mix of digits, dots and colons passes.
     */
    private fun isLiteralIpAddress(value: String): Boolean =
            value.isNotBlank() && value.all { it.isDigit() || it == '.' || it == ':' }
    private fun disableContinuousSpeedTestsForWifi(settings: AppSettings): AppSettings =
            settings.copy(
                autoDownloadSpeedTest = false,
                autoUploadSpeedTest = false
            )
    /**
     * Starting does nothing during replay, on a Wi-Fi default network, or when already active, so
     * PING_START is logged once per session.
     */
    fun startRrcKeepAlive() {
            if (
                replayActive ||
                currentWifiDefaultNetwork() ||
                _rrcKeepAliveActive.value
            ) return
            _rrcKeepAliveActive.value = true
            appendEvent(NetworkEventType.PING_START)
    }
    fun stopRrcKeepAlive() {
            // This guard keeps each PING_END paired with a PING_START.
            if (!_rrcKeepAliveActive.value) return
            _rrcKeepAliveActive.value = false
            clearRrcPing()
            appendEvent(NetworkEventType.PING_END)
    }
    private fun currentWifiDefaultNetwork(): Boolean {
            // A missing manager, network or capabilities counts as not Wi-Fi.
            val manager = connectivityManager ?: return false
            val network = manager.activeNetwork ?: return false
            val caps = manager.getNetworkCapabilities(network) ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
    private companion object {
            private const val TCP_PING_FAILED = -1
            private const val FTP_SPEED_TEST_HOST = "ftp.speed.hinet.net"
            private const val FTP_SPEED_TEST_USER = "ftp"
            private const val FTP_SPEED_TEST_PASSWORD = "ftp"
            val FTP_PASSIVE_ADDRESS =
                Regex("""(\d{1,3}),(\d{1,3}),(\d{1,3}),(\d{1,3}),(\d{1,3}),(\d{1,3})""")
    }
}
