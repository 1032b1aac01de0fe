/*
 * Caches a license authorization snapshot in private shared preferences and exchanges JSON over
 * HTTP with a license server, both for authorization and for paid-license purchase orders.
 * authorize posts device and app details, sometimes with the registered data-network operator
 * code, and turns the server's authorization object into a LicenseSnapshot. Callers store that
 * snapshot with save and read it back with load. Operator reporting is paced by two timestamps in
 * the same preferences file: one written before each attempt, and one written only when the server
 * confirms it recorded the code. The purchase calls share postJson and accept a connection
 * factory, while authorize opens its connection directly.
 */
package tw.quaverio.telecom

import android.content.Context
import android.os.Build
import android.telephony.ServiceState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject

/**
 * Holds no fields of its own; every method reads the preferences file again, so a call sees values
 * that an earlier apply() in the same process has already placed in memory.
 */
object AppLicenseRepository {
    private const val PREFERENCES = "app_license"
    private const val STATUS = "status"
    private const val CHECKED_AT = "checked_at"
    private const val NEXT_CHECK_AT = "next_check_at"
    private const val OFFLINE_DEADLINE = "offline_deadline"
    private const val TRIAL_EXPIRES_AT = "trial_expires_at"
    private const val PAID_EXPIRES_AT = "paid_expires_at"
    private const val TESTER_GRACE_UNTIL = "tester_grace_until"
    /**
     * Stores the base URL that was in use when the cache was written. load and plmnReportDue treat
     * a stored value that differs from LICENSE_API_BASE_URL as if there were no cache at all.
     */
    private const val AUTHORIZATION_API_BASE_URL = "authorization_api_base_url"
    private const val LAST_PLMN_RECORDED_AT = "last_plmn_recorded_at"
    private const val LAST_PLMN_ATTEMPT_AT = "last_plmn_attempt_at"
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, or 72 hours between confirmed reports. The retry
     * interval below is 86,400,000 ms, or 24 hours between attempts.
     */
    private const val PLMN_REPORT_INTERVAL_MILLIS = 3L * 24L * 60L * 60L * 1000L
    private const val PLMN_RETRY_INTERVAL_MILLIS = 24L * 60L * 60L * 1000L

    private const val LICENSE_API_BASE_URL = "https://license-api.example"
    private const val AUTHORIZE_URL = "$LICENSE_API_BASE_URL/v1/authorize"
    private const val PURCHASE_METHODS_URL = "$LICENSE_API_BASE_URL/v1/purchase/methods"
    private const val PURCHASE_CREATE_URL = "$LICENSE_API_BASE_URL/v1/purchase/create"
    private const val PURCHASE_STATUS_URL = "$LICENSE_API_BASE_URL/v1/purchase/status"

    /**
     * Returns null rather than a partial snapshot, so a caller can treat null as "must authorize
     * again".
     */
    fun load(context: Context): LicenseSnapshot? {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (preferences.getString(AUTHORIZATION_API_BASE_URL, null) != LICENSE_API_BASE_URL) return null
        // Loading stops when fromCode gives null for the stored code, or for the -1 that is read
        // when no code is stored.
        val status = LicenseStatus.fromCode(preferences.getInt(STATUS, -1)) ?: return null
        val checkedAt = preferences.getLong(CHECKED_AT, 0L)
        val nextCheckAt = preferences.getLong(NEXT_CHECK_AT, 0L)
        val offlineDeadline = preferences.getLong(OFFLINE_DEADLINE, 0L)
        val trialExpiresAt = preferences.getLong(TRIAL_EXPIRES_AT, 0L)
        // Zero is the getLong default, so any required timestamp that was never written, or was
        // saved as zero or less, rejects the whole cache.
        if (checkedAt <= 0L || nextCheckAt <= 0L || offlineDeadline <= 0L || trialExpiresAt <= 0L) return null
        return LicenseSnapshot(
            status = status,
            checkedAtMillis = checkedAt,
            nextCheckAtMillis = nextCheckAt,
            offlineDeadlineMillis = offlineDeadline,
            trialExpiresAtMillis = trialExpiresAt,
            paidLicenseExpiresAtMillis = preferences.getLong(PAID_EXPIRES_AT, 0L).takeIf { it > 0L },
            testerGraceUntilMillis = preferences.getLong(TESTER_GRACE_UNTIL, 0L).takeIf { it > 0L },
        )
    }

