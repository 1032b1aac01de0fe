/*
 * Serves the radio bridge in a read-only compatibility mode backed by Shizuku. readChannels first
 * checks that Shizuku is reachable, runs under the expected uid and is granted. It then dumps the
 * telephony registry through a Shizuku binder wrapper and lets ModemChannelParser pick the slot
 * and carrier line for the default subscription. Every result comes back as a JSON string with an
 * ok flag, and every write or restore call answers READ_ONLY.
 */
package tw.quaverio.telecom;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.util.Log;

import org.json.JSONObject;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.SystemServiceHelper;

final class ShizukuRegistryBridge extends IRadioBridge.Stub {
    @Override public String readChannels(int subId) {
        try {
            // All three checks must pass before any system service is touched; failing one throws,
            // which the catch turns into READ_FAILED.
            if (!Shizuku.pingBinder() || Shizuku.getUid() != 2000
                    || Shizuku.checkSelfPermission() != PERMISSION_GRANTED) {
                throw new SecurityException("Shizuku ADB permission unavailable");
            }
            int systemSub = SubscriptionManager.getDefaultSubscriptionId();
            // Only the system default subscription is served, so subId 3 with default 2, or any
            // negative subId, gets DEFAULT_SIM_ONLY.
            if (subId < 0 || subId != systemSub) {
                return error("DEFAULT_SIM_ONLY", "相容模式僅支援系統預設 SIM");
            }
            IBinder remote = SystemServiceHelper.getSystemService("telephony.registry");
            String dump = RegistryBinderDump.read(new ShizukuBinderWrapper(remote));
            // The default is read again after the dump, so a switch during the read drops the dump
            // instead of reporting another SIM's data.
            if (SubscriptionManager.getDefaultSubscriptionId() != systemSub) {
                return error("DEFAULT_SIM_ONLY", "系統預設 SIM 已變更，請重新讀取");
            }
            Integer slot = ModemChannelParser.INSTANCE.defaultPhoneId(dump, subId);
            if (slot == null) {
                return error("DEFAULT_SIM_ONLY", "無法確認系統預設 SIM 對應，未使用其他 SIM 的資料");
            }
            String physical = ModemChannelParser.INSTANCE.physicalLine(dump, slot);
            if (physical == null) return error("UNSUPPORTED", "此韌體未提供目前載波介面");
            // elapsed is milliseconds since boot, so callers can tell how old the reading is.
            return new JSONObject().put("ok", true).put("subId", subId).put("slot", slot)
                    .put("elapsed", SystemClock.elapsedRealtime()).put("physical", physical)
                    .toString();
        } catch (Exception error) {
            // Any exception, including a JSONException, becomes READ_FAILED JSON, so callers never
            // receive a thrown error.
            Log.w("QuaverioRadio", "Read-only Shizuku registry query failed", error);
            return error("READ_FAILED", "相容讀取失敗，請確認 Shizuku 已授權且以 ADB 模式執行");
        }
    }

    /**
     * If building the JSON fails, a fixed minimal object with only ok false is returned.
     */
    private static String error(String reason, String message) {
        try {
            return new JSONObject().put("ok", false).put("reason", reason)
                    .put("error", message).toString();
        } catch (Exception ignored) { return "{\"ok\":false}"; }
    }

    private static String readOnly() {
        return error("READ_ONLY", "目前為唯讀相容模式，無法套用或解除鎖頻");
    }

    @Override public String inspectSelection(int subId) { return readOnly(); }

    @Override public String setLteBands(int subId, int[] bands) { return readOnly(); }

    @Override public String setLteEarfcn(int subId, int earfcn) { return readOnly(); }

    @Override public String setSamsungLtePrimary(int subId, int earfcn, String primaryPlmn) {
        return readOnly();
    }

    @Override public String restoreNetworkSelection(int subId, int networkSelectionMode, String operatorCode) {
        return readOnly();
    }

    @Override public String restoreAutomatic(int subId, long previousAllowed) {
        return readOnly();
    }

    @Override public String restoreLteSelection(
            int subId, long previousAllowed, String channelsJson) { return readOnly(); }

    /**
     * The bridge keeps no state, so there is nothing to release.
     */
    @Override public void destroy() {}
}
