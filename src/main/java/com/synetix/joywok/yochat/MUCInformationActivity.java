/*
 * Shows and edits the settings of a group chat: a member avatar grid, a member count, the group
 * name, switches for show-name, notifications and pinning, message search and clear, and quit. The
 * launch extras supply the contact row, the member JID list, the room JID, whether the user owns
 * the group, and an optional linked object. When the linked object is present, the quit button,
 * name editing and the add and remove tiles are left out. Name and membership changes update the
 * local name or list at once while a MUCInformationAsyncEvent is posted on mBus for the group
 * change itself. The contact pickers run through startActivityForResult and receive their data
 * through static ObjCache lists.
 */
package com.synetix.joywok.yochat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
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
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchChatMessage;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.UserListActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMObjChatRoom;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.events.FinishMUCInformationActivityEvent;
import com.synetix.joywok.events.MUCInformationAsyncEvent;
import com.synetix.joywok.events.MUCInformationEvent;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.ObjTypeHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.XUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MUCInformationActivity extends BaseActionBarActivity {

    /**
     * Request code for the remove-member picker; its result is handled by the third branch of
     * onActivityResult.
     */
    private static final int REMOVE_USERS = 10;
    public static final String QUIT_MUC = "QuidMUC";
    /**
     * Result extra key under which the new group name is returned to the caller after a rename.
     */
    public static final String MUC_NAME = "MUCName";

    /**
     * Member JIDs in grid order. Tile position n maps to index n, and adds and removes made here
     * reach the grid and the count only after the adapter is notified and refreshTotalUserNum
     * runs.
     */
    private ArrayList<String> mMemberList;
    private String mCurrentJID;
    protected YoChatContact mContact;
    /**
     * Mirrors the per-room show-name preference and is updated by the switch listener.
     */
    protected boolean mShowUserName = false;
    /**
     * Read from the IsMyGroup extra. When true, the quit button is hidden and the grid ends with
     * both an add and a remove tile. Otherwise quit is shown and only an add tile follows the
     * members.
     */
    private boolean isMyGroup = false;
    /**
     * Linked object of the chat. When it is non-null, the screen becomes a member view without
     * add, remove, rename or quit, plus a row that opens the object.
     */
    private JMObjChatRoom objChatRoom;

    private GridView mAvatarList;
    private TextView totalUserList;
    private MemberAdapter mMemberAdapter;
    /**
     * When set, tapping another member's tile removes that member, and tiles show a remove marker.
     */
    boolean mRemoveMode = false;
    private TextView mGroupName;
    private View mEditGroupName;

    private SwitchCompat mSwitchShowName;
    private SwitchCompat mSwitchNotification;
    private View layoutTop;
    private SwitchCompat mSwitchTop;
    private TextView mSearchMessages;
    private TextView mClearMessages;
    private Button mQuitButton;
    private View mAssociatedObject;
    private TextView mAssociatedObjectValue;


    /**
     * The extras are read before initView, setListener and setData because all three branch on
     * objChatRoom, isMyGroup or the member list. setListener also has to run before the grid asks
     * its adapter for anything, since it computes max_user_num.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_group_configure);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.chat_detail_group));
        // ChatContact may be absent; setListener then loads the contact row by JID to set the
        // switches.
        mContact = (YoChatContact) getIntent().getSerializableExtra("ChatContact");

        // MemberIdsList holds the member JIDs and is changed in place by later adds and removes.
        @SuppressWarnings("unchecked")
        ArrayList<String> temp = (ArrayList<String>) getIntent().getSerializableExtra("MemberIdsList");
        mMemberList = temp;
        mCurrentJID = getIntent().getStringExtra("mCurrentJID");
        isMyGroup = getIntent().getBooleanExtra("IsMyGroup", isMyGroup);
        objChatRoom = (JMObjChatRoom) getIntent().getSerializableExtra("ObjChatRoom");
        this.initView();
        this.setListener();
        this.setData();

    }

    /**
     * Closes this screen only when the event names the same room JID, so info screens for other
     * rooms stay open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(FinishMUCInformationActivityEvent event) {
        if (event.mCurrentJID.equals(this.mCurrentJID)) {
            this.finish();
        }
    }

    /**
     * Redraws the grid when contacts are added to the global store, so getItem looks them up
     * again. Empty batches are ignored, as are events that arrive before the adapter exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent.GlobalContactAddUsers event) {
        if (event != null && event.contacts != null && event.contacts.size() > 0
                && this.mMemberAdapter != null) {
            this.mMemberAdapter.notifyDataSetChanged();
        }
    }

    public void initView() {
        mAvatarList = (GridView) findViewById(R.id.avatarList);
        totalUserList = (TextView) findViewById(R.id.total_user_list);
        mGroupName = (TextView) findViewById(R.id.groupName);
        mEditGroupName = findViewById(R.id.edit_group_name);
        mSwitchShowName = (SwitchCompat) findViewById(R.id.switchShowName);
        mSwitchNotification = (SwitchCompat) findViewById(R.id.switchNotification);

        layoutTop = findViewById(R.id.layout_top);
        mSwitchTop = (SwitchCompat) findViewById(R.id.sw_top);


        mSearchMessages = (TextView) findViewById(R.id.search_chat_message);
        mClearMessages = (TextView) findViewById(R.id.textViewClear);
        mQuitButton = (Button) findViewById(R.id.buttonQuit);
        mAssociatedObject = findViewById(R.id.associated_object);
        mAssociatedObjectValue = (TextView) findViewById(R.id.associated_object_value);

        // With a linked object, quit is hidden and a row naming the object type and the chat name
        // opens that object on tap.
        if(this.objChatRoom != null) {
            mQuitButton.setVisibility(View.GONE);
            mAssociatedObject.setVisibility(View.VISIBLE);

            String associatedName = ObjTypeHelper.getObjName(this, objChatRoom.source_app) + " " + mContact.name;
            mAssociatedObjectValue.setText(associatedName);
            mAssociatedObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ObjTypeHelper.startActivity(MUCInformationActivity.this, objChatRoom.source_app, objChatRoom.oid);
                }
            });
        }
    }

    /**
     * Grid capacity in tiles, computed in setListener as the number of columns times MAX_USER_ROW.
     */
    private int max_user_num;
    /**
     * Tile count last returned by getCount. getItem uses it to place the add and remove tiles, so
     * it depends on getCount having run for the current data, which AdapterView does before it
     * asks for items.
     */
    private int mCount;

    public void setListener() {
        // Columns are 80dp wide, and as many fit as the screen width allows, rounded down.
        // Example: density 2.0 gives 160px per column, so a 1080px screen fits 6 columns, and with
        // 3 rows max_user_num is 18.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = (int) (80 * dm.density);
        int nop = dm.widthPixels / width;
        max_user_num = nop * MAX_USER_ROW;
        mAvatarList.setColumnWidth(width);
        mAvatarList.setNumColumns(nop);
        mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        mAvatarList.setAdapter(mMemberAdapter);

        mAvatarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
                // getItem resolves the tapped tile, and the add and remove tiles are recognised by
                // their fixed ids. Any other position indexes straight into mMemberList, which
                // works because member tiles always come first.
                GlobalContact user = mMemberAdapter.getItem(position);
                if (MemberAdapter.ITEM_ID_ADD.equals(user.id)) {
                    onClickAddMember();
                } else if (MemberAdapter.ITEM_ID_RM.equals(user.id)) {
                    onClickRemoveMember();
                } else {
                    String jid = mMemberList.get(position);
                    // In remove mode, a tap on any member except the current user shows a waiting
                    // dialog, posts REMOVE_USER and drops the JID from the local list at once.
                    if (mRemoveMode) {
                        if (!JWDataHelper.shareDataHelper().getUser().id.equalsIgnoreCase(JWChatTool.getUserFromJID(jid))) {
                            JWDialog.showDialog(MUCInformationActivity.this, 0, getResources().getString(R.string.remove_user));
                            MUCInformationAsyncEvent event = new MUCInformationAsyncEvent();
                            event.mCurrentJID = mCurrentJID;
                            event.type = MUCInformationAsyncEvent.REMOVE_USER;
                            event.removeId = jid;
                            mBus.post(event);
                            mMemberList.remove(jid);
                            refreshTotalUserNum();
                            mMemberAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Outside remove mode, the user id is the part of the JID before the first
                        // '@', so 'u1@host' gives 'u1'. A JID without '@' is used whole.
                        String uid = jid;
                        if (uid.contains("@")) {
                            int index = uid.indexOf("@");
                            uid = uid.substring(0, index);
                        }
                        XUtil.startHomePage(MUCInformationActivity.this, uid);
                    }
                }
                mMemberAdapter.notifyDataSetChanged();
            }
        });

        totalUserList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds the full member list, not just the visible tiles, by looking up every
                // member; members with no contact record are left out.
                ArrayList<JMUser> userList = getMemberUsers();

                Intent intent = new Intent(MUCInformationActivity.this, UserListActivity.class);
                intent.putExtra("UserListType", 2);
                intent.putExtra("JMUserList", userList);
                intent.putExtra("UserListTitle", getResources().getString(R.string.group_all_members_title));
                startActivity(intent);
            }
        });

        // Renaming is offered only for chats without a linked object.
        if (objChatRoom == null) {
            mEditGroupName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(MUCInformationActivity.this);
                    builder.setTitle(R.string.chat_group_name);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.chat_group_configure_name, null);
                    final EditText edit = (EditText) view.findViewById(R.id.editTextName);
                    edit.setText(mContact.name);

                    builder.setView(view);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    final DialogInterface.OnClickListener ll = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Whitespace-only input is ignored and the dialog simply closes.
                            // Otherwise the untrimmed text is sent as the new name and also
                            // returned under MUC_NAME as this activity's result.
                            if (edit.getText().toString().trim().length() > 0) {
                                changeGroupName(edit.getText().toString());
                                Intent i = new Intent();
                                i.putExtra(MUCInformationActivity.MUC_NAME, edit.getText().toString());
                                MUCInformationActivity.this.setResult(RESULT_OK, i);
                            }
                        }
                    };
                    builder.setPositiveButton(R.string.menu_ok, ll);
                    builder.show();
                }
            });
        }

        mClearMessages.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the stored messages of this room JID only.
                JWDBHelper.shareDBHelper().clearMessage(mCurrentJID);
                Toast.makeText(MUCInformationActivity.this, R.string.chat_clear_message, Toast.LENGTH_LONG).show();
            }
        });

        if(objChatRoom == null) {
            // Group owners get no quit button. Other members get one that acts only when NetHelper
            // reports a network connection.
            if (isMyGroup) {
                mQuitButton.setVisibility(View.GONE);
            } else {
                mQuitButton.setVisibility(View.VISIBLE);
                mQuitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Once the check passes, a waiting dialog is shown and QUIT_MUC is posted;
                        // the screen itself is not closed here.
                        if (NetHelper.checkNetwork(getApplicationContext(), true)) {
                            JWDialog.showDialog(MUCInformationActivity.this, 0, getResources().getString(R.string.remove_user));
                            MUCInformationAsyncEvent event = new MUCInformationAsyncEvent();
                            event.mCurrentJID = mCurrentJID;
                            event.type = MUCInformationAsyncEvent.QUIT_MUC;
                            mBus.post(event);

                        }
                    }
                });
            }
        }

        // The show-name flag is stored per room under the JID followed by 'showName' and defaults
        // to true. The switch is set before its listener is attached, so loading the initial value
        // posts no event.
        final String key = this.mCurrentJID + "showName";
        this.mShowUserName = Preferences.getBoolean(key, true);
        this.mSwitchShowName.setChecked(this.mShowUserName);
        this.mSwitchShowName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the preference, updates the field and posts CHANGE_SHOW_NAME for this
                // room.
                Preferences.saveBoolean(key, isChecked);
                mShowUserName = isChecked;
                MUCInformationEvent event = new MUCInformationEvent();
                event.mCurrentJID = mCurrentJID;
                event.type = MUCInformationEvent.CHANGE_SHOW_NAME;
                mBus.post(event);
            }
        });

        mSearchMessages.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MUCInformationActivity.this, SearchChatMessage.class);
                intent.putExtra("BareJID", MUCInformationActivity.this.mCurrentJID);
                // The search returns through onActivityResult with the chosen message id.
                startActivityForResult(intent, MUCActivity.SEARCH_MESSAGE);
            }
        });

        if (mContact != null) {
            try {
                // The switch shows notifications as on when disableNotify is false. Any exception
                // while wiring it is printed, and the rest of setListener still runs.
                this.mSwitchNotification.setChecked(mContact.disableNotify ? false : true);
                this.mSwitchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean on) {
                        // The inverted value is written to the contact row, then posted as a
                        // SWITCH_NOTIFICATION event carrying disableNotify.
                        mContact.disableNotify = !on;
                        JWDBHelper.shareDBHelper().updateContactInfo(mContact, false);

                        MUCInformationEvent event = new MUCInformationEvent();
                        event.mCurrentJID = mCurrentJID;
                        event.type = MUCInformationEvent.SWITCH_NOTIFICATION;
                        event.notification = mContact.disableNotify;
                        mBus.post(event);
                    }
                });
                // The pin state is set before the pin listener below is attached, so loading it
                // does not call joyChatTop.
                mSwitchTop.setChecked(mContact.isTop);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            final YoChatContact cContact = JWDBHelper.shareDBHelper().getContact(mCurrentJID);
            if (cContact != null) {
                // When no contact was passed in, the row is loaded by JID. The switch reads as
                // "notifications on" here too, and a change is only posted as an event, not
                // written to the database.
                this.mSwitchNotification.setChecked(!cContact.disableNotify);
                this.mSwitchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean on) {
                        cContact.disableNotify = !on;
                        MUCInformationEvent event = new MUCInformationEvent();
                        event.mCurrentJID = mCurrentJID;
                        event.type = MUCInformationEvent.SWITCH_NOTIFICATION;
                        event.notification = cContact.disableNotify;
                        mBus.post(event);
                    }
                });

                mSwitchTop.setChecked(cContact.isTop);
            }
        }

        //是否置顶
        mSwitchTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Uses the passed contact when there is one. Otherwise it builds a bare contact
                // that carries only the room JID and empty text fields for joyChatTop to act on.
                YoChatContact contact;
                if (mContact != null) {
                    contact = mContact;
                } else {
                    contact = new YoChatContact();
                    contact.bareJID = mCurrentJID;
                    contact.name = "";
                    contact.avatar = "";
                    contact.messageFromJID = "";
                    contact.messageBody = "";
                }
                JWDBHelper.shareDBHelper().joyChatTop(contact, b);
            }
        });

    }

    /**
     * Number of rows the avatar grid may fill before member tiles are cut off.
     */
    private static final int MAX_USER_ROW = 3;

    /**
     * Opens the multi-select contact picker on the current domain. Existing members are
     * pre-selected and cannot be unselected there.
     */
    private void onClickAddMember() {

        Intent intent = new Intent(MUCInformationActivity.this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", getResources().getString(R.string.group_add_user));

        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_CUR_DOMAIN);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);

        List<JMUser> selectedUser = getMemberUsers();
        if (selectedUser != null && selectedUser.size() > 0) {
            // The pre-selection is handed over through the static ObjCache field, which is set
            // before the picker starts.
            ObjCache.sCachedSelectedContacts = new ArrayList<GlobalContact>(GlobalContact.fromJMUsers(selectedUser));
            intent.putExtra("extra_initial_has_selected_data", true);
            intent.putExtra("extra_allow_rm_initial_selected_data", false);
        }
        startActivityForResult(intent, MUCActivity.ADD_USERS);
    }

    /**
     * Opens the picker over an external candidate list built from the members' contacts, leaving
     * out the current user. If none of them are found locally, nothing opens.
     */
    private void onClickRemoveMember() {
        final Intent intent = new Intent(MUCInformationActivity.this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", getResources().getString(R.string.group_remove_user_list));

        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_EXT_INPUT);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_MUL_IMG);

        ArrayList<String> uidList = new ArrayList<String>();
        String mid = JWDataHelper.shareDataHelper().getUser().id;
        for (String userJid : this.mMemberList) {
            // The current user is left out by matching the JID's user id against the user id, so
            // the selector only offers other members.
            if (!mid.equalsIgnoreCase(JWChatTool.getIdFromJID(userJid))) {
                uidList.add(JWChatTool.getIdFromJID(userJid));
            }
        }

        // Only members already in the local contact store become candidates.
        List<GlobalContact> gcs = GlobalContactDao.getInstance().queryGlobalContactByIds(uidList);
        if(gcs == null || gcs.size() <= 0) {
            return;
        }
        if (gcs != null && gcs.size() > 0) {
            if (gcs.size() > 0) {
                ObjCache.sCachedCandidateContacts = new ArrayList<GlobalContact>(gcs);
                startActivityForResult(intent, REMOVE_USERS);
            }
        }

    }

    /**
     * Removes a member by the user id the picker returns. It converts the id to a JID, posts
     * REMOVE_USER, and drops the JID from the list so the count and the grid update at once. The
     * local removal matches only if getJIDFromUID builds the same string that mMemberList stores.
     */
    public void removeUser(String uid) {
        String jid = JWChatTool.getJIDFromUID(uid);
        MUCInformationAsyncEvent event = new MUCInformationAsyncEvent();
        event.mCurrentJID = mCurrentJID;
        event.type = MUCInformationAsyncEvent.REMOVE_USER;
        event.removeId = jid;
        mBus.post(event);
        mMemberList.remove(jid);
        refreshTotalUserNum();
        mMemberAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the name, or a placeholder hint when there is none. When getObjName returns source_app
     * unchanged, meaning the type has no display name, the drawables on the link row are removed.
     * Then the count is filled in.
     */
    public void setData() {
        if (!StringUtils.isEmpty(mContact.name)) {
            mGroupName.setText(mContact.name);
        } else {
            mGroupName.setHint(R.string.chat_group_name_none);
        }
        if(objChatRoom != null) {
            String objName = ObjTypeHelper.getObjName(this, objChatRoom.source_app);
            if(objName.equals(objChatRoom.source_app)) {
                mAssociatedObjectValue.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        this.refreshTotalUserNum();
    }

    /**
     * Fills the member count into the format string; with no member list, the unformatted string
     * is shown.
     */
    private void refreshTotalUserNum() {
        String format = this.getResources().getString(R.string.group_all_members);
        if (mMemberList != null) {
            format = String.format(format, mMemberList.size());
        }
        totalUserList.setText(format);
    }

    /**
     * Posts CHANGE_NAME and updates the contact name and the label at once, without waiting for
     * any outcome of the event. Empty names are ignored.
     */
    private void changeGroupName(String name) {
        if (!name.isEmpty()) {
            JWDialog.showDialog(MUCInformationActivity.this, 0, getResources().getString(R.string.app_waiting));
            MUCInformationAsyncEvent event = new MUCInformationAsyncEvent();
            event.mCurrentJID = mCurrentJID;
            event.type = MUCInformationAsyncEvent.CHANGE_NAME;
            event.nName = name;
            mBus.post(event);
            mContact.name = name;
            mGroupName.setText(mContact.name);
        }
    }

    /**
     * Posts ADD_USER with the picked contacts converted to JMUser objects, then appends their JIDs
     * to the member list and refreshes the count and the grid.
     */
    private void addUsers(List<GlobalContact> contactList) {
        JWDialog.showDialog(MUCInformationActivity.this, 0, getResources().getString(R.string.add_user));
        MUCInformationAsyncEvent event = new MUCInformationAsyncEvent();
        event.mCurrentJID = mCurrentJID;
        event.type = MUCInformationAsyncEvent.ADD_USER;
        event.users = JMUser.fromGlobalContacts(contactList);
        mBus.post(event);
        ArrayList<String> jidList = new ArrayList<String>();
        for (GlobalContact gl : contactList) {
            String jid = JWChatTool.getJIDFromUID(gl.id);
            jidList.add(jid);
        }
        mMemberList.addAll(jidList);
        refreshTotalUserNum();
        mMemberAdapter.notifyDataSetInvalidated();
    }

    /**
     * queryOrReqUserById is called once per member, so every JID is looked up each time the member
     * list or the add picker opens.
     */
    private ArrayList<JMUser> getMemberUsers() {
        final ArrayList<JMUser> jmUserList = new ArrayList<JMUser>();
        if (mMemberList != null) {
            for (String jid : mMemberList) {
                String uid = JWChatTool.getIdFromJID(jid);
                GlobalContact gc = GlobalContactDao.getInstance().queryOrReqUserById(this, uid);
                if (gc != null) {
                    jmUserList.add(gc.getUser());
                }
            }
        }
        return jmUserList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A search result with search_gid -1 means no message was chosen. Otherwise the message is
        // loaded for its timestamp, SEARCH_MESSAGE is posted with the id and the timestamp, and
        // this screen closes.
        if (requestCode == MUCActivity.SEARCH_MESSAGE && resultCode == RESULT_OK) {
            long gid = data.getLongExtra("search_gid", -1);
            if (gid != -1) {
                YoChatMessage msg = JWDBHelper.shareDBHelper().getMessage(gid);
                MUCInformationEvent event = new MUCInformationEvent();
                event.mCurrentJID = mCurrentJID;
                event.type = MUCInformationEvent.SEARCH_MESSAGE;
                event.searchToGid = gid;
                event.searchToTimestemp = msg.timestamp;
                mBus.post(event);
                finish();
            }
        } else if (requestCode == MUCActivity.ADD_USERS && resultCode == RESULT_OK) {
            // Add and remove results carry the picked contacts under extra_result_list; a missing
            // or empty list does nothing.
            List<GlobalContact> contactList = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
            if (contactList == null || contactList.size() == 0)
                return;
            this.addUsers(contactList);
        } else if (requestCode == REMOVE_USERS && resultCode == RESULT_OK) {
            List<GlobalContact> contactList = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
            if (contactList == null || contactList.size() == 0)
                return;
            // Each picked contact is removed on its own, so one REMOVE_USER event is posted per
            // contact.
            for (GlobalContact gc : contactList) {
                this.removeUser(gc.id);
            }
        }
    }

    /**
     * Adapter with no backing array: getCount and getItem compute the tiles from the outer
     * mMemberList, and getView inflates its own avatar layout rather than the resource passed to
     * the constructor.
     */
    public class MemberAdapter extends ArrayAdapter<GlobalContact> {

        /**
         * Ids of the add and remove tiles that getItem creates; tapped and drawn items are
         * compared against these to tell them apart from members.
         */
        static final String ITEM_ID_ADD = "add_item";
        static final String ITEM_ID_RM = "remove_item";

        public MemberAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new tile view is inflated for each position. A tile with no id, such as the empty
            // contact that getGlobalContact returns for an unknown member, shows no name and the
            // default avatar.
            GlobalContact gpc = this.getItem(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.chat_group_configure_avatar, null);
            ImageView avatar = (ImageView) view.findViewById(R.id.avatarImage);
            TextView name = (TextView) view.findViewById(R.id.textviewName);
            ImageView removeImage = (ImageView) view.findViewById(R.id.removeImage);
            removeImage.setVisibility(View.GONE);
            if(gpc == null || TextUtils.isEmpty(gpc.id)) {
                name.setText("");
                avatar.setImageResource(R.drawable.default_avatar);
            } else {
                name.setText(gpc.name);
                if (ITEM_ID_ADD.equals(gpc.id)) {
                    avatar.setImageResource(R.drawable.member_add);
                } else if (ITEM_ID_RM.equals(gpc.id)) {
                    avatar.setImageResource(R.drawable.member_remove);
                } else {
                    // In remove mode the remove marker appears on every member except the current
                    // user, matching the rule in the tap handler.
                    if (mRemoveMode) {
                        if (!gpc.id.equalsIgnoreCase(JWDataHelper.shareDataHelper().getUser().id)) {
                            removeImage.setVisibility(View.VISIBLE);
                        }
                    }
                    JWDataHelper.shareDataHelper().setImageToView(2,
                            gpc.avatar_l, avatar, R.drawable.default_avatar);
                }
            }
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getCount() {
            // With a linked object, only members are counted. Owners get the members plus the add
            // and remove tiles, and other users get the members plus an add tile; every case is
            // capped at max_user_num. Example with max_user_num 18: an owner with 10 members gets
            // 12 tiles, and with 20 members gets 18 tiles, 16 of them members.
            if (MUCInformationActivity.this.mMemberList == null) {
                return 0;
            }

            if(objChatRoom != null) {
                if (mMemberList.size() <= max_user_num) {
                    mCount = mMemberList.size();
                } else {
                    mCount = max_user_num;
                }
            } else {
                if (MUCInformationActivity.this.isMyGroup) {
                    if (mMemberList.size() <= max_user_num - 2) {
                        mCount = mMemberList.size() + 2;
                    } else {
                        mCount = max_user_num;
                    }
                } else {
                    if (mMemberList.size() <= max_user_num - 1) {
                        mCount = mMemberList.size() + 1;
                    } else {
                        mCount = max_user_num;
                    }
                }
            }
            return MUCInformationActivity.this.mCount;
        }

        @Override
        public GlobalContact getItem(int position) {
            // Maps a position to a tile using mCount. For owners the last two positions are the
            // add and remove tiles, for other users the last position is the add tile, and any
            // other position is the member at the same index. Example: for an owner with mCount
            // 12, position 10 is add and position 11 is remove.
            GlobalContact user = new GlobalContact();
            if (objChatRoom != null) {
                user = getGlobalContact(mMemberList.get(position));
            } else {
                if (MUCInformationActivity.this.isMyGroup) {
                    if (position == MUCInformationActivity.this.mCount - 2) {
                        user.id = ITEM_ID_ADD;
                        user.name = getResources().getString(R.string.add_user);
                    } else if (position == MUCInformationActivity.this.mCount - 1) {
                        user.id = ITEM_ID_RM;
                        user.name = getResources().getString(R.string.remove_user);
                    } else {
                        user = getGlobalContact(mMemberList.get(position));
                    }
                } else {
                    if (position == MUCInformationActivity.this.mCount - 1) {
                        user.id = ITEM_ID_ADD;
                        user.name = getResources().getString(R.string.add_user);
                    } else {
                        user = getGlobalContact(mMemberList.get(position));
                    }
                }
            }
            return user;
        }

        /**
         * Looks a member up by the id part of its JID; an unknown member yields an empty contact,
         * which getView draws as a blank tile.
         */
        private GlobalContact getGlobalContact(String jid) {
            String uid = JWChatTool.getIdFromJID(jid);
            GlobalContact user = GlobalContactDao.getInstance().queryOrReqUserById(MUCInformationActivity.this, uid);
            if(user == null) {
                user = new GlobalContact();
            }
            return user;
        }
    }
}
