/*
 * Drives the supplicant's binder with one fixed script, not the way Android's Wi-Fi stack does.
 * The service's main runs on a daemon thread of this process. Calls go out as raw transactions
 * with hand-written codes and hand-built parcels rather than through generated interface proxies.
 * Each call and callback is printed. The script also sends requests the real stack would not, such
 * as a 33-byte SSID and removing an interface that was never added.
 */
package com.velrinor.andvm.stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.ServiceSpecificException;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in for Android's Wi-Fi stack as the caller of the stable-AIDL supplicant
 * ({@code andvm supplicant [--ssid TEXT] [--bssid xx:xx:xx:xx:xx:xx] [--psk TEXT]}): starts
 * AndVMSupplicantService's main, then drives the registered ISupplicant binder over binder
 * transactions with the interface tokens and codes the service reads. Prints each call with its
 * decoded reply or error ("> ") and each callback the service sends ("< "), in order.
 */
public final class SupplicantHost {
    private static final String PACKAGE = "android.hardware.wifi.supplicant.";
    private static final String SERVICE = PACKAGE + "ISupplicant/default";
    private static final String SUPPLICANT = PACKAGE + "ISupplicant";
    private static final String STA = PACKAGE + "ISupplicantStaIface";
    private static final String NETWORK = PACKAGE + "ISupplicantStaNetwork";
    private static final String P2P = PACKAGE + "ISupplicantP2pIface";
    private static final String CALLBACK = PACKAGE + "ISupplicantStaIfaceCallback";
    private static final String[] STATES = {"DISCONNECTED", "IFACE_DISABLED", "INACTIVE",
            "SCANNING", "AUTHENTICATING", "ASSOCIATING", "ASSOCIATED", "FOURWAY_HANDSHAKE",
            "GROUP_HANDSHAKE", "COMPLETED"};
    private static final int KEY_MGMT_WPA_PSK = 2;
    private static final int KEY_MGMT_NONE = 4;
    private static final long WAIT_MILLIS = 5000;

    private SupplicantHost() {}

    private interface Reader {
        Object read(Parcel reply);
    }

