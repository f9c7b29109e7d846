/*
 * Shows the stored conversations as a list and reloads it from JWDBHelper on resume, on any of
 * three local broadcasts, and after each pin or delete. Login status on other clients arrives
 * through EventBus: a sticky Client event, or a Refresh event that asks the server again, and both
 * feed showClient, which sets the banner and the client it opens. The broadcast receiver and
 * EventBus are registered in onCreateView and unregistered in onDestroyView, so they last exactly
 * as long as the view.
 */
package com.synetix.joywok.yochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMUserclient;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.ClientWrap;
import com.synetix.joywok.events.CloseActivityEvent;
import com.synetix.joywok.events.JMUserStatusEvent;
import com.synetix.joywok.helper.ChatRoomHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.login.MultiLoginManagementActivity;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The chats tab: every conversation stored by JWDBHelper, pinned ones first, then newest first.
 * Tap opens the chat, long press pins/unpins or deletes it. While the account is also signed in on the
 * web or desktop, a row above the chats says so and opens the page that manages that login.
 */
public class ChatFragment2 extends Fragment {
    private ListView mListView;
    private View mEmptyView;
    private ContactAdapter mAdapter;
    private View.OnClickListener mOnEmptyCreateChatListener;
    private TextView mMultiLogin;
    /**
     * Last value passed to showClient, possibly null; the banner click reads its type.
     */
    private JMUserclient mClient;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ChatFragment2() {
    }

