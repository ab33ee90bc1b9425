/*
 * Bridges standard input and output to the system clipboard service, reached by reflection through
 * ServiceManager and IClipboard. main picks supported getPrimaryClip and setPrimaryClip overloads
 * with find, then loops: each request is a big-endian length, optionally followed by UTF-8 text to
 * set, and each accepted request is answered with the current clip text, length-prefixed, or -1.
 * arguments fills the overloads' extra parameters. A daemon thread exits the process once the
 * shared ClipboardDeadline expires.
 */
package com.velrinor.andvm.clipboard;

import android.content.ClipData;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Directly drives the clipboard service obtained from ServiceManager.
 */
public final class ClipboardAgent {
    private static final int MAX_BYTES = 64 * 1024;
    /**
     * Starts with the six-second request window, so startup must reach the first idle call in
     * time.
     */
    private static final ClipboardDeadline deadline =
            new ClipboardDeadline(SystemClock.elapsedRealtime());

    private ClipboardAgent() {}

    public static void main(String[] args) throws Exception {
        Thread timeout = new Thread(() -> {
            while (true) {
                SystemClock.sleep(1_000);
                // The once-per-second check exits even while main blocks in readInt, up to a
                // second after expiry.
                if (deadline.expired(SystemClock.elapsedRealtime())) System.exit(0);
            }
        }, "clipboard-idle-exit");
        timeout.setDaemon(true);
        timeout.start();

        Class<?> serviceManager = Class.forName("android.os.ServiceManager");
        IBinder binder = (IBinder) serviceManager.getMethod("getService", String.class)
                .invoke(null, "clipboard");
        if (binder == null) return;
        Object service = Class.forName("android.content.IClipboard$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
        Class<?> iClipboard = Class.forName("android.content.IClipboard");
        Method getPrimary;
        Method setPrimary;
        try {
            getPrimary = find(iClipboard, "getPrimaryClip");
            setPrimary = find(iClipboard, "setPrimaryClip");
        } catch (NoSuchMethodException unsupported) {
            System.err.println("AndVM clipboard: unsupported interface " + unsupported.getMessage());
            return;
        }

        DataInputStream in = new DataInputStream(System.in);
        DataOutputStream out = new DataOutputStream(System.out);
        try {
            while (true) {
                // Waiting for the next length gets the 30-second idle window; once the length
                // arrives, the shorter request window covers reading the payload and both binder
                // calls.
                deadline.idle(SystemClock.elapsedRealtime());
                int length = in.readInt();
                deadline.request(SystemClock.elapsedRealtime());
                // -3 quits and -1 only queries; other negatives or lengths above 65536 also end
                // the loop, with no reply.
                if (length == -3) return;
                if (length < -1 || length > MAX_BYTES) return;
                if (length >= 0) {
                    byte[] bytes = new byte[length];
                    in.readFully(bytes);
                    // The strict decoder makes malformed bytes raise CharacterCodingException
                    // instead of being replaced, so that exception leaves main rather than a
                    // damaged clip being set.
                    String text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes)).toString();
                    setPrimary.invoke(service, arguments(setPrimary,
                            ClipData.newPlainText("AndVM", text)));
                }

                ClipData clip = (ClipData) getPrimary.invoke(service, arguments(getPrimary, null));
                CharSequence text = clip != null && clip.getItemCount() > 0
                        ? clip.getItemAt(0).getText() : null;
                // The character count is only a cheap pre-filter: UTF-8 can take up to three bytes
                // per char, so 30000 such chars pass here yet encode to 90000 bytes and fail the
                // byte check below, answering -1.
                byte[] response = text != null && text.length() <= MAX_BYTES
                        ? text.toString().getBytes(StandardCharsets.UTF_8) : null;
                if (response == null || response.length > MAX_BYTES) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(response.length);
                    out.write(response);
                }
                out.flush();
            }
        } catch (EOFException ignored) {}
    }

    /**
     * Returns the first public method of that name with a known shape: setPrimaryClip must return
     * void and take ClipData first, getPrimaryClip must return ClipData, and the remaining
     * parameters must be (String,int), (String,String,int), (String,String,int,int), or, for
     * getPrimaryClip only, those four plus a trailing String.
     */
    private static Method find(Class<?> iClipboard, String name) throws NoSuchMethodException {
        for (Method method : iClipboard.getMethods()) {
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != (name.equals("setPrimaryClip") ? void.class : ClipData.class)) continue;
            Class<?>[] parameters = method.getParameterTypes();
            int start = name.equals("setPrimaryClip") ? 1 : 0;
            if (start == 1 && (parameters.length == 0 || parameters[0] != ClipData.class)) continue;
            int tail = parameters.length - start;
            boolean known = tail == 2 && parameters[start] == String.class
                    && parameters[start + 1] == int.class
                    || tail == 3 && parameters[start] == String.class
                    && parameters[start + 1] == String.class
                    && parameters[start + 2] == int.class
                    || tail == 4 && parameters[start] == String.class
                    && parameters[start + 1] == String.class
                    && parameters[start + 2] == int.class
                    && parameters[start + 3] == int.class
                    || start == 0 && tail == 5 && parameters[0] == String.class
                    && parameters[1] == String.class
                    && parameters[2] == int.class
                    && parameters[3] == int.class
                    && parameters[4] == String.class;
            if (known) return method;
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Fills arguments by position: ClipData slots get clip, int slots get 0, the first other slot
     * gets "com.android.shell" and later ones null. For setPrimaryClip(ClipData,String,String,int)
     * that gives [clip, "com.android.shell", null, 0].
     */
    private static Object[] arguments(Method method, ClipData clip) {
        Class<?>[] parameters = method.getParameterTypes();
        Object[] values = new Object[parameters.length];
        boolean seenString = false;
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == ClipData.class) {
                values[i] = clip;
            } else if (parameters[i] == int.class) {
                values[i] = 0;
            } else {
                values[i] = seenString ? null : "com.android.shell";
                seenString = true;
            }
        }
        // The five-parameter getPrimaryClip gets the current stack trace as its trailing string.
        if (method.getName().equals("getPrimaryClip") && parameters.length == 5) {
            StringBuilder callingFeature = new StringBuilder();
            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                callingFeature.append(element).append('\n');
            }
            values[4] = callingFeature.toString();
        }
        return values;
    }
}
