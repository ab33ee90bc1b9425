package com.velrinor.andvm.stubs;

import android.net.wifi.nl80211.IApInterface;
import android.net.wifi.nl80211.IClientInterface;
import android.net.wifi.nl80211.IInterfaceEventCallback;
import android.net.wifi.nl80211.IPnoScanEvent;
import android.net.wifi.nl80211.IScanEvent;
import android.net.wifi.nl80211.ISendMgmtFrameEvent;
import android.net.wifi.nl80211.IWifiScannerImpl;
import android.net.wifi.nl80211.IWificond;
import android.net.wifi.nl80211.IWificondEventCallback;
import android.net.wifi.nl80211.NativeScanResult;
import android.net.wifi.nl80211.PnoSettings;
import android.net.wifi.nl80211.SingleScanSettings;
import android.os.ServiceManager;

import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Host of {@code andvm wificond [--records FILE] [--uid N]}: serves FILE's scan records on
 * wificond.sock ({@link ScanRecordServer}; no server without it), starts AndVMWificondService as
 * init does (system UID 1000 unless {@code --uid}), then plays Android's wificond client against
 * the registered "wifinl80211" binder and prints what comes back.
 */
public final class WificondHost {
    private WificondHost() {}

    public static void run(String[] args) throws Exception {
        try (ScanRecordServer server = start(args, "com.velrinor.andvm.wifi.AndVMWificondService")) {
            IWificond wificond = IWificond.Stub.asInterface(ServiceManager.getService("wifinl80211"));
            wificond.RegisterCallback(new IInterfaceEventCallback.Stub() {
                @Override
                public void OnClientInterfaceReady(IClientInterface network) throws android.os.RemoteException {
                    print("event client-interface-ready iface=" + network.getInterfaceName());
                }

                @Override
                public void OnClientTorndownEvent(IClientInterface network) throws android.os.RemoteException {
                    print("event client-interface-torn-down iface=" + network.getInterfaceName());
                }

                @Override public void OnApInterfaceReady(IApInterface network) { print("event ap-interface-ready"); }
                @Override public void OnApTorndownEvent(IApInterface network) { print("event ap-interface-torn-down"); }
            });
            wificond.registerWificondEventCallback(new IWificondEventCallback.Stub() {
                @Override
                public void OnRegDomainChanged(String countryCode) {
                    print("event reg-domain-changed country=" + countryCode);
                }
            });
            IClientInterface client = wificond.createClientInterface("wlan0");
            print("client iface=" + client.getInterfaceName() + " mac=" + mac(client.getMacAddress()));
            IWifiScannerImpl scanner = client.getWifiScannerImpl();
            scanner.subscribeScanEvents(new IScanEvent.Stub() {
                @Override public void OnScanResultReady() { print("event scan-result-ready"); }
                @Override public void OnScanFailed() { print("event scan-failed"); }
                @Override public void OnScanRequestFailed(int code) { print("event scan-request-failed " + code); }
            });
            scanner.subscribePnoScanEvents(new IPnoScanEvent.Stub() {
                @Override public void OnPnoNetworkFound() { print("event pno-network-found"); }
                @Override public void OnPnoScanFailed() { print("event pno-scan-failed"); }
            });
            print("scan -> " + scanner.scan(new SingleScanSettings()));
            NativeScanResult[] results = scanner.getScanResults();
            print("scan results: " + results.length);
            for (NativeScanResult r : results) {
                print(result(r.ssid, r.bssid, r.frequency, r.signalMbm, r.capability, r.associated, r.tsf,
                        r.infoElement));
            }
            print("frequencies used " + Arrays.toString(frequenciesUsed(scanner)));
            print("start PNO -> " + scanner.startPnoScan(new PnoSettings()));
            print("signal poll " + Arrays.toString(client.signalPoll())
                    + " packet counters " + Arrays.toString(client.getPacketCounters()));
            client.SendMgmtFrame(new byte[] {(byte) 0xd0, 0}, new ISendMgmtFrameEvent.Stub() {
                @Override public void OnAck(int elapsedMillis) { print("event mgmt-frame-ack " + elapsedMillis); }
                @Override public void OnFailure(int reason) { print("event mgmt-frame-failure reason=" + reason); }
            }, 0);
            print("tear down -> " + wificond.tearDownClientInterface("wlan0"));
            ProvisionerHost.embedded();
        }
    }

    /**
     * Serves --records FILE if given, sets the UID (--uid N, else system) and runs the service's
     * main; a service that fails to start exits the process itself.
     */
    static ScanRecordServer start(String[] args, String serviceClass) throws Exception {
        Path records = null;
        int uid = 1000;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--records") && i + 1 < args.length) {
                records = Path.of(args[++i]);
            } else if (args[i].equals("--uid") && i + 1 < args.length) {
                uid = Integer.parseInt(args[++i]);
            } else {
                throw new IllegalArgumentException("usage: [--records FILE] [--uid N], not " + args[i]);
            }
        }
        ScanRecordServer server = records == null ? null : ScanRecordServer.start(records);
        ShadowProcess.setUid(uid);
        ProvisionerHost.install();
        Programs.main(serviceClass, new String[0]);
        return server;
    }

    /** getFrequenciesUsedForScanning is no AIDL method: the framework reads it off the local object. */
    static int[] frequenciesUsed(Object scanner) throws Exception {
        Method method = scanner.getClass().getMethod("getFrequenciesUsedForScanning");
        method.setAccessible(true);
        return (int[]) method.invoke(scanner);
    }

    static String result(byte[] ssid, byte[] bssid, int frequency, int signalMbm, long capability,
            boolean associated, long tsf, byte[] elements) {
        StringBuilder text = new StringBuilder("  ssid=\"")
                .append(new String(ssid, java.nio.charset.StandardCharsets.UTF_8))
                .append("\" bssid=").append(mac(bssid)).append(" freq=").append(frequency)
                .append(" signal=").append(signalMbm).append("mBm capability=0x")
                .append(Long.toHexString(capability))
                .append((capability & 1) != 0 ? " ESS" : "").append((capability & 0x10) != 0 ? " PRIVACY" : "")
                .append(" associated=").append(associated).append(" tsf=").append(tsf).append("\n    ie");
        for (int at = 0; at + 1 < elements.length; at += 2 + (elements[at + 1] & 0xff)) {
            text.append(" [").append(elements[at] == 3 ? "DS " : elements[at] == 48 ? "RSN " : "");
            for (int i = at; i < Math.min(elements.length, at + 2 + (elements[at + 1] & 0xff)); i++) {
                text.append(String.format("%02x", elements[i]));
            }
            text.append(']');
        }
        return text.toString();
    }

    static String mac(byte[] address) {
        StringBuilder text = new StringBuilder();
        for (byte value : address) text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", value));
        return text.toString();
    }

    static void print(String message) {
        System.out.println("CLIENT " + message);
    }
}
