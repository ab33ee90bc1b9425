package com.velrinor.andvm.stubs;

import android.os.ServiceManager;

/** Host of {@code andvm clipboard}: registers the clipboard stand-in, then runs ClipboardAgent. */
public final class ClipboardHost {
    private ClipboardHost() {}

    public static void run(String[] args) throws Exception {
        ServiceManager.addService("clipboard", new ClipboardService().asBinder());
        Programs.main("com.velrinor.andvm.clipboard.ClipboardAgent", args);
    }
}
