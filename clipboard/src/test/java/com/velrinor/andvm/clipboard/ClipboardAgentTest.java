package com.velrinor.andvm.clipboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ClipData;
import android.os.ServiceManager;

import com.velrinor.andvm.stubs.ClipboardService;
import com.velrinor.andvm.stubs.RealTimeClock;
import com.velrinor.andvm.stubs.ServiceRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * The clipboard job through ClipboardAgent.main, as `stubs/andvm clipboard` joins it. The clock
 * stays still here, so the agent's watchdog never ends the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceRegistry.class, RealTimeClock.class})
public class ClipboardAgentTest {
    private final ClipboardService clipboard = new ClipboardService();
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @Before
    public void register() {
        ServiceManager.addService("clipboard", clipboard.asBinder());
        System.setOut(new PrintStream(output));
    }

    @After
    public void restore() {
        System.setIn(stdin);
        System.setOut(stdout);
    }

    @Test
    public void setsReadsReplacesAndQuits() throws Exception {
        byte[] hello = "héllo wörld".getBytes(StandardCharsets.UTF_8);
        run(frame(hello), length(-1), frame("second".getBytes(StandardCharsets.UTF_8)),
                length(-3), frame("after quit".getBytes(StandardCharsets.UTF_8)));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(frame(hello));
        expected.write(frame(hello));
        expected.write(frame("second".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(expected.toByteArray(), output.toByteArray());
        ClipData clip = clipboard.getPrimaryClip(null, null, 0, 0);
        assertEquals("second", clip.getItemAt(0).getText().toString());
    }

    @Test
    public void emptyClipReadsAsMinusOne() throws Exception {
        run(length(-1));
        assertArrayEquals(length(-1), output.toByteArray());
    }

    @Test
    public void badLengthsEndTheSession() throws Exception {
        run(length(70_000), frame("never".getBytes(StandardCharsets.UTF_8)));
        run(length(-2), frame("never".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, output.size());
        assertEquals(null, clipboard.getPrimaryClip(null, null, 0, 0));
    }

    @Test
    public void malformedUtf8EndsMain() {
        assertThrows(CharacterCodingException.class,
                () -> run(frame(new byte[] {(byte) 0xc3, (byte) 0x28})));
        assertEquals(0, output.size());
    }

    private void run(byte[]... frames) throws Exception {
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        for (byte[] frame : frames) input.write(frame);
        System.setIn(new ByteArrayInputStream(input.toByteArray()));
        ClipboardAgent.main(new String[0]);
    }

    private static byte[] length(int length) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(length);
        return bytes.toByteArray();
    }

    private static byte[] frame(byte[] payload) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(length(payload.length));
        bytes.write(payload);
        return bytes.toByteArray();
    }
}
