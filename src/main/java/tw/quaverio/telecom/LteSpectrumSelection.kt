/*
 * Parses a typed EARFCN after trimming and accepts only ASCII digits. It returns a lock target
 * naming the band and EARFCN, but only when the band is in supported. Digit strings too large for
 * Int give null from toIntOrNull.
 */
package tw.quaverio.telecom

fun lteEarfcnTarget(input: String, supported: Set<Int>): LteLockTarget? =
    input.trim()
        .takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
        ?.toIntOrNull()
        ?.let { earfcn ->
            EutraBandLookup.bandForDownlinkEarfcn(earfcn)
                ?.takeIf(supported::contains)
                ?.let { band -> LteLockTarget(setOf(band), earfcn) }
        }
