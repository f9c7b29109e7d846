/*
 * Shows one person's profile inside the host PersonHomeActivity_old. A header view shared with the
 * host sits above a ListView that has one body row holding sex, birthday, mobile and desk-phone
 * fields. onCreateView builds the views and hands the header back to the host. onResume positions
 * the list and then calls initData, which requests the user's info through UsersReq; the
 * callback's setData fills the views and wires the call, chat, video and email buttons. The host
 * and this fragment share scroll state through firstItem, top, setTop and setFirstItem, and
 * setListViewPosition reads that state to decide where the list opens.
 */
package com.synetix.joywok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.data.JMContact;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.UserinfoWrap;
import com.synetix.joywok.helper.ContactOperationVerifyHelper;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.media.MediaChatState;
import com.synetix.joywok.yochat.media.singlechat.SingleChatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be attached to a PersonHomeActivity_old, because initView casts getActivity() to that type
 * without checking.
 */
public class PersonalProfileFragment extends Fragment implements View.OnClickListener {
    private View view;
    private ListView personalList;
    private ImageView iv_img;
    private ImageView iv_head_photo;
    private TextView tv_name;
    private TextView tv_maxim;

    private ImageView iv_phone;
    private ImageView iv_info;
    private ImageView iv_video;

    private TextView tv_job;

    private PersonHomeActivity_old factivity;
    /**
     * Written by MyOnScrollListener.onScroll with the first visible adapter position, where the
     * header counts as position 0. A nonzero value means the header is no longer the top visible
     * row.
     */
    public int firstItem;// 用来判断点击按钮是否要跳转Item
    /**
     * Set only through setFirstItem; zero together with firstItem zero makes setListViewPosition
     * restore the header's pixel offset instead of jumping to the body row.
     */
    private int firstindex;// 用来控制进入时是在listview的第几行. 0在listview最上方
    private View headView;
    private View person_home_body_simple;

    private MyBroadcastReceiver mBroadcastReceiver;

    private ImageView iv_email =null;

    /**
     * Registered only when the network check fails at creation. On each connectivity broadcast it
     * reloads only if the network is back and no details have loaded yet, so once userDetail is
     * set, later broadcasts do nothing.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(NetHelper.hasNetwork(context) && userDetail == null){
                PersonalProfileFragment.this.initData();
            }
        }
    }

    /**
     * first stays true until the list is first jumped to row 1. boo is set by setFirstItem and
     * cleared by setListViewPosition after one use.
     */
    private boolean first = true;
    private boolean boo;

    private JMStatus statux;
    private JMUserDetail userDetail;
    /**
     * Set in onDestroy so that request callbacks arriving after destruction leave the views
     * untouched.
     */
    private boolean isDestroy = false;

    private LinearLayout ll_neck;
    private JWDataHelper dataHelper;

    // 基本属性
    private TextView tv_sex_value;
    private TextView tv_birthday_value;
    private TextView tv_phone_value;
    private TextView tv_workpoints;
    private TextView tv_rank;
    private TextView tv_ranking;
    private TextView tv_studio_camera_value;
    /**
     * "-1" marks "no number". setData overwrites these with the mobile and tel contact values, and
     * onClick builds the phone menu from them.
     */
    private String phoneNumber1 = "-1";
    private String phoneNumber2 = "-1";

