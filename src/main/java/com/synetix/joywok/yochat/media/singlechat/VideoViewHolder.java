/*
 * Builds the video-call screen for a one-to-one call: it inflates a layout holding a GL surface
 * into the container and fills one of two remote-contact panels, chosen by call direction.
 * Incoming calls also get a blurred avatar backdrop loaded in the background, and the pending load
 * is kept so release can cancel it. A ControlLayoutHolder in video mode runs the buttons.
 * updateViewsOnStartChatting switches to the in-call controls, hides the pre-call panel and makes
 * a tap on the screen slide the controls in or out.
 */
package com.synetix.joywok.yochat.media.singlechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.FastBlurUtil;
import com.synetix.joywok.yochat.media.singlechat.ControlLayoutHolder.OnOperatListener;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class VideoViewHolder {

    private Context mContext = null;
    private ViewGroup mContainer = null;
    private boolean callin = false;
    private GlobalContact mRemoteUser = null;
    private OnOperatListener mOperatListener = null;

    private ViewGroup mView = null;

    private GLSurfaceView mSurfaceView = null;
    private ControlLayoutHolder mControlLayoutHolder = null;

    private JWDataHelper jwDataHelper = null;

    /**
     * Pending blur load. It is cleared when the result arrives or in release.
     */
    private Subscription mBlurLoadSubscription = null;

    public VideoViewHolder (Context context, ViewGroup container, boolean callin, GlobalContact remoteUser, OnOperatListener operatListener) {
        mContext = context;
        mContainer = container;
        this.callin = callin;
        mRemoteUser = remoteUser;
        mOperatListener = operatListener;

        jwDataHelper = JWDataHelper.shareDataHelper();
        init();
    }

    /**
     * Assigned during construction from the inflated layout.
     */
    public GLSurfaceView getSurfaceView () {
        return mSurfaceView;
    }

    public TextView getDurationTextView () {
        return mControlLayoutHolder.getDurationTextView();
    }

    /**
     * Call once, when the call connects, because the controls holder inflates a one-shot ViewStub.
     */
    public void updateViewsOnStartChatting () {
        mControlLayoutHolder.updateOnStartChatting();

        // Incoming calls hide panel 2 and the blur backdrop. Outgoing calls hide panel 1, the only
        // panel they showed.
        if (callin) {
            View lay_remote_2 = mView.findViewById(R.id.lay_remote_2);
            lay_remote_2.setVisibility(View.GONE);
            View blurMask = mView.findViewById(R.id.iv_blur_avatar);
            blurMask.setVisibility(View.GONE);
        }else {
            View lay_remote_1 = mView.findViewById(R.id.lay_remote_1);
            lay_remote_1.setVisibility(View.GONE);
        }

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchOperaViewsVisiable();
            }
        });
    }

    /**
     * Unsubscribing first stops a late blur result from being set on a view that has been removed
     * from the container.
     */
    public void release () {
        if (mBlurLoadSubscription != null) {
            mBlurLoadSubscription.unsubscribe();
            mBlurLoadSubscription = null;
        }
        mContainer.removeView(mView);
    }

    private void init () {
        mView = (ViewGroup) View.inflate(mContext, R.layout.child_two_video_chat, null);
        mContainer.addView(mView);

        mSurfaceView = (GLSurfaceView)mView.findViewById(R.id.glv_surface);

        View lay_blur = mView.findViewById(R.id.lay_blur);
        View lay_remote_1 = mView.findViewById(R.id.lay_remote_1);
        View lay_remote_2 = mView.findViewById(R.id.lay_remote_2);

        ImageView ivAvatar;
        TextView tvName;
        TextView tvInfo;
        // Incoming: blurred backdrop plus panel 2. Outgoing: no backdrop, panel 1.
        if (callin) {
            ImageView iv_blur_avatar = (ImageView)lay_blur.findViewById(R.id.iv_blur_avatar);
            showBlurMask(iv_blur_avatar);
            lay_remote_1.setVisibility(View.GONE);

            ivAvatar = (ImageView)lay_remote_2.findViewById(R.id.iv_avatar_2);
            tvName = (TextView)lay_remote_2.findViewById(R.id.tv_name_2);
            tvInfo = (TextView)lay_remote_2.findViewById(R.id.tv_info_2);

        }else {
            lay_blur.setVisibility(View.GONE);
            lay_remote_2.setVisibility(View.GONE);

            ivAvatar = (ImageView)lay_remote_1.findViewById(R.id.iv_avatar_1);
            tvName = (TextView)lay_remote_1.findViewById(R.id.tv_name_1);
            tvInfo = (TextView)lay_remote_1.findViewById(R.id.tv_info_1);
        }

        // With no contact, the chosen panel keeps its layout defaults and no backdrop is loaded.
        if (mRemoteUser != null) {
            jwDataHelper.setImageToView(2, mRemoteUser.avatar_l, ivAvatar, R.drawable.default_avatar);
            tvName.setText(mRemoteUser.name);
            tvInfo.setText(callin ? R.string.video_invite_video : R.string.video_waiting_answer);
        }

        // audioMode false wires switch-to-voice and, once chatting, the camera toggle and camera
        // switch.
        mControlLayoutHolder = new ControlLayoutHolder(mContext, mView, callin, false, mOperatListener);
    }

    private void showBlurMask (final ImageView imageView) {
        if (mRemoteUser != null) {
            String avatar = jwDataHelper.getFullUrl(mRemoteUser.avatar_l);
            // The first observeOn runs the blocking load in map on the io scheduler, and the
            // bitmap is delivered on the main thread.
            mBlurLoadSubscription = Observable.just(avatar).observeOn(Schedulers.io()).map(new Func1<String, Bitmap>() {

                @Override
                public Bitmap call(String url) {
                    return url != null ? ImageManager.syncLoadBitmapWithWH(url, 100, 100) : null;
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap>() {
              @Override
              public void call(Bitmap bitmap) {
                  // Clearing the field marks the load finished, so release skips it. A null URL
                  // gives a null bitmap and leaves the backdrop unchanged.
                  mBlurLoadSubscription = null;
                  if (bitmap != null) {
                      Bitmap blurBitmap = FastBlurUtil.doBlur(bitmap, 12, false);
                      imageView.setImageBitmap(blurBitmap);
                  }
              }
          }
            );
        }
    }

    /**
     * Before the call connects the holder has no control bar, so this does nothing.
     */
    public void switchOperaViewsVisiable () {
        if (mControlLayoutHolder != null) {
            mControlLayoutHolder.switchOperaViewsVisiable();
        }
    }

}