    /** True when the phone's ringer is silent; then new messages do not vibrate. */
    public static boolean isPhoneMute() {
        Context context = JWChatTool.getApplicationContext();
        // With no application context the method answers false, as if the ringer were on.
        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    public void setOnEmptyCreateChatListener(View.OnClickListener listener) {
        mOnEmptyCreateChatListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the row for a login on the web or desktop stands above the chats
        ViewGroup page = (ViewGroup) inflater.inflate(R.layout.chat_multi_login, container, false);
        // Inflated with page as parent for its layout params, then appended by hand after whatever
        // chat_multi_login already holds.
        View root = inflater.inflate(R.layout.chat_fragment, page, false);
        page.addView(root);
        mListView = (ListView) root.findViewById(R.id.listViewChats);
        mEmptyView = root.findViewById(R.id.layoutEmpty);
        root.findViewById(R.id.buttonCreateChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener from setOnEmptyCreateChatListener, the create button does
                // nothing.
                if (mOnEmptyCreateChatListener != null) {
                    mOnEmptyCreateChatListener.onClick(v);
                }
            }
        });
        // Looked up in page, not root, because the banner belongs to the outer layout.
        mMultiLogin = (TextView) page.findViewById(R.id.textViewMultiLogin);
        mMultiLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MultiLoginManagementActivity.class);
                // showClient makes the banner visible only for a non-null, logged-in client, and
                // stores that client in mClient first.
                intent.putExtra("ClientType", mClient.type);
                startActivity(intent);
            }
        });
        mAdapter = new ContactAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChat(mAdapter.getItem(position));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showOperations(mAdapter.getItem(position));
                // Returning true consumes the long press, so the item click does not fire as well.
                return true;
            }
        });
        // All three actions lead to the same full reload; the receiver ignores the intent's
        // contents.
        IntentFilter filter = new IntentFilter(JWDBHelper.BROADCAST_UPDATE_CONTACT);
        filter.addAction(JWDBHelper.BROADCAST_UPDATE_MESSAGE);
        filter.addAction(JWChatTool.BROADCAST_UPDATE_USER);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        // Because onUserEvent(Client) is sticky, registering delivers the last posted Client event
        // at once, so the banner shows status reported before this view existed.
        EventBus.getDefault().register(this);
        return page;
    }

    /** The other clients as the last login or ping reported them. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUserEvent(JMUserStatusEvent.Client event) {
        // A null client hides the banner.
        showClient(event.jmUserclient);
    }

    /** A client signed in or out elsewhere: ask the server again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(JMUserStatusEvent.Refresh event) {
        UsersReq.client(getActivity(), new BaseReqCallback<ClientWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                // Failed or unsuccessful responses leave the banner and mClient as they were.
                if (wrap != null && wrap.isSuccess()) {
                    showClient(((ClientWrap) wrap).jmUserclient);
                }
            }

            @Override
            public Class getWrapClass() {
                return ClientWrap.class;
            }
        });
    }

    private void showClient(JMUserclient client) {
        // Only isClientLogin equal to 1 counts as logged in; the text then names the desktop
        // client for type "desktop" and the web client for any other type.
        boolean loggedIn = client != null && client.isClientLogin == 1;
        mClient = client;
        if (loggedIn) {
            mMultiLogin.setText("desktop".equals(client.type) ? R.string.login_desktop_sweep_has_logged_no_mute
                    : R.string.login_web_sweep_has_logged_no_mute);
        } else if (mMultiLogin.getVisibility() == View.VISIBLE) {
            // Checked before the visibility is changed below, so the close event is posted only
            // when a visible banner turns hidden.
            EventBus.getDefault().post(new CloseActivityEvent.CloseMultiLoginManagementActivity());
        }
        mMultiLogin.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView() {
        // Undoes both registrations from onCreateView, since a new view registers them again.
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private void refresh() {
        JWDBHelper db = JWDBHelper.shareDBHelper();
        // mAdapter is null until onCreateView has run, so an early broadcast or resume does
        // nothing.
        if (mAdapter == null || db == null) {
            return;
        }
        List<YoChatContact> contacts = db.queryAllYoChatContact();
        // Sorting a copy keeps the database's list untouched; a null result is treated as no
        // conversations.
        ArrayList<YoChatContact> list = contacts == null ? new ArrayList<YoChatContact>() : new ArrayList<>(contacts);
        Collections.sort(list, new Comparator<YoChatContact>() {
            @Override
            public int compare(YoChatContact a, YoChatContact b) {
                // Pinned rows come first; pinned ones order by topTimestamp, the rest by
                // timestamp, both newest first. Example: pinned A with topTimestamp 5 precedes
                // unpinned B with timestamp 9, and unpinned rows at 9 and 7 list 9 first.
                if (a.isTop != b.isTop) {
                    return a.isTop ? -1 : 1;
                }
                long ta = a.isTop ? a.topTimestamp : a.timestamp;
                long tb = b.isTop ? b.topTimestamp : b.timestamp;
                // Compared rather than subtracted, so large long differences cannot overflow the
                // int result.
                return ta == tb ? 0 : (ta > tb ? -1 : 1);
            }
        });
        // Keeps clear and addAll from each redrawing the list; the single notify below redraws
        // once.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        mAdapter.addAll(list);
        mAdapter.notifyDataSetChanged();
        // The empty view appears only when there are no conversations at all.
        mEmptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Double tap on the tab: scroll to the next conversation with unread messages. */
    public void doubleClick() {
        if (mAdapter == null) {
            return;
        }
        // With zero items the loop body never runs, so the modulo below never divides by zero.
        int count = mAdapter.getCount();
        int start = mListView.getFirstVisiblePosition() + 1;
        for (int i = 0; i < count; i++) {
            // Search starts one past the first visible row and wraps. Example: count 5, first
            // visible 3, so positions 4, 0, 1, 2, 3 are tried; muted conversations are skipped
            // even with unread messages.
            int pos = (start + i) % count;
            if (mAdapter.getItem(pos).unreadCount > 0 && !mAdapter.getItem(pos).disableNotify) {
                mListView.setSelection(pos);
                return;
            }
        }
    }

    public void scrollToTop() {
        if (mListView != null) {
            mListView.setSelection(0);
        }
    }

    private void openChat(YoChatContact contact) {
        // Group JIDs open MUCActivity, JIDs on the pubsub or app subdomains of JWChatTool.DOMAIN
        // open PubsubActivity, and all others open ChatActivity; each gets the contact under the
        // same extra key.
        String domain = JWChatTool.getDomainFromJID(contact.bareJID);
        Class<?> screen = ChatActivity.class;
        if (JWChatTool.isGroupChatJID(contact.bareJID)) {
            screen = MUCActivity.class;
        } else if (domain.equalsIgnoreCase("pubsub.app." + JWChatTool.DOMAIN) || domain.equalsIgnoreCase("app.app." + JWChatTool.DOMAIN)) {
            screen = PubsubActivity.class;
        }
        Intent intent = new Intent(getActivity(), screen);
        intent.putExtra(ChatActivity.CHAT_CONTACT, contact);
        startActivity(intent);
    }

    private void showOperations(final YoChatContact contact) {
        // Index 0 toggles pinning and index 1 deletes, matching the which test below; the first
        // label follows the current pin state.
        String[] items = {
                getString(contact.isTop ? R.string.chat_top_cancel : R.string.chat_top),
                getString(R.string.chat_delete_item)
        };
        new AlertDialog.Builder(getActivity())
                .setTitle(contact.name)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // Writes the opposite of the current pin state; the refresh after the
                            // switch reloads from the database so the row moves to its new place.
                            JWDBHelper.shareDBHelper().joyChatTop(contact, !contact.isTop);
                        } else {
                            JWDBHelper.shareDBHelper().deleteContact(contact.bareJID);
                        }
                        refresh();
                    }
                }).show();
    }

    /**
     * Rows are built from chat_contact_item and reused through convertView.
     */
    private class ContactAdapter extends ArrayAdapter<YoChatContact> {
        ContactAdapter(Context context) {
            super(context, R.layout.chat_contact_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every field of the row is set on each call, so a recycled view keeps no text or
            // badge from another conversation.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.chat_contact_item, parent, false);
            YoChatContact contact = getItem(position);
            TextView name = (TextView) view.findViewById(R.id.textViewName);
            ImageView avatar = (ImageView) view.findViewById(R.id.imageViewAvatar);
            TextView badge = (TextView) view.findViewById(R.id.textViewBadge);
            if (JWChatTool.isGroupChatJID(contact.bareJID)) {
                // Group chats get both name and avatar from ChatRoomHelper; for others the name
                // falls back to the id part of the JID when empty.
                ChatRoomHelper.mInstance.loadNameAndHeader(getContext(), contact.bareJID, avatar, name, null);
            } else {
                name.setText(TextUtils.isEmpty(contact.name) ? JWChatTool.getIdFromJID(contact.bareJID) : contact.name);
                JWDataHelper.shareDataHelper().setImageToView(2, contact.avatar, avatar, R.drawable.default_avatar);
            }
            // A non-empty draft replaces the last message and is shown behind the draft label; a
            // null message shows as empty.
            String body = contact.messageBody == null ? "" : contact.messageBody;
            ((TextView) view.findViewById(R.id.textViewMessage)).setText(
                    TextUtils.isEmpty(contact.draft) ? body : getContext().getString(R.string.chat_draft) + contact.draft);
            ((TextView) view.findViewById(R.id.textViewTime)).setText(contact.timestamp > 0 ? JWChatTool.formatDateTime(contact.timestamp) : "");
            badge.setVisibility(contact.unreadCount > 0 ? View.VISIBLE : View.GONE);
            // Muted conversations show a dot instead of the unread count.
            badge.setText(contact.disableNotify ? "•" : String.valueOf(contact.unreadCount));
            return view;
        }
    }
}
