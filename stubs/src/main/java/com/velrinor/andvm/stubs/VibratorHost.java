package com.velrinor.andvm.stubs;

import android.hardware.vibrator.CompositeEffect;
import android.hardware.vibrator.IVibrator;
import android.hardware.vibrator.IVibratorCallback;
import android.hardware.vibrator.IVibratorManager;
import android.os.IBinder;
import android.os.ServiceManager;

import java.io.File;
import java.util.Arrays;

/**
 * Host of {@code andvm vibrator [--capabilities C,EFFECTS,P0,...,P8]}: starts the VM host's
 * vibrator daemon stand-in, runs AndVMLegacyVibratorService.main, then plays Android's vibrator
 * service against the registered names through the platform's IVibratorManager and IVibrator
 * proxies, printing each answer and each completion callback with its delay.
 */
public final class VibratorHost {
    /** On/perform/amplitude/compose callbacks; click, double click, tick, heavy click; click and light tick. */
    private static final String DEFAULT_CAPABILITIES = "39,39,0,12,0,0,0,0,0,8,0";

    private VibratorHost() {}

    public static void run(String[] args) throws Exception {
        String row = args.length == 2 && args[0].equals("--capabilities")
                ? args[1] : DEFAULT_CAPABILITIES;
        int[] capabilities = Arrays.stream(row.split(",")).map(String::trim)
                .mapToInt(Integer::parseInt).toArray();
        if (capabilities.length != 11) throw new IllegalArgumentException("--capabilities takes 11 ints");
        VibratorDaemon daemon = new VibratorDaemon(capabilities);
        Programs.main("com.velrinor.andvm.wifi.AndVMLegacyVibratorService", new String[0]);
        System.out.println("ready marker: " + new File("/dev/.andvm-vibrator-ready").exists());

        IVibratorManager manager = IVibratorManager.Stub.asInterface(
                ServiceManager.getService("android.hardware.vibrator.IVibratorManager/default"));
        System.out.println("manager ids: " + Arrays.toString(manager.getVibratorIds()));
        IVibrator vibrator = manager.getVibrator(1);
        System.out.println("capabilities: " + vibrator.getCapabilities());
        System.out.println("supported effects: " + Arrays.toString(vibrator.getSupportedEffects()));
        System.out.println("supported primitives: "
                + Arrays.toString(vibrator.getSupportedPrimitives()));

        vibrator.on(500, callback("on(500)"));
        System.out.println("on(500) answered");
        Thread.sleep(700);
        int[] effects = vibrator.getSupportedEffects();
        if (effects.length > 0) {
            System.out.println("perform(" + effects[0] + ", strong) = "
                    + vibrator.perform(effects[0], (byte) 2, callback("perform")));
            Thread.sleep(200);
        }
        call("perform(21, light)", () -> vibrator.perform(21, (byte) 0, null));
        vibrator.compose(new CompositeEffect[] {effect(1, 0.8f, 0), effect(7, 0.5f, 40)},
                callback("compose"));
        System.out.println("compose(click, light tick after 40 ms) forwarded");
        Thread.sleep(200);
        vibrator.setAmplitude(0.5f);
        System.out.println("setAmplitude(0.5) done");
        vibrator.off();
        System.out.println("off done");

        call("on(0)", () -> {
            vibrator.on(0, null);
            return null;
        });
        call("getVibrator(2)", () -> manager.getVibrator(2));
        call("setAmplitude(0)", () -> {
            vibrator.setAmplitude(0f);
            return null;
        });

        daemon.close();
        System.out.println("daemon stopped");
        call("getCapabilities()", vibrator::getCapabilities);
        daemon = new VibratorDaemon(capabilities);
        System.out.println("daemon restarted");
        call("getCapabilities()", vibrator::getCapabilities);
        daemon.close();
    }

    private static CompositeEffect effect(int primitive, float scale, int delayMs) {
        CompositeEffect effect = new CompositeEffect();
        effect.primitive = primitive;
        effect.scale = scale;
        effect.delayMs = delayMs;
        return effect;
    }

    private static IVibratorCallback callback(String name) {
        long start = System.nanoTime();
        return new IVibratorCallback.Stub() {
            @Override
            public void onComplete() {
                System.out.println("callback " + name + " after "
                        + (System.nanoTime() - start) / 1_000_000 + " ms");
            }

            @Override
            public int getInterfaceVersion() {
                return IVibratorCallback.VERSION;
            }

            @Override
            public String getInterfaceHash() {
                return IVibratorCallback.HASH;
            }
        };
    }

    private interface Call {
        Object call() throws Exception;
    }

    private static void call(String name, Call call) {
        try {
            Object result = call.call();
            System.out.println(name + " = " + (result instanceof IBinder || result == null
                    ? "ok" : result));
        } catch (Exception failure) {
            System.out.println(name + " failed: " + failure);
        }
    }
}
