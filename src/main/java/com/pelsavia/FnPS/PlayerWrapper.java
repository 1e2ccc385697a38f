/*
 * Abstract base for player wrappers that holds a native pointer and forwards player events to
 * native code through static CPPMediaPlayerListener calls. getMediaInformation probes a content
 * Uri. It first logs whatever metadata MediaMetadataRetriever returns, then uses MediaExtractor to
 * count tracks, find the video track and record each audio track's channel count. It then labels
 * each audio track with a bitmask built from the AUDIO_* flags. The retriever reads through the
 * protected context field, which starts null and is left for subclasses to assign.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public abstract class PlayerWrapper implements PlayerWrapperInterface {
    /**
     * Single-bit flags start at 1 << 1; each direction has a left and a right bit, and the
     * _STEREO, quad and all-direction masks are ORs of those bits, so a layout can be tested with
     * a bitwise AND.
     */
    public static int AUDIO_0L = 1 << 1;
    public static int AUDIO_0R = 1 << 2;
    public static int AUDIO_0_STEREO = AUDIO_0L | AUDIO_0R;
    public static int AUDIO_90L = 1 << 3;
    public static int AUDIO_90R = 1 << 4;
    public static int AUDIO_90_STEREO = AUDIO_90L | AUDIO_90R;
    public static int AUDIO_180L = 1 << 5;
    public static int AUDIO_180R = 1 << 6;
    public static int AUDIO_180_STEREO = AUDIO_180L | AUDIO_180R;
    public static int AUDIO_270L = 1 << 7;
    public static int AUDIO_270R = 1 << 8;
    public static int AUDIO_270_STEREO = AUDIO_270L | AUDIO_270R;
    public static int AUDIO_VOICE_OVER_TRACK = 1 << 9;
    public static int AUDIO_ALL_DIRECTIONS = AUDIO_0_STEREO | AUDIO_90_STEREO | AUDIO_180_STEREO | AUDIO_270_STEREO;
    public static int AUDIO_QUAD_FRONT = AUDIO_0_STEREO | AUDIO_90_STEREO;
    public static int AUDIO_QUAD_BACK = AUDIO_180_STEREO | AUDIO_270_STEREO;

    /**
     * AUDIO_TBE sets bit 10 alongside direction and voice-over bits; the three masks below differ
     * only in whether the eight direction bits, the voice-over bit, or both are included.
     */
    public static int AUDIO_TBE = 1 << 10;

    public static int AUDIO_TBE_8_2 = AUDIO_TBE | AUDIO_ALL_DIRECTIONS | AUDIO_VOICE_OVER_TRACK;
    public static int AUDIO_TBE_8_2_SPATIALIZED = AUDIO_TBE | AUDIO_ALL_DIRECTIONS;
    public static int AUDIO_TBE_8_2_DIEGETIC = AUDIO_TBE | AUDIO_VOICE_OVER_TRACK;

    /**
     * Result of getMediaInformation. numberChannels and trackIDs are parallel arrays indexed by
     * audio-track order, not by stream index, and videoTrackIndex stays -1 when no video track is
     * found.
     */
    public static class MediaInfo {
        Uri uri;
        int numTracks = 0;
        int videoTrackIndex = -1;
        int numAudioTracks = 0;
        int[] numberChannels = null;
        int[] trackIDs = null;
        String metadata = "";

        /**
         * Arrays start empty rather than null, so toString and callers see length 0 until a probe
         * fills them.
         */
        public MediaInfo() {
            trackIDs = new int[0];
            numberChannels = new int[0];
        }

        public String toString() {
            String info = "";
            if (uri != null) {
                info = info + uri.toString();
            } else {
                info = info + "<null>";
            }
            info = info + " numTracks:" + Integer.toString(numTracks);
            info = info + " videoTrackIndex:" + Integer.toString(videoTrackIndex);
            info = info + " numAudioTracks:" + Integer.toString(numAudioTracks);
            info = info + " metadata:" + metadata;
            if (numberChannels != null) {
                for (int i = 0; i < numberChannels.length; ++i) {
                    // Channel counts are printed in hex, so a 10-channel track shows as "a".
                    info += "\nnumberChannels[" + Integer.toString(i) + "]:" + Integer.toHexString(numberChannels[i]);
                }
            }

            if (trackIDs != null) {
                for (int i = 0; i < trackIDs.length; ++i) {
                    info += "\ntrackIDs[" + Integer.toString(i) + "]:" + Integer.toHexString(trackIDs[i]);
                }
            }

            return info;
        }
    }

    protected Context context = null;

    PlayerWrapper(long object) {
        native_ptr_ = object;
        System.gc();
    }

    /**
     * Returns null only when MediaExtractor cannot open the Uri; a metadata failure is just
     * logged. Audio-track counts other than 1, 2 or 4, and unmatched channel counts, leave
     * trackIDs entries at 0.
     */
    public MediaInfo getMediaInformation(String tag, Uri uri) {
        MediaInfo mediaInfo = new MediaInfo();
        mediaInfo.uri = uri;

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(context, uri);
            // Every integer key from 0 to 999 is tried, and only keys with a non-null value are
            // logged.
            for (int i = 0; i < 1000; ++i) {
                if (metaRetriever.extractMetadata(i) != null) {
                        FnPLog.v(tag, "Metadata: " + metaRetriever.extractMetadata(i));
                }
            }
        } catch (Exception e) {
            FnPLog.v(tag, "getMediaInformation() \"" + uri.toString() + "\" Exception: " + e.getMessage());
        } finally {
            try {
                metaRetriever.release();
            } catch (IOException e) {
                // Declared from API 29 on; the probe does not depend on it.
            }
        }

        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            // The extractor receives the Uri's string form rather than the context, so the two
            // probes may resolve the source differently.
            mediaExtractor.setDataSource(uri.toString());
        } catch (IOException e) {
            mediaExtractor.release();
            return null;
        }

        // First pass: counts audio tracks so the arrays can be sized. If there are several video
        // tracks, the last index wins.
        mediaInfo.numTracks = mediaExtractor.getTrackCount();
        for (int i = 0; i < mediaInfo.numTracks; ++i) {
            MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.contains("video/")) {
                mediaInfo.videoTrackIndex = i;
                FnPLog.v(tag, "Found video track in stream #" + Integer.toString(mediaInfo.videoTrackIndex));
            } else if (mime.contains("audio/")) {
                FnPLog.v(tag, "Found audio track in stream #" + Integer.toString(i) + " " + mime);
                mediaInfo.numAudioTracks++;
            }
        }

        mediaInfo.trackIDs = new int[mediaInfo.numAudioTracks];
        mediaInfo.numberChannels = new int[mediaInfo.numAudioTracks];

        // Second pass: trackIndex advances only on audio tracks, keeping it in step with the array
        // slots. A track without a channel count keeps 0.
        int trackIndex = 0;
        for (int i = 0; i < mediaInfo.numTracks; ++i) {
            MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.contains("video/")) {
                continue;
            } else if (mime.contains("audio/")) {
                if (mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    mediaInfo.numberChannels[trackIndex] = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else {
                    FnPLog.v(tag, "No audio track channel info found in audio stream");
                }
                ++trackIndex;
            }
        }

        mediaExtractor.release();

        // Identify and detect possible audio sources.
        if (mediaInfo.numAudioTracks == 4) {
            // Four audio tracks are taken as one stereo pair per direction, in the order 0, 90,
            // 180, 270.
            mediaInfo.trackIDs[0] = AUDIO_0_STEREO;
            mediaInfo.trackIDs[1] = AUDIO_90_STEREO;
            mediaInfo.trackIDs[2] = AUDIO_180_STEREO;
            mediaInfo.trackIDs[3] = AUDIO_270_STEREO;
        }
        // A single track is labelled by channel count: 8 gives all directions, 2 gives voice-over,
        // and 10 gives the full TBE 8+2 mask.
        if (mediaInfo.numAudioTracks == 1) {
            if (mediaInfo.numberChannels[0] == 8) {
                mediaInfo.trackIDs[0] = AUDIO_ALL_DIRECTIONS;
            }
            if (mediaInfo.numberChannels[0] == 2) {
                mediaInfo.trackIDs[0] = AUDIO_VOICE_OVER_TRACK;
            }
            if (mediaInfo.numberChannels[0] == 10) {
                mediaInfo.trackIDs[0] = AUDIO_TBE_8_2; // Spatial + Diegetic in one track.
            }
        }
        // Only the exact order 8 then 2 channels is the TBE split; any other pair, including two
        // stereo tracks, is read as quad front and back.
        if (mediaInfo.numAudioTracks == 2) {
            if (mediaInfo.numberChannels[0] == 8 && mediaInfo.numberChannels[1] == 2) {
                mediaInfo.trackIDs[0] = AUDIO_TBE_8_2_SPATIALIZED;
                mediaInfo.trackIDs[1] = AUDIO_TBE_8_2_DIEGETIC;
            } else {
                mediaInfo.trackIDs[0] = AUDIO_QUAD_FRONT;
                mediaInfo.trackIDs[1] = AUDIO_QUAD_BACK;
            }
        }

        return mediaInfo;
    }

    // Native code interaction
    private long native_ptr_ = 0;

    /**
     * Opaque handle passed to every native callback; the native side supplies it through the
     * constructor.
     */
    public long getNativePtr() {
        return native_ptr_;
    }

    /**
     * Called once a processor has registered all its sources through onNewAudioSource.
     */
    public void onAllAudioSourcesCreated() {
        CPPMediaPlayerListener.nativeAllAudioSourcesCreated(getNativePtr());
    }

    /**
     * Gets a native source ID for the given layout flag, builds a sink tied to the native pointer
     * and this source, and hands both to the source; audio pushed to the source then reaches
     * native code through the sink.
     */
    public void onNewAudioSource(int fnpsID, AudioSource audioSource) {
        int sourceID = CPPMediaPlayerListener.nativeCreateAudioSourceID(getNativePtr(), fnpsID);
        AudioSink audioSink = new AudioSink(getNativePtr(), audioSource);
        audioSource.initializeSink(sourceID, audioSink);
    }

    /**
     * state is one of the PLAYER_STATE_* codes from PlayerWrapperInterface.
     */
    public void onPlayerStateChanged(int state) {
        CPPMediaPlayerListener.playerStateChanged(native_ptr_, state);
    }

    public void onVideoSizeChanged(int width, int height) {
        CPPMediaPlayerListener.videoSizeChanged(native_ptr_, width, height);
    }

    public void onWrapperFrameAvailable(SurfaceTexture surfaceTexture, int mediaPlayerID) {
        CPPMediaPlayerListener.wrapperFrameAvailable(native_ptr_, surfaceTexture, mediaPlayerID);
    }
}
