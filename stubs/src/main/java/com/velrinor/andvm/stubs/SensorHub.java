package com.velrinor.andvm.stubs;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's sensors: Robolectric's sensor manager lists the sensors added and
 * keeps the listeners, but no sensor ever reports. Each sensor added with values by {@link #add}
 * reports them to a listener once the listener registers, on the listener's handler.
 */
@Implements(value = SensorManager.class, isInAndroidSdk = false)
public class SensorHub extends ShadowSensorManager {
    private static final Map<Sensor, float[]> VALUES = new ConcurrentHashMap<>();

    /** Takes every sensor off the device. */
    @Resetter
    public static void reset() {
        VALUES.clear();
        ShadowSensorManager.reset();
    }

    /**
     * Adds a sensor of the given type to the device, reporting the given values, or never when
     * they are null. Its reporting mode is Android's for the type: one-shot for significant
     * motion, special trigger for the step detector, else continuous.
     */
    public static void add(SensorManager manager, int type, float[] values) {
        Sensor sensor = ShadowSensor.newInstance(type);
        org.robolectric.Shadows.shadowOf(sensor).setName("AndVM " + sensor.getStringType());
        int mode = type == Sensor.TYPE_SIGNIFICANT_MOTION ? Sensor.REPORTING_MODE_ONE_SHOT
                : type == Sensor.TYPE_STEP_DETECTOR ? Sensor.REPORTING_MODE_SPECIAL_TRIGGER
                : Sensor.REPORTING_MODE_CONTINUOUS;
        ReflectionHelpers.setField(sensor, "mFlags", mode << 1); // the mode's bits of the flags
        if (values != null) VALUES.put(sensor, values);
        org.robolectric.Shadows.shadowOf(manager).addSensor(sensor);
    }

    @Implementation
    @Override
    protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate,
            Handler handler) {
        if (!super.registerListener(listener, sensor, rate, handler)) return false;
        float[] values = VALUES.get(sensor);
        if (values != null) {
            Runnable report = () -> listener.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(values.clone())
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            if (handler != null) handler.post(report); else report.run();
        }
        return true;
    }
}
