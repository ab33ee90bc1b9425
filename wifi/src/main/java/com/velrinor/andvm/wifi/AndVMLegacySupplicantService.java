/*
 * Registers a HIDL 1.0 Wi-Fi supplicant service under the name "default" and answers its
 * supplicant, STA-interface and network calls from in-process state. main checks the SDK level,
 * registers one SupplicantBinder and then serves calls on the HIDL thread pool. The supplicant
 * binder hands out one shared StaIfaceBinder. That binder holds at most one NetworkBinder (always
 * id 0) and pushes one-way state, lifecycle and disconnect events to whatever callback the
 * framework registered. A network's connect call goes back through its parent interface to choose
 * a BSSID, bind the network through AndVMWifiProvisioner and then report completion. Every binder
 * first offers each call to LegacyBinder's base-interface handling; most remaining calls store or
 * echo a value with a success status.
 */
package com.velrinor.andvm.wifi;

import android.os.HwBinder;
import android.os.HwBlob;
import android.os.HwParcel;
import android.os.IHwBinder;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * HIDL 1.0 STA supplicant adapter for SDK 29 through 32.
 */
public final class AndVMLegacySupplicantService {
    /**
     * Log tag shared by every binder in this file.
     */
    private static final String TAG = "AndVM-LegacySupplicant";
    /**
     * Interface descriptors used both to check incoming interface tokens and to build each
     * binder's interface chain.
     */
    private static final String SUPPLICANT =
            "android.hardware.wifi.supplicant@1.0::ISupplicant";
    private static final String SUPPLICANT_IFACE =
            "android.hardware.wifi.supplicant@1.0::ISupplicantIface";
    private static final String STA_IFACE =
            "android.hardware.wifi.supplicant@1.0::ISupplicantStaIface";
    private static final String STA_NETWORK =
            "android.hardware.wifi.supplicant@1.0::ISupplicantStaNetwork";
    private static final String SUPPLICANT_NETWORK =
            "android.hardware.wifi.supplicant@1.0::ISupplicantNetwork";
    /**
     * Descriptor written as the interface token on every event sent to the registered STA
     * callback.
     */
    private static final String STA_CALLBACK =
            "android.hardware.wifi.supplicant@1.0::ISupplicantStaIfaceCallback";
    private static final String BASE = "android.hidl.base@1.0::IBase";

    /**
     * Zero serves both as the transport status and as the success code inside the status struct
     * that most replies carry.
     */
    private static final int STATUS_SUCCESS = 0;
    /**
     * Returned only when a network lookup asks for an id other than the one held network.
     */
    private static final int STATUS_NETWORK_UNKNOWN = 9;
    private static final int IFACE_TYPE_STA = 0;
    /**
     * State values passed to signalState, and from there sent as the first field of the callback's
     * state event.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_COMPLETED = 9;

    /**
     * Set once by register after a successful registration; while it is non-null, further register
     * calls do nothing.
     */
    private static volatile SupplicantBinder service;
    /**
     * Six-byte address returned by the interface's BSSID query; each new network starts from its
     * own clone, so replacing one network's BSSID never touches this array.
     */
    private static final byte[] DEFAULT_BSSID = {2, 65, 78, 68, 86, 77};

    private AndVMLegacySupplicantService() {
    }

    /**
     * Runs only on SDK 29 to 32. Outside that range, or on any failure during registration or
     * serving, the throwable is passed to AndVMSupplicantService.recordFailure and logged, and the
     * process exits with status 1.
     */
    public static void main(String[] args) {
        try {
            int sdk = SystemProperties.getInt("ro.build.version.sdk", 0);
            if (sdk < 29 || sdk > 32) {
                throw new IllegalStateException(
                        "Legacy HIDL supplicant requires SDK 29-32; sdk=" + sdk);
            }
            register();
            // Blocks the main thread as one of the thread pool's workers, so main returns only
            // through the catch block.
            HwBinder.joinRpcThreadpool();
        } catch (Throwable throwable) {
            AndVMSupplicantService.recordFailure(throwable);
            Log.e(TAG, "Unable to start HIDL supplicant adapter", throwable);
            System.exit(1);
        }
    }

