package com.velrinor.andvm.stubs;

import android.os.Looper;

import java.io.File;

/**
 * Host of {@code andvm provisioner}: registers the Wi-Fi service stand-in, then runs
 * AndVMWifiProvisioner, which reads /data/andvm-display/wifi/network.conf and keeps running as
 * the daemon does. {@link #embedded()} plays Android's framework around the provisioner that
 * wificond starts in its own process.
 */
public final class ProvisionerHost {
    private static final String DESKTOP_READY = "/data/andvm-display/wifi/desktop-ready";

    private ProvisionerHost() {}

    public static void run(String[] args) throws Exception {
        install();
        Exception[] failure = new Exception[1];
        Thread main = new Thread(() -> {
            try {
                Programs.main("com.velrinor.andvm.wifi.AndVMWifiProvisioner", args);
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "main");
        main.start();
        main.join();
        if (failure[0] != null) throw failure[0];
    }

    /**
     * Registers the Wi-Fi service stand-in. app_process starts a program with no main looper,
     * and the provisioner prepares its own on its thread; Robolectric always has one, so it is
     * cleared here (the program then runs on a thread of its own, which has no looper yet).
     */
    public static void install() {
        WifiService.install();
        Looper.clearMainLooperForTest();
    }

    /**
     * With the desktop marker present (a marker left from before the start counts only once it
     * was removed), the user turns Wi-Fi on, which hands off to the embedded provisioner. Once its
     * connection request has associated, the association is lost; returns after the provisioner
     * has asked to connect again. Needs {@link #install()} before wificond starts.
     */
    public static void embedded() throws Exception {
        WifiService wifi = WifiService.installed();
        if (wifi == null || !new File(DESKTOP_READY).isFile()) return;
        System.out.println("WIFI_SERVICE user=wifi-on");
        wifi.setWifiEnabled("com.android.settings", true);
        awaitConnections(wifi, 1, 60_000L);
        Thread.sleep(2_000L);
        wifi.dropAssociation();
        awaitConnections(wifi, 2, 30_000L);
        Thread.sleep(1_000L);
    }

    private static void awaitConnections(WifiService wifi, int count, long timeoutMillis)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (wifi.connectionRequests() < count) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no connection request from the provisioner");
            }
            Thread.sleep(100L);
        }
    }
}
