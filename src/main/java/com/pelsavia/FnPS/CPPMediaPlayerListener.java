package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;

/**
 * The engine's side of a player: sources, states, video size and frames reach it here.
 */
public class CPPMediaPlayerListener {
    public static native void nativeAllAudioSourcesCreated(long nativePtr);

    public static native int nativeCreateAudioSourceID(long nativePtr, int fnpsID);

    public static native void playerStateChanged(long nativePtr, int state);

    public static native void videoSizeChanged(long nativePtr, int width, int height);

    public static native void wrapperFrameAvailable(long nativePtr, SurfaceTexture surfaceTexture, int mediaPlayerID);
}
