/*
 * Contract that every player wrapper implements. It also holds the integer player-state codes 0 to
 * 6 and a Helper that turns a code into its constant name for logging.
 */
package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;
import android.net.Uri;

public interface PlayerWrapperInterface {
    /**
     * State codes are plain ints, so they can be passed unchanged through onPlayerStateChanged to
     * native code and compared there.
     */
    int PLAYER_STATE_PRE_INIT = 0;
    int PLAYER_STATE_READY = 1;
    int PLAYER_STATE_ERROR = 2;
    int PLAYER_STATE_PLAYING = 3;
    int PLAYER_STATE_COMPLETED = 4;
    int PLAYER_STATE_BUFFERING = 5;
    int PLAYER_STATE_PAUSED = 6;

    public static class Helper {
        /**
         * Maps each known code to its constant name; any other value, including a negative one,
         * returns the "<unkown>" string exactly as spelled.
         */
        public static String stateToString(int playerState) {
            String stateName = "<unkown>";
            switch(playerState) {
                case PlayerWrapperInterface.PLAYER_STATE_PRE_INIT:
                    stateName = "PLAYER_STATE_PRE_INIT";
                    break;
                case PlayerWrapperInterface.PLAYER_STATE_READY:
                    stateName = "PLAYER_STATE_READY";
                    break;
                case PlayerWrapperInterface.PLAYER_STATE_ERROR:
                    stateName = "PLAYER_STATE_ERROR";
                    break;
                case PlayerWrapperInterface.PLAYER_STATE_PLAYING:
                    stateName = "PLAYER_STATE_PLAYING";
                    break;
                case PlayerWrapperInterface.PLAYER_STATE_COMPLETED:
                    stateName = "PLAYER_STATE_COMPLETED";
                    break;
                case PlayerWrapperInterface.PLAYER_STATE_BUFFERING:
                    stateName = "PLAYER_STATE_BUFFERING";
                    break;
                case PlayerWrapperInterface.PLAYER_STATE_PAUSED:
                    stateName = "PLAYER_STATE_PAUSED";
                    break;
            }

            return stateName;
        }
    }

    void attachToSurface(SurfaceTexture surfaceTexture);

    void detachFromSurface();

    /**
     * Positions are ints; the unit is left to each implementation, and seekTo takes the same kind
     * of value.
     */
    int getCurrentPosition();
    boolean getPlayWhenReady();
    int getLastPosition();
    void initialize();
    boolean initialized();

    boolean releasable();
    void release();
    boolean isAudioInternal();
    boolean isPlaying();
    void onFrameAvailable();
    void seekTo(int position);

    void setContentUri(Uri uri);
    void setPlayWhenReady(boolean playWhenReady);
    void startMovie();
    int update();
}
