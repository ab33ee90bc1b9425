/*
 * Publishes a synthetic Wi-Fi supplicant as a binder service and answers its root, STA-interface,
 * P2P-interface and per-network transactions with fixed or stored replies, so no real radio is
 * involved. main registers the root binder and then serves calls on the binder thread pool. The
 * root binder switches the STA and P2P interfaces on and off. The STA binder keeps the network
 * table and the active network, and sends one-way callbacks to the client it registered. Each
 * network binder simulates an association on a background thread, using a generation counter to
 * cancel stale work. The static fields and helpers expose the current link state to the rest of
 * the process, falling back to AndVMLegacySupplicantState when this service has nothing to report.
 */
package com.velrinor.andvm.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.ServiceSpecificException;
import android.os.SystemClock;
import android.util.Log;

import com.android.internal.os.BinderInternal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Isolated synthetic supplicant service that emulates the STA and P2P
 * supplicant interfaces over stable AIDL binders.
 */
public final class AndVMSupplicantService {
    private static final String TAG = "AndVM-Supplicant";
    /**
     * Deleted on each register() and rewritten by recordFailure, so it only ever holds the stack
     * trace of the latest failure.
     */
    private static final String FAILURE_LOG = "/data/andvm-display/andvm-supplicant-failure.log";
    private static final String SERVICE_NAME =
            "android.hardware.wifi.supplicant.ISupplicant/default";
    /**
     * Set once by register() and volatile so that the static helpers, which may run on other
     * threads, see it. While it is null, every query falls back to the legacy state.
     */
    private static volatile StaIfaceBinder activeStaIface;
    /**
     * Incremented on each select, each successful removal and each disable. Readers compare
     * successive values to detect that the association may have changed.
     */
    private static final AtomicLong associationGeneration = new AtomicLong();
    /**
     * Incremented only by selectNetwork. A deferred disconnect compares it before and after its
     * grace period and stays silent if any selection happened in between.
     */
    private static final AtomicLong selectionGeneration = new AtomicLong();

    private AndVMSupplicantService() {
    }

    /**
     * The STA binder is published to activeStaIface before addService, so the static helpers
     * already see it by the time the service becomes reachable. Any failure here propagates to
     * main.
     */
    static void register() {
        new File(FAILURE_LOG).delete();
        SupplicantBinder service = new SupplicantBinder();
        activeStaIface = service.staIface;
        ServiceManager.addService(SERVICE_NAME, service);

        System.out.println(
                "ANDVM_UMK_SUPPLICANT service=registered name=" + SERVICE_NAME);
        Log.i(TAG, "Registered isolated synthetic STA supplicant");
    }

    /**
     * Returns {rssi, tx bitrate, frequency, rx bitrate}. For example, a connected network with the
     * default SSID gives {-45, 286, 2437, 286}. The legacy values are used when there is no STA
     * binder or no connected active network.
     */
    static int[] signalPoll() {
        StaIfaceBinder staIface = activeStaIface;
        SignalPollSnapshot snapshot = staIface == null ? null : staIface.getSignalPollSnapshot();
        if (snapshot == null) {
            return AndVMLegacySupplicantState.signalPoll();
        }
        return new int[]{
                snapshot.rssiDbm,
                SignalPollSnapshot.TX_BITRATE_MBPS,
                snapshot.frequencyMhz,
                SignalPollSnapshot.RX_BITRATE_MBPS,
        };
    }

    /**
     * Takes the larger of the two counters. For example, a local value of 3 and a legacy value of
     * 5 yield 5, so the result never goes backwards when either source advances.
     */
    static long associationGeneration() {
        return Math.max(associationGeneration.get(),
                AndVMLegacySupplicantState.associationGeneration());
    }

    static long selectionGeneration() {
        return selectionGeneration.get();
    }

    /**
     * True while the active network is connected or still associating, or whenever the legacy
     * state reports a connection.
     */
    static boolean hasActiveAssociation() {
        StaIfaceBinder staIface = activeStaIface;
        return (staIface != null && staIface.hasActiveAssociation())
                || AndVMLegacySupplicantState.connected();
    }

    /**
     * Writes to stderr first, so the trace survives even if the file cannot be opened. The file is
     * opened without append and with autoflush, so each call replaces the previous trace.
     */
    static void recordFailure(Throwable error) {
        error.printStackTrace(System.err);
        try (PrintStream log = new PrintStream(
                new FileOutputStream(FAILURE_LOG), true)) {
            error.printStackTrace(log);
        } catch (Throwable ignored) {
            // Stderr remains available; do not recurse while logging.
        }
    }

    /**
     * joinThreadPool blocks the main thread to serve binder calls. Any throwable during startup,
     * including a failure inside a StableBinder constructor, is recorded and ends the process with
     * status 1.
     */
    public static void main(String[] args) {
        try {
            register();
            BinderInternal.joinThreadPool();
        } catch (Throwable error) {
            recordFailure(error);
            Log.e(TAG, "Unable to start isolated synthetic STA supplicant", error);
            System.exit(1);
        }
    }

    /**
     * The size word counts from its own offset to the end of the payload, so it includes its own 4
     * bytes. For example, the five-int signal-poll body is 20 bytes and gets a size of 24.
     */
    private static void writeStableParcelable(Parcel reply, ParcelWriter writer) {
        // Stable AIDL non-null parcelable: non-null marker, size placeholder, payload.
        reply.writeInt(1);
        int sizeOffset = reply.dataPosition();
        reply.writeInt(0);
        writer.writeTo(reply);
        int contentEnd = reply.dataPosition();
        // Rewinds to patch the placeholder, then restores the end position, so later writes append
        // after the parcelable instead of overwriting it.
        reply.setDataPosition(sizeOffset);
        reply.writeInt(contentEnd - sizeOffset);
        reply.setDataPosition(contentEnd);
    }

