package com.pelsavia;

/**
 * The engine's loader for the app's native libraries.
 */
public class AndroidDl {
    /**
     * Tells the engine's loader where the app's native libraries are.
     */
    public static native void setLibraryDir(String libraryDir);
}
