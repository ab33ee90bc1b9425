/*
 * Tests AndVMWifiProvisioner. main reads a network file, saves a static-IP network into the Wi-Fi
 * service and prints a ready line. Smaller tests call parsing, SSID matching, the handoff wait,
 * readiness tracking and the connection request directly. The main test writes the fixed config
 * path, captures stdout and runs main on a daemon thread, polling output for the ready line before
 * binding the selected SSID.
 */
package com.velrinor.andvm.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.StaticIpConfiguration;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;
import android.os.ServiceManager;

import com.velrinor.andvm.stubs.ProvisionerHost;
import com.velrinor.andvm.stubs.RealTimeClock;
import com.velrinor.andvm.stubs.ServiceRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ServiceRegistry.class, RealTimeClock.class})
public class AndVMWifiProvisionerTest {
    private static final File CONFIG = new File("/data/andvm-display/wifi/network.conf");
    // A complete spec: SSID, BSSID, address with prefix, gateway and two DNS lines.
    private static final String GOOD = "version=1\nssid=Lab\nbssid=02:00:00:00:00:01\n"
            + "address=10.0.2.15\nprefix=24\ngateway=10.0.2.2\ndns=10.0.2.3\ndns=10.0.2.4\n";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mainInstallsTheStaticNetworkAndBindsTheSelectedSsid() throws Exception {
        // Kept so that finally can put back a file that existed before the test, or delete the one
        // written here.
        byte[] previous = CONFIG.isFile() ? Files.readAllBytes(CONFIG.toPath()) : null;
        CONFIG.getParentFile().mkdirs();
        Files.writeString(CONFIG.toPath(), GOOD);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        Looper mainLooper = Looper.getMainLooper();
        String ready = null;
        try {
            System.setOut(new PrintStream(captured, true));
            ProvisionerHost.install();
            Thread main = new Thread(() -> AndVMWifiProvisioner.main(new String[0]));
            main.setDaemon(true);
            main.start();
            // Checks captured output every 100 ms for up to 200 rounds, about 20 seconds.
            for (int i = 0; i < 200 && ready == null; i++) {
                Thread.sleep(100);
                for (String line : captured.toString().split("\n")) {
                    if (line.contains("state=ready network_id")) ready = line;
                }
            }
            // Binding "Lab" matches the one network main saved, with nothing to update.
            assertEquals("static matched=1 updated=0",
                    AndVMWifiProvisioner.bindSelectedNetwork("Lab".getBytes(StandardCharsets.UTF_8)));
        } finally {
            System.setOut(out);
            Looper.setMainLooperForTest(mainLooper);
            if (previous != null) Files.write(CONFIG.toPath(), previous); else CONFIG.delete();
        }
        assertEquals("ANDVM_UMK_WIFI_PROVISIONER state=ready network_id=0 ssid=Lab"
                + " address=10.0.2.15/24 gateway=10.0.2.2 dns_count=2 attempts=1", ready);
        IWifiManager wifi = IWifiManager.Stub.asInterface(ServiceManager.getService("wifi"));
        List<?> saved = wifi.getConfiguredNetworks("android", null, false).getList();
        WifiConfiguration config = (WifiConfiguration) saved.get(0);
        // The SSID is stored in quotes, the form WifiConfiguration uses for text SSIDs.
        assertEquals("\"Lab\"", config.SSID);
        assertEquals("02:00:00:00:00:01", config.BSSID);
        StaticIpConfiguration ip = config.getIpConfiguration().getStaticIpConfiguration();
        assertEquals("10.0.2.15/24", ip.getIpAddress().toString());
        assertEquals("10.0.2.2", ip.getGateway().getHostAddress());
        assertEquals("[/10.0.2.3, /10.0.2.4]", ip.getDnsServers().toString());
    }

