/*
 * Plays one audio clip at a time through a shared instance, tracking the current clip by an id
 * kept in a static field. playAudio releases any earlier player, creates a new MediaPlayer, sets
 * normal audio mode with the speakerphone on and prepares asynchronously. Playback starts in the
 * prepared callback, and the id is cleared on completion, on error or by stopAudio. isPlayingID
 * lets other code ask whether a given id is the current clip.
 */
package com.synetix.joywok;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

public class AudioPlayer {
    private MediaPlayer mediaPlayer;
    private static String playingID;
    private int position;
    
    private static AudioPlayer player;
    
    /**
     * Creates the single instance lazily; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized AudioPlayer shareAudioPlayer() {
    	if (player==null) {
			player = new AudioPlayer();
		}
    	return player;
    }
    /**
     * Compares ignoring case; a null id returns false, so it never matches while nothing is
     * playing.
     */
    public static boolean isPlayingID(String id) {
    	if (id==null) {
			return false;
		}
    	return (id.equalsIgnoreCase(playingID));
    }

    public void playAudio(final String id, String path, final Context context) {
        // Releasing the previous player first keeps at most one clip playing before playingID is
        // reassigned.
        stopAudio();
        mediaPlayer = new MediaPlayer();
         playingID = id;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.stop();
                    mp.release();
                    playingID=null;
                    Toast.makeText(context, R.string.play_failure, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            
           
            
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playingID = null;
                    mp.release();
                }
            });

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("AudioPlayer", "IllegalArgumentException");
            stopAudio();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e("AudioPlayer", "IllegalStateException");
            stopAudio();
        } catch (IOException e) {
            Toast.makeText(context, R.string.play_failure, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            stopAudio();
        }

    }

    public void stopAudio(String id) {
        // id must not be null. The player stops only when id matches the current clip ignoring
        // case, so a call for an older clip cannot stop a newer one.
        if (id.equalsIgnoreCase(playingID) && mediaPlayer != null) {
            stopAudio();
        }
    }
    public void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            playingID = null;
            mediaPlayer = null;
        }
    }

    private final class MyPhoneListener extends PhoneStateListener {
        /**
         * Stops playback on an incoming call and seeks back to the saved
         * position once the phone is idle again.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (mediaPlayer.isPlaying()) {
                    position = mediaPlayer.getCurrentPosition();
                    mediaPlayer.stop();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (position > 0) {
                    mediaPlayer.seekTo(position);
                    position = 0;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Private, so the only way to get an instance is shareAudioPlayer.
     */
    private AudioPlayer() {
    }
}
