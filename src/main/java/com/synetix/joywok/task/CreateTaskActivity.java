/*
 * Screen for composing a new task: name, deadline, description, tags, people assigned to it and
 * observers. init attaches one shared click listener to the form rows and sizes the observer grid,
 * and setDefaultData then presets the deadline. Row taps open text dialogs, a date picker or a
 * contact selector; their results return through onActivityResult under request codes 7, 8 and 96,
 * which replace the lists or deadline, redraw avatars and call checkData. The OK button is built
 * in onCreateOptionsMenu; when checkData passes, reqCreateTask sends the task through TaskReq and,
 * on success, opens TaskDetailActivity and finishes.
 */
package com.synetix.joywok.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorHelper;
import com.synetix.joywok.contact.selector.TimePickerActivity2;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMTaskWrap;
import com.synetix.joywok.helper.TimeHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.TaskReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CreateTaskActivity extends BaseActionBarActivity {
    /**
     * Request codes passed to GlobalContactSelectorHelper.selectUsers and matched again in
     * onActivityResult to tell the observer result from the executor result.
     */
    public static final int OBSERVERS_SELECT_USER = 7;
    public static final int EXECUTORS_SELECT_USER = 8;
    /**
     * 86399999 ms is one millisecond short of 24 hours (86,400,000 ms).
     */
    public static final long oneDay = 86399999;

    private LinearLayout mLinearLayout;

    private TextView mTaskName;
    private TextView mTaskStopTime;
    private TextView mTaskTags;
    private TextView mTaskDescription;

    private LinearLayout mAssignedAvatar;
    private GridView      mObserversAvatarForCreator;

    private MemberAdapter mMemberAdapter;
    
    private TextView mButtonOK;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Executors (assigned users) and observers. Each list is replaced wholesale by a non-empty
     * selector result, and both are sent with the create request.
     */
    private ArrayList<GlobalContact>mAssignedList  = new ArrayList<GlobalContact>();
    private ArrayList<GlobalContact>mObserversList = new ArrayList<GlobalContact>();

    /**
     * Toggled by tapping the last grid cell. While true, tapping an observer removes it instead of
     * opening that user's home page, and observer cells show their remove badge.
     */
    boolean mRemoveMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_task);
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar_actionbar));
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setTitle(R.string.task_creator_msg);

        init();
        setDefaultData();
        
    }

    /**
     * Deadline in whole seconds since the epoch, sent to the server as a decimal string.
     * mTaskStopDate is only the "yyyy/MM/dd" text shown in the form.
     */
    private int stopTime;
    private String mTaskStopDate;
    private void setDefaultData(){
        // Default deadline: end of the day two days from now.
        long time = TimeHelper.getSystime() + 1000L * 60 * 60 * 24 * 2;
        mTaskStopDate = TimeUtil.fromatMillisecond("yyyy/MM/dd", time);
        mTaskStopTime.setText(mTaskStopDate);

        // Only the date part of the shifted time is kept; appending 23:59:59 moves the deadline to
        // the last second of that day.
        String stopTimeDefalut = mTaskStopDate + "  23:59:59";

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date t = simpleDateFormat.parse(stopTimeDefalut);
            // If parsing throws, the exception is only printed and stopTime keeps its previous
            // value, 0 on first run.
            stopTime = (int) (t.getTime() / 1000);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    public void init(){
        mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        mTaskName = (TextView) findViewById(R.id.task_name);
        mTaskStopTime = (TextView) findViewById(R.id.task_stop_time);
        mTaskTags = (TextView) findViewById(R.id.task_tags);
        mTaskDescription = (TextView) findViewById(R.id.task_description);

        mAssignedAvatar        = (LinearLayout) findViewById(R.id.layoutAvatar);
        mObserversAvatarForCreator = (GridView)findViewById(R.id.avatarList);

         // Tapping the executor avatar strip opens the executor selector, the same as the
         // edit_assign row.
         mAssignedAvatar.setOnClickListener(clickListener);

         View v =  findViewById(R.id.edit_tag);
         // The tag row is hidden, so this view cannot be tapped to open the tag dialog.
         v.setVisibility(View.GONE);
         // Listen the edit button of input info.
        if (mLinearLayout != null) {
            // The same listener goes on every direct child of the form. Its switch acts only on
            // the edit_* and layoutAvatar ids, so a child with any other id does nothing when
            // tapped.
            for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
                try {
                    mLinearLayout.getChildAt(i).setOnClickListener(clickListener);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts AVATAR_SIZE from dp to pixels. For example, at density 2.0 the column is 160
        // px, and a 1080 px wide screen gets 1080 / 160 = 6 columns because integer division drops
        // the remainder.
        int columnWidth = (int) (AVATAR_SIZE * dm.density);
        int ca = dm.widthPixels;

        int columnCount = ca / columnWidth;
        mObserversAvatarForCreator.setColumnWidth(columnWidth);
        mObserversAvatarForCreator.setNumColumns(columnCount);

        // The layout id only satisfies the ArrayAdapter constructor; MemberAdapter.getView
        // inflates its own layout.
        mMemberAdapter = new MemberAdapter(this,android.R.layout.simple_list_item_multiple_choice);
        mObserversAvatarForCreator.setAdapter(mMemberAdapter);

        mObserversAvatarForCreator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions 0..size-1 are observers, position size is the "add" cell, and
                // position size+1 is the remove-mode toggle, which exists only when the list is
                // non-empty (see getCount).
                if (position < mObserversList.size()) {
                    String jid = mObserversList.get(position).id;
                    if(mRemoveMode){
                        mObserversList.remove(position);
                    }
                    if(!mRemoveMode){
                        XUtil.startHomePage(CreateTaskActivity.this, jid);
                    }
                } else if (position == mObserversList.size()) {
                    // Remove mode is switched off before the selector opens, so the grid comes
                    // back in normal mode.
                    mRemoveMode = false;
                    selectUserForObserver();
                } else {
                    mRemoveMode = !mRemoveMode;
                }
                // Redraws the grid so a removed observer disappears and remove badges follow the
                // new mode.
                mMemberAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Avatar column width in dp, converted to pixels in init.
     */
    private final static int AVATAR_SIZE = 80;
    
    // for edit the information of this creator task.

    View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.edit_name:
                {
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(CreateTaskActivity.this);
                    builder.setTitle(R.string.task_creator_name_msg);

                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // All three text dialogs reuse the chat_group_configure_name layout and its
                    // editTextName field, prefilled with the current value.
                    View view = inflater.inflate(R.layout.chat_group_configure_name, null);
                    final EditText edit =(EditText) view.findViewById(R.id.editTextName);
                    edit.setText(mTaskName.getText().toString());
                    builder.setView(view);

                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = edit.getText().toString();
                            mTaskName.setText(name);
                            // Only the name dialog rechecks the form, because the name is one of
                            // the three required fields; tags and description are not checked.
                            checkData();
                        }
                    });
                    builder.show();
                }
                break;

                case R.id.edit_assign:
                case R.id.layoutAvatar:
                {
                    selectUserForExecutor();
                }break;

                case R.id.edit_stop_time:
                {
                   Intent i = new Intent(CreateTaskActivity.this,TimePickerActivity2.class);
                   i.putExtra("PickerType",TimePickerActivity2.PICKER_TYPE_ONLY_DATE);
                   i.putExtra("Limit",TimePickerActivity2.LIMIT_GREATER_THAN_CURRENT_TIME);
                   
                   // Request code 96 is handled in onActivityResult, which reads the chosen time
                   // in milliseconds from the "PickerResult" extra.
                   startActivityForResult(i,96);           
                }break;

                case R.id.edit_tag:
                {
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(CreateTaskActivity.this);
                    builder.setTitle(R.string.task_creator_add_tags_hint);

                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.chat_group_configure_name, null);
                    final EditText edit =(EditText) view.findViewById(R.id.editTextName);
                    edit.setText(mTaskTags.getText().toString());
                    builder.setView(view);

                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = edit.getText().toString();
                            mTaskTags.setText(name);
                        }
                    });
                    builder.show();
                }
                break;

                case R.id.edit_description:
                {
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(CreateTaskActivity.this);
                    builder.setTitle(R.string.task_creator_description);

                    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.chat_group_configure_name, null);
                    final EditText edit =(EditText) view.findViewById(R.id.editTextName);
                    edit.setText(mTaskDescription.getText().toString());
                    builder.setView(view);

                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = edit.getText().toString();
                            mTaskDescription.setText(name);
                        }
                    });
                    builder.show();
                }
                break;
            }
        }
    };
    
    /**
     * Passes only with a non-blank name, at least one executor and a non-blank deadline text. It
     * only recolors the button (white when ready, dark red otherwise) and returns the result, so
     * the click handler must call it again before sending. It uses mButtonOK, which exists only
     * after onCreateOptionsMenu has run.
     */
    public boolean checkData(){
            String name = mTaskName.getText().toString().trim();
            String date = mTaskStopTime.getText().toString().trim();
            boolean b = false;
            if(!name.isEmpty()
                    && mAssignedList.size() > 0
                      && !date.isEmpty()){
                b = true;
                mButtonOK.setTextColor(Color.WHITE);
            }
            else {
                mButtonOK.setTextColor(0xff821d0c);
            }
            return b;

    }

    private void selectUserForObserver() {
        // Passes the observer list as the current selection along with the executor list; the
        // result arrives in onActivityResult under OBSERVERS_SELECT_USER.
        GlobalContactSelectorHelper.selectUsers(this,OBSERVERS_SELECT_USER
                ,R.string.task_creator_selecte_observers,mObserversList,mAssignedList);
    }

    private void selectUserForExecutor() {
        // Mirror of selectUserForObserver with the two lists swapped; the result arrives under
        // EXECUTORS_SELECT_USER.
        GlobalContactSelectorHelper.selectUsers(this,EXECUTORS_SELECT_USER
                ,R.string.task_creator_assigned_to_msg,mAssignedList,mObserversList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sns_post_menu,menu);

        MenuItem ok = menu.findItem(R.id.itemOK);

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.contact_confirm_button, null);

        // The only place mButtonOK is assigned. It starts dark red, the same color checkData uses
        // for an incomplete form.
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.ok);
        mButtonOK.setTextColor(0xff821d0c);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkData()) {
                    reqCreateTask();
                }
            }
        });
        // The inflated button replaces the menu item's default rendering, so taps go to the
        // listener above rather than onOptionsItemSelected.
        ok.setActionView(v);
        return true;
    }


    private void reqCreateTask() {
        String name = mTaskName.getText().toString().trim();
        String desc = mTaskDescription.getText().toString().trim();
        // The text is trimmed as a whole and then split on commas, so "a, b" gives ["a", " b"]
        // with the inner space kept, and empty text gives a one-element array holding "".
        String[] tags = mTaskTags.getText().toString().trim().split(",");
        String taskStop = "" + this.stopTime;

        JWDialog.showDialog(CreateTaskActivity.this,
                0, getResources().getString(R.string.app_waiting));
        // Blocks repeat submissions while the request is pending; onCompleted makes the button
        // clickable again.
        mButtonOK.setClickable(false);

        TaskReq.createNormalTask(CreateTaskActivity.this,name, desc, taskStop, tags, mAssignedList, mObserversList, new BaseReqCallback<JMTaskWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // Success requires a non-null wrap carrying a non-null jmTask. Anything else is
                // sent to onFailed with the wrap's errmemo, or null when there is no wrap.
                boolean isSuccess = false;
                if (wrap!=null){
                    JMTaskWrap taskWrap = (JMTaskWrap) wrap;
                    if (taskWrap.jmTask != null ){
                        Toast.makeText(getApplicationContext(),R.string.task_creator_success,Toast.LENGTH_SHORT).show();
                        doCreateTaskSuccess(taskWrap.jmTask);
                        isSuccess = true;
                    }
                }
                if (!isSuccess){
                    onFailed(wrap != null ? wrap.errmemo : null);
                }
            }

            @Override
            public void onFailed(String s) {
                super.onFailed(s);
                Toast.makeText(getApplicationContext(),"REEOE",Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return JMTaskWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                // Closes the waiting dialog opened before the request and restores the button.
                JWDialog.dismissDialog(null);
                mButtonOK.setClickable(true);
            }
        });

    }

    private void doCreateTaskSuccess(JMTask task){
        // Starts GlobalContactSyncService with the argument 3000 before leaving the screen.
        GlobalContactSyncService.startForSync(this,3000);

        Intent i = new Intent(this, TaskDetailActivity.class);
        // The detail screen receives the new task's id under the "app_id" key.
        i.putExtra("app_id",task.id);
        startActivity(i);
        // Finishing removes the form from the back stack, so Back from the detail screen does not
        // return to a filled-in form.
        finish();
    }

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data){
          super.onActivityResult(requestCode, resultCode, data);
          switch (requestCode) {
              case OBSERVERS_SELECT_USER: {
                      if (resultCode == RESULT_OK) {
                          // The selector returns its choice under "extra_result_list". A null or
                          // empty result leaves the current list unchanged, so the list cannot be
                          // cleared through the selector.
                          ArrayList<GlobalContact> users = (ArrayList) data.getSerializableExtra("extra_result_list");
                          if(users == null || users.size() == 0) {
                              break;
                          }
                          // Reassigning the field is enough, because MemberAdapter reads
                          // mObserversList directly in getCount and getView instead of keeping its
                          // own copy.
                          mObserversList = users;
                          mMemberAdapter.notifyDataSetChanged();
                      }
              }break;

              case EXECUTORS_SELECT_USER: {
                  if (resultCode == RESULT_OK) {
                      ArrayList<GlobalContact> users = (ArrayList) data.getSerializableExtra("extra_result_list");
                      if(users == null || users.size() == 0) {
                          break;
                      }
                      mAssignedList = users;
                      // The executor strip is rebuilt from scratch on every result, one inflated
                      // avatar view per user.
                      mAssignedAvatar.removeAllViews();
                      for(GlobalContact u : mAssignedList)
                      {
                          View v = View.inflate(this,R.layout.task_assigned_avatar,null);
                          ImageView avatar = (ImageView)v.findViewById(R.id.avatarImage);
                          TextView name = (TextView)v.findViewById(R.id.textviewName);

                          name.setText(u.name);

                          // Each user must carry a non-null avatar, since avatar_l is read without
                          // a check.
                          String url = u.avatar.avatar_l;
                          helper.setImageToView(4, url, avatar, R.drawable.default_avatar);

                          mAssignedAvatar.addView(v);
                      }

                      // The executor list is a required field, so the OK button color is updated.
                      checkData();
                  }
              }
              break;
              case 96:{
                  if (resultCode == RESULT_OK) 
                  {
                      // The time arrives in milliseconds, with 0 if the extra is missing. Dividing
                      // by 1000 gives seconds, e.g. 1,700,000,000,000 ms becomes 1,700,000,000.
                      long selectTime = data.getLongExtra("PickerResult",0);
                      stopTime = (int)( selectTime / 1000);
                      mTaskStopDate = TimeUtil.fromatMillisecond("yyyy/MM/dd", selectTime);
                      mTaskStopTime.setText(mTaskStopDate);
                      checkData();
                  }
              }break;

          }
      }


    /* The observer list of the new task, followed by the add and remove buttons.
      */
    public class MemberAdapter extends ArrayAdapter<GlobalContact> {
        /**
         * Grid adapter that draws observers from the activity's mObserversList, followed by an
         * "add" cell and, when observers exist, a remove-mode toggle. It holds no list of its own.
         */
        public MemberAdapter(Context context, int resource) {
            super(context, resource);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call, and convertView is never reused.
            View view;
            LayoutInflater i = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = i.inflate(R.layout.chat_group_configure_avatar, null);


            ImageView iv = (ImageView) view.findViewById(R.id.avatarImage);
            TextView  tv = (TextView) view.findViewById(R.id.textviewName);
            ImageView rv = (ImageView) view.findViewById(R.id.removeImage);

            // The view is tagged with its position as an Integer.
            view.setTag(Integer.valueOf(position));

            // Observer cells show name and avatar; the remove badge follows mRemoveMode. Cells
            // past the list show the add or remove icon with the badge hidden.
            if (position < mObserversList.size()) {
                GlobalContact user = mObserversList.get(position);
                tv.setText(user.name);
                rv.setVisibility(mRemoveMode ? View.VISIBLE : View.GONE);

                String url = user.avatar.avatar_l;
                JWDataHelper.shareDataHelper().setImageToView(2, url, iv, R.drawable.default_avatar);
            }
            else if(mObserversList.size() == 0){
                if(position == mObserversList.size()) {
                    tv.setText(R.string.add_user);
                    iv.setImageResource(R.drawable.member_add);
                    rv.setVisibility(View.GONE);
                }
                else{
                    tv.setText(R.string.remove_user);
                    iv.setImageResource(R.drawable.member_remove);
                    rv.setVisibility(View.GONE);

                }
            }
            else{
                if(position == mObserversList.size()) {
                    tv.setText(R.string.add_user);
                    iv.setImageResource(R.drawable.member_add);
                    rv.setVisibility(View.GONE);
                }
                else{
                    tv.setText(R.string.remove_user);
                    iv.setImageResource(R.drawable.member_remove);
                    rv.setVisibility(View.GONE);

                }
            }
            return view;
        }

        /**
         * Returns the activity's live observer list itself, not a copy.
         */
        public ArrayList<GlobalContact> getUsers(){
            return mObserversList;
        }

        @Override
        public int getCount() {

            // An empty list gives 1 cell (add only); three observers give 3 + 2 = 5 cells.
            if(mObserversList.size() == 0){
                return mObserversList.size() + 1;
            }
            else {
                return mObserversList.size() + 2;
            }
        }
        @Override
        public GlobalContact getItem(int position) {
            // Returns null for the add and remove cells, which have no contact behind them.
            if (position < mObserversList.size()) {
                return mObserversList.get(position);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

    }
}
