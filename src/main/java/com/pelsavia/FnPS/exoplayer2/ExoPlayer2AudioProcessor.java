/*
 * ExoPlayer AudioProcessor that taps decoded 16-bit PCM. While the wrapper reports playing, each
 * queued input buffer is pushed unchanged to one AudioSource per trackIDs entry, and each source
 * forwards it to its native AudioSink. getOutput returns a buffer whose limit is sized for two
 * output channels. Sources are created on the first configure that changes the format and are
 * registered through the wrapper. flush empties the output and flushes the sources, and reset
 * drops the sources so the next configure rebuilds them.
 */
package com.pelsavia.FnPS.exoplayer2;

import com.pelsavia.FnPS.AudioSink;
import com.pelsavia.FnPS.AudioSource;
import com.pelsavia.FnPS.ExoPlayer2Wrapper;
import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExoPlayer2AudioProcessor implements AudioProcessor {
    /**
     * Two channels of 16-bit samples give a 4-byte output frame.
     */
    private static final int OUTPUT_CHANNEL_COUNT = 2;
    private static final int OUTPUT_FRAME_SIZE = OUTPUT_CHANNEL_COUNT * 2;
    private static final int FRAMES_PER_OUTPUT_BUFFER = 1024;
    private int[] trackIDs;

    /**
     * Receives its native ID and sink from the wrapper's onNewAudioSource. push and flush need
     * initializeSink to have run first, because audioSink starts null.
     */
    class myAudioSource extends AudioSource {
        private int fnpsID = -1;
        private AudioSink audioSink = null;

        public myAudioSource() {
        }

        public void initializeSink(int fnpsID, AudioSink audioSink) {
            // A negative ID is only logged; it is still stored.
            if (fnpsID < 0) {
                FnPLog.v("EPlyr2", "Unable to initialize the source ID");
            }
            this.fnpsID = fnpsID;
            this.audioSink = audioSink;
        }

        public int getSourceID() {
            return fnpsID;
        }

        public void push(ByteBuffer input, int position, int size) {
            audioSink.push(input, position, size);
        }

        public void flush() {
            audioSink.flush();
        }
    }

    private myAudioSource sources[];

    private int sampleRateHz = 0;
    private int channelCount = 0;
    private ByteBuffer dataBuffer = null;
    private boolean inputEnded;
    private int readBytes = 0;
    private ExoPlayer2Wrapper exoplayer2wrapper = null;
    private ByteBuffer silenceBuffer = null;

    /**
     * Starting at Format.NO_VALUE makes the first configure with a real rate and channel count
     * report a change and build the sources.
     */
    public ExoPlayer2AudioProcessor(ExoPlayer2Wrapper exoplayer2wrapper, int trackIDs[]) {
        this.trackIDs = trackIDs;
        sampleRateHz = Format.NO_VALUE;
        channelCount = Format.NO_VALUE;
        this.exoplayer2wrapper = exoplayer2wrapper;
    }

    private static void dumpByteBuffer(String header, ByteBuffer buffer) {
        FnPLog.v("EPlr2", header + ": capacity: " + buffer.capacity() + " position: " + buffer.position() + " limit: " + buffer.limit());
    }

    @Override
    public AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        // The output always reports the input sample rate with 2 channels of 16-bit PCM, whatever
        // the input channel count.
        configure(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, inputAudioFormat.encoding);
        return new AudioFormat(inputAudioFormat.sampleRate, getOutputChannelCount(), getOutputEncoding());
    }

    public synchronized boolean configure(int sampleRateHz, int channelCount, @C.Encoding int encoding)
            throws UnhandledAudioFormatException {
        boolean configChange = false;

        // Only 16-bit PCM is accepted; any other encoding is rejected before any state changes.
        if (encoding != C.ENCODING_PCM_16BIT) {
            throw new UnhandledAudioFormatException(new AudioFormat(sampleRateHz, channelCount, encoding));
        }

        if (this.sampleRateHz != sampleRateHz || this.channelCount != channelCount) {
            this.sampleRateHz = sampleRateHz;
            this.channelCount = channelCount;
            configChange = true;

            FnPLog.v("EPlr2", "Sample rate: " + Integer.toString(sampleRateHz) + " nb channels: " + Integer.toString(channelCount));

            // Sources are built only when none exist, so a later format change keeps the same
            // sources; only reset clears them.
            if (sources == null) {
                sources = new myAudioSource[trackIDs.length];
                for (int i = 0; i < sources.length; ++i) {
                    sources[i] = new myAudioSource();
                    this.exoplayer2wrapper.onNewAudioSource(trackIDs[i], sources[i]);
                }
                this.exoplayer2wrapper.onAllAudioSourcesCreated();
            }

            if (silenceBuffer == null) {
                silenceBuffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
                ((Buffer) silenceBuffer).position(0).limit(4096);
                for (int i = 0; i < 4096; ++i) {
                    silenceBuffer.put(i, (byte) 0);
                }
                ((Buffer) silenceBuffer).position(0);
            }

            if (dataBuffer == null) {
                // The limit starts at 0, so hasRemaining is false and the first queueInput call is
                // accepted.
                dataBuffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
                ((Buffer) dataBuffer).clear();
                ((Buffer) dataBuffer).limit(0);
            }
        }

        return configChange;
    }

    @Override
    public void flush() {
        // Needs configure to have created dataBuffer and sources. Emptying the output lets the
        // next queueInput proceed.
        FnPLog.v("EPlr2", "flush");
        inputEnded = false;
        ((Buffer) dataBuffer).clear().limit(0);
        for (int i = 0; i < sources.length; ++i) {
            sources[i].flush();
        }
    }

    public int getOutputChannelCount() {
        return OUTPUT_CHANNEL_COUNT;
    }

    @C.PcmEncoding
    public int getOutputEncoding() {
        return C.ENCODING_PCM_16BIT;
    }

    @Override
    public synchronized void reset() {
        // dataBuffer is kept. Zeroing the rate and channel count makes the next configure count as
        // a change, so the sources are rebuilt.
        silenceBuffer = null;
        sources = null;
        sampleRateHz = 0;
        channelCount = 0;
    }

    @Override
    public boolean isActive() {
        // Always active, so ExoPlayer always routes audio through this processor.
        return true;
    }

    @Override
    public ByteBuffer getOutput() {
        return dataBuffer;
    }

    @Override
    public boolean isEnded() {
        return inputEnded;
    }

    @Override
    public void queueEndOfStream() {
        inputEnded = true;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        // While earlier output is still unread, the input is left untouched and unconsumed, so
        // ExoPlayer offers it again later.
        if (dataBuffer.hasRemaining()) {
            return;
        }

        int position = inputBuffer.position();
        int remaining = inputBuffer.remaining();
        readBytes =  remaining;

        // Every source receives the same buffer, start position and byte count. Nothing is pushed
        // while paused, but the input is still consumed.
        if (exoplayer2wrapper.isPlaying()) {
            for (int i = 0; i < sources.length; ++i) {
                sources[i].push(inputBuffer, inputBuffer.position(), remaining);
            }
        }

        // Grows to the input capacity, or to the output of a full input if larger (mono), and never
        // shrinks.
        int outputCapacity = Math.max(inputBuffer.capacity(), inputBuffer.capacity() * OUTPUT_CHANNEL_COUNT / channelCount);
        if (dataBuffer.capacity() < outputCapacity) {
            dataBuffer = ByteBuffer.allocateDirect(outputCapacity).order(ByteOrder.nativeOrder());
        }

        ((Buffer) inputBuffer).limit(position + readBytes);

        ((Buffer) dataBuffer).position(0);
        // The output window starts at 0, and only its limit is set from lenRead. The lines after
        // it move the input position to its end, marking the whole buffer as consumed.
        int dataBufferPosition = dataBuffer.position();
        // Output length scales by 2 / channelCount, one stereo frame per input frame. For example,
        // 4096 bytes of 8-channel input give 4096 * 2 / 8 = 1024 bytes; mono input doubles.
        int lenRead = readBytes * OUTPUT_CHANNEL_COUNT / channelCount;
        ((Buffer) dataBuffer).limit(dataBufferPosition + lenRead);
        ((Buffer) dataBuffer).position(dataBufferPosition);

        ((Buffer) inputBuffer).limit(position + remaining);
        ((Buffer) inputBuffer).position(position + readBytes);
    }
}
