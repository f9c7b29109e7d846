/*
 * Shows mail search results in a swipe-refresh list and pages through them. searchMail encodes the
 * query and asks for page 0. reqMailListCallback passes each response to udpateAdapter, which
 * replaces or extends mMailList, updates the count header and the no-result layout, then refreshes
 * mAdapter. Binding the last row calls loadNextPage, which asks for the page after
 * mDataStatus.pageno while isEnd and isLoading allow it. onCreateView must run before searchMail,
 * because searchMail uses mSwipeLayout, which init sets; addHeadView may be called before or after
 * it.
 */
package com.synetix.joywok.joymail;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailListWrap;
import com.synetix.joywok.helper.StringHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.MailReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MailListSearchFragment extends Fragment {
    private View mRootView;
    private SwipeRefreshLayout mSwipeLayout;
    private ListView mListView;
    JWDataHelper helper = JWDataHelper.shareDataHelper();
    // One colour per letter A-Z, the last entry for any other first character
    public static int[] colors = new int[]{-12928528, -88320, -45013, -57506, -6661707, -14176671, -13264677, -47574, -9382700,
            -932849, -16724104, -955241, -2641691, -4802250, -359573, -145509, -10643791, -4662914, -9677264, -5421233,
            -12552625, -10520432, -6198226, -5590339, -1223322, -10642196, -11760412};
    /**
     * Status of the last response, or null before the first one. Its pageno decides whether a
     * response appends or replaces, and which page loadNextPage asks for; while it is null,
     * loadNextPage sends nothing.
     */
    private JMStatus mDataStatus;
    private TextView searchNumber;
    /**
     * Static, so every row shares it; it yields "yyyy/MM/dd", which getView cuts down to month and
     * day.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy/MM/dd");
    /**
     * Holds a header passed to addHeadView before the list existed, so init can add it later.
     */
    private View mHeadView;

    /**
     * Rows behind mAdapter. A page-0 response replaces this reference, so the adapter reads the
     * field on each call rather than keeping its own copy.
     */
    private List<JMmail> mMailList = new ArrayList<>();


    public static MailListSearchFragment newInstance() {
        return new MailListSearchFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_mail_list, container, false);
        init();
        return mRootView;
    }


    /**
     * Passing true hides the no-result layout; passing false shows it with the no-mail message.
     */
    public void notSearchData(boolean isData) {
        if (isData) {
            mRootView.findViewById(R.id.default_search_layout).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.default_search_layout).setVisibility(View.VISIBLE);
            TextView tvNoData = (TextView) mRootView.findViewById(R.id.tv_not_search_data);
            tvNoData.setText(R.string.app_search_null_mail);
        }
    }


    public void init() {
        mSwipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
        mListView = (ListView) mRootView.findViewById(R.id.list);
        // Pull-to-refresh does not reload anything; the listener only stops the spinner at once.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeLayout.setRefreshing(false);
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count header rows too. With the count header added, tapping
                // position 1 gives index 0, and tapping the header gives -1, which the range check
                // drops.
                position = position - mListView.getHeaderViewsCount();
                if (position >= 0 && position < mMailList.size()) {
                    JMmail mail = mMailList.get(position);
                    if (mail != null) {
                        // A thread holding more than one mail opens the secondary list with the
                        // isSecond flag; a single mail opens MailActivity.
                        if (mail.emails_num > 1) {
                            Intent intent = new Intent(getActivity(), MailListSecondaryActivity.class);
                            intent.putExtra("JMmail", mail);
                            intent.putExtra("isSecond", true);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), MailActivity.class);
                            intent.putExtra("JMmail", mail);
                            startActivity(intent);
                            // Only the local copy is marked read, so the unread icon is gone when
                            // the row is bound again after notifyDataSetChanged.
                            mail.unread_num = 0;
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        // Adds a header that addHeadView received before the list was created.
        if (mHeadView != null) {
            mListView.addHeaderView(mHeadView);
        }
    }


    /**
     * Keeps the view as searchNumber so udpateAdapter can write the result count into it. It is
     * added at once if the list exists; otherwise it is stored for init.
     */
    public void addHeadView(TextView head) {
        searchNumber = head;
        if (mListView != null) {
            mListView.addHeaderView(head);
        } else {
            mHeadView = head;
        }
    }

    /**
     * mSearch keeps the raw text for the count message and later pages, while the URL-encoded copy
     * is sent. If encoding throws, the raw text is sent. The request asks for page 0, 200 per
     * page, sorted by updated_at.
     */
    public void searchMail(String search) {
        mSearch = search;
        try {
            search = URLEncoder.encode(search, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        notSearchData(true);
        mSwipeLayout.setRefreshing(true);
        MailReq.mailList(getContext(), 1, 200, 0, "updated_at", search, null, reqMailListCallback);

    }

    private String mSearch;

    /**
     * Re-encodes mSearch for each page. isLoading is set here and cleared in onCompleted, so only
     * one page request runs at a time.
     */
    public void loadNextPage() {
        String search = mSearch;
        try {
            search = URLEncoder.encode(search, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mDataStatus != null && !isLoading) {
            isLoading = true;
            mSwipeLayout.setRefreshing(true);
            // After page 0 has arrived, pageno 0 + 1 asks for page 1.
            int pageno = mDataStatus.pageno + 1;
            MailReq.mailList(getContext(), 1, 200, pageno, "updated_at", search, null, reqMailListCallback);
        }
    }

    /**
     * A response with a null status is ignored entirely, including its mails.
     */
    private void udpateAdapter(JMStatus status, List<JMmail> mailList) {
        mDataStatus = status;
        if (mDataStatus != null) {
            // A full page of 200 means more may follow. A page of 137 sets isEnd, which stops
            // getView from asking for more.
            if (mailList.size() == 200) {
                isEnd = false;
            } else {
                isEnd = true;
            }
            // A page-0 response puts the response list itself in place of mMailList; later pages
            // are appended to it.
            if (mDataStatus.pageno > 0) {
                mMailList.addAll(mailList);
            } else {
                mMailList = mailList;
            }
            if (mMailList.size() == 0) {
                notSearchData(false);
            } else {
                notSearchData(true);
            }
            String str = mRootView.getResources().getString(R.string.app_search_mail_msg);
            // Fills the format with the total row count and the raw query; after pages of 200 and
            // 37 the count shown is 237.
            str = String.format(str, "" + mMailList.size(), mSearch);
            if (searchNumber != null) {
                // Fixes the header height at 50dp, converted to pixels by helper.
                searchNumber.setHeight(helper.dip2px(50.0f));
                searchNumber.setWidth(ListView.LayoutParams.MATCH_PARENT);
                searchNumber.setText(str);
                searchNumber.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds rows from mMailList. getView also writes derived values back into each mail (subject,
     * attachment count, preview text) so later bindings reuse them.
     */
    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mMailList != null ? mMailList.size() : 0;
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
            JMmail mail = mMailList.get(position);
            ViewHolder holder;
            // Inflates a row only when none is recycled and caches its ViewHolder as the tag, so
            // view lookups happen once per row view.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_search_mail, null);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mail = mail;
            // Thread rows show a bottom bar with comment and mail counts and up to three avatars.
            if (mail.emails_num > 1) {
                holder.layoutBottom.setVisibility(View.VISIBLE);
                holder.tvComment.setText("" + mail.comments_num);
                holder.tvEmailsNum.setText("" + mail.emails_num);
                // All three avatars are hidden first, because a recycled row may still show
                // avatars from an earlier mail.
                holder.ivHead3.setVisibility(View.GONE);
                holder.ivHead2.setVisibility(View.GONE);
                holder.ivHead1.setVisibility(View.GONE);
                if (mail.sender[0].avatar != null) {
                    holder.ivHead1.setVisibility(View.VISIBLE);
                    helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.ivHead1, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                }
                // The first share_objs avatar replaces the sender avatar in ivHead1; the second
                // and third entries fill ivHead2 and ivHead3.
                if (mail.share_objs != null && mail.share_objs.length > 0) {
                    holder.ivHead1.setVisibility(View.VISIBLE);
                    if (mail.share_objs[0].avatar != null) {
                        helper.setImageToView(2, mail.share_objs[0].avatar.avatar_l, holder.ivHead1, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                    }
                    if (mail.share_objs.length > 1) {
                        holder.ivHead2.setVisibility(View.VISIBLE);
                        if (mail.share_objs[1].avatar != null) {
                            helper.setImageToView(2, mail.share_objs[1].avatar.avatar_l, holder.ivHead2, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead2));
                        }
                    }
                    if (mail.share_objs.length > 2) {
                        holder.ivHead3.setVisibility(View.VISIBLE);
                        if (mail.share_objs[2].avatar != null) {
                            helper.setImageToView(2, mail.share_objs[2].avatar.avatar_l, holder.ivHead3, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead3));
                        }
                    }
                }
            } else {
                holder.layoutBottom.setVisibility(View.GONE);
            }

            // Both sender views are hidden, then exactly one is shown below.
            holder.head.setVisibility(View.GONE);
            holder.key.setVisibility(View.GONE);
            // Unregistered senders get a letter badge instead of an avatar. For "bob" the badge
            // shows "B" with x = 1, so colors[1]; for "7ab" x stays 26, the last colour.
            if (mail.sender[0].type.equals("unreg_user")) {
                holder.key.setVisibility(View.VISIBLE);
                String name = mail.sender[0].name.toUpperCase();
                char[] chars = name.toCharArray();
                String k = chars[0] + "";
                int x = 26;
                if (chars[0] >= 'A' && chars[0] <= 'Z') {
                    x = chars[0] - 'A';
                }
                holder.key.setBackgroundColor(colors[x]);
                holder.key.setText(k);
            } else {
                holder.head.setVisibility(View.VISIBLE);
                // The default image is set first so a recycled row never shows an earlier sender's
                // avatar while loading or when avatar is null.
                holder.head.setImageResource(R.drawable.default_avatar);
                if (mail.sender[0].avatar != null) {
                    helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.head, R.drawable.default_avatar, helper.getLayoutSize(holder.head));
                }
            }
            // The placeholder subject is stored back into the mail, so the check passes on later
            // bindings.
            if (mail.subject == null || mail.subject.equals("")) {
                mail.subject = getResources().getString(R.string.mail_nosubject);
            }

            // A value of 0 leaves the left drawable empty; unread mails get the email_shape dot.
            int leftIcon = 0;
            if (mail.unread_num > 0) {
                leftIcon = R.drawable.email_shape;
            }

            // When the server count is 0 but a list is present, the count is taken from the list
            // length and stored.
            if (mail.attaches_num == 0 && mail.attaches_list != null) {
                mail.attaches_num = mail.attaches_list.length;
            }

            if (mail.attaches_num > 0) {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, R.drawable.email_accessory, 0);
            } else {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
            }
            holder.title.setText(mail.subject);

            // Date Format
            long cTime = mail.updated_at * 1000l;
            // updated_at is in seconds, so it is multiplied by 1000 to get milliseconds.
            // substring(5) then drops the "yyyy/" prefix, leaving "MM/dd".
            String time = formatter.format(new java.util.Date(cTime));
            time = time.substring(5);
            time = time.replace("-", "/");
            holder.time.setText(time);

            // Recipients
            if (mail.recipient != null) {
                // Builds the sender name, two spaces, then the recipient names separated by commas.
                // Only the sender name gets the dark grey span, which covers the first
                // name.length() characters.
                StringBuilder sb = new StringBuilder();
                String name = mail.sender[0].name;
                sb.append(name + "  ");
                for (JMUser u : mail.recipient) {
                    // Compares references with the first array entry, so only the first name gets
                    // no leading comma; recipients A, B, C give "A, B, C" after the sender.
                    if (u != mail.recipient[0]) sb.append(", ");
                    sb.append(u.name);
                }


                SpannableStringBuilder builder1 = new SpannableStringBuilder(sb.toString());
                ForegroundColorSpan redSpan = new ForegroundColorSpan(0xff494949);
                builder1.setSpan(redSpan, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.recipient.setText(builder1);
            }

            holder.time.setTag(mail);

            // The preview is computed once and cached in mail.text: content is passed through
            // StringHelper.filterLabel, then cut to its first 50 characters, so a 120-character
            // result keeps 50.
            if (mail.text == null || mail.text.isEmpty()) {
                String s = mail.content;

                s = StringHelper.filterLabel(s);
                if (s.length() > 50) {
                    mail.text = s.substring(0, 50);
                } else {
                    mail.text = s;
                }
            }
            holder.content.setText(mail.text);

            // Binding the final row triggers the next page unless the last page came back short or
            // the next page is still loading.
            if (position == mMailList.size() - 1 && !isEnd) {
                loadNextPage();
            }


            return convertView;
        }
    };

    /**
     * Holds the views of one item_search_mail row, looked up once when the row is inflated; mail
     * is the mail last bound to that row.
     */
    public class ViewHolder {
        public ImageView head;
        public TextView title;
        public TextView time;
        public TextView recipient;
        public TextView content;
        public JMmail mail;
        public View layoutBottom;
        public TextView tvComment;
        public TextView tvEmailsNum;
        public ImageView ivHead1;
        public ImageView ivHead2;
        public ImageView ivHead3;

        public CircleView key;

        ViewHolder(View view) {
            head = (ImageView) view.findViewById(R.id.iv_head);
            title = (TextView) view.findViewById(R.id.tv_title);
            time = (TextView) view.findViewById(R.id.tv_time);
            recipient = (TextView) view.findViewById(R.id.tv_recipient);
            content = (TextView) view.findViewById(R.id.tv_content);
            layoutBottom = view.findViewById(R.id.layout_bottom);
            tvComment = (TextView) view.findViewById(R.id.tv_comment);
            tvEmailsNum = (TextView) view.findViewById(R.id.tv_emails_num);
            ivHead1 = (ImageView) view.findViewById(R.id.iv_head1);
            ivHead2 = (ImageView) view.findViewById(R.id.iv_head2);
            ivHead3 = (ImageView) view.findViewById(R.id.iv_head3);
            key = (CircleView) view.findViewById(R.id.tv_key);
        }

    }

    /**
     * Receives both cached and network mail-list responses for first-page and next-page requests.
     */
    private BaseReqCallback<MailListWrap> reqMailListCallback = new BaseReqCallback<MailListWrap>() {

        @Override
        public boolean onCachBack(BaseWrap wrap) {
            if (wrap != null) {
                onSuccess(wrap);
            }
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);

            if (wrap != null) {
                List<JMmail> mailList = ((MailListWrap) wrap).mailList;
                // Null pages are ignored. An empty page 0 empties the list and shows the no-mail
                // layout; an empty later page ends paging.
                if (mailList != null) {
                    // The response's own status and mails decide whether this is a fresh list or
                    // an appended page.
                    udpateAdapter(wrap.jmStatus, mailList);
                }
            }
        }

        @Override
        public Class getWrapClass() {
            return MailListWrap.class;
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);
            isLoading = false;
        }
    };
    /**
     * True once a page came back with fewer than 200 mails; the next full page sets it false
     * again.
     */
    private boolean isEnd = false;
    /**
     * True while a next-page request is running, so binding the last row again sends no second one.
     */
    private boolean isLoading = false;
}
