// Stands in for the native engine (libFnPS): a plain Robolectric shadow, not the engine itself.
package com.pelsavia.engine;

import com.pelsavia.AndroidDl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the library folder that the engine's loader is told.
 */
@Implements(AndroidDl.class)
public class ShadowAndroidDl {
    public static String libraryDir = null;

    @Implementation
    protected static void setLibraryDir(String libraryDir) {
        ShadowAndroidDl.libraryDir = libraryDir;
    }

    public static void reset() {
        libraryDir = null;
    }
}