    /**
     * The synchronized null check makes repeated calls harmless. service is assigned only after
     * registerAsService returns, so a registration that throws leaves it null and a later call
     * tries again.
     */
    private static synchronized void register() throws RemoteException {
        if (service != null) return;
        // Must run before the service is registered; the second argument says the calling thread
        // will join the pool, which main then does.
        HwBinder.configureRpcThreadpool(4, true);
        SupplicantBinder binder = new SupplicantBinder();
        binder.registerAsService("default");
        service = binder;
        System.out.println("ANDVM_UMK_LEGACY_SUPPLICANT service=registered "
                + "version=1.0 iface=wlan0");
        Log.i(TAG, "Registered HIDL 1.0 STA supplicant adapter");
    }

    /**
     * Every reply builder writes the transport status first, then the supplicant status struct,
     * then an optional value; send must come last, after the full payload is written.
     */
    private static void sendStatus(HwParcel reply, int status) {
        reply.writeStatus(STATUS_SUCCESS);
        writeStatus(reply, status);
        reply.send();
    }

    private static void sendStatusAndBinder(
            HwParcel reply,
            int status,
            IHwBinder binder
    ) {
        reply.writeStatus(STATUS_SUCCESS);
        writeStatus(reply, status);
        reply.writeStrongBinder(binder);
        reply.send();
    }

    private static void sendStatusAndInt(HwParcel reply, int value) {
        reply.writeStatus(STATUS_SUCCESS);
        writeStatus(reply, STATUS_SUCCESS);
        reply.writeInt32(value);
        reply.send();
    }

    private static void sendStatusAndBool(HwParcel reply, boolean value) {
        reply.writeStatus(STATUS_SUCCESS);
        writeStatus(reply, STATUS_SUCCESS);
        reply.writeBool(value);
        reply.send();
    }

    private static void sendStatusAndString(HwParcel reply, String value) {
        reply.writeStatus(STATUS_SUCCESS);
        writeStatus(reply, STATUS_SUCCESS);
        reply.writeString(value);
        reply.send();
    }

    private static void sendStatusAndByteVector(
            HwParcel reply,
            ArrayList<Byte> value
    ) {
        reply.writeStatus(STATUS_SUCCESS);
        writeStatus(reply, STATUS_SUCCESS);
        // Called under the network's lock when it sends the SSID list, so the copy is taken while
        // no writer can change the list.
        reply.writeInt8Vector(new ArrayList<>(value));
        reply.send();
    }

    /**
     * Lays out the 24-byte status struct: the int32 code at offset 0 and a string at offset 8. The
     * message is empty for success and "unknown network" for any other code, so
     * STATUS_NETWORK_UNKNOWN always carries that text.
     */
    private static void writeStatus(HwParcel reply, int code) {
        HwBlob blob = new HwBlob(24);
        blob.putInt32(0, code);
        blob.putString(8, code == STATUS_SUCCESS ? "" : "unknown network");
        reply.writeBuffer(blob);
    }

    /**
     * Writes a vector with exactly one element. The 16-byte header holds the element pointer at 0,
     * the count (1) at 8 and an ownership flag of false at 12; the 24-byte element holds the type
     * at 0 and the name at 8.
     */
    private static void writeIfaceInfoVector(
            HwParcel reply,
            String name,
            int type
    ) {
        HwBlob vector = new HwBlob(16);
        vector.putInt32(8, 1);
        vector.putBool(12, false);
        HwBlob element = new HwBlob(24);
        element.putInt32(0, type);
        element.putString(8, name);
        vector.putBlob(0, element);
        reply.writeBuffer(vector);
    }

    /**
     * Reads the 24-byte interface-info struct and discards it. The string's characters sit in a
     * separate embedded buffer, which must also be consumed: for "wlan0" that is 5 UTF-8 bytes
     * plus a terminating zero, so 6 bytes, attached to the parent blob at offset 8.
     */
    private static void readIfaceInfo(HwParcel parcel) {
        HwBlob info = parcel.readBuffer(24);
        info.getInt32(0);
        String name = info.getString(8);
        parcel.readEmbeddedBuffer(
                name.getBytes(StandardCharsets.UTF_8).length + 1L,
                info.handle(),
                8,
                false);
    }

    /**
     * Reads a fixed-size array such as the 6-byte BSSID; length must match what the sender wrote.
     */
    private static byte[] readFixedBytes(HwParcel parcel, int length) {
        HwBlob blob = parcel.readBuffer(length);
        byte[] value = new byte[length];
        blob.copyToInt8Array(0, value, length);
        return value;
    }

