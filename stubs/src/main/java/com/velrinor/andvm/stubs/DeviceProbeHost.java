package com.velrinor.andvm.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host of {@code andvm device-probe} (camera part; the rest of the device comes with the device
 * probe's own host): installs the cameras ({@code --cameras N}, 1 by default), grants the
 * manifest's permissions but those left out with {@code --deny NAME}, launches
 * GuestDeviceProbeActivity with the {@code --es/--ei/--el/--ef/--ez} extras as {@code am start -n}
 * would, idles the main looper until the screen shows the result, then prints the screen text
 * and {@code files/device-probe.json}.
 */
public final class DeviceProbeHost {
    static final String ACTIVITY = "com.velrinor.andvm.guestprobe.GuestDeviceProbeActivity";

    private DeviceProbeHost() {}

    public static void run(String[] args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int cameras = 1;
        List<String> denied = new ArrayList<>();
        Bundle extras = new Bundle();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--cameras" -> cameras = Integer.parseInt(args[++i]);
                case "--deny" -> denied.add(args[++i]);
                case "--es" -> extras.putString(args[++i], args[++i]);
                case "--ei" -> extras.putInt(args[++i], Integer.parseInt(args[++i]));
                case "--el" -> extras.putLong(args[++i], Long.parseLong(args[++i]));
                case "--ef" -> extras.putFloat(args[++i], Float.parseFloat(args[++i]));
                case "--ez" -> extras.putBoolean(args[++i], Boolean.parseBoolean(args[++i]));
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        VirtualCamera.install(cameras);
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

        Intent intent = new Intent().setClassName(app.getPackageName(), ACTIVITY).putExtras(extras);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(ACTIVITY).asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        TextView screen = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        // The screen reads "Running ..." until the report is final (a quick run may be done
        // by the end of setup).
        while (screen.getText().toString().startsWith("Running")) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        System.out.println(screen.getText());
        File report = new File(activity.getFilesDir(), "device-probe.json");
        if (report.exists()) {
            System.out.println("files/device-probe.json:");
            System.out.print(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
        }
        controller.pause().stop().destroy();
    }
}
