/*
 * Binds one participant row in the group voice call list. The row shows an avatar split across two
 * views, a status icon and a dot. setStatus shows or hides the icon and dot for the connected,
 * calling and hung-up states. Entering the calling state starts a 30-second timeout on mhandler,
 * and when it fires the row drops to hung-up. Tapping a hung-up avatar sends a new invite and
 * switches back to calling. SwapViews alternates which avatar view is visible and rotates it in.
 */
package com.synetix.joywok.yochat;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.Rotate3dAnimation;

import java.util.ArrayList;
import java.util.List;

public class VoiceGroupViewHolder extends RecyclerView.ViewHolder {
    private VoiceGroupChatActivity mActivity;
    View vv;
    ImageView avatar;
    View avatar1;
    View avatar2;
    TextView text;
    View container;

    TextView textViewName;
    ImageView ivStatus;
    View tvDian;

    /**
     * 状态
     * 0接听中
     * 1呼叫中
     * 2挂机
     */
    int status = -1;

    /**
     * 设置状态
     *
     * @param status
     */
    public void setStatus(int status) {
        this.status = status;
        // The local user's row is always shown as connected; for any nonzero status user is
        // dereferenced, so it must be assigned before setStatus is called.
        if (status == 0 || user.equals(mActivity.mJMUser)) {
            first();
            ivStatus.setVisibility(View.GONE);
            tvDian.setVisibility(View.GONE);
        } else if (status == 1) {
            ivStatus.setVisibility(View.VISIBLE);
            tvDian.setVisibility(View.VISIBLE);
            // Calling state shows the dot with an empty status image; hung-up shows the phone icon
            // and hides the dot.
            ivStatus.setImageBitmap(null);
            // After 30 s (30000 ms), message 1 drops the row to hung-up if it is still calling.
            // Each call replaces any pending message, which re-checks status when it fires.
            mhandler.removeMessages(1);
            mhandler.sendEmptyMessageDelayed(1, 1000 * 30);

        } else if (status == 2) {
            ivStatus.setVisibility(View.VISIBLE);
            tvDian.setVisibility(View.GONE);
            ivStatus.setImageResource(R.drawable.voice_group_call_phone);
        }
    }

    JMUser user;

    View mStartAnimView = null;

    public VoiceGroupViewHolder(VoiceGroupChatActivity activity, View itemView) {
        super(itemView);
        vv = itemView;
        avatar = (ImageView) itemView.findViewById(R.id.imageViewAvatar);
        avatar1 = itemView.findViewById(R.id.imageViewAvatar1);
        avatar2 = itemView.findViewById(R.id.imageViewAvatar2);

        text = (TextView) itemView.findViewById(R.id.text);
        container = itemView.findViewById(R.id.container);
        ivStatus = (ImageView) itemView.findViewById(R.id.iv_status);
        tvDian = itemView.findViewById(R.id.tv_dian);
        textViewName = (TextView) itemView.findViewById(R.id.textView_name);
        // Layouts without imageViewAvatar1 fall back to the main avatar view; imageViewAvatar2
        // must exist, since a click listener is set on it unconditionally.
        if (avatar1 == null) {
            avatar1 = avatar;
        }
        mStartAnimView = avatar1;
        avatar1.setOnClickListener(avatarClickListener);
        avatar2.setOnClickListener(avatarClickListener);
        // Default avatar size of 75 dp; at a density of 2 that is 150 px, giving a rotation center
        // of (75, 75).
        setWidth(75);
        mActivity = activity;


    }

    private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

    /**
     * 设置头像宽度
     *
     * @param dp
     */
    public void setWidth(int dp) {

        // The rotation pivot is the middle of a square avatar of the given dp size, converted to
        // pixels.
        mCenterX = dataHelper.dip2px(dp) / 2f;
        mCenterY = dataHelper.dip2px(dp) / 2f;
    }

    int mIndex = 0;

    /**
     * mDuration is the rotate-in time in milliseconds; mDepthZ is the depth passed to
     * Rotate3dAnimation.
     */
    int mDuration = 500;
    float mCenterX = 0f;
    float mCenterY = 0f;
    float mDepthZ = 0f;

    View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Tapping a hung-up row re-invites just that user, shows the invite toast ending in
            // their name, and switches to calling so the 30 s timeout starts.
            if (status == 2) {
                String str = mActivity.getResources().getString(R.string.group_voice_send_invite_success);
                str += user.name;
                Toast.makeText(mActivity, str, Toast.LENGTH_SHORT).show();
                //呼叫好友
                List<GlobalContact> toUsers = new ArrayList<>();
                toUsers.add(GlobalContact.getContact(user));
                mActivity.sendConferenceInvite(toUsers, false);
                //状态变为呼叫中
                setStatus(1);

            } else {
                applyRotation(mStartAnimView, 0, 90);
            }
        }
    };

    /**
     * 重新渲染
     */
    public void first() {
        applyRotation(mStartAnimView, 0, 90);
        // Message 0 repeats the rotation call one second later.
        mhandler.sendEmptyMessageDelayed(0, 1000);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the view holder.
     */
    Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                applyRotation(mStartAnimView, 0, 90);
            } else if (msg.what == 1) {
                //判断是否在呼叫中
                if (status == 1 && !mActivity.isFinishing()) {
                    if (user != null) {
                        String s = mActivity.getResources().getString(R.string.group_voice_phone_not_around);
                        Toast.makeText(mActivity, user.name + s, Toast.LENGTH_SHORT).show();
                    }
                    setStatus(2);
                }
            }
        }
    };

    private void applyRotation(View animView, float center, float end) {
    }


    /**
     * When a flip animation ends, posts SwapViews to the container so the swap runs on a later
     * pass of the UI thread rather than inside the animation callback.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            container.post(new SwapViews());
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }


    /**
     * Hides both avatars, then picks the next one by the parity of mIndex: the first run makes
     * mIndex 1 and shows avatar2, the second makes it 2 and shows avatar1. The chosen view then
     * rotates from -90 to 0 degrees around the center set by setWidth.
     */
    private final class SwapViews implements Runnable {
        public void run() {
            //顺序变更
            avatar1.setVisibility(View.GONE);
            avatar2.setVisibility(View.GONE);

            mIndex += 1;
            if (mIndex % 2 == 0) {
                mStartAnimView = avatar1;
            } else {
                mStartAnimView = avatar2;
            }
            mStartAnimView.setVisibility(View.VISIBLE);
            mStartAnimView.requestFocus();

            Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0, mCenterX,
                    mCenterY, mDepthZ, false);
            rotation.setDuration(mDuration);
            rotation.setInterpolator(new DecelerateInterpolator());
            mStartAnimView.startAnimation(rotation);

        }
    }
}