    private static void writeFixedBytes(HwParcel reply, byte[] value) {
        HwBlob blob = new HwBlob(value.length);
        blob.putInt8Array(0, value);
        reply.writeBuffer(blob);
    }

    /**
     * Turns a string into UTF-8 bytes as a boxed list, the form the int8-vector calls take;
     * "AndVM" becomes 5 entries.
     */
    private static ArrayList<Byte> bytes(String value) {
        byte[] source = value.getBytes(StandardCharsets.UTF_8);
        ArrayList<Byte> result = new ArrayList<>(source.length);
        for (byte b : source) result.add(b);
        return result;
    }

    /**
     * Root service object. Every interface lookup returns the same StaIfaceBinder, whatever
     * interface info was requested.
     */
    private static final class SupplicantBinder extends LegacyBinder {
        private final StaIfaceBinder staIface = new StaIfaceBinder();

        SupplicantBinder() {
            super(SUPPLICANT);
        }

        @Override
        public void onTransact(
                int code,
                HwParcel data,
                HwParcel reply,
                int flags
        ) {
            // Base-interface codes are answered before the interface-token check, because they
            // carry the base descriptor, not SUPPLICANT.
            if (handleBaseTransaction(code, data, reply, flags)) return;
            data.enforceInterface(SUPPLICANT);
            switch (code) {
                case 1:
                    // The request struct must be consumed even though its values are ignored.
                    readIfaceInfo(data);
                    sendStatusAndBinder(reply, STATUS_SUCCESS, staIface);
                    break;
                case 2:
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    // Lists a single STA interface named wlan0, matching the name the interface
                    // binder reports about itself.
                    writeIfaceInfoVector(reply, "wlan0", IFACE_TYPE_STA);
                    reply.send();
                    break;
                case 3:
                    // The callback binder is read and dropped; only the STA interface keeps a
                    // callback.
                    data.readStrongBinder();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 4:
                    data.readInt32();
                    data.readBool();
                    data.readBool();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 5:
                    // These replies carry a bare value with no status struct: 2 for code 5, false
                    // for codes 6 and 7.
                    reply.writeStatus(STATUS_SUCCESS);
                    reply.writeInt32(2);
                    reply.send();
                    break;
                case 6:
                case 7:
                    reply.writeStatus(STATUS_SUCCESS);
                    reply.writeBool(false);
                    reply.send();
                    break;
                case 8:
                    data.readInt32();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                default:
                    // Unknown codes are logged and never get a reply.
                    Log.w(TAG, "Unsupported ISupplicant transaction=" + code);
                    break;
            }
        }
    }

    private static final class StaIfaceBinder extends LegacyBinder {
        /**
         * Shared between binder threads and the helpers that send events, hence volatile. callback
         * is cleared whenever delivering an event fails. network is the one network this interface
         * knows about, or null.
         */
        private volatile IHwBinder callback;
        private volatile NetworkBinder network;
        private volatile boolean connected;

        StaIfaceBinder() {
            super(STA_IFACE, SUPPLICANT_IFACE);
        }

