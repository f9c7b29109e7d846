/*
 * Shows an event's share scope as a screen that closes on tap: one summary line for each contact
 * type (person, department, group) and a grid of avatars. The event comes from the "JMEvent"
 * extra. If that is absent, it is fetched by the "JMEventID" extra behind a waiting dialog, and
 * the callback stores it and calls setData. Tapping a grid item opens a user's home page or
 * GroupDetailActivity3 for a group or department, and finish adds a fade transition.
 */
package com.synetix.joywok.app.event;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActivity;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.EventDetailWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.XUtil;

import java.util.ArrayList;
import java.util.List;

public class EventScopeActivity extends BaseActivity {


       /**
        * A tap on the root view closes the screen.
        */
       View rootView;

    private TextView textView_group, textView_department,textView_person;
     public GridView gridView;
     /**
      * Filled by setData in share_scope order. The grid adapter and the item click handler both
      * index into it by position.
      */
     private List<GlobalContact> users = new ArrayList<GlobalContact>();
     JWDataHelper helper = JWDataHelper.shareDataHelper();

    private String eventID;
    private JMEvent jmEvent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_scope);


        rootView = findViewById(R.id.root_view);
        textView_group = (TextView) findViewById(R.id.textView_group);
        textView_department = (TextView) findViewById(R.id.textView_department);
        textView_person = (TextView) findViewById(R.id.textView_person);
        gridView = (GridView) findViewById(R.id.gridview);


        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        jmEvent = (JMEvent) getIntent().getSerializableExtra("JMEvent");

        // Without a passed event, the screen shows nothing until the detail request returns.
        if(jmEvent == null){

            eventID = getIntent().getStringExtra("JMEventID");

            // The waiting dialog is dismissed in the callback's onCompleted.
            DialogUtil.waitingDialog(this);

            EventReq.eventDetail(this,eventID,eventDetailWrapBaseReqCallback);

        }else {
            setData();

        }

    }

    /**
     * Sorts share_scope into three lazily created builders by type. A builder stays null when no
     * contact of that type exists, and its TextView is then left unchanged. Every contact,
     * whatever its type, is also added to users for the grid.
     */
    private void setData(){
        if(jmEvent != null ){

            StringBuilder sb_group = null;
            StringBuilder sb_department = null;
            StringBuilder sb_person = null;


            if(jmEvent.share_scope != null){

                for(GlobalContact gc : jmEvent.share_scope){
                    users.add(gc);

                        if("jw_n_user".equals(gc.type)){
                            // The first contact of a type starts its builder with that type's
                            // label and a space.
                            if(sb_person == null){
                                sb_person = new StringBuilder();
                                sb_person.append(getString(R.string.event_user_visible));
                                sb_person.append(" ");
                            }

                            // Each name is followed by the "、" separator, so the last one has to
                            // be removed afterwards.
                            sb_person.append(gc.name + "、");

                        }else if("jw_n_dept".equals(gc.type)){
                            if(sb_department == null){
                                sb_department = new StringBuilder();
                                sb_department.append(getString(R.string.event_department_visible));
                                sb_department.append(" ");
                            }

                            sb_department.append(gc.name + "、");

                        }else if("jw_n_group".equals(gc.type)){
                            if(sb_group == null){
                                sb_group = new StringBuilder();
                                sb_group.append(getString(R.string.action_group));
                                sb_group.append(" ");
                            }

                            sb_group.append(gc.name + "、");
                        }

                }

                // drop the trailing separator before appending the suffix
                if(sb_group != null){
                    // deleteCharAt removes the single trailing "、". For persons A and B, "<label>
                    // A、B、" becomes "<label> A、B" before the space and suffix are added.
                    sb_group.deleteCharAt(sb_group.length()-1);
                    sb_group.append(" ");
                    sb_group.append(getString(R.string.event_the_members_are_visible));
                    textView_group.setText(sb_group.toString());
                    textView_group.setVisibility(View.VISIBLE);
                }

                if(sb_department != null){
                    sb_department.deleteCharAt(sb_department.length()-1);
                    sb_department.append(" ");
                    sb_department.append(getString(R.string.event_the_members_are_visible));
                    textView_department.setText(sb_department.toString());
                    textView_department.setVisibility(View.VISIBLE);
                }

                if(sb_person != null){
                    sb_person.deleteCharAt(sb_person.length()-1);
                    sb_person.append(" ");
                    // Persons use the event_visible suffix, while groups and departments use
                    // event_the_members_are_visible.
                    sb_person.append(getString(R.string.event_visible));
                    textView_person.setText(sb_person.toString());
                    textView_person.setVisibility(View.VISIBLE);
                }

            }


            gridView.setAdapter(new GridViewAdapter());

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position i maps straight to users because the adapter's count is
                    // users.size().
                    GlobalContact gc = users.get(i);



                    if ("jw_n_user".equals(gc.type)) {


                         XUtil.startHomePage(EventScopeActivity.this, gc.id);

                    }else if ("jw_n_group".equals(gc.type)) {

                        Intent intent = new Intent(EventScopeActivity.this, GroupDetailActivity3.class);
                        intent.putExtra("app_id", gc.id);
                        startActivity(intent);
                    }else if ("jw_n_dept".equals(gc.type)) {

                        // Departments open the same detail screen as groups, with their id passed
                        // as app_id. Contacts of any other type are ignored.
                        Intent intent = new Intent(EventScopeActivity.this, GroupDetailActivity3.class);
                        intent.putExtra("app_id", gc.id);
                        startActivity(intent);
                    }

                }
            });
        }
    }

    @Override
    public void finish() {
        super.finish();

        // The fade transition is applied after super.finish(), so every close path, including the
        // root tap, fades out.
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);

    }

    /**
     * Renders one avatar for each entry in users and builds a new item view on every getView call.
     * getItem and getItemId return fixed values, so item data is taken from users directly.
     */
    class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View view_head = View.inflate(getApplicationContext(), R.layout.item_img_head, null);
            ImageView iv = (ImageView) view_head.findViewById(R.id.imageViewAvatar);

            GlobalContact gc = users.get(i);

            if ("jw_n_user".equals(gc.type)) {

                // Users show avatar_l and groups and departments show logo, each with its own
                // default drawable.
                helper.setImageToView(2, gc.avatar.avatar_l, iv, R.drawable.default_avatar);
            }else if ("jw_n_group".equals(gc.type)) {

                helper.setImageToView(2, gc.logo, iv, R.drawable.group_default_avatar);
            }else if ("jw_n_dept".equals(gc.type)) {

                helper.setImageToView(2, gc.logo, iv, R.drawable.team_default_avatar);
            }

            return view_head;
        }
    }

    /**
     * Handles the detail request from onCreate. A non-null result replaces jmEvent and fills the
     * screen through setData.
     */
    BaseReqCallback<EventDetailWrap> eventDetailWrapBaseReqCallback = new BaseReqCallback<EventDetailWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if(wrap != null){
                EventDetailWrap detailWrap = (EventDetailWrap)wrap;

                jmEvent = detailWrap.jmEvent;
                setData();

            }

        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            // Closes the waiting dialog opened in onCreate.
            DialogUtil.dismissDialog();
        }

        @Override
        public Class getWrapClass() {
            // Declares EventDetailWrap as the wrap type, which is why onSuccess can cast to it.
            return EventDetailWrap.class;
        }
    };
}
