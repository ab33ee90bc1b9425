package com.velrinor.andvm.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host of {@code andvm device-probe}: sets up the device from the device options, grants the
 * manifest's permissions as an install with them granted would, launches
 * GuestDeviceProbeActivity as {@code am start -n} would with the {@code --es/--ei/--el/--ef/--ez}
 * extras, idles the main looper until the screen shows the final result, then prints the screen
 * text and {@code files/device-probe.json}.
 */
public final class DeviceProbeHost {
    static final String ACTIVITY = "com.velrinor.andvm.guestprobe.GuestDeviceProbeActivity";

    private DeviceProbeHost() {}

    public static void run(String[] args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        SensorHub.reset();
        GpsProvider.fix(null);
        int amplitude = 0;
        List<String> denied = new ArrayList<>();
        List<String> extras = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--gps": {
                    String[] position = args[++i].split(",");
                    GpsProvider.fix(new double[] {Double.parseDouble(position[0]),
                            Double.parseDouble(position[1])});
                    break;
                }
                case "--sensor": {
                    String[] sensor = args[++i].split("=", 2);
                    float[] values = null; // TYPE alone: a sensor that never reports
                    if (sensor.length > 1) {
                        String[] text = sensor[1].split(",");
                        values = new float[text.length];
                        for (int v = 0; v < text.length; v++) values[v] = Float.parseFloat(text[v]);
                    }
                    SensorHub.add(sensors, Integer.parseInt(sensor[0]), values);
                    break;
                }
                case "--mic-amplitude":
                    amplitude = Integer.parseInt(args[++i]);
                    break;
                case "--deny":
                    denied.add(args[++i]);
                    break;
                case "--cameras": // cameras "0" to N-1; without it the device has no camera
                    VirtualCamera.install(Integer.parseInt(args[++i]));
                    break;
                default: // an am start extra, KEY VALUE
                    extras.addAll(Arrays.asList(args).subList(i, Math.min(i + 3, args.length)));
                    i += 2;
            }
        }
        Microphone.install(amplitude);
        List<String> granted = new ArrayList<>();
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String permission : requested == null ? new String[0] : requested) {
            if (!denied.contains(permission)
                    && !denied.contains(permission.substring(permission.lastIndexOf('.') + 1))) {
                granted.add(permission);
            }
        }
        shadowOf(app).grantPermissions(granted.toArray(new String[0]));
        // The report and the camera files stay in the app's files directory on the device.
        CompatibilityProbeHost.keep(app.getFilesDir().toPath(),
                new File(CompatibilityProbeHost.DEVICE_DATA, "files").toPath());

        Intent intent = new Intent().setClassName(app.getPackageName(), ACTIVITY)
                .putExtras(Extras.parse(extras.toArray(new String[0])));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(ACTIVITY).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        // The probes run on the activity's worker; the screen shows PASS, FAIL or REPORT FAILURE
        // once the report is final.
        while (!screen.getText().toString().matches("(?s)PASS|FAIL\\n.*|REPORT FAILURE: .*")) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        System.out.println(screen.getText());
        File report = new File(activity.getFilesDir(), "device-probe.json");
        if (report.exists()) {
            System.out.println("== files/device-probe.json");
            System.out.print(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
        }
        controller.pause().stop().destroy();
    }
}
