/*
 * Plays a queue of audio items one at a time in a background service, driven by intents built by
 * startPlay, cancelPlayAudio and cancelAllAudio. onStartCommand dispatches on the command extra. A
 * new list cancels the old queue, and playNextAudio picks the first item still in STATE_NOT_START
 * and prepares it asynchronously. PlayListener receives the prepared, completion and error
 * callbacks of the single MediaPlayer; completion removes the item and chains to the next one, so
 * the queue drains itself. Items leave mAudioData once they are canceled, completed or fail, and
 * those changes are posted on EventBus.
 */
package com.synetix.joywok.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.events.AudioPlayEvent;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AudioPlayService extends Service {
    public static final String EXTRA_START_CMD = "start_cmd";
    public static final int CMD_START_PALY = 10;
    public static final int CMD_CANCEL_PALY = 11;
    public static final int CMD_CANCEL_ALL = 12;

    public static final String EXTRA_AUDIO_DATA = "audio_data";
    public static final String EXTRA_CANCEL_DATA = "cancel_data";

    private MediaPlayer mMediaPlayer = null;
    /**
     * The play queue in list order; it stays null until the first list arrives, and items are
     * removed as they finish, fail or are canceled.
     */
    private List<AudioInfo> mAudioData = null;

    /**
     * Shared by all three player callbacks; its currentAudioInfo is the item last handed to the
     * player.
     */
    private PlayListener mPlayListener = new PlayListener();


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing command extra yields 0, which matches no command, so the intent is
            // ignored.
            int cmd = intent.getIntExtra(EXTRA_START_CMD, 0);
            if (cmd == CMD_START_PALY) {
                ArrayList<AudioInfo> audioList = (ArrayList<AudioInfo>) intent.getSerializableExtra(EXTRA_AUDIO_DATA);
                if (audioList != null && audioList.size() > 0)
                    onNewPlayData(audioList);
            } else if (cmd == CMD_CANCEL_PALY) {
                // A cancel that arrives before any list has been queued is ignored.
                if (mAudioData != null && mAudioData.size() > 0) {
                    List<Long> cancelList = (ArrayList<Long>) intent.getSerializableExtra(EXTRA_CANCEL_DATA);
                    if (cancelList != null && cancelList.size() > 0) {
                        // Only a cancel that hit the item in STATE_PLAYING or STATE_PREPARING returns true, so
                        // playback then moves on to the next unplayed item.
                        if (onCancelPlayData(cancelList, true)) { //取消了正在播放的
                            playNextAudio();
                        }
                    }
                }
            } else if (cmd == CMD_CANCEL_ALL) {
                // getAllIds returns null for an empty queue, so an idle service does nothing here.
                List<Long> cancelList = getAllIds();
                if (cancelList != null && cancelList.size() > 0) {
                    // With routine false the result is always false and nothing new is started, so
                    // cancel-all leaves the player idle.
                    onCancelPlayData(cancelList, false);
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent, and the queue is not rebuilt.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destoryMediaPlayer();
    }

    public static void startPlay(Context ctx, ArrayList<AudioInfo> audios) {
        Intent intent = new Intent(ctx, AudioPlayService.class);
        intent.putExtra(EXTRA_START_CMD, CMD_START_PALY);
        intent.putExtra(EXTRA_AUDIO_DATA, audios);
        ctx.startService(intent);
    }

    /**
     * The single id is wrapped in a list because onStartCommand reads EXTRA_CANCEL_DATA as an
     * ArrayList of Long.
     */
    public static void cancelPlayAudio(Context ctx, long id) {
        Intent intent = new Intent(ctx, AudioPlayService.class);
        intent.putExtra(EXTRA_START_CMD, CMD_CANCEL_PALY);
        ArrayList<Long> cancelIdList = new ArrayList<>();
        cancelIdList.add(id);
        intent.putExtra(EXTRA_CANCEL_DATA, cancelIdList);
        ctx.startService(intent);
    }

    public static void cancelAllAudio(Context ctx) {
        Intent intent = new Intent(ctx, AudioPlayService.class);
        intent.putExtra(EXTRA_START_CMD, CMD_CANCEL_ALL);
        ctx.startService(intent);
    }

    private void onNewPlayData(List<AudioInfo> audios) {
        // Toggle check: if the new list starts with the item now in the player, the request stops
        // playback instead of restarting it. For example, list [7, 8] while id 7 plays stops 7 and
        // leaves the queue empty; a list starting with 9 replaces the queue and plays 9.
        boolean onPlayingFirst = false;
        if (audios != null && audios.size() > 0) {
            AudioInfo ai = audios.get(0);
            if (mPlayListener.currentAudioInfo != null && mPlayListener.currentAudioInfo.id == ai.id) {
                onPlayingFirst = true;
            }
        }

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        // reset returns the player to the idle state so that a later setDataSource is accepted.
        mMediaPlayer.reset();
        if (mAudioData != null && mAudioData.size() > 0) {
            List<Long> cancelIdList = new ArrayList<>();
            for (AudioInfo ai : mAudioData) {
                cancelIdList.add(ai.id);
            }
            // Each old item gets STATE_CANCELED and an event before the new list is installed.
            onCancelPlayData(cancelIdList, false);
        }

        if (onPlayingFirst) {
            mAudioData = null;
            mPlayListener.currentAudioInfo = null;
        } else {
            mAudioData = audios;
            playNextAudio();
        }
    }

    private void playNextAudio() {
        AudioInfo ai = nextUnplayedAudio();
        if (ai != null) {
            // Audio mode and speakerphone are set again before every item.
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(true);
            boolean volid = false;
            try {
                // Set before setDataSource so that the later player callbacks act on this item.
                mPlayListener.currentAudioInfo = ai;
                mMediaPlayer.setDataSource(ai.uri);
                ai.state = AudioInfo.STATE_PREPARING;
                // prepareAsync returns at once; playback starts later in onPrepared.
                mMediaPlayer.prepareAsync();
                volid = true;

            } catch (IOException e) {
                e.printStackTrace();
            }
            // If setDataSource threw, the item is marked as an error, reported, dropped, and the
            // method recurses to the next unplayed item. The recursion ends once no
            // STATE_NOT_START item remains.
            if (!volid) {
                ai.state = AudioInfo.STATE_ERROR;
                sendEventOnStateChanged(ai);
                removetAudio(ai);
                playNextAudio();
            }
        }

    }


    /**
     * Returns the first STATE_NOT_START item in list order, or null; preparing and playing items
     * are passed over.
     */
    private synchronized AudioInfo nextUnplayedAudio() {
        AudioInfo ai = null;
        for (AudioInfo tmp : mAudioData) {
            if (tmp.state == AudioInfo.STATE_NOT_START) {
                ai = tmp;
                break;
            }
        }
        return ai;
    }

    private synchronized void removetAudio(AudioInfo ai) {
        mAudioData.remove(ai);
    }

    private synchronized void removetAllAudio() {
        mAudioData.clear();
    }

    /**
     * Returns null, not an empty list, when nothing is queued.
     */
    private synchronized List<Long> getAllIds() {
        List<Long> idList = null;
        if (mAudioData != null && mAudioData.size() != 0) {
            idList = new ArrayList<>();
            for (AudioInfo ai : mAudioData) {
                idList.add(ai.id);
            }
        }
        return idList;
    }

    /**
     * 取消数据，如果取消了正在播放的，则停止正在播放的，routine为true表示将开始播放下一个
     */
    private synchronized boolean onCancelPlayData(List<Long> cancelList, boolean routine) {
        List<AudioInfo> cancelAudios = new ArrayList<>();
        boolean cancelCurrentAudio = false;
        for (AudioInfo tmp : mAudioData) {
            if (audioInList(tmp, cancelList)) {
                // An item in STATE_PLAYING or STATE_PREPARING stops and resets the player, so
                // playback can move on to the next item.
                if (tmp.state == AudioInfo.STATE_PLAYING || tmp.state == AudioInfo.STATE_PREPARING) {
                    if (mMediaPlayer.isPlaying())
                        mMediaPlayer.stop();
                    // reset runs even when isPlaying is false, which is the case while the item is
                    // still preparing.
                    mMediaPlayer.reset();
                    cancelAudios.add(tmp);
                    cancelCurrentAudio = true;
                } else {
                    cancelAudios.add(tmp);
                }
            }
        }

        for (AudioInfo canceled : cancelAudios) {
            // The state is set before the event is posted, so listeners see STATE_CANCELED.
            canceled.state = AudioInfo.STATE_CANCELED;
            mAudioData.remove(canceled);
            sendEventOnStateChanged(canceled);
        }

        if (!routine) {
            return false;
        }
        return cancelCurrentAudio;
    }

    /**
     * Linear search by id, comparing the unboxed long values.
     */
    private boolean audioInList(AudioInfo ai, List<Long> idlist) {
        for (long id : idlist) {
            if (ai.id == id)
                return true;
        }
        return false;
    }

    /**
     * Synchronized, so the state is read under the same lock that onCancelPlayData holds while
     * changing it.
     */
    private synchronized boolean isPreparing(AudioInfo ai) {
        return ai.state == AudioInfo.STATE_PREPARING;
    }


    private void sendEventOnStateChanged(AudioInfo ai) {
        EventBus.getDefault().post(new AudioPlayEvent.AudioStateChange(ai));
        // An error shows a toast in addition to the event.
        if (ai.state == AudioInfo.STATE_ERROR) {//失败了要报个提示哟
            Toast.makeText(this, R.string.play_failure, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All three callbacks go to the single PlayListener; the player is rebuilt here after an
     * error.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnErrorListener(mPlayListener);
        mMediaPlayer.setOnPreparedListener(mPlayListener);
        mMediaPlayer.setOnCompletionListener(mPlayListener);
    }

    private void destoryMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private class PlayListener implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
        private AudioInfo currentAudioInfo = null;

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The player is reset before playNextAudio so it accepts the next data source.
            mMediaPlayer.reset();
            currentAudioInfo.state = AudioInfo.STATE_COMPLETED;
            sendEventOnStateChanged(currentAudioInfo);
            removetAudio(currentAudioInfo);
            currentAudioInfo = null;
            playNextAudio();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // On an error the player is released and recreated rather than reset, and the rest of
            // the queue is cleared without cancel events, so playback stops. Returning true marks
            // the error as handled, so MediaPlayer does not go on to call onCompletion.
            destoryMediaPlayer();
            currentAudioInfo.state = AudioInfo.STATE_ERROR;
            sendEventOnStateChanged(currentAudioInfo);
            removetAudio(currentAudioInfo);
            initMediaPlayer();
            removetAllAudio();
            currentAudioInfo = null;
            return true;
        }


        @Override
        public void onPrepared(MediaPlayer mp) {
            // An item canceled while preparing is no longer in STATE_PREPARING, so the prepared
            // player is reset instead of started.
            if (isPreparing(currentAudioInfo)) {
                mMediaPlayer.start();
                currentAudioInfo.state = AudioInfo.STATE_PLAYING;
                sendEventOnStateChanged(currentAudioInfo);
            } else { //在准备中取消了
                mMediaPlayer.reset();
            }
        }


    }

    /**
     * Serializable so that lists can travel as an intent extra. An item starts in STATE_NOT_START,
     * moves through PREPARING and PLAYING, and ends in COMPLETED, CANCELED or ERROR.
     */
    public static class AudioInfo implements Serializable {
        public static int STATE_NOT_START = 0;
        public static int STATE_PREPARING = 1;
        public static int STATE_PLAYING = 2;
        public static int STATE_CANCELED = 3;
        public static int STATE_COMPLETED = 4;
        public static int STATE_ERROR = 5;

        /**
         * id is what cancel requests and the toggle check match on; uri is passed to
         * setDataSource.
         */
        public long id = 0;
        public String key = null;
        public String uri = null;
        public int state = STATE_NOT_START;
    }
}
