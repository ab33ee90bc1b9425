/*
 * Plays the framework's side of the supplicant HAL. run reads option pairs and sets the SDK
 * property, then starts the service. playClient then works through the service, the STA interface
 * and one network using fixed transaction codes, and prints each decoded reply. call writes the
 * token and arguments and checks the transport status. status, ifaceInfos and mac read the reply's
 * buffers in the order the service wrote them.
 */
package com.velrinor.andvm.stubs;

import android.os.HwBinder;
import android.os.HwBlob;
import android.os.HwParcel;
import android.os.IHwBinder;
import android.os.IHwInterface;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Host of {@code andvm legacy-supplicant [--sdk N] [--ssid TEXT] [--bssid xx:xx:xx:xx:xx:xx]
 * [--psk TEXT]}: sets ro.build.version.sdk (30 unless given) as the device's build would, runs
 * AndVMLegacySupplicantService.main, then stands in for Android's HIDL 1.0 Wi-Fi client (the
 * framework side of the supplicant HAL): it calls the registered service and prints each reply
 * and callback decoded. Without --bssid the network gets the any-address BSSID.
 */
public final class LegacySupplicantHost {
    static final String PREFIX = "android.hardware.wifi.supplicant@1.0::";
    static final String SUPPLICANT = PREFIX + "ISupplicant";
    static final String IFACE = PREFIX + "ISupplicantIface";
    static final String STA_IFACE = PREFIX + "ISupplicantStaIface";
    static final String NETWORK = PREFIX + "ISupplicantNetwork";
    static final String STA_NETWORK = PREFIX + "ISupplicantStaNetwork";
    static final String STA_CALLBACK = PREFIX + "ISupplicantStaIfaceCallback";

    private LegacySupplicantHost() {}

    public static void run(String[] args) throws Exception {
        String sdk = "30";
        String ssid = "AndVM";
        byte[] bssid = new byte[6];
        String psk = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--sdk": sdk = args[i + 1]; break;
                case "--ssid": ssid = args[i + 1]; break;
                case "--bssid": bssid = mac(args[i + 1]); break;
                case "--psk": psk = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        new File("/data/andvm-display").mkdirs();
        ShadowSystemProperties.override("ro.build.version.sdk", sdk);
        try {
            Programs.main("com.velrinor.andvm.wifi.AndVMLegacySupplicantService", new String[0]);
            playClient(ssid, bssid, psk);
        } finally {
            // Robolectric's own teardown reads the SDK from this property too.
            ShadowSystemProperties.reset();
        }
    }

    private static void playClient(String ssid, byte[] bssid, String psk) throws Exception {

        IHwBinder supplicant = HwBinder.getService(SUPPLICANT, "default");
        base(supplicant, "supplicant");
        HwParcel reply = call(supplicant, SUPPLICANT, 1, p -> {
            HwBlob info = new HwBlob(24);
            info.putInt32(0, 0);
            info.putString(8, "wlan0");
            p.writeBuffer(info);
        });
        String status = status(reply);
        IHwBinder sta = reply.readStrongBinder();
        print("supplicant getInterface(STA wlan0) " + status + " iface=" + (sta != null));
        reply = call(supplicant, SUPPLICANT, 2, null);
        print("supplicant listInterfaces " + status(reply) + " " + ifaceInfos(reply));
        print("sta interfaceChain=" + call(sta, HidlTransport.BASE, 256067662, null).readStringVector());
        reply = call(sta, IFACE, 1, null);
        print("sta getName " + status(reply) + " " + reply.readString());
        reply = call(sta, STA_IFACE, 14, p -> p.writeStrongBinder(new Callback()));
        print("sta registerCallback " + status(reply));

        reply = call(sta, IFACE, 3, null);
        status = status(reply);
        IHwBinder network = reply.readStrongBinder();
        print("sta addNetwork " + status + " network=" + (network != null));
        reply = call(network, NETWORK, 1, null);
        print("network getId " + status(reply) + " " + reply.readInt32());
        byte[] ssidBytes = ssid.getBytes(StandardCharsets.UTF_8);
        print("network setSsid " + status(call(network, STA_NETWORK, 5,
                p -> p.writeInt8Vector(list(ssidBytes)))));
        byte[] bssidBytes = bssid;
        print("network setBssid " + status(call(network, STA_NETWORK, 6, p -> p.writeBuffer(bytes(bssidBytes)))));
        if (psk != null) {
            String passphrase = psk;
            print("network setPskPassphrase " + status(call(network, STA_NETWORK, 13,
                    p -> p.writeString(passphrase))));
        }
        reply = call(network, STA_NETWORK, 35, null);
        print("network getSsid " + status(reply) + " \"" + text(reply.readInt8Vector()) + "\"");
        reply = call(network, STA_NETWORK, 36, null);
        print("network getBssid " + status(reply) + " " + mac(reply));
        reply = call(network, STA_NETWORK, 43, null);
        print("network getPskPassphrase " + status(reply) + " \"" + reply.readString() + "\"");
        reply = call(sta, IFACE, 6, null);
        print("sta listNetworks " + status(reply) + " " + reply.readInt32Vector());
        for (int id : new int[] {0, 7}) {
            reply = call(sta, IFACE, 5, p -> p.writeInt32(id));
            status = status(reply);
            print("sta getNetwork(" + id + ") " + status + " network=" + (reply.readStrongBinder() != null));
        }
        print("network select " + status(call(network, STA_NETWORK, 66, null)));
        print("sta disconnect " + status(call(sta, STA_IFACE, 17, null)));
        print("sta removeNetwork(0) " + status(call(sta, IFACE, 4, p -> p.writeInt32(0))));
    }