        @Override
        public void onTransact(
                int code,
                HwParcel data,
                HwParcel reply,
                int flags
        ) {
            if (handleBaseTransaction(code, data, reply, flags)) return;
            // Codes up to 13 belong to the base interface and carry its token; from 14 on the STA
            // token is expected. For example, the callback registration at 14 must present
            // STA_IFACE.
            data.enforceInterface(code <= 13 ? SUPPLICANT_IFACE : STA_IFACE);
            switch (code) {
                case 1:
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    reply.writeString("wlan0");
                    reply.send();
                    break;
                case 2:
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    reply.writeInt32(IFACE_TYPE_STA);
                    reply.send();
                    break;
                case 3:
                    // Each add replaces any held network with a fresh one whose id is always 0.
                    network = new NetworkBinder(this, 0);
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    reply.writeStrongBinder(network);
                    reply.send();
                    // The added event goes out only after the reply, so the caller already holds
                    // the network binder when the event arrives.
                    notifyNetworkAdded(0);
                    break;
                case 4: {
                    // The network is cleared whatever id is given, and the removed event then
                    // reports the requested id.
                    int id = data.readInt32();
                    network = null;
                    connected = false;
                    AndVMLegacySupplicantState.publish(false);
                    sendStatus(reply, STATUS_SUCCESS);
                    notifyNetworkRemoved(id);
                    break;
                }
                case 5: {
                    int id = data.readInt32();
                    NetworkBinder selected = network;
                    // Succeeds only when a network is held and its id matches. Asking for id 0
                    // after an add returns that network; asking for 1, or asking after a remove,
                    // returns code 9 with a null binder.
                    int status = selected != null && selected.id == id
                            ? STATUS_SUCCESS
                            : STATUS_NETWORK_UNKNOWN;
                    sendStatusAndBinder(
                            reply,
                            status,
                            status == STATUS_SUCCESS ? selected : null);
                    break;
                }
                case 6:
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    ArrayList<Integer> ids = new ArrayList<>();
                    // The list has either no entries or the single held id.
                    if (network != null) ids.add(network.id);
                    reply.writeInt32Vector(ids);
                    reply.send();
                    break;
                case 14:
                    // Stores the event callback; it replaces any earlier one and re-arms delivery
                    // after a failure cleared it.
                    callback = data.readStrongBinder();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 15:
                case 16:
                    sendStatus(reply, STATUS_SUCCESS);
                    // The reply is sent first; completion is then signalled, and that does nothing
                    // when no network is held.
                    signalConnected();
                    break;
                case 17:
                    // The state event goes out before the disconnect event, and both are skipped
                    // when no network or callback is held.
                    connected = false;
                    AndVMLegacySupplicantState.publish(false);
                    sendStatus(reply, STATUS_SUCCESS);
                    signalState(STATE_DISCONNECTED);
                    notifyDisconnected();
                    break;
                case 24:
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    writeFixedBytes(reply, DEFAULT_BSSID);
                    reply.send();
                    break;
                case 36:
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    // Returns fixed values: this eight-character string for code 36 and 1 for code
                    // 39.
                    reply.writeString("00000000");
                    reply.send();
                    break;
                case 39:
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    reply.writeInt32(1);
                    reply.send();
                    break;
                default:
                    // Codes from 7 to 41 without their own case only get a success status;
                    // anything outside that range is logged and gets no reply.
                    if (code >= 7 && code <= 41) {
                        sendStatus(reply, STATUS_SUCCESS);
                    } else {
                        Log.w(TAG, "Unsupported ISupplicantStaIface transaction=" + code);
                    }
                    break;
            }
        }

        /**
         * Runs on the binder thread that handled the network's connect call. It copies the SSID
         * under the network's lock so that setter calls cannot change it halfway through the copy.
         */
        private void connectSelected(NetworkBinder selected) {
            byte[] ssid;
            synchronized (selected) {
                ssid = new byte[selected.ssid.size()];
                for (int i = 0; i < ssid.length; i++) ssid[i] = selected.ssid.get(i);
            }
            // An "any" BSSID is replaced by the strongest scanned BSSID for this SSID when the
            // scan source has one; otherwise the BSSID stays as it was.
            if (AndVMWifiScanSource.isAnyBssid(selected.bssid)) {
                byte[] strongest = AndVMWifiScanSource.strongestBssid(ssid);
                if (strongest != null) selected.bssid = strongest;
            }
            String result;
            try {
                // Any throwable from binding becomes a text result such as "failed
                // error=IllegalStateException", so the result is always logged.
                result = AndVMWifiProvisioner.bindSelectedNetwork(ssid);
            } catch (Throwable throwable) {
                result = "failed error=" + throwable.getClass().getSimpleName();
            }
            System.out.println("ANDVM_UMK_LEGACY_SUPPLICANT network=bind network_id="
                    + selected.id + " ip_assignment=" + result);
            // Completion is reported only if this network is still the held one; a remove or a new
            // add during binding stops the event.
            if (network == selected) signalConnected();
        }

        /**
         * Marks the interface connected and publishes true before the completed state event is
         * sent. Nothing happens when no network is held.
         */
        private void signalConnected() {
            NetworkBinder selected = network;
            if (selected == null) return;
            connected = true;
            AndVMLegacySupplicantState.publish(true);
            signalState(STATE_COMPLETED);
        }