    private Object read(String content) throws Exception {
        File file = folder.newFile();
        Files.writeString(file.toPath(), content);
        // read is reached by reflection on the nested NetworkSpec class. Unwrapping
        // InvocationTargetException lets callers see the parser's own exception type and message.
        Method read = Class.forName(AndVMWifiProvisioner.class.getName() + "$NetworkSpec")
                .getDeclaredMethod("read", File.class);
        read.setAccessible(true);
        try {
            return read.invoke(null, file);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private static Object field(Object spec, String name) throws Exception {
        return spec.getClass().getDeclaredField(name).get(spec);
    }

    private String readError(String content) {
        try {
            read(content);
        } catch (Exception e) {
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        throw new AssertionError("accepted: " + content);
    }

    @Test
    public void networkSpecKeepsTheLastValueAndEveryDnsLine() throws Exception {
        // The version line is optional. A later ssid overrides the earlier one, a value keeps
        // everything after the first '=', and dns lines accumulate in order.
        Object spec = read(GOOD.replace("version=1\n", "") + "ssid=Lab=2\ndns=10.0.2.5\n");
        assertEquals("Lab=2", field(spec, "ssid"));
        // prefix is parsed to a number, so the field reads back as Integer 24.
        assertEquals(24, field(spec, "prefix"));
        assertEquals(List.of("10.0.2.3", "10.0.2.4", "10.0.2.5"), field(spec, "dnsServers"));
    }

    @Test
    public void networkSpecRejectsBadLinesVersionsKeysAndMissingValues() {
        String invalid = "IOException: Invalid network configuration line";
        // A blank line, an empty key and an empty value are each rejected as an invalid line.
        assertEquals(invalid, readError(GOOD + "\n"));
        assertEquals(invalid, readError("=x\n" + GOOD));
        assertEquals(invalid, readError(GOOD + "dns=\n"));
        assertEquals("IOException: Unsupported config version", readError("version=2\n" + GOOD));
        assertEquals("IOException: Unknown network configuration key=mtu", readError(GOOD + "mtu=1500\n"));
        String incomplete = "IOException: Incomplete synthetic Wi-Fi network configuration";
        // Without prefix, or without any dns line, the spec is incomplete. A non-numeric prefix
        // lets NumberFormatException through.
        assertEquals(incomplete, readError(GOOD.replace("prefix=24\n", "")));
        assertEquals(incomplete, readError(GOOD.replace("dns=10.0.2.3\ndns=10.0.2.4\n", "")));
        assertTrue(readError(GOOD.replace("prefix=24", "prefix=x")).startsWith("NumberFormatException"));
    }

    @Test
    public void matchesSsidComparesQuotedAsUtf8AndOtherwiseAsHex() {
        byte[] ab = {0x41, 0x42};
        // Quoted text is compared as UTF-8, and anything else as hex, so "AB" means the single
        // byte 0xAB and does not match 41 42. A lone quote is not quoted text. Two quotes around
        // nothing do not match an empty SSID, and null never matches.
        assertTrue(AndVMWifiProvisioner.matchesSsid("\"AB\"", ab));
        assertTrue(AndVMWifiProvisioner.matchesSsid("4142", ab));
        assertTrue(AndVMWifiProvisioner.matchesSsid("41FF", new byte[] {0x41, -1}));
        assertFalse(AndVMWifiProvisioner.matchesSsid("\"AB\"", new byte[] {0x41}));
        assertFalse(AndVMWifiProvisioner.matchesSsid("AB", ab));
        assertFalse(AndVMWifiProvisioner.matchesSsid("\"", new byte[] {'"'}));
        assertTrue(AndVMWifiProvisioner.matchesSsid("22", new byte[] {'"'}));
        assertFalse(AndVMWifiProvisioner.matchesSsid(null, ab));
        assertFalse(AndVMWifiProvisioner.matchesSsid("\"\"", new byte[0]));
    }

    private static String handoff(boolean[] marker, long association, long selection,
            boolean serviceReady, boolean reset, int[] pauses) {
        // The marker gives one entry per poll and repeats its last entry. Each pause bumps
        // pauses[0], counting the waits before the result.
        int[] poll = {0};
        return AndVMWifiProvisioner.waitForHandoff(
                () -> marker[Math.min(poll[0]++, marker.length - 1)],
                () -> association, () -> selection, () -> serviceReady,
                () -> pauses[0]++, reset);
    }

    @Test
    public void waitForHandoffEndsOnDesktopAssociationOrReadyService() {
        int[] pauses = {0};
        // The marker appears on the third poll, after two pauses.
        assertEquals("desktop", handoff(new boolean[] {false, false, true}, 0, 0, false, false, pauses));
        assertEquals(2, pauses[0]);
        // A marker present from the start counts only after it has gone once.
        pauses[0] = 0;
        assertEquals("desktop", handoff(new boolean[] {true, false, true}, 0, 0, false, true, pauses));
        assertEquals(2, pauses[0]);
        // Outside reset mode, association generation 1 wins even though the service is ready.
        assertEquals("association", handoff(new boolean[] {false}, 1, 0, true, false, pauses));
        // In the reset mode the selection, not the association, ends the wait.
        assertEquals("association", handoff(new boolean[] {true}, 0, 3, false, true, pauses));
        // In reset mode, association 5 is ignored; with no selection, the ready service ends the
        // wait.
        assertEquals("wifi-service-ready", handoff(new boolean[] {true}, 5, 0, true, true, pauses));
    }

    @Test
    public void readinessNeedsEnablingOrAStableDisabledServiceAfterBoot() {
        Object binder = new Object();
        // 30_000 ms is how long a steady observation must last before it counts.
        AndVMWifiProvisioner.RestartWifiServiceReadiness readiness =
                new AndVMWifiProvisioner.RestartWifiServiceReadiness(30_000L);
        // State 2 is ready on the first observation, with no waiting.
        assertTrue(readiness.observe(0, 1, binder, 2, false));
        readiness = new AndVMWifiProvisioner.RestartWifiServiceReadiness(30_000L);
        // State 1 must hold 30_000 ms. Seen first at 10_000, it is ready at 40_000 only with the
        // last argument true.
        assertFalse(readiness.observe(10_000, 1, binder, 1, true));
        assertFalse(readiness.observe(40_000, 1, binder, 1, false));
        assertTrue(readiness.observe(40_000, 1, binder, 1, true));
        // A new binder, a new system_server generation, disabling or a bad state starts again.
        assertFalse(readiness.observe(50_000, 1, new Object(), 1, true));
        // Generation 2 at 60_000 restarts the wait, so 90_000, exactly 30_000 later, is ready.
        assertFalse(readiness.observe(60_000, 2, binder, 1, true));
        assertTrue(readiness.observe(90_000, 2, binder, 1, true));
        assertFalse(readiness.observe(90_000, 2, binder, 0, true));
        // After state 0 at 90_000, 119_999 is still too early and 149_999 is ready. State 4 is not
        // ready.
        assertFalse(readiness.observe(119_999, 2, binder, 1, true));
        assertTrue(readiness.observe(149_999, 2, binder, 1, true));
        assertFalse(readiness.observe(150_000, 2, binder, 4, true));
    }

    // Records each enableNetwork call and returns accept.
    public static final class Wifi {
        final List<String> calls = new ArrayList<>();
        boolean accept = true;

        public boolean enableNetwork(int networkId, boolean connect, String packageName) {
            calls.add(networkId + " " + connect + " " + packageName);
            return accept;
        }
    }

    @Test
    public void requestNetworkConnectionConnectsOnlyWithoutAnAssociation() throws Exception {
        Wifi wifi = new Wifi();
        // With an association present, no call is made. Without one, enableNetwork runs with
        // connect true and package "android".
        AndVMWifiProvisioner.requestNetworkConnection(wifi, 4, true);
        assertEquals(List.of(), wifi.calls);
        AndVMWifiProvisioner.requestNetworkConnection(wifi, 4, false);
        assertEquals(List.of("4 true android"), wifi.calls);
        wifi.accept = false;
        try {
            // A rejected request throws with the network id in the message, and the call is still
            // recorded.
            AndVMWifiProvisioner.requestNetworkConnection(wifi, 5, false);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("connection request rejected networkId=5", e.getMessage());
        }
        assertEquals(List.of("4 true android", "5 true android"), wifi.calls);
    }
}
