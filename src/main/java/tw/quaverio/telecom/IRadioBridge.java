/*
 * Defines a binder interface for reading and changing the radio settings of a subscription,
 * together with a hand-written Stub and Proxy that carry each call between processes. A caller
 * passes an IBinder to asInterface. In the same process it gets the implementation object itself.
 * Otherwise it gets a Proxy, which writes the interface token and the arguments into a Parcel,
 * sends them under a transaction code, and reads back an exception status and then the result. On
 * the receiving side, Stub.onTransact checks the token, reads the arguments in the same order,
 * calls the abstract method and writes the result back. Transaction codes and argument order must
 * match exactly on both ends.
 */
package tw.quaverio.telecom;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import rikka.shizuku.ShizukuApiConstants;

public interface IRadioBridge extends IInterface {
    /**
     * Each Proxy call writes this token and onTransact checks it. Both processes must use the same
     * string, or enforceInterface throws a SecurityException.
     */
    String DESCRIPTOR = "tw.quaverio.telecom.IRadioBridge";

    String inspectSelection(int subId) throws RemoteException;

    /**
     * A null bands array travels as length -1 and arrives as null, because writeIntArray and
     * createIntArray both encode null that way.
     */
    String setLteBands(int subId, int[] bands) throws RemoteException;

    String restoreAutomatic(int subId, long previousAllowed) throws RemoteException;

    /**
     * previousAllowed is a 64-bit value, so both ends use writeLong/readLong for it. channelsJson
     * may be null, since writeString and readString carry null.
     */
    String restoreLteSelection(int subId, long previousAllowed, String channelsJson)
            throws RemoteException;

    String setLteEarfcn(int subId, int earfcn) throws RemoteException;

    String setSamsungLtePrimary(int subId, int earfcn, String primaryPlmn)
            throws RemoteException;

    String restoreNetworkSelection(int subId, int networkSelectionMode, String operatorCode)
            throws RemoteException;

    String readChannels(int subId) throws RemoteException;

    /**
     * Unlike the other methods, destroy returns no result. Only a status is written back.
     */
    void destroy() throws RemoteException;