        /**
         * Sends a one-way event on callback transaction 3 with the state, the 6-byte BSSID, the
         * network id and the SSID bytes, written in that order. It is skipped when either the
         * network or the callback is missing. Both references are read once into locals, so a
         * change by another thread during the send does not affect this event.
         */
        private void signalState(int state) {
            NetworkBinder selected = network;
            IHwBinder currentCallback = callback;
            if (selected == null || currentCallback == null) return;
            HwParcel request = new HwParcel();
            HwParcel response = new HwParcel();
            try {
                request.writeInterfaceToken(STA_CALLBACK);
                request.writeInt32(state);
                writeFixedBytes(request, selected.bssid);
                request.writeInt32(selected.id);
                synchronized (selected) {
                    request.writeInt8Vector(new ArrayList<>(selected.ssid));
                }
                // Flag 1 makes the callback one-way.
                currentCallback.transact(3, request, response, 1);
                // Releases storage held by the request once the transaction has been handed off.
                request.releaseTemporaryStorage();
                System.out.println("ANDVM_UMK_LEGACY_SUPPLICANT state="
                        + (state == STATE_COMPLETED ? "completed" : "disconnected")
                        + " network_id=" + selected.id);
            } catch (RemoteException exception) {
                // After a failed delivery the callback is dropped, so every later event is skipped
                // until a new callback is registered.
                callback = null;
                Log.w(TAG, "Unable to deliver legacy STA state", exception);
            } finally {
                response.release();
            }
        }

        /**
         * One-way event on transaction 8 with the held network's BSSID, a true flag and a fixed
         * int32 of 3. It has the same skip and failure rules as signalState.
         */
        private void notifyDisconnected() {
            NetworkBinder selected = network;
            IHwBinder currentCallback = callback;
            if (selected == null || currentCallback == null) return;
            HwParcel request = new HwParcel();
            HwParcel response = new HwParcel();
            try {
                request.writeInterfaceToken(STA_CALLBACK);
                writeFixedBytes(request, selected.bssid);
                request.writeBool(true);
                request.writeInt32(3);
                currentCallback.transact(8, request, response, 1);
                request.releaseTemporaryStorage();
            } catch (RemoteException exception) {
                callback = null;
                Log.w(TAG, "Unable to deliver legacy STA disconnection", exception);
            } finally {
                response.release();
            }
        }

        private void notifyNetworkAdded(int id) {
            notifyNetworkLifecycle(1, id);
        }

        private void notifyNetworkRemoved(int id) {
            notifyNetworkLifecycle(2, id);
        }

        /**
         * Sends a one-way event carrying only the network id: transaction 1 for an added network,
         * 2 for a removed one. This needs only a callback, not a held network, so the removed
         * event still goes out after the network has been cleared. A failure clears the callback
         * without logging.
         */
        private void notifyNetworkLifecycle(int transaction, int id) {
            IHwBinder currentCallback = callback;
            if (currentCallback == null) return;
            HwParcel request = new HwParcel();
            HwParcel response = new HwParcel();
            try {
                request.writeInterfaceToken(STA_CALLBACK);
                request.writeInt32(id);
                currentCallback.transact(
                        transaction,
                        request,
                        response,
                        1);
                request.releaseTemporaryStorage();
            } catch (RemoteException exception) {
                callback = null;
            } finally {
                response.release();
            }
        }
    }

    /**
     * One network's settings. Most values are stored by a setter code and returned by the matching
     * getter code; the SSID list is guarded by this object's lock, and the BSSID array is replaced
     * whole, never changed in place.
     */
    private static final class NetworkBinder extends LegacyBinder {
        private final StaIfaceBinder parent;
        private final int id;
        /**
         * Starts as the 5 bytes of "AndVM" until a setter replaces it.
         */
        private final ArrayList<Byte> ssid = bytes("AndVM");
        private volatile byte[] bssid = DEFAULT_BSSID.clone();
        private String pskPassphrase = "";
        private String idString = "";
        private int keyMgmt;
        private int proto;
        private int authAlg;
        private int groupCipher;
        private int pairwiseCipher;
        private int wepTxKeyIndex;
        private boolean scanSsid;
        private boolean requirePmf;

        NetworkBinder(StaIfaceBinder parent, int id) {
            super(STA_NETWORK, SUPPLICANT_NETWORK);
            this.parent = parent;
            this.id = id;
        }

