/*
 * Sorts subscriptions by ascending SIM slot index; both arguments must be non-null, since the !!
 * throws on null.
 */
package tw.quaverio.telecom

import android.telephony.SubscriptionInfo

private class SimSlotComparator : Comparator<SubscriptionInfo?> {
    override fun compare(a: SubscriptionInfo?, b: SubscriptionInfo?): Int {
        return compareValues(a!!.getSimSlotIndex(), b!!.getSimSlotIndex())
    }
}