    private boolean follow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.base_personal_fragment, container, false);
        // The null check keeps the receiver from being registered twice; onDestroy unregisters it.
        if(!NetHelper.checkNetwork(getActivity(), true) && mBroadcastReceiver == null){
            mBroadcastReceiver = new MyBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
        }
        initView();
        setAdapter();// listView
        // factivity is only assigned inside initView, so initView must run before this line.
        // setAdapter may also have swapped headView for the host's copy.
        factivity.setHeadView(headView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Positioning runs before initData because loading is asynchronous; the list is placed
        // with the rows it already has.
        setListViewPosition();
        // When the header had scrolled out of view, the list jumps to row 1, the body row just
        // below the header, so the header stays hidden.
        if (firstItem != 0) {
            personalList.setSelection(1);
        }
        // Runs on every resume, so the profile is requested again each time the fragment comes
        // back.
        initData();
        setStyle();

    }

    private void initView() {
        factivity = (PersonHomeActivity_old) getActivity();
        headView = factivity.getHeadView();
        // The header can be reused from the host. A View can belong to only one parent, so a
        // reused header is detached from its old parent before the list adds it again.
        if (headView == null) {
            headView = View.inflate(factivity, R.layout.person_home_head, null);
        } else if (headView.getParent() instanceof ViewGroup) {
            ((ViewGroup) headView.getParent()).removeViewInLayout(headView);
        }
        // Supplies only the three text views found further down that setData fills.
        personal_profile_body_item1 = View.inflate(factivity, R.layout.personal_profile_body_item1, null);

        personalList = (ListView) view.findViewById(R.id.lv_personal_list);// listView

        iv_img = (ImageView) headView.findViewById(R.id.iv_img);
        iv_head_photo = (ImageView) headView.findViewById(R.id.iv_head_photo);
        tv_name = (TextView) headView.findViewById(R.id.tv_name);
        tv_job = (TextView) headView.findViewById(R.id.tv_job);
        tv_maxim = (TextView) headView.findViewById(R.id.tv_maxim);
        ll_neck = (LinearLayout) headView.findViewById(R.id.rl_neck);

        iv_phone = (ImageView) headView.findViewById(R.id.iv_phone);
        iv_info = (ImageView) headView.findViewById(R.id.iv_info);
        iv_video = (ImageView) headView.findViewById(R.id.iv_video);

        iv_email = (ImageView) headView.findViewById(R.id.iv_send_email);

        person_home_body_simple = View.inflate(factivity, R.layout.person_home_body_simple, null);

        tv_sex_value = (TextView) person_home_body_simple.findViewById(R.id.tv_sex_value);
        tv_birthday_value = (TextView) person_home_body_simple.findViewById(R.id.tv_birthday_value);
        tv_phone_value = (TextView) person_home_body_simple.findViewById(R.id.tv_phone_value);
        tv_studio_camera_value = (TextView) person_home_body_simple.findViewById(R.id.tv_studio_camera_value);

        tv_workpoints = (TextView) personal_profile_body_item1.findViewById(R.id.tv_workpoints);
        tv_rank = (TextView) personal_profile_body_item1.findViewById(R.id.tv_rank);
        tv_ranking = (TextView) personal_profile_body_item1.findViewById(R.id.tv_ranking);
    }

    /**
     * Prefers the host's header when it has one. The header is added before setAdapter because
     * older Android versions reject addHeaderView after an adapter is set.
     */
    private void setAdapter() {
        if (factivity.getHeadView() != null) {
            headView = factivity.getHeadView();
        }
        personalList.addHeaderView(headView);
        personalList.setAdapter(new MyAdapter());
    }

    /**
     * Called from setData, so the buttons and scroll tracking do nothing until profile data
     * arrives, and they are wired only if the quiet network check passes.
     */
    private void setListener() {
        if (NetHelper.checkNetwork(getActivity(), false)) {
            personalList.setOnScrollListener(new MyOnScrollListener());// listView

            iv_phone.setOnClickListener(this);
            iv_info.setOnClickListener(this);
            iv_video.setOnClickListener(this);
            iv_email.setOnClickListener(this);
        }
    }

    private void setStyle() {
        // initData sets showNeck to false when the profile shown is the current user's own.
        if (factivity.showNeck) {
            ll_neck.setVisibility(View.VISIBLE);
        } else {
            ll_neck.setVisibility(View.GONE);
        }
    }

    /**
     * Example: the host calls setFirstItem(3) while firstItem is 0, so boo becomes false and
     * firstItem and firstindex become 3. On the next resume first is still true, so the list jumps
     * to row 1. A later setFirstItem(2) while firstItem is 3 sets boo true, which leaves the list
     * where it is and clears boo.
     */
    private void setListViewPosition() {
        if (firstindex == 0 && firstItem == 0) {
            personalList.setSelectionFromTop(0, this.top);
        } else {
            if (!first) {
                if (boo) {

                } else {
                    personalList.setSelection(1);// 判断FirstItem是否点击，如果没有则跳到listView的第二个Item
                    first = false;
                }
                boo = false;
            } else {
                personalList.setSelection(1);
                first = false;
            }
        }
    }

    /**
     * Picks the uid to show, then requests status and detail together; setData runs only when both
     * are non-null.
     */
    private void initData() {
        dataHelper = JWDataHelper.shareDataHelper();

        JMUser user = dataHelper.getUser();
        String uid;
        // With no uid from the host, the current user's own profile is shown.
        if (factivity.uid == null || factivity.uid.equals("")) {
            uid = user.id;
            factivity.showNeck = false;
        } else {
            uid = factivity.uid;
            if (factivity.uid.equals(user.id)) {
                factivity.showNeck = false;
            }
        }

        // If even the current user's id is empty, no request is made and the views keep their
        // layout defaults.
        if (!TextUtils.isEmpty(uid)) {
            RequestCallback<UserinfoWrap> baseReqCallback = new BaseReqCallback<UserinfoWrap>() {
                @Override
                public boolean onCachBack(BaseWrap obj) {
                    // Cached data goes through the same path as fresh data, so setData can run
                    // twice for one request, first from cache and then from the network.
                    onSuccess(obj);
                    return true;
                }

                @Override
                public void onSuccess(BaseWrap obj) {
                    super.onSuccess(obj);
                    // Both results are stored in fields before the null check, so a response
                    // missing either part still replaces the previous values.
                    if (!isDestroy && obj != null) {
                        UserinfoWrap userinfoWrap = (UserinfoWrap) obj;
                        statux = userinfoWrap.jmStatus;
                        userDetail = userinfoWrap.jmUserDetail;

                        if (statux != null && userDetail != null) {
                            setData();
                        }
                    }
                }

                @Override
                public Class getWrapClass() {
                    return UserinfoWrap.class;
                }
            };
            UsersReq.userInfo(getActivity(), uid, baseReqCallback);
        }
    }

    /**
     * Passes the whole userDetail to SendEmailActivity under the "SendEmailToUser" extra. Nothing
     * happens if details have not loaded.
     */
    private void gotoEmail()
    {
        if (userDetail != null) {
            Intent data = new Intent(getContext(), SendEmailActivity.class);
            data.putExtra("SendEmailToUser", userDetail);
            getContext().startActivity(data);
        }
    }

    @Override
    public void onClick(View v) {
        // A click while the header is scrolled away clears first, so the next setListViewPosition
        // takes its non-first branch.
        if (firstItem !=0){
            first = false;
        }
        // Built before the switch from userDetail, which may still be null; every case checks the
        // contact privilege with it.
        GlobalContact globalContact = GlobalContact.getContact(userDetail);
        switch (v.getId()) {
            case R.id.iv_phone:
                if (userDetail != null) {
                    if(ContactOperationVerifyHelper.checkContactPrivilege(getContext(),globalContact, true)){
                        boolean isCall = true;
                        List<String> phoneNumber = new ArrayList<>();
                        String freeCall = getResources().getString(R.string.contact_voice_freecall);
                        phoneNumber.add(freeCall);

                        // The menu always starts with the free-call entry, followed by whichever
                        // numbers exist. Example: only the tel number is set, giving [free call,
                        // tel]. With neither set, the no-phone text is added instead and isCall
                        // becomes false.
                        if (phoneNumber1.equals("-1") || phoneNumber2.equals("-1")) {
                            if (!phoneNumber1.equals("-1") && phoneNumber2.equals("-1")) {
                                phoneNumber.add(phoneNumber1);
                            } else if (phoneNumber1.equals("-1") && !phoneNumber2.equals("-1")) {
                                phoneNumber.add(phoneNumber2);
                            } else if (phoneNumber1.equals("-1") && phoneNumber2.equals("-1")) {
                                phoneNumber.add(getResources().getString(R.string.no_phone));
                                isCall = false;
                            }
                        } else {
                            phoneNumber.add(phoneNumber1);
                            phoneNumber.add(phoneNumber2);
                        }
                        factivity.callPhone(phoneNumber,isCall);
                    }
                }
                break;
            case R.id.iv_info:
                if (userDetail != null) {
                    if(ContactOperationVerifyHelper.checkContactPrivilege(getContext(),globalContact, true)){
                        ChatActivity.chatWithUser(getActivity(), userDetail);
                    }
                }
                break;
            case R.id.iv_video:
                // Requires the privilege check, a live network and no media chat already in
                // progress. The user's uid is converted to a chat JID.
                if(ContactOperationVerifyHelper.checkContactPrivilege(getContext(),globalContact, true)
                        && NetHelper.checkNetwork(getActivity(),true) && !MediaChatState.inChating()){
                    SingleChatActivity.startTwoPersonChat(getActivity(), JWChatTool.getJIDFromUID(userDetail.id), false,false);
                }
                break;
            case R.id.iv_send_email:
                if(ContactOperationVerifyHelper.checkContactPrivilege(getContext(),globalContact, true)){
                    gotoEmail();
                }
                break;
        }
    }

    /**
     * Needs userDetail to be non-null. dataHelper is assigned in initData, so it is set whenever
     * this runs from the request callback.
     */
    public void setData() {
        setListener();
        String img = userDetail.mobile_cover;
        if (dataHelper != null) {
            // The cover image is loaded at the ImageView's own layout size.
            dataHelper.setImageToView(-1, img, iv_img, 0, dataHelper.getLayoutSize(iv_img));
        }

        // The large avatar falls back to R.drawable.default_avatar.
        String avatar = userDetail.avatar.avatar_l;
        if (dataHelper != null) {
            dataHelper.setImageToView(2, avatar, iv_head_photo, R.drawable.default_avatar, dataHelper.getLayoutSize(iv_head_photo));
        }

        if (tv_name != null) {
            tv_name.setText(userDetail.name);
        }

        if (tv_job != null && tv_maxim != null) {
            tv_maxim.setText(userDetail.desc);
        }

        tv_workpoints.setText("99999");
        tv_rank.setText("资深丐");
        tv_ranking.setText("111位");

        // 基本信息
        tv_sex_value = (TextView) person_home_body_simple.findViewById(R.id.tv_sex_value);
        tv_birthday_value = (TextView) person_home_body_simple.findViewById(R.id.tv_birthday_value);
        tv_phone_value = (TextView) person_home_body_simple.findViewById(R.id.tv_phone_value);
        tv_studio_camera_value = (TextView) person_home_body_simple.findViewById(R.id.tv_studio_camera_value);
        // Empty fields keep the layout's placeholder text and colour. Filled ones switch to opaque
        // black, which is 0xff000000 in ARGB.
        if (userDetail.gender != null && !userDetail.gender.isEmpty()) {
            tv_sex_value.setText(userDetail.gender);
            tv_sex_value.setTextColor(0xff000000);
        }
        if (userDetail.birth != null && !userDetail.birth.isEmpty()) {
            tv_birthday_value.setText(userDetail.birth);
            tv_birthday_value.setTextColor(0xff000000);
        }
        tv_name.setText(userDetail.name);

        // Within one response, the last non-empty "mobile" entry wins phoneNumber1 and the last
        // non-empty "tel" entry wins phoneNumber2. These fields are never reset to "-1", so a
        // number from an earlier load stays if newer data lacks it.
        final JMContact[] contact = userDetail.contact;
        if (contact != null) {
            for (int i = 0; i < contact.length; i++) {
                if ("mobile".equals(contact[i].tit)) {
                    if (tv_phone_value != null && contact[i].val != null
                            && !contact[i].val.isEmpty()) {
                        tv_phone_value.setText(contact[i].val);
                        tv_phone_value.setTextColor(0xff000000);
                    }
                    if (contact[i].val != null && !contact[i].val.isEmpty()) {
                        phoneNumber1 = contact[i].val;
                    }
                }
                if ("tel".equals(contact[i].tit)) {
                    if (tv_studio_camera_value != null && contact[i].val != null
                            && !contact[i].val.isEmpty()) {
                        tv_studio_camera_value.setText(contact[i].val);
                        tv_studio_camera_value.setTextColor(0xff000000);
                    }
                    if (contact[i].val != null && !contact[i].val.isEmpty()) {
                        phoneNumber2 = contact[i].val;
                    }
                }
            }
        }

    }

    /**
     * Serves a single row, at adapter position 1 after the header. It returns the same
     * person_home_body_simple view on every call and ignores convertView.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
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
            View view = null;
            switch (position) {
                case 0:
                    view = person_home_body_simple;// 基本信息
                    break;

                default:
                    TextView tv = new TextView(getActivity());
                    tv.setText("Item>>>" + position);
                    view = tv;
                    break;
            }
            return view;
        }
    }

    /**
     * The header's pixel top, recorded on each scroll-state change or pushed by the host through
     * setTop. setListViewPosition reads it to restore the exact offset.
     */
    public int top;
    private View personal_profile_body_item1;

    class MyOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Reading headView.getTop() while the header is off-screen may return a stale value,
            // since ListView detaches off-screen rows.
            top = headView.getTop();
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            firstItem = firstVisibleItem;
        }

    }

    public void setTop(int top) {
        this.top = top;
    }

    /**
     * boo records whether the previous firstItem was nonzero, which must be read before the new
     * value overwrites it.
     */
    public void setFirstItem(int firstItem) {
        if (this.firstItem != 0) {
            boo = true;
        } else {
            boo = false;
        }
        this.firstItem = firstItem;
        this.firstindex = firstItem;
    }

    /**
     * Rounds to the nearest pixel. Example: 10 dp at density 1.5 gives 15 + 0.5 = 15.5, which the
     * int cast truncates to 15.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);

    }

    @Override
    public void onDestroy() {
        // Unregisters only when onCreateView registered the receiver.
        if(mBroadcastReceiver != null){
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }

        // Flagged before super.onDestroy so that callbacks already queued see the fragment as
        // gone.
        this.isDestroy = true;
        super.onDestroy();
    }
}
