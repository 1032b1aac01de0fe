/*
 * StandIns: a stand-in for the servers the app talks to that cannot be had here. It is not
 * their code and knows nothing of them beyond what the app's own callers send and read
 * (AppLicenseRepository, AppUpdateRepository, ContinuousDownloadSpeedTest,
 * MainViewModel.uploadFtpSpeedTestChunk and measureTcp53Reachability).
 *
 * Plain Java 17, JDK only, no build. Run from the repository root (ports 80/443/21/53 need root):
 *
 *     java stubs/StandIns.java
 *
 * It listens on 127.0.0.1 only:
 *   443 HTTPS  licence API      POST /v1/authorize            -> always 403 {"message":...}
 *              purchase API     GET  /v1/purchase/methods     -> {"ok":true,"methods":["Credit","TWQR"]}
 *                               POST /v1/purchase/create      -> a new order, checkout URL on this machine
 *                               POST /v1/purchase/status      -> PENDING, no paidLicenseExpiresAt
 *                               GET  /checkout/{tradeNo}      -> a page saying no payment is taken
 *              update flag      GET  /Telecom/SpectrumInfo466_v1/aztapp_flag.txt -> stubs/update-flags.txt
 *                               GET  /Telecom/SpectrumInfo466_v1/stand-in.apk    -> a few bytes
 *              speed test       GET  /files/10Gb.dat          -> a large body (bounded)
 *    80 HTTP   speed test       GET  /test_9216m.zip          -> a large body (bounded)
 *    21 FTP    upload host      USER/PASS/TYPE/CWD/PASV/STOR/DELE/QUIT, passive only; STOR bytes are
 *                               counted and dropped
 *    53 TCP    RRC ping target  accepts and closes
 *
 * At start it makes a self-signed certificate for the HTTPS host names with keytool and writes it,
 * with a trust store holding it, to target/stand-ins/ (stand-in.pem for curl; truststore.p12 for the
 * app's JVM: -Djavax.net.ssl.trustStore=target/stand-ins/truststore.p12, readable with or without
 * the password "changeit"). stubs/hosts maps the host names to 127.0.0.1
 * (-Djdk.net.hosts.file=stubs/hosts).
 *
 * Options (system properties): -Dstandins.dir=target/stand-ins, -Dstandins.flags=stubs/update-flags.txt,
 * -Dstandins.downloadBytes=268435456 (size of each speed-test body).
 */

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.net.ssl.*;

public class StandIns {
    static final String LOOPBACK = "127.0.0.1";
    static final List<String> HTTPS_HOSTS = List.of("license-api.example", "flags.example", "sgp.proof.ovh.net");
    static final String FLAG_PATH = "/Telecom/SpectrumInfo466_v1/aztapp_flag.txt";
    static final String APK_PATH = "/Telecom/SpectrumInfo466_v1/stand-in.apk";
    static final String PASSWORD = "changeit";
    static final Path DIR = Path.of(System.getProperty("standins.dir", "target/stand-ins"));
    static final Path FLAGS = Path.of(System.getProperty("standins.flags", "stubs/update-flags.txt"));
    static final long DOWNLOAD_BYTES = Long.getLong("standins.downloadBytes", 256L << 20);
    static final AtomicInteger orderCounter = new AtomicInteger();
    static final Set<String> storedNames = ConcurrentHashMap.newKeySet();
    static final ExecutorService pool = Executors.newCachedThreadPool();

