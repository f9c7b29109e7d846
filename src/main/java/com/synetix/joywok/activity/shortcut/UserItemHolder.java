/*
 * Binds one user contact into a list row, in either a grid or a linear layout. The row shows the
 * avatar, the name, a description line and a follow button, and a tap on the row opens the user's
 * profile. newInstance picks the layout and the constructor looks up the child views; after that,
 * doBind may be called for each user the row is reused for. Tapping follow sends a follow request
 * and posts a followed event on the default EventBus at once. If the request fails or returns a
 * non-zero status code, an unfollowed event is posted for the same user.
 */
package com.synetix.joywok.activity.shortcut;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMRelation;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.homepage.QRCodeUserInfoActivity;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * 用户列表项Holder封装
 */
public class UserItemHolder extends RecyclerView.ViewHolder {

    /**
     * Mode values passed to newInstance; MODE_GRID selects the grid layout, and any other value
     * gets the linear layout.
     */
    public static final int MODE_GRID = 0x2;
    public static final int MODE_LINEAR = 0x1;

    private ImageView ivAvatar = null;
    private TextView tvName = null;
    private TextView tvTitle = null;
    private View layFollow = null;
    private View icFollow = null;
    private TextView tvFollow = null;

    private Context mContext = null;
    private int mMode = MODE_LINEAR;
    /**
     * User most recently bound by doBind; the row and follow click handlers read it, so it must be
     * set before either can fire.
     */
    private GlobalContact mUser = null;

    private UserItemHolder(Context context, int mode, View itemView) {
        super(itemView);

        mContext = context;
        mMode = mode;

        ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
        tvName = (TextView) itemView.findViewById(R.id.tv_name);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_title);

        layFollow = itemView.findViewById(R.id.lay_follow);
        icFollow = itemView.findViewById(R.id.ic_follow);
        tvFollow = (TextView) itemView.findViewById(R.id.tv_follow);
    }

    public static UserItemHolder newInstance(Context context, int mode) {
        int resId = R.layout.item_recyc_recommend_user_item_linear;
        if (mode == MODE_GRID) {
            resId = R.layout.item_recyc_recommend_user_item;
        }
        // Inflating with a null parent means the layout's root layout parameters are not applied
        // here.
        View itemView = View.inflate(context, resId, null);

        return new UserItemHolder(context, mode, itemView);
    }

    public void doBind(final GlobalContact user) {
        mUser = user;

        String imageUrl = null;
        // Falls back to the default avatar when the user has no avatar object or an empty
        // large-avatar URL.
        if (user.avatar != null && !TextUtils.isEmpty(user.avatar.avatar_l)) {
            imageUrl = user.avatar.avatar_l;
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            JWDataHelper.shareDataHelper().setImageToView(2, imageUrl, ivAvatar, R.drawable.default_avatar);
        } else {
            ivAvatar.setImageResource(R.drawable.default_avatar);
        }

        tvName.setText(user.name);
        StringBuffer descBuf = new StringBuffer();
        if (!TextUtils.isEmpty(user.title)) {
            descBuf.append(user.title);
        }

        // Only the linear mode appends the department, so a mode value other than the two
        // constants gets the linear layout but no department. For example, title "Engineer" and
        // department "R&D" give "Engineer，R&D", an empty title gives just "R&D", and grid mode
        // shows only "Engineer".
        if (mMode == MODE_LINEAR) {
            if (descBuf.length() > 0 && !TextUtils.isEmpty(user.dept_name)) {
                descBuf.append("，");
            }
            if (!TextUtils.isEmpty(user.dept_name)) {
                descBuf.append(user.dept_name);
            }
        }
        tvTitle.setText(descBuf);

        // 关注按钮状态
        if (user.relation == null) {
            // Fills in an empty relation on the bound user object itself, so binding changes the
            // contact, and a user without relation data is shown in whatever state a new
            // JMRelation holds.
            user.relation = new JMRelation();
        }
        // A following value of 0 shows the follow button with a click handler; any other value
        // shows the followed state.
        if (user.relation.following == 0) {
            icFollow.setBackgroundResource(R.drawable.recommend_follow);
            tvFollow.setText(R.string.person_home_follow);
            tvFollow.setTextColor(mContext.getResources().getColor(R.color.theme_color_03));
            layFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reqFollowUser();
                }
            });
        } else {
            icFollow.setBackgroundResource(R.drawable.recommend_followed);
            tvFollow.setText(R.string.person_home_follow_true);
            tvFollow.setTextColor(mContext.getResources().getColor(R.color.text_color_04));
            // Clearing the listener matters because the row is reused; without it, a row recycled
            // from an unfollowed user would still send a follow request.
            layFollow.setOnClickListener(null);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doOnClickUser();
            }
        });
    }

    private void doOnClickUser() {
        Intent intent = new Intent(mContext, QRCodeUserInfoActivity.class);
        // The profile screen receives the user id under the "UserID" extra.
        intent.putExtra("UserID", mUser.id);
        mContext.startActivity(intent);
    }

    /**
     * 请求关注用户
     */
    private void reqFollowUser() {
        // Copies the user into a local so the callbacks report the user that was tapped, even if
        // the row is rebound to another user before the response arrives.
        final GlobalContact followedUser = mUser;
        UsersReq.followUser(mContext, followedUser.id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onFailed(String message) {
                super.onFailed(message);
                EventBus.getDefault().post(new UserEvent.FollowChanged(followedUser.id, false));
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);

                // A response counts as a failure when it is missing, has no status, or has a
                // non-zero status code; in that case the followed event is undone with an
                // unfollowed one.
                if (wrap == null || wrap.jmStatus == null || wrap.jmStatus.code != 0) {
                    EventBus.getDefault().post(new UserEvent.FollowChanged(followedUser.id, false));
                }
            }
        });

        // Posts the followed event as soon as the request has been sent, without waiting for the
        // response.
        onFollowChanged(true);
    }

    /**
     * Reads mUser at call time, so the event carries the id of the user currently bound to this
     * row.
     */
    private void onFollowChanged(boolean followed) {
        UserEvent.FollowChanged event = new UserEvent.FollowChanged(mUser.id, followed);
        EventBus.getDefault().post(event);
    }
}