    /** The IBase calls Android makes on a service it gets. */
    private static void base(IHwBinder binder, String name) throws RemoteException {
        print(name + " interfaceDescriptor=" + call(binder, HidlTransport.BASE, 256136003, null).readString());
        print(name + " interfaceChain=" + call(binder, HidlTransport.BASE, 256067662, null).readStringVector());
        HwParcel reply = call(binder, HidlTransport.BASE, 256398152, null);
        HwBlob vector = reply.readBuffer(16);
        int count = vector.getInt32(8);
        reply.readEmbeddedBuffer(count * 32L, vector.handle(), 0, true);
        print(name + " getHashChain=" + count + " hashes");
        HwBlob info = call(binder, HidlTransport.BASE, 257049926, null).readBuffer(24);
        print(name + " getDebugInfo pid=" + info.getInt32(0) + " ptr=" + info.getInt64(8)
                + " arch=" + info.getInt32(16));
        call(binder, HidlTransport.BASE, 256921159, null);
        print(name + " ping ok");
    }

    /** One two-way call: the token, the arguments, then the reply with its transport status read. */
    public static HwParcel call(IHwBinder binder, String token, int code, Consumer<HwParcel> args)
            throws RemoteException {
        HwParcel request = new HwParcel();
        request.writeInterfaceToken(token);
        if (args != null) args.accept(request);
        HwParcel reply = new HwParcel();
        binder.transact(code, request, reply, 0);
        reply.verifySuccess();
        request.releaseTemporaryStorage();
        return reply;
    }

    /** SupplicantStatus: int32 code at 0, hidl_string debug message at 8, 24 bytes. */
    public static String status(HwParcel reply) {
        HwBlob blob = reply.readBuffer(24);
        int code = blob.getInt32(0);
        String message = blob.getString(8);
        reply.readEmbeddedBuffer(message.getBytes(StandardCharsets.UTF_8).length + 1, blob.handle(), 8, false);
        return "status=" + code + (message.isEmpty() ? "" : " \"" + message + "\"");
    }

    /** vec<IfaceInfo>: each element is an int32 type at 0 and a hidl_string name at 8, 24 bytes. */
    public static String ifaceInfos(HwParcel reply) {
        HwBlob vector = reply.readBuffer(16);
        int count = vector.getInt32(8);
        HwBlob elements = reply.readEmbeddedBuffer(count * 24L, vector.handle(), 0, true);
        ArrayList<String> infos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String name = elements.getString(i * 24L + 8);
            reply.readEmbeddedBuffer(name.getBytes(StandardCharsets.UTF_8).length + 1,
                    elements.handle(), i * 24L + 8, false);
            infos.add((elements.getInt32(i * 24L) == 0 ? "STA " : "P2P ") + name);
        }
        return infos.toString();
    }

    private static void print(String line) {
        System.out.println("HIDL_CLIENT " + line);
    }

    private static HwBlob bytes(byte[] value) {
        HwBlob blob = new HwBlob(value.length);
        blob.putInt8Array(0, value);
        return blob;
    }

    private static ArrayList<Byte> list(byte[] value) {
        ArrayList<Byte> list = new ArrayList<>();
        for (byte b : value) list.add(b);
        return list;
    }

    private static String text(ArrayList<Byte> value) {
        byte[] bytes = new byte[value.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = value.get(i);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] mac(String text) {
        String[] parts = text.split(":");
        if (parts.length != 6) throw new IllegalArgumentException("BSSID " + text);
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(parts[i], 16);
        return mac;
    }

    private static String mac(HwParcel parcel) {
        byte[] mac = new byte[6];
        parcel.readBuffer(6).copyToInt8Array(0, mac, 6);
        return mac(mac);
    }

    static String mac(byte[] mac) {
        StringBuilder text = new StringBuilder();
        for (byte b : mac) text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b));
        return text.toString();
    }

    /** The framework's ISupplicantStaIfaceCallback: prints each callback it gets. */
    static final class Callback extends LocalHwBinder {
        @Override
        public void onTransact(int code, HwParcel data, HwParcel reply, int flags) {
            data.enforceInterface(STA_CALLBACK);
            switch (code) {
                case 1:
                    print("callback onNetworkAdded id=" + data.readInt32());
                    break;
                case 2:
                    print("callback onNetworkRemoved id=" + data.readInt32());
                    break;
                case 3:
                    int state = data.readInt32();
                    print("callback onStateChanged state=" + state + (state == 9 ? " COMPLETED" : state == 0 ? " DISCONNECTED" : "")
                            + " bssid=" + mac(data) + " id=" + data.readInt32()
                            + " ssid=\"" + text(data.readInt8Vector()) + "\"");
                    break;
                case 8:
                    print("callback onDisconnected bssid=" + mac(data) + " locallyGenerated="
                            + data.readBool() + " reason=" + data.readInt32());
                    break;
                // Only four callback codes are decoded. Any other code is only printed and gets
                // nothing written to its reply, unlike a HIDL-generated callback stub, which also
                // answers the IBase calls such as interfaceChain.
                default:
                    print("callback code=" + code);
                    break;
            }
        }
    }

    /** A binder of the framework's own process, as HIDL's generated stubs are: local, never dying. */
    public abstract static class LocalHwBinder extends HwBinder {
        /**
         * Returns null for every descriptor, whereas a HIDL-generated Java stub returns itself
         * when asked for its own interface name.
         */
        @Override
        public IHwInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        public boolean linkToDeath(DeathRecipient recipient, long cookie) {
            return true;
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient) {
            return true;
        }
    }
}
