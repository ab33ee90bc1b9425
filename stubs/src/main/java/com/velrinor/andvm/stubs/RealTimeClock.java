package com.velrinor.andvm.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Stand-in for the device's clock: Robolectric's {@code SystemClock.sleep} jumps a fake clock at
 * once. Here sleep really sleeps, and {@link #start()} moves the fake clock with real time, so
 * deadlines, polls and delayed messages fall due when they would on a device.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealTimeClock extends ShadowPausedSystemClock {
    private static Thread ticker;

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the thread that keeps the fake clock level with real time. */
    public static synchronized void start() {
        if (ticker != null) return;
        long baseNanos = System.nanoTime();
        long baseUptime = SystemClock.uptimeMillis();
        ticker = new Thread(() -> {
            while (true) {
                long due = baseUptime + (System.nanoTime() - baseNanos) / 1_000_000L;
                long behind = due - SystemClock.uptimeMillis();
                if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "andvm-real-time-clock");
        ticker.setDaemon(true);
        ticker.start();
    }
}