    /**
     * A null optional expiry is written as 0, and load turns any value that is not above zero back
     * into null, so a round trip keeps null. The base URL is written with every save so that later
     * loads accept the entry.
     */
    fun save(context: Context, snapshot: LicenseSnapshot) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putInt(STATUS, snapshot.status.code)
            .putLong(CHECKED_AT, snapshot.checkedAtMillis)
            .putLong(NEXT_CHECK_AT, snapshot.nextCheckAtMillis)
            .putLong(OFFLINE_DEADLINE, snapshot.offlineDeadlineMillis)
            .putLong(TRIAL_EXPIRES_AT, snapshot.trialExpiresAtMillis)
            .putLong(PAID_EXPIRES_AT, snapshot.paidLicenseExpiresAtMillis ?: 0L)
            .putLong(TESTER_GRACE_UNTIL, snapshot.testerGraceUntilMillis ?: 0L)
            .putString(AUTHORIZATION_API_BASE_URL, LICENSE_API_BASE_URL)
            .apply()
    }

    /**
     * Gives the operator code of the default data subscription only when phone-state permission is
     * granted, the data subscription ID is valid, and that subscription is in service. In every
     * other case it returns null.
     */
    fun currentRegisteredDataPlmn(context: Context): String? {
        if (context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val dataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId()
        if (!SubscriptionManager.isValidSubscriptionId(dataSubscriptionId)) return null
        val telephonyManager = context.getSystemService(TelephonyManager::class.java)
            ?.createForSubscriptionId(dataSubscriptionId)
            ?: return null

        // Only report the operator code while the data subscription is in service.
        return runCatching {
            // runCatching is inline, so these returns leave the whole function. An exception
            // thrown while reading the service state or the operator also ends in null through
            // getOrNull.
            val serviceState = telephonyManager.serviceState ?: return null
            if (serviceState.state != ServiceState.STATE_IN_SERVICE) return null
            // The 5–6 digit check also rejects an empty or short operator string. For example,
            // "12345" passes, while "" or "1234" gives null.
            telephonyManager.networkOperator
                ?.takeIf { it.matches(Regex("[0-9]{5,6}")) }
        }.getOrNull()
    }

    /**
     * A report is due when the cache was written for another base URL or never saved, or when no
     * confirmed report exists. It is also due when the clock now reads earlier than the last
     * report, or when at least 72 hours have passed. For example, a last report at 1,000 ms and
     * now at 259,201,000 ms is exactly the interval apart, so the result is true.
     */
    private fun plmnReportDue(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        if (preferences.getString(AUTHORIZATION_API_BASE_URL, null) != LICENSE_API_BASE_URL) return true
        val lastRecordedAt = preferences.getLong(LAST_PLMN_RECORDED_AT, 0L)
        return lastRecordedAt <= 0L || now < lastRecordedAt || now - lastRecordedAt >= PLMN_REPORT_INTERVAL_MILLIS
    }

    /**
     * Says whether authorize would now carry an operator report. The code must be readable and a
     * report must be due. The last attempt must also be absent, lie in the future, or be at least
     * 24 hours old. authorize itself checks only the first two conditions.
     */
    fun shouldRequestPlmnRefresh(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        if (currentRegisteredDataPlmn(context) == null || !plmnReportDue(context, now)) return false
        val lastAttemptAt = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getLong(LAST_PLMN_ATTEMPT_AT, 0L)
        return lastAttemptAt <= 0L ||
            now < lastAttemptAt ||
            now - lastAttemptAt >= PLMN_RETRY_INTERVAL_MILLIS
    }

    /**
     * Throws IllegalArgumentException for a serial without the "AZT-" prefix. It throws
     * IllegalStateException for a non-2xx status, an unknown status code or a missing
     * authorization object. Network, JSON and date-parse errors propagate as well. Nothing is
     * cached here; the caller saves the result.
     */
    fun authorize(context: Context, appSerial: String): LicenseSnapshot {
        require(appSerial.startsWith("AZT-")) { "無法取得裝置 App 序號" }
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode is clamped before it is narrowed, so a code above 2,147,483,647 is sent
        // as 2,147,483,647 instead of wrapping to a negative Int.
        val requestBody = JSONObject()
            .put("appSerial", appSerial)
            .put("manufacturer", Build.MANUFACTURER.orEmpty().ifBlank { "Unknown" })
            .put("model", Build.MODEL.orEmpty().ifBlank { "Unknown" })
            .put("androidApi", Build.VERSION.SDK_INT)
            .put("appVersionName", packageInfo.versionName ?: "unknown")
            .put("appVersionCode", packageInfo.longVersionCode.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        // Attach the PLMN only when a report is due.
        val reportedPlmn = currentRegisteredDataPlmn(context)?.takeIf { plmnReportDue(context) }
        // The attempt time is stored before the request is sent. A failed or unconfirmed request
        // therefore still counts toward the 24-hour spacing that shouldRequestPlmnRefresh checks.
        if (reportedPlmn != null) {
            requestBody.put("plmn", reportedPlmn)
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putLong(LAST_PLMN_ATTEMPT_AT, System.currentTimeMillis())
                .apply()
        }
        val connection = URL(AUTHORIZE_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")

        try {
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(requestBody.toString()) }
            // On a non-2xx status the body is read from the error stream before the check below
            // throws. That text is not used in this method's message.
            val responseText = (if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            check(connection.responseCode in 200..299) { "授權伺服器暫時無法使用" }
            val response = JSONObject(responseText)
            val snapshot = response.optJSONObject("authorization")
                ?: error("授權伺服器回覆格式錯誤")
            // The four required timestamps use getString and throw when their key is missing. The
            // two optional timestamps go through optionalIsoMillis.
            val status = LicenseStatus.fromCode(snapshot.optInt("statusCode", -1))
                ?: error("收到未知的授權狀態")
            val authorized = LicenseSnapshot(
                status = status,
                checkedAtMillis = parseIsoMillis(snapshot.getString("checkedAt")),
                nextCheckAtMillis = parseIsoMillis(snapshot.getString("nextCheckAt")),
                offlineDeadlineMillis = parseIsoMillis(snapshot.getString("offlineDeadline")),
                trialExpiresAtMillis = parseIsoMillis(snapshot.getString("trialExpiresAt")),
                paidLicenseExpiresAtMillis = optionalIsoMillis(snapshot, "paidLicenseExpiresAt"),
                testerGraceUntilMillis = optionalIsoMillis(snapshot, "testerGraceUntil"),
            )
            // Keep the 72-hour cadence only after the server confirms the update.
            if (reportedPlmn != null && response.optBoolean("plmnRecorded", false)) {
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(LAST_PLMN_RECORDED_AT, System.currentTimeMillis())
                    .apply()
            }
            return authorized
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The purchase calls take [openConnection] so a test can answer them from a local server; the
     * licence check itself ([authorize]) has no such seam.
     */
    fun availablePaymentMethods(
        openConnection: (URL) -> HttpURLConnection = ::openPurchaseConnection,
    ): List<LicensePaymentMethod> {
        val connection = openConnection(URL(PURCHASE_METHODS_URL))
        connection.requestMethod = "GET"
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.setRequestProperty("Accept", "application/json")
        try {
            // Unlike postJson, a non-2xx status throws here with a fixed message before any body
            // is read.
            check(connection.responseCode in 200..299) { "付款方式查詢失敗" }
            val response = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            check(response.optBoolean("ok", false)) { "付款方式查詢失敗" }
            val array = response.optJSONArray("methods") ?: error("付款方式回覆格式錯誤")
            // Entries that fromApi does not recognize are dropped, and duplicates are removed. If
            // nothing remains, for example when methods is [] or holds only unknown names, the
            // result is a single CREDIT.
            return buildList {
                for (index in 0 until array.length()) {
                    LicensePaymentMethod.fromApi(array.optString(index))?.let(::add)
                }
            }.distinct().ifEmpty { listOf(LicensePaymentMethod.CREDIT) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A missing amount or license length defaults to 30. A missing or unrecognized payment method
     * falls back to the one the caller requested.
     */
    fun createPurchaseOrder(
        appSerial: String,
        paymentMethod: LicensePaymentMethod = LicensePaymentMethod.CREDIT,
        openConnection: (URL) -> HttpURLConnection = ::openPurchaseConnection,
    ): LicensePurchaseOrder {
        require(appSerial.startsWith("AZT-")) { "無法取得裝置 App 序號" }
        val requestBody = JSONObject()
            .put("appSerial", appSerial)
            .put("paymentMethod", paymentMethod.apiValue)
        // postJson throws on any non-2xx status, so the parsing below sees only successful
        // replies.
        val response = postJson(PURCHASE_CREATE_URL, requestBody, openConnection)
        val order = response.optJSONObject("order") ?: error("付款伺服器回覆格式錯誤")
        return LicensePurchaseOrder(
            merchantTradeNo = order.getString("merchantTradeNo"),
            checkoutUrl = order.getString("checkoutUrl"),
            amountTwd = order.optInt("amountTwd", 30),
            licenseDays = order.optInt("licenseDays", 30),
            paymentMethod = LicensePaymentMethod.fromApi(order.optString("paymentMethod")) ?: paymentMethod,
            paymentEnvironment = order.optString("paymentEnvironment", ""),
        )
    }

    /**
     * A missing status reads as "PENDING". A paid expiry appears only when the server sends a
     * value that parses. Unlike createPurchaseOrder, this method sends appSerial without checking
     * its prefix.
     */
    fun getPurchaseStatus(
        appSerial: String,
        merchantTradeNo: String,
        openConnection: (URL) -> HttpURLConnection = ::openPurchaseConnection,
    ): LicensePurchaseStatus {
        val requestBody = JSONObject()
            .put("appSerial", appSerial)
            .put("merchantTradeNo", merchantTradeNo)
        val order = postJson(PURCHASE_STATUS_URL, requestBody, openConnection).optJSONObject("order")
            ?: error("付款狀態回覆格式錯誤")
        return LicensePurchaseStatus(
            merchantTradeNo = order.getString("merchantTradeNo"),
            status = order.optString("status", "PENDING"),
            paidLicenseExpiresAtMillis = optionalIsoMillis(order, "paidLicenseExpiresAt"),
        )
    }

    /**
     * Writes the body as UTF-8 and reads the reply from the input stream or the error stream. It
     * returns the reply parsed as JSON and disconnects in finally, whether the call succeeds or
     * fails.
     */
    private fun postJson(
        endpoint: String,
        body: JSONObject,
        openConnection: (URL) -> HttpURLConnection,
    ): JSONObject {
        val connection = openConnection(URL(endpoint))
        connection.requestMethod = "POST"
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        try {
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            val responseText = (if (connection.responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // On failure, the server's "message" field becomes the exception text when the body
            // parses as JSON and that field is not blank. Otherwise a fixed message is used.
            check(connection.responseCode in 200..299) {
                runCatching { JSONObject(responseText).optString("message") }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: "付款伺服器暫時無法使用"
            }
            // A 2xx reply whose body is empty or not JSON throws JSONException here.
            return JSONObject(responseText)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Default connection factory for the purchase calls; the cast holds only for http or https
     * URLs.
     */
    internal fun openPurchaseConnection(url: URL): HttpURLConnection = url.openConnection() as HttpURLConnection

    /**
     * An absent key, a JSON null, a blank string and the literal text "null" all count as no
     * value. Any other text must parse as an ISO-8601 instant, or Instant.parse throws.
     */
    private fun optionalIsoMillis(snapshot: JSONObject, key: String): Long? {
        if (!snapshot.has(key) || snapshot.isNull(key)) return null
        val text = snapshot.optString(key, "")
        return if (text.isBlank() || text == "null") null else parseIsoMillis(text)
    }

    /**
     * toEpochMilli drops precision below a millisecond, and a malformed string throws
     * DateTimeParseException.
     */
    private fun parseIsoMillis(value: String): Long = Instant.parse(value).toEpochMilli()
}
