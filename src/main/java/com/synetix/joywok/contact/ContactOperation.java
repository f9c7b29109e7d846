/*
 * Builds the long-press action menu for a contact and carries out the chosen action.
 * doLongClickUser assembles labels and listeners in matching order from the contact's data,
 * privilege checks and a preference, then hands both to a dialog. Each listener is a shared static
 * instance that receives the context and contact at click time. The call action opens a second
 * dialog listing the contact's numbers. The follow action flips the contact's local follow flag
 * before sending the request, and restoreFollowing undoes the flip when the server does not
 * confirm it.
 */
package com.synetix.joywok.contact;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMContact;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.events.ServerEvent;
import com.synetix.joywok.helper.ContactOperationVerifyHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.media.MediaChatState;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 通讯录操作按钮相关事件
 */
public class ContactOperation {
    /**
     * Listeners hold no per-contact state, because the context and contact arrive with each click,
     * so one static instance serves every menu.
     */
    private static OperaItemClickListener CallPhoneListener = new OperaItemClickListener() {
        @Override
        public void onItemClick(Context context, GlobalContact user) {
            doCallPhone(context, user);
        }
    };
    private static OperaItemClickListener AudioChatListener = new OperaItemClickListener() {
        @Override
        public void onItemClick(Context context, GlobalContact user) {
            // A new call starts only when no media chat is already running; otherwise the tap does
            // nothing. The last argument, true, is the only difference from VideoChatListener,
            // which passes false.
            if (!MediaChatState.inChating()) {
                SingleChatActivity.startTwoPersonChat(context,
                        JWChatTool.getJIDFromUID(user.id), false, true);
            }
        }
    };
    private static OperaItemClickListener YouChatListener = new OperaItemClickListener() {
        @Override
        public void onItemClick(Context context, GlobalContact user) {
            ChatActivity.chatWithUser(context, user);
        }
    };
    private static OperaItemClickListener SendEmailListener = new OperaItemClickListener() {
        @Override
        public void onItemClick(Context context, GlobalContact user) {
            // The whole user object travels as the SendEmailToUser extra, so the email screen
            // opens already addressed to this contact.
            Intent intent = new Intent(context, SendEmailActivity.class);
            intent.putExtra("SendEmailToUser", user.getUser());
            context.startActivity(intent);
        }
    };
    private static OperaItemClickListener VideoChatListener = new OperaItemClickListener() {
        @Override
        public void onItemClick(Context context, GlobalContact user) {
            if (!MediaChatState.inChating()) {
                SingleChatActivity.startTwoPersonChat(context,
                        JWChatTool.getJIDFromUID(user.id), false, false);
            }
        }
    };
    private static OperaItemClickListener FollowListener = new OperaItemClickListener() {
        @Override
        public void onItemClick(Context context, GlobalContact user) {
            // The flag is flipped before the request so the contact's local state shows the new
            // choice at once. Example: following 0 becomes 1 and a follow request is sent;
            // following 1 becomes 0 and an unfollow is sent; any other value sends an unfollow and
            // leaves the flag as it is. Nothing happens when relation is null.
            boolean follow = true;
            if (user.relation != null) {
                if (user.relation.following == 0) {
                    follow = true;
                    user.relation.following = 1;
                } else {
                    follow = false;
                    if (user.relation.following == 1) {
                        user.relation.following = 0;
                    }
                }
                followWithInterest(context, follow, user);
            }
        }
    };

    /**
     * 长按弹出操作菜单
     */
    public final static boolean doLongClickUser(Context context, GlobalContact user) {
        // No menu is built for the signed-in user's own entry, yet the method still returns true,
        // so the long press counts as handled either way.
        if (!user.id.equals(JWDataHelper.shareDataHelper().getUser().id)) {
            // Labels and listeners are added in pairs, so position i of one list matches position
            // i of the other; any new item must be added to both together and in the same order.
            List<String> itemStrings = new ArrayList<String>();
            List<OperaItemClickListener> itemListeners = new ArrayList<OperaItemClickListener>();
            // The call item appears only when the contact has at least one contact entry;
            // doCallPhone still copes when none of those entries is a usable number.
            if (user.getContactArray() != null && user.contact.length > 0) {
                itemStrings.add(context.getResources().getString(R.string.contact_call));
                itemListeners.add(CallPhoneListener);
            }
            if (ContactOperationVerifyHelper.checkContactPrivilege(context, user, false)) {
                itemStrings.add(context.getResources().getString(R.string.contact_free_chat));
                itemListeners.add(AudioChatListener);
            }
            if (ContactOperationVerifyHelper.checkContactPrivilege(context, user, false)) {
                itemStrings.add(context.getResources().getString(R.string.contact_chat_c));
                itemListeners.add(YouChatListener);
            }
            // Email is offered only when the enable_jw_email preference is set and the privilege
            // check also passes.
            if (Preferences.getBoolean("enable_jw_email", false)) {
                if (ContactOperationVerifyHelper.checkContactPrivilege(context, user, false)) {
                    itemStrings.add(context.getResources().getString(R.string.contact_mail_m));
                    itemListeners.add(SendEmailListener);
                }
            }
            if (ContactOperationVerifyHelper.checkContactPrivilege(context, user, false)) {
                itemStrings.add(context.getResources().getString(R.string.contact_video));
                itemListeners.add(VideoChatListener);
            }
            if (user.relation != null) {
                // The label reads follow when following is 0 and unfollow for any other value,
                // matching the branch FollowListener takes.
                String following_action_key = user.relation.following == 0 ? context.getString(R.string.contact_follow) : context.getString(R.string.contact_unfollow);
                itemStrings.add(following_action_key);
                itemListeners.add(FollowListener);
            }

            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
            builder.setTitle(user.name);
            // The listener gets the listener list built in step with itemStrings, so a tap on a
            // label can be matched to the action at the same position.
            ContactOperaListener contact_listener = new ContactOperaListener(context, user, itemListeners);
            builder.setItems(itemStrings.toArray(new String[itemStrings.size()]), contact_listener);
            builder.show();
        }
        return true;
    }

