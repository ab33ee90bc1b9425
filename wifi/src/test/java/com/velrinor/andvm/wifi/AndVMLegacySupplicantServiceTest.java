/*
 * Runs the HIDL 1.0 supplicant through its main entry point, then exchanges parcels with the
 * registered binder through LegacySupplicantHost.call and checks each reply field at fixed blob
 * offsets. start sets the SDK property before main, and staIface obtains the wlan0 STA interface.
 * The other tests build on these two helpers. AndVMLegacySupplicantState is static, so its
 * connection flag carries across tests; the first test ends by setting it back to disconnected.
 * The exit test traps System.exit with a SecurityManager and checks the failure log for the
 * rejection message.
 */
package com.velrinor.andvm.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.HwBinder;
import android.os.HwBlob;
import android.os.HwParcel;
import android.os.IHwBinder;

import com.velrinor.andvm.stubs.HidlTransport;
import com.velrinor.andvm.stubs.LegacySupplicantHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** The HIDL 1.0 supplicant through main and the registered service, as Android's client calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HidlTransport.Binder.class, HidlTransport.Parcel.class, HidlTransport.Blob.class})
public class AndVMLegacySupplicantServiceTest {
    // Descriptor prefix that is joined with an interface name for every service lookup, call and
    // enforceInterface in this class.
    private static final String P = "android.hardware.wifi.supplicant@1.0::";

    @After
    public void restoreSdk() {
        // Clears the SDK override made by start or the exit test, so the next test starts from
        // default properties.
        ShadowSystemProperties.reset();
    }

    private static IHwBinder start() throws Exception {
        // 30 lies inside the 29-32 range that main accepts, as the exit test shows by failing with
        // 33; the property must be set before main reads it.
        ShadowSystemProperties.override("ro.build.version.sdk", "30");
        AndVMLegacySupplicantService.main(new String[0]);
        return HwBinder.getService(P + "ISupplicant", "default");
    }

    // Calls ISupplicant method 1 with a 24-byte info blob: the type int at offset 0 is left as 0,
    // and the name "wlan0" goes at offset 8. The reply carries a status blob first, then the
    // interface binder.
    private static IHwBinder staIface(IHwBinder supplicant) throws Exception {
        HwParcel reply = LegacySupplicantHost.call(supplicant, P + "ISupplicant", 1, p -> {
            HwBlob info = new HwBlob(24);
            info.putString(8, "wlan0");
            p.writeBuffer(info);
        });
        // Skips the 24-byte status blob (code at 0, message at 8) to reach the binder.
        reply.readBuffer(24);
        return reply.readStrongBinder();
    }

    @Test
    public void addSelectAndCompletedCallbackThroughMain() throws Exception {
        IHwBinder sta = staIface(start());
        List<String> callbacks = new ArrayList<>();
        // Method 14 registers the recording callback before any network exists, so it also sees
        // the "added" event.
        LegacySupplicantHost.call(sta, P + "ISupplicantStaIface", 14,
                p -> p.writeStrongBinder(new Callback(callbacks)));
        // ISupplicantIface method 3 returns a status and then the new network's binder; method 5
        // on that binder sets the SSID as an int8 vector.
        HwParcel reply = LegacySupplicantHost.call(sta, P + "ISupplicantIface", 3, null);
        assertEquals("status=0", LegacySupplicantHost.status(reply));
        IHwBinder network = reply.readStrongBinder();
        ArrayList<Byte> ssid = new ArrayList<>();
        for (byte b : "Test Net".getBytes(StandardCharsets.UTF_8)) ssid.add(b);
        LegacySupplicantHost.call(network, P + "ISupplicantStaNetwork", 5, p -> p.writeInt8Vector(ssid));

        // Method 66 on the network gives connected, four signal values, and callbacks for network
        // id 0 and state 9 carrying the SSID.
        reply = LegacySupplicantHost.call(network, P + "ISupplicantStaNetwork", 66, null);

        assertEquals("status=0", LegacySupplicantHost.status(reply));
        assertEquals(List.of("added 0", "state 9 id 0 ssid Test Net"), callbacks);
        assertTrue(AndVMLegacySupplicantState.connected());
        assertEquals(4, AndVMSupplicantService.signalPoll().length);
        // ISupplicantIface method 4 with id 0 clears the connection, leaving the shared state
        // disconnected for later tests.
        LegacySupplicantHost.call(sta, P + "ISupplicantIface", 4, p -> p.writeInt32(0));
        assertFalse(AndVMLegacySupplicantState.connected());
    }

