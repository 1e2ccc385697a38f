/*
 * Drives one ExoPlayer instance for the engine and reports its state, video size and frames back
 * through PlayerWrapper's callbacks. initialize() probes the URI, and when any audio track has a
 * nonzero role it builds the player with an audio sink whose processor feeds the engine's sources;
 * otherwise ExoPlayer's default sink is used. Position, play-when-ready and the output surface are
 * kept in fields as well as in the player, so release() followed by initialize() builds a new
 * player that resumes where the old one stopped. ExoPlayer's callbacks turn the player's state
 * into a PLAYER_STATE_* code, which update() hands to the engine each frame.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.video.VideoSize;
import com.pelsavia.FnPS.exoplayer2.ExoPlayer2AudioProcessor;

/**
 * Plays one URI through ExoPlayer for the engine, which creates it. When the probe gives the audio
 * tracks roles, their decoded PCM goes to the engine's audio sources instead of the device.
 */
public class ExoPlayer2Wrapper extends PlayerWrapper implements Player.Listener, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "EPlyr2";

    /**
     * Passed along with every frame notification in onFrameAvailable().
     */
    private final int mediaPlayerID;
    private Uri uri = null;
    private SimpleExoPlayer player = null;
    private SurfaceTexture surfaceTexture = null;
    private Surface surface = null;
    /**
     * One role per audio track from the probe; 0 means the track has no role, and a single nonzero
     * entry is enough to route audio away from the default sink.
     */
    private int[] trackIDs = new int[0];
    private boolean audioInternal = true;
    /**
     * Set by the first STATE_READY and cleared by release(); initialized() reports it.
     */
    private boolean ready = false;
    /**
     * Kept here so a player built later by initialize() starts with the last requested value.
     */
    private boolean playWhenReady = false;
    /** Whether the player has played since it was prepared, so that a pause can be told apart. */
    private boolean played = false;
    /**
     * Read on ExoPlayer's playback thread by the audio processor.
     */
    private volatile boolean playing = false;
    /**
     * Playback position in milliseconds, saved on release() and every update(), used as the seek
     * target when initialize() builds a player and reported as the position while no player
     * exists.
     */
    private int lastPosition = 0;
    /**
     * The last PLAYER_STATE_* code passed to onPlayerStateChanged().
     */
    private int state = PLAYER_STATE_PRE_INIT;

    public ExoPlayer2Wrapper(long object, Context context, int mediaPlayerID) {
        super(object);
        this.context = context;
        this.mediaPlayerID = mediaPlayerID;
    }

    public void setContentUri(Uri uri) {
        this.uri = uri;
    }

    public void initialize() {
        // A null result leaves no tracks, so the audio stays internal.
        MediaInfo mediaInfo = getMediaInformation(TAG, uri);
        FnPLog.v(TAG, "initialize() " + mediaInfo);
        trackIDs = mediaInfo != null ? mediaInfo.trackIDs : new int[0];
        audioInternal = true;
        // For example {0, 0, 0} keeps audioInternal true, while {0x5fe, 0x600} clears it.
        for (int trackID : trackIDs) {
            if (trackID != 0) {
                audioInternal = false;
            }
        }

        DefaultRenderersFactory renderersFactory;
        if (audioInternal) {
            renderersFactory = new DefaultRenderersFactory(context);
        } else {
            // The override puts an ExoPlayer2AudioProcessor into DefaultAudioSink's processor
            // chain so decoded PCM reaches the engine's sources, keyed by the same trackIDs.
            renderersFactory = new DefaultRenderersFactory(context) {
                @Override
                protected com.google.android.exoplayer2.audio.AudioSink buildAudioSink(Context context,
                        boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
                    return new DefaultAudioSink(AudioCapabilities.getCapabilities(context),
                            new AudioProcessor[] {new ExoPlayer2AudioProcessor(ExoPlayer2Wrapper.this, trackIDs)});
                }
            };
        }

        // Cleared for each new player so that its first READY without play reports READY rather
        // than PAUSED.
        played = false;
        player = new SimpleExoPlayer.Builder(context, renderersFactory).build();
        player.addListener(this);
        player.setMediaItem(MediaItem.fromUri(uri));
        // A surface attached before this player existed is handed over here.
        if (surface != null) {
            player.setVideoSurface(surface);
        }
        // Resumes from the saved or requested position, which is 0 the first time.
        player.seekTo(lastPosition);
        player.setPlayWhenReady(playWhenReady);
        // prepare() comes after the item, surface, position and play-when-ready are set, so the
        // player starts with all of them.
        player.prepare();
    }

    public boolean initialized() {
        return ready;
    }

    public boolean releasable() {
        return player != null;
    }

    public void release() {
        if (player != null) {
            // The position is read before release() so the next initialize() seeks back to it.
            lastPosition = (int) player.getCurrentPosition();
            player.release();
            player = null;
        }
        ready = false;
        // Cleared so the audio processor stops pushing PCM to the engine's sources.
        playing = false;
    }

    public void attachToSurface(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        // Each new frame then calls onFrameAvailable(SurfaceTexture) below.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        // Without a player the surface waits in the field until initialize() applies it.
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    public void detachFromSurface() {
        if (player != null) {
            // The player lets go of the surface before the surface itself is released.
            player.clearVideoSurface();
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        onFrameAvailable();
    }

    public void onFrameAvailable() {
        // Forwards the stored texture, which is null after detachFromSurface(), together with this
        // player's ID.
        onWrapperFrameAvailable(surfaceTexture, mediaPlayerID);
    }

    public void startMovie() {
        setPlayWhenReady(true);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Set at once rather than on ExoPlayer's callback, so the audio processor follows the
        // request straight away.
        playing = playWhenReady;
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        } else {
            // With no player the seek target is kept and applied by initialize().
            lastPosition = position;
        }
    }

    public int getCurrentPosition() {
        return player != null ? (int) player.getCurrentPosition() : lastPosition;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    /**
     * Called each frame by the engine.
     */
    public int update() {
        // Keeps getLastPosition() current while the player runs.
        if (player != null) {
            lastPosition = (int) player.getCurrentPosition();
        }
        return state;
    }

    public boolean isAudioInternal() {
        return audioInternal;
    }

    /**
     * Both callbacks recompute the state from the player rather than from their arguments.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        updateState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        updateState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        FnPLog.v(TAG, "onPlayerError() " + error.getMessage());
        playing = false;
        // PLAYER_STATE_ERROR stays until a later playback-state or play-when-ready callback
        // recomputes the state.
        setState(PLAYER_STATE_ERROR);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        onVideoSizeChanged(videoSize.width, videoSize.height);
    }

    /**
     * Maps ExoPlayer's state to a PLAYER_STATE_* code; STATE_IDLE keeps the current one. For
     * example startMovie() on a ready player gives PLAYING and sets played, a later
     * setPlayWhenReady(false) gives PAUSED, while a player that is ready but never played gives
     * READY. It reads player, so it runs only from this player's listener callbacks.
     */
    private void updateState() {
        int newState = state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                newState = PLAYER_STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                ready = true;
                if (player.getPlayWhenReady()) {
                    played = true;
                    newState = PLAYER_STATE_PLAYING;
                } else if (played) {
                    newState = PLAYER_STATE_PAUSED;
                } else {
                    newState = PLAYER_STATE_READY;
                }
                break;
            case Player.STATE_ENDED:
                playing = false;
                newState = PLAYER_STATE_COMPLETED;
                break;
        }
        setState(newState);
    }

    private void setState(int newState) {
        // Only a change is reported, so repeated callbacks with the same outcome notify the engine
        // once.
        if (newState != state) {
            state = newState;
            onPlayerStateChanged(state);
        }
    }
}
