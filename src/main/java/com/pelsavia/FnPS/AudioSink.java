package com.pelsavia.FnPS;

import java.nio.ByteBuffer;

/**
 * Hands a source's PCM to the engine, under the source's ID and the player's native pointer.
 */
public class AudioSink {
    private final long nativePtr;
    private final AudioSource source;

    public AudioSink(long nativePtr, AudioSource source) {
        this.nativePtr = nativePtr;
        this.source = source;
    }

    public void push(ByteBuffer input, int position, int size) {
        nativePush(nativePtr, source.getSourceID(), input, position, size);
    }

    public void flush() {
        nativeFlush(nativePtr, source.getSourceID());
    }

    private static native void nativePush(long nativePtr, int sourceID, ByteBuffer input, int position, int size);

    private static native void nativeFlush(long nativePtr, int sourceID);
}
