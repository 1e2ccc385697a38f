// Stands in for the native engine (libFnPS): a plain Robolectric shadow, not the engine itself.
package com.pelsavia.engine;

import com.pelsavia.FnPS.AudioSink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the PCM bytes pushed to each source ID and the flushes of each.
 */
@Implements(AudioSink.class)
public class ShadowAudioSink {
    public static final Map<Integer, Long> bytes = new HashMap<>();
    public static final Map<Integer, Integer> flushes = new HashMap<>();

    @Implementation
    protected static synchronized void nativePush(long nativePtr, int sourceID, ByteBuffer input, int position, int size) {
        bytes.merge(sourceID, (long) size, Long::sum);
    }

    @Implementation
    protected static synchronized void nativeFlush(long nativePtr, int sourceID) {
        flushes.merge(sourceID, 1, Integer::sum);
    }

    public static synchronized void reset() {
        bytes.clear();
        flushes.clear();
    }
}