        @Override
        public void onTransact(
                int code,
                HwParcel data,
                HwParcel reply,
                int flags
        ) {
            if (handleBaseTransaction(code, data, reply, flags)) return;
            // Codes up to 3 use the base network interface token; all higher codes use the STA
            // network token.
            data.enforceInterface(code <= 3 ? SUPPLICANT_NETWORK : STA_NETWORK);
            switch (code) {
                case 1:
                    sendStatusAndInt(reply, id);
                    break;
                case 2:
                    sendStatusAndString(reply, "wlan0");
                    break;
                case 3:
                    sendStatusAndInt(reply, IFACE_TYPE_STA);
                    break;
                case 4:
                    data.readStrongBinder();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 5: {
                    ArrayList<Byte> value = data.readInt8Vector();
                    // The list is replaced under this object's lock, which is the lock its
                    // readers copy under.
                    synchronized (this) {
                        ssid.clear();
                        ssid.addAll(value);
                    }
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                }
                case 6:
                    // Exactly 6 bytes are read, and the new array replaces the old one in a single
                    // volatile write.
                    bssid = readFixedBytes(data, 6);
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 7:
                    scanSsid = data.readBool();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 8:
                    keyMgmt = data.readInt32();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 9:
                    proto = data.readInt32();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 10:
                    authAlg = data.readInt32();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 11:
                    groupCipher = data.readInt32();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 12:
                    pairwiseCipher = data.readInt32();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 13:
                    pskPassphrase = data.readString();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 16:
                    wepTxKeyIndex = data.readInt32();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 17:
                    requirePmf = data.readBool();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 33:
                    idString = data.readString();
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 35:
                    synchronized (this) {
                        // Holding the lock while the reply is built keeps the SSID contents
                        // unchanged while they are written out.
                        sendStatusAndByteVector(reply, ssid);
                    }
                    break;
                case 36:
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    writeFixedBytes(reply, bssid);
                    reply.send();
                    break;
                case 37:
                    sendStatusAndBool(reply, scanSsid);
                    break;
                case 38:
                    sendStatusAndInt(reply, keyMgmt);
                    break;
                case 39:
                    sendStatusAndInt(reply, proto);
                    break;
                case 40:
                    sendStatusAndInt(reply, authAlg);
                    break;
                case 41:
                    sendStatusAndInt(reply, groupCipher);
                    break;
                case 42:
                    sendStatusAndInt(reply, pairwiseCipher);
                    break;
                case 43:
                    sendStatusAndString(reply, pskPassphrase);
                    break;
                case 44:
                    reply.writeStatus(STATUS_SUCCESS);
                    writeStatus(reply, STATUS_SUCCESS);
                    // Always returns 32 zero bytes, not any stored key.
                    writeFixedBytes(reply, new byte[32]);
                    reply.send();
                    break;
                case 45:
                    // The int32 argument is read and ignored; the reply is always an empty byte
                    // vector.
                    data.readInt32();
                    sendStatusAndByteVector(reply, new ArrayList<Byte>());
                    break;
                case 46:
                    sendStatusAndInt(reply, wepTxKeyIndex);
                    break;
                case 47:
                    sendStatusAndBool(reply, requirePmf);
                    break;
                case 48:
                case 49:
                    // Codes 48 to 63 without stored values return zero, false, an empty string or
                    // an empty byte vector.
                    sendStatusAndInt(reply, 0);
                    break;
                case 50:
                case 51:
                case 52:
                    sendStatusAndByteVector(reply, new ArrayList<Byte>());
                    break;
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 60:
                case 61:
                    sendStatusAndString(reply, "");
                    break;
                case 59:
                    sendStatusAndBool(reply, false);
                    break;
                case 62:
                    sendStatusAndString(reply, idString);
                    break;
                case 63:
                    sendStatusAndByteVector(reply, new ArrayList<Byte>());
                    break;
                case 64:
                case 65:
                    sendStatus(reply, STATUS_SUCCESS);
                    break;
                case 66:
                    sendStatus(reply, STATUS_SUCCESS);
                    // The success reply is sent before binding runs, so the caller does not wait
                    // for the scan lookup or the provisioner.
                    parent.connectSelected(this);
                    break;
                default:
                    // Codes 14 to 34 and 67 to 72 without their own case only get a success
                    // status; other codes are logged and get no reply.
                    if ((code >= 14 && code <= 34) || code >= 67 && code <= 72) {
                        sendStatus(reply, STATUS_SUCCESS);
                    } else {
                        Log.w(TAG, "Unsupported ISupplicantStaNetwork transaction=" + code);
                    }
                    break;
            }
        }
    }

