/*
 * Lets call screens hand an ongoing call off to a floating overlay window when they leave the
 * foreground. It talks to ChatFloatingService only through start intents. onStart and onDestroy
 * send a hide command. onStop, when the activity is not finishing and overlay drawing is allowed,
 * sends a show command with the kind of screen, the video flag and the elapsed seconds, then sends
 * the task to the back. updateFloatingTime sends timer updates while the screen is not visible,
 * gated by the isShowing and hasDestroyed flags. When overlay drawing is not allowed, a dialog
 * offers to open the system setting, and that dialog is dismissed when the screen returns.
 */
package com.synetix.joywok.yochat.media;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.helper.floatview.SettingsCompat;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;

/**
 * 继承此activity可以实现1对1、多人语音、视频悬浮窗
 * 重写showFloatingWindowOnStop()和isVideo()方法继续实现具体activity的功能。
 */

public abstract class BaseAVChatActivity extends BaseActionBarActivity {

    /**
     * Request code used by checkFloatPermissionOrAsk2 when it opens the overlay permission screen;
     * onActivityResult matches it to retry showing the floating window.
     */
    private final static int INTENT_REQ_REQUEST_PERMISSION = 101;
    /**
     * True between onStart and onStop; while it is true no timer updates are sent, because the
     * full call screen is visible.
     */
    private boolean isShowing = false;
    /**
     * Set after onDestroy so that late timer updates do not start the service again once the
     * screen is gone.
     */
    private boolean hasDestroyed = false;
    /**
     * The permission dialog that is open, if any. It is kept so onStart can dismiss it when the
     * screen comes back, and it is cleared when the user accepts.
     */
    private AlertDialogPro mAskPermissionDialogPro = null;

    /**
     * Subclasses return false to keep the floating window from appearing when the screen stops.
     */
    protected boolean showFloatingWindowOnStop() {
        return true;
    }

    /**
     * Elapsed call time in seconds, passed to the service as the first timer value; zero or less
     * makes the service show its waiting text.
     */
    protected abstract int getChattingDuration();

    /**
     * Chooses which of the two notification titles the service shows.
     */
    protected abstract boolean isVideo();

