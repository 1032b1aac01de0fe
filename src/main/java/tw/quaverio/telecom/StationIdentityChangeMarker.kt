/*
 * Defines two marker constants, TAC and ENB, with no further state.
 */
package tw.quaverio.telecom

internal enum class StationIdentityChangeMarker { TAC, ENB }
