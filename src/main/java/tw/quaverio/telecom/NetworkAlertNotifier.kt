package tw.quaverio.telecom

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat

/**
 * Posts station alerts on their own channel and, when allowed, reads them aloud.
 *
 * The channel sounds R.raw.signal_detected, so the alert sound comes and goes with the
 * notification permission and the channel settings. Each alert key has its own notification
 * (the key is the tag), so a repeat of the same key replaces the older one.
 */
internal class NetworkAlertNotifier(context: Context) {
    private val appContext = context.applicationContext
    private val speechPlayer = NetworkAlertSpeechPlayer(appContext)

    /**
     * A non-null privacyMode masks TAC, eNB and gNB numbers in the title and message; the spoken
     * text is read from the masked text.
     */
    fun show(
        alert: NetworkAlert,
        privacyMode: StationIdentityPrivacyMode?,
        readContentAloud: Boolean,
    ) {
        val title = privacyMode?.let { StationIdentityPrivacy.maskInText(alert.title, it) } ?: alert.title
        val message = privacyMode?.let { StationIdentityPrivacy.maskInText(alert.message, it) } ?: alert.message
        appContext.getSystemService(NotificationManager::class.java)?.let { manager ->
            createChannel(manager)
            val contentIntent = appContext.packageManager
                .getLaunchIntentForPackage(appContext.packageName)
                ?.let { launchIntent ->
                    PendingIntent.getActivity(
                        appContext,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    )
                }
            val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_monitor)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            manager.notify(alert.key, NOTIFICATION_ID, notification)
        }
        if (readContentAloud) {
            speechPlayer.speak("$title。$message".toStationAlertSpeechText(), alert.key)
        }
    }

    /**
     * Shuts the speech engine down; a later show creates a new one.
     */
    fun release() {
        speechPlayer.release()
    }

    private fun createChannel(manager: NotificationManager) {
        val channel = NotificationChannel(CHANNEL_ID, "基地台提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "附近基地台、特殊站台、指定站台、非預期訊號、較遠站台與 5G SA 連線提醒"
            setSound(
                Uri.parse("android.resource://${appContext.packageName}/${R.raw.signal_detected}"),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "station_alerts"
        const val NOTIFICATION_ID = 466_002
    }
}
