/*
 * Holds one timing advance reading together with its enb value.
 */
package tw.quaverio.telecom

data class TimingAdvanceSample(val enb: Long, val timingAdvance: Int)
