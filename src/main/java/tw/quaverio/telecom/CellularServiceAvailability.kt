/*
 * Three levels of cellular service: full service, emergency calls only, or none.
 */
package tw.quaverio.telecom

enum class CellularServiceAvailability {
    IN_SERVICE,
    EMERGENCY_ONLY,
    NO_SERVICE
}
