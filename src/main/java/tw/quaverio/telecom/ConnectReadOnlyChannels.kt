/*
 * Reads the default subscription's channels through the bridge and parses the reply as JSON.
 */
package tw.quaverio.telecom

import android.telephony.SubscriptionManager
import org.json.JSONObject

internal suspend fun connectReadOnlyChannels(reader: ShizukuRegistryBridge): JSONObject =
    JSONObject(reader.readChannels(SubscriptionManager.getDefaultSubscriptionId()))
