// Stands in for the native engine (libFnPS): a plain Robolectric shadow, not the engine itself.
package com.pelsavia.engine;

import com.pelsavia.FnPS.AndroidManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the manager that the engine is handed, and counts what it is told.
 */
@Implements(AndroidManager.class)
public class ShadowAndroidManager {
    public static AndroidManager manager = null;
    public static int deinitializeCount = 0;
    public static int batteryChangeCount = 0;

    @Implementation
    protected static void nativeInitialize(AndroidManager androidManager) {
        manager = androidManager;
    }

    @Implementation
    protected static void nativeDeinitialize() {
        deinitializeCount++;
    }

    @Implementation
    protected static void nativeBatteryTemperatureChanged() {
        batteryChangeCount++;
    }

    public static void reset() {
        manager = null;
        deinitializeCount = 0;
        batteryChangeCount = 0;
    }
}
