/*
 * Checks the stable-AIDL supplicant through raw binder transactions. Setup starts the real-time
 * clock, runs main to register the service, gets the wlan0 station interface with code 2 and
 * registers Callback on it with code 29. Tests then drive network binders made by code 3, reading
 * replies or the callback events recorded. call writes the target's interface token and rethrows
 * any exception carried in the reply. Events arrive asynchronously, so tests wait with
 * Callback.await before checking their order.
 */
package com.velrinor.andvm.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.ServiceSpecificException;

import com.velrinor.andvm.stubs.RealTimeClock;
import com.velrinor.andvm.stubs.ServiceRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The stable-AIDL supplicant as Android's Wi-Fi stack calls it: binder transactions with the
 * interface token and the codes the service reads, callbacks recorded as they arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceRegistry.class, RealTimeClock.class})
public class AndVMSupplicantServiceTest {
    private static final String NAME = "android.hardware.wifi.supplicant.ISupplicant/default";
    // Registered on the station interface in setup; keeps one short string per callback
    // transaction received.
    private final Callback callback = new Callback();
    private IBinder supplicant;
    private IBinder sta;

    @Before
    public void start() throws Exception {
        RealTimeClock.start();
        AndVMSupplicantService.main(new String[0]);
        supplicant = ServiceManager.getService(NAME);
        sta = call(supplicant, 2, d -> d.writeString("wlan0")).readStrongBinder();
        call(sta, 29, d -> d.writeStrongBinder(callback));
    }

    @Test
    public void associatesThroughRegisteredBinder() throws Exception {
        IBinder network = addNetwork();
        byte[] ssid = "Home 2G".getBytes(StandardCharsets.UTF_8);
        // Code 88 sets the network's SSID bytes and code 45 selects it, after which the state
        // changes arrive as callbacks.
        call(network, 88, d -> d.writeByteArray(ssid));
        call(network, 45, null);
        callback.await("state 9 id 0 Home 2G");
        // Expected order: network added, then states 5, 6 and 9 with bssid events between them.
        // State 9 is the last one and the state other tests wait for.
        assertEquals(Arrays.asList("added 0", "bssid 0", "state 5 id 0 Home 2G", "bssid 1",
                "state 6 id 0 Home 2G", "state 9 id 0 Home 2G"), callback.events);
        // Code 62 polls the signal. After two leading ints of 1 and one ignored int, the next five
        // values are compared in order.
        Parcel poll = call(sta, 62, null);
        assertEquals(1, poll.readInt());
        assertEquals(1, poll.readInt());
        poll.readInt();
        assertArrayEquals(new int[]{-1, -45, 286, 286, 2437},
                new int[]{poll.readInt(), poll.readInt(), poll.readInt(), poll.readInt(), poll.readInt()});
    }

    @Test
    public void removeInterfaceReadsTheListedLayout() throws Exception {
        // Adds p2p0 so that the listing from code 8 holds two entries.
        call(supplicant, 1, d -> d.writeString("p2p0"));
        Parcel listed = call(supplicant, 8, null);
        assertEquals(2, listed.readInt());
        // Each listed entry is a non-null marker int followed by a size int that counts from
        // itself. Jumping to start + 4 + size lands on the next entry. For example, an entry at
        // offset 4 with size 40 ends at offset 48.
        int sta = listed.dataPosition();
        listed.readInt();
        listed.setDataPosition(sta + 4 + listed.readInt());
        int p2p = listed.dataPosition();
        // Hands the p2p0 entry to code 10 exactly as the service listed it. After removal, code 4
        // finds no p2p0.
        call(supplicant, 10, d -> d.appendFrom(listed, p2p, listed.dataSize() - p2p));
        assertNull(call(supplicant, 4, d -> d.writeString("p2p0")).readStrongBinder());

        // A declared size below the type and name is refused; a larger one skips trailing fields.
        assertServiceError(2, () -> call(supplicant, 10, d -> ifaceInfo(d, 8, 0, "wlan0", 0)));
        assertServiceError(4, () -> call(supplicant, 10, d -> ifaceInfo(d, 0, 0, "wlan1", 0)));
        // One trailing int adds 4 bytes to the declared size. The service skips it and still
        // removes wlan0, so code 5 then returns null.
        call(supplicant, 10, d -> ifaceInfo(d, 0, 0, "wlan0", 1));
        assertNull(call(supplicant, 5, d -> d.writeString("wlan0")).readStrongBinder());
    }

    @Test
    public void networkIdsAreNotReusedUntilTheInterfaceIsReset() throws Exception {
        addNetwork();
        addNetwork();
        // Code 35 removes id 1. The next add gets 2 rather than reusing 1, and code 26 lists 0 and
        // 2.
        call(sta, 35, d -> d.writeInt(1));
        assertEquals(2, id(addNetwork()));
        assertArrayEquals(new int[]{0, 2}, call(sta, 26, null).createIntArray());

        // Removing and then re-adding wlan0 empties the network list and restarts numbering at 0.
        call(supplicant, 10, d -> ifaceInfo(d, 0, 0, "wlan0", 0));
        call(supplicant, 2, d -> d.writeString("wlan0"));
        assertEquals(0, call(sta, 26, null).createIntArray().length);
        assertEquals(0, id(addNetwork()));
    }

