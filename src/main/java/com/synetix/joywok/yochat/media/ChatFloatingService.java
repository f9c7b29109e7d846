/*
 * Background service that owns the floating call window and is driven entirely by command intents
 * from the call screens. A show command records which screen started it and the video flag. It
 * then adds a tappable view with a timer through FloatingViewManager and runs the service in the
 * foreground with an ongoing notification. A tap on the view or on the notification reopens the
 * recorded screen. Update commands rewrite the timer text, and a hide command removes the view and
 * stops the service. A window counts as up while mFloatingViewManager is non-null, and every
 * command checks that.
 */
package com.synetix.joywok.yochat.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;

import jp.co.recruit_lifestyle.android.floatingview.FloatingViewListener;
import jp.co.recruit_lifestyle.android.floatingview.FloatingViewManager;

/**
 * 浮动窗显示
 */

public class ChatFloatingService extends Service implements FloatingViewListener {
    /**
     * Source codes naming which call screen asked for the window; they decide which activity a tap
     * reopens. Zero means none and is rejected by doCmdShowWindow.
     */
    public static final int FROM_ACT_SINGLE_CHAT = 11;
    public static final int FROM_ACT_MUC_VOICE = 12;
    public static final int FROM_ACT_MUC_VIDEO = 13;
    public static final int FROM_ACT_MUC_VIDEO_RING = 14;

    public static final String INTENT_EXTRA_CMD = "start_cmd";
    public static final String INTENT_EXTRA_FROM_ACT = "from_activity";
    public static final String INTENT_EXTRA_IS_VIDEO = "is_video";
    public static final String INTENT_EXTRA_SECOND_TIME = "chat_time";

    /**
     * Values for INTENT_EXTRA_CMD. Any other value, including a missing extra read as 0, is
     * ignored.
     */
    public static final int CMD_SHOW_WINDOW = 21;
    public static final int CMD_HIDE_WINDOW = 22;
    public static final int CMD_UPDATE_TIME = 23;

    /**
     * The layout resource id doubles as the notification id, giving startForeground a fixed
     * non-zero id.
     */
    private static final int NOTIFICATION_ID = R.layout.win_floatting_group_video;

