package com.pelsavia.FnPS;

import android.os.Build;

import java.util.Locale;

/**
 * A readable name for the device, from its manufacturer and model.
 */
public class Devices {
    /**
     * The model alone when it already starts with the manufacturer, else both, first letter upper
     * case.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String name;
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            name = model;
        } else {
            name = manufacturer + " " + model;
        }
        if (name.isEmpty()) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}
