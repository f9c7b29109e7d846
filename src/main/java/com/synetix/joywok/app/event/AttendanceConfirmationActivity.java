/*
 * Shows an event's invitees on three swipeable pages (joined, pending, rejected), each a fragment
 * that loads its own member list and reports a total back to update its tab label. onCreate reads
 * the serialized JMEvent from the intent, builds the pager and its adapter, fills the tab labels
 * from the event's counts, and prepares the entries of the "more" menu. A sliding underline
 * follows the pager's scroll position, and the selected tab is drawn in full white. The more menu
 * appears only for the creator or an admin on events with status 1 or 2, and its remind choices
 * send EventReq.remind requests whose result is shown as a toast.
 */
package com.synetix.joywok.app.event;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.view.AlertItem;
import com.synetix.joywok.view.MMAlert;

import java.util.ArrayList;
import java.util.List;

public class AttendanceConfirmationActivity extends BaseActionBarActivity {

    private TextView mTab1,mTab2,mTab3;
    private ViewGroup mLayoutUnderLine;
    private View mMovableUnderline;
    private ViewPager mViewPager;
    private  FragmentManager fm ;
    private AttendanceConfirmationFragment fragment1;
    private AttendanceConfirmationFragment fragment2;
    private AttendanceConfirmationFragment fragment3;
    private String  event_id;
    private  JMEvent jmEvent;
    /**
     * Built once in onCreate. MMAlert reports the tapped row by index, and selectId maps that
     * index back through this list to an AlertItem, so the order in which items are added is the
     * order they are shown.
     */
    private List<AlertItem> items = new ArrayList<>();
    /**
     * Read once when the activity object is constructed, then compared with the event's creator
     * and admins to decide whether the more menu is visible.
     */
    private JMUser mUser = JWDataHelper.shareDataHelper().getUser();

