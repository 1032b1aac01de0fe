/*
 * Pairs an NR-ARFCN with a PCI, and equality compares both values.
 */
package tw.quaverio.telecom

internal data class NrSignalIdentity(val nrarfcn: Int, val pci: Int)
