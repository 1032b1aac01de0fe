/*
 * Chipset families the code can tell apart, plus an UNKNOWN value.
 */
package tw.quaverio.telecom

enum class Chipset { QUALCOMM, EXYNOS, MEDIATEK, UNKNOWN }
