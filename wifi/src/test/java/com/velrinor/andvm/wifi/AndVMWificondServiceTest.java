/*
 * Starts the modern and legacy wificond services through their main methods, fetches the binders
 * they register as "wifinl80211" and "wificond", and checks that a scan turns ScanRecordServer
 * records into native scan results. The AKM suite in the RSN element depends on the SDK property.
 * Also checks that both services replace bad interface names with wlan0, and that
 * providerClassName picks the service class by which platform types a class loader can see.
 */
package com.velrinor.andvm.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.wifi.nl80211.IClientInterface;
import android.net.wifi.nl80211.IWifiScannerImpl;
import android.net.wifi.nl80211.IWificond;
import android.net.wifi.nl80211.NativeScanResult;
import android.net.wifi.nl80211.SingleScanSettings;
import android.os.ServiceManager;

import com.android.server.wifi.wificond.PnoSettings;
import com.velrinor.andvm.stubs.ScanRecordServer;
import com.velrinor.andvm.stubs.ServiceRegistry;
import com.velrinor.andvm.stubs.UnixLocalSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Both wificond services through their main and the binder they register. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceRegistry.class, UnixLocalSocket.class})
public class AndVMWificondServiceTest {
    // Both records are expected back in this order: an open network at 2437 MHz, then a security-2
    // network at 5180 MHz.
    private static final List<String> RECORDS = List.of(
            "Open Net 02:00:00:00:00:01 2437 -4500 0 1",
            "Sae Net 02:00:00:00:00:02 5180 -5000 2 0");

    @Test
    public void modernServiceScansTheServedRecords() throws Exception {
        ShadowProcess.setUid(1000);
        AndVMWificondService.main(new String[0]);
        IWificond wificond = IWificond.Stub.asInterface(ServiceManager.getService("wifinl80211"));
        IClientInterface client = wificond.createClientInterface("wlan0");
        IWifiScannerImpl scanner = client.getWifiScannerImpl();
        AtomicInteger ready = new AtomicInteger();
        // Subscribing before scan() ensures the single ready callback is counted.
        scanner.subscribeScanEvents(new android.net.wifi.nl80211.IScanEvent.Stub() {
            @Override public void OnScanResultReady() { ready.incrementAndGet(); }
            @Override public void OnScanFailed() {}
            @Override public void OnScanRequestFailed(int code) {}
        });
        NativeScanResult[] results;
        // The record server only lives for the scan and the first read; try-with-resources closes
        // it afterwards.
        try (ScanRecordServer server = ScanRecordServer.start(RECORDS)) {
            scanner.scan(new SingleScanSettings());
            results = scanner.getScanResults();
        }
        assertEquals(1, ready.get());
        assertEquals(2, results.length);
        assertEquals("Open Net", new String(results[0].ssid));
        assertEquals(0x1, results[0].capability);
        assertEquals(true, results[0].associated);
        assertEquals(5180, results[1].frequency);
        assertEquals(0x11, results[1].capability);
        // SAE stays SAE on SDK 35: the RSN element's AKM suite is 8.
        byte[] ie = results[1].infoElement;
        assertEquals(8, ie[ie.length - 3]);
        // A second read, with no new scan and the server closed, returns an empty array.
        assertEquals(0, scanner.getScanResults().length);
    }

    @Test
    public void legacyServiceScansTheServedRecords() throws Exception {
        ShadowProcess.setUid(1000);
        // SDK 30 is set before main runs, and the finally block puts 35 back for the other tests.
        ShadowSystemProperties.override("ro.build.version.sdk", "30");
        // Unlike the modern test, the record server is already up when main runs.
        try (ScanRecordServer server = ScanRecordServer.start(RECORDS)) {
            AndVMLegacyWificondService.main(new String[0]);
            android.net.wifi.IWificond wificond = android.net.wifi.IWificond.Stub.asInterface(
                    ServiceManager.getService("wificond"));
            android.net.wifi.IWifiScannerImpl scanner =
                    wificond.createClientInterface("wlan0").getWifiScannerImpl();
            AtomicInteger found = new AtomicInteger();
            scanner.subscribePnoScanEvents(new android.net.wifi.IPnoScanEvent.Stub() {
                @Override public void OnPnoNetworkFound() { found.incrementAndGet(); }
            });
            // A PNO scan reports a found network exactly once to the subscribed listener.
            scanner.startPnoScan(new PnoSettings());
            com.android.server.wifi.wificond.NativeScanResult[] results = scanner.getScanResults();
            assertEquals(1, found.get());
            assertEquals(2, results.length);
            // The legacy result holds its capability as a bit set, so it is compared as a long
            // array.
            assertArrayEquals(new long[] {0x11}, results[1].capability.toLongArray());
            // Below SDK 33 SAE is offered as WPA2-PSK: AKM suite 2.
            byte[] ie = results[1].infoElement;
            assertEquals(2, ie[ie.length - 3]);
        } finally {
            ShadowSystemProperties.override("ro.build.version.sdk", "35");
        }
    }

    @Test
    public void interfaceNamesOutsideTheRuleBecomeWlan0() throws Exception {
        AndVMModernWificondService modern = new AndVMModernWificondService();
        AndVMLegacyWificondService legacy = new AndVMLegacyWificondService();
        // Letters, digits, underscore and hyphen are kept. A space, an empty or null name, 17
        // characters or a dot each give wlan0.
        String[][] cases = {{"wlan1", "wlan1"}, {"wlan_1-x", "wlan_1-x"}, {"wlan 1", "wlan0"},
                {"", "wlan0"}, {null, "wlan0"}, {"abcdefghijklmnopq", "wlan0"}, {"w.1", "wlan0"}};
        for (String[] c : cases) {
            assertEquals(c[1], modern.createClientInterface(c[0]).getInterfaceName());
            assertEquals(c[1], legacy.createClientInterface(c[0]).getInterfaceName());
        }
    }

    @Test
    public void providerFollowsThePlatformsWificondTypes() {
        // The test's loader sees the modern nl80211 types. A loader with a null parent delegates
        // only to the bootstrap loader, which lacks them, so the legacy class is chosen.
        assertEquals("com.velrinor.andvm.wifi.AndVMModernWificondService",
                AndVMWificondService.providerClassName(getClass().getClassLoader()));
        assertEquals("com.velrinor.andvm.wifi.AndVMLegacyWificondService",
                AndVMWificondService.providerClassName(new ClassLoader(null) {}));
    }
}