    private int mPosition = 0;
    ViewPager.SimpleOnPageChangeListener ViewPagerListener = new ViewPager.SimpleOnPageChangeListener(){
        @Override
        public void onPageSelected(int position) {
            mPosition = position;
            // All three tabs are first reset to half-transparent white (alpha 0x80), so only the
            // newly selected one ends up fully opaque.
            mTab1.setTextColor(0x80ffffff);
            mTab2.setTextColor(0x80ffffff);
            mTab3.setTextColor(0x80ffffff);

            if(position == 0){
                mTab1.setTextColor(Color.WHITE);
            }

            if(position == 1){
                mTab2.setTextColor(Color.WHITE);
            }
            if(position == 2){
                mTab3.setTextColor(Color.WHITE);
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int lengthUnit = mMovableUnderline.getMeasuredWidth();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mMovableUnderline.getLayoutParams();
            // The underline is one tab wide, so its left margin is that width times the fractional
            // page position; with a 360 px underline, scrolling halfway from page 1 to page 2
            // gives round(360 * 1.5) = 540.
            int leftMargin = Math.round(lengthUnit * (position + positionOffset));
            params.setMargins(leftMargin, 0, 0, 0);
            // Changing the margin on the existing params does not lay the view out again by
            // itself; requesting layout on the container is what makes the underline move.
            mLayoutUnderLine.requestLayout();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_confirmation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.event_attendance_confirmation);

        // The caller must put a JMEvent under the "JMEvent" key. Its id filters all three
        // fragments, and its counts, pending users, share type and status drive the tab labels and
        // the menu.
        jmEvent =(JMEvent) getIntent().getSerializableExtra("JMEvent");
        event_id = jmEvent.id;
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        fm = getSupportFragmentManager();
        // With three pages, a limit of 2 keeps every page alive from any position, so all three
        // fragments are created and each loads its list and reports its count early, not only when
        // swiped to.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(ViewPagerListener);
        mViewPager.setAdapter(new FragmentStatePagerAdapter(fm) {
            @Override
            public Fragment getItem(int position) {
                // Each position maps to one member type that the fragment sends to the server. The
                // callback replaces the tab label with the label plus the fragment's reported
                // total: a total of 5 gives the label followed by "(5)", and a total of 0 shows
                // the bare label.
                if (position == 0) {
                    fragment1 = AttendanceConfirmationFragment.newInstance(event_id,"joined");
                    fragment1.setNumCallBack(new AttendanceConfirmationFragment.NumCallBack() {
                        @Override
                        public void setNum(int num) {
                            if(num > 0){
                                String s = getString(R.string.event_user_accept);
                                s = s +"("+num +")";
                                mTab1.setText(s);
                            }else{
                                mTab1.setText(R.string.event_user_accept);
                            }

                        }
                    });
                    return fragment1;
                } else if (position == 1) {
                    fragment2 = AttendanceConfirmationFragment.newInstance(event_id,"pending");
                    fragment2.setNumCallBack(new AttendanceConfirmationFragment.NumCallBack() {
                        @Override
                        public void setNum(int num) {
                            if(num > 0){
                                String s = getString(R.string.event_user_to_be_determined);
                                s = s +"("+num +")";
                                mTab2.setText(s);
                            }else{
                                mTab2.setText(R.string.event_user_to_be_determined);
                            }

                        }
                    });
                    return fragment2;
                } else if (position == 2) {
                    fragment3 = AttendanceConfirmationFragment.newInstance(event_id,"rejected");
                    fragment3.setNumCallBack(new AttendanceConfirmationFragment.NumCallBack() {
                        @Override
                        public void setNum(int num) {
                            if(num > 0){
                                String s = getString(R.string.event_user_do_not_participate);
                                s = s +"("+num +")";
                                mTab3.setText(s);
                            }else{
                                mTab3.setText(R.string.event_user_do_not_participate);
                            }


                        }
                    });
                    return fragment3;
                }

                return fragment3;
            }


            @Override
            public int getCount() {
                return 3;
            }
        });

        // These four items are kept in fields because selectId identifies the tapped choice by
        // comparing references against them.
        alertItemRemind1 = new AlertItem(getApplicationContext(), R.string.event_remind_tentative_msg,
                1);
        alertItemRemind2 = new AlertItem(getApplicationContext(), R.string.event_remind_remind_person,
                1);
        alertItemRemind3 = new AlertItem(getApplicationContext(), R.string.event_generate_document,
                1, R.color.grey_word);
        alertItemCancel = new AlertItem(getApplicationContext(), R.string.event_more_cancel,
                -1);
        // offer reminding pending users unless the only pending user is the current one
        if (jmEvent.pending_num == 1 && jmEvent.pending_users != null && jmEvent.pending_users.size() == 1) {
            // The tentative reminder needs exactly one entry in the pending-users list when
            // pending_num is 1, and a null list means it is not offered. For example, with
            // pending_num 1 and the viewer as that one pending user, the reminder is not added;
            // with pending_num 3 it is added without checking the list.
            if (!jmEvent.pending_users.get(0).id.equals(JWDataHelper.shareDataHelper().getUser().id)) {
                items.add(alertItemRemind1);
            }
        } else if (jmEvent.pending_num > 1) {
            items.add(alertItemRemind1);
        }


        // Reminding unknown users is offered only when share_type is "custom" and join_flag is 0.
        if ("custom".equals(jmEvent.share_type) && jmEvent.join_flag == 0) {
            items.add(alertItemRemind2);
        }

        // The document and cancel entries are always appended, so the menu list is never empty.
        items.add(alertItemRemind3);

        items.add(alertItemCancel);

        // The tab text views found here are used both by setNumber and by the fragments' count
        // callbacks.
        mLayoutUnderLine = (ViewGroup) this.findViewById(R.id.layout_underline);
        mMovableUnderline = this.findViewById(R.id.view_movable);

        mTab1 = (TextView) findViewById(R.id.textViewTab1);
        mTab2 = (TextView) findViewById(R.id.textViewTab2);
        mTab3 = (TextView) findViewById(R.id.textViewTab3);

        // Shows the event's own counts straight away; each fragment later overwrites its tab with
        // the total returned by its first page load.
        setNumber();

    }
    /**
     * Uses the same label-plus-count format as the fragment callbacks: join_num on the first tab,
     * pending_num on the second and reject_num on the third. A count of 0 or less shows the bare
     * label.
     */
    private void setNumber(){
        if(jmEvent.join_num > 0 ){

            String s = getString(R.string.event_user_accept);
            s = s +"("+jmEvent.join_num +")";

            mTab1.setText(s);
        }else {
            mTab1.setText(R.string.event_user_accept);
        }
        if(jmEvent.reject_num > 0){

            String s = getString(R.string.event_user_do_not_participate);
            s = s +"("+jmEvent.reject_num +")";

            mTab3.setText(s);
        }else{
            mTab3.setText(R.string.event_user_do_not_participate);
        }


        if(jmEvent.pending_num>0 ){
            String s = getString(R.string.event_user_to_be_determined);
            s = s +"("+jmEvent.pending_num +")";

            mTab2.setText(s);
        }else{
            mTab2.setText(R.string.event_user_to_be_determined);
        }




    }


    @Override
    protected void onResume() {
        super.onResume();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Sizes the underline to a third of the screen width, which is one tab and the same unit
        // that onPageScrolled multiplies by; a 1080 px wide screen gives 360 px.
        mMovableUnderline.getLayoutParams().width = screenWidth / 3;
    }

    /**
     * Switches pages by the clicked view's id. setCurrentItem then fires onPageSelected, which
     * recolours the tabs, and onPageScrolled, which moves the underline.
     */
    public void onAppTabClicked(View v) {
        int srcViewID = v.getId();

        v.setFocusable(true);

        if (srcViewID == R.id.layoutTab1) {
            mViewPager.setCurrentItem(0);
        }
        if (srcViewID == R.id.textViewTab2) {
            mViewPager.setCurrentItem(1);
        }
        if (srcViewID == R.id.textViewTab3) {
            mViewPager.setCurrentItem(2);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes the screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_more:

                // Shows the entries built in onCreate; selectId receives the index of the chosen
                // one.
                MMAlert.showAlert2(this, null, items, selectId, null);

                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_more, menu);
        MenuItem menuItem = menu.findItem(R.id.action_more);
        // Hidden by default and shown only when the event status is 1 or 2 and the current user
        // equals the creator or is in the admin list.
        menuItem.setVisible(false);

        if (jmEvent.status == 1
                || jmEvent.status == 2) {
            // creator or admin only
            if (mUser.equals(jmEvent.creator)
                    || (jmEvent.admins != null && jmEvent.admins.contains(mUser))) {
                menuItem.setVisible(true);
            }
        }

        return true;
    }

    MMAlert.OnAlertSelectId selectId = new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {

            // whichButton is used as an index into items, so this relies on the alert listing
            // items in the same order. The reference comparisons below work because these same
            // AlertItem objects were added to the list in onCreate.
            AlertItem item = items.get(whichButton);
            if (item == alertItemRemind1) {//remind pending users
                // Both reminders share baseWrapBaseReqCallback; the third argument picks which
                // group of users is reminded.
                EventReq.remind(AttendanceConfirmationActivity.this,event_id, "pending",baseWrapBaseReqCallback);
            } else if (item == alertItemRemind2) {
                EventReq.remind(AttendanceConfirmationActivity.this,event_id, "unknown",baseWrapBaseReqCallback);
            } else if (item == alertItemRemind3) {

            } else if (item == alertItemCancel) {

            }
        }
    };
    private AlertItem alertItemRemind1;
    private AlertItem alertItemRemind2;
    private AlertItem alertItemRemind3;
    private AlertItem alertItemCancel;

    BaseReqCallback<BaseWrap>  baseWrapBaseReqCallback = new BaseReqCallback<BaseWrap>(){
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // A null wrap shows no message.
            if (wrap == null) {
                return;
            }
            // A status code of 0 counts as success. Otherwise the error codes 33014 and 33023 each
            // get their own string resource, and any other failure shows the server's errmemo
            // text.
            if (wrap.jmStatus!=null&&wrap.jmStatus.code==0) {
                Toast.makeText(getApplicationContext(), R.string.event_remind_sucess,Toast.LENGTH_SHORT).show();
            }else if (wrap.errcode == 33014){
                Toast.makeText(getApplicationContext(),R.string.event_error_33014,Toast.LENGTH_SHORT).show();
            }else if(wrap.errcode == 33023){
                Toast.makeText(getApplicationContext(),R.string.event_error_33023,Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getApplicationContext(),wrap.errmemo,Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);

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