    public static void main(String[] args) throws Exception {
        if (!Files.isRegularFile(FLAGS)) {
            throw new IllegalStateException("missing " + FLAGS + " (run from the repository root)");
        }
        SSLContext tls = makeTls();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(LOOPBACK, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", StandIns::handle);
        https.setExecutor(pool);
        https.start();
        System.out.println("HTTPS 127.0.0.1:443  " + String.join(", ", HTTPS_HOSTS)
            + ": licence (refuses), purchase (unpaid), update flag " + FLAGS + ", APK, /files/10Gb.dat");

        HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 0);
        http.createContext("/", StandIns::handle);
        http.setExecutor(pool);
        http.start();
        System.out.println("HTTP  127.0.0.1:80   http.speed.hinet.net: /test_9216m.zip");

        ServerSocket ftp = new ServerSocket(21, 50, InetAddress.getByName(LOOPBACK));
        pool.execute(() -> acceptLoop(ftp, StandIns::ftpSession));
        System.out.println("FTP   127.0.0.1:21   ftp.speed.hinet.net: passive STOR, bytes counted and dropped");

        ServerSocket ping = new ServerSocket(53, 50, InetAddress.getByName(LOOPBACK));
        pool.execute(() -> acceptLoop(ping, s -> {}));
        System.out.println("TCP   127.0.0.1:53   RRC ping target (custom ping address 127.0.0.1): accept and close");

        System.out.println("TLS   " + DIR.resolve("stand-in.pem") + ", trust store " + DIR.resolve("truststore.p12")
            + " (password " + PASSWORD + " or none)");
    }