    @Test
    public void statusAndIfaceInfoVectorReadBackFromTheirBlobs() throws Exception {
        IHwBinder supplicant = start();
        HwParcel reply = LegacySupplicantHost.call(supplicant, P + "ISupplicant", 2, null);
        HwBlob status = reply.readBuffer(24);
        assertEquals(0, status.getInt32(0));
        assertEquals("", status.getString(8));
        // The vector header is 16 bytes, and its element count of 1 sits at offset 8. The single
        // 24-byte element is read as embedded in that header at offset 0.
        HwBlob vector = reply.readBuffer(16);
        assertEquals(1, vector.getInt32(8));
        HwBlob info = reply.readEmbeddedBuffer(24, vector.handle(), 0, true);
        assertEquals(0, info.getInt32(0));
        assertEquals("wlan0", info.getString(8));
        // The name's 6 bytes are the five characters of "wlan0" plus a terminating NUL, embedded
        // at offset 8 of the info blob.
        assertNotNull(reply.readEmbeddedBuffer(6, info.handle(), 8, false));

        // Asking for network 7, which was never added, gives status 9, "unknown network" and a
        // null binder.
        reply = LegacySupplicantHost.call(staIface(supplicant), P + "ISupplicantIface", 5,
                p -> p.writeInt32(7));
        status = reply.readBuffer(24);
        assertEquals(9, status.getInt32(0));
        assertEquals("unknown network", status.getString(8));
        assertNull(reply.readStrongBinder());
    }

    @Test
    public void sdkOutsideTwentyNineToThirtyTwoExitsWithTheFailureLogged() throws Exception {
        ShadowSystemProperties.override("ro.build.version.sdk", "33");
        // A one-element array lets the anonymous SecurityManager record the exit code.
        int[] exit = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything so that only exit is intercepted. checkExit records
        // the code and throws, which stops System.exit from ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            AndVMLegacySupplicantService.main(new String[0]);
        } catch (SecurityException expected) {
            // System.exit, trapped.
        } finally {
            // Restored in finally so that later code can exit normally even if main throws
            // something else.
            System.setSecurityManager(previous);
        }
        assertEquals(1, exit[0]);
        assertTrue(new String(Files.readAllBytes(Paths.get(
                "/data/andvm-display/andvm-supplicant-failure.log")), StandardCharsets.UTF_8)
                .contains("requires SDK 29-32; sdk=33"));
    }

    /** The framework's STA callback, recording what arrives. */
    private static final class Callback extends LegacySupplicantHost.LocalHwBinder {
        private final List<String> received;

        Callback(List<String> received) {
            this.received = received;
        }

        @Override
        public void onTransact(int code, HwParcel data, HwParcel reply, int flags) {
            data.enforceInterface(P + "ISupplicantStaIfaceCallback");
            // Code 1 carries the added network id. Code 3 carries a state, a 6-byte buffer, the
            // network id and the SSID bytes. Any other code records nothing.
            if (code == 1) received.add("added " + data.readInt32());
            if (code != 3) return;
            int state = data.readInt32();
            data.readBuffer(6);
            int id = data.readInt32();
            StringBuilder ssid = new StringBuilder();
            // Each byte becomes one char, which matches the UTF-8 bytes written only because "Test
            // Net" is ASCII.
            for (byte b : data.readInt8Vector()) ssid.append((char) b);
            received.add("state " + state + " id " + id + " ssid " + ssid);
        }
    }
}