    public static void run(String[] args) throws Exception {
        String ssid = "AndVM";
        byte[] bssid = new byte[6];
        String psk = null;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null) throw new IllegalArgumentException("missing value for " + args[i]);
            switch (args[i++]) {
                case "--ssid": ssid = value; break;
                case "--bssid": bssid = parseMac(value); break;
                case "--psk": psk = value; break;
                default: throw new IllegalArgumentException("usage: andvm supplicant"
                        + " [--ssid TEXT] [--bssid xx:xx:xx:xx:xx:xx] [--psk TEXT]");
            }
        }

        // Android starts the supplicant as a separate process that registers itself. Here its main
        // runs in this process on a daemon thread, so it ends with the host and only a printed
        // stack trace shows it failed.
        Thread main = new Thread(() -> {
            try {
                Programs.main("com.velrinor.andvm.wifi.AndVMSupplicantService", new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "andvm-supplicant-main");
        main.setDaemon(true);
        main.start();
        IBinder supplicant = null;
        for (long end = System.currentTimeMillis() + WAIT_MILLIS; supplicant == null; Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException(SERVICE + " was not registered");
            supplicant = ServiceManager.getService(SERVICE);
        }

        call("ISupplicant.getInterfaceVersion()", supplicant, SUPPLICANT, 0xffffff, null, Parcel::readInt);
        call("ISupplicant.getInterfaceHash()", supplicant, SUPPLICANT, 0xfffffe, null, Parcel::readString);
        IBinder sta = (IBinder) call("ISupplicant.addStaInterface(\"wlan0\")", supplicant, SUPPLICANT, 2,
                d -> d.writeString("wlan0"), Parcel::readStrongBinder);
        Callback callback = new Callback();
        call("ISupplicantStaIface.registerCallback(callback)", sta, STA, 29,
                d -> d.writeStrongBinder(callback), null);
        IBinder network = (IBinder) call("ISupplicantStaIface.addNetwork()", sta, STA, 3, null,
                Parcel::readStrongBinder);
        call("ISupplicantStaNetwork.getId()", network, NETWORK, 25, null, Parcel::readInt);

        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        call("ISupplicantStaNetwork.setSsid(" + quote(ssidBytes) + ")", network, NETWORK, 88,
                d -> d.writeByteArray(ssidBytes), null);
        byte[] tooLong = new byte[33];
        Arrays.fill(tooLong, (byte) 'x');
        call("ISupplicantStaNetwork.setSsid(33 bytes)", network, NETWORK, 88,
                d -> d.writeByteArray(tooLong), null);
        byte[] configuredBssid = bssid;
        call("ISupplicantStaNetwork.setBssid(" + mac(bssid) + ")", network, NETWORK, 53,
                d -> d.writeByteArray(configuredBssid), null);
        int keyMgmt = psk != null ? KEY_MGMT_WPA_PSK : KEY_MGMT_NONE;
        call("ISupplicantStaNetwork.setKeyMgmt(" + keyMgmt(keyMgmt) + ")", network, NETWORK, 75,
                d -> d.writeInt(keyMgmt), null);
        if (psk != null) {
            String passphrase = psk;
            call("ISupplicantStaNetwork.setPskPassphrase(\"" + psk + "\")", network, NETWORK, 82,
                    d -> d.writeString(passphrase), null);
        }
        call("ISupplicantStaNetwork.getSsid()", network, NETWORK, 38, null, r -> quote(r.createByteArray()));
        call("ISupplicantStaNetwork.getBssid()", network, NETWORK, 7, null, r -> mac(r.createByteArray()));
        call("ISupplicantStaNetwork.getKeyMgmt()", network, NETWORK, 28, null, r -> keyMgmt(r.readInt()));
        call("ISupplicantStaNetwork.getPskPassphrase()", network, NETWORK, 33, null,
                r -> "\"" + r.readString() + "\"");

        callback.events.clear();
        call("ISupplicantStaNetwork.select()", network, NETWORK, 45, null, null);
        callback.await("state=9");
        call("ISupplicantStaIface.getSignalPollResults()", sta, STA, 62, null, SupplicantHost::signalPoll);
        call("ISupplicantStaIface.listNetworks()", sta, STA, 26, null, r -> Arrays.toString(r.createIntArray()));
        call("ISupplicantStaIface.disconnect()", sta, STA, 6, null, null);
        callback.events.clear();
        call("ISupplicantStaIface.reconnect()", sta, STA, 28, null, null);
        callback.await("state=9");
        callback.events.clear();
        long removed = SystemClock.elapsedRealtime();
        call("ISupplicantStaIface.removeNetwork(0)", sta, STA, 35, d -> d.writeInt(0), null);
        callback.await("disconnected");
        System.out.println("  (the owed disconnect came " + (SystemClock.elapsedRealtime() - removed)
                + " ms after removeNetwork)");
        call("ISupplicantStaIface.listNetworks()", sta, STA, 26, null, r -> Arrays.toString(r.createIntArray()));

        IBinder p2p = (IBinder) call("ISupplicant.addP2pInterface(\"p2p0\")", supplicant, SUPPLICANT, 1,
                d -> d.writeString("p2p0"), Parcel::readStrongBinder);
        call("ISupplicantP2pIface.getDeviceAddress()", p2p, P2P, 17, null, r -> mac(r.createByteArray()));
        call("ISupplicant.addP2pInterface(\"p2p1\")", supplicant, SUPPLICANT, 1,
                d -> d.writeString("p2p1"), Parcel::readStrongBinder);
        call("ISupplicant.listInterfaces()", supplicant, SUPPLICANT, 8, null, SupplicantHost::interfaces);
        call("ISupplicant.removeInterface(P2P \"p2p0\")", supplicant, SUPPLICANT, 10,
                d -> writeIfaceInfo(d, 1, "p2p0"), null);
        call("ISupplicantP2pIface.getDeviceAddress()", p2p, P2P, 17, null, r -> mac(r.createByteArray()));
        call("ISupplicant.removeInterface(STA \"wlan1\")", supplicant, SUPPLICANT, 10,
                d -> writeIfaceInfo(d, 0, "wlan1"), null);
        call("ISupplicant.listInterfaces()", supplicant, SUPPLICANT, 8, null, SupplicantHost::interfaces);
    }

    /** One transaction: prints the call and its decoded reply, or the service's error. */
    private static Object call(String label, IBinder target, String descriptor, int code,
            Consumer<Parcel> arguments, Reader reader) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Unlike a generated interface proxy, whose readException throws the service's error to
        // the caller, this catches ServiceSpecificException and other runtime errors, prints them
        // and returns null. A failed call never stops the script. A later step that needs its
        // binder, such as the STA iface from addStaInterface, then gets null.
        try {
            data.writeInterfaceToken(descriptor);
            if (arguments != null) arguments.accept(data);
            target.transact(code, data, reply, 0);
            reply.readException();
            Object result = reader == null ? null : reader.read(reply);
            String shown = result instanceof IBinder
                    ? shortName(((IBinder) result).getInterfaceDescriptor()) + " binder"
                    : String.valueOf(result);
            System.out.println("> " + label + (reader == null ? " ok" : " = " + shown));
            return result;
        } catch (ServiceSpecificException e) {
            System.out.println("> " + label + " failed: service error " + e.errorCode
                    + " \"" + e.getMessage() + "\"");
        } catch (RuntimeException e) {
            System.out.println("> " + label + " failed: " + e.getClass().getSimpleName()
                    + " \"" + e.getMessage() + "\"");
        } finally {
            data.recycle();
            reply.recycle();
        }
        return null;
    }

    /** The STA interface callback: prints each one-way call and keeps its key for waiters. */
    private static final class Callback extends Binder {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        Callback() {
            attachInterface(null, CALLBACK);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface makes an unexpected token fail the transaction instead of returning
            // false as a generated Stub would. Every code is printed and answered true, including
            // unknown ones, which queue an empty key that no waiter matches.
            data.enforceInterface(CALLBACK);
            String line;
            String key = "";
            switch (code - FIRST_CALL_TRANSACTION) {
                case 5:
                    line = "onBssidChanged(reason=" + data.readByte() + ", bssid="
                            + mac(data.createByteArray()) + ")";
                    break;
                case 6:
                    line = "onDisconnected(bssid=" + mac(data.createByteArray())
                            + ", locallyGenerated=" + (data.readInt() != 0)
                            + ", reasonCode=" + data.readInt() + ")";
                    key = "disconnected";
                    break;
                case 19:
                    line = "onNetworkAdded(id=" + data.readInt() + ")";
                    break;
                case 21:
                    line = "onNetworkRemoved(id=" + data.readInt() + ")";
                    break;
                case 23: {
                    int state = data.readInt();
                    line = "onStateChanged(" + (state >= 0 && state < STATES.length ? STATES[state] : "?")
                            + "=" + state + ", bssid=" + mac(data.createByteArray())
                            + ", id=" + data.readInt() + ", ssid=" + quote(data.createByteArray())
                            + ", filsHlpSent=" + (data.readInt() != 0) + ")";
                    key = "state=" + state;
                    break;
                }
                default:
                    line = "callback code " + code;
            }
            System.out.println("< " + line);
            events.add(key);
            return true;
        }

        void await(String key) throws InterruptedException {
            for (long end = System.currentTimeMillis() + WAIT_MILLIS; ; ) {
                String event = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (event == null) throw new IllegalStateException("no callback " + key);
                if (event.equals(key)) return;
            }
        }
    }

    /** A nullable array of SignalPollResult, each a stable parcelable. */
    private static String signalPoll(Parcel reply) {
        int count = reply.readInt();
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            if (reply.readInt() == 0) continue;
            int start = reply.dataPosition();
            int size = reply.readInt();
            out.append(i > 0 ? ", " : "").append("linkId=").append(reply.readInt())
                    .append(" rssi=").append(reply.readInt()).append(" dBm tx=")
                    .append(reply.readInt()).append(" Mbps rx=").append(reply.readInt())
                    .append(" Mbps frequency=").append(reply.readInt()).append(" MHz");
            reply.setDataPosition(start + size);
        }
        return out.append("]").toString();
    }

    /** IfaceInfo[]: each a stable parcelable {type, name}. */
    private static String interfaces(Parcel reply) {
        int count = reply.readInt();
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            if (reply.readInt() == 0) continue;
            int start = reply.dataPosition();
            int size = reply.readInt();
            out.append(i > 0 ? ", " : "").append(reply.readInt() == 0 ? "STA " : "P2P ")
                    .append(reply.readString());
            reply.setDataPosition(start + size);
        }
        return out.append("]").toString();
    }

    /** IfaceInfo as a non-null stable parcelable: 1, the size (counting itself), type, name. */
    private static void writeIfaceInfo(Parcel data, int type, String name) {
        data.writeInt(1);
        int start = data.dataPosition();
        data.writeInt(0);
        data.writeInt(type);
        data.writeString(name);
        int end = data.dataPosition();
        data.setDataPosition(start);
        data.writeInt(end - start);
        data.setDataPosition(end);
    }

    private static String keyMgmt(int mask) {
        return mask == KEY_MGMT_WPA_PSK ? "WPA_PSK" : mask == KEY_MGMT_NONE ? "NONE" : "0x" + Integer.toHexString(mask);
    }

    private static String shortName(String descriptor) {
        return descriptor == null ? "null" : descriptor.substring(descriptor.lastIndexOf('.') + 1);
    }

    private static String quote(byte[] bytes) {
        return bytes == null ? "null" : "\"" + new String(bytes, StandardCharsets.UTF_8) + "\"";
    }

    private static String mac(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(out.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static byte[] parseMac(String text) {
        String[] parts = text.split(":");
        if (parts.length != 6) throw new IllegalArgumentException("BSSID must be xx:xx:xx:xx:xx:xx: " + text);
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        return mac;
    }
}
