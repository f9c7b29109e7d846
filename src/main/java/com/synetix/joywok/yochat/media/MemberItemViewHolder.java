/*
 * Manages one tile in a group video grid: it inflates the tile layout, hosts a GLSurfaceView,
 * shows the name and avatar, and runs a 30-second wait-for-join timer that then switches the tile
 * to a reinvite prompt. A tile is tied to a participant through a contact (setUser) or a Janus
 * publisher (setPublisher); both load the contact from GlobalContactDao on the io scheduler and
 * apply it on the main thread through updateViews. bindUser and bindPublisher let the owner find
 * the tile for a uid or a publisher id. Timeout and reinvite clicks are reported through
 * MemberItemEventCallback, which updateForWaitJoin sets and stopWaiting clears.
 */
package com.synetix.joywok.yochat.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.support.JanusMUCHelper;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 群聊视频成员项单个视窗
 */
public class MemberItemViewHolder {

    private Context mContext = null;
    private View mView = null;
    private FrameLayout mSurfaceContainer = null; // 视频容器
    private ImageView ivAvatar = null; // 用户头像
    private View maskView = null; // 遮罩层
    private View tvWaitJoin = null; // 等待加入
    private View layReinvite = null; // 需要再次邀请
    private TextView tvUserName = null;
    private TextView tvTopUserName = null;

    private GLSurfaceView mSurfaceView = null; // 视频视图
    private GlobalContact mUser = null; // 用户
    /**
     * May be set while mUser is still null, because the contact for its uid is loaded
     * asynchronously.
     */
    private JanusMUCHelper.Publisher mPublisher = null; // 发布源

    /**
     * Non-null while a contact load is in flight; cleared when the result arrives.
     */
    private Subscription mUserLoaderSubscription = null; // 异步加载用户数据的订阅器
    private Subscription mWaitJoinSubscription = null; // 等待加入超时的订阅器

    private MemberItemEventCallback mEventCallback = null;

    // 是否已全屏模式显示。
    private boolean showOnFullScreen = false;

    // 是否是本人
    private boolean isCurrentAccount = false;


    /**
     * 构造函数
     */
    public MemberItemViewHolder(Context context) {
        mContext = context;
        initViews();
    }