    /**
     * Emits a payload into a parcel. It is used both for parcelable bodies and for the argument
     * lists of callback transactions.
     */
    private interface ParcelWriter {
        void writeTo(Parcel reply);
    }

    /**
     * Base class for all four binders: it marks the object VINTF-stable, attaches its descriptor
     * and answers the interface, version and hash meta-transactions before a subclass sees a call.
     */
    private abstract static class StableBinder extends Binder {
        /**
         * Reported as-is by the version and hash meta-transactions, whose codes sit at the top of
         * the user transaction range.
         */
        static final int INTERFACE_VERSION = 3;
        static final String INTERFACE_HASH =
                "55b58c9bd6d40c1459073b5d03f4ede5cfc9a212";
        static final int TRANSACTION_GET_INTERFACE_VERSION = 0xffffff;
        static final int TRANSACTION_GET_INTERFACE_HASH = 0xfffffe;

        private final String descriptor;

        StableBinder(String descriptor) {
            this.descriptor = descriptor;
            try {
                // markVintfStability is reached through reflection. If the call fails,
                // construction is aborted with IllegalStateException.
                Binder.class.getDeclaredMethod("markVintfStability").invoke(this);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(
                        "Unable to mark synthetic Supplicant Binder stable", error);
            }
            // With a null owner, queryLocalInterface finds no local object, so even in-process
            // callers go through transact.
            attachInterface(null, descriptor);
        }

