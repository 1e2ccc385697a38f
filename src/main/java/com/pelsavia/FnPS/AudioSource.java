package com.pelsavia.FnPS;

import java.nio.ByteBuffer;

/**
 * One of the engine's spatial audio sources, fed with the PCM of one track role.
 */
public abstract class AudioSource {
    public abstract void initializeSink(int fnpsID, AudioSink audioSink);

    public abstract int getSourceID();

    public abstract void push(ByteBuffer input, int position, int size);

    public abstract void flush();
}
