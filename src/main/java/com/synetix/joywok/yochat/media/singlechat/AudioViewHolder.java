/*
 * Builds the audio-call screen for a one-to-one call: it inflates a layout into the container,
 * shows the remote contact's avatar, name and a status line chosen by call direction, and starts a
 * background load that blurs the avatar into a backdrop. The buttons are handed to a
 * ControlLayoutHolder in audio mode. When the call connects, updateViewsOnStartChatting swaps in
 * the in-call controls and hides the status line.
 */
package com.synetix.joywok.yochat.media.singlechat;

import android.content.Context;
import android.graphics.Bitmap;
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
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class AudioViewHolder {

    private Context mContext = null;
    private ViewGroup mContainer = null;
    private boolean callin = false;
    private GlobalContact mRemoteUser = null;
    private OnOperatListener mOperatListener = null;

    private ViewGroup mView = null;
    private ControlLayoutHolder mControlLayoutHolder = null;

    private JWDataHelper jwDataHelper = null;

    public AudioViewHolder (Context context, ViewGroup container, boolean callin, GlobalContact remoteUser, OnOperatListener operatListener) {
        mContext = context;
        mContainer = container;
        this.callin = callin;
        mRemoteUser = remoteUser;
        mOperatListener = operatListener;

        jwDataHelper = JWDataHelper.shareDataHelper();
        init();
    }

    /**
     * Call once, when the call connects. The controls holder inflates a ViewStub that leaves the
     * hierarchy after inflating.
     */
    public void updateViewsOnStartChatting () {
        mControlLayoutHolder.updateOnStartChatting();
        ((TextView)mView.findViewById(R.id.tv_info)).setVisibility(View.GONE);
    }

    /**
     * Returns null until updateViewsOnStartChatting has run, because the holder assigns the timer
     * view only then.
     */
    public TextView getDurationTextView () {
        return mControlLayoutHolder.getDurationTextView();
    }

    private void init () {
        mView = (ViewGroup) View.inflate(mContext, R.layout.child_two_audio_chat, null);
        mContainer.addView(mView);

        ImageView ivAvatar = (ImageView)mView.findViewById(R.id.iv_avatar);
        TextView tvName = (TextView)mView.findViewById(R.id.tv_name);
        TextView tvInfo = (TextView)mView.findViewById(R.id.tv_info);
        View lay_blur = mView.findViewById(R.id.lay_blur);

        // With no contact, the avatar, name, status and backdrop keep their layout defaults, but
        // the controls are still built.
        if (mRemoteUser != null) {
            jwDataHelper.setImageToView(2, mRemoteUser.avatar_l, ivAvatar, R.drawable.default_avatar);
            tvName.setText(mRemoteUser.name);
            tvInfo.setText(callin ? R.string.video_invite_audio : R.string.video_waiting_answer);

            ImageView iv_blur_avatar = (ImageView)lay_blur.findViewById(R.id.iv_blur_avatar);
            showBlurMask(iv_blur_avatar);
        }

        // audioMode true hides switch-to-voice and, once chatting, the camera controls.
        mControlLayoutHolder = new ControlLayoutHolder(mContext, mView, callin, true , mOperatListener);
    }

    private void showBlurMask (final ImageView imageView) {
        if (mRemoteUser != null) {
            String avatar = jwDataHelper.getFullUrl(mRemoteUser.avatar_l);
            // The first observeOn puts the blocking bitmap load in map onto the io scheduler. The
            // second brings the result back to the main thread, where views may be touched.
            Observable.just(avatar).observeOn(Schedulers.io()).map(new Func1<String, Bitmap>() {

                @Override
                public Bitmap call(String url) {
                    return url != null ? ImageManager.syncLoadBitmapWithWH(url, 100, 100) : null;
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap>() {
                  @Override
                  public void call(Bitmap bitmap) {
                      // A null URL maps to a null bitmap, so the backdrop is left unchanged.
                      if (bitmap != null) {
                          Bitmap blurBitmap = FastBlurUtil.doBlur(bitmap, 12, false);
                          imageView.setImageBitmap(blurBitmap);
                      }
                  }
              }
            );
        }
    }

}
