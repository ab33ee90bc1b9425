/*
 * Plays the SDK 29-30 wificond client. run pins the SDK property at 30 and starts the record
 * server and the service through WificondHost.start. It then registers event callbacks, drives the
 * client interface and its scanner, and prints each answer. The finally restores the SDK value
 * read before the override.
 */
package com.velrinor.andvm.stubs;

import static com.velrinor.andvm.stubs.WificondHost.print;

import android.net.wifi.IClientInterface;
import android.net.wifi.IInterfaceEventCallback;
import android.net.wifi.IPnoScanEvent;
import android.net.wifi.IScanEvent;
import android.net.wifi.ISendMgmtFrameEvent;
import android.net.wifi.IWifiScannerImpl;
import android.net.wifi.IWificond;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;

import com.android.server.wifi.wificond.NativeScanResult;
import com.android.server.wifi.wificond.PnoSettings;
import com.android.server.wifi.wificond.SingleScanSettings;

import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;

/**
 * Host of {@code andvm legacy-wificond [--records FILE] [--uid N]}: the device is an SDK 30 one
 * ({@code ro.build.version.sdk} 30); serves FILE's scan records on wificond.sock, starts
 * AndVMLegacyWificondService as init does (system UID unless {@code --uid}), then plays the SDK
 * 29-30 wificond client against the registered "wificond" binder and prints what comes back.
 */
public final class LegacyWificondHost {
    private LegacyWificondHost() {}

    public static void run(String[] args) throws Exception {
        String sdk = SystemProperties.get("ro.build.version.sdk");
        ShadowSystemProperties.override("ro.build.version.sdk", "30");
        try (ScanRecordServer server =
                WificondHost.start(args, "com.velrinor.andvm.wifi.AndVMLegacyWificondService")) {
            IWificond wificond = IWificond.Stub.asInterface(ServiceManager.getService("wificond"));
            wificond.RegisterCallback(new IInterfaceEventCallback.Stub() {
                @Override
                public void OnClientInterfaceReady(IClientInterface network) throws RemoteException {
                    print("event client-interface-ready iface=" + network.getInterfaceName());
                }

                @Override
                public void OnClientTorndownEvent(IClientInterface network) throws RemoteException {
                    print("event client-interface-torn-down iface=" + network.getInterfaceName());
                }
            });
            IClientInterface client = wificond.createClientInterface("wlan0");
            print("client iface=" + client.getInterfaceName() + " mac="
                    + WificondHost.mac(client.getMacAddress()));
            IWifiScannerImpl scanner = client.getWifiScannerImpl();
            scanner.subscribeScanEvents(new IScanEvent.Stub() {
                @Override public void OnScanResultReady() { print("event scan-result-ready"); }
            });
            scanner.subscribePnoScanEvents(new IPnoScanEvent.Stub() {
                @Override public void OnPnoNetworkFound() { print("event pno-network-found"); }
            });
            print("scan -> " + scanner.scan(new SingleScanSettings()));
            NativeScanResult[] results = scanner.getScanResults();
            print("scan results: " + results.length);
            for (NativeScanResult r : results) {
                long[] bits = r.capability.toLongArray();
                print(WificondHost.result(r.ssid, r.bssid, r.frequency, r.signalMbm,
                        bits.length == 0 ? 0 : bits[0], r.associated, r.tsf, r.infoElement));
            }
            print("frequencies used " + Arrays.toString(WificondHost.frequenciesUsed(scanner)));
            print("start PNO -> " + scanner.startPnoScan(new PnoSettings()));
            print("signal poll " + Arrays.toString(client.signalPoll())
                    + " packet counters " + Arrays.toString(client.getPacketCounters()));
            client.SendMgmtFrame(new byte[] {(byte) 0xd0, 0}, new ISendMgmtFrameEvent.Stub() {
                @Override public void OnFailure(int reason) { print("event mgmt-frame-failure reason=" + reason); }
            }, 0);
            byte[] good = {0x02, 0x11, 0x22, 0x33, 0x44, 0x55};
            byte[] group = {0x01, 0x00, 0x5e, 0x00, 0x00, 0x01};
            print("setMacAddress " + WificondHost.mac(good) + " -> " + client.setMacAddress(good));
            print("setMacAddress " + WificondHost.mac(group) + " -> " + client.setMacAddress(group));
            print("mac now " + WificondHost.mac(client.getMacAddress()));
            print("tear down -> " + wificond.tearDownClientInterface("wlan0"));
        } finally {
            // Robolectric's own reset after the run reads the SDK level from this property.
            ShadowSystemProperties.override("ro.build.version.sdk", sdk);
        }
    }
}
