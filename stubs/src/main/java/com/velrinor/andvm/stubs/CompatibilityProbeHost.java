package com.velrinor.andvm.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUiAutomation;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Host of {@code andvm compatibility-probe [--es/--ei/--el/--ef/--ez KEY VALUE ...]}: starts
 * {@code GuestCompatibilityProbeActivity} as {@code am start -n} would, with those extras, and
 * prints the final {@code files/compatibility-probe.json} and the text on the screen.
 *
 * <p>It also stands in for the device around the app: the installed APK (the app's own APK built
 * from its manifest becomes {@code sourceDir}), the app's data directory (its
 * {@code shared_prefs} and {@code files} live in a directory kept across runs, so a later phase
 * finds what an earlier one stored), the VM host's loopback peer ({@link CompatibilityProbePeer},
 * started unless {@code network_host} or {@code network_port} is given), and the window manager
 * and input: once the report says the UI is ready the window has focus, a tap lands at the
 * target centre the report gives and an Enter key goes down and up, injected through the view
 * roots as input events with the current uptime.</p>
 */
public final class CompatibilityProbeHost {
    static final String ACTIVITY = "com.velrinor.andvm.guestprobe.GuestCompatibilityProbeActivity";
    /** The app's data directory on a device (user 0), where the start command keeps its data. */
    static final File DEVICE_DATA = new File("/data/user/0/com.velrinor.andvm.guestprobe");

    private CompatibilityProbeHost() {}

    public static void run(String[] args) throws Exception {
        run(args, DEVICE_DATA);
    }

    /** Runs the probe with its data kept in {@code dataHome}; prints and returns the final report. */
    public static JSONObject run(String[] args, File dataHome) throws Exception {
        Bundle extras = Extras.parse(args);
        CompatibilityProbePeer peer = null;
        if (!extras.containsKey("network_host") && !extras.containsKey("network_port")) {
            peer = new CompatibilityProbePeer();
            extras.putString("network_host", "127.0.0.1");
            extras.putInt("network_port", peer.port());
        }
        try {
            Application app = RuntimeEnvironment.getApplication();
            installApk(app.getApplicationInfo());
            for (String dir : new String[] {"shared_prefs", "files"}) {
                keep(new File(app.getDataDir(), dir).toPath(), new File(dataHome, dir).toPath());
            }
            File reportFile = new File(app.getFilesDir(), "compatibility-probe.json");
            String before = read(reportFile);
            Intent intent = new Intent()
                    .setComponent(new ComponentName(app.getPackageName(), ACTIVITY))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtras(extras);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(ACTIVITY).asSubclass(Activity.class), intent).setup();
            controller.windowFocusChanged(true);
            JSONObject report = drive(reportFile, before);
            System.out.println("== " + new File(dataHome, "files/compatibility-probe.json"));
            System.out.print(read(reportFile));
            System.out.println("== screen");
            for (String line : screenText(controller.get())) System.out.println(line);
            return report;
        } finally {
            if (peer != null) peer.close();
        }
    }

    /**
     * Idles the main looper, delivering the tap and the Enter key once the UI is ready, until this
     * launch's report (not the one an earlier run left) is complete.
     */
    private static JSONObject drive(File reportFile, String before) throws Exception {
        boolean inputSent = false;
        long giveUp = System.nanoTime() + 90_000_000_000L;
        while (System.nanoTime() < giveUp) {
            ShadowLooper.idleMainLooper();
            String text = read(reportFile);
            JSONObject report = text == null || text.equals(before) ? null : new JSONObject(text);
            if (report != null && report.optBoolean("complete")) return report;
            JSONObject ui = report == null ? null : report.optJSONObject("ui");
            if (!inputSent && ui != null && ui.optBoolean("ready")) {
                inputSent = true;
                tap(ui.getInt("targetCenterX"), ui.getInt("targetCenterY"));
                enter(ui.getInt("keyCode"));
            }
            Thread.sleep(10L);
        }
        throw new IllegalStateException("compatibility probe report not complete after 90 s");
    }

    private static String read(File file) throws Exception {
        return file.isFile()
                ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static void tap(float x, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        inject(touch(down, down, MotionEvent.ACTION_DOWN, x, y));
        Thread.sleep(60L);
        inject(touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y));
    }

    private static MotionEvent touch(long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return event;
    }

    private static void enter(int keyCode) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        inject(key(down, down, KeyEvent.ACTION_DOWN, keyCode));
        Thread.sleep(40L);
        inject(key(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode));
    }

    private static KeyEvent key(long down, long time, int action, int keyCode) {
        return new KeyEvent(down, time, action, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD,
                0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD);
    }

    private static void inject(android.view.InputEvent event) {
        ShadowUiAutomation.injectInputEvent(event);
        ShadowLooper.idleMainLooper();
    }

    /** The app's own APK, packaged from its manifest by the build, as the installed APK. */
    private static void installApk(ApplicationInfo info) throws Exception {
        Properties config = new Properties();
        try (InputStream input = CompatibilityProbeHost.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(input);
        }
        info.sourceDir = info.publicSourceDir = config.getProperty("android_resource_apk");
    }

    /** Points the app's directory at the kept one, which holds its data between runs. */
    static void keep(Path appDir, Path kept) throws Exception {
        Files.createDirectories(kept);
        Files.deleteIfExists(appDir);
        Files.createSymbolicLink(appDir, kept.toAbsolutePath());
    }

    /** The text the activity's content view draws, in drawing order. */
    private static List<String> screenText(Activity activity) {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<String> lines = new ArrayList<>();
        content.draw(new Canvas(Bitmap.createBitmap(Math.max(1, content.getWidth()),
                Math.max(1, content.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                lines.add(text);
            }
        });
        return lines;
    }
}
