/*
 * Searches the messages of one chat and returns the chosen hit to the calling screen. When the
 * screen is created, a background task loads every stored message for the chat identifier taken
 * from the intent into mList. Each change to the query refilters mList into searchList by body
 * text or by its pinyin, and the adapter draws searchList. Picking a row returns that message's
 * index in mList, its geneId and the whole mList as the result. Queries typed before loading
 * finishes are matched against an empty list.
 */
package com.synetix.joywok;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.ArrayList;
import java.util.List;

public class SearchChatMessage extends BaseActionBarActivity {
    /**
     * Intent extra key holding the bare JID of the chat to search.
     */
    public static final String INTENT_EXTRA_BARE_JID = "BareJID";
    /**
     * Result extra key carrying the geneId of the chosen message.
     */
    public static final String RESULT_SEARCH_GID = "search_gid";
    private SearchView searchView;
    private ListView mListView;
    private PinYinConverter converter = PinYinConverter.shareConverter(this);
    private JWDBHelper dbHelper = JWDBHelper.shareDBHelper();
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * All loaded messages of the chat; it is replaced wholesale when the load task finishes.
     */
    private ArrayList<YoChatMessage> mList = new ArrayList<>();
    /**
     * Current hits, filled by search and read by the adapter and the click listener.
     */
    private ArrayList<YoChatMessage> searchList = new ArrayList<>();
    private TextView textview;
    private TextView mTextTitle;
    private String mCurrentJID;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_message_search);
        //actionbar
        Toolbar mActionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        mCurrentJID = getIntent().getStringExtra(INTENT_EXTRA_BARE_JID);
        //list
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(listener);
        textview = (TextView) findViewById(R.id.textview);
        mTextTitle = (TextView) findViewById(R.id.text_title);
        loadData();
    }
    /**
     * Hides the keyboard, then maps the tapped hit back to its place in the full list. The
     * position is found by indexOf, which works because searchList holds the same objects taken
     * from mList.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
            	imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),  0);
            }
            YoChatMessage msg = searchList.get(pos);
            int index = mList.indexOf(msg);
            Intent data = new Intent();
            data.putExtra("position", index);
            data.putExtra(RESULT_SEARCH_GID, msg.geneId);
            // The whole loaded list goes back with the result alongside the index, so the caller
            // can use the index against that list.
            data.putExtra("MessageList", mList);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Opens the search box right away, so the screen starts in search mode.
        MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
            }

            // Closing the search view also closes the screen.
            @Override
            public void onViewDetachedFromWindow(View v) {
                finish();
            }

        });

        // Add the listener for search box changes:
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search) {
                search(search.trim());
                return true;
            }
            @Override
            public boolean onQueryTextChange(String search) {
                search(search.trim());
                return false;
            }
        });

        return true;
    }

    /**
     * Loads with a since-date of Long.MAX_VALUE and a limit of Integer.MAX_VALUE, so every message
     * for the chat is read.
     */
    public void loadData() {
        String params[] = {mCurrentJID, String.valueOf(Long.MAX_VALUE)};
        new LoadCursorTask().execute(params);

    }

    /**
     * Reads the messages off the main thread and copies them into an ArrayList, which the result
     * intent can carry.
     */
    private class LoadCursorTask extends AsyncTask<String, Void, ArrayList<YoChatMessage>> {
        @Override
        protected ArrayList<YoChatMessage> doInBackground(String... params) {
            long sinceDate = Long.parseLong(params[1]);
            String jid = params[0];
            List<YoChatMessage> ret = dbHelper.getMessages(jid, sinceDate, Integer.MAX_VALUE);
            ArrayList<YoChatMessage> msgList = new ArrayList<YoChatMessage>();
            msgList.addAll(ret);
            return msgList;
        }

        @Override
        protected void onPostExecute(ArrayList<YoChatMessage> result) {
            mList = result;
        }
    }

    /**
     * Rebuilds searchList from scratch. An empty query clears the hits and shows the default text
     * view. Otherwise a message matches when its body contains the query, or when the full pinyin
     * of its lowercased body contains it; messages with no body are skipped. The title then shows
     * the hit count and the query.
     */
    public void search(String s) {
        searchList.clear();
        if (!s.equals("")) {
            for (int i = 0; i < mList.size(); i++) {
                YoChatMessage message = mList.get(i);
                String msg = message.msgBody;
                if(msg==null){
                    continue;
                }
                if (msg.contains(s)|| converter.getFullPinyin(msg.toLowerCase()).contains(s)) {
                    searchList.add(message);
                }
            }
            mTextTitle.setVisibility(View.VISIBLE);
            textview.setVisibility(View.GONE);
            String str = getResources().getString(R.string.chat_search_result);
            str = String.format(str, searchList.size() + "", s);
            mTextTitle.setText(str);
        } else {
            mTextTitle.setVisibility(View.GONE);
            textview.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Draws one row per hit, reusing each row's views through a ViewHolder kept in the view tag.
     * Outgoing rows take the logged-in user's name and avatar. Incoming rows in a group chat look
     * up the sender by the id in fromJID; in a one-to-one chat they use the stored contact for the
     * chat. The name stays empty when no lookup succeeds.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflate.inflate(R.layout.chat_contact_item, null);
                holder.textName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textMessage = (TextView) convertView.findViewById(R.id.textViewMessage);
                holder.textBadge = (TextView) convertView.findViewById(R.id.textViewBadge);
                holder.textTimestamp = (TextView) convertView.findViewById(R.id.textViewTime);
                holder.icon = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
                // The badge is hidden once, when the row is inflated, so recycled rows keep it
                // hidden.
                holder.textBadge.setVisibility(View.GONE);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            YoChatMessage message = searchList.get(position);
            String msg = message.msgBody;
            holder.textMessage.setText(msg);
            long timestamp = message.timestamp;
            // A timestamp of zero or below shows as blank text.
            if (timestamp > 0) {
                holder.textTimestamp.setText(JWChatTool.formatDateTime(timestamp));
            } else {
                holder.textTimestamp.setText("");
            }
            String name = "";
            String avatarLink = "";
            if (message.isOutgoing) {
                JMUser user = JWDataHelper.shareDataHelper().getUser();
                name = user.name;
                if (user.avatar != null)
                    avatarLink = user.avatar.avatar_l;
            } else {

                if (JWChatTool.isGroupChatJID(mCurrentJID)) {
                    String fromJID = message.fromJID;
                    String uid = JWChatTool.getIdFromJID(fromJID);
                    GlobalContact user = GlobalContactDao.getInstance().queryOrReqUserById(SearchChatMessage.this, uid);
                    if (user != null) {
                        name = user.name;
                        avatarLink = user.avatar.avatar_l;
                    }
                } else {
                    YoChatContact contact=JWDBHelper.shareDBHelper().getContact(mCurrentJID);
                    if(contact!=null){
                        name=contact.name;
                        avatarLink=contact.avatar;
                    }

                }
            }
            helper.setImageToView(2, avatarLink, holder.icon, R.drawable.default_avatar, helper.getLayoutSize(holder.icon));
            holder.textName.setText(name);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // Rows are read from searchList by position in getView and in the click listener, not
            // through getItem or getItemId.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            return searchList.size();
        }
    };

    /**
     * Views of one row, found once when the row is inflated and reused when the row is recycled.
     */
    static class ViewHolder {
        ImageView icon;
        TextView textName;
        TextView textMessage;
        TextView textBadge;
        TextView textTimestamp;
    }


}
