/*
 * Exposes radio control over Binder by reaching the platform's hidden telephony interfaces through
 * reflection on ServiceManager lookups. Each public entry clears the caller identity, checks the
 * subscription with slot(), reads or writes through ITelephony, and returns a JSON string;
 * failures become {"ok":false,"error":...} via error(). Writes first take a selection() snapshot,
 * then set allowed network types with setAllowed, then apply RadioAccessSpecifier lists through
 * setSelection, which blocks until the modem calls back. They end by returning a fresh snapshot.
 * Mutating entries are synchronized on the instance, and networkScanWorker carries the last scan
 * thread between calls.
 */
package tw.quaverio.telecom;

import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellInfoLte;
import android.telephony.RadioAccessSpecifier;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioUserService extends IRadioBridge.Stub {
    /**
     * Mask that setLteBands and setLteEarfcn pass to setAllowed; the restore entries write back
     * the caller's saved mask instead.
     */
    private static final long LTE_ONLY = 266240L;
    /**
     * Last scan thread started by the primary-selection entry. It is never reset to null, so
     * whether a scan is still running is judged only by isAlive().
     */
    private volatile Thread networkScanWorker;

    /**
     * Ends the whole hosting process, not just this binder.
     */
    @Override public void destroy() { System.exit(0); }

    /**
     * Looks the "phone" service up fresh on each call. A null binder fails here with a clear
     * message rather than yielding a proxy that fails later.
     */
    private Object phone() throws Exception {
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "phone");
        if (binder == null) throw new IllegalStateException("Telephony service unavailable");
        return Class.forName("com.android.internal.telephony.ITelephony$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
    }
    /**
     * Matches only on method name and argument count, taking the first hit in getMethods() order,
     * so arguments must suit that overload or invoke throws. Exceptions raised by the target
     * arrive wrapped in InvocationTargetException, which error() unwraps.
     */
    private Object call(Object telephony, String name, Object... args) throws Exception {
        for (Method method : Class.forName("com.android.internal.telephony.ITelephony").getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
                return method.invoke(telephony, args);
        throw new UnsupportedOperationException(name + " is unavailable on this Android version");
    }
    /**
     * Tries each overload of setAllowedNetworkTypesForReason. A four-parameter form with a String
     * last gets the shell package name, a three-parameter form gets none, and other shapes are
     * skipped. The reason argument is 0 in both cases, matching what selection() reads back.
     */
    private boolean setAllowed(Object telephony, int subId, long mask) throws Exception {
        for (Method method : Class.forName("com.android.internal.telephony.ITelephony").getMethods())
            if (method.getName().equals("setAllowedNetworkTypesForReason")) {
                Object result;
                if (method.getParameterCount() == 4 &&
                        method.getParameterTypes()[3] == String.class)
                    result = method.invoke(telephony, subId, 0, mask, "com.android.shell");
                else if (method.getParameterCount() == 3)
                    result = method.invoke(telephony, subId, 0, mask);
                else continue;
                // Only an explicit Boolean.FALSE counts as rejection; a void variant returns null
                // through reflection and is taken as accepted.
                return !Boolean.FALSE.equals(result);
            }
        throw new UnsupportedOperationException("Allowed network type setter is unavailable");
    }

    /**
     * Resolves a subscription id to its phone index through the isub service. Negative ids are
     * refused before any binder call, and a negative result means the subscription is no longer
     * active. Entries call this first to validate input and again after slow steps to detect a SIM
     * change.
     */
    private int slot(int subId) throws Exception {
        if (subId < 0) throw new IllegalArgumentException("Invalid SIM");
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "isub");
        Object sub = Class.forName("com.android.internal.telephony.ISub$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        int slot = (Integer) Class.forName("com.android.internal.telephony.ISub")
                .getMethod("getPhoneId", int.class).invoke(sub, subId);
        if (slot < 0) throw new IllegalStateException("SIM no longer active");
        return slot;
    }

    /**
     * Unwraps to the innermost cause, so wrappers from reflection or FutureTask report the real
     * exception, e.g. "SecurityException: <message>". A JSONException from put is swallowed, so an
     * object is returned in every case.
     */
    private JSONObject error(Throwable error) {
        while (error.getCause() != null) error = error.getCause();
        JSONObject json = new JSONObject();
        try { json.put("ok", false).put("error", error.getClass().getSimpleName() + ": " +
                error.getMessage()); } catch (Exception ignored) {}
        return json;
    }

    /**
     * Reads the physical channel report for the subscription's slot by running dumpsys on
     * telephony.registry and handing its text to ModemChannelParser. The output is drained on a
     * daemon thread while this thread waits on the process with a deadline. On success the JSON
     * carries subId, slot, an elapsedRealtime stamp and the raw line.
     */
    @Override public String readChannels(int subId) {
        // Binder calls in this method run under the service's own identity; the finally block
        // restores the caller's identity on every path.
        long token = Binder.clearCallingIdentity();
        Process process = null;
        try {
            int slot = slot(subId);
            // Merging stderr into stdout lets the single reader drain everything, so the child
            // cannot block on an unread error pipe.
            process = new ProcessBuilder("/system/bin/dumpsys", "-t", "2", "telephony.registry")
                    .redirectErrorStream(true).start();
            AtomicReference<String> output = new AtomicReference<>();
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Process child = process;
            // Draining on a separate thread prevents a deadlock where dumpsys stalls on a full
            // pipe while waitFor waits for it to exit.
            Thread reader = new Thread(() -> {
                try (InputStream in = child.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Caps captured output at 4 MiB. With 4,190,000 bytes already held, an
                        // 8,192-byte read would reach 4,198,192, past 4,194,304, so it aborts and
                        // is recorded as a failure.
                        if (out.size() + count > 4 * 1024 * 1024) throw new IllegalStateException(
                                "Registry output limit exceeded");
                        out.write(buffer, 0, count);
                    }
                    output.set(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } catch (Throwable error) { failure.set(error); }
            }, "QuaverioRegistryRead"); reader.setDaemon(true); reader.start();
            // Overall budget is 2.5 seconds; on timeout the finally block kills the child.
            if (!process.waitFor(2500, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Registry read timed out");
            }
            // Gives the reader a short grace period after exit; if it still has not set output,
            // the null check below fails the call rather than waiting longer.
            reader.join(300L);
            // Calling exitValue is valid here because waitFor returned true.
            if (failure.get() != null || output.get() == null || process.exitValue() != 0) {
                throw new IllegalStateException("Cannot read current radio report");
            }
            // Re-resolving the slot catches a SIM swap during the read, so the parsed line is not
            // attributed to the wrong slot.
            if (slot(subId) != slot) throw new IllegalStateException("SIM changed during read");
            String line = ModemChannelParser.INSTANCE.physicalLine(output.get(), slot);
            if (line == null) throw new UnsupportedOperationException(
                    "PhysicalChannelConfig not exposed by this firmware");
            return new JSONObject().put("ok", true).put("subId", subId).put("slot", slot)
                    .put("elapsed", SystemClock.elapsedRealtime()).put("physical", line).toString();
        } catch (Throwable error) { return error(error).toString(); }
        finally {
            // Runs even after a normal exit, which is harmless, and guarantees no dumpsys survives
            // the timeout or error paths.
            if (process != null) process.destroyForcibly();
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * Builds the snapshot that every entry returns or checks: current selection channels as
     * ran/bands/channels objects plus allowed types for reason 0. On devices passing the rule gate
     * it adds selection mode and manual PLMN, and tries to add the primary LTE cell. The leading
     * slot() call makes an inactive subscription fail before any telephony query.
     */
    private JSONObject selection(Object telephony, int subId) throws Exception {
        slot(subId);
        List<?> ranges = (List<?>) call(telephony, "getSystemSelectionChannels", subId);
        JSONArray array = new JSONArray();
        for (Object item : ranges) {
            RadioAccessSpecifier range = (RadioAccessSpecifier) item;
            // Null band or channel arrays are written as empty arrays; restoreLteSelection later
            // reads these same three keys back.
            array.put(new JSONObject().put("ran", range.getRadioAccessNetwork())
                    .put("bands", new JSONArray(range.getBands() == null
                            ? new int[0] : range.getBands()))
                    .put("channels", new JSONArray(range.getChannels() == null
                            ? new int[0] : range.getChannels())));
        }
        // Reason 0 matches what setAllowed writes, so restore entries can compare "allowed"
        // directly with the mask they set.
        long allowed = ((Number) call(telephony, "getAllowedNetworkTypesForReason", subId, 0))
                .longValue();
        JSONObject json = new JSONObject().put("ok", true).put("selection", array)
                .put("allowed", allowed);
        // The networkMode and manualPlmn written here are what restoreNetworkSelection reads back
        // to judge success.
        if (samsungPrimarySupported()) {
            json.put("networkMode", call(telephony, "getNetworkSelectionMode", subId))
                    .put("manualPlmn", call(telephony, "getManualNetworkSelectionPlmn", subId));
            try {
                // Queries an auxiliary telephony service; any failure in this block only leaves
                // out the primary fields.
                IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                        .getMethod("getService", String.class).invoke(null, "isemtelephony");
                Object semTelephony = Class.forName(
                        "com.android.internal.telephony.ISemTelephony$Stub").getMethod(
                        "asInterface", IBinder.class).invoke(null, binder);
                List<?> cells = (List<?>)
                        Class.forName("com.android.internal.telephony.ISemTelephony")
                                .getMethod("getAllCellInfoForPhone", int.class, String.class,
                                        String.class)
                                .invoke(semTelephony, slot(subId), "com.android.shell", null);
                // Only a single registered LTE cell is taken as the primary one
                int registeredLte = 0; CellInfoLte primary = null;
                // Counts registered LTE cells; with two or more, primary is still set but the
                // count check below discards it.
                if (cells != null) for (Object cell : cells)
                    if (cell instanceof CellInfoLte && ((CellInfoLte) cell).isRegistered()) {
                        primary = (CellInfoLte) cell; registeredLte++;
                    }
                if (registeredLte == 1 && primary != null) {
                    // Example: elapsedRealtime 100,000 and a cell stamp of 97,000 give an age of
                    // 3,000 ms, inside 0 to 5,000, so it is kept. A stale or future stamp is
                    // dropped.
                    long age = SystemClock.elapsedRealtime() - primary.getTimestampMillis();
                    int earfcn = primary.getCellIdentity().getEarfcn();
                    // An EARFCN that EutraBandLookup cannot map to a band is not reported.
                    if (age >= 0 && age <= 5000 && EutraBandLookup.INSTANCE
                            .bandForDownlinkEarfcn(earfcn) != null) {
                        // The PLMN is MCC followed by MNC, e.g. "001" and "01" give "00101".
                        json.put("primaryEarfcn", earfcn).put("primaryElapsed",
                                        primary.getTimestampMillis())
                                .put("primaryPlmn", primary.getCellIdentity().getMccString() +
                                        primary.getCellIdentity().getMncString());
                    }
                }
            } catch (Exception ignored) {
                // Keep selection observable even if the auxiliary probe is denied or unavailable
            }
        }
        return json;
    }

    /**
     * Device gate from RadioSelectionRulesKt keyed on manufacturer, model and SDK level. It
     * decides the extra snapshot fields, the primary-selection entry and restoreNetworkSelection.
     */
    private boolean samsungPrimarySupported() {
        return RadioSelectionRulesKt.supportsSamsungPrimarySelection(
                android.os.Build.MANUFACTURER, android.os.Build.MODEL,
                android.os.Build.VERSION.SDK_INT);
    }

    /**
     * Accepts only five or six digits: "00101" passes, while "0010" or "00101a" throw. Builds an
     * OperatorInfo with empty names and the numeric code as third argument, as
     * setNetworkSelectionModeManual expects.
     */
    private Object operator(String plmn) throws Exception {
        if (plmn == null || !plmn.matches("[0-9]{5,6}"))
            throw new IllegalArgumentException("Invalid SIM PLMN");
        return Class.forName("com.android.internal.telephony.OperatorInfo")
                .getConstructor(String.class, String.class, String.class)
                .newInstance("", "", plmn);
    }

    /**
     * Pins the modem to one band and EARFCN and registers manually on the given PLMN. Steps run in
     * order: device gate, scan-thread check, slot, PLMN and band validation, snapshot, allowed
     * mask, single-channel selection, a network scan bounded at 30 seconds, a check that the PLMN
     * is CURRENT or AVAILABLE, then manual selection. When a later step fails, settings applied by
     * earlier steps stay in place.
     */
    @Override public synchronized String setSamsungLtePrimary(int subId, int earfcn,
                                                             String plmn) {
        long token = Binder.clearCallingIdentity();
        try {
            if (!samsungPrimarySupported()) throw new UnsupportedOperationException(
                    "Unverified primary selection device");
            // A scan that timed out keeps running on its thread, so a new attempt is refused until
            // that thread ends.
            if (networkScanWorker != null && networkScanWorker.isAlive()) throw
                    new IllegalStateException("上一個網路掃描尚未結束，請稍後再試");
            int slot = slot(subId);
            Object operator = operator(plmn);
            Integer band = EutraBandLookup.INSTANCE.bandForDownlinkEarfcn(earfcn);
            // The band must be both known for the EARFCN and listed by LteDeviceBandCatalog for
            // this device.
            if (band == null || !LteDeviceBandCatalog.INSTANCE.bands(android.os.Build.MANUFACTURER,
                    android.os.Build.MODEL, android.os.Build.SKU).contains(band))
                throw new IllegalArgumentException("EARFCN is outside confirmed device LTE bands");
            Object telephony = phone();
            // Called only for its checks; a failing query aborts before any write.
            selection(telephony, subId);
            // Uses its own mask, not LTE_ONLY; a false result aborts before channels change.
            if (!setAllowed(telephony, subId, 397312L))
                throw new IllegalStateException("Modem rejected LTE mode");
            List<RadioAccessSpecifier> one = new ArrayList<>();
            one.add(new RadioAccessSpecifier(AccessNetworkConstants.AccessNetworkType.EUTRAN,
                    new int[]{band}, new int[]{earfcn}));
            if (!setSelection(telephony, subId, one))
                throw new IllegalStateException("Modem rejected band/channel selection");
            // Runs the scan on a daemon thread behind a FutureTask so the wait can be bounded. The
            // thread is stored before start, so a later call sees it even while this one is still
            // waiting.
            FutureTask<Object> scan = new FutureTask<>(
                    () -> call(telephony, "getCellNetworkScanResults", subId,
                            "com.android.shell", null));
            Thread scanThread = new Thread(scan, "QuaverioAvailableNetworks");
            scanThread.setDaemon(true); networkScanWorker = scanThread; scanThread.start();
            Object scanResult;
            // On timeout the scan thread is neither interrupted nor stopped, and manual
            // registration is skipped. A scan exception surfaces as ExecutionException, which
            // error() unwraps.
            try { scanResult = scan.get(30, TimeUnit.SECONDS); }
            catch (TimeoutException timeout) {
                throw new IllegalStateException("網路掃描逾時，未執行手動註冊");
            }
            boolean available = false;
            // Operators are inspected only when the status read by reflection equals 1; any other
            // status leaves available false.
            if (scanResult != null && ((Number) scanResult.getClass().getMethod("getStatus")
                    .invoke(scanResult)).intValue() == 1) {
                List<?> operators = (List<?>) scanResult.getClass().getMethod("getOperators")
                        .invoke(scanResult);
                if (operators != null) for (Object item : operators) {
                    String number = (String) item.getClass().getMethod("getOperatorNumeric")
                            .invoke(item);
                    // String.valueOf turns an enum state into its constant name for the comparison
                    // below.
                    String state = String.valueOf(item.getClass().getMethod("getState").invoke(item));
                    if (plmn.equals(number) && (state.equals("CURRENT") || state.equals("AVAILABLE")))
                        available = true;
                }
            }
            // The second slot check catches a SIM change during a scan wait of up to 30 seconds.
            if (!available || slot(subId) != slot) throw
                    new IllegalStateException("未找到此 SIM 可註冊的電信網路");
            // Only Boolean.TRUE counts as acceptance; null or false throws.
            if (!Boolean.TRUE.equals(call(telephony, "setNetworkSelectionModeManual", subId,
                    operator, true))) throw new IllegalStateException("電信網路註冊未被接受");
            // Returns a fresh snapshot so the caller sees the applied channel and, when available,
            // the primary cell fields.
            return selection(telephony, subId).put("acknowledged", true)
                    .put("primaryRegistration", true).toString();
        } catch (Throwable error) {
            return error(error).toString();
        } finally { Binder.restoreCallingIdentity(token); }
    }

    /**
     * Returns network selection to automatic (mode 1) or to manual on plmn (mode 2); any other
     * mode throws. ok is set from the read-back: for mode 2 with "00101", it is true only if
     * networkMode is 2 and manualPlmn is "00101". For mode 1 the PLMN comparison short-circuits,
     * so a null plmn is not dereferenced.
     */
    @Override public synchronized String restoreNetworkSelection(int subId, int mode,
                                                                 String plmn) {
        long token = Binder.clearCallingIdentity();
        try {
            if (!samsungPrimarySupported()) throw
                    new UnsupportedOperationException("Unverified network restore device");
            slot(subId); Object telephony = phone();
            // 1 = automatic, 2 = manual network selection
            if (mode == 1)
                call(telephony, "setNetworkSelectionModeAutomatic", subId);
            else if (mode == 2) {
                if (!Boolean.TRUE.equals(call(telephony, "setNetworkSelectionModeManual", subId,
                        operator(plmn), true))) throw
                        new IllegalStateException("Original manual network rejected");
            } else throw new IllegalArgumentException("Missing original network selection mode");
            JSONObject json = selection(telephony, subId);
            return json.put("ok", json.optInt("networkMode", -1) == mode &&
                    (mode == 1 || plmn.equals(json.optString("manualPlmn")))).toString();
        } catch (Throwable error) { return error(error).toString(); }
        finally { Binder.restoreCallingIdentity(token); }
    }

    /**
     * Read-only and not synchronized, so it can run while a write is in progress.
     */
    @Override public String inspectSelection(int subId) {
        long token = Binder.clearCallingIdentity();
        try { return selection(phone(), subId).toString(); }
        catch (Throwable error) { return error(error).toString(); }
        finally { Binder.restoreCallingIdentity(token); }
    }

    /**
     * Sets the system selection channels and waits for the modem's acknowledgement, which
     * arrives through an IBooleanConsumer callback rather than a return value.
     */
    private boolean setSelection(Object telephony, int subId,
                                 List<RadioAccessSpecifier> ranges) throws Exception {
        // Loaded only to serve as the interface the dynamic proxy implements.
        Class<?> consumer = Class.forName("com.android.internal.telephony.IBooleanConsumer");
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> accepted = new AtomicReference<>();
        // Local binder given to the telephony service as the callback. It answers the descriptor
        // query and transaction code 1, which carries one int read as a boolean, nonzero meaning
        // true.
        Binder binder = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                if (code == INTERFACE_TRANSACTION) {
                    if (reply != null) reply.writeString(
                            "com.android.internal.telephony.IBooleanConsumer");
                    return true;
                }
                if (code == 1) {
                    // Checks the interface token written by the sending side before reading the
                    // payload.
                    data.enforceInterface("com.android.internal.telephony.IBooleanConsumer");
                    accepted.set(data.readInt() != 0);
                    latch.countDown();
                    if (reply != null) reply.writeNoException();
                    return true;
                }
                // Other transaction codes get the default Binder handling.
                return super.onTransact(code, data, reply, flags);
            }
        };
        // The proxy satisfies the reflective parameter type. asBinder hands out the binder above
        // for marshalling, accept covers direct in-process delivery, Object methods are answered,
        // and everything else returns null.
        Object callback = Proxy.newProxyInstance(consumer.getClassLoader(),
                new Class<?>[]{consumer}, (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    if (method.getName().equals("accept")) {
                        // Stores the boxed Boolean as passed; either delivery route releases the
                        // same latch.
                        accepted.set((Boolean) args[0]);
                        latch.countDown();
                        return null;
                    }
                    if (method.getName().equals("toString")) return "QuaverioRadioResult";
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == args[0];
                    return null;
                });
        // Argument order is ranges, subId, callback, so call() matches the three-argument
        // overload.
        call(telephony, "setSystemSelectionChannels", ranges, subId, callback);
        // Waits at most 6 seconds; a callback arriving later does not change this result.
        if (!latch.await(6, TimeUnit.SECONDS)) throw
                new IllegalStateException("Modem acknowledgement timed out");
        // Only an explicit true acknowledgement counts as accepted.
        return Boolean.TRUE.equals(accepted.get());
    }

    /**
     * Restricts LTE to the given bands. It requires 1 to 32 bands, each listed by
     * LteDeviceBandCatalog, and sends them in specifiers of up to eight with no channels. Ten
     * bands, for example, become [0,8) and [8,10). The allowed mask is set to LTE_ONLY before the
     * selection is applied.
     */
    @Override public synchronized String setLteBands(int subId, int[] bands) {
        long token = Binder.clearCallingIdentity();
        try {
            slot(subId);
            // Build.SKU is read only from API 31 up; older levels pass null.
            List<Integer> supported = LteDeviceBandCatalog.INSTANCE.bands(Build.MANUFACTURER,
                    Build.MODEL, Build.VERSION.SDK_INT >= 31 ? Build.SKU : null);
            if (bands == null || bands.length == 0 || bands.length > 32) throw
                    new IllegalArgumentException("Select at least one supported LTE band");
            for (int band : bands) if (!supported.contains(band))
                throw new IllegalArgumentException("Unconfirmed device band B" + band);
            // The snapshot is taken only for its checks before any write.
            Object telephony = phone(); selection(telephony, subId);
            List<RadioAccessSpecifier> ranges = new ArrayList<>();
            // Bands are passed in groups of at most eight per specifier
            for (int i = 0; i < bands.length; i += 8)
                ranges.add(new RadioAccessSpecifier(AccessNetworkConstants.AccessNetworkType.EUTRAN,
                        Arrays.copyOfRange(bands, i, Math.min(i + 8, bands.length)),
                        new int[0]));
            // The allowed mask is written first; if the selection is then rejected, LTE_ONLY stays
            // in effect.
            if (!setAllowed(telephony, subId, LTE_ONLY)) throw
                    new IllegalStateException("Modem rejected LTE-only mode");
            if (!setSelection(telephony, subId, ranges)) throw
                    new IllegalStateException("Modem rejected band selection");
            return selection(telephony, subId).put("acknowledged", true).toString();
        } catch (Throwable error) { return error(error).toString(); }
        finally { Binder.restoreCallingIdentity(token); }
    }

    /**
     * Locks LTE to one EARFCN whose band must be known and listed for the device. A device rule
     * decides whether the band goes into the first attempt. If a channel-only attempt is rejected,
     * one retry adds the band; when the band was already included, a rejection ends the call.
     */
    @Override public synchronized String setLteEarfcn(int subId, int earfcn) {
        long token = Binder.clearCallingIdentity();
        try {
            slot(subId);
            Integer band = EutraBandLookup.INSTANCE.bandForDownlinkEarfcn(earfcn);
            List<Integer> supported = LteDeviceBandCatalog.INSTANCE.bands(Build.MANUFACTURER,
                    Build.MODEL, Build.VERSION.SDK_INT >= 31 ? Build.SKU : null);
            if (band == null || !supported.contains(band))
                throw new IllegalArgumentException("EARFCN is outside confirmed device LTE bands");
            Object telephony = phone(); selection(telephony, subId);
            List<RadioAccessSpecifier> ranges = new ArrayList<>();
            // Decides whether the first specifier carries the band alongside the channel.
            boolean requiresBand = RadioSelectionRulesKt.requiresBandForLteEarfcn(
                    Build.MANUFACTURER, Build.MODEL,
                    Build.VERSION.SDK_INT >= 31 ? Build.SKU : null);
            ranges.add(new RadioAccessSpecifier(AccessNetworkConstants.AccessNetworkType.EUTRAN,
                    requiresBand ? new int[]{band} : new int[0], new int[]{earfcn}));
            if (!setAllowed(telephony, subId, LTE_ONLY)) throw
                    new IllegalStateException("Modem rejected LTE-only mode");
            // If the channel alone is rejected, retry with its band included
            if (!setSelection(telephony, subId, ranges)) {
                // Retrying would resend the same specifier, so the call fails here.
                if (requiresBand) throw new IllegalStateException("此手機拒絕 EARFCN 頻點設定");
                // Replaces the rejected channel-only specifier rather than adding to it.
                ranges.clear();
                ranges.add(new RadioAccessSpecifier(AccessNetworkConstants.AccessNetworkType.EUTRAN,
                        new int[]{band}, new int[]{earfcn}));
                if (!setSelection(telephony, subId, ranges)) throw
                        new IllegalStateException("此手機拒絕 EARFCN 頻點設定");
            }
            return selection(telephony, subId).put("acknowledged", true).toString();
        } catch (Throwable error) { return error(error).toString(); }
        finally { Binder.restoreCallingIdentity(token); }
    }

    /**
     * Clears any band or channel restriction, then writes back the caller's saved mask and reads
     * it back. A failure while clearing is captured so the mask restore still runs. ok needs both
     * parts: a cleared selection with matching read-back gives true, while a read-back that
     * differs gives ratRestored false and an error text.
     */
    @Override public synchronized String restoreAutomatic(int subId, long previousAllowed) {
        long token = Binder.clearCallingIdentity();
        try {
            slot(subId);
            // A zero or negative mask is rejected before any write.
            if (previousAllowed <= 0) throw
                    new IllegalArgumentException("Missing previous network types");
            Object telephony = phone();
            boolean bandCleared = false;
            Throwable scanError = null;
            // An empty selection list clears any band/channel restriction
            try { bandCleared = setSelection(telephony, subId, new ArrayList<>()); }
            catch (Throwable error) { scanError = error; }
            // Unlike the clearing step, a setAllowed exception here ends the call through the
            // outer catch.
            boolean allowedRestored = setAllowed(telephony, subId, previousAllowed);
            JSONObject after = selection(telephony, subId);
            // A true result from setAllowed is not enough; the read-back value must also equal the
            // saved mask.
            boolean matches = allowedRestored && after.getLong("allowed") == previousAllowed;
            after.put("ok", bandCleared && matches).put("bandsReset", bandCleared)
                    .put("ratRestored", matches);
            // When clearing threw, its root-cause text is reported; otherwise a generic retry
            // message is used.
            if (!bandCleared || !matches) after.put("error", scanError == null ?
                    "Restore not fully acknowledged; retry unlock"
                    : error(scanError).optString("error"));
            return after.toString();
        } catch (Throwable error) { return error(error).toString(); }
        finally { Binder.restoreCallingIdentity(token); }
    }

    /**
     * Restores a saved selection in the ran/bands/channels shape that selection() emits, on one
     * specific manufacturer and model only. Input is bounded to 65,536 characters and 32 entries,
     * each with up to 128 bands from 1 to 256 and 1,024 channels from 0 to 262,143. Unlike
     * restoreAutomatic, it writes the mask before the channels and lets a selection exception fail
     * the whole call.
     */
    @Override public synchronized String restoreLteSelection(int subId, long previousAllowed,
                                                             String channelsJson) {
        long token = Binder.clearCallingIdentity();
        try {
            if (!"xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || !"22081212UG".equals(Build.MODEL))
                throw new UnsupportedOperationException("Unverified explicit restore device");
            slot(subId);
            if (previousAllowed <= 0 || channelsJson == null || channelsJson.length() > 65536)
                throw new IllegalArgumentException("Missing previous radio settings");
            JSONArray array = new JSONArray(channelsJson);
            List<RadioAccessSpecifier> ranges = new ArrayList<>();
            if (array.length() > 32) throw new IllegalArgumentException("Invalid previous selection");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Non-EUTRAN entries are skipped silently; if none remain, the check below throws.
                if (item.getInt("ran") != AccessNetworkConstants.AccessNetworkType.EUTRAN) continue;
                JSONArray bands = item.getJSONArray("bands");
                JSONArray channels = item.getJSONArray("channels");
                if (bands.length() > 128 || channels.length() > 1024)
                    throw new IllegalArgumentException("Invalid previous LTE selection");
                int[] b = new int[bands.length()];
                int[] c = new int[channels.length()];
                // Any out-of-range value rejects the whole input before anything is written.
                for (int j = 0; j < b.length; j++) {
                    b[j] = bands.getInt(j); if (b[j] < 1 || b[j] > 256)
                        throw new IllegalArgumentException("Invalid saved LTE band");
                }
                for (int j = 0; j < c.length; j++) {
                    c[j] = channels.getInt(j); if (c[j] < 0 || c[j] > 262143)
                        throw new IllegalArgumentException("Invalid saved LTE channel");
                }
                ranges.add(new RadioAccessSpecifier(AccessNetworkConstants.AccessNetworkType.EUTRAN,
                        b, c));
            }
            if (ranges.isEmpty()) throw
                    new IllegalArgumentException("Missing original LTE scan selection");
            Object telephony = phone();
            // The mask is written before the saved channels are applied.
            boolean allowedRestored = setAllowed(telephony, subId, previousAllowed);
            boolean bandsRestored = setSelection(telephony, subId, ranges);
            JSONObject after = selection(telephony, subId);
            // ok requires the acknowledged selection and an allowed value that reads back equal to
            // the saved mask.
            boolean matches = allowedRestored && after.getLong("allowed") == previousAllowed;
            return after.put("ok", bandsRestored && matches)
                    .put("bandsReset", bandsRestored).put("ratRestored", matches).toString();
        } catch (Throwable error) { return error(error).toString(); }
        finally { Binder.restoreCallingIdentity(token); }
    }
}
