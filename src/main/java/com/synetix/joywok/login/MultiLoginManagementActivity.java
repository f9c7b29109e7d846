/*
 * Manages a session signed in on another client, web or desktop, as given by the ClientType extra:
 * it shows whether phone notifications are muted and offers to mute or unmute them or to log the
 * other client out. onCreate loads the mute flag from Preferences and mute() draws the matching
 * state. clickMute() and quit() open a confirmation dialog whose item shows a waiting dialog and
 * sends a UsersReq request. The callbacks act on a success status (flipping and saving the flag,
 * or posting a refresh event and finishing), toast on error and dismiss the waiting dialog in
 * onCompleted.
 */
package com.synetix.joywok.login;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.events.CloseActivityEvent;
import com.synetix.joywok.events.JMUserStatusEvent;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.view.MMAlert;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiLoginManagementActivity extends BaseActionBarActivity {

    private ImageView imageViewLogo;
    private ImageView imageViewPhone;
    private TextView textViewTitle;
    private ImageView imageViewRemind;
    private TextView textViewQuit;
    private TextView textViewMute;
    private String clientType;

    /**
     * Static, so shared across instances; true means phone notifications are muted. Preferences
     * stores it as 1 for muted and 2 for not.
     */
    public static boolean phoneMute = true;

    /**
     * Closes this screen when a CloseMultiLoginManagementActivity event is delivered, on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(CloseActivityEvent.CloseMultiLoginManagementActivity event) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mult_login_management);

        imageViewLogo = (ImageView) findViewById(R.id.imageView);
        imageViewPhone = (ImageView) findViewById(R.id.imageView_phone);
        textViewTitle = (TextView) findViewById(R.id.textView_title);
        imageViewRemind = (ImageView) findViewById(R.id.imageView_remind);
        textViewQuit = (TextView) findViewById(R.id.textView_quit);
        textViewMute = (TextView) findViewById(R.id.textView_mute);
        // Only "web" and "desktop" change the texts in mute() and quit(); any other value leaves
        // the layout's own texts.
        clientType = getIntent().getStringExtra("ClientType");
        findViewById(R.id.textView_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A missing preference reads as 1, so the screen shows muted unless a stored 2 says
        // otherwise.
        int mute = Preferences.getInteger(Preferences.KEY.PHONE_MUTE, 1);
        phoneMute = mute == 1;
        // Draws the icons and texts for the loaded flag before any click can change it.
        mute();
        imageViewRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickMute();
            }
        });

        textViewQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quit();
            }
        });
    }

    private void quit() {
        // 设置布局
        View view = View.inflate(this, R.layout.malert_base_layout, null);

        final Dialog dialog = MMAlert.showAlert(this, view);
        // 设置标题
        TextView title = (TextView) view.findViewById(R.id.textView_title);
        // 设置栏
        TextView textView1 = (TextView) view.findViewById(R.id.textView_01);

        // For any other clientType the title keeps whatever the layout sets.
        if ("web".equals(clientType)) {
            title.setText(R.string.confirm_quit_web);
        } else if ("desktop".equals(clientType)) {
            title.setText(R.string.confirm_quit_desktop);
        }

        textView1.setText(R.string.other_log_out);
        textView1.setTextColor(getResources().getColor(R.color.event_red));

        // 关闭按钮
        view.findViewById(R.id.textView_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 设置item监听
        view.findViewById(R.id.textView_01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The waiting dialog and the request go ahead only when the network check passes;
                // authLogoutCallback.onCompleted dismisses the dialog.
                if(NetHelper.checkNetwork(MultiLoginManagementActivity.this,true)){
                    DialogUtil.waitingDialog(MultiLoginManagementActivity.this);
                    UsersReq.authlogout(MultiLoginManagementActivity.this.getApplicationContext(), authLogoutCallback);
                }
            }
        });
    }

    private void clickMute() {
        // 设置布局
        View view = View.inflate(this, R.layout.malert_phone_mute, null);
        final Dialog dialog = MMAlert.showAlert(this, view);
        // 设置标题
        TextView title = (TextView) view.findViewById(R.id.textView_title);
        // 设置栏
        TextView textView1 = (TextView) view.findViewById(R.id.textView_01);

        // The dialog offers the opposite of the current state: restore notifications when muted,
        // stop them when not.
        if (phoneMute) {
            title.setText(R.string.alert_title_mobile_close_mute);
            textView1.setText(R.string.alert_item_restore_mobile_notification);
            textView1.setTextColor(0xFF494949);
        } else {
            title.setText(R.string.alert_title_mobile_open_mute);
            textView1.setText(R.string.alert_item_stop_mobile_notification);
            textView1.setTextColor(0xFFDF322B);
        }
        // 关闭按钮
        view.findViewById(R.id.textView_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 设置item监听
        view.findViewById(R.id.textView_01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(NetHelper.checkNetwork(MultiLoginManagementActivity.this,true)){
                    DialogUtil.waitingDialog(MultiLoginManagementActivity.this);
                    // Requests the opposite state (2 when muted, 1 when not); phoneMute itself
                    // changes only after the server answers with code 0.
                    UsersReq.phoneMute(MultiLoginManagementActivity.this.getApplicationContext(), phoneMute ? 2 : 1, muteCallback);
                }
            }
        });
    }

    /**
     * Muted shows the blue remind icon and the phone image; unmuted uses the plain icon and hides
     * the phone image.
     */
    private void mute() {
        if (phoneMute) {
            imageViewRemind.setImageResource(R.drawable.remind_blue_icon);
            imageViewPhone.setVisibility(View.VISIBLE);
        } else {
            imageViewRemind.setImageResource(R.drawable.remind_icon);
            imageViewPhone.setVisibility(View.GONE);
        }

        // Web and desktop share the mute-button texts but differ in title and logout label.
        if ("web".equals(clientType)) {
            if (phoneMute) {
                textViewTitle.setText(R.string.login_web_sweep_has_logged_mute);
                textViewMute.setText(R.string.login_web_sweep_reenable_notifications);
            } else {
                textViewTitle.setText(R.string.login_web_sweep_has_logged_no_mute);
                textViewMute.setText(R.string.login_web_sweep_mute);
            }
            textViewQuit.setText(R.string.login_web_sweep_logout);
        } else if ("desktop".equals(clientType)) {
            if (phoneMute) {
                textViewTitle.setText(R.string.login_desktop_sweep_has_logged_mute);
                textViewMute.setText(R.string.login_web_sweep_reenable_notifications);
            } else {
                textViewTitle.setText(R.string.login_desktop_sweep_has_logged_no_mute);
                textViewMute.setText(R.string.login_web_sweep_mute);
            }
            textViewQuit.setText(R.string.login_desktop_sweep_logout);
        }
    }


    BaseReqCallback<BaseWrap> authLogoutCallback = new BaseReqCallback<BaseWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // Success needs a non-null wrap with status code 0; a refresh event goes to
            // user-status listeners before the screen closes.
            if (wrap != null && wrap.jmStatus.code == 0) {
                EventBus.getDefault().post(new JMUserStatusEvent.Refresh());
                MultiLoginManagementActivity.this.finish();
            } else {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
            Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            DialogUtil.dismissDialog();

        }
    };

    BaseReqCallback<BaseWrap> muteCallback = new BaseReqCallback<BaseWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null && wrap.jmStatus.code == 0) {
                // Flip, save and redraw in that order, so Preferences and the UI both match the
                // state the server accepted: muting saves 1, unmuting saves 2.
                phoneMute = !phoneMute;
                Preferences.saveInteger(Preferences.KEY.PHONE_MUTE, phoneMute ? 1 : 2);
                mute();
            } else {
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
            Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            // Closes the waiting dialog that clickMute opened before the request.
            DialogUtil.dismissDialog();

        }
    };
}
