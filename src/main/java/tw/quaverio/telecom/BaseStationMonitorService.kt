package tw.quaverio.telecom

/**
 * The exhaustive when means a new icon value won't compile until mapped here.
 */
private val MonitoringNotificationIcon.drawableResource: Int
    get() = when (this) {
        MonitoringNotificationIcon.TOWER -> R.drawable.ic_notification_monitor
        MonitoringNotificationIcon.ZHEN -> R.drawable.ic_notification_zhen
    }
