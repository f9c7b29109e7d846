/*
 * Lists the group chat rooms the user belongs to, first from a JSON cache and then from the XMPP
 * roster once the chat service is bound. onConnected starts a one-time background scan. The scan
 * keeps roster entries on the conference domain that yield a MultiUserChat. It posts them in
 * batches to the main thread, where addData merges new rooms by jid, refreshes the adapter and
 * rewrites the cache. Tapping a row opens MUCActivity for a result. That result can drop the
 * tapped room. Room info events trigger a delayed, debounced redraw.
 */
package com.synetix.joywok.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMMUChat;
import com.synetix.joywok.data.JMMUChatData;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.helper.ChatRoomHelper;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.synetix.joywok.yochat.MUCActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupChatsActivity extends BaseActionBarActivity {

    public static final String GROUP_CHATS_JSON = "GroupChatsJson";
    private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
    private boolean isCache = false;
    private Gson gson = GsonHelper.gsonInstance();
    private ListView listView;
    private int clickPosition = -1;
    public static final int GROUP_CHAT = 1;
    private boolean initSuccessed = false;
    private JMMUChatData mucData;

    private XmppBindHelper mXmppBindHelper = null;
    private XmppBindHelper.ServiceConnectListener mServiceConnListener = new XmppBindHelper.ServiceConnectListener() {

        @Override
        public void onConnected() {
            // Runs the scan at most once. initSuccessed is only set when the network check passes,
            // so a later connect can retry after a failed check. The roster walk runs on a new
            // thread while the waiting dialog shows.
            if (!initSuccessed && NetHelper.checkNetwork(GroupChatsActivity.this, true)) {

                JWDialog.showDialog(GroupChatsActivity.this, 0, getResources().getString(R.string.app_waiting));
                new Thread() {
                    @Override
                    public void run() {
                        initOnServiceBinded();
                    }
                }.start();

                initSuccessed = true;
            }

        }

        @Override
        public void onDisconnected() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mXmppBindHelper = new XmppBindHelper(this, mServiceConnListener);
        // Binding starts before the views exist. initViews and initDataUseCache still run in this
        // same call, before the scan posts anything to listView.
        mXmppBindHelper.bind();
        setContentView(R.layout.activity_group_chats);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.group_groupchats);

        initViews();
        // Shows cached rooms right away, so the list is not empty while the roster scan runs.
        initDataUseCache();

    }

    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Returns 0 until the cache or the first roster batch creates mucData. getView and the
            // click handler read mucData.muChats by position, so they rely on this count.
            return (mucData != null && mucData.muChats != null) ? mucData.muChats.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_contact_item, null);
                vh.textName = convertView.findViewById(R.id.textViewName);
                vh.textMessage = convertView.findViewById(R.id.textViewMessage);
                vh.textBadge = convertView.findViewById(R.id.textViewBadge);
                vh.textTimestamp = convertView.findViewById(R.id.textViewTime);
                vh.icon = convertView.findViewById(R.id.imageViewAvatar);

                // Group rows show only avatar and name. These views are hidden once, at inflation,
                // and recycled rows keep that state.
                vh.textMessage.setVisibility(View.GONE);
                vh.textBadge.setVisibility(View.GONE);
                vh.textTimestamp.setVisibility(View.GONE);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            JMMUChat chat = mucData.muChats.get(position);

            // Name and avatar come from ChatRoomHelper, keyed by the room jid. The row itself
            // stores nothing but the JMMUChat.
            ChatRoomHelper.mInstance.loadNameAndHeader(GroupChatsActivity.this, chat.mucJid, vh.icon, vh.textName, null);

            return convertView;
        }

    };

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        //Image ImageView
        ImageView icon;
        //SubTitle TextView
        TextView textMessage;
        //Title TextView
        TextView textName;
        TextView textBadge;
        TextView textTimestamp;
        String jid;
    }

    private void initViews() {
        listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Remembered for onActivityResult, which refreshes or removes the room at this
                // index.
                clickPosition = position;
                JMMUChat chat = mucData.muChats.get(position);
                gotoMUCActivity(chat);

            }
        });
    }

    /**
     * Set on the main thread in onDestroy and polled by the scan thread, so the scan stops posting
     * work after the screen goes away.
     */
    private boolean isDestroy = false;

    /**
     * Reads cached bytes, decodes them as UTF-8 and parses them as JMMUChatData. Only a non-empty
     * room list reaches addData. Any exception, such as malformed JSON, is printed, and the list
     * stays as it was.
     */
    private void initDataUseCache() {
        byte[] bytes;
        if ((bytes = dataHelper.getCacheItem(GROUP_CHATS_JSON)) != null) {
            try {
                String json = new String(bytes, "UTF-8");
                if (json != null && json.length() > 0) {
                    JMMUChatData cacheData = gson.fromJson(json, JMMUChatData.class);
                    if (cacheData != null && cacheData.muChats != null && cacheData.muChats.size() > 0) {
                        isCache = true;
                        addData(cacheData.muChats);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the worker thread from onConnected. Example with 7 qualifying rooms: the batches
     * posted are 3, then 3, then the leftover 1. Posts from one thread run in order on the main
     * thread, so the batches arrive in scan order.
     */
    public void initOnServiceBinded() {
        if (!isDestroy) {
            List<JMMUChat> nmuChats = null;
            Roster roster = mXmppBindHelper.getRoster();
            Set<RosterEntry> set = roster.getEntries();
            for (RosterEntry rosterEntry : set) {
                if (isDestroy) {
                    break;
                }
                String jid = rosterEntry.getUser();
                // Only jids containing "@conference." plus JWChatTool.DOMAIN count as group rooms;
                // contacts are skipped.
                if (!jid.contains("@conference." + JWChatTool.DOMAIN)) {
                    continue;
                }

                JMMUChat mChat = new JMMUChat();
                MultiUserChat mulUserChat = mXmppBindHelper.getMultiUserChat(jid);
                if (mulUserChat == null) {// 判断是否连接好
                    Lg.e("the mulUserChat is null, maybe xmpp is not prepared " + "/" + jid);
                    continue;
                }

                mChat.mucJid = jid;
                if (nmuChats == null) {
                    nmuChats = new ArrayList<JMMUChat>();
                }
                nmuChats.add(mChat);
                // Once a batch reaches 3, it is handed off. Setting nmuChats to null makes the
                // next room start a fresh list, so a list already posted is never changed again.
                if (!isDestroy && nmuChats.size() == 3) {
                    if (isCache) {
                        isCache = false;
                    }
                    postAddData(nmuChats);
                    nmuChats = null;
                }
            }
            // Posts the final partial batch, from 1 to 2 rooms.
            if (nmuChats != null && nmuChats.size() > 0) {
                postAddData(nmuChats);
            }
            if (!isDestroy) {
                JWDialog.dismissDialog(null);
            }
            if (mucData == null || mucData.muChats == null || mucData.muChats.size() == 0) {
                // The outer check may run before the queued batches have been merged. The runnable
                // is queued after them, so its own re-check sees every batch before it shows the
                // no-data toast.
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mucData == null || mucData.muChats == null || mucData.muChats.size() == 0) {
                            Toast.makeText(GroupChatsActivity.this, R.string.no_data, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }

    }

    /**
     * Called on the main thread, for the cache and for roster batches posted by the scan thread.
     * synchronized keeps those merges from interleaving. Incoming rooms are checked only against
     * rooms already stored, not against each other within the batch. If nothing new remains, the
     * list and the cache are left untouched.
     */
    private synchronized void addData(List<JMMUChat> nmuChats) {
        if (nmuChats != null && nmuChats.size() > 0) {
            if (mucData == null) {
                mucData = new JMMUChatData();
                mucData.muChats = new ArrayList<>();
            }
            // mucData was created just above, so muChatExist can always iterate mucData.muChats.
            List<JMMUChat> filteredData = getFilteredData(nmuChats);
            if (filteredData != null && filteredData.size() > 0) {
                mucData.muChats.addAll(filteredData);
                adapter.notifyDataSetChanged();
                // updateList also dismisses the waiting dialog once the first rooms arrive, not
                // only when the scan ends.
                updateList();
                // The whole merged list is cached, not just the new batch, so the cache holds
                // every room seen so far.
                String json = gson.toJson(mucData);
                dataHelper.addCacheItem(GROUP_CHATS_JSON, json.getBytes());
            }

        }
    }

    /**
     * Moves a batch from the scan thread to the main thread, so every addData call runs there.
     */
    private void postAddData(final List<JMMUChat> chats) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                addData(chats);
            }
        });
    }

    /**
     * Never returns null. The result is empty when every incoming room is already stored.
     */
    private List<JMMUChat> getFilteredData(List<JMMUChat> nmuChats) {
        List<JMMUChat> resChats = new ArrayList<>();
        for (JMMUChat chat : nmuChats) {
            if (!muChatExist(chat)) {
                resChats.add(chat);
            }
        }
        return resChats;
    }

    /**
     * Linear scan by mucJid with equals, so each incoming room costs one pass over the stored
     * list.
     */
    private boolean muChatExist(JMMUChat tarChat) {
        boolean exist = false;
        for (JMMUChat chat : this.mucData.muChats) {
            if (chat.mucJid.equals(tarChat.mucJid)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    private void updateList() {
        listView.post(new Runnable() {

            @Override
            public void run() {
                if (!isDestroy) {
                    JWDialog.dismissDialog(null);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    // For regular menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_null, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();

            retVal = true;
            break;

        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }

        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that carries "MUCName" only redraws the rows. A result without it removes the
        // tapped room. The size check keeps a stale clickPosition from indexing past the end.
        if (requestCode == GROUP_CHAT && resultCode == RESULT_OK) {
            String name = data.getStringExtra("MUCName");
            if (name != null) {
                if (clickPosition != -1 && mucData != null && mucData.muChats != null && mucData.muChats.size() > clickPosition) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (clickPosition != -1 && mucData != null && mucData.muChats != null && mucData.muChats.size() > clickPosition) {
                    mucData.muChats.remove(clickPosition);
                    adapter.notifyDataSetChanged();
                }
            }
            // The cache is rewritten for every OK result from the room screen, even when nothing
            // was removed.
            String json = gson.toJson(mucData);
            dataHelper.addCacheItem(GROUP_CHATS_JSON, json.getBytes());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flags the scan thread to stop before the chat service is unbound and ChatRoomHelper's
        // memory cache is cleared.
        isDestroy = true;
        mXmppBindHelper.unbind();
        ChatRoomHelper.mInstance.cleanMemoryCache();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(XmppEvent.ResultRoomInfo roomInfo) {
        if (listView != null) {
            // Debounces room info events: each event cancels the pending refresh and schedules a
            // new one. A burst of events at 0 s, 1 s and 2 s gives a single redraw at 5 s.
            listView.removeCallbacks(refleshTask);
            listView.postDelayed(refleshTask, 3000);
        }

    }

    private Runnable refleshTask = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Passes the room jid inside a YoChatContact. The GROUP_CHAT request code routes the reply to
     * onActivityResult.
     */
    private void gotoMUCActivity(JMMUChat chat) {
        YoChatContact c = new YoChatContact();
        c.bareJID = chat.mucJid;

        Intent itt = new Intent(this, MUCActivity.class);
        itt.putExtra("ChatContact", c);
        startActivityForResult(itt, GROUP_CHAT);
    }
}