    @Override
    protected void onStart() {
        super.onStart();
        isShowing = true;
        // Coming back to the full screen removes any floating window left over from an earlier
        // stop.
        closeFloatingWindow();
        if (mAskPermissionDialogPro != null && mAskPermissionDialogPro.isShowing()) {
            mAskPermissionDialogPro.dismiss();
            mAskPermissionDialogPro = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skips the handoff when the activity is finishing, since the call screen is closing for
        // good. With askDialog true, a missing permission shows the dialog, and no window is shown
        // this time.
        if (!isFinishing() && showFloatingWindowOnStop() && checkFloatPermissionOrAsk1(true)) {
            startFloatingService(getChattingDuration());
            // Sends the whole task behind other apps so the call keeps running under the overlay;
            // with false this only happens when this activity is the root of its task.
            moveTaskToBack(false);
        }
        isShowing = false;
    }

    @Override
    protected void onDestroy() {
        // Hides the overlay so a closed call leaves no window on screen; the hide command also
        // stops the service.
        closeFloatingWindow();
        super.onDestroy();
        hasDestroyed = true;
    }

    /**
     * Minimizes the call on request. If overlay drawing is allowed the task goes to the back and
     * onStop then shows the window; otherwise only the permission dialog appears.
     */
    @SuppressLint("NewApi")
    protected void zoomOut() {
        if (checkFloatPermissionOrAsk1(true)) {
            moveTaskToBack(false);
        }
    }

    /**
     * Maps the concrete subclass to the service's source code. Any other subclass gets 0, which
     * startFloatingService rejects, so no window appears for it.
     */
    private int getFloatingServiceFromParam() {
        int from = 0;
        if (this instanceof SingleChatActivity) {
            from = ChatFloatingService.FROM_ACT_SINGLE_CHAT;
        } else if (this instanceof VoiceGroupChatActivity) {
            from = ChatFloatingService.FROM_ACT_MUC_VOICE;
        } else if (this instanceof MUCVideoActivity) {
            from = ChatFloatingService.FROM_ACT_MUC_VIDEO;
        } else if (this instanceof MUCVideoRingingActivity) {
            from = ChatFloatingService.FROM_ACT_MUC_VIDEO_RING;
        }
        return from;
    }

    private void closeFloatingWindow() {
        Intent intent = new Intent(this, ChatFloatingService.class);
        intent.putExtra(ChatFloatingService.INTENT_EXTRA_CMD, ChatFloatingService.CMD_HIDE_WINDOW);
        startService(intent);
    }

    /**
     * Sent only while the screen is in the background. Negative seconds are dropped, while zero
     * reaches the service and shows its waiting text.
     */
    protected void updateFloatingTime(int seconds) {
        if (!isShowing && seconds >= 0 && !hasDestroyed) {
            Intent intent = new Intent(this, ChatFloatingService.class);
            intent.putExtra(ChatFloatingService.INTENT_EXTRA_CMD, ChatFloatingService.CMD_UPDATE_TIME);
            intent.putExtra(ChatFloatingService.INTENT_EXTRA_SECOND_TIME, seconds);
            startService(intent);
        }
    }

    /**
     * Returns true only when a show command was actually sent.
     */
    private boolean startFloatingService(int seconds) {
        boolean result = false;
        int from = getFloatingServiceFromParam();
        if (from == ChatFloatingService.FROM_ACT_SINGLE_CHAT
                || from == ChatFloatingService.FROM_ACT_MUC_VOICE
                || from == ChatFloatingService.FROM_ACT_MUC_VIDEO
                || from == ChatFloatingService.FROM_ACT_MUC_VIDEO_RING) {
            Intent intent = new Intent(this, ChatFloatingService.class);
            intent.putExtra(ChatFloatingService.INTENT_EXTRA_CMD, ChatFloatingService.CMD_SHOW_WINDOW);
            intent.putExtra(ChatFloatingService.INTENT_EXTRA_FROM_ACT, from);
            intent.putExtra(ChatFloatingService.INTENT_EXTRA_IS_VIDEO, isVideo());
            intent.putExtra(ChatFloatingService.INTENT_EXTRA_SECOND_TIME, seconds);
            // On API 22 and below, overlay drawing is granted at install time, so the command is
            // sent without a check. On newer versions the grant is checked again silently, with no
            // dialog.
            if (Build.VERSION.SDK_INT <= 22) {
                startService(intent);
                result = true;
            } else {
                if (checkFloatPermissionOrAsk1(false)) {
                    startService(intent);
                    result = true;
                }
            }
        }
        return result;
    }

    @TargetApi(23)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from the overlay settings screen opened by
        // checkFloatPermissionOrAsk2. The show command is tried again without a dialog, and the
        // task goes to the back only if it was sent. The result code is ignored because the grant
        // is read from the setting itself.
        if (requestCode == INTENT_REQ_REQUEST_PERMISSION) {
            if (startFloatingService(getChattingDuration())) {
                moveTaskToBack(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the platform overlay setting directly, which needs API 23. With askDialog true and no
     * grant, it shows a dialog whose OK button opens this package's overlay settings page for a
     * result. It returns false whenever the dialog is shown.
     */
    @SuppressLint("NewApi")
    public boolean checkFloatPermissionOrAsk2(boolean askDialog) {
        boolean result = false;
        if (Settings.canDrawOverlays(this)) {
            result = true;
        } else {
            if (askDialog) {
                mAskPermissionDialogPro = new AlertDialogPro.Builder(this)
                        .setMessage(R.string.remind_open_permisson_for_floating)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, INTENT_REQ_REQUEST_PERMISSION);
                                mAskPermissionDialogPro = null;
                            }
                        })
                        .show();
            }
        }
        return result;
    }

    /**
     * Same flow as checkFloatPermissionOrAsk2, but both the check and the settings screen go
     * through SettingsCompat and the request code is not used. It returns false whenever the
     * dialog is shown.
     */
    public boolean checkFloatPermissionOrAsk1(boolean askDialog) {
        boolean result = false;
        if (SettingsCompat.canDrawOverlays(this)) {
            result = true;
        } else {
            if (askDialog) {
                mAskPermissionDialogPro = new AlertDialogPro.Builder(this)
                        .setMessage(R.string.remind_open_permisson_for_floating)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                SettingsCompat.manageDrawOverlays(BaseAVChatActivity.this);
                                mAskPermissionDialogPro = null;
                            }
                        })
                        .show();
            }
        }
        return result;
    }

}