    /**
     * 设置视频视图
     */
    public void setSurfaceView(GLSurfaceView view) {
        // One surface per tile: existing children are removed first, so a reused tile does not
        // stack surfaces.
        mSurfaceView = view;
        // 加入容器
        if (mSurfaceContainer.getChildCount() > 0) {
            mSurfaceContainer.removeAllViews();
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mSurfaceContainer.addView(mSurfaceView, layoutParams);
    }

    /**
     * 取回视频视图
     */
    public GLSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /**
     * 设置用户
     */
    public void setUser(GlobalContact user) {
        // Cancels any pending load so that a late result for a previous user cannot overwrite the
        // new one.
        if (mUserLoaderSubscription != null) {
            mUserLoaderSubscription.unsubscribe();
            mUserLoaderSubscription = null;
        }
        mUser = user;
        if (mUser != null) {
            loadUser(mUser.id);
            // Set only when a user is given; a null user leaves the flag as it was.
            isCurrentAccount = mUser.id.equals(JWDataHelper.shareDataHelper().getUser().id);
        }
    }

    /**
     * 获取用户
     */
    public GlobalContact getUser() {
        return mUser;
    }

    /**
     * 设置发布源。发布者可能会无用户对象关联。
     */
    public void setPublisher(JanusMUCHelper.Publisher publisher) {
        mPublisher = publisher;
        if (mPublisher != null) {
            // Reloads only when the publisher's uid differs from the current user; the same uid
            // keeps the existing contact and triggers no load.
            if (mUser == null || !mPublisher.uid.equals(mUser.id)) {
                // Cleared so that bindUser and updateViews do not show the old participant while
                // the new one loads.
                mUser = null; // 立即清理，避免数据错误
                // 异步加载用户
                if (mUserLoaderSubscription != null) {
                    mUserLoaderSubscription.unsubscribe();
                }
                loadUser(publisher.uid);
            }
        }
    }

    /**
     * 获取视图
     */
    public View getView() {
        return mView;
    }

    /**
     * 判断是否能显示指定的用户UID
     */
    public boolean bindUser(String uid) {
        // Matches on either the contact id or the publisher uid; a tile with no user yet but a
        // publisher uid of "42" still matches "42".
        return (mUser != null && mUser.id.equals(uid)) || (mPublisher != null && mPublisher.uid.equals(uid));
    }

    /**
     * 是否能显示指定的发布者ID
     */
    public boolean bindPublisher(BigInteger id) {
        return mPublisher != null && mPublisher.id.equals(id);
    }

    /**
     * 隐藏所有浮动图层
     */
    public void hideAllFloatingLayer(boolean hideAvatar) {
        // Only the avatar depends on the flag; the mask, wait text and reinvite layer are always
        // hidden.
        ivAvatar.setVisibility(hideAvatar ? View.GONE : View.VISIBLE);
        maskView.setVisibility(View.GONE);
        tvWaitJoin.setVisibility(View.GONE);
        layReinvite.setVisibility(View.GONE);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Inflated without a parent; the owner attaches getView to its own container.
        mView = View.inflate(mContext, R.layout.item_group_video_member, null);
        mSurfaceContainer = mView.findViewById(R.id.frame_surface_container);
        ivAvatar = mView.findViewById(R.id.iv_avatar);
        maskView = mView.findViewById(R.id.view_mask);
        tvWaitJoin = mView.findViewById(R.id.tv_wait_join);
        layReinvite = mView.findViewById(R.id.lay_re_invite);

        // Floating layers start hidden, while the avatar keeps the visibility set in the layout.
        maskView.setVisibility(View.GONE);
        tvWaitJoin.setVisibility(View.GONE);
        layReinvite.setVisibility(View.GONE);
        tvUserName = mView.findViewById(R.id.tv_user_name);
        tvTopUserName = mView.findViewById(R.id.tv_top_user_name);
    }

    /**
     * 异步加载用户，然后更新视图
     */
    private void loadUser(String uid) {
        // The first observeOn moves the DAO query off the caller's thread, and the second delivers
        // the contact on the main thread so views can be touched.
        mUserLoaderSubscription = Observable.just(uid).observeOn(Schedulers.io()).map(new Func1<String, GlobalContact>() {
            @Override
            public GlobalContact call(String uid) {
                return GlobalContactDao.getInstance().queryContact(uid);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<GlobalContact>() {
            @Override
            public void call(GlobalContact user) {
                // 切换为主线程
                mUser = user;
                updateViews(); // 更新视图
                mUserLoaderSubscription = null;
            }
        });
    }

    /**
     * 设置显示模式。全屏状态下要显示顶部标题而不是底部标题
     */
    public void setShowOnFullScreen(boolean fs) {
        // Does nothing when the mode is unchanged, so repeated calls do not redraw.
        if (showOnFullScreen != fs) { // 当改变后更新
            showOnFullScreen = fs;
            updateViews();
            // 是否全屏显示，使用不同的头像
            if (isCurrentAccount) {
                if (showOnFullScreen) {
                    ivAvatar.setVisibility(View.GONE);
                }else {
                    ivAvatar.setVisibility(mSurfaceView == null ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * 更新视图
     */
    public void updateViews() {
        // 显示用户信息
        if (mUser != null) {
            tvUserName.setText(mUser.name);
            tvTopUserName.setText(mUser.name);

            // Full screen shows the top title and hides the bottom one; normal mode does the
            // reverse.
            tvUserName.setVisibility(showOnFullScreen ? View.GONE : View.VISIBLE);
            tvTopUserName.setVisibility(showOnFullScreen ? View.VISIBLE : View.GONE);
            ImageManager.setImageToView(JWDataHelper.shareDataHelper().getFullUrl(mUser.avatar_l), ivAvatar, R.drawable.default_avatar, true);
        }
    }

    /**
     * 等待加入中
     */
    public void updateForWaitJoin(MemberItemEventCallback callback) {
        // The avatar stays visible under the mask while waiting.
        hideAllFloatingLayer(false);
        maskView.setVisibility(View.VISIBLE);
        tvWaitJoin.setVisibility(View.VISIBLE);
        // With a null callback only the overlay changes; no timer starts, and any earlier callback
        // and timer are left in place.
        if (callback != null) {
            mEventCallback = callback;
            // Cancels any earlier timer, so at most one timeout is pending per tile.
            release();
            // 等待30s，等待用户加入
            mWaitJoinSubscription = Observable.just(0).delay(30, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
                @Override
                public void call(Integer integer) {
                    doJoinTimeout();
                }
            });
        }
    }

    /**
     * 停止等待
     */
    public void stopWaiting() {
        // Cancels the timer and drops the callback, so a later click on the reinvite layer reports
        // nothing.
        release();
        mEventCallback = null;
    }

    /**
     * 释放资源
     */
    public void release() {
        if (mWaitJoinSubscription != null) {
            mWaitJoinSubscription.unsubscribe();
        }
    }

    /**
     * 加入超时处理
     */
    private void doJoinTimeout() {
        // The callback is told first, and then the tile switches from the wait text to the
        // reinvite prompt.
        if (mEventCallback != null) {
            mEventCallback.onJoinTimeout(this);
        }
        tvWaitJoin.setVisibility(View.GONE);
        layReinvite.setVisibility(View.VISIBLE);
        layReinvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the callback when clicked, so a stopWaiting call after the timeout turns
                // the prompt into a no-op.
                if (mEventCallback != null) {
                    mEventCallback.onClickReinvite(MemberItemViewHolder.this);
                }
            }
        });
    }


    /**
     * 项的回调
     */
    public interface MemberItemEventCallback {
        void onClickReinvite(MemberItemViewHolder holder); // 点击重新邀请

        void onJoinTimeout(MemberItemViewHolder holder); // 加入超时
    }

}
