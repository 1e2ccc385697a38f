package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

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

import java.io.File;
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
        assertEquals(List.of(0x1fe), ShadowCPPMediaPlayerListener.roles.get(PTR));
        assertTrue(ShadowAudioSink.bytes.get(0) > 0);
        wrapper.release();
    }
}
