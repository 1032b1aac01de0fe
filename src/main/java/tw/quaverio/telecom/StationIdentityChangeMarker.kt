package tw.quaverio.telecom

/**
 * One value for the TAC and one for the eNB of a station.
 */
private enum class StationIdentityChangeMarker { TAC, ENB }
