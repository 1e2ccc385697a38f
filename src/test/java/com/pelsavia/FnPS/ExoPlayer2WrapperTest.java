/*
 * Plays generated WAV files through a real ExoPlayer under Robolectric, with WavMedia writing and
 * registering each file and running playback. The shadows capture which sources the engine is
 * asked for, how many bytes each receives, the reported video size and the frames.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.video.VideoSize;

import com.pelsavia.device.WavMedia;
import com.pelsavia.engine.ShadowAudioSink;
import com.pelsavia.engine.ShadowCPPMediaPlayerListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayer2WrapperTest {
    private static final long PTR = 42L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void resetEngine() {
        ShadowCPPMediaPlayerListener.reset();
        ShadowAudioSink.reset();
    }

    /**
     * Each file is written at 8000 Hz; initialize() runs here, so the probe has already chosen
     * internal or engine audio.
     */
    private ExoPlayer2Wrapper playerFor(int channels) throws Exception {
        File wav = WavMedia.write(folder.newFile(), channels, 8000, 1);
        WavMedia.register(wav);
        ExoPlayer2Wrapper wrapper = new ExoPlayer2Wrapper(PTR, RuntimeEnvironment.getApplication(), 1);
        wrapper.setContentUri(Uri.fromFile(wav));
        wrapper.initialize();
        return wrapper;
    }

    @Test
    public void eightChannelsPlayToTheEndThroughOneSource() throws Exception {
        ExoPlayer2Wrapper wrapper = playerFor(8);
        wrapper.startMovie();

        assertEquals(PlayerWrapperInterface.PLAYER_STATE_COMPLETED, WavMedia.play(wrapper, 30000));
        // An eight-channel file gets the single role 0x1fe and so one source, which receives 8000
        // × 8 × 2 = 128000 bytes, that is 8000 frames of eight 16-bit channels.
        assertEquals(List.of(0x1fe), ShadowCPPMediaPlayerListener.roles.get(PTR));
        assertEquals(8000L * 8 * 2, (long) ShadowAudioSink.bytes.get(0));
        wrapper.release();
    }

    @Test
    public void monoHasNoRoleSoItsAudioStaysInternal() throws Exception {
        // One channel probes to role 0, so ExoPlayer's own sink plays it and no source is ever
        // requested.
        ExoPlayer2Wrapper wrapper = playerFor(1);
        wrapper.startMovie();

        assertEquals(PlayerWrapperInterface.PLAYER_STATE_COMPLETED, WavMedia.play(wrapper, 30000));
        assertTrue(wrapper.isAudioInternal());
        assertNull(ShadowCPPMediaPlayerListener.roles.get(PTR));
        wrapper.release();
    }

    @Test
    public void pausingAPlayingPlayerReportsPaused() throws Exception {
        ExoPlayer2Wrapper wrapper = playerFor(8);
        wrapper.startMovie();
        // Waits until PLAYING is reported so that played is set before the pause.
        WavMedia.idleUntil(() -> wrapper.update() == PlayerWrapperInterface.PLAYER_STATE_PLAYING, 30000);

        // Because played is set, READY without play-when-ready reports PAUSED, and isPlaying() is
        // already false from setPlayWhenReady().
        wrapper.setPlayWhenReady(false);
        WavMedia.idleUntil(() -> wrapper.update() == PlayerWrapperInterface.PLAYER_STATE_PAUSED, 30000);
        assertEquals(PlayerWrapperInterface.PLAYER_STATE_PAUSED, wrapper.update());
        assertFalse(wrapper.isPlaying());
        wrapper.release();
    }

    @Test
    public void videoSizeAndFramesReachTheEngine() {
        // No initialize() here: surface, size and frame reporting work without a player, and ID 3
        // is what the frame notification should carry.
        ExoPlayer2Wrapper wrapper = new ExoPlayer2Wrapper(PTR, RuntimeEnvironment.getApplication(), 3);
        SurfaceTexture texture = new SurfaceTexture(0);
        wrapper.attachToSurface(texture);

        wrapper.onVideoSizeChanged(new VideoSize(640, 480));
        // Calling SurfaceTexture's postEventFromNative by reflection imitates a frame arriving;
        // the listener then runs when the main looper is idled.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(640, ShadowCPPMediaPlayerListener.videoWidth);
        assertEquals(480, ShadowCPPMediaPlayerListener.videoHeight);
        // Exactly one frame, tagged with this player's ID.
        assertEquals(List.of(3), ShadowCPPMediaPlayerListener.frames);
        wrapper.detachFromSurface();
    }
}