    abstract class Stub extends Binder implements IRadioBridge {
        /**
         * Each code is an offset from FIRST_CALL_TRANSACTION: readChannels is +1 and
         * restoreNetworkSelection is +8. Proxy and onTransact share these constants, so
         * renumbering one changes the protocol for both ends. A peer built with other numbers
         * would reach the wrong method.
         */
        static final int TRANSACTION_readChannels = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_inspectSelection = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setLteBands = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_restoreAutomatic = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_restoreLteSelection = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setLteEarfcn = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setSamsungLtePrimary = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_restoreNetworkSelection = IBinder.FIRST_CALL_TRANSACTION + 8;
        /**
         * destroy does not take a number from the sequence above. It uses the transaction code
         * that Shizuku defines for user-service teardown.
         */
        static final int TRANSACTION_destroy = ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder owned by this process returns the implementation
         * itself, so calls skip parcelling entirely. Any other binder is wrapped in a new Proxy.
         */
        public static IRadioBridge asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRadioBridge bridge) return bridge;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only codes in the user range carry an interface token, so only they are checked.
            // INTERFACE_TRANSACTION and other system codes skip the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Answers a descriptor query with the token, so a remote peer can learn which
            // interface this binder implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_readChannels:
                    // Each case reads arguments in exactly the order the matching Proxy method
                    // wrote them. It then writes a no-exception status before the result, which is
                    // the layout Proxy expects when it calls readException and then readString.
                    String channels = readChannels(data.readInt());
                    reply.writeNoException();
                    reply.writeString(channels);
                    return true;
                case TRANSACTION_inspectSelection:
                    String inspection = inspectSelection(data.readInt());
                    reply.writeNoException();
                    reply.writeString(inspection);
                    return true;
                case TRANSACTION_setLteBands:
                    // The int subId is read first, then the band array.
                    String result = setLteBands(data.readInt(), data.createIntArray());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_restoreAutomatic:
                    String automatic = restoreAutomatic(data.readInt(), data.readLong());
                    reply.writeNoException();
                    reply.writeString(automatic);
                    return true;
                case TRANSACTION_restoreLteSelection:
                    // Order is subId, mask, then selection JSON, matching Proxy.restoreLteSelection.
                    String restored = restoreLteSelection(data.readInt(), data.readLong(), data.readString());
                    reply.writeNoException();
                    reply.writeString(restored);
                    return true;
                case TRANSACTION_setLteEarfcn:
                    String earfcn = setLteEarfcn(data.readInt(), data.readInt());
                    reply.writeNoException();
                    reply.writeString(earfcn);
                    return true;
                case TRANSACTION_setSamsungLtePrimary:
                    // The order is subId, then earfcn, then the primary PLMN string. It mirrors
                    // Proxy.setSamsungLtePrimary.
                    String samsungLte = setSamsungLtePrimary(data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeString(samsungLte);
                    return true;
                case TRANSACTION_restoreNetworkSelection:
                    // The order is subId, then selection mode, then operator code. Both ints come
                    // before the string.
                    String networkSelection = restoreNetworkSelection(
                            data.readInt(), data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeString(networkSelection);
                    return true;
                case TRANSACTION_destroy:
                    // Only the status is written here, matching Proxy.destroy, which reads nothing
                    // after readException.
                    destroy();
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder.onTransact. It handles system codes such as dump
                    // and returns false for anything it does not recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Runs in the calling process. Each method builds a request parcel, blocks on transact,
         * and converts the reply back into a return value.
         */
        private static class Proxy implements IRadioBridge {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Returns the same token that every call writes first.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public String inspectSelection(int subId) throws RemoteException {
                // Both parcels come from the shared pool. The finally block returns them even when
                // transact or readException throws, so a failed call does not leak them.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(subId);
                    // Flag 0 makes this a synchronous call: transact blocks until the other side
                    // has filled the reply.
                    remote.transact(TRANSACTION_inspectSelection, data, reply, 0);
                    // readException must come before readString. It consumes the status that
                    // onTransact wrote and rethrows any exception raised remotely instead of
                    // returning a result.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String readChannels(int subId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(subId);
                    remote.transact(TRANSACTION_readChannels, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String setLteBands(int subId, int[] bands) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(subId);
                    // This must follow subId, because onTransact reads the int before
                    // createIntArray.
                    data.writeIntArray(bands);
                    remote.transact(TRANSACTION_setLteBands, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String restoreAutomatic(int subId, long previousAllowed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(subId);
                    // The mask is written as a long. Reading it with readInt on the other side
                    // would misalign every field after it.
                    data.writeLong(previousAllowed);
                    remote.transact(TRANSACTION_restoreAutomatic, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String restoreLteSelection(int subId, long previousAllowed, String channelsJson)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(subId);
                    data.writeLong(previousAllowed);
                    // The JSON string is written last, after the long mask.
                    data.writeString(channelsJson);
                    remote.transact(TRANSACTION_restoreLteSelection, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String setLteEarfcn(int subId, int earfcn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(subId);
                    data.writeInt(earfcn);
                    remote.transact(TRANSACTION_setLteEarfcn, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String setSamsungLtePrimary(int subId, int earfcn, String primaryPlmn)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(subId);
                    data.writeInt(earfcn);
                    // The PLMN string comes after both ints, mirroring the read order in
                    // onTransact.
                    data.writeString(primaryPlmn);
                    remote.transact(TRANSACTION_setSamsungLtePrimary, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String restoreNetworkSelection(int subId, int networkSelectionMode, String operatorCode)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(subId);
                    // networkSelectionMode is written as an int, before the operator code string.
                    data.writeInt(networkSelectionMode);
                    data.writeString(operatorCode);
                    remote.transact(TRANSACTION_restoreNetworkSelection, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent. destroy carries no arguments.
                    remote.transact(TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * A stand-alone implementation that does nothing: every String method returns null and
     * asBinder returns null. Code that uses it must treat null as "no result" rather than as an
     * error.
     */
    class Default implements IRadioBridge {
        @Override public IBinder asBinder() { return null; }
        @Override public String inspectSelection(int subId) throws RemoteException { return null; }
        @Override public String setLteBands(int subId, int[] bands) throws RemoteException { return null; }
        @Override public String restoreAutomatic(int subId, long previousAllowed) throws RemoteException { return null; }
        @Override public String restoreLteSelection(int subId, long previousAllowed, String channelsJson) throws RemoteException { return null; }
        @Override public String setLteEarfcn(int subId, int earfcn) throws RemoteException { return null; }
        @Override public String setSamsungLtePrimary(int subId, int earfcn, String primaryPlmn) throws RemoteException { return null; }
        @Override public String restoreNetworkSelection(int subId, int networkSelectionMode, String operatorCode) throws RemoteException { return null; }
        @Override public String readChannels(int subId) throws RemoteException { return null; }
        @Override public void destroy() throws RemoteException {}
    }
}
