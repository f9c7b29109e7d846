/*
 * Shows the user's contacts in a list so they can invite them, and sends those invitations to the
 * server. It can also list server-side folders, and each source has its own loader: device emails,
 * device phone numbers, or folders. onCreateView must run first, because it builds the list, the
 * full adapter (mAdapter), the search adapter (mSearchAdapter) and the selection list. One of
 * initDataEmail, initDataPhone or initDataFolder then fills mAdapter, with every row keyed by the
 * uppercase full pinyin of its name. That key drives sorting, section headers, the letter indexer
 * and search. In multi-select mode, clicks toggle rows into mSelectedObjects and the host
 * activity's send button posts them through sendInvite. Otherwise a click requests an SMS
 * invitation for that single row.
 */
package com.synetix.joywok;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.InvitePhoneWrap;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.view.IndexerBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class LocalInviteFragment extends Fragment {

    /**
     * Host activity, cast in onCreateView. It supplies the send button, the highlighted folder,
     * the search item and view, and the isEnterprise flag.
     */
    private LocalInviteActivity activity;
    private JWDataHelper dataHelper;
    int mObjectTypeMask = 1;
    /**
     * Decides whether a row click toggles a selection or sends a single SMS invite, and whether
     * getView shows the row checkboxes.
     */
    boolean mMultiSelect = false;
    public ListView mListViewContact;
    public ProgressBar pb;
    public View rootView;
    /**
     * Count of checked rows shown in the send button label. Each toggle changes it by one,
     * separately from the size of mSelectedObjects.
     */
    int number;
    Cursor c;
    boolean mUserMode = false;
    boolean mObjectMode;
    boolean mContactMode = true;
    ContactAdapter mAdapter;
    RelativeLayout mLayoutSearch;
    LinearLayout mLayoutAvatar;
    EditText mSearchText;
    HorizontalScrollView mScrollViewAvatar;
    ContactAdapter mSearchAdapter;
    /**
     * Users picked in multi-select mode, matched by email ignoring case through isSelected. It is
     * created anew in onCreateView, so picks do not survive view recreation.
     */
    ArrayList<JMUser> mSelectedObjects;
    PinYinConverter converter;
    private String mUrl;
    private HttpUtil.HttpUtilListener mFolderReqListener;

    /**
     * Turning user mode on clears object mode, and every call resets the mask to 1.
     */
    public void setUserMode(boolean userMode) {
        mUserMode = userMode;
        mObjectTypeMask = 1;
        if (mUserMode) {
            mObjectMode = false;
        }
    }


    /**
     * Turning object mode on clears user mode, so the two flags are never both set through these
     * setters.
     */
    public void setObjectMode(boolean objectMode) {
        mObjectMode = objectMode;
        if (mObjectMode) {
            mUserMode = false;
        }
    }

    public void setDisplayCategory(int bitMask) {
        mObjectTypeMask = bitMask;
    }

    public void setMultiSelect(boolean multiSelect) {
        mMultiSelect = multiSelect;
    }

    /**
     * Before onCreateView mLayoutSearch is null, so only the flag is stored. Afterwards,
     * non-contact mode shows the search bar, installs the selector click handler and drops
     * long-click handling. Either way the list is rebound to the full adapter.
     */
    public void setContactMode(boolean contactMode) {
        mContactMode = contactMode;
        if (mLayoutSearch != null) {
            if (mContactMode) {
                mLayoutSearch.setVisibility(View.GONE);
            } else {
                mLayoutSearch.setVisibility(View.VISIBLE);
                mListViewContact.setOnItemClickListener(onItemClickListenerObjectSelector);
                mListViewContact.setOnItemLongClickListener(null);
            }
            mListViewContact.setAdapter(mAdapter);
        }
    }

    /**
     * Dereferences mListViewContact, so onCreateView must have run. Rebinding to mAdapter also
     * replaces any search results on screen.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListViewContact.setOnItemClickListener(listener);
        mListViewContact.setAdapter(mAdapter);
    }

    /**
     * One phone row read from the contacts provider. sortKey holds the uppercase first letter of
     * the provider sort key, or "#".
     */
    class ContactMember {
        public String contact_name;
        public String contact_phone;
        public int contact_id;
        public String sortKey;
    }

    /**
     * Row subviews cached as the row's tag. The click handler reads the name and detail text back
     * from it to rebuild a JMUser.
     */
    public static class ViewHolder {
        String userID;
        TextView textViewName;
        TextView textViewDetail;
        ImageView imageViewAvatar;
        TextView textViewSection;
        ImageView imageViewLineTop;
        CheckBox checkBox1;
    }

    /**
     * Watches for a newline in text typed into the search box. When one is present it hides the
     * soft keyboard and returns "", which drops the whole inserted chunk. Returning null keeps the
     * input as typed.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (source.charAt(i) == '\n') {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchText.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    return "";
                }
            }
            return null;
        }
    };

    /**
     * Every edit reruns search with the full current text of the box.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String keyword = s.toString();
            search(keyword);
        }
    };

    public ArrayList<JMUser> getSelecgtedObjects() {
        return mSelectedObjects;
    }

    /**
     * Rebuilds mSearchAdapter from mAdapter on each call. Each user is tested against the pinyin
     * key, then email, then name or its full pinyin, then the name's initials. A user is added at
     * the first match only, so it never appears twice. For example, "ZS" is lowered to "zs" and
     * matches any user whose lowercased initials contain "zs". An empty keyword shows the full
     * adapter again.
     */
    public void search(String keyword) {
        mSearchAdapter.clear();
        // This local variable shadows the converter field set in onCreateView.
        PinYinConverter converter = PinYinConverter.shareConverter(getActivity());
        String s = keyword.toLowerCase();
        if (s.length() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                JMUser user = mAdapter.getItem(i);
                if (user.url != null && user.url.toLowerCase().indexOf(s) > -1) {
                    mSearchAdapter.add(user);
                } else if (user.email != null && user.email.toLowerCase().contains(s)) {
                    mSearchAdapter.add(user);
                } else if (user.name != null && (user.name.toLowerCase().indexOf(s) > -1 || converter.getFullPinyin(user.name).toLowerCase().indexOf(s) > -1)) {
                    mSearchAdapter.add(user);
                } else if (user.name != null && converter.getFirstCharacters(user.name).toLowerCase().indexOf(s) > -1) {
                    mSearchAdapter.add(user);
                }
            }
            mListViewContact.setAdapter(mSearchAdapter);
        } else {
            mListViewContact.setAdapter(mAdapter);
        }

    }

    /**
     * Set to false by the folder loader once a response holds at least one usable folder.
     */
    public boolean isEmpty = true;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Throws ClassCastException if the fragment is hosted by any other activity.
        activity = (LocalInviteActivity) getActivity();
        rootView = inflater.inflate(R.layout.invite_list_fragment, container, false);
        mListViewContact = (ListView) rootView.findViewById(R.id.listViewContact);
        pb = (ProgressBar) rootView.findViewById(R.id.pb);
        IndexerBar indexerBar = (IndexerBar) rootView.findViewById(R.id.viewIndexer);
        indexerBar.setOnTouchingLetterChangedListener(indexerTouch);
        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indexerBar.getLayoutParams();
        // The indexer bar takes half the screen height; on a 1920-pixel-tall display it gets 960
        // pixels.
        params.height = height / 2;
        // A freshly inflated list normally has no adapter, so a new ContactAdapter is made. Its
        // layout resource goes unused for rows, because getView inflates invite_item.
        mAdapter = (ContactAdapter) mListViewContact.getAdapter();
        if (mAdapter == null) {
            mAdapter = new ContactAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        }
        mLayoutSearch = (RelativeLayout) rootView.findViewById(R.id.layoutSearch);
        mLayoutAvatar = (LinearLayout) rootView.findViewById(R.id.layoutAvatar);
        mSearchText = (EditText) rootView.findViewById(R.id.editTextSearch);
        mSearchText.addTextChangedListener(watcher);
        // Replaces any filters the layout declared with the newline filter alone.
        mSearchText.setFilters(new InputFilter[]{filter});
        mScrollViewAvatar = (HorizontalScrollView) rootView
                .findViewById(R.id.horizontalScrollViewAvatar);
        mSearchAdapter = new ContactAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        converter = PinYinConverter.shareConverter(getActivity());

        mSelectedObjects = new ArrayList<>();
        return rootView;
    }

    /**
     * In multi-select mode the checkbox's current state decides between adding and removing. The
     * JMUser is rebuilt from the displayed text, so selection identity is the detail text. In
     * single mode the detail text holds a phone number (from initDataPhone); spaces are stripped,
     * for example "555 0100" becomes "5550100", before the SMS request.
     */
    AdapterView.OnItemClickListener onItemClickListenerObjectSelector = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mMultiSelect) {
                ViewHolder holder = (ViewHolder) view.getTag();
                boolean boo = holder.checkBox1.isChecked();
                JMUser user = new JMUser();
                user.name = holder.textViewName.getText().toString();
                user.email = holder.textViewDetail.getText().toString();
                if (boo) {
                    number--;
                    int index = isSelected(user);
                    // isSelected returns -1 when no match exists, so nothing is removed in that
                    // case.
                    if (index > -1) {
                        mSelectedObjects.remove(index);
                    }
                } else {
                    number++;
                    mSelectedObjects.add(user);
                }
                holder.checkBox1.setChecked(!boo);

                // The send label is dimmed with alpha 0x67 while nothing is selected and shown in
                // solid white otherwise.
                if (mSelectedObjects.size() == 0) {
                    activity.send.setTextColor(0x67ffffff);
                } else {
                    activity.send.setTextColor(Color.WHITE);
                }
                // Appends the count in full-width parentheses to the invite string; three picks
                // give the string followed by "（3）".
                activity.send.setText(getResources().getString(R.string.invite) + "（" + number + "）");
            } else {
                ViewHolder holder = (ViewHolder) view.getTag();
                JMUser user = new JMUser();
                user.name = holder.textViewName.getText().toString();
                user.email = holder.textViewDetail.getText().toString();
                user.email = user.email.replaceAll(" ", "");
                reqInvitePhone(user.email);
            }
        }
    };

    /**
     * Linear scan that returns the index of the first selected user whose email equals the given
     * one ignoring case, or -1. Every stored user's email is dereferenced, so it must be non-null.
     */
    private int isSelected(JMUser user) {
        int index = -1;
        for (int i = 0; i < mSelectedObjects.size(); i++) {
            JMUser u = mSelectedObjects.get(i);
            if (u.email.equalsIgnoreCase(user.email)) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * Renders the rows: name, optional detail line, avatar, checkbox, section header and folder
     * marker.
     */
    public class ContactAdapter extends ArrayAdapter<JMUser> {
        public ContactAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JMUser user = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.invite_item, null);

                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
                holder.textViewSection = (TextView) convertView.findViewById(R.id.textViewSection);
                holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.imageViewLineTop = (ImageView) convertView.findViewById(R.id.imageViewLineTop);
                holder.imageViewAvatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                if (holder.textViewDetail.equals(user.email)) {
                    return convertView;
                }
            }
            // Recycled rows keep their old checkbox state, so the state is recomputed from
            // mSelectedObjects on every bind.
            if (mMultiSelect) {
                if (isSelected(user) >= 0) {
                    holder.checkBox1.setChecked(true);
                } else {
                    holder.checkBox1.setChecked(false);
                }
                holder.checkBox1.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox1.setVisibility(View.GONE);
            }
            // The avatar image is requested only when the user has avatar data.
            if (user.avatar != null) {
                JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
                dataHelper.setImageToView(2, user.avatar.avatar_l,
                        holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
            }
            holder.textViewName.setText(user.name);
            holder.userID = user.id;
            // A blank or whitespace-only detail hides the second line entirely.
            if (user.email != null && !user.email.trim().equals("")) {
                holder.textViewDetail.setVisibility(View.VISIBLE);
                holder.textViewDetail.setText(user.email);
            } else {
                holder.textViewDetail.setVisibility(View.GONE);
            }
            // Section letter is shown only where the first letter changes
            char c = 0;
            // The first row shows its key's first char, or "#" if that char is outside A–Z. Later
            // rows compare their first char with the previous row's: the same char gets no header,
            // and a new non-letter char also gets none. Keys LI, LIU, WANG give headers L, none,
            // W. The previous row's key must be non-null here.
            if (user.url != null) {
                if (position == 0) {
                    c = user.url.charAt(0);
                    if (c < 'A' || c > 'Z') {
                        c = '#';
                    }
                } else {
                    int p = position - 1;
                    c = user.url.charAt(0);
                    JMUser userPre = getItem(p);
                    char cPre = userPre.url.charAt(0);
                    if (c == cPre) {
                        c = 0;
                    } else {
                        if (c < 'A' || c > 'Z') {
                            c = 0;
                        }
                    }

                }
            }
            // A zero char means no header, so the header text and the top line are hidden
            // together.
            if (c > 0) {
                holder.textViewSection.setText(c + "");
                holder.textViewSection.setVisibility(View.VISIBLE);
                holder.imageViewLineTop.setVisibility(View.VISIBLE);
            } else {
                holder.textViewSection.setVisibility(View.GONE);
                holder.imageViewLineTop.setVisibility(View.GONE);
            }
            // Shows the selected marker on the row whose id equals the activity's current folder
            // id.
            if (activity.folder != null && activity.folder.id.equals(user.id)) {
                convertView.findViewById(R.id.folder_selected).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.folder_selected).setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Only one row layout exists, so every position reports the same view type.
         */
        public int getItemViewType(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }
    }

    final int mAvatarMargin = 10;

    /**
     * Reads every email data row from the contacts provider, sorted by the provider sort key, then
     * re-sorts by pinyin. In enterprise mode an address is kept only if it contains an entry of
     * InviteActivity.list. A null cursor adds nothing, but the placeholder is still set up.
     */
    public void initDataEmail() {
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY);
        if (cursor != null) {
            ArrayList<JMUser> users = new ArrayList<>();
            while (cursor.moveToNext()) {
                int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String name = cursor.getString(nameFieldColumnIndex);
                int nameEmailColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                String email = cursor.getString(nameEmailColumnIndex);
                JMUser user = new JMUser();
                user.name = name;
                user.email = email;
                // Uppercase full pinyin of the name becomes the row key used for sorting, headers,
                // the indexer and search.
                user.url = converter.getFullPinyin(user.name).toUpperCase();
                if (activity.isEnterprise) {
                    for (String s : InviteActivity.list) {
                        if (email.contains(s)) {
                            users.add(user);
                        }
                    }
                } else {
                    users.add(user);
                }
            }
            cursor.close();
            // Plain String.compareTo on trimmed keys orders by char code, so "LI" < "LIU" <
            // "WANG".
            Collections.sort(users, new Comparator<JMUser>() {
                @Override
                public int compare(JMUser arg0, JMUser arg1) {
                    String s1 = arg0.url.trim().toUpperCase();
                    String s2 = arg1.url.trim().toUpperCase();
                    return s1.compareTo(s2);
                }
            });
            mAdapter.addAll(users);
        }
        // Inflates the empty-state placeholder into the root view and makes it the list's empty
        // view, so it appears whenever the adapter is empty.
        View.inflate(getActivity(), R.layout.default_local_invite, (ViewGroup) rootView);
        mListViewContact.setEmptyView(rootView.findViewById(R.id.default_local_invite));
    }

    /**
     * Scrolls to the first row whose key starts with the touched letter, ignoring case. With rows
     * LI, LIU, WANG, touching "W" selects position 2. A letter with no rows leaves the list where
     * it is, and "#" jumps to the top.
     */
    IndexerBar.OnTouchingLetterChangedListener indexerTouch = new IndexerBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {
            if (!s.equalsIgnoreCase("#")) {
                int i = 0;
                for (; i < mAdapter.getCount(); i++) {
                    JMUser user = mAdapter.getItem(i);
                    if (user.url.substring(0, 1).equalsIgnoreCase(s)) {
                        break;
                    }

                }
                if (i < mAdapter.getCount()) {
                    mListViewContact.setSelection(i);
                }
            } else {
                mListViewContact.setSelection(0);
            }
        }
    };

    /**
     * Makes one row per phone entry, so a contact with two numbers appears twice. The number is
     * stored in the email field, which the single-select click reads as the phone to text.
     */
    public void initDataPhone() {
        ArrayList<ContactMember> list = getContact(getActivity());
        // Pinyin is recomputed for both names on every comparison.
        Collections.sort(list, new Comparator<ContactMember>() {
            public int compare(ContactMember arg0, ContactMember arg1) {
                String s1 = converter.getFullPinyin(arg0.contact_name).trim().toUpperCase();
                String s2 = converter.getFullPinyin(arg1.contact_name).trim().toUpperCase();
                return s1.compareTo(s2);
            }
        });
        for (ContactMember c : list) {
            JMUser user = new JMUser();
            user.name = c.contact_name;
            user.email = c.contact_phone;
            user.url = converter.getFullPinyin(user.name).toUpperCase();
            mAdapter.add(user);
        }
    }

    /**
     * With a groupId the group's folders are requested; otherwise uploaded folders are requested
     * with page size 20. The default view stays hidden until the response decides. The URL and
     * listener are kept for refresh.
     */
    public void initDataFolder(final View defaultView, String groupId) {
        String url = "/api2/files/uploadfolders?pagesize=20";
        if (!TextUtils.isEmpty(groupId)) {
            url = "/api2/groups/folders?&id=" + groupId;
        }
        if (defaultView != null) {
            defaultView.setVisibility(View.GONE);
        }
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        HttpUtil.HttpUtilListener folderReqListener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                // Clearing the adapter before refilling means a repeated request through refresh
                // replaces the rows instead of duplicating them.
                pb.setVisibility(View.GONE);
                mAdapter.clear();
                Object obj = data.get("JMAttachments");
                List<JMAttachment> folders = null;
                if (obj != null) {
                    // A string payload has every "share_uids" array or flat object removed, along
                    // with trailing commas, before Gson parses the rest as a list of JMAttachment.
                    if (obj instanceof String) {
                        String regular1 = "\"share_uids\":\\[[\",\\w]*\\],*";
                        String regular2 = "\"share_uids\":\\{[\",:\\w]*\\},*";
                        String jsonFolders = ((String) obj).replaceAll(regular1, "").replaceAll(regular2, "");
                        Type type = new TypeToken<List<JMAttachment>>() {
                        }.getType();
                        folders = new Gson().fromJson(jsonFolders, type);
                    } else {
                        // A non-string payload is cast directly to a list of JMAttachment.
                        folders = (ArrayList<JMAttachment>) data.get("JMAttachments");
                    }
                    if (folders != null && folders.size() > 0) {
                        // Filters through a copy so the loop never modifies the list it iterates.
                        // Null folders and folders with an empty name are dropped.
                        List<JMAttachment> tempFolders = new ArrayList<>(folders);
                        for (JMAttachment folder : folders) {
                            if (folder != null && !TextUtils.isEmpty(folder.name)) {
                                continue;
                            } else {
                                tempFolders.remove(folder);
                            }
                        }
                        folders = tempFolders;
                        // Folders are ordered by uppercase pinyin with spaces removed.
                        Collections.sort(folders, new Comparator<JMAttachment>() {
                            @Override
                            public int compare(JMAttachment o1, JMAttachment o2) {
                                String a1 = converter.getFullPinyin(o1.name).toUpperCase();
                                String a2 = converter.getFullPinyin(o2.name).toUpperCase();
                                a1 = a1.replaceAll(" ", "");
                                a2 = a2.replaceAll(" ", "");
                                return a1.compareTo(a2);
                            }
                        });
                    }

                    if (folders != null && folders.size() != 0) {
                        // The default view is hidden and the search item shown only when a default
                        // view was passed in.
                        if (defaultView != null) {
                            defaultView.setVisibility(View.GONE);
                            if (activity.searchItem != null) {
                                activity.searchItem.setVisible(true);
                            }
                        }
                        isEmpty = false; //set 空或不为空
                        for (JMAttachment at : folders) {
                            // Whitespace-only names pass the earlier isEmpty filter but are
                            // skipped here.
                            if (!at.name.trim().equals("")) {
                                JMUser user = new JMUser();
                                user.name = at.name;
                                user.id = at.id;

                                user.url = converter.getFullPinyin(user.name).toUpperCase();
                                mAdapter.add(user);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        if (defaultView != null) {
                            defaultView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (defaultView != null) {
                    defaultView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                pb.setVisibility(View.GONE);
                if (defaultView != null) {
                    defaultView.setVisibility(View.VISIBLE);
                    if (activity.searchView != null) {
                        activity.searchView.setVisibility(View.GONE);
                    }
                }
            }
        };
        // The request is issued first and the URL and listener stored afterwards. refresh reuses
        // that same listener.
        helper.getJWData(getActivity(), url, folderReqListener);
        mUrl = url;
        mFolderReqListener = folderReqListener;
    }

    /**
     * Does nothing until initDataFolder has stored a URL and listener.
     */
    public void refresh() {
        if (mUrl != null && mFolderReqListener != null) {
            JWDataHelper.shareDataHelper().getJWData(getActivity(), mUrl, mFolderReqListener);
        }
    }

    /**
     * Queries phone rows with a four-column projection ordered by "sort_key" and skips rows with a
     * null name. Any exception, including a null cursor, is caught and printed. The method then
     * returns whatever was collected up to that point.
     */
    public ArrayList<ContactMember> getContact(Activity context) {
        ArrayList<ContactMember> listMembers = new ArrayList<>();
        try {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, "sort_key");
            if (cursor.moveToFirst()) {
                do {

                    ContactMember contact = new ContactMember();

                    String contact_phone = cursor.getString(cursor.getColumnIndex(projection[3]));
                    // Indexes 0 and 1 depend on DISPLAY_NAME and SORT_KEY_PRIMARY being first and
                    // second in the projection.
                    String name = cursor.getString(0);
                    String sortKey = getSortKey(cursor.getString(1));
                    int contact_id = cursor.getInt(cursor.getColumnIndex(projection[2]));
                    contact.contact_name = name;
                    contact.sortKey = sortKey;
                    contact.contact_phone = contact_phone;
                    contact.contact_id = contact_id;
                    if (name != null) {
                        listMembers.add(contact);
                    }
                } while (cursor.moveToNext());
                c = cursor;
            }
            cursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return listMembers;
    }

    /**
     * Takes the first char of the sort key and uppercases it; "zhang" gives "Z" and "3abc" gives
     * "#".
     */
    private static String getSortKey(String sortKeyString) {
        String key = sortKeyString.substring(0, 1).toUpperCase();
        if (key.matches("[A-Z]")) {
            return key;
        }
        return "#";  //获取sort key的首个字符，如果是英文字母就直接返回，否则返回#。
    }

    /**
     * The send handler is set on every resume, replacing the one from the previous resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        setListener();
    }

    private void setListener() {
        activity.send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click with nothing selected does nothing.
                if (mSelectedObjects.size() > 0) {
                    sendInvite();
                }
            }
        });
    }

    public void goneSearch() {
        if (mLayoutSearch != null){
            mLayoutSearch.setVisibility(View.GONE);
        }
    }

    /**
     * Gathers the non-empty email fields of the selected users into one invite request; in phone
     * mode those fields hold numbers. Success shows a toast and closes the activity; failure shows
     * a toast and stays. If no address remains, no request is made.
     */
    public void sendInvite() {
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < mSelectedObjects.size(); i++) {
            JMUser user = mSelectedObjects.get(i);
            if (!TextUtils.isEmpty(user.email)){
                emails.add(user.email);
            }
        }
        if (emails.size()>0){
            UsersReq.inviteUser(getContext(), emails, new BaseReqCallback<BaseWrap>(){
                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    Toast.makeText(activity, R.string.invite_sucess, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    Toast.makeText(activity, R.string.invite_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows a wait dialog, then asks the server for SMS text for this number. On success with
     * content, it opens the SMS composer addressed to the number with double quotes removed from
     * the body, then closes the activity with a fade. onCompleted dismisses the dialog whatever
     * the outcome. getWrapClass declares InvitePhoneWrap so the cast in onSuccess holds.
     */
    private void reqInvitePhone(final String phone) {
        RequestCallback<InvitePhoneWrap> callback = new BaseReqCallback<InvitePhoneWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    InvitePhoneWrap ipWrap = (InvitePhoneWrap) wrap;
                    if (ipWrap.smsContent != null) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
                        intent.putExtra("sms_body", ipWrap.smsContent.replaceAll("\"", ""));
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
                        activity.finish();
                    }
                }
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                JWDialog.dismissDialog(null);
            }

            @Override
            public Class getWrapClass() {
                return InvitePhoneWrap.class;
            }
        };
        JWDialog.showDialog(activity, 0, getResources().getString(R.string.invite_sms_wait));
        UsersReq.invitePhone(activity, phone, callback);
    }
}