    /**
     * Shared base for all three binders. It holds the descriptor and the interface chain and
     * answers the base-interface codes itself.
     */
    private abstract static class LegacyBinder extends HwBinder {
        private final String descriptor;
        private final ArrayList<String> interfaceChain;

        /**
         * The chain runs from most specific to least: the descriptor, then any given bases, then
         * BASE. For StaIfaceBinder that is STA_IFACE, SUPPLICANT_IFACE, BASE.
         */
        LegacyBinder(String descriptor, String... bases) {
            this.descriptor = descriptor;
            interfaceChain = new ArrayList<>();
            interfaceChain.add(descriptor);
            interfaceChain.addAll(Arrays.asList(bases));
            interfaceChain.add(BASE);
        }

        final void registerAsService(String serviceName) throws RemoteException {
            registerService(serviceName);
        }

        @Override
        public android.os.IHwInterface queryLocalInterface(String name) {
            // Returning null means no in-process shortcut is offered.
            return null;
        }

        @Override
        public boolean linkToDeath(DeathRecipient recipient, long cookie) {
            // Reports success without keeping the recipient, so no death notice is ever sent from
            // here.
            return true;
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient) {
            return true;
        }

        /**
         * Returns true when the code was handled here, and the subclass's onTransact then returns
         * at once. Returns false for every other code, and the subclass then checks its own
         * interface token. Each handled case except the reply-less ones first checks that the
         * token is BASE.
         */
        final boolean handleBaseTransaction(
                int code,
                HwParcel data,
                HwParcel reply,
                int flags
        ) {
            switch (code) {
                case 256136003:
                    data.enforceInterface(BASE);
                    reply.writeStatus(STATUS_SUCCESS);
                    // Answers with this binder's own descriptor, the first entry of its chain.
                    reply.writeString(descriptor);
                    reply.send();
                    return true;
                case 256067662:
                    data.enforceInterface(BASE);
                    reply.writeStatus(STATUS_SUCCESS);
                    reply.writeStringVector(new ArrayList<>(interfaceChain));
                    reply.send();
                    return true;
                case 256398152:
                    data.enforceInterface(BASE);
                    reply.writeStatus(STATUS_SUCCESS);
                    // Sends one hash per chain entry, so the hash count always equals the chain
                    // length.
                    writeHashChain(reply, interfaceChain.size());
                    reply.send();
                    return true;
                case 257120595:
                    data.enforceInterface(BASE);
                    // Turns on instrumentation and sends no reply.
                    HwBinder.enableInstrumentation();
                    return true;
                case 256660548:
                case 256462420:
                case 257250372:
                    // Consumed without a reply.
                    return true;
                case 256131655:
                    data.enforceInterface(BASE);
                    reply.writeStatus(STATUS_SUCCESS);
                    reply.send();
                    return true;
                case 256921159:
                    data.enforceInterface(BASE);
                    reply.writeStatus(STATUS_SUCCESS);
                    reply.send();
                    return true;
                case 257049926:
                    data.enforceInterface(BASE);
                    reply.writeStatus(STATUS_SUCCESS);
                    // 24-byte struct holding this process's pid at offset 0, a zero int64 at 8 and
                    // a zero int32 at 16.
                    HwBlob debugInfo = new HwBlob(24);
                    debugInfo.putInt32(0, android.os.Process.myPid());
                    debugInfo.putInt64(8, 0L);
                    debugInfo.putInt32(16, 0);
                    reply.writeBuffer(debugInfo);
                    reply.send();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Writes a vector header of 16 bytes (element pointer at 0, count at 8, ownership flag at
         * 12) pointing at length entries of 32 zero bytes each. SupplicantBinder's two-entry chain
         * gives 64 bytes; a three-entry chain gives 96.
         */
        private static void writeHashChain(HwParcel reply, int length) {
            HwBlob vector = new HwBlob(16);
            vector.putInt32(8, length);
            vector.putBool(12, false);
            HwBlob hashes = new HwBlob(length * 32);
            for (int i = 0; i < length; i++) {
                hashes.putInt8Array(i * 32L, new byte[32]);
            }
            vector.putBlob(0, hashes);
            reply.writeBuffer(vector);
        }
    }
}
