/*
 * Proximity hint values: possibly near, possibly far, or unknown.
 */
package tw.quaverio.telecom

enum class NeighborProximityHint { POSSIBLY_NEAR, POSSIBLY_FAR, UNKNOWN }