    @Test
    public void newSelectionCancelsTheOwedDisconnect() throws Exception {
        IBinder first = addNetwork();
        call(first, 45, null);
        callback.await("state 9 id 0 AndVM");
        // Removal reports "removed 0" at once, but the disconnect comes at least a second after
        // the removal call.
        long removed = System.currentTimeMillis();
        call(sta, 35, d -> d.writeInt(0));
        assertTrue(callback.events.contains("removed 0"));
        callback.await("disconnected");
        assertTrue(System.currentTimeMillis() - removed >= 1000);

        IBinder second = addNetwork();
        call(second, 45, null);
        callback.await("state 9 id 1 AndVM");
        // Removing connected network 1 owes a disconnect. Selecting network 2 before that
        // disconnect fires must cancel it.
        call(sta, 35, d -> d.writeInt(1));
        IBinder third = addNetwork();
        call(third, 45, null);
        callback.await("state 9 id 2 AndVM");
        // 1300 ms outlasts the one-second delay, so the only "disconnected" counted is the one
        // owed for network 0.
        Thread.sleep(1300);
        assertEquals(1, callback.events.stream().filter("disconnected"::equals).count());
    }

    @Test
    public void signalPollFallsBackToTheLegacyState() throws Exception {
        // The legacy state is static, so it is set here and reset to false in finally for later
        // tests.
        AndVMLegacySupplicantState.publish(false);
        assertArrayEquals(new int[0], AndVMSupplicantService.signalPoll());
        AndVMLegacySupplicantState.publish(true);
        try {
            assertArrayEquals(new int[]{-45, 286, 2437, 286}, AndVMSupplicantService.signalPoll());
            IBinder network = addNetwork();
            byte[] ssid = "AndVM Virtual 5G".getBytes(StandardCharsets.UTF_8);
            call(network, 88, d -> d.writeByteArray(ssid));
            call(network, 45, null);
            callback.await("state 9 id 0 AndVM Virtual 5G");
            // After associating with this SSID, only the third value changes, from 2437 to 5180.
            assertArrayEquals(new int[]{-45, 286, 5180, 286}, AndVMSupplicantService.signalPoll());
        } finally {
            AndVMLegacySupplicantState.publish(false);
        }
    }

    private IBinder addNetwork() throws RemoteException {
        return call(sta, 3, null).readStrongBinder();
    }

    private static int id(IBinder network) throws RemoteException {
        return call(network, 25, null).readInt();
    }

    /** IfaceInfo as a stable parcelable; size 0 means the true size, extra adds trailing ints. */
    private static void ifaceInfo(Parcel data, int size, int type, String name, int extra) {
        data.writeInt(1);
        int start = data.dataPosition();
        data.writeInt(0);
        data.writeInt(type);
        data.writeString(name);
        for (int i = 0; i < extra; i++) data.writeInt(7);
        int end = data.dataPosition();
        data.setDataPosition(start);
        data.writeInt(size == 0 ? end - start : size);
        data.setDataPosition(end);
    }

    private static Parcel call(IBinder target, int code, Consumer<Parcel> arguments)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(target.getInterfaceDescriptor());
        if (arguments != null) arguments.accept(data);
        target.transact(code, data, reply, 0);
        // Rethrows an exception the service reported, such as ServiceSpecificException, and leaves
        // the parcel at the first result value.
        reply.readException();
        return reply;
    }

    private interface Call {
        void run() throws Exception;
    }

    // Any exception other than ServiceSpecificException propagates out of this check.
    private static void assertServiceError(int code, Call call) throws Exception {
        try {
            call.run();
            fail("expected service error " + code);
        } catch (ServiceSpecificException e) {
            assertEquals(code, e.errorCode);
        }
    }

    /** ISupplicantStaIfaceCallback: each one-way call as a short event. */
    private static final class Callback extends Binder {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("android.hardware.wifi.supplicant.ISupplicantStaIfaceCallback");
            // Unknown codes are kept as "code n" with the raw code, so unexpected callbacks show
            // up in await's failure message.
            switch (code - FIRST_CALL_TRANSACTION) {
                case 5: events.add("bssid " + data.readByte()); break;
                case 6: events.add("disconnected"); break;
                case 19: events.add("added " + data.readInt()); break;
                case 21: events.add("removed " + data.readInt()); break;
                case 23: {
                    int state = data.readInt();
                    // Skips the byte array ahead of the network id; the SSID follows the id.
                    data.createByteArray();
                    events.add("state " + state + " id " + data.readInt() + " "
                            + new String(data.createByteArray(), StandardCharsets.UTF_8));
                    break;
                }
                default: events.add("code " + code);
            }
            return true;
        }

        void await(String event) throws InterruptedException {
            // Polls every 10 ms for up to 500 tries, about five seconds.
            for (int i = 0; i < 500 && !events.contains(event); i++) Thread.sleep(10);
            assertTrue("no callback " + event + " in " + events, events.contains(event));
        }
    }
}
