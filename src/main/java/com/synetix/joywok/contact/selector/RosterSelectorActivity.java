/*
 * Shows the locally stored chat contacts as a single-pick list and returns the tapped contact. A
 * header row instead opens a multi-select contact picker and passes its result back. init() starts
 * an Rx chain: rosterList() reads all contacts from the database on an I/O thread, and the list is
 * flattened, filtered by domain, regathered and handed to setData on the main thread. setData and
 * search both write mYoChatContacts, which the adapter reads. mYoChatContactList stays the full
 * filtered source that search works from.
 */
package com.synetix.joywok.contact.selector;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.helper.ChatRoomHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RosterSelectorActivity extends BaseSelectorActivity {

    /**
     * Rows the adapter currently shows: either the full roster or a search result built from
     * mYoChatContactList.
     */
    private List<YoChatContact> mYoChatContacts;

    /**
     * Full filtered roster as last loaded; search never changes it, so clearing the query can
     * restore it.
     */
    private List<YoChatContact> mYoChatContactList;

    private PinYinConverter converter;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    @Override
    public void init() {
        super.init();
        converter = PinYinConverter.shareConverter(this);

        indexerBar.setVisibility(View.GONE);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(clickListener);
        setTitle(R.string.select_roster_title);

        setHeaderView();

        // The query runs on the I/O scheduler set in rosterList(), and flattening and filtering
        // move to a new thread. Only setData runs on the main thread, because it touches the
        // adapter. A null roster arrives at the error action, which does nothing, so the list
        // stays empty.
        rosterList().compose(bindToLifecycle())
                .observeOn(Schedulers.newThread())
                .flatMap(new Func1<List<YoChatContact>, Observable<YoChatContact>>() {
                    @Override
                    public Observable<YoChatContact> call(List<YoChatContact> yoChatContacts) {
                        return Observable.from(yoChatContacts);
                    }
                })
                .filter(new Func1<YoChatContact, Boolean>() {
                    @Override
                    public Boolean call(YoChatContact yoChatContact) {
                        return filter(yoChatContact);
                    }
                })
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<YoChatContact>>() {
                    @Override
                    public void call(List<YoChatContact> yoChatContacts) {
                        setData(yoChatContacts);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });


    }

    /**
     * Points both lists at the same loaded list, which drops any search result shown until search
     * is called again.
     */
    private void setData(List<YoChatContact> yoChatContacts) {
        mYoChatContactList = yoChatContacts;
        mYoChatContacts = mYoChatContactList;
        mAdapter.notifyDataSetChanged();
    }

    private void setHeaderView() {
        // The view is added as a list header, so it scrolls with the rows, and its own click
        // listener handles taps on it.
        View headerView = View.inflate(this,
                R.layout.header_view_roster_selector,
                null);
        listView.addHeaderView(headerView);

        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RosterSelectorActivity.this, GlobalContactSelectorActivity.class);
                intent.putExtra("extra_title", getResources().getString(R.string.select_contacts));
                intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_ALL_DOMAIN);
                intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
                intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);
                intent.putExtra("extra_show_myself_item", false);
                // Request code 10 is matched in onActivityResult, which passes the chosen contacts
                // back to this activity's caller.
                startActivityForResult(intent, 10);
            }
        });
    }


    // Keeps only contacts of the joywok user domain and of chat rooms
    private boolean filter(YoChatContact yoChatContact) {
        // The decision rests only on the domain part of the bare JID, compared without regard to
        // case.
        String bareJID = yoChatContact.bareJID;
        String domain = JWChatTool.getDomainFromJID(bareJID);
        if (domain.equalsIgnoreCase("joywok.com") || domain.equalsIgnoreCase("conference.joywok.com")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void search(String searchStr) {
        super.search(searchStr);
        // The query is lowercased once, so matching against the lowercased name and its pinyin
        // forms ignores case.
        String search = searchStr.toLowerCase();
        ArrayList<YoChatContact> searchList = new ArrayList<YoChatContact>();
        // An empty query, or a search before the roster has loaded, skips matching and shows
        // mYoChatContactList as it is. If that list is still null, the count is zero.
        if (search.length() > 0 && mYoChatContactList != null) {

            for (int i = 0; i < mYoChatContactList.size(); i++) {
                YoChatContact contact = mYoChatContactList.get(i);
                // A contact without a name never matches a query and is left out of the results.
                if (contact.name == null) continue;
                // Each contact is added at most once. The name is tried first, then its full
                // pinyin, then its pinyin initials, so a query typed as initials may match only
                // the third test.
                if (contact.name.toLowerCase().indexOf(search) > -1) {
                    searchList.add(contact);
                } else if (converter.getFullPinyin(contact.name.toLowerCase()).indexOf(search) > -1) {
                    searchList.add(contact);
                } else if (converter.getFirstCharacters(contact.name.toLowerCase()).indexOf(search) > -1) {
                    searchList.add(contact);
                }

            }
            mYoChatContacts = searchList;
        } else {
            mYoChatContacts = mYoChatContactList;
        }

        mAdapter.notifyDataSetChanged();
    }

    AdapterView.OnItemClickListener clickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                                View view,
                                int position, long id) {

            // The contact is read from the row's ViewHolder rather than from position, so the
            // header row ahead of the data rows does not shift which contact is returned.
            ViewHolder holder = (ViewHolder) view.getTag();

            Intent data = new Intent();
            data.putExtra("YoChatContact", holder.contact);

            setResult(RESULT_OK, data);
            finish();

        }
    };


    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Returns zero until the first load completes, or when search has fallen back to a
            // list that is still null.
            return mYoChatContacts != null ? mYoChatContacts.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the contact. Rows are looked up by position in
            // getView and by tag on click.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // New views get a ViewHolder stored as their tag, and recycled views reuse theirs.
            // Every field set below is therefore set on both paths, so old values are overwritten.
            if (null == convertView) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_roster, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            YoChatContact ycc = mYoChatContacts.get(position);

            // Stored so the click listener can return the exact contact this row shows.
            holder.contact = ycc;

            // Only the first row of the current list carries the section caption and top line.
            // Other rows hide them explicitly, because a recycled view may have had them shown.
            if (position == 0) {

                holder.textViewSection.setVisibility(View.VISIBLE);
                holder.imageViewLine.setVisibility(View.VISIBLE);
                holder.textViewSection.setText(R.string.recently_chat);

            } else {
                holder.textViewSection.setVisibility(View.GONE);
                holder.imageViewLine.setVisibility(View.GONE);
            }

            String bareJID = ycc.bareJID;
            String domain = JWChatTool.getDomainFromJID(bareJID);
            // Chat-room rows are recognised by the room domain; every other row is treated as a
            // user.
            if (domain.equalsIgnoreCase("conference.joywok.com")) {
                String name = ycc.name;
                // Empty names and message bodies are replaced with an empty string, so a recycled
                // view never keeps another contact's text.
                if (!StringUtils.isEmpty(name)) {
                    holder.textViewName.setText(name);
                } else {
                    holder.textViewName.setText("");
                }
                String messageBody = ycc.messageBody;
                if (!StringUtils.isEmpty(messageBody)) {
                    holder.textViewDetail.setText(messageBody);
                } else {
                    holder.textViewDetail.setText("");
                }

                String roomJid = bareJID;
                // It is given the avatar and name views, so it may replace the room name set above
                // and fill in the room picture.
                ChatRoomHelper.mInstance.loadNameAndHeader(RosterSelectorActivity.this, roomJid,
                        holder.imageViewAvatar, holder.textViewName, null);

            } else {
                String uid = JWChatTool.getIdFromJID(bareJID);
                // Runs on every bind of a user row, with the id taken from the JID.
                GlobalContactDao.getInstance().queryOrReqUserById(RosterSelectorActivity.this, uid);

                holder.textViewName.setText(ycc.name);
                holder.textViewDetail.setText(ycc.messageBody);

                int defaultIcon = R.drawable.default_avatar;
                // The stored avatar path is expanded to a full URL, and the default avatar is
                // passed as the fallback icon.
                ImageManager.setImageToView(helper.getFullUrl(ycc.avatar), holder.imageViewAvatar, defaultIcon);
            }

            return convertView;
        }
    };

    /**
     * Caches the row's child views, looked up once at inflation, together with the contact the row
     * currently shows.
     */
    class ViewHolder {

        TextView textViewSection;
        ImageView imageViewAvatar;
        TextView textViewName;
        TextView textViewDetail;
        ImageView imageViewLine;

        YoChatContact contact;

        public ViewHolder(View v) {
            textViewSection = (TextView) v.findViewById(R.id.textViewSection);
            imageViewAvatar = (ImageView) v.findViewById(R.id.imageView_avatar);
            textViewName = (TextView) v.findViewById(R.id.textView_name);
            textViewDetail = (TextView) v.findViewById(R.id.textView_detail);
            imageViewLine = (ImageView) v.findViewById(R.id.imageView_line_top);

        }
    }


    protected Observable<List<YoChatContact>> rosterList() {
        // Nothing is queried until subscription, and each subscriber triggers its own database
        // read on the I/O scheduler.
        return Observable.create(new Observable.OnSubscribe<List<YoChatContact>>() {
            @Override
            public void call(Subscriber<? super List<YoChatContact>> subscriber) {
                List<YoChatContact> rosterList = JWDBHelper.shareDBHelper().queryAllYoChatContact();
                setData(subscriber, rosterList);
            }
        }).subscribeOn(Schedulers.io());

    }

    protected void setData(Subscriber<? super List<YoChatContact>> subscriber, List<YoChatContact> list) {
        // A null list is reported as an error rather than as an empty list. A non-null list is
        // emitted once, then the stream completes.
        if (list == null) {
            subscriber.onError(new Throwable("not data"));
        } else {
            subscriber.onNext(list);
            subscriber.onCompleted();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {

        // A cancelled picker leaves this activity open.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (reqCode) {
            case 10:

                ArrayList<GlobalContact> result = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
                // Picking nothing keeps this selector open, so the user can still choose a recent
                // contact.
                if (result == null || result.size() == 0) return;

                Intent retIntent = new Intent();
                // The list is passed on under the same key it arrived with, so this activity's
                // caller reads it as if the contact picker had answered directly.
                retIntent.putExtra("extra_result_list", result);
                setResult(RESULT_OK, retIntent);
                finish();
                break;

            default:
                break;
        }
    }
}
