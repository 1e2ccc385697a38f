/*
 * Unit tests of ExoPlayer2AudioProcessor fed by hand, with a wrapper that is never initialized, so
 * its playing flag follows setPlayWhenReady() alone. The shadows record the roles of the sources
 * created for each native pointer and the bytes pushed to each source ID.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.pelsavia.FnPS.exoplayer2.ExoPlayer2AudioProcessor;
import com.pelsavia.engine.ShadowAudioSink;
import com.pelsavia.engine.ShadowCPPMediaPlayerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayer2AudioProcessorTest {
    /**
     * The native pointer under which the shadow records sources.
     */
    private static final long PTR = 7L;
    private static final AudioProcessor.AudioFormat EIGHT_CHANNELS =
            new AudioProcessor.AudioFormat(48000, 8, C.ENCODING_PCM_16BIT);

    private ExoPlayer2Wrapper wrapper;
    private ExoPlayer2AudioProcessor processor;

    @Before
    public void create() {
        ShadowCPPMediaPlayerListener.reset();
        ShadowAudioSink.reset();
        wrapper = new ExoPlayer2Wrapper(PTR, RuntimeEnvironment.getApplication(), 1);
        // The same two roles the probe gives a file with an eight-channel track followed by a
        // stereo track.
        processor = new ExoPlayer2AudioProcessor(wrapper, new int[] {0x5fe, 0x600});
    }

    @Test
    public void onlySixteenBitPcmIsTakenAndTheOutputIsSixteenBitStereo() throws Exception {
        // Float PCM is refused; only 16-bit input configures.
        assertThrows(AudioProcessor.UnhandledAudioFormatException.class, () -> processor.configure(
                new AudioProcessor.AudioFormat(48000, 8, C.ENCODING_PCM_FLOAT)));

        // The output keeps the input rate but is stereo 16-bit.
        AudioProcessor.AudioFormat output = processor.configure(EIGHT_CHANNELS);
        assertEquals(48000, output.sampleRate);
        assertEquals(2, output.channelCount);
        assertEquals(C.ENCODING_PCM_16BIT, output.encoding);
    }

    @Test
    public void whilePlayingEachSourceGetsTheInputAndTheOutputIsScaledToStereo() throws Exception {
        processor.configure(EIGHT_CHANNELS);
        wrapper.setPlayWhenReady(true);
        ByteBuffer input = ByteBuffer.allocateDirect(4096);

        // 4096 bytes of eight 16-bit channels are 256 frames, so the stereo output is 256 × 2 × 2
        // = 1024 bytes, and each of the two sources gets all 4096 input bytes.
        processor.queueInput(input);
        assertEquals(0, input.remaining());
        assertEquals(1024, processor.getOutput().remaining());
        assertEquals(4096L, (long) ShadowAudioSink.bytes.get(0));
        assertEquals(4096L, (long) ShadowAudioSink.bytes.get(1));

        ByteBuffer refused = ByteBuffer.allocateDirect(4096);
        // A second buffer queued right after the first is left untouched.
        processor.queueInput(refused);
        assertEquals(4096, refused.remaining());
    }

    @Test
    public void monoInputGivesTwiceItsLengthOfStereoOutput() throws Exception {
        // 4096 mono bytes are 2048 frames, giving 2048 × 2 × 2 = 8192 stereo bytes.
        processor.configure(new AudioProcessor.AudioFormat(48000, 1, C.ENCODING_PCM_16BIT));
        ByteBuffer input = ByteBuffer.allocateDirect(4096);

        processor.queueInput(input);
        assertEquals(0, input.remaining());
        assertEquals(8192, processor.getOutput().remaining());
    }

    @Test
    public void whileNotPlayingTheInputIsConsumedAndNothingPushed() throws Exception {
        processor.configure(EIGHT_CHANNELS);
        ByteBuffer input = ByteBuffer.allocateDirect(4096);

        // Without play the input is still consumed, but no source receives any bytes.
        processor.queueInput(input);
        assertEquals(0, input.remaining());
        assertEquals(0, ShadowAudioSink.bytes.size());
    }

    @Test
    public void sourcesAreMadeOnceAndAgainAfterReset() throws Exception {
        processor.configure(EIGHT_CHANNELS);
        // A second configure() with a new rate creates no more sources: the roles are recorded
        // once and all-created is signalled once.
        processor.configure(new AudioProcessor.AudioFormat(44100, 8, C.ENCODING_PCM_16BIT));
        assertEquals(List.of(0x5fe, 0x600), ShadowCPPMediaPlayerListener.roles.get(PTR));
        assertEquals(1, (int) ShadowCPPMediaPlayerListener.allSourcesCreated.get(PTR));

        // reset() lets the next configure() create both sources again and signal all-created a
        // second time.
        processor.reset();
        processor.configure(EIGHT_CHANNELS);
        assertEquals(List.of(0x5fe, 0x600, 0x5fe, 0x600), ShadowCPPMediaPlayerListener.roles.get(PTR));
        assertEquals(2, (int) ShadowCPPMediaPlayerListener.allSourcesCreated.get(PTR));
    }
}
