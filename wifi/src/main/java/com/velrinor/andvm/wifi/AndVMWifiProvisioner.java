/*
 * Provisions one open Wi-Fi network with a static IP link from a key=value config file into the
 * system Wi-Fi service. All calls go through reflection on the IWifiManager binder proxy. main
 * runs this as a standalone process. runEmbedded first blocks in waitForHandoff until a desktop
 * marker file, a supplicant association or selection generation, or a settled Wi-Fi service
 * appears, and then runs the same path in-process. provisionUntilReady waits for the "wifi"
 * binder, makes sure Wi-Fi is enabled, installs and enables the network, then keeps polling
 * AndVMSupplicantService and reinstalls the network when a new generation arrives without an
 * active association; any failure restarts the sequence after a doubling delay.
 */
package com.velrinor.andvm.wifi;

import android.content.AttributionSource;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class AndVMWifiProvisioner {
    private static final String TAG = "AndVM-WifiProvisioner";
    /**
     * Parsed once per run call and reused across every retry and reconcile, but read again on each
     * bindSelectedNetwork call.
     */
    private static final String CONFIG_PATH = "/data/andvm-display/wifi/network.conf";
    /**
     * Only its existence is checked with isFile; its contents are never read. It gates the handoff
     * and, after a system_server restart, holds back enabling Wi-Fi in ensureWifiEnabled.
     */
    private static final String DESKTOP_READY_PATH = "/data/andvm-display/wifi/desktop-ready";
    /**
     * Applies to each waitForBinderInterface call separately; the timeout exception lands in the
     * retry loop instead of ending the process.
     */
    private static final long SERVICE_WAIT_TIMEOUT_MILLIS = 120_000L;
    /**
     * Starting retry delay, doubled after each failure up to MAX_RETRY_DELAY_MILLIS: 500, 1000,
     * 2000, 4000, 8000, 16000, then 30000 for every later failure.
     */
    private static final long RETRY_DELAY_MILLIS = 500L;
    private static final long HANDOFF_POLL_DELAY_MILLIS = 500L;
    private static final long MAX_RETRY_DELAY_MILLIS = 30_000L;
    private static final long PROFILE_A_WIFI_SERVICE_POLL_MILLIS = 250L;
    /**
     * waitForStableSystemServerGeneration needs this long with an unchanged start count, so it
     * always takes at least 5 s.
     */
    private static final long PROFILE_A_WIFI_SERVICE_STABLE_MILLIS = 5_000L;
    private static final long WIFI_ENABLE_TIMEOUT_MILLIS = 30_000L;
    private static final long RESTART_WIFI_SERVICE_STABLE_MILLIS = 30_000L;
    private static final long ASSOCIATION_RECONCILE_DELAY_MILLIS = 500L;
    /**
     * Only these three getWifiEnabledState values are named; RestartWifiServiceReadiness.observe
     * treats 0 and anything outside 0..3 as not ready.
     */
    private static final int WIFI_STATE_DISABLING = 0;
    private static final int WIFI_STATE_ENABLING = 2;
    private static final int WIFI_STATE_ENABLED = 3;

    private AndVMWifiProvisioner() {}

    /**
     * Standalone entry: passing false lets an unrecoverable setup failure end the process with
     * exit status 1.
     */
    public static void main(String[] args) {
        run(false);
    }

    // Waits for the desktop marker, an association or a ready Wi-Fi service
    // before provisioning in the current process.
    static void runEmbedded() {
        try {
            System.out.println("ANDVM_UMK_WIFI_PROVISIONER state=waiting phase=desktop-or-association");
            String reason = waitForDesktopOrAssociation();
            System.out.println("ANDVM_UMK_WIFI_PROVISIONER state=handoff reason=" + reason);
            run(true);
        } catch (Throwable error) {
            error.printStackTrace(System.err);
            Log.e(TAG, "Synthetic Wi-Fi handoff failed", error);
        }
    }

    private static void run(boolean embedded) {
        try {
            System.out.println("ANDVM_UMK_WIFI_PROVISIONER state=starting phase=looper embedded="
                + embedded);
            // Looper.prepareMainLooper throws if the process already has a main looper; that error
            // reaches the catch below, which exits only in standalone mode.
            Looper.prepareMainLooper();
            NetworkSpec spec = NetworkSpec.read(new File(CONFIG_PATH));
            // provisionUntilReady catches every failure inside its endless loop, so this catch
            // mostly sees looper setup or config errors. A bad config, such as a missing or
            // unknown key or a wrong version, is therefore final rather than retried.
            provisionUntilReady(spec);
        } catch (Throwable error) {
            error.printStackTrace(System.err);
            Log.e(TAG, "Unrecoverable synthetic Wi-Fi configuration failure", error);
            if (!embedded) {
                System.exit(1);
            }
        }
    }

    /**
     * Runs forever: the outer loop retries the whole setup after any failure, and a successful
     * setup enters an inner polling loop that ends only by throwing. delayMillis changes only in
     * the catch, so after a success the next failure waits with whatever delay had built up
     * before.
     */
    private static void provisionUntilReady(NetworkSpec spec) {
        int attempt = 0;
        // Set after the first successful ensureWifiEnabled. Later attempts only wait for Wi-Fi to
        // be enabled by someone else instead of switching it on again, so a user who turned it off
        // is not overridden.
        boolean wifiEnabled = false;
        long delayMillis = RETRY_DELAY_MILLIS;
        while (true) {
            attempt++;
            try {
                System.out.println("ANDVM_UMK_WIFI_PROVISIONER state=starting phase=services attempt="
                    + attempt);
                // A fresh proxy is fetched on every attempt, so the new binder of a restarted
                // system_server is picked up after the old one failed.
                Object wifi = waitForBinderInterface("wifi", "android.net.wifi.IWifiManager$Stub");
                if (!wifiEnabled) {
                    ensureWifiEnabled(wifi);
                    wifiEnabled = true;
                } else {
                    waitForUserEnabledWifi(wifi);
                }
                int networkId = installNetwork(wifi, spec);
                // Passing false here only enables the network; the explicit request with true is
                // left to requestNetworkConnection. A false result becomes an exception so the
                // whole attempt is retried.
                boolean enabled = (boolean) invokePublic(
                    wifi,
                    "enableNetwork",
                    new Class<?>[] {int.class, boolean.class, String.class},
                    networkId,
                    false,
                    "android"
                );
                if (!enabled) throw new IllegalStateException("enableNetwork rejected networkId=" + networkId);
                requestNetworkConnection(wifi, networkId, AndVMSupplicantService.hasActiveAssociation());
                enableSavedNetworks(wifi, networkId);
                System.out.println("ANDVM_UMK_WIFI_PROVISIONER state=ready network_id=" + networkId
                    + " ssid=" + spec.ssid + " address=" + spec.address + "/" + spec.prefix
                    + " gateway=" + spec.gateway + " dns_count=" + spec.dnsServers.size()
                    + " attempts=" + attempt);
                // observedAssociation is the generation last handled and pendingAssociation the
                // candidate from the previous poll. Example: observed 4; a poll sees 5, so pending
                // becomes 5 and nothing else happens; the next poll sees 5 again and it is
                // handled. Seeing 6 instead makes 6 the new candidate and the wait starts over.
                long observedAssociation = AndVMSupplicantService.associationGeneration();
                long pendingAssociation = observedAssociation;
                for (;;) {
                    SystemClock.sleep(ASSOCIATION_RECONCILE_DELAY_MILLIS);
                    long currentAssociation = AndVMSupplicantService.associationGeneration();
                    if (currentAssociation == observedAssociation) continue;
                    if (currentAssociation != pendingAssociation) {
                        // Act only once a new generation has been seen on two consecutive polls.
                        pendingAssociation = currentAssociation;
                        continue;
                    }
                    // With an active association the new generation is just recorded as handled;
                    // the network is left untouched.
                    if (AndVMSupplicantService.hasActiveAssociation()) {
                        System.out.println(
                            "ANDVM_UMK_WIFI_PROVISIONER state=selected-network association_generation="
                                + currentAssociation
                        );
                        observedAssociation = currentAssociation;
                        continue;
                    }
                    // The association was lost: reinstall and re-enable the static network.
                    waitForUserEnabledWifi(wifi);
                    int selectedNetworkId = installNetwork(wifi, spec);
                    boolean selectedEnabled = (boolean) invokePublic(
                        wifi,
                        "enableNetwork",
                        new Class<?>[] {int.class, boolean.class, String.class},
                        selectedNetworkId,
                        false,
                        "android"
                    );
                    if (!selectedEnabled) {
                        throw new IllegalStateException(
                            "association reconciliation rejected networkId="
                                + selectedNetworkId
                        );
                    }
                    requestNetworkConnection(wifi, selectedNetworkId,
                        AndVMSupplicantService.hasActiveAssociation());
                    enableSavedNetworks(wifi, selectedNetworkId);
                    // Read again after the reinstall so that generation changes caused by this
                    // reconciliation are absorbed rather than handled as a new event.
                    pendingAssociation = AndVMSupplicantService.associationGeneration();
                    System.out.println(
                        "ANDVM_UMK_WIFI_PROVISIONER state=reconciled network_id="
                            + selectedNetworkId
                            + " association_generation="
                            + pendingAssociation
                            + " ip_assignment=static"
                    );
                    observedAssociation = pendingAssociation;
                }
            } catch (Throwable error) {
                Throwable cause = error;
                // Reflection wraps exceptions from the called method in InvocationTargetException,
                // possibly several layers deep. Unwrapping gives the real error name and message
                // for the status line, while Log.w still records the full chain.
                while (cause instanceof InvocationTargetException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                String errorName = cause.getClass().getSimpleName();
                System.err.println("ANDVM_UMK_WIFI_PROVISIONER state=retry attempt=" + attempt
                    + " delay_ms=" + delayMillis + " error=" + errorName
                    + " message=" + cause.getMessage());
                Log.w(TAG, "Synthetic Wi-Fi is not ready; retrying in-process", error);
                SystemClock.sleep(delayMillis);
                // Example: after the sixth failure the delay goes from 16000 to min(30000, 32000)
                // = 30000 and stays there.
                delayMillis = Math.min(MAX_RETRY_DELAY_MILLIS, delayMillis * 2L);
            }
        }
    }

    // Explicitly asks for a connection only when no association is active.
    static void requestNetworkConnection(
        Object wifi,
        int networkId,
        boolean associationReady
    ) throws Exception {
        // When associationReady is true nothing is requested, so an existing link is not
        // disturbed. Otherwise enableNetwork with true is the explicit connection request, and a
        // false result becomes an exception for the caller's retry loop.
        if (associationReady) return;
        if (!(boolean) invokePublic(
            wifi,
            "enableNetwork",
            new Class<?>[] {int.class, boolean.class, String.class},
            networkId,
            true,
            "android"
        )) {
            throw new IllegalStateException("connection request rejected networkId=" + networkId);
        }
    }

    private static String waitForDesktopOrAssociation() {
        File desktopMarker = new File(DESKTOP_READY_PATH);
        // On SDK level 33 or later, a marker already present at startup counts as stale. This flag
        // also switches waitForHandoff to the selection generation and turns on its Wi-Fi service
        // check; on older levels, or with no marker, a present marker counts at once.
        boolean resetDesktopMarker =
            SystemProperties.getInt("ro.build.version.sdk", 0) >= 33 && desktopMarker.isFile();
        if (resetDesktopMarker) {
            // A marker that already exists only counts after it has disappeared once.
            System.out.println(
                "ANDVM_UMK_WIFI_PROVISIONER state=waiting phase=fresh-desktop-or-association "
                    + "reason=preexisting-desktop-marker"
            );
        }

        // The readiness tracker is created once here and keeps its state across polls, which its
        // stability window depends on.
        return waitForHandoff(
            desktopMarker::isFile,
            AndVMSupplicantService::associationGeneration,
            AndVMSupplicantService::selectionGeneration,
            new RestartWifiServiceReadiness(RESTART_WIFI_SERVICE_STABLE_MILLIS)::isReady,
            () -> SystemClock.sleep(HANDOFF_POLL_DELAY_MILLIS),
            resetDesktopMarker
        );
    }

    /**
     * Polls with no deadline and returns which condition was met first, checked in order: desktop,
     * then association, then Wi-Fi service. wifiServiceReady is consulted only when
     * requireMarkerReset is true.
     */
    static String waitForHandoff(
        BooleanSupplier desktopReady,
        LongSupplier associationGeneration,
        LongSupplier selectionGeneration,
        BooleanSupplier wifiServiceReady,
        Runnable pause,
        boolean requireMarkerReset
    ) {
        // Example with requireMarkerReset true: poll 1 sees the marker, markerReset stays false,
        // no return; poll 2 finds it gone and sets markerReset; poll 3 sees it again and returns
        // "desktop". With false, markerReset starts true and the first present marker returns at
        // once.
        boolean markerReset = !requireMarkerReset;
        for (;;) {
            boolean present = desktopReady.getAsBoolean();
            if (!present) markerReset = true;
            if (present && markerReset) return "desktop";

            long generation = requireMarkerReset
                ? selectionGeneration.getAsLong()
                : associationGeneration.getAsLong();
            // Any positive generation counts; zero or a negative value means nothing has been seen
            // yet.
            if (generation > 0L) return "association";

            if (requireMarkerReset && wifiServiceReady.getAsBoolean()) {
                return "wifi-service-ready";
            }
            pause.run();
        }
    }

    private static Object waitForBinderInterface(String serviceName, String stubClassName)
        throws Exception {
        // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the 120 s
        // wait.
        long deadline = SystemClock.elapsedRealtime() + SERVICE_WAIT_TIMEOUT_MILLIS;
        while (true) {
            IBinder binder = ServiceManager.getService(serviceName);
            if (binder != null) {
                // The stub class is resolved at runtime, and asInterface turns the raw binder into
                // the proxy object that the rest of the class calls by name through invokePublic.
                Class<?> stubClass = Class.forName(stubClassName);
                Method asInterface = stubClass.getMethod("asInterface", IBinder.class);
                return asInterface.invoke(null, binder);
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IllegalStateException("Timed out waiting for " + serviceName);
            }
            SystemClock.sleep(500L);
        }
    }

    /**
     * True only when the file's first line equals the decimal generation; for example, generation
     * 3 needs the line "3". A missing or unreadable file, an empty file (readLine gives null) and
     * a non-positive generation all give false.
     */
    private static boolean bootCompletedForGeneration(int generation) {
        if (generation <= 0) return false;
        try (BufferedReader reader = new BufferedReader(
            new FileReader("/dev/andvm-wifi-boot-generation")
        )) {
            return String.valueOf(generation).equals(reader.readLine());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns once the state is ENABLED, and waits out an enable already in progress instead of
     * issuing another. Otherwise it calls setWifiEnabled as package "android" and waits up to 30
     * s. The timeout and the restart check both throw, which sends provisionUntilReady into its
     * retry.
     */
    private static void ensureWifiEnabled(Object wifi) throws Exception {
        int state = getWifiEnabledState(wifi);
        if (state == WIFI_STATE_ENABLED) return;
        if (state == WIFI_STATE_ENABLING) {
            waitForWifiEnabled(wifi, true);
            return;
        }

        // On that profile the state is read a second time once system_server has settled, since an
        // enable may have started in the meantime.
        if (usesProfileAWifiStartup()) {
            // Wait until system_server has stopped restarting, then re-read the state.
            waitForStableSystemServerGeneration();
            state = getWifiEnabledState(wifi);
            if (state == WIFI_STATE_ENABLED) return;
            if (state == WIFI_STATE_ENABLING) {
                waitForWifiEnabled(wifi, true);
                return;
            }
        }

        // With a start count above 1 and the desktop marker present, enabling is refused until the
        // boot-generation file holds that same count. For example, count 2 needs the file to read
        // "2"; the exception is retried with backoff.
        int generation = SystemProperties.getInt("sys.system_server.start_count", 0);
        if (generation > 1
            && new File(DESKTOP_READY_PATH).isFile()
            && !bootCompletedForGeneration(generation)) {
            // A restarted system_server has not finished booting yet.
            throw new IllegalStateException("Waiting for current system_server boot before enabling Wi-Fi");
        }
        // accepted is not checked here: a rejected request still waits for ENABLED, and only the
        // timeout message reports the flag.
        boolean accepted = (boolean) invokePublic(
            wifi,
            "setWifiEnabled",
            new Class<?>[] {String.class, boolean.class},
            "android",
            true
        );
        waitForWifiEnabled(wifi, accepted);
    }

    /**
     * Polls every 250 ms for up to 30 s; accepted appears only in the timeout message.
     */
    private static void waitForWifiEnabled(Object wifi, boolean accepted) throws Exception {
        long deadline = SystemClock.elapsedRealtime() + WIFI_ENABLE_TIMEOUT_MILLIS;
        int state;
        while (true) {
            state = getWifiEnabledState(wifi);
            if (state == WIFI_STATE_ENABLED) return;
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IllegalStateException("Wi-Fi enable did not converge; accepted="
                    + accepted + " state=" + state);
            }
            SystemClock.sleep(250L);
        }
    }

    /**
     * Polls every 500 ms for as long as the state is anything but ENABLED; exceptions from the
     * binder call propagate to the caller.
     */
    private static void waitForUserEnabledWifi(Object wifi) throws Exception {
        while (getWifiEnabledState(wifi) != WIFI_STATE_ENABLED) {
            SystemClock.sleep(500L);
        }
    }

    private static int getWifiEnabledState(Object wifi) throws Exception {
        // Unboxes the Integer the reflective call returns; a proxy without this no-argument method
        // throws NoSuchMethodException.
        return (int) invokePublic(wifi, "getWifiEnabledState", new Class<?>[0]);
    }

    /**
     * Requires SDK level 35 or later and a non-empty value in either of two vendor OS version
     * properties; a missing property reads as the empty default.
     */
    private static boolean usesProfileAWifiStartup() {
        if (SystemProperties.getInt("ro.build.version.sdk", 0) < 35) return false;
        return !SystemProperties.get("ro.mi.os.version.name", "").isEmpty()
            || !SystemProperties.get("ro.miui.ui.version.name", "").isEmpty();
    }

    /**
     * Example: the count is 2 at the start and becomes 3 at 3 s, so the 5 s window restarts and
     * the method returns no earlier than 8 s in. There is no upper bound while the count keeps
     * changing.
     */
    private static void waitForStableSystemServerGeneration() {
        int startedGeneration = SystemProperties.getInt("sys.system_server.start_count", 0);
        long stableSince = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - stableSince < PROFILE_A_WIFI_SERVICE_STABLE_MILLIS) {
            SystemClock.sleep(PROFILE_A_WIFI_SERVICE_POLL_MILLIS);
            int currentGeneration = SystemProperties.getInt("sys.system_server.start_count", 0);
            if (currentGeneration != startedGeneration) {
                startedGeneration = currentGeneration;
                stableSince = SystemClock.elapsedRealtime();
            }
        }
        System.out.println("ANDVM_UMK_WIFI_PROVISIONER state=compat phase=wifi-service-stable "
            + "system_server_generation=" + startedGeneration
            + " stable_ms=" + PROFILE_A_WIFI_SERVICE_STABLE_MILLIS);
    }

    /**
     * Builds a fresh WifiConfiguration each call. The SSID is wrapped in double quotes, the form
     * matchesSsid compares as UTF-8 text, and networkId -1 carries no existing id, so the id used
     * afterwards is whatever addOrUpdateNetwork returns.
     */
    private static int installNetwork(Object wifi, NetworkSpec spec) throws Exception {
        Class<?> wifiConfigurationClass = Class.forName("android.net.wifi.WifiConfiguration");
        Field ssidField = wifiConfigurationClass.getField("SSID");
        Object configuration = wifiConfigurationClass.getConstructor().newInstance();
        ssidField.set(configuration, "\"" + spec.ssid + "\"");
        wifiConfigurationClass.getField("networkId").setInt(configuration, -1);
        // Static fields are read with getInt(null), because no instance is needed.
        int securityOpen = wifiConfigurationClass.getField("SECURITY_TYPE_OPEN").getInt(null);
        invokePublic(configuration, "setSecurityParams", new Class<?>[] {int.class}, securityOpen);
        // The BSSID from the config is set exactly as given; this class does not validate it.
        wifiConfigurationClass.getField("BSSID").set(configuration, spec.bssid);
        setMacRandomizationSettingIfSupported(
            wifiConfigurationClass,
            configuration,
            wifiConfigurationClass.getField("RANDOMIZATION_NONE").getInt(null)
        );
        Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
        invokePublic(
            configuration,
            "setIpConfiguration",
            new Class<?>[] {ipConfigurationClass},
            buildIpConfiguration(spec)
        );
        // A negative id means the service refused the configuration; it becomes an exception so
        // the attempt is retried.
        int networkId = addOrUpdateNetwork(wifi, configuration);
        if (networkId < 0) {
            throw new IllegalStateException("addOrUpdateNetwork failed for " + spec.ssid);
        }
        return networkId;
    }

    /**
     * Probes for the three-argument form that takes an attribution Bundle and falls back to the
     * two-argument form only when that signature is absent. A NoSuchMethodException from the
     * fallback, or any failure of the call itself, propagates.
     */
    private static int addOrUpdateNetwork(Object wifi, Object configuration) throws Exception {
        Class<?> configurationClass = Class.forName("android.net.wifi.WifiConfiguration");
        try {
            wifi.getClass().getMethod(
                "addOrUpdateNetwork",
                configurationClass,
                String.class,
                Bundle.class
            );
            return (int) invokePublic(
                wifi,
                "addOrUpdateNetwork",
                new Class<?>[] {configurationClass, String.class, Bundle.class},
                configuration,
                "android",
                AttributionExtras.create()
            );
        } catch (NoSuchMethodException ignored) {
            return (int) invokePublic(
                wifi,
                "addOrUpdateNetwork",
                new Class<?>[] {configurationClass, String.class},
                configuration,
                "android"
            );
        }
    }

    // Applies the synthetic static IP configuration to every saved network
    // whose SSID matches the selected one.
    static String bindSelectedNetwork(byte[] selectedSsid) {
        NetworkSpec spec;
        try {
            // IOException covers missing or malformed files, and RuntimeException covers a
            // non-numeric prefix; both are reported as a status string instead of being thrown.
            spec = NetworkSpec.read(new File(CONFIG_PATH));
        } catch (IOException | RuntimeException ignored) {
            return "no-synthetic-link";
        }
        try {
            android.os.IBinder binder = android.os.ServiceManager.getService("wifi");
            if (binder == null) return "wifi-service-unavailable";
            Class<?> stub = Class.forName("android.net.wifi.IWifiManager$Stub");
            Object wifi = stub.getMethod("asInterface", android.os.IBinder.class)
                .invoke(null, binder);
            // Built once and shared by every matching entry.
            Object staticIpConfiguration = buildStaticIpConfiguration(spec);
            int matched = 0;
            int updated = 0;
            // Stops at the first update the service rejects, leaving later matches unchanged, and
            // the counts show how far it got. Example: three matches, the second already static,
            // gives "static matched=3 updated=2".
            for (Object config : getConfiguredNetworks(wifi)) {
                String ssid = (String) config.getClass().getField("SSID").get(config);
                if (!matchesSsid(ssid, selectedSsid)) continue;
                matched++;
                if (!applyStaticIpConfiguration(config, staticIpConfiguration)) continue;
                if (addOrUpdateNetwork(wifi, config) < 0) {
                    return "update-rejected matched=" + matched + " updated=" + updated;
                }
                updated++;
            }
            return matched == 0 ? "no-saved-network" : "static matched=" + matched + " updated=" + updated;
        } catch (Exception error) {
            // Only one level of InvocationTargetException is unwrapped; if its cause is null, the
            // exception itself supplies the reported name.
            Throwable cause = error instanceof InvocationTargetException
                ? ((InvocationTargetException) error).getCause() : error;
            Log.w(TAG, "Unable to bind the selected network to the synthetic static link", cause);
            return "failed error=" + (cause != null ? cause : error).getClass().getSimpleName();
        }
    }

    // Re-enables auto-join for every other saved network without connecting to it.
    private static void enableSavedNetworks(Object wifi, int primaryNetworkId) {
        int enabled = 0;
        try {
            Set<Integer> seen = new HashSet<>();
            for (Object config : getConfiguredNetworks(wifi)) {
                int networkId = config.getClass().getField("networkId").getInt(config);
                // Skips the network just provisioned, negative ids and repeats. seen.add returns
                // false for an id already handled, so a duplicated entry gets only one call.
                if (networkId == primaryNetworkId || networkId < 0 || !seen.add(networkId)) continue;
                boolean accepted = (boolean) invokePublic(
                    wifi,
                    "enableNetwork",
                    new Class<?>[] {int.class, boolean.class, String.class},
                    networkId,
                    false,
                    "android"
                );
                if (accepted) enabled++;
            }
        } catch (Exception error) {
            Log.w(TAG, "Unable to restore auto-join for saved networks", error);
        }
        System.out.println("ANDVM_UMK_WIFI_PROVISIONER state=saved-networks enabled=" + enabled);
    }

    /**
     * Tries three signatures from widest to narrowest, each called with package "android", then a
     * null string, then false where present. Only a NoSuchMethodException moves on to the next
     * form.
     */
    private static List<?> getConfiguredNetworks(Object wifi) throws Exception {
        Class<?> wifiClass = wifi.getClass();
        Object result;
        try {
            result = wifiClass.getMethod("getConfiguredNetworks", String.class, String.class, boolean.class)
                .invoke(wifi, "android", null, false);
        } catch (NoSuchMethodException ignored) {
            try {
                result = wifiClass.getMethod("getConfiguredNetworks", String.class, String.class)
                    .invoke(wifi, "android", null);
            } catch (NoSuchMethodException ignoredToo) {
                result = wifiClass.getMethod("getConfiguredNetworks", String.class)
                    .invoke(wifi, "android");
            }
        }
        // A null reply becomes an empty list; otherwise getList is called reflectively on the
        // returned wrapper to get the entries.
        if (result == null) return new ArrayList<>();
        Method getList = result.getClass().getMethod("getList");
        return (List<?>) getList.invoke(result);
    }

    /**
     * Copies the current IpConfiguration, or starts from an empty one, then sets STATIC assignment
     * plus the given static configuration. It returns false when the result equals the original,
     * so no redundant update is written, and config is modified only when it returns true.
     */
    private static boolean applyStaticIpConfiguration(Object config, Object staticIp)
            throws Exception {
        Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
        Class<?> assignmentClass = Class.forName("android.net.IpConfiguration$IpAssignment");
        Class<?> staticIpClass = Class.forName("android.net.StaticIpConfiguration");
        Object current = invokePublic(config, "getIpConfiguration", new Class<?>[0]);
        Object updated = current == null
            ? ipConfigurationClass.getConstructor().newInstance()
            : ipConfigurationClass.getConstructor(ipConfigurationClass).newInstance(current);
        invokePublic(
            updated,
            "setIpAssignment",
            new Class<?>[] {assignmentClass},
            assignmentClass.getField("STATIC").get(null)
        );
        invokePublic(updated, "setStaticIpConfiguration", new Class<?>[] {staticIpClass}, staticIp);
        if (updated.equals(current)) return false;
        invokePublic(config, "setIpConfiguration", new Class<?>[] {ipConfigurationClass}, updated);
        return true;
    }

    static boolean matchesSsid(String stored, byte[] actual) {
        if (stored == null || actual == null || actual.length == 0) return false;
        // A stored value in double quotes is compared as UTF-8 bytes without the quotes; for
        // example, AB in quotes matches the bytes {0x41, 0x42}.
        if (stored.length() >= 2
            && stored.charAt(0) == '"'
            && stored.charAt(stored.length() - 1) == '"') {
            return Arrays.equals(
                stored.substring(1, stored.length() - 1).getBytes(StandardCharsets.UTF_8),
                actual
            );
        }
        // Anything else is treated as hex. Each byte gives two lowercase digits and the comparison
        // ignores case, so {0x0A, 0xFF} becomes 0aff and matches a stored 0AFF; a lone quote
        // character also takes this path.
        StringBuilder hex = new StringBuilder(actual.length * 2);
        for (byte value : actual) {
            // Masking maps negative bytes into 0..255, e.g. (byte) 0xFF is -1 and becomes 255,
            // giving "ff" rather than a sign-extended value.
            int unsigned = value & 0xff;
            hex.append(Character.forDigit(unsigned >>> 4, 16));
            hex.append(Character.forDigit(unsigned & 0x0f, 16));
        }
        return stored.equalsIgnoreCase(hex.toString());
    }

    /**
     * Prefers the setter, falls back to the public field when the setter is absent, and when
     * neither exists leaves the default and prints only a status line.
     */
    private static void setMacRandomizationSettingIfSupported(
        Class<?> configurationClass,
        Object configuration,
        int randomizationNone
    ) throws Exception {
        try {
            invokePublic(
                configuration,
                "setMacRandomizationSetting",
                new Class<?>[] {int.class},
                randomizationNone
            );
            return;
        } catch (NoSuchMethodException ignored) {
            // Fall back to the public field when the setter is unavailable.
        }
        try {
            Field field = configurationClass.getField("macRandomizationSetting");
            field.setInt(configuration, randomizationNone);
        } catch (NoSuchFieldException ignored) {
            System.out.println("ANDVM_UMK_WIFI_PROVISIONER state=compat preference=mac-randomization-default");
        }
    }

    /**
     * Uses IpConfiguration.Builder, made accessible, when that class exists; that path sets only
     * the static configuration. Without the class it fills a mutable IpConfiguration with STATIC
     * assignment, the same static configuration and no proxy. Only ClassNotFoundException selects
     * the fallback; other reflection failures propagate.
     */
    private static Object buildIpConfiguration(NetworkSpec spec) throws Exception {
        Object staticIpConfiguration = buildStaticIpConfiguration(spec);
        Class<?> builderClass;
        Class<?> staticIpClass = Class.forName("android.net.StaticIpConfiguration");
        try {
            builderClass = Class.forName("android.net.IpConfiguration$Builder");
            Constructor<?> constructor = builderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object builder = constructor.newInstance();
            invoke(builderClass, builder, "setStaticIpConfiguration", staticIpClass, staticIpConfiguration);
            return invoke(builderClass, builder, "build", null, null);
        } catch (ClassNotFoundException ignored) {
            // No IpConfiguration.Builder: fill in a mutable IpConfiguration instead.
        }
        Class<?> ipConfigurationClass = Class.forName("android.net.IpConfiguration");
        Class<?> ipAssignment = Class.forName("android.net.IpConfiguration$IpAssignment");
        Class<?> proxySettings = Class.forName("android.net.IpConfiguration$ProxySettings");
        Object ipConfiguration = ipConfigurationClass.getConstructor().newInstance();
        invokePublic(
            ipConfiguration,
            "setIpAssignment",
            new Class<?>[] {ipAssignment},
            ipAssignment.getField("STATIC").get(null)
        );
        invokePublic(
            ipConfiguration,
            "setStaticIpConfiguration",
            new Class<?>[] {staticIpClass},
            staticIpConfiguration
        );
        invokePublic(
            ipConfiguration,
            "setProxySettings",
            new Class<?>[] {proxySettings},
            proxySettings.getField("NONE").get(null)
        );
        return ipConfiguration;
    }

    /**
     * Feeds address and prefix, gateway and DNS into StaticIpConfiguration.Builder; the DNS list
     * is first passed through AndVMWifiDns.select. Parse or reflection failures propagate to the
     * caller's retry or status handling.
     */
    private static Object buildStaticIpConfiguration(NetworkSpec spec) throws Exception {
        Class<?> linkAddressClass = Class.forName("android.net.LinkAddress");
        Class<?> builderClass = Class.forName("android.net.StaticIpConfiguration$Builder");
        Constructor<?> constructor = builderClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object builder = constructor.newInstance();
        invoke(builderClass, builder, "setIpAddress", linkAddressClass,
            newLinkAddress(spec.address, spec.prefix));
        invoke(builderClass, builder, "setGateway", InetAddress.class,
            InetAddress.getByName(spec.gateway));
        invoke(builderClass, builder, "setDnsServers", Iterable.class,
            AndVMWifiDns.select(spec.dnsServers));
        return invoke(builderClass, builder, "build", null, null);
    }

    /**
     * getDeclaredMethod finds only methods declared on exactly this type, not inherited ones. At
     * most one parameter is supported: a null paramType selects the no-argument method and value
     * is ignored.
     */
    private static Object invoke(Class<?> type, Object target, String name, Class<?> paramType,
        Object value) throws Exception {
        Method method = paramType == null
            ? type.getDeclaredMethod(name)
            : type.getDeclaredMethod(name, paramType);
        method.setAccessible(true);
        return paramType == null ? method.invoke(target) : method.invoke(target, value);
    }

    /**
     * The (InetAddress, int) constructor is made accessible here. This class checks prefix only
     * for being non-negative, in NetworkSpec.read.
     */
    private static Object newLinkAddress(String address, int prefix) throws Exception {
        Class<?> linkAddressClass = Class.forName("android.net.LinkAddress");
        Constructor<?> constructor = linkAddressClass.getDeclaredConstructor(
            InetAddress.class,
            int.class
        );
        constructor.setAccessible(true);
        return constructor.newInstance(InetAddress.getByName(address), prefix);
    }

    /**
     * getMethod finds public methods, inherited ones included, on the target's runtime class by
     * exact parameter types, so primitives must be given as int.class or boolean.class. Exceptions
     * thrown by the method arrive wrapped in InvocationTargetException.
     */
    private static Object invokePublic(
        Object target,
        String method,
        Class<?>[] types,
        Object... args
    ) throws Exception {
        return target.getClass().getMethod(method, types).invoke(target, args);
    }

    private static final class AttributionExtras {
        /**
         * Builds the extras for the three-argument addOrUpdateNetwork: an AttributionSource for
         * this process's uid with package name "android", stored under a fixed key string.
         */
        static Bundle create() {
            AttributionSource source = new AttributionSource.Builder(android.os.Process.myUid())
                .setPackageName("android")
                .build();
            Bundle extras = new Bundle();
            extras.putParcelable("EXTRA_PARAM_KEY_ATTRIBUTION_SOURCE", source);
            return extras;
        }
    }

    // Reports the Wi-Fi service as ready once it is enabling/enabled, or once it
    // has stayed disabled on the same binder and system_server generation for
    // the configured time after boot completed.
    static final class RestartWifiServiceReadiness {
        /**
         * Time the one remaining in-range state must persist, counted from the start of the
         * current window.
         */
        private final long disabledStateStableMillis;
        /**
         * Binder from the last good sample, compared by identity so that a re-registered service
         * starts a new window.
         */
        private Object service;
        private int systemServerGeneration;
        /**
         * -1 means no stability window is running.
         */
        private long stableSinceMillis = -1L;

        RestartWifiServiceReadiness(long disabledStateStableMillis) {
            this.disabledStateStableMillis = disabledStateStableMillis;
        }

        boolean isReady() {
            // The start count is read before and after the binder call. If it changed, or "wifi"
            // is no longer the same binder object, the sample is discarded and tracking restarts,
            // so a state read during a restart is not counted.
            int generation = SystemProperties.getInt("sys.system_server.start_count", 0);
            try {
                android.os.IBinder binder = android.os.ServiceManager.getService("wifi");
                if (binder == null || !binder.isBinderAlive()) {
                    reset();
                    return false;
                }
                Class<?> stub = Class.forName("android.net.wifi.IWifiManager$Stub");
                Object wifi = stub.getMethod("asInterface", android.os.IBinder.class)
                    .invoke(null, binder);
                int state = getWifiEnabledState(wifi);
                if (SystemProperties.getInt("sys.system_server.start_count", 0) != generation
                    || android.os.ServiceManager.getService("wifi") != binder) {
                    reset();
                    return false;
                }
                return observe(
                    SystemClock.elapsedRealtime(),
                    generation,
                    binder,
                    state,
                    bootCompletedForGeneration(generation)
                );
            } catch (Exception ignored) {
                // Any reflection or binder failure counts as not ready and clears the window.
                reset();
                return false;
            }
        }

        boolean observe(
            long nowMillis,
            int generation,
            Object service,
            int state,
            boolean bootCompleted
        ) {
            // State 0 or anything outside 0..3 clears the window, and a null service does the
            // same.
            if (service == null
                || state == WIFI_STATE_DISABLING
                || state < WIFI_STATE_DISABLING
                || state > WIFI_STATE_ENABLED) {
                reset();
                return false;
            }
            // A different binder object, a changed generation, or no running window starts a new
            // window at nowMillis.
            if (this.service != service
                || systemServerGeneration != generation
                || stableSinceMillis < 0L) {
                this.service = service;
                systemServerGeneration = generation;
                stableSinceMillis = nowMillis;
            }
            // ENABLING or ENABLED is ready at once. For the remaining in-range value, readiness
            // needs boot completion for this generation and the full window. Example with 30000:
            // first seen at 10000 gives false, 39999 gives false, and 40000 with bootCompleted
            // gives true.
            if (state == WIFI_STATE_ENABLING || state == WIFI_STATE_ENABLED) return true;
            return bootCompleted
                && nowMillis - stableSinceMillis >= disabledStateStableMillis;
        }

        private void reset() {
            service = null;
            stableSinceMillis = -1L;
        }
    }

    /**
     * Holds the parsed config; after read succeeds every field is set, prefix is non-negative and
     * dnsServers keeps file order with at least one entry.
     */
    private static final class NetworkSpec {
        final String ssid;
        final String bssid;
        final String address;
        final int prefix;
        final String gateway;
        final List<String> dnsServers;

        private NetworkSpec(
            String ssid,
            String bssid,
            String address,
            int prefix,
            String gateway,
            List<String> dnsServers
        ) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.address = address;
            this.prefix = prefix;
            this.gateway = gateway;
            this.dnsServers = dnsServers;
        }

        /**
         * Each line must be key=value with a non-empty key and value. A blank line is rejected,
         * and a value may itself contain '='. Repeated keys overwrite earlier ones, except dns,
         * which adds one server per line. version is optional but must be "1" if present. prefix
         * stays -1 until it is set, and a config without a prefix line (such as prefix=24) is
         * rejected as incomplete.
         */
        static NetworkSpec read(File file) throws IOException {
            String ssid = null;
            String bssid = null;
            String address = null;
            int prefix = -1;
            String gateway = null;
            List<String> dnsServers = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int separator = line.indexOf('=');
                    // indexOf gives -1 when there is no '=' and 0 for an empty key, and separator
                    // <= 0 catches both; a '=' as the last character means an empty value.
                    // Example: prefix=24 gives separator 6, key prefix and value 24.
                    if (separator <= 0 || separator == line.length() - 1) {
                        throw new IOException("Invalid network configuration line");
                    }
                    String key = line.substring(0, separator);
                    String value = line.substring(separator + 1);
                    switch (key) {
                        case "version":
                            if (!"1".equals(value)) {
                                throw new IOException("Unsupported config version");
                            }
                            break;
                        case "ssid":
                            ssid = value;
                            break;
                        case "bssid":
                            bssid = value;
                            break;
                        case "address":
                            address = value;
                            break;
                        case "prefix":
                            // parseInt throws NumberFormatException for non-numbers, which is not
                            // an IOException, so callers must catch it as a RuntimeException or
                            // Throwable. A negative number parses and is then rejected by the
                            // check below.
                            prefix = Integer.parseInt(value);
                            break;
                        case "gateway":
                            gateway = value;
                            break;
                        case "dns":
                            dnsServers.add(value);
                            break;
                        default:
                            throw new IOException("Unknown network configuration key=" + key);
                    }
                }
            }
            // At least one dns line is required, and each other required key must appear at least
            // once.
            if (ssid == null
                || bssid == null
                || address == null
                || prefix < 0
                || gateway == null
                || dnsServers.isEmpty()) {
                throw new IOException("Incomplete synthetic Wi-Fi network configuration");
            }
            return new NetworkSpec(ssid, bssid, address, prefix, gateway, dnsServers);
        }
    }
}
