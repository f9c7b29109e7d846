/*
 * Shows a chat group's settings and lets the user edit them, or collects the settings for a new
 * group and then creates it. onCreate reads the create flag and the group from the intent, then
 * calls initToolBar, initViews, checkPermissions and setData in that order, because setData and
 * the member adapter read the bound views and mPermissions. The member grid is backed by
 * mUserList, and MemberAdapter adds add and remove tiles after the members. Those tiles open a
 * contact selector, whose result comes back through onActivityResult to addUsers or removeUser.
 * Name, tagline, privacy, notification and logo edits change mJmGroup and go to the server through
 * GroupsReq or JWDataHelper, and setResultBeforeFinish returns the edited group to the caller.
 */
package com.synetix.joywok;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.UserListActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.GroupOperateWrap;
import com.synetix.joywok.events.GroupDataChangeEvent;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.net.GroupsReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.util.XUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GroupSettingActivity extends BaseActionBarActivity {
    /**
     * Result extra that holds the bitmap decoded from a newly picked header picture; it is null
     * when no picture was picked.
     */
    public static final String INTENT_EXTRA_GROUP_HEADER = "group_header";
    /**
     * Value put under INTENT_EXTRA_MESSAGE when the group was deleted or left, so the caller knows
     * the group is gone for this user.
     */
    public static final String MESSAGE_REMOVED = "removed";
    public static final String INTENT_EXTRA_MESSAGE = "group_setting_message";
    /**
     * One key is used both to receive the group in onCreate and to return the edited group in
     * setResultBeforeFinish.
     */
    public static final String INTENT_EXTRA_SHOW_GROUP = "show_group";
    /**
     * When true, the screen builds a new group: member changes stay local and are sent in one
     * create request.
     */
    public static final String INTENT_EXTRA_IS_CREATE_GROUP = "is_create_group";

    // Number of avatar rows shown in the member grid
    private static final int MAX_USER_ROW = 3;

    View rlAvatar;//修改群头像
    View llInformation;

    TextView groupName;

    TextView totalUserList;
    ImageView groupAvatar;
    TextView groupSlogan;
    SwitchCompat groupNotification;

    TextView groupNature;

    Button groupQuit;

    /**
     * The privacy dialog that is currently open; it is kept so attributeListener can dismiss it
     * after a choice.
     */
    AlertDialogPro create;

    /**
     * Bound in setData, not initViews, just before initForType1_createGroup uses it.
     */
    TextView creatGroup;

    private GridView mAvatarList;
    /**
     * Count last computed by MemberAdapter.getCount; getItem uses it to find the placeholder tile
     * positions, so getCount has to run before getItem.
     */
    private int mCount;
    /**
     * When true, tapping a member other than the current user removes that member, and the adapter
     * shows a remove badge on those members.
     */
    boolean mRemoveMode = false;
    private JMGroup mJmGroup = null;
    private boolean isCreateGroup = false;
    /**
     * Working copy of the members; the grid, the count label, the returned result and the create
     * request all read from it.
     */
    private ArrayList<JMUser> mUserList = new ArrayList<>();
    /**
     * Bitmap decoded from the picked photo path, returned to the caller by setResultBeforeFinish.
     */
    private Bitmap mNewHeader = null;
    /**
     * Placeholder tiles carry no id and are told apart by their local_drawable; real members
     * either get removed (remove mode) or have their home page opened.
     */
    private AdapterView.OnItemClickListener mAvatarListItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JMUser user = mMemberAdapter.getItem(position);
            if (user.id == null) {
                if (user.local_drawable == R.drawable.member_add) {
                    onClickAddMember();
                } else if (user.local_drawable == R.drawable.member_remove) {
                    onClickRemoveMember();
                }
            } else {
                String jid = user.id;
                // The current user can never be removed from the grid this way.
                if (mRemoveMode && !(JWDataHelper.shareDataHelper().getUser().id.equals(jid))) {
                    ArrayList<JMUser> users = new ArrayList<JMUser>();
                    users.add(user);
                    removeUser(users);
                }
                if (!mRemoveMode) {
                    XUtil.startHomePage(GroupSettingActivity.this, jid);
                }
            }
            mMemberAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Sends the new notice flag with no callbacks, so no response is awaited, and updates the
     * local group so the returned result carries the flag.
     */
    private CompoundButton.OnCheckedChangeListener mGroupNotifyChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                String url = "/api2/groups/notice?notice_flag=1&id=" + mJmGroup.id;
                JWDataHelper.shareDataHelper().putJWData(url, null, null, null);
                mJmGroup.notice_flag = 1;

            } else {
                String url = "/api2/groups/notice?notice_flag=0&id=" + mJmGroup.id;
                JWDataHelper.shareDataHelper().putJWData(url, null, null, null);
                mJmGroup.notice_flag = 0;
            }
        }
    };
    /**
     * File where uploadImage writes the picked bitmap; the same path is uploaded as the logo, or
     * passed to the create request.
     */
    private String imagepath = "/sdcard/interim.jpg";
    /**
     * Checks the name first, then builds the member id array as text; for ids a and b the loop
     * gives [\"a\",\"b\", and deleteCharAt drops that trailing comma before the bracket is closed.
     */
    private View.OnClickListener mCreateGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = groupName.getText().toString();
            name = name.trim();
            String tagline = groupSlogan.getText().toString();
            tagline = tagline.trim();
            //通过是否有名字，判断是否可以创建群
            if (name.equals("")
                    || name.equals(getResources().getString(R.string.chat_group_name_none))) {
                Toast.makeText(getApplicationContext(), R.string.group_name_msg, Toast.LENGTH_SHORT).show();
            } else {
                //从mUserList中组合uid
                StringBuilder ss = new StringBuilder();
                ss.append("[");
                for (JMUser user : mUserList) {
                    ss.append("\"" + user.id + "\",");
                }
                ss.deleteCharAt(ss.lastIndexOf(","));
                ss.append("]");
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("name", name);

                //通过判断群简介是不是空白页背景文字，判断是否再传值。
                if (!getResources().getString(R.string.group_slogan_default)
                        .equals(tagline)) {
                    params.put("tagline", tagline);//需要简介再传值
                }
                params.put("privacy", mJmGroup.privacy);
                params.put("add_member", mJmGroup.add_member + "");
                params.put("member_uids", ss.toString());
                // A logo path is passed only when a picture was picked; uploadImage sets newbit
                // and writes the file.
                reqCreateGroup(params, newbit != null ? imagepath : null);
            }
        }
    };
    /**
     * Bitmap of the picked picture; when it is set, setData shows it in place of the server logo.
     */
    private Bitmap newbit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_configure);
        Intent intent = getIntent();
        isCreateGroup = intent.getBooleanExtra(INTENT_EXTRA_IS_CREATE_GROUP, false);
        mJmGroup = (JMGroup) intent.getSerializableExtra(INTENT_EXTRA_SHOW_GROUP);
        initToolBar();
        initViews();
        checkPermissions();
        setData();
    }

    /**
     * 把 Intent data 给设置上
     */
    private void setResultBeforeFinish() {
        // Copies mUserList into the group's members array so the caller sees the adds and removes
        // made here; it is called from both the back press and the toolbar navigation.
        Intent data = new Intent();
        JMUser[] users = new JMUser[mUserList.size()];
        for (int i = 0; i < mUserList.size(); ++i) {
            users[i] = mUserList.get(i);
        }
        mJmGroup.members = users;
        data.putExtra(INTENT_EXTRA_SHOW_GROUP, mJmGroup);
        data.putExtra(INTENT_EXTRA_GROUP_HEADER, mNewHeader);
        setResult(RESULT_OK, data);
    }

    /**
     * Permission levels decide which placeholder tiles the adapter appends: none, add only, or add
     * and remove.
     */
    private final static int PERMISSIONS_NO = 0;
    private final static int PERMISSIONS_ADD_USER = 1;
    private final static int PERMISSIONS_ADD_REMOVE_USER = 2;
    private int mPermissions;

    /**
     * 根据组属性和用户权限设置正确设置当前权限等级
     */
    public void checkPermissions() {
        if (isCreateGroup || isAdmin() || isCreator()) {
            mPermissions = PERMISSIONS_ADD_REMOVE_USER;
        } else if ("public".equals(mJmGroup.privacy)) {
            mPermissions = PERMISSIONS_NO;
        } else {
            if (mJmGroup.add_member == 1) {
                mPermissions = PERMISSIONS_ADD_USER;
            } else if (mJmGroup.add_member == 0) {
                mPermissions = PERMISSIONS_NO;
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResultBeforeFinish();
        super.onBackPressed();
    }

    /**
     * 判断是否管理员
     */

    public boolean isAdmin() {
        if (mJmGroup != null && mJmGroup.admin != null && mJmGroup.admin.length > 0) {
            for (GlobalContact u : mJmGroup.admin) {
                if (JWDataHelper.shareDataHelper().getUser().id.equals(u.id))
                    return true;
            }
            return false;
        } else {
            // some times the admin is null, so  compare to creator
            if (mJmGroup.admin == null && JWDataHelper.shareDataHelper().getUser().id.equals(mJmGroup.creator.id)) {
                return true;
            }

        }
        return false;
    }

    private boolean isCreator() {
        return (mJmGroup != null && mJmGroup.creator != null && JWDataHelper.shareDataHelper().getUser().id.equals(mJmGroup.creator.id));
    }

    /**
     * Most tiles the grid shows, MAX_USER_ROW times the column count; it is set in setData.
     */
    private int max_user_num;

    /**
     * Fills mUserList from the group, then sets up the views by role and by group values, and last
     * builds the member grid.
     */
    private void setData() {
        mUserList.clear();
        if (mJmGroup != null && mJmGroup.members != null) {
            for (JMUser user : mJmGroup.members) {
                mUserList.add(user);
            }
        }
        refreshTotalUserNum();
        // The grid may be cut off at max_user_num, so this label opens the full member list.
        totalUserList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(GroupSettingActivity.this, UserListActivity.class);
                intent.putExtra("UserListType", 2);
                intent.putExtra("JMUserList", mUserList);
                intent.putExtra("UserListTitle", getResources().getString(R.string.group_all_members_title));
                startActivity(intent);
            }
        });
        // Groups of type 1 hide the quit button and the slogan row.
        if (mJmGroup.type == 1) {
            groupQuit.setVisibility(View.GONE);
            findViewById(R.id.layout_slogan).setVisibility(View.GONE);
        }
        creatGroup = (TextView) findViewById(R.id.create_group);
        if (isCreateGroup) {
            initForType1_createGroup();
        }
        if (isCreateGroup || isAdmin() || isCreator()) {
            initForType1_createGroup_or_iAmCreator();
        } else {
            initForTypeNot1_and_notCreator();
        }

        if (mJmGroup.notice_flag == 1) {
            groupNotification.setChecked(true);
        } else {
            groupNotification.setChecked(false);
        }

        // The listener is attached only after setChecked, so setting the starting state sends no
        // request.
        groupNotification.setOnCheckedChangeListener(mGroupNotifyChangedListener);


        if (mJmGroup.name != null && !"".equals(mJmGroup.name)) {
            groupName.setText(mJmGroup.name);
        }
        if (mJmGroup.tagline != null && !"".equals(mJmGroup.tagline)) {
            groupSlogan.setText(mJmGroup.tagline);
        }
        if (newbit == null) {
            JWDataHelper.shareDataHelper().setImageToView(2, mJmGroup.logo, groupAvatar,R.drawable.group_default_avatar);
        } else {
            groupAvatar.setImageBitmap(newbit);
        }

        // Maps privacy and add_member to a label and to attributeIndex 1 to 4, the same pairs
        // attributeListener sets. Other pairs, such as public with add_member 1, leave the label
        // empty and attributeIndex unchanged.
        String s = "";
        if ("public".equals(mJmGroup.privacy)) {
            if (mJmGroup.add_member == 2) {
                s = getResources().getString(R.string.group_public_msg1);
                attributeIndex = 1;
            } else if (mJmGroup.add_member == 0) {
                s = getResources().getString(R.string.group_public_msg2);
                attributeIndex = 2;
            }
        } else {
            if (mJmGroup.add_member == 1) {
                s = getResources().getString(R.string.group_private_msg1);
                attributeIndex = 3;
            } else if (mJmGroup.add_member == 0) {
                s = getResources().getString(R.string.group_private_msg2);
                attributeIndex = 4;
            }
        }
        groupNature.setText(s);

        // Each column is 80 dp wide. For example, at density 2 and 1080 px width: itemWidth 160,
        // columns 1080/160 = 6 (integer division), max_user_num 18.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mAvatarList = (GridView) findViewById(R.id.avatarList);
        int itemWidth = (int) (80 * dm.density);
        int columns = dm.widthPixels / itemWidth;
        max_user_num = MAX_USER_ROW * columns;
        mAvatarList.setColumnWidth(itemWidth);
        mAvatarList.setNumColumns(columns);

        // The adapter is made after max_user_num is set, because getCount reads it. Its own item
        // list stays empty, since getCount and getItem read mUserList instead.
        mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        mAvatarList.setAdapter(mMemberAdapter);
        mGroupName = (TextView) findViewById(R.id.groupName);

        mAvatarList.setOnItemClickListener(mAvatarListItemListener);
    }

    /**
     * Puts the member count into the format string; call it after every change to mUserList.
     */
    public void refreshTotalUserNum() {
        String members = getResources().getString(R.string.group_all_members);
        members = String.format(members, mUserList.size());

        totalUserList.setText(members);
    }

    /**
     * The title depends on create mode and group type, and the navigation arrow returns the same
     * result as the back button.
     */
    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_mucconfig);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        if (isCreateGroup) {
            setTitle(getResources().getString(R.string.new_group));
        } else if (mJmGroup.type == 1) {
            setTitle(R.string.group_team_detail_msg);
        } else {
            setTitle(R.string.group_group_detail_msg);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultBeforeFinish();
                finish();
            }
        });
    }

    private TextView mGroupName;
    // member attribut
    TextView attribute1;
    TextView attribute2;
    TextView attribute3;
    TextView attribute4;
    int attributeIndex;

    AlertDialogPro.Builder attributeBuilder;

    /**
     * Binds the views that the permission and data setup use later; the create button is bound in
     * setData instead.
     */
    private void initViews() {
        groupName = (TextView) findViewById(R.id.groupName);
        totalUserList = (TextView) findViewById(R.id.total_user_list);
        groupSlogan = (TextView) findViewById(R.id.groupSlogan);
        rlAvatar = findViewById(R.id.rl_avatar);
        groupAvatar = (ImageView) findViewById(R.id.groupAvatar);
        groupNotification = (SwitchCompat) findViewById(R.id.switchNotification);
        groupNature = (TextView) findViewById(R.id.groupNature);
        groupQuit = (Button) findViewById(R.id.buttonQuit);
        llInformation = findViewById(R.id.ll_information);
    }

    /**
     * In create mode the information block is hidden and the create button and its row are shown.
     */
    private void initForType1_createGroup() {
        llInformation.setVisibility(View.GONE);
        creatGroup.setVisibility(View.VISIBLE);
        creatGroup.setOnClickListener(mCreateGroupListener);
        findViewById(R.id.rl_creat_group).setVisibility(View.VISIBLE);
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Request codes for the contact selector; the picture picker uses the literal 6.
     */
    private final static int INTENT_REQ_ADD_MEM = 1;
    private final static int INTENT_REQ_RM_MEM = 2;


    /**
     * Current members go to the selector through the static ObjCache field rather than the intent,
     * as selected entries that cannot be unselected, and the user's own entry is hidden.
     */
    private void onClickAddMember() {

        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);

        intent.putExtra("extra_title", getResources().getString(R.string.group_add_user));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);

        intent.putExtra("extra_allow_rm_initial_selected_data", false);
        intent.putExtra("extra_show_myself_item", false);//不显示自己

        //已选用户
        ArrayList<GlobalContact> initialSelected = GlobalContact.fromJMUsers(mUserList);
        ObjCache.sCachedSelectedContacts = initialSelected;

        intent.putExtra("extra_initial_has_selected_data", true);
        startActivityForResult(intent, INTENT_REQ_ADD_MEM);
    }

    /**
     * The candidates are only the current members, handed over through ObjCache, so the selector
     * offers just those to remove.
     */
    private void onClickRemoveMember() {
        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);

        intent.putExtra("extra_title", getResources().getString(R.string.group_remove_user_list));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_EXT_INPUT);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);

        intent.putExtra("extra_button_text", this.getString(R.string.remove_user));
        intent.putExtra("extra_show_myself_item", false);//不显示自己
        ArrayList<GlobalContact> candidateUser = new ArrayList<>();
        for (JMUser user : mUserList) {
            candidateUser.add(user.toGlobalContact());
        }
        ObjCache.sCachedCandidateContacts = candidateUser;

        startActivityForResult(intent, INTENT_REQ_RM_MEM);
    }

    /**
     * Shows a wait dialog and disables the create button to block repeated submits; onCompleted
     * enables it again. On success it opens the new group's detail screen, posts a type 1 change
     * event and finishes. A null wrap or group leaves the screen open.
     */
    private void reqCreateGroup(Map<String, String> params, String logoPath) {
        JWDialog.showDialog(GroupSettingActivity.this, getResources().getString(R.string.group_create_waiting));
        creatGroup.setClickable(false);
        GroupsReq.create(GroupSettingActivity.this, params, logoPath, new BaseReqCallback<GroupOperateWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);

                if (wrap != null) {
                    JMGroup gro = ((GroupOperateWrap) wrap).jmGroup;
                    if (gro != null) {
                        // Starts a contact sync with a 3000 ms delay so local contacts pick up the
                        // new group.
                        GlobalContactSyncService.startForSync(GroupSettingActivity.this, 3000L);
                        Intent intent = new Intent(GroupSettingActivity.this, GroupDetailActivity3.class);
                        intent.putExtra("app_id", gro.id);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

                        GroupDataChangeEvent event = new GroupDataChangeEvent();
                        event.type = 1;
                        event.mGroup = gro;
                        mBus.post(event);
                        Toast.makeText(getApplicationContext(), R.string.group_create_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return GroupOperateWrap.class;
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                creatGroup.setClickable(true);
                JWDialog.dismissDialog(null);
            }
        });
    }

    /**
     * 创建群或者是创建者，有修改群信息、解散群按钮
     */
    private void initForType1_createGroup_or_iAmCreator() {
        //如果是新建群，不显示退出群
        if (isCreateGroup) {
            groupQuit.setVisibility(View.GONE);


        }
        groupQuit.setText(R.string.group_delete);
        groupQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialogPro.Builder(GroupSettingActivity.this)
                        .setTitle(R.string.group_delete)
                        .setMessage(R.string.group_delete_msg)
                        .setPositiveButton(R.string.chat_delete_item, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(getApplicationContext(), R.string.group_delete_waiting, Toast.LENGTH_SHORT).show();
                                // Sends the delete request, then posts a type 3 change event right
                                // away without waiting for the response; the screen closes only on
                                // success.
                                String url = "/api2/groups/remove?id=" + mJmGroup.id;
                                JWDataHelper.shareDataHelper().getJWData(GroupSettingActivity.this, url, new HttpUtil.HttpUtilListener() {
                                    @Override
                                    public void onSuccessJson(Hashtable<String, Object> data) {
                                        Toast.makeText(getApplicationContext(), R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                                        super.onSuccessJson(data);
                                        backToGroupActivityAndRefresh();
                                    }

                                    @Override
                                    public void onFail() {
                                        Toast.makeText(getApplicationContext(), R.string.group_delete_error, Toast.LENGTH_SHORT).show();
                                        super.onFail();
                                    }
                                });

                                GroupDataChangeEvent event = new GroupDataChangeEvent();
                                event.type = 3;
                                event.mGroup = mJmGroup;
                                mBus.post(event);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        groupName.setOnClickListener(changeNameListener);//修改群名监听
        groupSlogan.setOnClickListener(changeNameListener);//修改群口号监听
        rlAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picture selection uses type 6 and request code 6; the result is handled in
                // onActivityResult case 6.
                Intent intent = new Intent(GroupSettingActivity.this, SelectPicActivity.class);
                intent.putExtra("type", 6);
                startActivityForResult(intent, 6);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        groupNature.setOnClickListener(changeMemberListener);


    }

    /**
     * Marks the result as removed and closes the screen, after a successful delete or leave.
     */
    private void backToGroupActivityAndRefresh() {
        Intent data = new Intent();
        data.putExtra(INTENT_EXTRA_MESSAGE, MESSAGE_REMOVED);
        setResult(RESULT_OK, data);
        finish();
    }


    /**
     * Sends the new name together with the current add_member and privacy. A group without an id,
     * a new one, sends nothing; the caller updates the view and the local name.
     */
    public void changeGroupName(String name) {

        if (mJmGroup == null || TextUtils.isEmpty(mJmGroup.id)) return;

        Map<String, String> params = new HashMap<>();
        params.put("id", mJmGroup.id);
        params.put("name", name);
        params.put("add_member", String.valueOf(mJmGroup.add_member));
        params.put("privacy", mJmGroup.privacy);
        GroupsReq.update(GroupSettingActivity.this, params, null);
    }

    /**
     * Unlike changeGroupName, this also updates the view and the local tagline, even when no
     * request is sent.
     */
    public void changeSlogan(String tagLine) {

        if (mJmGroup != null && !TextUtils.isEmpty(mJmGroup.id)) {

            Map<String, String> params = new HashMap<>();
            params.put("id", mJmGroup.id);
            params.put("tagline", tagLine);
            params.put("add_member", String.valueOf(mJmGroup.add_member));
            params.put("privacy", mJmGroup.privacy);
            GroupsReq.update(GroupSettingActivity.this, params, null);
        }
        groupSlogan.setText(tagLine);
        mJmGroup.tagline = tagLine;
    }

    /**
     * Set when a field is tapped, before its dialog opens; the dialog's OK button reads it to tell
     * a name edit from a slogan edit.
     */
    private boolean isChangeName;

    /**
     * 修改群名,群口号
     */
    private View.OnClickListener changeNameListener = new View.OnClickListener() {
        public void onClick(View v) {
            String string = "";
            String title = "";
            switch (v.getId()) {
                case R.id.groupName:
                    string = mJmGroup.name;
                    title = getResources().getString(R.string.chat_group_name);
                    isChangeName = true;
                    break;
                case R.id.groupSlogan:

                    // If the slogan still shows the default hint, the dialog opens empty instead
                    // of showing the hint as text.
                    string = groupSlogan.getText().toString().trim();
                    String s = getResources().getString(R.string.group_slogan_default);
                    if (string.equals(s)) {
                        string = "";
                    }
                    title = getResources().getString(R.string.group_slogan_change);
                    isChangeName = false;
                    break;
            }

            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(GroupSettingActivity.this);
            builder.setTitle(title);
            LayoutInflater in = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = in.inflate(R.layout.chat_group_configure_name, null);
            final EditText edit = (EditText) view.findViewById(R.id.editTextName);
            edit.setText(string);
            builder.setView(view);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Blank input, or input equal to the placeholder name, is not applied; for a
                    // name it sets the create button's text color to a second fixed value instead.
                    if (edit.getText().toString().trim().length() > 0
                            && !edit.getText().toString().equals(getResources().getString(R.string.chat_group_name_none))) {
                        String str = edit.getText().toString();
                        if (isChangeName) {
                            changeGroupName(str);

                            groupName.setText(str);
                            mJmGroup.name = str;
                            // A valid name sets the create button's text color to the first fixed
                            // value.
                            creatGroup.setTextColor(-1);
                        } else {
                            changeSlogan(str);
                        }
                    } else if (isChangeName)
                        creatGroup.setTextColor(-8585216);
                }
            });
            builder.show();
        }
    };

    /**
     * 修改权限
     */
    private View.OnClickListener changeMemberListener = new View.OnClickListener() {

        @SuppressWarnings("deprecation")
        public void onClick(View v) {
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(GroupSettingActivity.this);
            attributeBuilder = builder;
            builder.setTitle(R.string.group_nature);
            LayoutInflater in = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = in.inflate(R.layout.group_attribute, null);
            builder.setView(view);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, null);
            // The dialog is stored in create before the options are wired, because
            // attributeListener dismisses it.
            create = attributeBuilder.create();
            create.show();
            attribute1 = (TextView) view.findViewById(R.id.attribute1);
            attribute2 = (TextView) view.findViewById(R.id.attribute2);
            attribute3 = (TextView) view.findViewById(R.id.attribute3);
            attribute4 = (TextView) view.findViewById(R.id.attribute4);
            //1,预先把选中标记清除
            attribute1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            attribute2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            attribute3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            attribute4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            //2,设置选中标记
            if (attributeIndex == 1) {
                attribute1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
            } else if (attributeIndex == 2) {
                attribute2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
            } else if (attributeIndex == 3) {
                attribute3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
            } else if (attributeIndex == 4) {
                attribute4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
            }
            attribute1.setOnClickListener(attributeListener);
            attribute2.setOnClickListener(attributeListener);
            attribute3.setOnClickListener(attributeListener);
            attribute4.setOnClickListener(attributeListener);
        }


    };
    /**
     * Option to values: 1 gives public with 2, 2 gives public with 0, 3 gives private with 1, and
     * 4 gives private with 0. The local group and the label change right away, and an update is
     * sent only when the group has an id; a new group sends these values in its create request.
     */
    private View.OnClickListener attributeListener = new View.OnClickListener() {
        public void onClick(View v) {
            int add_member = mJmGroup.add_member;
            String privacy = mJmGroup.privacy;

            switch (v.getId()) {
                case R.id.attribute1:
                    attributeIndex = 1;
                    add_member = 2;
                    privacy = "public";
                    break;
                case R.id.attribute2:
                    attributeIndex = 2;
                    add_member = 0;
                    privacy = "public";
                    break;
                case R.id.attribute3:
                    attributeIndex = 3;
                    add_member = 1;
                    privacy = "private";
                    break;
                case R.id.attribute4:
                    attributeIndex = 4;
                    add_member = 0;
                    privacy = "private";
                    break;
            }

            mJmGroup.privacy = privacy;
            mJmGroup.add_member = add_member;
            create.dismiss();
            groupNature.setText(((TextView) v).getText().toString());


            if (mJmGroup != null && !TextUtils.isEmpty(mJmGroup.id)) {
                Map<String, String> params = new HashMap<>();
                params.put("id", mJmGroup.id);
                params.put("add_member", add_member + "");
                params.put("privacy", privacy);
                GroupsReq.update(GroupSettingActivity.this, params, null);
            }
        }
    };

    /**
     * For other members the quit button leaves the group. join_flag, members_num and a type 2
     * change event are updated right away, before the leave response arrives.
     */
    private void initForTypeNot1_and_notCreator() {
        groupQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reqLeaveGroup();
                mJmGroup.join_flag = 0;
                mJmGroup.members_num--;//修改退群,减减
                GroupDataChangeEvent event = new GroupDataChangeEvent();
                event.type = 2;
                event.mGroup = mJmGroup;
                mBus.post(event);
            }
        });

    }

    /**
     * On success it shows a toast and closes with the removed message; on failure only an error
     * toast is shown.
     */
    private void reqLeaveGroup() {
        RequestCallback<GroupOperateWrap> callback = new BaseReqCallback<GroupOperateWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(getApplicationContext(), R.string.group_quit_success, Toast.LENGTH_SHORT).show();
                backToGroupActivityAndRefresh();
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return GroupOperateWrap.class;
            }
        };
        GroupsReq.leave(GroupSettingActivity.this, mJmGroup.id, callback);
    }

    /**
     * Takes users out of mUserList with List.remove, so matching depends on JMUser's equality. The
     * grid and count update first, and the server is told only for a group that already exists.
     */
    private void removeUser(ArrayList<JMUser> removeList) {
        if (removeList != null) {
            for (JMUser user : removeList) {
                mUserList.remove(user);
            }
        }

        refreshTotalUserNum();
        mMemberAdapter.notifyDataSetChanged();
        if (!isCreateGroup) {
            GroupsReq.rmMember(this, mJmGroup.id, removeList, new BaseReqCallback<BaseWrap>() {
                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);

                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Adds each user to mUserList and builds the id array, for example [\"u1\",\"u2\"]; callers
     * pass a non-empty list. A new group only updates the local list.
     */
    public void addUsers(List<GlobalContact> users) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");

        for (GlobalContact user : users) {

            builder.append("\"" + user.id + "\",");
            mUserList.add(user.getUser());
        }

        refreshTotalUserNum();
        mMemberAdapter.notifyDataSetChanged();

        builder.deleteCharAt(builder.lastIndexOf(","));
        builder.append("]");
        String uids = builder.toString();
        if (!isCreateGroup) {
            GroupsReq.addMember(this, mJmGroup.id, uids, new BaseReqCallback<BaseWrap>() {

                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    Toast.makeText(getApplicationContext(), R.string.group_add_success, Toast.LENGTH_SHORT).show();
                    // After a successful add the local type becomes 0, and GroupActivity is
                    // flagged to reload its data when it resumes.
                    mJmGroup.type = 0;
                    GroupActivity.reloadDadaOnResume = true;
                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                }
            });

        }
    }

    /**
     * Only RESULT_OK results are handled; cancelled selections change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case INTENT_REQ_ADD_MEM:
                    selectUserBackAddMem(intent);
                    break;
                case INTENT_REQ_RM_MEM:
                    selectUserBackRmMem(intent);
                    break;

                // The photo file is decoded for the returned header, and then uploadImage handles
                // the preview and the upload.
                case 6:
                    if (resultCode == RESULT_OK) {
                        final String picPath = intent.getStringExtra("photo_path");
                        mNewHeader = BitmapFactory.decodeFile(picPath);
                        uploadImage(picPath);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The selector returns the chosen contacts under extra_result_list; an empty or missing list
     * adds nothing.
     */
    private void selectUserBackAddMem(Intent data) {
        List<GlobalContact> users = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");

        if (users != null && users.size() != 0 && users.size() > 0) {
            addUsers(users);
        }
    }

    /**
     * Turns the chosen contacts into JMUser objects so removeUser can match them against
     * mUserList.
     */
    private void selectUserBackRmMem(Intent data) {
        List<GlobalContact> users = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
        if (users != null && users.size() != 0) {
            ArrayList<JMUser> removeList = new ArrayList<>();
            for (GlobalContact u : users) {
                removeList.add(u.getUser());
            }
            removeUser(removeList);
        }
    }

    /**
     * 上传群头像
     */
    public void uploadImage(String logoPath) {
        newbit = ImagePickerActivity.bitmap;
        DataEditActivity.saveBitmapToSDCard(newbit, imagepath);
        if (isCreateGroup) {//创建群，
            groupAvatar.setImageBitmap(newbit);
        } else {
            if (!TextUtils.isEmpty(mJmGroup.id)) {
                JWDialog.showDialog(GroupSettingActivity.this, 0, getResources().getString(R.string.group_logo_seting));
                GroupsReq.updateLogo(GroupSettingActivity.this, mJmGroup.id, imagepath, new BaseReqCallback<BaseWrap>() {
                    @Override
                    public void onSuccess(BaseWrap wrap) {
                        super.onSuccess(wrap);
                        Toast.makeText(getApplicationContext(), R.string.group_logo_success, Toast.LENGTH_SHORT).show();
                        groupAvatar.setImageBitmap(newbit);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", mJmGroup.id);
                        params.put("add_member", String.valueOf(mJmGroup.add_member));
                        params.put("privacy", mJmGroup.privacy);
                        GroupsReq.update(GroupSettingActivity.this, params, null);
                    }

                    @Override
                    public void onFailed(String msg) {
                        super.onFailed(msg);
                        Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        JWDialog.dismissDialog(null);
                    }
                });
            }
        }
    }

    /**
     * Created in setData; the item click listener and the member edits call notifyDataSetChanged
     * on it.
     */
    MemberAdapter mMemberAdapter;

    /**
     * Members fill the first positions and placeholder tiles fill the last one or two, according
     * to mPermissions.
     */
    public class MemberAdapter extends ArrayAdapter<JMUser> {
        public MemberAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView and always hides the remove badge before deciding again, so
            // recycled tiles keep no badge from an earlier bind. Type 0 marks a placeholder drawn
            // from its local drawable.
            JMUser user = getItem(position);
            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater in = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = in.inflate(R.layout.chat_group_configure_avatar, null);
            }
            ImageView iv = (ImageView) itemView.findViewById(R.id.avatarImage);
            TextView tv = (TextView) itemView.findViewById(R.id.textviewName);
            ImageView rv = (ImageView) itemView.findViewById(R.id.removeImage);
            rv.setVisibility(View.GONE);
            if (user != null) {
                tv.setText(user.name);
                if (user.getType_enum() == 0) {
                    iv.setImageResource(user.local_drawable);
                } else {
                    if (mRemoveMode && !user.id.equalsIgnoreCase(JWDataHelper.shareDataHelper().getUser().id)) {
                        rv.setVisibility(View.VISIBLE);
                    }

                    JWDataHelper.shareDataHelper().setImageToView(2, user.avatar.avatar_l, iv, R.drawable.default_avatar);
                }
            } else {
                tv.setText("");
                iv.setImageResource(R.drawable.default_avatar);
            }
            return itemView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * For example, with full rights and max_user_num 18: 5 members give 7 tiles, and 17
         * members exceed 16, so the count is capped at 18 with positions 16 and 17 as placeholders
         * and only members 0 to 15 shown.
         */
        @Override
        public int getCount() {
            if (mPermissions == PERMISSIONS_ADD_REMOVE_USER) {
                if (mUserList.size() <= max_user_num - 2)
                    mCount = mUserList.size() + 2;
                else
                    mCount = max_user_num;
            } else if (mPermissions == PERMISSIONS_ADD_USER) {
                if (mUserList.size() <= max_user_num - 1)
                    mCount = mUserList.size() + 1;
                else
                    mCount = max_user_num;
            } else {
                if (mUserList.size() <= max_user_num)
                    mCount = mUserList.size();
                else
                    mCount = max_user_num;
            }
            return mCount;
        }

        /**
         * Builds a fresh placeholder for the add and remove positions, measured from mCount. Any
         * other position returns the member object from mUserList itself, marked as type 1.
         */
        @Override
        public JMUser getItem(int position) {
            JMUser user = new JMUser();
            user.setType_enum(0);
            if (mPermissions == PERMISSIONS_ADD_REMOVE_USER) {
                if (position == (mCount - 2)) {
                    user.setType_enum(0);
                    user.name = getResources().getString(R.string.add_user);
                    user.local_drawable = R.drawable.member_add;
                } else if (position == (mCount - 1)) {
                    user.name = getResources().getString(R.string.remove_user);
                    user.local_drawable = R.drawable.member_remove;
                } else {
                    user = mUserList.get(position);
                    user.setType_enum(1);
                }
            } else if (mPermissions == PERMISSIONS_ADD_USER) {
                if (position == (mCount - 1)) {
                    user.setType_enum(0);
                    user.name = getResources().getString(R.string.add_user);
                    user.local_drawable = R.drawable.member_add;

                } else {
                    user = mUserList.get(position);
                    user.setType_enum(1);
                }

            } else {
                user = mUserList.get(position);
                user.setType_enum(1);
            }
            return user;
        }
    }
}
