package com.velrinor.andvm.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command, {@code stubs/andvm PROGRAM [ARGS...]}: runs PROGRAM's own start class
 * inside Robolectric (SDK 35) from a plain java process, with the stand-ins it needs, and exits
 * with the program's status. Stdin and stdout are the program's own.
 */
public final class AndVM {
    private AndVM() {}

    public static void main(String[] args) {
        if (args.length == 0 || !AndVMHost.PROGRAMS.containsKey(args[0])) {
            System.err.println("usage: stubs/andvm PROGRAM [ARGS...]; PROGRAM is one of "
                    + AndVMHost.PROGRAMS.keySet());
            System.exit(2);
        }
        // Robolectric reloads every class in its sandbox, so the request crosses as properties.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty(AndVMHost.PROGRAM, args[0]);
        // The device probe decodes, rotates and encodes pictures: Robolectric's native graphics.
        if (args[0].equals("device-probe")) System.setProperty("robolectric.graphicsMode", "NATIVE");
        StringBuilder rest = new StringBuilder();
        for (int i = 1; i < args.length; i++) rest.append(i > 1 ? "\0" : "").append(args[i]);
        System.setProperty(AndVMHost.ARGS, rest.toString());
        Result result = new JUnitCore().run(AndVMHost.class);
        for (Failure failure : result.getFailures()) {
            Throwable cause = failure.getException();
            if (cause != null) cause.printStackTrace();
        }
        // Robolectric leaves threads behind: the program's status ends the process.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
