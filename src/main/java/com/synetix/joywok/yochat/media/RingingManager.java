/*
 * Plays the call alert according to the device ringer mode: a looping tone from the app's raw
 * resource video_tone in normal mode, a repeating vibration in vibrate mode, and nothing in silent
 * mode. ring() starts only while neither player nor vibrator is held, and stop() releases both and
 * clears them so ring() can start again.
 */
package com.synetix.joywok.yochat.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import java.io.IOException;

public class RingingManager {

    private Context mContext = null;
    private MediaPlayer mMediaPlayer = null;
    private Vibrator mVibrator = null;

    public RingingManager(Context ctx) {
        mContext = ctx;
    }

    public void ring() {
        // In silent mode both stay null, so each later ring() checks the ringer mode again.
        if (mMediaPlayer == null && mVibrator == null) playRinging();
    }

    public void stop() {
        stopRinging();
        stopVibrator();
    }

    private void playRinging() {
        String toneUri = String.format("android.resource://%s/raw/%s",
                mContext.getPackageName(), "video_tone");
        Uri uri = Uri.parse(toneUri);
        AudioManager audioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);

        audioManager.setMode(AudioManager.MODE_RINGTONE);
        int x = audioManager.getRingerMode();
        switch (x) {
            case AudioManager.RINGER_MODE_NORMAL:
                mMediaPlayer = new MediaPlayer();
                try {
                    mMediaPlayer.setDataSource(mContext, uri);
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (IOException e) {
                    // On failure the player is still kept, so ring() will not retry until stop()
                    // clears it.
                    e.printStackTrace();
                }
                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                startVibrator();
                break;
        }
    }

    private void stopRinging() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

    }

    private void startVibrator() {
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Off and on times in milliseconds: wait 1 s, vibrate 2 s, twice, after which the
        // wait-then-vibrate pair repeats until cancel().
        long[] pattern = { 1000, 2000, 1000, 2000 };
        mVibrator.vibrate(pattern, 2); // 从下标2开始循环振动
    }

    private void stopVibrator() {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

}
