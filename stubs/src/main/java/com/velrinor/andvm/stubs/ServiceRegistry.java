package com.velrinor.andvm.stubs;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for servicemanager: Robolectric's {@code ServiceManager.addService} does nothing, so
 * this shadow keeps each added binder and answers {@code getService}/{@code checkService} with
 * it; names nobody added fall through to Robolectric's own binders.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ServiceRegistry extends ShadowServiceManager {
    private static final Map<String, IBinder> SERVICES = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        SERVICES.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = SERVICES.get(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        return getService(name);
    }
}
