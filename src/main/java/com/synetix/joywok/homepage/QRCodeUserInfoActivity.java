/*
 * Shows the profile of a user whose ID comes in the launching intent, and lets the viewer follow
 * that user or invite them into a network. onCreate requests the user's info. The callback stores
 * the result in mUser, and setData fills the views from it, choosing either the same-network
 * layout (follow button, highlighted network name) or the not-in-network layout (add-to-network
 * button). A successful follow flips the local relation flag, redraws through setFollowStatus and
 * posts a FollowChanged event, and onUserEvent applies the same flag from such events. Inviting
 * goes through SelectDomainActivity, onActivityResult and invite, and a successful invite turns
 * the second button into a chat launcher through startChat.
 */
package com.synetix.joywok.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.QRCodeUserInfoWrap;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.CircleImageView;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.yochat.ChatActivity;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QRCodeUserInfoActivity extends BaseActionBarActivity {

    /**
     * Taken from the "UserID" extra; sent with every request and matched against the uid of
     * FollowChanged events.
     */
    private String userID;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Null until the info request returns a user with an id; the click handlers and
     * setFollowStatus dereference it, so they rely on that request having succeeded first.
     */
    private JMUserDetail mUser;
    /**
     * Set only in the same-network branch of setData, from the first network relation, and sent
     * with the follow request.
     */
    private String userDomainID;
    /**
     * Toast text for a successful follow, assigned just before the follow request is sent.
     */
    private String msg;
    /**
     * Becomes true only after a successful invite, which switches the second button from opening
     * the home page to opening a chat.
     */
    private boolean startChat = false;
    @BindView(R.id.imageview_top)
    ImageView imageviewTop;
    @BindView(R.id.imageView_back)
    ImageView imageViewBack;
    @BindView(R.id.textView_name)
    TextView textViewName;
    @BindView(R.id.textView_job)
    TextView textViewJob;
    @BindView(R.id.imageview_avatar)
    CircleImageView imageviewAvatar;
    @BindView(R.id.layout_body)
    RelativeLayout layoutBody;
    @BindView(R.id.textView_not_network)
    TextView textViewNotNetwork;
    @BindView(R.id.textView_ranking)
    TextView textViewRanking;
    @BindView(R.id.textView_level)
    TextView textViewLevel;
    @BindView(R.id.layout_user_info)
    LinearLayout layoutUserInfo;
    @BindView(R.id.textView_follow_unfollow)
    TextView textViewFollowUnfollow;
    @BindView(R.id.textView_enter_personhome)
    TextView textViewEnterPersonhome;
    @BindView(R.id.textView_work_points)
    TextView textViewWorkPoints;
    @BindView(R.id.cardView_follow_status)
    CardView cardViewFollowStatus;
    @BindView(R.id.textView_attention_has_been)
    TextView textViewAttentionHasBeen;
    @BindView(R.id.cardView_enter_personhome)
    CardView cardViewEnterPersonhome;

    /**
     * Domain chosen in SelectDomainActivity; inviteCallback also reads its name for the success
     * message.
     */
    private JMDomain inviteDomain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_userinfo);
        ButterKnife.bind(this);

        // Without the extra no request is made and mUser stays null.
        userID = getIntent().getStringExtra("UserID");
        if (!TextUtils.isEmpty(userID)) {
            UsersReq.qrcodeUserInfo(this, userID, callback);
        }

        XUtil.layoutFullWindow(this);
    }

    /**
     * The back, follow/add-to-network and enter/chat buttons all route here.
     */
    @OnClick({R.id.imageView_back, R.id.textView_follow_unfollow, R.id.textView_enter_personhome})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageView_back:
                finish();
                break;

            case R.id.textView_follow_unfollow:

                // Same test as setData: 1 takes the follow path, any other value opens the domain
                // picker to invite. A follow is sent only when the first relation shows not
                // following, so a tap while already following does nothing.
                if (mUser.networks_overlap == 1) {

                    if (mUser.networks_relation[0].relation.following == 0) {
                        msg = this.getResources().getString(R.string.follow_ok);
                        // The waiting dialog is closed in fCallback.onCompleted.
                        DialogUtil.waitingDialog(QRCodeUserInfoActivity.this);
                        UsersReq.followUser(QRCodeUserInfoActivity.this, userID, userDomainID, fCallback);
                    }
                } else {
                    // Cleared so that a domain from an earlier pick cannot be reused if the new
                    // result carries none.
                    inviteDomain = null;
                    Intent intent = new Intent(this.getApplicationContext(), SelectDomainActivity.class);
                    startActivityForResult(intent, SELECT_DOMAIN);
                }

                break;

            case R.id.textView_enter_personhome:
                // startChat is set only by inviteCallback, so this branch runs only after a
                // successful invite.
                if (startChat) {
                    ChatActivity.chatWithUser(this, mUser);
                    return;
                }

                // The home page opens in the user's first network, and the domain id is passed
                // only when it differs from the viewer's current domain.
                String domainID = mUser.networks_relation[0].id;

                if (helper.getCurrentDomain().id.equals(domainID)) {
                    XUtil.startHomePage(this, userID);
                } else {
                    XUtil.startHomePage(this, userID, domainID);
                }

                break;
        }
    }

    /**
     * Request code for the domain picker, matched in onActivityResult.
     */
    private static final int SELECT_DOMAIN = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pick with any result other than RESULT_OK leaves inviteDomain unchanged and sends
        // nothing.
        if (requestCode == SELECT_DOMAIN) {
            if (resultCode == RESULT_OK) {
                inviteDomain = (JMDomain) data.getSerializableExtra("ActivityResultDomain");
                invite();
            }
        }
    }

    /**
     * Sends the invite for mUser into inviteDomain, and inviteCallback handles the reply; returns
     * early when no domain was delivered.
     */
    private void invite() {
        if (inviteDomain == null) {
            return;
        }
        UsersReq.inviteUserByID(QRCodeUserInfoActivity.this, mUser.id, inviteDomain.id, inviteCallback);
    }

    /**
     * Keeps this screen in step with follow changes posted on the bus, including the ones
     * fCallback posts itself; the mUser check skips events that arrive before the info has loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent.FollowChanged event) {
        if (userID.equals(event.uid) && mUser != null) {
            mUser.networks_relation[0].relation.following = event.followed ? 1 : 0;
            setFollowStatus();
        }
    }

    /**
     * Handles the user-info reply. A cached reply goes through the same onSuccess path as a fresh
     * one, and onCachBack returns true after doing so.
     */
    RequestCallback<QRCodeUserInfoWrap> callback = new BaseReqCallback<QRCodeUserInfoWrap>() {

        @Override
        public boolean onCachBack(BaseWrap baseWrap) {
            onSuccess(baseWrap);
            return true;
        }

        @Override
        public void onSuccess(BaseWrap baseWrap) {
            super.onSuccess(baseWrap);
            if (baseWrap != null) {
                QRCodeUserInfoWrap userinfo = (QRCodeUserInfoWrap) baseWrap;

                // A reply with no user or an empty user id only shows a toast; mUser and the views
                // keep their previous state.
                if (userinfo.jmUser == null || StringUtils.isEmpty(userinfo.jmUser.id)) {
                    Toast.makeText(getApplicationContext(), "Data Error!", Toast.LENGTH_SHORT).show();

                    return;
                }

                mUser = userinfo.jmUser;
                setData();
            }
        }

        @Override
        public void onFailed(String errMsg) {
            super.onFailed(errMsg);
            Toast.makeText(getApplicationContext(), "Failed!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public Class getWrapClass() {
            return QRCodeUserInfoWrap.class;
        }
    };

    /**
     * Handles the follow reply. On status code 0 it toggles the local flag instead of fetching
     * again: a following value of 0 becomes 1, and the posted event carries followed=true.
     */
    BaseReqCallback<BaseWrap> fCallback = new BaseReqCallback<BaseWrap>() {

        @Override
        public void onSuccess(BaseWrap statusWrap) {
            super.onSuccess(statusWrap);

            if (statusWrap.jmStatus != null && statusWrap.jmStatus.code == 0) {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                boolean followed = (mUser.networks_relation[0].relation.following != 0);
                mUser.networks_relation[0].relation.following = followed ? 0 : 1;
                setFollowStatus();
                UserEvent.FollowChanged event = new UserEvent.FollowChanged(userID, !followed);
                EventBus.getDefault().post(event);
            }
        }

        @Override
        public void onFailed(String errMsg) {
            super.onFailed(errMsg);
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }

        // Closes the waiting dialog opened before the follow request.
        @Override
        public void onCompleted() {
            super.onCompleted();
            DialogUtil.dismissDialog();
        }

        @Override
        public Class getWrapClass() {
            return BaseWrap.class;
        }
    };

    /**
     * Handles the invite reply. On status code 0 it hides the follow card, relabels the second
     * button to start a chat, and rewrites the message with the chosen domain name highlighted.
     */
    BaseReqCallback<BaseWrap> inviteCallback = new BaseReqCallback<BaseWrap>() {

        @Override
        public void onSuccess(BaseWrap statusWrap) {
            super.onSuccess(statusWrap);
            if (statusWrap.jmStatus != null && statusWrap.jmStatus.code == 0) {
                startChat = true;

                cardViewFollowStatus.setVisibility(View.GONE);
                textViewFollowUnfollow.setVisibility(View.GONE);
                cardViewEnterPersonhome.setVisibility(View.VISIBLE);
                textViewEnterPersonhome.setVisibility(View.VISIBLE);

                textViewEnterPersonhome.setText(R.string.person_home_start_chat);

                String str = getString(R.string.person_home_qrcode_invite_sucess_msg);
                // The span start is the position of "%2$s" in the template, moved by the name's
                // length minus 4, which assumes exactly one four-character "%1$s" comes before it.
                // Example: template "%1$s joined %2$s" gives an index of 12, and the name "Ann"
                // (length 3) gives 12+3-4=11, where the domain starts in "Ann joined X".
                int index = str.indexOf("%2$s");

                str = String.format(str, mUser.name, inviteDomain.name);
                int lenth = mUser.name.length();
                index = index + lenth - 4;

                SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                ForegroundColorSpan styleSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue_word));
                ssb.setSpan(styleSpan, index, index + inviteDomain.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textViewNotNetwork.setText(ssb);
                textViewAttentionHasBeen.setVisibility(View.VISIBLE);
                textViewAttentionHasBeen.setText(R.string.person_home_qrcode_invite_sucess);
                Toast.makeText(getApplicationContext(), R.string.person_home_qrcode_invite_sucess, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailed(String errMsg) {
            super.onFailed(errMsg);
            Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public Class getWrapClass() {
            return BaseWrap.class;
        }
    };

    /**
     * Fills the views from mUser. Cover and avatar load only when present, with default drawables
     * as placeholders.
     */
    private void setData() {

        if (mUser.mobile_cover != null) {
            ImageManager.setImageToView(helper.getFullUrl(mUser.mobile_cover), imageviewTop, R.drawable.default_gray_back, helper.getLayoutSize(imageviewTop), false);
        }

        if (mUser.avatar != null) {
            ImageManager.setImageToView(helper.getFullUrl(mUser.avatar.avatar_l), imageviewAvatar, R.drawable.default_avatar, helper.getLayoutSize(imageviewAvatar), false);
        }

        textViewName.setText(mUser.name);
        // Job line is the title and the first department, joined by ", " when both exist; for
        // example "Engineer, Sales", or just "Sales" with no title.
        String title = "";
        if (!StringUtils.isEmpty(mUser.title)) {
            title = mUser.title;
        }

        if (mUser.depts != null && mUser.depts.length > 0) {
            if (!StringUtils.isEmpty(title)) {
                title += ", " + mUser.depts[0].name;
            } else {
                title = mUser.depts[0].name;
            }
        }

        textViewJob.setText(title);

        // The stats row shows when either rank or grade is non-empty and hides only when both are
        // empty.
        if (StringUtils.isEmpty(mUser.rank) && StringUtils.isEmpty(mUser.grade)) {
            layoutUserInfo.setVisibility(View.GONE);
        } else {
            layoutUserInfo.setVisibility(View.VISIBLE);
            textViewWorkPoints.setText(mUser.score + "");
            textViewRanking.setText(mUser.rank);
            textViewLevel.setText(mUser.grade);
        }

        // When the profile is the viewer's own, the follow and network section is skipped and
        // keeps its layout defaults.
        if (!mUser.id.equals(helper.getUser().id)) {
            if (mUser.networks_overlap == 1) {
                userDomainID = mUser.networks_relation[0].id;
                setFollowStatus();

                String str = getString(R.string.person_home_qrcode_network_same_str);
                // Same span arithmetic as in inviteCallback, with the first network's name as the
                // highlighted text.
                int index = str.indexOf("%2$s");

                str = String.format(str, mUser.name, mUser.networks_relation[0].name);
                int lenth = mUser.name.length();
                index = index + lenth - 4;

                SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                ForegroundColorSpan styleSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue_word));
                ssb.setSpan(styleSpan, index, index + mUser.networks_relation[0].name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                textViewNotNetwork.setText(ssb);
            } else {
                // Outside the viewer's networks the stats row is hidden even if rank or grade was
                // set above, and the follow button becomes the add-to-network button, which
                // onClick sends to the domain picker.
                layoutUserInfo.setVisibility(View.GONE);
                textViewEnterPersonhome.setVisibility(View.GONE);
                cardViewEnterPersonhome.setVisibility(View.GONE);

                cardViewFollowStatus.setVisibility(View.VISIBLE);
                textViewFollowUnfollow.setVisibility(View.VISIBLE);
                textViewFollowUnfollow.setText(R.string.person_home_add_my_network);

                String str = getString(R.string.person_home_qrcode_info_not_network);
                // The user's name fills both placeholders of the template.
                str = String.format(str, mUser.name, mUser.name);

                textViewNotNetwork.setText(str);
            }
        }

    }

    /**
     * Reads only the first network relation. Both branches show the enter button. Following hides
     * the follow card and shows the followed label; not following shows the follow button with the
     * follow text and hides the label.
     */
    private void setFollowStatus() {
        if (mUser.networks_relation[0].relation.following != 0) {//已关注

            cardViewFollowStatus.setVisibility(View.GONE);
            textViewFollowUnfollow.setVisibility(View.GONE);
            textViewAttentionHasBeen.setVisibility(View.VISIBLE);
            textViewEnterPersonhome.setVisibility(View.VISIBLE);
            cardViewEnterPersonhome.setVisibility(View.VISIBLE);
        } else {

            cardViewFollowStatus.setVisibility(View.VISIBLE);
            textViewFollowUnfollow.setVisibility(View.VISIBLE);
            textViewAttentionHasBeen.setVisibility(View.GONE);
            textViewFollowUnfollow.setText(R.string.contact_follow);
            textViewEnterPersonhome.setVisibility(View.VISIBLE);
            cardViewEnterPersonhome.setVisibility(View.VISIBLE);
        }
    }
}
