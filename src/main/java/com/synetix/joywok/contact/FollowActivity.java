/*
 * Shows a sorted, searchable list of users and lets each row follow or unfollow that user; the
 * "type" intent extra picks which relation is listed. initData requests the list, stores each
 * user's upper-cased full pinyin of the name in its url field, sorts by that key and keeps the
 * result in userList, while users holds what the adapter shows. Search text, whether typed or
 * re-applied after each load, narrows users to a filtered copy of userList, and the indexer bar
 * jumps within users by first letter. Follow buttons change the relation locally first, then send
 * the request through revertOnFail, which wraps the shared callback and restores the old value if
 * the request fails.
 */
package com.synetix.joywok.contact;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FollowUsersWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.IndexerBar;
import com.synetix.joywok.view.MMAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FollowActivity extends BaseActionBarActivity {
    /**
     * Values of the "type" extra. FOLLOW_YOU sends true to UsersReq.follows, and any other value,
     * including the default 0, sends false; setStyle also picks titles by these values.
     */
    public static final int YOU_FOLLOW = 1;
    public static final int FOLLOW_YOU = 2;
    private ListView mListView;
    private EditText editTextSearch;
    MyAdapter myAdapter;
    PinYinConverter converter;
    private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
    /**
     * Full sorted result of the last non-empty load; search always filters from this list.
     */
    private List<JMUser> userList = new ArrayList<JMUser>();
    /**
     * Rows read by the adapter, item clicks and the indexer. After an empty search it is the same
     * object as userList; otherwise it is a separate filtered list.
     */
    private List<JMUser> users = new ArrayList<JMUser>();
    private int type;
    private String mTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        mListView = (ListView) findViewById(R.id.listView);
        IndexerBar indexerBar = (IndexerBar) findViewById(R.id.viewIndexer);
        indexerBar.setOnTouchingLetterChangedListener(indexerTouch);
        myAdapter = new MyAdapter();
        mListView.setAdapter(myAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes users, so after filtering a click opens the home page of the
                // user shown in that row.
                XUtil.startHomePage(FollowActivity.this,users.get(position).id);
            }
        });

        editTextSearch = (EditText) findViewById(R.id.editTextSearch);
        editTextSearch.addTextChangedListener(watcher);

        // A missing extra gives 0, which requests the same list as YOU_FOLLOW but leaves the title
        // unchanged in setStyle.
        type = getIntent().getIntExtra("type", 0);

        // converter, mTitle and type must be set before setStyle and initData, which read them.
        converter = PinYinConverter.shareConverter(this);
        mTitle = getIntent().getStringExtra("TitleMsg");
        setStyle();
        initData();
    }

    private void initData() {
        dataHelper = JWDataHelper.shareDataHelper();
        RequestCallback<FollowUsersWrap> callback = new BaseReqCallback<FollowUsersWrap>() {
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                onSuccess(wrap);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    FollowUsersWrap usersWrap = (FollowUsersWrap) wrap;
                    if (usersWrap.jmUsers != null) {
                        // The copy holds the same user objects, so the pinyin keys written in the
                        // loop below are what the comparator sees.
                        List<JMUser> list = new ArrayList<JMUser>(usersWrap.jmUsers);

                        for (JMUser user : usersWrap.jmUsers) {
                            // url is overwritten with the name's upper-cased, trimmed full pinyin;
                            // sorting, section headers, the indexer and search all read this key.
                            user.url = converter.getFullPinyin(user.name).toUpperCase().trim();
                        }
                        // Ordering by the key puts users with the same first letter next to each
                        // other, which the section headers rely on.
                        Collections.sort(list, new Comparator<JMUser>() {
                            public int compare(JMUser arg0, JMUser arg1) {
                                return arg0.url.compareTo(arg1.url);
                            }
                        });
                        // An empty result keeps the previous lists, but search below still runs.
                        if (list != null && list.size() > 0) {
                            // A new list is needed before clearing userList: after an empty search
                            // users is the same object as userList, and clear followed by both
                            // addAll calls would put every user in it twice.
                            users = new ArrayList<JMUser>();
                            userList.clear();
                            users.addAll(list);
                            userList.addAll(list);
                        }

                        // Re-applies whatever is already typed, so a reload keeps an active
                        // filter; this also refreshes the adapter.
                        search(editTextSearch.getText().toString());
                    }
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public Class getWrapClass() {
                return FollowUsersWrap.class;
            }
        };
        UsersReq.follows(this, callback, type == FOLLOW_YOU);
    }

    IndexerBar.OnTouchingLetterChangedListener indexerTouch = new IndexerBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {
            // Scans users from the top for the first key starting with the touched letter,
            // ignoring case; for example, keys "AN", "BAI", "CHEN" and letter "C" select row 2.
            // With no match the list does not move, and "#" always jumps to the top.
            if (!s.equalsIgnoreCase("#")) {
                int i;
                for (i = 0; i < myAdapter.getCount(); i++) {
                    JMUser user = users.get(i);
                    // Empty keys are skipped so substring is never called on them.
                    if (!StringUtils.isEmpty(user.url) && user.url.substring(0, 1).equalsIgnoreCase(s)) {
                        break;
                    }

                }
                if (i < myAdapter.getCount()) {

                    mListView.setSelection(i);
                }
            } else {
                mListView.setSelection(0);
            }


        }
    };

    /**
     * getItem returns null and getItemId returns 0, so the item click reads users by position
     * instead.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row is inflated and its child views are looked up only once; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_user, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.iv_head_photo);
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.job = (TextView) convertView.findViewById(R.id.tv_job);
                holder.followStatus = (TextView) convertView.findViewById(R.id.textView_follow_status);
                holder.textViewSection = (TextView) convertView.findViewById(R.id.textViewSection);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (users.get(position).avatar != null) {
                dataHelper.setImageToView(4, users.get(position).avatar.avatar_l, holder.image,
                        R.drawable.default_avatar, dataHelper.getLayoutSize(holder.image));
            }
            holder.name.setText(users.get(position).name);
            holder.job.setText(users.get(position).type);
            holder.followStatus.setTag(position);
            final JMUser user = users.get(position);

            // Builds the subtitle from the title and the first department name: title "Engineer"
            // with department "Sales" gives "Engineer, Sales", a department alone gives "Sales",
            // and neither gives empty text.
            String str = "";

            if (!StringUtils.isEmpty(user.title))
                str = user.title;

            if (user.depts != null && user.depts.length > 0) {
                if (!StringUtils.isEmpty(str))
                    str += ", " + user.depts[0].name;
                else
                    str = user.depts[0].name;
            }
            holder.job.setText(str);

            holder.followStatus.setOnClickListener(new View.OnClickListener() {
                // index is read once, when this listener is built, from the tag just set to
                // position; rebinding the row attaches a new listener.
                final int index = (Integer) holder.followStatus.getTag();

                @Override
                public void onClick(View v) {
                    JMUser us = users.get(index);
                    // Any nonzero following, including 2, takes the unfollow path with its
                    // confirmation dialog.
                    boolean follow = us.relation.following == 0 ? true : false;
                    followWithInterest(holder, follow, us);

                }
            });


            followStatus(users.get(position), holder.followStatus);

            // Section letter is shown only where the first letter of the pinyin changes
            char key = 0;
            // The first row shows its key's first letter, or "#" when the key starts outside A–Z;
            // an empty key shows nothing.
            if (position == 0) {
                if (user.url != null && user.url.length() > 0) {
                    key = user.url.charAt(0);
                    if (key < 'A' || key > 'Z') {
                        key = '#';
                    }
                }
            } else {
                // Later rows show a header only when the first character differs from the previous
                // row's and is A–Z. For example, keys "AN", "AO", "BAI" give headers at rows 0 and
                // 2, and non-letter keys after row 0 get none.
                final int p = position - 1;
                if (user.url != null && user.url.length() > 0) {
                    key = user.url.charAt(0);
                    JMUser userPre = users.get(p);
                    char keyPre = 0;
                    if (userPre.url != null && userPre.url.length() > 0) {
                        keyPre = userPre.url.charAt(0);
                    } else {
                        // With an empty previous key, keyPre stays 0, so this row shows its own
                        // letter if that letter is A–Z.
                        Lg.e("JMUser--->url is null/" + userPre.url);
                    }

                    if (key == keyPre) {
                        key = 0;
                    } else if (key < 'A' || key > 'Z') {
                        key = 0;
                    }
                }
            }
            // key 0 means no header; GONE is set because a recycled row may still show a header
            // from an earlier bind.
            if (key > 0) {
                holder.textViewSection.setText("" + key);
                holder.textViewSection.setVisibility(View.VISIBLE);
            } else {
                holder.textViewSection.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit re-runs search on the whole text, not only on the changed part.
            String keyword = s.toString();
            search(keyword);
        }
    };

    public void search(String search) {
        // Matching ignores case: the lower-cased query is tested against the lower-cased key, the
        // name, the name's full pinyin and its first characters, in that order.
        search = search.toLowerCase();
        if (search.length() > 0) {
            List<JMUser> searchUser = new ArrayList<JMUser>();
            // Users with an empty name are never matched; a query "an" matches key "WANG" through
            // the first test.
            for (int i = 0; i < userList.size(); i++) {
                JMUser user = userList.get(i);
                if (!StringUtils.isEmpty(user.name)) {
                    if (user.url.toLowerCase().indexOf(search) > -1) {
                        searchUser.add(user);
                    } else if (user.name.toLowerCase().indexOf(search) > -1) {
                        searchUser.add(user);
                    } else if (this.converter.getFullPinyin(user.name.toLowerCase()).indexOf(search) > -1) {
                        searchUser.add(user);
                    } else if (this.converter.getFirstCharacters(user.name.toLowerCase()).indexOf(search) > -1) {
                        searchUser.add(user);
                    }
                }
            }
            // The filtered list is a new object, so userList is untouched; an empty query instead
            // shares userList itself.
            users = searchUser;
        } else {
            users = userList;
        }
        // Needed after both branches because the adapter reads the users field on every call.
        myAdapter.notifyDataSetChanged();
    }

    private void setStyle() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (StringUtils.isEmpty(mTitle)) {
            // Without a title extra, YOU_FOLLOW and FOLLOW_YOU choose the title. For any other, the
            // default title is kept.
            if (type == YOU_FOLLOW) {
                setTitle(R.string.person_home_my_follow);
            } else if (type == FOLLOW_YOU) {
                setTitle(R.string.person_home_follow_me);
            }
        } else {
            setTitle(mTitle);
        }
    }


    /**
     * Per-row cache of child views, stored as the row view's tag by getView.
     */
    class ViewHolder {
        public ImageView logo;
        TextView followStatus;
        ImageView image;
        TextView name;
        TextView job;
        TextView textViewSection;
        public int type;
        public String id;

    }

    /**
     * Wraps the shared callback for one follow change. Success and completion pass straight
     * through, so the toast text in msg still shows. On failure, after the network-error toast,
     * the user's following is set back to previous and the list is redrawn so the button returns
     * to its old state.
     */
    private BaseReqCallback<BaseWrap> revertOnFail(final JMUser user, final int previous) {
        return new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                callback.onSuccess(wrap);
            }

            @Override
            public void onFailed(String msg) {
                callback.onFailed(msg);
                user.relation.following = previous;
                myAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCompleted() {
                callback.onCompleted();
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }
        };
    }

    /**
     * Toast text for the next successful follow or unfollow; followWithInterest sets it before
     * each request, and callback.onSuccess reads it.
     */
    String msg = "";

    public void followWithInterest(final ViewHolder holder, boolean follow, JMUser user) {
        // Following: the button switches to followed at once, and revertOnFail puts 0 back if the
        // request fails.
        if (follow) {
            user.relation.following = 1;//如果加关注 值变为1
            followStatus(user, holder.followStatus);
            msg = getResources().getString(R.string.follow_ok);
            UsersReq.followUser(this, user.id, revertOnFail(user, 0));
        } else {
            msg = getResources().getString(R.string.unfollow_ok);
            String[] items = null;
            // A user with a null name gets no dialog, so nothing is sent.
            if (user.name != null) {
                items = new String[]{getString(R.string.contact_unfollow)};

                // For following 2 the single item shows a different message, and the check below
                // makes choosing it send nothing.
                if (user.relation.following == 2) {
                    items[0] = getString(R.string.unfollow_error_msg);
                }
                final JMUser finalUser = user;
                final String[] finalItems = items;
                MMAlert.showAlert(FollowActivity.this, user.name, items, new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        // Only the one item's index leads to an unfollow; indexes at or beyond the
                        // item count are ignored.
                        if (whichButton < finalItems.length) {
                            if (finalUser.relation.following != 2) {
                                // previous is saved before the change so that a failure restores
                                // exactly that value. Only 1 is switched to 0 locally; other
                                // nonzero values are sent without changing the button first.
                                int previous = finalUser.relation.following;
                                if (finalUser.relation.following == 1) {
                                    finalUser.relation.following = 0;
                                    followStatus(finalUser, holder.followStatus);
                                }

                                UsersReq.unfollowUser(FollowActivity.this, GlobalContact.getContact(finalUser), revertOnFail(finalUser, previous));
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * `isfollow` and `following` give three display states. When `following` is 0, the follow
     * state is shown whatever `isfollow` is.
     */
    private void followStatus(JMUser user, TextView followStatus) {
        if (user.relation.following == 0) {
            followStatus.setText(R.string.person_home_follow);
            followStatus.setTextColor(0xFF157EFB);
            followStatus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.follow_status_icon_1, 0, 0);
        } else if (user.relation.isfollow == 0 && user.relation.following != 0) {
            followStatus.setText(R.string.person_home_follow_true);
            followStatus.setTextColor(0xFF666666);
            followStatus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.follow_status_icon_2, 0, 0);
        } else if (user.relation.isfollow != 0 && user.relation.following != 0) {
            followStatus.setText(R.string.person_home_follow_mutual_concern);
            followStatus.setTextColor(0xFF2C9129);
            followStatus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.follow_status_icon_3, 0, 0);
        }
    }

    /**
     * Shared result handler for follow and unfollow requests, reached through revertOnFail.
     */
    BaseReqCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // The toast shows only when the reply carries status code 0; a success without that
            // code shows nothing.
            if (wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
            // Any failure shows the generic network-error toast, whatever message the request
            // returned.
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

        @Override
        public Class getWrapClass() {
            return BaseWrap.class;
        }
    };
}
