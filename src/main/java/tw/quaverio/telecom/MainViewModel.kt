package tw.quaverio.telecom

/**
 * Milliseconds: 2_500 is 2.5 seconds.
 */
private const val NETWORK_SPEED_IDLE_MILLIS = 2_500L