        /**
         * Returns true only when it has written the whole reply. Every code from
         * FIRST_CALL_TRANSACTION up to the version code, including the hash code just below it,
         * has its interface token consumed by enforceInterface. Subclass handlers therefore start
         * reading at the first argument. INTERFACE_TRANSACTION lies outside that range, so it is
         * answered without a token check.
         */
        final boolean handleStableTransaction(
                int code, Parcel data, Parcel reply) {
            boolean callTransaction =
                    code >= IBinder.FIRST_CALL_TRANSACTION
                            && code <= TRANSACTION_GET_INTERFACE_VERSION;
            if (callTransaction) {
                data.enforceInterface(descriptor);
            }

            // The descriptor reply carries no exception header, unlike the version and hash
            // replies.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            if (code == TRANSACTION_GET_INTERFACE_VERSION) {
                reply.writeNoException();
                reply.writeInt(INTERFACE_VERSION);
                return true;
            }
            if (code == TRANSACTION_GET_INTERFACE_HASH) {
                reply.writeNoException();
                reply.writeString(INTERFACE_HASH);
                return true;
            }
            return false;
        }
    }

    /**
     * The root supplicant object. It owns exactly one STA binder and one P2P binder for its whole
     * life. Adding or removing an interface flips a flag instead of creating a new binder, so a
     * client that kept the old binder still talks to the same object.
     */
    private static final class SupplicantBinder extends StableBinder {
        private static final String DESCRIPTOR =
                "android.hardware.wifi.supplicant.ISupplicant";

        /**
         * Guards staInterfaceAdded. The P2P active flag is volatile and is changed outside this
         * lock.
         */
        private final Object lifecycleLock = new Object();

        private final StaIfaceBinder staIface = new StaIfaceBinder();
        private final P2pIfaceBinder p2pIface = new P2pIfaceBinder();
        private boolean staInterfaceAdded;

        SupplicantBinder() {
            super(DESCRIPTOR);
        }

        /**
         * Codes here are matched as raw transaction values, not as offsets from
         * FIRST_CALL_TRANSACTION as in the other binders.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (handleStableTransaction(code, data, reply)) {
                return true;
            }
            switch (code) {
                // Writes a count and then one parcelable per interface, STA first. Type 0 names
                // wlan0 and type 1 names p2p0, the same pairs that removeInterface accepts. With
                // both interfaces active the count is 2.
                case 8: // listInterfaces
                    reply.writeNoException();
                    boolean added = hasStaInterface();
                    boolean p2pActive = p2pIface.active;
                    reply.writeInt((added ? 1 : 0) + (p2pActive ? 1 : 0));
                    if (added) {
                        writeStableParcelable(reply, out -> {
                            out.writeInt(0);
                            out.writeString("wlan0");
                        });
                    }
                    if (p2pActive) {
                        writeStableParcelable(reply, out -> {
                            out.writeInt(1);
                            out.writeString("p2p0");
                        });
                    }
                    return true;
                // The requested name is read and ignored. The reply is a null binder until the STA
                // interface has been added.
                case 5:
                    data.readString();
                    reply.writeNoException();
                    reply.writeStrongBinder(hasStaInterface() ? staIface : null);
                    return true;
                // Only the name p2p0 is accepted. An inactive P2P interface yields a null binder,
                // not an error.
                case 4:
                    requireP2pName(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(p2pIface.active ? p2pIface : null);
                    return true;
                case 6:
                case 7:
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                case 10: // removeInterface
                    removeInterface(data);
                    reply.writeNoException();
                    return true;
                // Consumes one binder argument and discards it. Code 14 below behaves the same
                // way.
                case 9:
                    data.readStrongBinder();
                    reply.writeNoException();
                    return true;
                case 3:
                    reply.writeNoException();
                    reply.writeInt(2);
                    return true;
                case 14:
                    data.readStrongBinder();
                    reply.writeNoException();
                    return true;
                // Deactivates both interfaces and writes nothing into the reply.
                case 13:
                    p2pIface.active = false;
                    removeStaInterface();
                    return true;
                // Repeating this call only sets the flag again and returns the same binder.
                case 1: { // addP2pInterface
                    requireP2pName(data.readString());
                    p2pIface.active = true;
                    reply.writeNoException();
                    reply.writeStrongBinder(p2pIface);
                    return true;
                }
                // A null or empty name is rejected before any state changes. A repeated add keeps
                // the existing networks and callback, but still returns the binder and logs the
                // add.
                case 2: { // addStaInterface
                    String name = data.readString();
                    if (name == null || name.isEmpty()) {
                        throw new IllegalArgumentException("STA interface name is empty");
                    }
                    addStaInterface();
                    reply.writeNoException();
                    reply.writeStrongBinder(staIface);
                    System.out.println("ANDVM_UMK_SUPPLICANT sta=add iface=" + name);
                    return true;
                }
                // Consumes three int arguments and succeeds. Code 11 below consumes one.
                case 12:
                    data.readInt();
                    data.readInt();
                    data.readInt();
                    reply.writeNoException();
                    return true;
                case 11:
                    data.readInt();
                    reply.writeNoException();
                    return true;
                // Unhandled codes fall through to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Any name other than p2p0 fails with service-specific code 4.
         */
        private static void requireP2pName(String name) {
            if (!"p2p0".equals(name)) {
                throw new ServiceSpecificException(4, "Unknown P2P interface");
            }
        }

        /**
         * Parses an IfaceInfo parcelable by hand: a non-null marker, a size word, an int type and
         * a string name. The minimum of 12 bytes covers the size word, the type and the length
         * word of a null string. The upper bound keeps the record inside the parcel.
         */
        private void removeInterface(Parcel data) {
            if (data.readInt() != 1) {
                throw new ServiceSpecificException(2, "Missing IfaceInfo");
            }
            int structStart = data.dataPosition();
            int declaredSize = data.readInt();
            if (declaredSize < 12 || declaredSize > data.dataSize() - structStart) {
                throw new ServiceSpecificException(2, "Invalid IfaceInfo size");
            }
            int type = data.readInt();
            String name = data.readString();
            // For example, type 0 with "wlan0" takes 4 + 4 + 16 bytes, so a declared size of 24
            // passes and the position then moves to structStart + 24, skipping any trailing fields
            // this code does not read.
            int consumed = data.dataPosition() - structStart;
            if (consumed > declaredSize) {
                throw new ServiceSpecificException(2, "Truncated IfaceInfo");
            }
            data.setDataPosition(structStart + declaredSize);

            // Type and name must match as a pair. Type 1 with "wlan0" fails with code 4.
            if (type == 1 && "p2p0".equals(name)) {
                p2pIface.active = false;
            } else if (type == 0 && "wlan0".equals(name)) {
                removeStaInterface();
            } else {
                throw new ServiceSpecificException(4, "Unknown interface");
            }
        }

        /**
         * The first add clears the STA callback and every network through prepareForAdd. Later
         * adds return early, so a live client keeps its state.
         */
        private void addStaInterface() {
            synchronized (lifecycleLock) {
                if (staInterfaceAdded) {
                    // Keep the existing binder and its callback when the
                    // interface has already been added.
                    return;
                }
                staIface.prepareForAdd();
                staInterfaceAdded = true;
            }
        }

        private boolean hasStaInterface() {
            synchronized (lifecycleLock) {
                return staInterfaceAdded;
            }
        }

        /**
         * Removing an interface that was never added does nothing. Otherwise the flag and the STA
         * state are both cleared under the same lock, so hasStaInterface reports false as soon as
         * shutdown begins.
         */
        private void removeStaInterface() {
            synchronized (lifecycleLock) {
                if (!staInterfaceAdded) {
                    return;
                }
                staInterfaceAdded = false;
                staIface.shutdown();
            }
        }
    }

    /**
     * The STA interface. It owns the network table, the active network, a removed network still
     * waiting for its disconnect, and the client callback. It is the only path through which
     * callbacks reach the client.
     */
    private static final class StaIfaceBinder extends StableBinder {
        private static final String DESCRIPTOR = "android.hardware.wifi.supplicant.ISupplicantStaIface";
        private static final byte[] MAC_ADDRESS = new byte[]{2, 'A', 'N', 'D', 'V', 'W'};
        private static final byte[] OPEN_BSSID = new byte[]{2, 'A', 'N', 'D', 'V', 'N'};
        private static final byte[] VIRTUAL_5G_BSSID = new byte[]{2, 'A', 'N', 'D', 'V', 'M'};
        /**
         * How long a removed active network waits before its disconnect callbacks are sent.
         */
        private static final long REMOVED_DISCONNECT_GRACE_MILLIS = 1000L;

        /**
         * Replaced by each registerCallback and cleared by prepareForAdd and shutdown. While it is
         * null, every notification is dropped.
         */
        private volatile IBinder callback;
        /**
         * Guards networks, nextNetworkId, activeNetwork and removedActiveNetwork. Network state
         * changes and callbacks happen outside this lock.
         */
        private final Object networksLock = new Object();
        /**
         * Insertion order is preserved, so listNetworks returns ids in the order the networks were
         * created.
         */
        private final LinkedHashMap<Integer, StaNetworkBinder> networks = new LinkedHashMap<>();
        /**
         * Ids are never reused until resetNetworks sets this back to 0.
         */
        private int nextNetworkId;
        private StaNetworkBinder activeNetwork;
        /**
         * An active network that was removed while connected or associating, whose disconnect is
         * still pending.
         */
        private StaNetworkBinder removedActiveNetwork;

        StaIfaceBinder() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (handleStableTransaction(code, data, reply)) {
                return true;
            }
            // Operations are numbered from zero, after FIRST_CALL_TRANSACTION.
            int operation = code - FIRST_CALL_TRANSACTION;
            switch (operation) {
                case 0:
                case 1:
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                // The networkAdded callback is sent after the binder has been written into the
                // reply, so the client receives a network it can already address.
                case 2: { // addNetwork
                    StaNetworkBinder network = addNetwork();
                    reply.writeNoException();
                    reply.writeStrongBinder(network);
                    notifyNetworkAdded(network.getNetworkId());
                    System.out.println(
                            "ANDVM_UMK_SUPPLICANT network=add id=" + network.getNetworkId());
                    return true;
                }
                case 5:
                    reply.writeNoException();
                    System.out.println("ANDVM_UMK_SUPPLICANT sta=disconnect");
                    disconnectActiveNetwork();
                    return true;
                case 9:
                case 66:
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                // A fixed parcelable of seven ints, which makes its size word 4 + 7 * 4 = 32.
                case 11:
                    reply.writeNoException();
                    writeStableParcelable(reply, out -> {
                        out.writeInt(4);
                        out.writeInt(0x50);
                        out.writeInt(2);
                        out.writeInt(2);
                        out.writeInt(0);
                        out.writeInt(0);
                        out.writeInt(-1);
                    });
                    return true;
                // Writes two ints and a null byte array. A null array is written as a length of
                // -1.
                case 12:
                    reply.writeNoException();
                    writeStableParcelable(reply, out -> {
                        out.writeInt(0);
                        out.writeInt(-1);
                        out.writeByteArray(null);
                    });
                    return true;
                case 13:
                    reply.writeNoException();
                    reply.writeInt(1030);
                    return true;
                case 14:
                    reply.writeNoException();
                    reply.writeByteArray(MAC_ADDRESS);
                    return true;
                case 15:
                    reply.writeNoException();
                    reply.writeString("wlan0");
                    return true;
                // An unknown or removed id yields a null binder.
                case 16: { // getNetwork
                    int networkId = data.readInt();
                    reply.writeNoException();
                    reply.writeStrongBinder(getNetwork(networkId));
                    return true;
                }
                case 17:
                case 18:
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                case 25: // listNetworks
                    reply.writeNoException();
                    reply.writeIntArray(listNetworkIds());
                    return true;
                // Both codes reconnect the active network if there is one. A network that is
                // already connected only replays its callbacks.
                case 26:
                case 27:
                    reply.writeNoException();
                    reconnectActiveNetwork();
                    return true;
                // The reply is written before the replay, and the replay sends the connected-state
                // callbacks, so a client that registers late still learns about a link that is
                // already up.
                case 28: // registerCallback
                    callback = data.readStrongBinder();
                    reply.writeNoException();
                    System.out.println("ANDVM_UMK_SUPPLICANT sta=callback-ready iface=wlan0");
                    replayActiveNetworkState();
                    return true;
                case 34: { // removeNetwork
                    int removeId = data.readInt();
                    reply.writeNoException();
                    removeNetwork(removeId);
                    return true;
                }
                case 50:
                    reply.writeNoException();
                    reply.writeByteArray(new byte[0]);
                    return true;
                case 55:
                    reply.writeNoException();
                    reply.writeString("00000000");
                    return true;
                // A leading 0 means there is no connected active network. Otherwise a 1 comes
                // first, then the parcelable with its own marker and a body of -1, rssi, tx, rx
                // and frequency, in an order different from signalPoll's array.
                case 61:
                    reply.writeNoException();
                    {
                        SignalPollSnapshot snapshot = getSignalPollSnapshot();
                        if (snapshot == null) {
                            reply.writeInt(0);
                        } else {
                            reply.writeInt(1);
                            writeStableParcelable(reply, out -> {
                                out.writeInt(-1);
                                out.writeInt(snapshot.rssiDbm);
                                out.writeInt(SignalPollSnapshot.TX_BITRATE_MBPS);
                                out.writeInt(SignalPollSnapshot.RX_BITRATE_MBPS);
                                out.writeInt(snapshot.frequencyMhz);
                            });
                        }
                    }
                    return true;
                case 62:
                case 63:
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                // Unlisted operations from 3 to 72 succeed with an empty reply, and any arguments
                // are left unread. Anything beyond 72 goes to Binder's default handling.
                default:
                    if (operation >= 3 && operation <= 72) {
                        // Remaining operations succeed without a result.
                        reply.writeNoException();
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private StaNetworkBinder addNetwork() {
            synchronized (networksLock) {
                int networkId = nextNetworkId++;
                StaNetworkBinder network = new StaNetworkBinder(this, networkId);
                networks.put(networkId, network);
                return network;
            }
        }

        private StaNetworkBinder getNetwork(int networkId) {
            synchronized (networksLock) {
                return networks.get(networkId);
            }
        }

        private int[] listNetworkIds() {
            synchronized (networksLock) {
                int[] ids = new int[networks.size()];
                int index = 0;
                for (int id : networks.keySet()) {
                    ids[index++] = id;
                }
                return ids;
            }
        }

        /**
         * An unknown id returns silently, with no counter change and no callback. The network's
         * state is reset outside the table lock. A disconnect is scheduled only when the removed
         * network was both the active one and connected or associating. In every other case the
         * client sees only networkRemoved.
         */
        private void removeNetwork(int networkId) {
            StaNetworkBinder removed;
            boolean removedActive;
            synchronized (networksLock) {
                removed = networks.remove(networkId);
                removedActive = removed != null && removed == activeNetwork;
                if (removedActive) {
                    activeNetwork = null;
                }
            }
            if (removed == null) {
                return;
            }

            boolean wasAssociated = removed.reset();
            if (wasAssociated && removedActive) {
                deferRemovedDisconnect(removed);
            }
            associationGeneration.incrementAndGet();
            notifyNetworkRemoved(networkId);

            System.out.println("ANDVM_UMK_SUPPLICANT network=remove id=" + networkId);
        }

        /**
         * Captures selectionGeneration before the sleep. After 1000 ms the disconnect fires only
         * if no selection happened and this network is still pending. For example, a removal at
         * generation 4 followed by a select 300 ms later raises the generation to 5, so the thread
         * sends nothing.
         */
        private void deferRemovedDisconnect(StaNetworkBinder network) {
            long generation = selectionGeneration.get();
            synchronized (networksLock) {
                removedActiveNetwork = network;
            }
            Thread thread = new Thread(() -> {
                SystemClock.sleep(REMOVED_DISCONNECT_GRACE_MILLIS);
                if (selectionGeneration.get() == generation
                        && takeRemovedActiveNetwork(network)) {
                    network.notifyRemovedDisconnect();
                }
            }, "andvm-wifi-removed");
            // A daemon thread, so a pending disconnect never keeps the process alive.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Checks and clears the pending network under the lock, so at most one of the timer thread
         * and disconnectActiveNetwork delivers that network's disconnect.
         */
        private boolean takeRemovedActiveNetwork(StaNetworkBinder network) {
            synchronized (networksLock) {
                if (removedActiveNetwork != network) {
                    return false;
                }
                removedActiveNetwork = null;
                return true;
            }
        }

        /**
         * Networks no longer in the table, because they were removed or existed before a reset,
         * are ignored. The previous active network is reset without any disconnect callback. Any
         * pending removed disconnect is dropped. Reselecting the current network skips the reset,
         * and its connect replays the connected callbacks.
         */
        void selectNetwork(StaNetworkBinder network) {
            StaNetworkBinder previous;
            synchronized (networksLock) {
                if (networks.get(network.getNetworkId()) != network) {
                    return;
                }
                previous = activeNetwork;
                activeNetwork = network;
                removedActiveNetwork = null;
            }
            if (previous != null && previous != network) {
                previous.reset();
            }
            System.out.println("ANDVM_UMK_SUPPLICANT network=select from="
                    + (previous == null ? -1 : previous.getNetworkId())
                    + " to=" + network.getNetworkId());
            selectionGeneration.incrementAndGet();
            associationGeneration.incrementAndGet();
            network.connect();
        }

        /**
         * Disconnects the active network. If there is none but a removed network is still pending,
         * that network's disconnect is sent at once and the timer then finds nothing to take.
         */
        private void disconnectActiveNetwork() {
            StaNetworkBinder network;
            StaNetworkBinder removedNetwork = null;
            synchronized (networksLock) {
                network = activeNetwork;
                if (network == null && removedActiveNetwork != null) {
                    // Deliver the pending disconnect of a removed active network now.
                    removedNetwork = removedActiveNetwork;
                    removedActiveNetwork = null;
                }
            }
            if (network != null) {
                network.disconnect();
            }
            if (removedNetwork != null) {
                removedNetwork.notifyRemovedDisconnect();
            }
        }

        private void reconnectActiveNetwork() {
            StaNetworkBinder network;
            synchronized (networksLock) {
                network = activeNetwork;
            }
            if (network != null) {
                network.connect();
            }
        }

        private void replayActiveNetworkState() {
            StaNetworkBinder network;
            synchronized (networksLock) {
                network = activeNetwork;
            }
            if (network != null) {
                network.replayConnectedState();
            }
        }

        /**
         * Null unless the active network is fully connected. An association still in progress
         * yields no snapshot.
         */
        private SignalPollSnapshot getSignalPollSnapshot() {
            StaNetworkBinder network;
            synchronized (networksLock) {
                network = activeNetwork;
            }
            return network == null ? null : network.getSignalPollSnapshot();
        }

        boolean hasActiveAssociation() {
            StaNetworkBinder network;
            synchronized (networksLock) {
                network = activeNetwork;
            }
            return network != null && network.isAssociatedOrAssociating();
        }

        /**
         * The callback operations below are zero-based indexes, so operation 19 goes out as
         * transaction code 20.
         */
        void notifyNetworkAdded(int networkId) {
            transactCallback(19,
                    reply -> reply.writeInt(networkId));
        }

        void notifyNetworkRemoved(int networkId) {
            transactCallback(21,
                    reply -> reply.writeInt(networkId));
        }

        /**
         * The reason is sent as a single byte, followed by a copy of the network's current BSSID.
         */
        void notifyBssidChanged(StaNetworkBinder network, int reason) {
            transactCallback(5, reply -> {
                reply.writeByte((byte) reason);
                reply.writeByteArray(network.getBssid());
            });
        }

        /**
         * Sends the state, BSSID, network id, SSID and a trailing 0. The log line renders the SSID
         * as UTF-8 whether or not a client callback is registered.
         */
        void notifyState(StaNetworkBinder network, int state, byte[] ssid) {
            transactCallback(23, reply -> {
                reply.writeInt(state);
                reply.writeByteArray(network.getBssid());
                reply.writeInt(network.getNetworkId());
                reply.writeByteArray(ssid);
                reply.writeInt(0);
            });
            System.out.println("ANDVM_UMK_SUPPLICANT state=" + state
                    + " id=" + network.getNetworkId()
                    + " ssid=" + new String(ssid, StandardCharsets.UTF_8));
        }

        /**
         * Sends three callbacks in a fixed order: state 0, a BSSID change with reason 2, and then
         * operation 6 with the BSSID and two fixed ints.
         */
        void notifyDisconnected(StaNetworkBinder network, byte[] ssid) {
            notifyState(network, 0, ssid);
            notifyBssidChanged(network, 2);
            transactCallback(6, reply -> {
                reply.writeByteArray(network.getBssid());
                reply.writeInt(1);
                reply.writeInt(3);
            });
        }

        void prepareForAdd() {
            callback = null;
            resetNetworks();
        }

        void shutdown() {
            callback = null;
            resetNetworks();
        }

        /**
         * The networks are copied and cleared under the table lock, then reset outside it, so the
         * table lock and a network's connectionLock are never held together here. A reset sends no
         * callbacks.
         */
        private void resetNetworks() {
            List<StaNetworkBinder> resetNetworks;
            synchronized (networksLock) {
                resetNetworks = new ArrayList<>(networks.values());
                networks.clear();
                activeNetwork = null;
                removedActiveNetwork = null;
                nextNetworkId = 0;
            }
            for (StaNetworkBinder network : resetNetworks) {
                network.reset();
            }
        }

        /**
         * The callback operation is zero-based, so 23 is sent as
         * FIRST_CALL_TRANSACTION + 23 = 24. Calls are one-way with no reply parcel. Failures are
         * only logged, so the operation that triggered them still succeeds.
         */
        private void transactCallback(int operation, ParcelWriter writer) {
            // The volatile field is read once, so a concurrent clear cannot turn the target null
            // in the middle of the call.
            IBinder target = callback;
            if (target == null) {
                return;
            }
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(
                        "android.hardware.wifi.supplicant.ISupplicantStaIfaceCallback");
                writer.writeTo(data);
                // Callback transaction codes are FIRST_CALL_TRANSACTION plus
                // the zero-based operation index.
                boolean accepted = target.transact(
                        FIRST_CALL_TRANSACTION + operation, data, null, FLAG_ONEWAY);
                // A false return is turned into RemoteException so that it is logged by the same
                // path as a transport failure.
                if (!accepted) {
                    throw new RemoteException(
                            "Supplicant STA callback transaction was rejected");
                }
            } catch (RemoteException error) {
                Log.w(TAG, "Unable to deliver synthetic STA callback operation=" + operation,
                        error);
            } finally {
                data.recycle();
            }
        }
    }

    /**
     * The P2P interface. Meta-transactions are answered even while it is inactive, but every other
     * call then fails with code 3. No peer operations are actually carried out.
     */
    private static final class P2pIfaceBinder extends StableBinder {
        private static final String DESCRIPTOR = "android.hardware.wifi.supplicant.ISupplicantP2pIface";
        private static final byte[] MAC_ADDRESS = new byte[]{2, 'A', 'N', 'D', 'P', '2'};

        /**
         * Written by the root binder on its own binder threads and read here, hence volatile.
         */
        private volatile boolean active;

        P2pIfaceBinder() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (handleStableTransaction(code, data, reply)) {
                return true;
            }
            if (!active) {
                throw new ServiceSpecificException(3, "P2P interface was removed");
            }
            // Operations are numbered from zero, after FIRST_CALL_TRANSACTION.
            switch (code - FIRST_CALL_TRANSACTION) {
                case 16:
                    reply.writeNoException();
                    reply.writeByteArray(MAC_ADDRESS);
                    return true;
                case 22:
                    reply.writeNoException();
                    reply.writeInt(1);
                    return true;
                case 24:
                    reply.writeNoException();
                    reply.writeIntArray(new int[0]);
                    return true;
                case 19:
                    reply.writeNoException();
                    reply.writeString("p2p0");
                    return true;
                // The listed operations consume their arguments, if any, and break out to the
                // shared empty success reply at the end.
                case 14:
                case 15:
                case 36:
                case 58:
                    break;
                case 44:
                case 50:
                    data.createByteArray();
                    break;
                case 49:
                case 51:
                case 52:
                case 53:
                case 54:
                    data.readString();
                    break;
                case 48:
                    data.readInt();
                    break;
                case 41:
                    data.readInt();
                    break;
                // A null callback is rejected with code 2. A non-null one is accepted but not
                // stored, so no P2P callbacks are ever sent.
                case 26: { // registerCallback
                    IBinder callback = data.readStrongBinder();
                    if (callback == null) {
                        throw new ServiceSpecificException(2, "Missing P2P callback");
                    }
                    break;
                }
                default:
                    // Any other operation below 68 fails with code 10. Codes outside that range go
                    // to Binder's default handling.
                    if (code >= FIRST_CALL_TRANSACTION && code < FIRST_CALL_TRANSACTION + 68) {
                        throw new ServiceSpecificException(
                                10, "P2P peer transport is unavailable");
                    }
                    return super.onTransact(code, data, reply, flags);
            }
            reply.writeNoException();
            return true;
        }
    }

    /**
     * An immutable pair of RSSI and frequency. The bitrates are constants. Both RSSI constants are
     * -45, so the band changes only the frequency.
     */
    private static final class SignalPollSnapshot {
        private static final int SIGNAL_RSSI_DBM = -45;
        private static final int FREQUENCY_MHZ = 2437;
        private static final int VIRTUAL_5G_SIGNAL_RSSI_DBM = -45;
        private static final int VIRTUAL_5G_FREQUENCY_MHZ = 5180;
        private static final int RX_BITRATE_MBPS = 286;
        private static final int TX_BITRATE_MBPS = 286;
        private final int rssiDbm;
        private final int frequencyMhz;

        SignalPollSnapshot(int rssiDbm, int frequencyMhz) {
            this.rssiDbm = rssiDbm;
            this.frequencyMhz = frequencyMhz;
        }
    }

    /**
     * One network configuration: SSID, BSSID, key-management mask and passphrase, plus an
     * association state machine guarded by connectionLock. Callbacks go back through the owning
     * STA binder.
     */
    private static final class StaNetworkBinder extends StableBinder {
        private static final String DESCRIPTOR =
                "android.hardware.wifi.supplicant.ISupplicantStaNetwork";

        private final StaIfaceBinder iface;
        private final int networkId;
        private volatile byte[] ssid =
                "AndVM".getBytes(StandardCharsets.UTF_8);
        /**
         * A private copy, so setBssid and the wildcard resolution never alter the shared constant.
         */
        private volatile byte[] bssid =
                Arrays.copyOf(StaIfaceBinder.OPEN_BSSID, 6);
        private volatile int keyMgmtMask;
        private volatile String pskPassphrase = "";

        private final Object connectionLock = new Object();

        /**
         * True from the start of connect until the association completes, or until disconnect or
         * reset cancels it.
         */
        private boolean associationInFlight;

        private boolean connected;

        /**
         * Incremented by each connect, disconnect and reset. A worker thread compares the value it
         * captured at every step and stops on a mismatch, which is how cancellation works.
         */
        private int connectionGeneration;

        StaNetworkBinder(StaIfaceBinder iface, int networkId) {
            super(DESCRIPTOR);
            keyMgmtMask = 4;
            this.iface = iface;
            this.networkId = networkId;
        }

        int getNetworkId() {
            return networkId;
        }

        /**
         * Returns a copy, so callers cannot change the stored BSSID.
         */
        byte[] getBssid() {
            return Arrays.copyOf(bssid, bssid.length);
        }

        /**
         * The 5 GHz frequency is chosen when the BSSID equals VIRTUAL_5G_BSSID or the SSID is
         * exactly "AndVM Virtual 5G". For example, that SSID gives 5180 MHz, while the default
         * "AndVM" with the open BSSID gives 2437 MHz.
         */
        SignalPollSnapshot getSignalPollSnapshot() {
            synchronized (connectionLock) {
                if (!connected) {
                    return null;
                }
                boolean virtual5g =
                        Arrays.equals(bssid, StaIfaceBinder.VIRTUAL_5G_BSSID)
                                || Arrays.equals(ssid, "AndVM Virtual 5G"
                                        .getBytes(StandardCharsets.UTF_8));
                return new SignalPollSnapshot(
                        SignalPollSnapshot.VIRTUAL_5G_SIGNAL_RSSI_DBM,
                        virtual5g
                                ? SignalPollSnapshot.VIRTUAL_5G_FREQUENCY_MHZ
                                : SignalPollSnapshot.FREQUENCY_MHZ);
            }
        }

        boolean isAssociatedOrAssociating() {
            synchronized (connectionLock) {
                return connected || associationInFlight;
            }
        }

        /**
         * Replays only a completed connection: a BSSID change with reason 1, then state 9. An
         * association still in progress replays nothing, because its worker thread will report on
         * its own.
         */
        void replayConnectedState() {
            synchronized (connectionLock) {
                if (!connected) {
                    return;
                }
                iface.notifyBssidChanged(this, 1);
                iface.notifyState(this, 9, Arrays.copyOf(ssid, ssid.length));
            }
        }

        /**
         * The worker reports state 5, waits 40 ms, reports state 6, binds the link, waits 40 ms
         * and then completes with state 9. For example, if connect captures generation 3 and a
         * disconnect raises it to 4 during the first sleep, the next check fails and the thread
         * ends silently.
         */
        void connect() {
            int generation;
            byte[] associationSsid;
            synchronized (connectionLock) {
                // An already connected network only replays its callbacks
                // instead of starting another association.
                if (connected) {
                    iface.notifyBssidChanged(this, 1);
                    iface.notifyState(this, 9, Arrays.copyOf(ssid, ssid.length));
                    return;
                }
                if (associationInFlight) {
                    return;
                }
                associationInFlight = true;
                generation = ++connectionGeneration;
                // The SSID is copied once, so a setSsid during the association does not change
                // what this attempt reports.
                associationSsid = Arrays.copyOf(ssid, ssid.length);
            }

            Thread thread = new Thread(() -> {
                try {
                    resolveAnyBssid(associationSsid);
                    if (!notifyAssociationState(generation, 5, associationSsid)) {
                        return;
                    }
                    Thread.sleep(40);
                    if (!notifyAssociationState(generation, 6, associationSsid)) {
                        return;
                    }
                    bindStaticLink(generation, associationSsid);
                    Thread.sleep(40);
                    completeAssociation(generation, associationSsid);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }, "andvm-wifi-associate");
            thread.setDaemon(true);
            thread.start();
        }

        private boolean notifyAssociationState(
                int generation, int state, byte[] associationSsid) {
            synchronized (connectionLock) {
                if (generation != connectionGeneration || !associationInFlight) {
                    return false;
                }
                if (state == 5) {
                    iface.notifyBssidChanged(this, 0);
                } else if (state == 6) {
                    iface.notifyBssidChanged(this, 1);
                }
                iface.notifyState(this, state, associationSsid);
                return true;
            }
        }

        /**
         * A wildcard BSSID is replaced by the strongest scan result for the SSID, and left
         * unchanged when there is none. This runs without connectionLock and before the first
         * generation check.
         */
        private void resolveAnyBssid(byte[] associationSsid) {
            if (!AndVMWifiScanSource.isAnyBssid(bssid)) return;
            byte[] selected = AndVMWifiScanSource.strongestBssid(associationSsid);
            if (selected != null) bssid = selected;
        }

        /**
         * Binding is skipped if the attempt was already cancelled. Any error becomes the result
         * string instead of escaping, so the association still completes afterward.
         */
        private void bindStaticLink(int generation, byte[] associationSsid) {
            synchronized (connectionLock) {
                if (generation != connectionGeneration || !associationInFlight) return;
            }
            String result;
            try {
                result = AndVMWifiProvisioner.bindSelectedNetwork(associationSsid);
            } catch (Throwable error) {
                result = "failed error=" + error.getClass().getSimpleName();
            }
            System.out.println("ANDVM_UMK_SUPPLICANT network=bind id=" + networkId
                    + " ip_assignment=" + result);
        }

        /**
         * The last generation check. Success flips both flags and reports state 9 under the same
         * lock, so a concurrent disconnect sees either the finished connection or a cancelled
         * attempt, never a partial one.
         */
        private void completeAssociation(int generation, byte[] associationSsid) {
            synchronized (connectionLock) {
                if (generation != connectionGeneration || !associationInFlight) {
                    return;
                }
                associationInFlight = false;
                connected = true;
                iface.notifyState(this, 9, associationSsid);
            }
        }

        /**
         * Always advances the generation, which cancels any worker. Disconnect callbacks are sent
         * only when the network was connected or associating. An idle network produces none.
         */
        void disconnect() {
            boolean notify;
            synchronized (connectionLock) {
                notify = connected || associationInFlight;
                connectionGeneration++;
                associationInFlight = false;
                connected = false;
                if (notify) {
                    iface.notifyDisconnected(this, Arrays.copyOf(ssid, ssid.length));
                }
            }
        }

        /**
         * Works like disconnect but sends no callbacks. It returns the previous link state so the
         * caller can decide whether a deferred disconnect is needed.
         */
        boolean reset() {
            synchronized (connectionLock) {
                boolean wasAssociated = connected || associationInFlight;
                connectionGeneration++;
                associationInFlight = false;
                connected = false;
                return wasAssociated;
            }
        }

        /**
         * Skips the state check, because reset has already cleared the flags by the time this
         * runs.
         */
        void notifyRemovedDisconnect() {
            iface.notifyDisconnected(this, Arrays.copyOf(ssid, ssid.length));
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (handleStableTransaction(code, data, reply)) {
                return true;
            }
            // Operations are numbered from zero, after FIRST_CALL_TRANSACTION.
            int operation = code - FIRST_CALL_TRANSACTION;
            switch (operation) {
                case 24:
                    reply.writeNoException();
                    reply.writeInt(networkId);
                    return true;
                case 26:
                    reply.writeNoException();
                    reply.writeString("wlan0");
                    return true;
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 19:
                case 20:
                case 25:
                case 34:
                case 35:
                case 39:
                    reply.writeNoException();
                    reply.writeString("");
                    return true;
                case 8:
                case 15:
                case 17:
                case 31:
                case 40:
                case 42:
                    reply.writeNoException();
                    reply.writeByteArray(new byte[0]);
                    return true;
                case 6:
                    reply.writeNoException();
                    reply.writeByteArray(bssid);
                    return true;
                // A BSSID that AndVMWifiScanSource.isAnyBssid accepts is resolved to a concrete
                // BSSID on the next connect.
                case 52: { // setBssid
                    byte[] configuredBssid = data.createByteArray();
                    if (configuredBssid != null && configuredBssid.length == 6) {
                        // Ignore values that are not a six-byte BSSID.
                        bssid = Arrays.copyOf(configuredBssid, configuredBssid.length);
                    }
                    reply.writeNoException();
                    return true;
                }
                case 27:
                    reply.writeNoException();
                    reply.writeInt(keyMgmtMask);
                    return true;
                // Stored without validation and returned unchanged by operation 27.
                case 74: { // setKeyMgmt
                    keyMgmtMask = data.readInt();
                    reply.writeNoException();
                    return true;
                }
                // Both select and enable go through iface.selectNetwork, which does nothing for a
                // network no longer in the table.
                case 44: // select
                    reply.writeNoException();
                    iface.selectNetwork(this);
                    return true;
                case 1: { // enable
                    // A nonzero argument means "do not connect", so enable with it set only
                    // acknowledges the call.
                    boolean noConnect = data.readInt() != 0;
                    reply.writeNoException();
                    if (!noConnect) {
                        iface.selectNetwork(this);
                    }
                    return true;
                }
                // disconnect sends callbacks only if the network was associated, but the
                // association counter is advanced even for an idle network.
                case 0: // disable
                    reply.writeNoException();
                    System.out.println("ANDVM_UMK_SUPPLICANT network=disable id=" + networkId);
                    disconnect();
                    associationGeneration.incrementAndGet();
                    return true;
                case 43:
                    data.readStrongBinder();
                    reply.writeNoException();
                    return true;
                case 32:
                    reply.writeNoException();
                    reply.writeString(pskPassphrase);
                    return true;
                case 37:
                    reply.writeNoException();
                    reply.writeByteArray(ssid);
                    return true;
                case 5:
                case 16:
                case 18:
                case 22:
                case 23:
                case 28:
                case 29:
                case 30:
                case 38:
                case 41:
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                case 13:
                case 21:
                case 33:
                case 36:
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                // Accepts 1 to 32 bytes and stores a copy. Any other length, or null, is rejected
                // before the stored SSID changes.
                case 87: { // setSsid
                    byte[] configuredSsid = data.createByteArray();
                    if (configuredSsid == null
                            || configuredSsid.length == 0
                            || configuredSsid.length > 32) {
                        throw new IllegalArgumentException("SSID length is invalid");
                    }
                    ssid = Arrays.copyOf(configuredSsid, configuredSsid.length);
                    reply.writeNoException();
                    return true;
                }
                case 81: { // setPskPassphrase
                    // Stored as received, null included, and returned by operation 32.
                    pskPassphrase = data.readString();
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Unlisted operations from 2 to 96 succeed with an empty reply. Operations 0
                    // and 1 are handled above, and higher codes go to Binder's default handling.
                    if (operation >= 2 && operation <= 96) {
                        // Remaining operations succeed without a result.
                        reply.writeNoException();
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
