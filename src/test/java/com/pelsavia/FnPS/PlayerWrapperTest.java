/*
 * Checks getMediaInformation() against media built from ShadowMediaExtractor tracks: the roles it
 * gives audio tracks for each layout, how a video track is counted, and the names of state codes.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerWrapperTest {
    /**
     * Gives every probe its own URI so tracks added for one probe do not join another's.
     */
    private int probes = 0;

    /** Probes a media whose tracks have these channel counts; 0 stands for a video track. */
    private PlayerWrapper.MediaInfo probe(int... channels) {
        Uri uri = Uri.parse("file:///media" + probes++ + ".mp4");
        for (int count : channels) {
            MediaFormat format = count == 0 ? MediaFormat.createVideoFormat("video/avc", 640, 480)
                    : MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, count);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri.toString()), format, new byte[0]);
        }
        // Probing needs only a wrapper, not an initialized player.
        return new ExoPlayer2Wrapper(1L, RuntimeEnvironment.getApplication(), 1).getMediaInformation("test", uri);
    }

    @Test
    public void audioTracksGetRolesByCountAndChannels() {
        // The role depends on channel count, number of tracks and their order, so eight then two
        // differs from two then eight. Six channels, and three stereo tracks, get 0 and so keep
        // their audio internal.
        assertArrayEquals(new int[] {0x1fe}, probe(8).trackIDs);
        assertArrayEquals(new int[] {0x200}, probe(2).trackIDs);
        assertArrayEquals(new int[] {0x7fe}, probe(10).trackIDs);
        assertArrayEquals(new int[] {0}, probe(6).trackIDs);
        assertArrayEquals(new int[] {0x5fe, 0x600}, probe(8, 2).trackIDs);
        assertArrayEquals(new int[] {0x1e, 0x1e0}, probe(2, 8).trackIDs);
        assertArrayEquals(new int[] {0x6, 0x18, 0x60, 0x180}, probe(2, 2, 2, 2).trackIDs);
        assertArrayEquals(new int[] {0, 0, 0}, probe(2, 2, 2).trackIDs);
    }

    @Test
    public void videoTrackIsSkippedInTheAudioTables() {
        // The video track at index 1 counts in numTracks but is skipped in the channel and role
        // arrays, so the stereo track's entries sit at index 1.
        PlayerWrapper.MediaInfo info = probe(8, 0, 2);

        assertEquals(3, info.numTracks);
        assertEquals(1, info.videoTrackIndex);
        assertArrayEquals(new int[] {8, 2}, info.numberChannels);
        assertArrayEquals(new int[] {0x5fe, 0x600}, info.trackIDs);
    }

    @Test
    public void stateNamesCoverKnownAndUnknownCodes() {
        assertEquals("PLAYER_STATE_PAUSED",
                PlayerWrapperInterface.Helper.stateToString(PlayerWrapperInterface.PLAYER_STATE_PAUSED));
        // Any code without a name maps to this one fixed string.
        assertEquals("<unkown>", PlayerWrapperInterface.Helper.stateToString(99));
    }
}