    /** Makes a fresh self-signed key pair for the HTTPS host names, its PEM and a trust store. */
    static SSLContext makeTls() throws Exception {
        Files.createDirectories(DIR);
        Path keys = DIR.resolve("server.p12"), pem = DIR.resolve("stand-in.pem"), trust = DIR.resolve("truststore.p12");
        for (Path p : List.of(keys, pem, trust)) Files.deleteIfExists(p);
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HTTPS_HOSTS) san.append("dns:").append(host).append(',');
        san.append("ip:127.0.0.1");
        keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=" + HTTPS_HOSTS.get(0) + ", O=stand-in", "-ext", san.toString(),
            "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "stand-in", "-keystore", keys.toString(),
            "-storepass", PASSWORD, "-file", pem.toString());
        // No MAC and unencrypted certificates: the trust store reads with or without its password.
        keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
            "-importcert", "-noprompt", "-alias", "stand-in", "-file", pem.toString(),
            "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    // ---- HTTP(S): one handler, routed by path (the paths of the app's hosts do not overlap) ----

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
        try {
            if (path.equals("/v1/authorize") && method.equals("POST")) {
                json(ex, 403, "{\"message\":\"授權替身伺服器：一律不予授權"
                    + "（stand-in licence server refuses every request）\"}");
            } else if (path.equals("/v1/purchase/methods") && method.equals("GET")) {
                json(ex, 200, "{\"ok\":true,\"methods\":[\"Credit\",\"TWQR\"]}");
            } else if (path.equals("/v1/purchase/create") && method.equals("POST")) {
                String serial = field(body, "appSerial");
                if (serial == null || serial.isBlank()) { json(ex, 400, "{\"message\":\"缺少 appSerial\"}"); return; }
                String methodName = "TWQR".equals(field(body, "paymentMethod")) ? "TWQR" : "Credit";
                String tradeNo = String.format("QS%d%03d",
                    System.currentTimeMillis() / 1000, orderCounter.incrementAndGet() % 1000);
                json(ex, 200, "{\"order\":{\"merchantTradeNo\":\"" + tradeNo + "\",\"checkoutUrl\":\"https://"
                    + HTTPS_HOSTS.get(0) + "/checkout/" + tradeNo + "\",\"amountTwd\":30,\"licenseDays\":30,"
                    + "\"paymentMethod\":\"" + methodName + "\",\"paymentEnvironment\":\"stand-in\"}}");
            } else if (path.equals("/v1/purchase/status") && method.equals("POST")) {
                String tradeNo = field(body, "merchantTradeNo");
                if (tradeNo == null || tradeNo.isBlank()) {
                    json(ex, 400, "{\"message\":\"缺少 merchantTradeNo\"}");
                    return;
                }
                json(ex, 200, "{\"order\":{\"merchantTradeNo\":\"" + tradeNo.replaceAll("[\"\\\\]", "")
                    + "\",\"status\":\"PENDING\",\"paidLicenseExpiresAt\":null}}");
            } else if (path.startsWith("/checkout/")) {
                send(ex, 200, "text/html; charset=utf-8", ("<!doctype html><meta charset=utf-8>"
                    + "<title>stand-in checkout</title><p>替身付款頁：不收款，訂單維持 PENDING。"
                    + "<p>Stand-in checkout: no payment is taken; the order stays PENDING.")
                    .getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(FLAG_PATH)) {
                // Read on every request: a run may edit the file.
                send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(FLAGS));
            } else if (path.equals(APK_PATH)) {
                // An empty zip archive: small bytes, not an installable package.
                byte[] apk = new byte[22];
                apk[0] = 'P'; apk[1] = 'K'; apk[2] = 5; apk[3] = 6;
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.equals("/files/10Gb.dat") || path.equals("/test_9216m.zip")) {
                stream(ex);
            } else {
                send(ex, 404, "text/plain", "not served by the stand-in\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** Streams DOWNLOAD_BYTES of filler, or less if the client closes first. */
    static void stream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, DOWNLOAD_BYTES);
        byte[] block = new byte[64 * 1024];
        long sent = 0;
        try (OutputStream out = ex.getResponseBody()) {
            while (sent < DOWNLOAD_BYTES) {
                int n = (int) Math.min(block.length, DOWNLOAD_BYTES - sent);
                out.write(block, 0, n);
                sent += n;
            }
        } catch (IOException closedByClient) {
            // The app stops reading when its test ends.
        }
        System.out.println("  speed test body: " + sent + " bytes sent");
    }

    static void json(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** The string value of a top-level "key":"value" pair in a small JSON body, or null. */
    static String field(String body, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    // ---- TCP: FTP upload host and port 53 ----

    interface Session { void run(Socket s) throws Exception; }

    static void acceptLoop(ServerSocket server, Session session) {
        while (true) {
            try {
                Socket s = server.accept();
                pool.execute(() -> {
                    try (s) { session.run(s); } catch (Exception e) { System.out.println("  session ended: " + e); }
                });
            } catch (IOException e) {
                System.out.println("accept failed on " + server.getLocalPort() + ": " + e);
            }
        }
    }

    /** The commands uploadFtpSpeedTestChunk sends, in the replies it expects; anything else gets 502. */
    static void ftpSession(Socket control) throws Exception {
        control.setSoTimeout(60_000);
        BufferedReader in = new BufferedReader(
            new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
        Writer out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.US_ASCII);
        ServerSocket passive = null;
        reply(out, "220 stand-in FTP upload host ready");
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String verb = line.split(" ", 2)[0].toUpperCase(Locale.ROOT);
                String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
                System.out.println("FTP " + (verb.equals("PASS") ? "PASS ***" : line));
                switch (verb) {
                    case "USER" -> reply(out, "331 Password required");
                    case "PASS" -> reply(out, "230 Logged in");
                    case "TYPE" -> reply(out, "200 Type set to " + arg);
                    case "CWD" -> reply(out, "250 Directory changed");
                    case "PWD" -> reply(out, "257 \"/uploads\"");
                    case "NOOP" -> reply(out, "200 OK");
                    case "PASV" -> {
                        if (passive != null) passive.close();
                        passive = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));
                        int port = passive.getLocalPort();
                        reply(out, "227 Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 0xFF) + ")");
                    }
                    case "STOR" -> {
                        if (passive == null) { reply(out, "425 Use PASV first"); break; }
                        passive.setSoTimeout(10_000);
                        Socket data;
                        try {
                            data = passive.accept();
                        } catch (SocketTimeoutException e) {
                            reply(out, "425 No data connection");
                            passive.close();
                            passive = null;
                            break;
                        }
                        try (data; InputStream din = data.getInputStream()) {
                            reply(out, "150 Opening BINARY data connection for " + arg);
                            byte[] buf = new byte[64 * 1024];
                            long total = 0;
                            for (int n; (n = din.read(buf)) != -1; ) total += n;
                            storedNames.add(arg);
                            System.out.println("  STOR " + arg + ": " + total + " bytes received and dropped");
                            reply(out, "226 Transfer complete");
                        } finally {
                            passive.close();
                            passive = null;
                        }
                    }
                    case "DELE" -> reply(out, storedNames.remove(arg) ? "250 Deleted" : "550 No such file");
                    case "QUIT" -> { reply(out, "221 Bye"); return; }
                    default -> reply(out, "502 Command not implemented");
                }
            }
        } finally {
            if (passive != null) passive.close();
        }
    }

    static void reply(Writer out, String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }
}
