/*
 * Picks one of two wificond implementations at startup, depending on whether the platform has the
 * nl80211 IWificond interface, and hands control to its main method. Lookup and invocation go
 * through reflection so that only the chosen class is initialized. Any failure is recorded through
 * AndVMSupplicantService and ends the process with status 1.
 */
package com.velrinor.andvm.wifi;

import java.lang.reflect.InvocationTargetException;

/** Selects the wificond provider matching the platform and runs its main method. */
public final class AndVMWificondService {
    private AndVMWificondService() {
    }

    static String providerClassName(ClassLoader classLoader) {
        try {
            // Passing false loads the class without initializing it, so the probe runs no static
            // code.
            Class.forName("android.net.wifi.nl80211.IWificond", false, classLoader);
            return "com.velrinor.andvm.wifi.AndVMModernWificondService";
        } catch (ClassNotFoundException ignored) {
            return "com.velrinor.andvm.wifi.AndVMLegacyWificondService";
        }
    }

    public static void main(String[] arguments) {
        try {
            ClassLoader classLoader = AndVMWificondService.class.getClassLoader();
            String provider = providerClassName(classLoader);
            System.out.println("ANDVM_UMK_WIFICOND provider=" + provider);
            // Throwables from the provider's own main arrive wrapped in InvocationTargetException.
            Class.forName(provider, true, classLoader)
                    .getMethod("main", String[].class)
                    .invoke(null, (Object) arguments);
        } catch (Throwable throwable) {
            // Unwrapping records the provider's real failure instead of the reflection wrapper.
            AndVMSupplicantService.recordFailure(throwable instanceof InvocationTargetException
                    ? ((InvocationTargetException) throwable).getCause() : throwable);
            System.exit(1);
        }
    }
}
