package com.velrinor.andvm.stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device inside Robolectric that {@link AndVM} starts: installs the stand-ins that are
 * Robolectric shadows (below), starts the real-time clock and hands over to the program's host
 * class, whose static {@code run(String[])} starts the program's own start class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {
        ServiceRegistry.class,
        RealTimeClock.class,
        BinderTransactions.class,
        UnixLocalSocket.class,
        HidlTransport.Binder.class,
        HidlTransport.Parcel.class,
        HidlTransport.Blob.class,
        PlayingAudioTrack.class,
        GpsProvider.class,
        SensorHub.class,
        VirtualCameraDevice.class,
        VirtualCameraSession.class,
        VirtualImageReader.class,
        VirtualImageReader.Image.class,
        DngWriter.class,
        YuvJpegEncoder.class,
        MovieRecorder.class,
        Movie.Extractor.class,
        Movie.Retriever.class,
})
public class AndVMHost {
    static final String PROGRAM = "andvm.program";
    static final String ARGS = "andvm.args";
    /** Program name to the stand-in class that starts it. */
    static final Map<String, String> PROGRAMS = new LinkedHashMap<>();

    static {
        PROGRAMS.put("clipboard", "ClipboardHost");
        PROGRAMS.put("device-probe", "DeviceProbeHost");
        PROGRAMS.put("compatibility-probe", "CompatibilityProbeHost");
        PROGRAMS.put("supplicant", "SupplicantHost");
        PROGRAMS.put("legacy-supplicant", "LegacySupplicantHost");
        PROGRAMS.put("wificond", "WificondHost");
        PROGRAMS.put("legacy-wificond", "LegacyWificondHost");
        PROGRAMS.put("provisioner", "ProvisionerHost");
        PROGRAMS.put("vibrator", "VibratorHost");
    }

    @Test
    public void run() throws Throwable {
        String joined = System.getProperty(ARGS, "");
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\0", -1);
        RealTimeClock.start();
        Class<?> host = Class.forName(getClass().getPackage().getName() + "."
                + PROGRAMS.get(System.getProperty(PROGRAM)));
        try {
            host.getMethod("run", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