    private FloatingViewManager mFloatingViewManager = null;
    private View mFloatingView = null;
    private TextView mTvTimer = null;
    /**
     * Set by the show command that creates the window and kept while the window stays up.
     */
    private int mFromChatAct = 0;
    private boolean isVideo = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart with nothing to redeliver, does nothing. A command
        // that did work asks for its intent to be redelivered if the process is killed; all others
        // keep START_STICKY.
        int result = START_STICKY;
        if (intent != null) {
            int cmd = intent.getIntExtra(INTENT_EXTRA_CMD, 0);
            if (cmd == CMD_SHOW_WINDOW) {
                // Read before doCmdShowWindow so the notification title matches. If the extra is
                // missing, the previous value stays.
                isVideo = intent.getBooleanExtra(INTENT_EXTRA_IS_VIDEO, isVideo);
                if (doCmdShowWindow(intent)) {
                    result = START_REDELIVER_INTENT;
                }
            } else if (cmd == CMD_HIDE_WINDOW) {
                if (doCmdHideWindow(intent)) {
                    result = START_REDELIVER_INTENT;
                }
            } else if (cmd == CMD_UPDATE_TIME) {
                if (doCmdUpdateTime(intent)) {
                    result = START_REDELIVER_INTENT;
                }
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        if (mFloatingViewManager != null) {
            // Removes the view if the service is destroyed while the window is still up.
            mFloatingViewManager.removeAllViewToWindow();
            mFloatingViewManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFinishFloatingView() {
    }

    @Override
    public void onTouchFinished(boolean isFinishing, int x, int y) {
    }

    /**
     * A show command while a window is already up changes nothing and returns false, so the source
     * and time from the first one stay.
     */
    private boolean doCmdShowWindow(Intent intent) {
        boolean result = false;
        if (mFloatingViewManager == null) {
            mFromChatAct = intent.getIntExtra(INTENT_EXTRA_FROM_ACT, 0);
            if (mFromChatAct == FROM_ACT_SINGLE_CHAT
                    || mFromChatAct == FROM_ACT_MUC_VOICE
                    || mFromChatAct == FROM_ACT_MUC_VIDEO
                    || mFromChatAct == FROM_ACT_MUC_VIDEO_RING) {
                int time = intent.getIntExtra(INTENT_EXTRA_SECOND_TIME, 0);
                showFloatingWindow(time);
                result = true;
            }
        }
        return result;
    }

    /**
     * Both branches stop the service; the result only says whether a window was removed.
     */
    private boolean doCmdHideWindow(Intent intent) {
        boolean result = false;
        if (mFloatingViewManager == null) {
            // Nothing is shown, so the service has no work left.
            stopSelf();
            result = false;
        } else {
            mFloatingViewManager.removeAllViewToWindow();
            mFloatingViewManager = null;
            stopSelf();
            result = true;
        }
        return result;
    }

    private boolean doCmdUpdateTime(Intent intent) {
        boolean result = false;
        // Updates that arrive before any show command, or after a hide, are dropped.
        if (mFloatingViewManager != null && mTvTimer != null) {
            int time = intent.getIntExtra(INTENT_EXTRA_SECOND_TIME, 0);
            updateTimeText(time);
            result = true;
        }
        return result;
    }

    /**
     * Positive seconds become minutes and seconds. For example, 125 gives 125/60 = 2 and 125%60 =
     * 5, shown as "02:05". Minutes are not capped, so 6000 shows "100:00". Zero or negative shows
     * the waiting string.
     */
    private void updateTimeText(int time) {
        if (time > 0) {
            String timeStr = String.format("%02d:%02d", time / 60, time % 60);
            mTvTimer.setText(timeStr);
        } else {
            mTvTimer.setText(R.string.muc_video_waiting);
        }
    }

    /**
     * The view is inflated and its timer text set before it is added. The manager is non-null
     * afterwards, so later update and hide commands find it.
     */
    private void showFloatingWindow(int time) {
        initViews();
        updateTimeText(time);

        mFloatingViewManager = new FloatingViewManager(this, this);
        mFloatingViewManager.setTrashViewEnabled(false);
        final FloatingViewManager.Options options = new FloatingViewManager.Options();
        options.moveDirection = FloatingViewManager.MOVE_DIRECTION_DEFAULT;
        options.floatingViewX = Integer.MAX_VALUE;
        mFloatingViewManager.addViewToWindow(mFloatingView, options);

        // Foreground status with an ongoing notification keeps the service running while the call
        // screen is in the background.
        startForeground(NOTIFICATION_ID, createNotification());
    }

    private void initViews() {
        // The view is inflated once per service instance and reused on later shows; the click
        // listener is set again each time.
        if (mFloatingView == null) {
            mFloatingView = View.inflate(this, R.layout.win_floatting_group_video, null);
            mTvTimer = (TextView) mFloatingView.findViewById(R.id.tv_timer);
        }

        mFloatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFloatingView();
            }
        });
    }

    private void onClickFloatingView() {
        Intent intent = newClickIntent();
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Builds the intent that reopens the screen recorded in mFromChatAct, or null for an unknown
     * source. NEW_TASK is required because a service, not an activity, starts it.
     */
    private Intent newClickIntent() {
        Intent intent = null;

        if (mFromChatAct == FROM_ACT_SINGLE_CHAT) {
            intent = new Intent(getApplicationContext(), SingleChatActivity.class);
        } else if (mFromChatAct == FROM_ACT_MUC_VOICE) {
            intent = new Intent(getApplicationContext(), VoiceGroupChatActivity.class);
        } else if (mFromChatAct == FROM_ACT_MUC_VIDEO) {
            intent = new Intent(getApplicationContext(), MUCVideoActivity.class);
        } else if (mFromChatAct == FROM_ACT_MUC_VIDEO_RING) {
            intent = new Intent(getApplicationContext(), MUCVideoRingingActivity.class);
        }

        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    private Notification createNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_logo);
        builder.setContentTitle(getNotifyText());
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        Intent intent = newClickIntent();
        if (intent != null) {
            // Built when the window is shown, so the notification reopens the screen known at that
            // moment.
            PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, 0);
            builder.setContentIntent(pintent);
        }
        return builder.build();
    }

    private String getNotifyText() {
        // isVideo picks between the two notification titles.
        return getString(isVideo ? R.string.chat_floating_service_notification_2 : R.string.chat_floating_service_notification_1);
    }

}
