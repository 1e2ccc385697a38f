// Stands in for the native engine (libFnPS): a plain Robolectric shadow, not the engine itself.
package com.pelsavia.engine;

import android.graphics.SurfaceTexture;

import com.pelsavia.FnPS.CPPMediaPlayerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps what each player tells the engine. Source IDs are handed out in order per player: the ID
 * is the index of the source's role in that player's list.
 */
@Implements(CPPMediaPlayerListener.class)
public class ShadowCPPMediaPlayerListener {
    public static final Map<Long, List<Integer>> roles = new HashMap<>();
    public static final Map<Long, Integer> allSourcesCreated = new HashMap<>();
    public static final List<Integer> states = new ArrayList<>();
    public static int videoWidth = 0;
    public static int videoHeight = 0;
    /** The media player ID of each frame reported. */
    public static final List<Integer> frames = new ArrayList<>();

    @Implementation
    protected static synchronized void nativeAllAudioSourcesCreated(long nativePtr) {
        allSourcesCreated.merge(nativePtr, 1, Integer::sum);
    }

    @Implementation
    protected static synchronized int nativeCreateAudioSourceID(long nativePtr, int fnpsID) {
        List<Integer> playerRoles = roles.computeIfAbsent(nativePtr, ptr -> new ArrayList<>());
        playerRoles.add(fnpsID);
        return playerRoles.size() - 1;
    }

    @Implementation
    protected static synchronized void playerStateChanged(long nativePtr, int state) {
        states.add(state);
    }

    @Implementation
    protected static void videoSizeChanged(long nativePtr, int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    @Implementation
    protected static synchronized void wrapperFrameAvailable(long nativePtr, SurfaceTexture surfaceTexture, int mediaPlayerID) {
        frames.add(mediaPlayerID);
    }

    public static synchronized void reset() {
        roles.clear();
        allSourcesCreated.clear();
        states.clear();
        videoWidth = 0;
        videoHeight = 0;
        frames.clear();
    }
}
