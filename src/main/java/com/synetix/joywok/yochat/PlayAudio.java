/*
 * Keeps one shared MediaPlayer behind a single static instance, so each play call first stops
 * whatever is playing. play remembers the attachment id and its ImageView, prepares the file
 * asynchronously, and starts it once it is prepared. Completion, errors and a failing setup all go
 * through stop, which releases the player and restores the image. Calling play again with the id
 * that is playing only stops it.
 */
package com.synetix.joywok.yochat;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;

/**
 * Plays one audio attachment at a time (files, posts, mail). Tapping the playing attachment again
 * stops it; the image of the playing attachment is dimmed while it plays.
 */
public class PlayAudio {
    public static final PlayAudio playAudio = new PlayAudio();

    public boolean isPlaying = false;
    public String id = "";
    public ImageView image;
    private MediaPlayer mPlayer;

    public synchronized void play(String path, String fileId, ImageView imageView) {
        // Taken before stop, because stop clears isPlaying; a tap on the playing id thus becomes a
        // plain stop.
        boolean same = isPlaying && id.equals(fileId);
        // Stopping before image is replaced lets the previous attachment's image get its full
        // alpha back.
        stop();
        if (same) {
            return;
        }
        id = fileId == null ? "" : fileId;
        image = imageView;
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(path);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stop();
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    return true;
                }
            });
            mPlayer.prepareAsync();
            // Set right after prepareAsync, so the attachment counts as playing while it is still
            // preparing.
            isPlaying = true;
            showState(true);
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    private synchronized void stop() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            mPlayer.release();
            mPlayer = null;
        }
        if (isPlaying) {
            showState(false);
        }
        isPlaying = false;
    }

    private void showState(boolean playing) {
        if (image != null) {
            image.setAlpha(playing ? 0.5f : 1f);
        }
    }

    /** Stops playing when the screen showing it goes away. */
    public void onDestroy() {
        stop();
        image = null;
    }
}