    /**
     * Picks at most one mobile and one tel number and shows them in a dialog; the "-1" value marks
     * a kind that was not found.
     */
    private static void doCallPhone(final Context context, final GlobalContact user) {
        final String[] phones;
        String phoneM = "-1";
        String phoneT = "-1";
        JMContact[] contacts = user.contact;
        if (null != contacts) {
            // When several entries share a title, the last non-empty value wins.
            for (int i = 0; i < contacts.length; i++) {
                if ("mobile".equals(contacts[i].tit)) {
                    if (contacts[i].val != null && !contacts[i].val.isEmpty())
                        phoneM = contacts[i].val;
                }
                if ("tel".equals(contacts[i].tit)) {
                    if (contacts[i].val != null && !contacts[i].val.isEmpty())
                        phoneT = contacts[i].val;
                }
            }
        }

        boolean iscall = true;
        List<String> list = new ArrayList<String>();
        // Mobile always comes before tel, so index 1 exists only when both were found. Example:
        // only a tel number gives a one-item list, and tapping index 0 dials it.
        if (!phoneM.equals("-1") && !phoneT.equals("-1")) {
            list.add(phoneM);
            list.add(phoneT);
        } else if (!phoneM.equals("-1") && phoneT.equals("-1")) {
            list.add(phoneM);
        } else if (phoneM.equals("-1") && !phoneT.equals("-1")) {
            list.add(phoneT);
        } else if (phoneM.equals("-1") && phoneT.equals("-1")) {
            // With no number, the single item is placeholder text, and noValid keeps a tap on it
            // from dialing.
            list.add(context.getResources().getString(R.string.no_phone));
            iscall = false;
        }
        final boolean noValid = !iscall;
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
        builder.setTitle(R.string.call_phone);
        String[] str_items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            str_items[i] = list.get(i);
        }
        phones = str_items;

        builder.setItems(phones, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (!noValid) {
                            // ACTION_CALL dials directly rather than opening the dialer, and it
                            // needs the CALL_PHONE permission.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones[0]));
                            context.startActivity(intent);
                        }
                        break;
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones[1]));
                        context.startActivity(intent);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * 关注或取消关注用户
     */
    private static void followWithInterest(final Context context, final boolean follow, final GlobalContact user) {
        if (user != null) {
            BaseReqCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {
                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    // Only a status code of 0 counts as success. Any other reply restores the
                    // local flag silently, with no toast.
                    if (wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                        // For a finishing Activity both the event and the toast are skipped, while
                        // the local flag keeps its new value.
                        if (context instanceof Activity) {
                            if (((Activity) context).isFinishing()) {
                                return;
                            }
                        }
                        // Posted only after the server confirms the change, so subscribers never
                        // see an unconfirmed follow state.
                        EventBus.getDefault().post(new ServerEvent.UserFollowChanged());
                        String s_follow;
                        if (follow) {
                            s_follow = context.getString(R.string.follow_ok);
                        } else {
                            s_follow = context.getString(R.string.unfollow_ok);
                        }
                        Toast.makeText(context, s_follow, Toast.LENGTH_SHORT).show();
                    } else {
                        restoreFollowing(user, follow);
                    }
                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    // The flag is restored before the finishing check, so the local state is
                    // undone even when no toast can be shown.
                    restoreFollowing(user, follow);
                    if (context instanceof Activity) {
                        if (((Activity) context).isFinishing()) {
                            return;
                        }
                    }
                    Toast.makeText(context, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
                }
            };
            // The request direction follows the flag already flipped locally; the follow call
            // takes only the id, while the unfollow call takes the whole contact.
            if (follow) {
                UsersReq.followUser(context, user.id, callback);
            } else {
                UsersReq.unfollowUser(context, user, callback);
            }
        }
    }

    /**
     * Reverts the flip done in FollowListener: a failed follow turns 1 back to 0, and a failed
     * unfollow turns 0 back to 1. Any other value, or a null relation, is left untouched.
     */
    private static void restoreFollowing(GlobalContact user, boolean follow) {
        if (user.relation == null) {
            return;
        }
        if (follow) {
            if (user.relation.following == 1) {
                user.relation.following = 0;
            }
        } else if (user.relation.following == 0) {
            user.relation.following = 1;
        }
    }
}
