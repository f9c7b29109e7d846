/*
 * Runs a group chat screen on top of ChatActivity. The member JID list is first loaded from the
 * local chat-room row, or else from the contact's avatar field, which holds JIDs separated by
 * spaces. The editor and menu items stay hidden until initRoom joins the room on a worker thread.
 * initRoom runs when the XMPP service connects or a member-item event arrives for this room. It
 * reads the room owners as the member list, takes the room name and description from the
 * configuration form, and then shows the editor and menus again. Bus events from the information
 * screen rename the room, leave it, or add or remove members, and each path sends a status message
 * that is saved locally first. Calls that arrive while the screen is paused wait in mOnResumeTasks
 * until onResume.
 */
package com.synetix.joywok.yochat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMObjChatRoom;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.db.GlobalContactSyncHelper;
import com.synetix.joywok.entity.db.ChatRoom;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.enums.XmppEventType;
import com.synetix.joywok.events.FinishMUCInformationActivityEvent;
import com.synetix.joywok.events.MUCAitEvent;
import com.synetix.joywok.events.MUCInformationAsyncEvent;
import com.synetix.joywok.events.MUCInformationEvent;
import com.synetix.joywok.events.MUCPresenceEvent;
import com.synetix.joywok.events.OpenActivityEvent;
import com.synetix.joywok.events.XmppEvent;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.ChatRoomHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.synetix.joywok.xmpp.exts.StatusExtension;
import com.synetix.joywok.xmpp.exts.jwjson.JwJsonBuilder;
import com.synetix.joywok.yochat.media.MUCVideoActivity;
import com.synetix.joywok.yochat.media.MediaChatState;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

public class MUCActivity extends ChatActivity {

    /**
     * Result-intent key that removeSelf sets to true after the current user leaves the room.
     */
    public static final String QUIT_MUC = "QuidMUC";
    public static final String IS_MY_GROUP = "IsMyGroup";

    /**
     * Extra keys that showConfigure uses to hand this room's state to MUCInformationActivity;
     * onActivityResult reads MUC_NAME back.
     */
    public static final String OBJ_CHAT_ROOM = "ObjChatRoom";
    public static final String MEMBER_IDS_LIST = "MemberIdsList";
    public static final String CURRENT_JID = "mCurrentJID";
    public static final String CHAT_CONTACT = "ChatContact";
    public static final String MUC_NAME = "MUCName";
    /**
     * onCreate reads this extra; the value 11 makes checkOpenAction start a video invite on the
     * first resume.
     */
    public static final String EXTRA_OPEN_ACTION = "open_action";
    public static final int OPEN_ACTION_VIDEO_MUC = 11;

    /**
     * Request code for the information screen, matched in onActivityResult next to
     * INTENT_REQ_CODE_SELECT_MEMBER.
     */
    public static final int MUC_INFORMATION = 2;
    public static final int ADD_USERS = 71;
    public static final int SEARCH_MESSAGE = 50;

    /**
     * Set by initRoom. The rename, remove and add paths call it directly, so they depend on
     * initRoom having found the room.
     */
    private MultiUserChat mRoom;
    /**
     * Member JIDs. initRoom swaps in a whole new list, while addUsers and removeUser change this
     * list in place.
     */
    private ArrayList<String> mMemberList;
    /**
     * Configuration form fetched in initRoom; changeGroupName builds its answer form from it.
     */
    private Form mForm;
    private MenuItem menuItemCallPhone, menuItemPerson;
    /**
     * When true, memberListToContact keeps mContact.name instead of spelling a name from the
     * members.
     */
    private boolean hasGroupName = false;
    /**
     * Decided from the room description in initRoom; while true, removeSelf does nothing.
     */
    private boolean isMyGroup = false;
    /**
     * Parsed from a JSON room description and kept only when source_app is non-empty;
     * showConfigure passes it on when present.
     */
    private JMObjChatRoom objChatRoom;
    /**
     * Set in onDestroy so the join thread skips posting UI work to a finished screen.
     */
    private boolean isDestroy = false;
    private int mOpenAction = 0;

    /**
     * Created when the activity is constructed on the main thread, so its posts and delayed
     * retries run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * initRoom calls that arrive while paused wait here; onResume posts them and clears the list,
     * and onDestroy drops any left over.
     */
    private List<Runnable> mOnResumeTasks = new ArrayList<Runnable>();
    private boolean isResumed = false;
    /**
     * Set only by the removed-from-room presence event; it stops menu inflation and read marking.
     */
    private boolean hasBeenRemovedFromMUC = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag already holds while the base class sets itself up.
        isGroupChat = true;
        super.onCreate(savedInstanceState);
        try {
            Dao<ChatRoom, String> roomDao = DbHelper.getInstance().getGroupChatDao();
            ChatRoom room = roomDao.queryForId(mCurrentJID); //mCurrentJID may contain @conference
            if (room != null) {
                List<String> memberJids = room.getMemberJids();
                // Reuses the row's list object directly, so a member list stored earlier is shown
                // before the room is joined.
                mMemberList = (ArrayList) memberJids;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // 如果查询不出来
        if (mMemberList == null && !StringUtils.isEmpty(mContact.avatar)) {
            String memberList = mContact.avatar; //temp use avatar field as memberList
            mMemberList = new ArrayList<String>(Arrays.asList(memberList.split(" ")));
        }
        // The title is drawn with the stored contact name before the next line replaces that name
        // with mDefaultName.
        refreshTitle();
        hasGroupName = true;
        mContact.name = mDefaultName;
        mShowUserName = true;
        mXmppBindHelper.setConnectListener(mServiceConnectListener);
        mChatEditor.addOnInputCharListener(mInputCharListener);
        mChatEditor.setIsMUC();
        // Asks the sync helper to check the members' user ids and request those that are missing.
        checkMemberInDb();
        mOpenAction = getIntent().getIntExtra(EXTRA_OPEN_ACTION, 0);
        // Hides the editor and menu items until initRoom succeeds and calls doOnIncludeFromMUC.
        doOnRemoveFromMUC();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Queued tasks are posted rather than run inline, so each one starts after onResume has
        // returned.
        if (mOnResumeTasks.size() > 0) {
            for (Runnable task : mOnResumeTasks) {
                mHandler.post(task);
            }
        }
        mOnResumeTasks.clear();
        checkOpenAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * mOpenAction is reset first, so only the first resume acts on it. Nothing starts while
     * another media chat is running. The invite lists only members found in the local contact
     * table.
     */
    private void checkOpenAction() {
        if (mOpenAction == OPEN_ACTION_VIDEO_MUC) {
            mOpenAction = 0;

            if (!MediaChatState.inChating()) {

                ArrayList<String> candidateUser = new ArrayList<>();
                if (mMemberList != null) {
                    for (String userJid : mMemberList) {
                        candidateUser.add(JWChatTool.getIdFromJID(userJid));
                    }
                }
                ArrayList<GlobalContact> members = new ArrayList<>(GlobalContactDao.getInstance().queryGlobalContactByIds(candidateUser));

                Intent intent = new Intent(this, MUCVideoActivity.class);
                intent.putExtra("extra_group_jid", mCurrentJID);
                intent.putExtra("extra_member_join_mode", MUCVideoActivity.MEMBER_JOIN_MODE_INVITE);
                intent.putExtra("extra_group_members", members);
                GlobalContact mUser = GlobalContact.getContact(JWDataHelper.shareDataHelper().getUser());
                intent.putExtra("extra_inviter", mUser);
                startActivity(intent);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(OpenActivityEvent.OpenReceiptDetailActivity event) {
        Intent intent = new Intent(this, ReceiptDetailActivity.class);
        intent.putExtra("MessageID", event.yoChatMessage.stanzaId);

        //要过滤本人
        ArrayList<String> candidateUser = new ArrayList<>();
        if (mMemberList != null) {
            for (String userJid : mMemberList) {
                candidateUser.add(JWChatTool.getIdFromJID(userJid));
            }
        }
        List<GlobalContact> contactsInDb = GlobalContactDao.getInstance().queryGlobalContactByIds(candidateUser);
        ArrayList<JMUser> users = new ArrayList<>();
        for (GlobalContact contact : contactsInDb) {
            users.add(contact.getUser());
        }
        // Drops the current user from the list by equals, so at most one matching entry is
        // removed.
        users.remove(JWDataHelper.shareDataHelper().getUser());
        intent.putExtra("GroupUsers", users);
        startActivity(intent);
    }

    /**
     * Does nothing when the member list is null or empty.
     */
    private void checkMemberInDb() {
        if (mMemberList != null && mMemberList.size() > 0) {
            ArrayList<String> memUids = new ArrayList<String>();
            for (String userJid : mMemberList) {
                memUids.add(JWChatTool.getIdFromJID(userJid));
            }
            GlobalContactSyncHelper.checkAndReqUsers(this, memUids);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMUCPresenceEvent(MUCPresenceEvent event) {
        String mId = JWDataHelper.shareDataHelper().getUser().id;
        // Both the room and the user are reduced with getIdFromJID before comparing, so only the
        // room and user ids have to match.
        if (event.type == XmppEventType.removed_from_room
                && JWChatTool.getIdFromJID(mCurrentJID).equals(JWChatTool.getIdFromJID(event.roomJid))
                && JWChatTool.getIdFromJID(mId).equals(JWChatTool.getIdFromJID(event.userJid))) {
            // Set before the UI is hidden, so a later onCreateOptionsMenu skips inflation and
            // haveRead stops marking messages.
            hasBeenRemovedFromMUC = true;
            doOnRemoveFromMUC();
        }
    }

    /**
     * Runs from onCreate, from the presence event and from a failed join. The menu items may still
     * be null before onCreateOptionsMenu, hence the checks.
     */
    private void doOnRemoveFromMUC() {
        //删除群聊的时候，要强制隐藏 输入、语音 栏
        if (mChatEditor != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(mChatEditor).commit();
        }

        if (menuItemCallPhone != null) {
            menuItemCallPhone.setVisible(false);
        }
        if (menuItemPerson != null) {
            menuItemPerson.setVisible(false);
        }
    }

    /**
     * Reverses doOnRemoveFromMUC after a successful join: addBottomFragment puts the editor back
     * and the menu items become visible.
     */
    private void doOnIncludeFromMUC() {
        addBottomFragment();
        if (menuItemCallPhone != null) {
            menuItemCallPhone.setVisible(true);
        }
        if (menuItemPerson != null) {
            menuItemPerson.setVisible(true);
        }
    }


    /**
     * Opens a single-choice contact picker for mentions. The candidates travel through the static
     * ObjCache rather than the intent, and the picker opens only if at least one member is found
     * locally.
     */
    private void doInputAt() {
        if (mMemberList == null || mMemberList.size() == 0) {
            return;
        }
        Intent intent = new Intent(this, GlobalContactSelectorActivity.class);
        intent.putExtra("extra_title", getResources().getString(R.string.select_contacts_aite));
        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_EXT_INPUT);
        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE); //单选

        ArrayList<String> candidateUser = new ArrayList<>();
        for (String userJid : mMemberList) {
            candidateUser.add(JWChatTool.getIdFromJID(userJid));
        }
        List<GlobalContact> contactsInDb = GlobalContactDao.getInstance().queryGlobalContactByIds(candidateUser);
        if (contactsInDb != null && contactsInDb.size() > 0) {
            ObjCache.sCachedCandidateContacts = new ArrayList<>(contactsInDb);
            startActivityForResult(intent, INTENT_REQ_CODE_SELECT_MEMBER);
        }
    }

    private void doOnAtMemberBack(Intent data) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        List<GlobalContact> users = (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
        if (users == null || users.size() == 0) {
            return;
        }

        GlobalContact user = users.get(0);
        EditText editText = getInputEditText();
        if (editText != null) {
            String str = editText.getText().toString();
            int Position = editText.getSelectionStart();
            String s = str.substring(0, Position);
            s = s + user.name + " ";
            int p = s.length();
            s += str.substring(Position);

            editText.setText(s);
            editText.setSelection(p);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(MUCAitEvent event) {
        if (event.contact != null) {
            longClickAtContact(event.contact);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXmppEvent(XmppEvent.ReceivedMUCUserItemEvent event) {
        if (mCurrentJID != null && event.mucUser != null) {
            if (mCurrentJID.startsWith(event.groupId)) {
                if (isResumed) {
                    initRoom();
                } else {
                    mOnResumeTasks.add(new Runnable() {
                        @Override
                        public void run() {
                            initRoom();
                        }
                    });
                }
            }
        }
    }

    /**
     * Like doOnAtMemberBack, but adds the "@" itself. For example, "hello" with the cursor at 5
     * and Bob becomes "hello@Bob " with the cursor at 10.
     */
    private void longClickAtContact(GlobalContact user) {
        EditText editText = getInputEditText();
        if (editText != null) {
            String str = editText.getText().toString();
            int Position = editText.getSelectionStart();
            String s = str.substring(0, Position);
            s = s + "@" + user.name + " ";
            int p = s.length();
            s += str.substring(Position);

            editText.setText(s);
            editText.setSelection(p);
        }
    }

    /**
     * With more than one member the title is "name(count)", such as "Team(3)", or the formatted
     * default with the count when there is no name. groupNum and the adapter are updated only in
     * that branch. With zero or one member a generic title shows and groupNum keeps its old value.
     */
    public void refreshTitle() {
        if (mMemberList != null && mMemberList.size() > 1) {
            if (mContact == null || StringUtils.isEmpty(mContact.name)) {
                String s = getResources().getString(R.string.chat_group_chat_title);
                s = String.format(s, mMemberList.size());
                setTitle(s);
            } else {
                String s = mContact.name + "(" + mMemberList.size() + ")";
                setTitle(s);
            }

            groupNum = mMemberList.size();
            mAdapter.notifyDataSetChanged();

        } else {
            setTitle(R.string.chat_group_chat);
        }
    }

    @Override
    protected int getChatNum() {
        return groupNum;
    }

    /**
     * 接收到详情界面修改了群名称、删除了群聊之后，发送的消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(MUCInformationEvent event) {
        // Events for other rooms are ignored. The show-name setting is read from the preference
        // key mCurrentJID + "showName", which defaults to true.
        if (event.mCurrentJID.equals(mCurrentJID)) {
            if (event.type == MUCInformationEvent.CHANGE_SHOW_NAME) {
                //重新获取设置数据
                String key = mCurrentJID + "showName";
                mShowUserName = Preferences.getBoolean(key, true);
                //刷新界面
                mAdapter.notifyDataSetChanged();

            } else if (event.type == MUCInformationEvent.SEARCH_MESSAGE) {
                long gid = event.searchToGid;
                // A gid of -1 means there is no target. A message already in the adapter is jumped
                // to after the adapter is set again; otherwise history loads from the timestamp
                // when it is positive.
                if (gid != -1) {
                    //查找
                    int index = findIndexWithGid(gid);
                    if (index >= 0) {
                        mChatList.setAdapter(mAdapter);
                        //跳转到该消息
                        mChatList.setSelection(index);
                    } else {
                        if (event.searchToTimestemp > 0) {
                            loadMsgsFromTimestemp(event.searchToTimestemp);
                        }
                    }
                }

            } else if (event.type == MUCInformationEvent.SWITCH_NOTIFICATION) {
                // Only the in-memory contact is changed here.
                mContact.disableNotify = event.notification;
            }
        }
    }

    /**
     * 根据时间加载聊天记录
     */
    private void loadMsgsFromTimestemp(long timestemp) {
        // Hands the timestamp to the base class's asynchronous loader.
        asyncLoadDatas(timestemp);
    }

    /**
     * 定位到此消息
     */
    private int findIndexWithGid(long gid) {
        // Linear scan over the adapter that returns the first matching position, or -1.
        int index = -1;
        int size = mAdapter.getCount();
        for (int i = 0; i < size; i++) {
            YoChatMessage msg = mAdapter.getItem(i);
            if (msg.geneId == gid) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Delivered on a background thread, so the room calls in these handlers stay off the UI
     * thread. Their UI work is posted through runOnUiThread or dialog dismissal.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserEvent(MUCInformationAsyncEvent event) {
        if (event.mCurrentJID.equals(mCurrentJID)) {
            if (event.type == MUCInformationAsyncEvent.CHANGE_NAME) {
                //改变群名称
                changeGroupName(event.nName);
            } else if (event.type == MUCInformationAsyncEvent.QUIT_MUC) {
                //退群
                removeSelf();
            } else if (event.type == MUCInformationAsyncEvent.REMOVE_USER) {
                //从群聊中删除
                removeUser(event.removeId, false);
                //需要更新本地数据库中对应此群成员 更新
                onChatRoomMembersChanged();
                // Called after the row's cached name and members were cleared, so the updated
                // member list is what gets stored.
                ChatRoomHelper.mInstance.updateChatRoomPeople(mCurrentJID, mMemberList);
            } else if (event.type == MUCInformationAsyncEvent.ADD_USER) {
                //添加成员
                addUsers(event.users);
                //需要更新本地数据库中对应此群成员 更新
                onChatRoomMembersChanged();
                ChatRoomHelper.mInstance.updateChatRoomPeople(mCurrentJID, mMemberList);
            }
        }
    }

    /**
     * Clears the cached name and member fields of the stored row. The callers then pass the new
     * list to ChatRoomHelper.
     */
    private void onChatRoomMembersChanged() {
        // The row is keyed by the full room JID.
        try {
            Dao<ChatRoom, String> roomDao = DbHelper.getInstance().getGroupChatDao();
            ChatRoom room = roomDao.queryForId(mCurrentJID);
            if (room != null) {
                room.name = null;
                room.members = null;
                roomDao.update(room);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    private void initRoom() {
        // This attempt counter is never reset. Retries happen only while it is at most 3 after
        // incrementing, so calls 1 to 3 can each schedule one more try, 1.5 s apart, and call 4
        // stops.
        getRoomNum++;
        //初始化聊天室
        mRoom = getXmppBindHelper().getMultiUserChat(mCurrentJID);
        if (mRoom == null) {
            Lg.e("the mRoom is null, maybe xmpp is not prepared !");
            //尝试继续重试
            if (!isFinishing() && getRoomNum <= 3) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initRoom();
                    }
                }, 1500L);
            }

        } else {
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        // Joins with the user id as nickname; the calls that follow need the
                        // network, hence the worker thread.
                        mRoom.join(Resourcepart.from(JWDataHelper.shareDataHelper().getUser().id));
                        //聊天室的用户
                        List<Affiliate> userList = mRoom.getOwners();

                        // A new list is filled here and then replaces the field in one
                        // assignment, so readers never see it half-filled.
                        ArrayList<String> members = new ArrayList<String>();
                        for (Affiliate af : userList) {
                            members.add(af.getJid().toString());
                        }
                        // Assigned only after the loop, so a failed join or owner query leaves the
                        // earlier list in place.
                        mMemberList = members;
                        //更新群聊信息
                        ChatRoomHelper.mInstance.updateChatRoomPeople(mCurrentJID, mMemberList);
                        //更改标题
                        mForm = mRoom.getConfigurationForm();
                        FormField field = mForm.getField("muc#roomconfig_roomname");
                        List<String> values = field.getValues();
                        // The name stays empty when the form field has no value. Setting
                        // hasGroupName keeps memberListToContact from overwriting it.
                        String name = "";
                        if (values.size() > 0) {
                            name = values.get(0);
                        }
                        hasGroupName = true;
                        mContact.name = name;
                        // Posts to the UI only while the screen is alive; the title and editor
                        // change there.
                        if (!isDestroy)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshTitle();
                                    doOnIncludeFromMUC();
                                }
                            });
                        // Stores the new list in mContact.avatar from this worker thread.
                        memberListToContact();
                        JMUser mUser = JWDataHelper.shareDataHelper().getUser();
                        values = mForm.getField("muc#roomconfig_roomdesc").getValues();
                        // A description equal to the user id marks the group as the user's own. A
                        // description starting with "{" is parsed as JSON, and ownership comes
                        // from creator_id. objChatRoom is dropped when source_app is empty, but
                        // isMyGroup keeps the parsed result.
                        if (values.size() > 0) {
                            String str = values.get(0);
                            if (str.equals(mUser.id)) {
                                isMyGroup = true;
                            } else if (str.startsWith("{")) {
                                objChatRoom = new Gson().fromJson(str, JMObjChatRoom.class);
                                isMyGroup = mUser.id.equals(objChatRoom.creator_id);

                                if (StringUtils.isEmpty(objChatRoom.source_app)) {
                                    objChatRoom = null;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure here, including a refused join, hides the editor and menus.
                        // Fields set before the failure keep their new values.
                        e.printStackTrace();
                        //远程被踢出用户后会走这里
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doOnRemoveFromMUC();
                            }
                        });

                    }
                    // Marked as initialised even after a failure. If the member menu was tapped
                    // while waiting, message 10 makes the main-thread handler close the wait
                    // dialog and open the details.
                    isInitRoom = true;
                    if (isOpenConfig) {
                        isOpenConfig = false;
                        handler.sendEmptyMessage(10);
                    }
                }
            };
            t.start();
        }

    }

    @Override
    public void onDestroy() {
        // Checked by the join thread before it posts UI work.
        isDestroy = true;

        // Writes the name and the avatar-held member list back to the stored contact; onCreate can
        // fall back on that list next time.
        YoChatContact contact = JWDBHelper.shareDBHelper().getContact(mContact.bareJID);
        if (contact != null) {
            contact.avatar = mContact.avatar;
            contact.name = mContact.name;
            JWDBHelper.shareDBHelper().updateContactInfo(contact, false);
        }
        if (mChatEditor != null) {
            mChatEditor.removeOnInputCharListener(mInputCharListener);
        }

        mOnResumeTasks.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        if (!hasBeenRemovedFromMUC) {
            getMenuInflater().inflate(R.menu.chat_muc, menu);
        }
        menuItemCallPhone = menu.findItem(R.id.action_callphone);
        menuItemPerson = menu.findItem(R.id.action_person);
        if (menuItemCallPhone != null) {
            menuItemCallPhone.setVisible(false);
        }
        if (menuItemPerson != null) {
            menuItemPerson.setVisible(false);
        }

        return true;
    }

    @Override
    protected void haveRead(YoChatMessage message) {
        // No read marking once the user has been removed from the room.
        if (!hasBeenRemovedFromMUC) {
            super.haveRead(message);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_callphone: {

                // Asks for confirmation before starting a group voice call.
                new AlertDialogPro.Builder(this)
                        .setMessage(R.string.group_voice_start)
                        .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startGroupVoiceChat();
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), null).show();

                break;
            }

            case android.R.id.home:
                finish();
                break;

            case R.id.action_person:
                // Before the room is initialised, a wait dialog shows and isOpenConfig defers the
                // details screen to the join thread's message.
                if (isInitRoom) {
                    showConfigure();
                } else {
                    isOpenConfig = true;
                    JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * isInitRoom and isOpenConfig are shared between the UI thread and the join thread. getRoomNum
     * counts initRoom calls, and groupNum holds the member count that refreshTitle last saw.
     */
    private boolean isInitRoom = false;
    private boolean isOpenConfig = false;
    private int getRoomNum = 0;
    private int groupNum;

    /**
     * 产生一个Handler对象
     */
    Handler handler = new Handler() {
        /**
         * 子类必须重写此函数，接受数据
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10) {
                JWDialog.dismissDialog(null);
                showConfigure();

            }
        }
    };

    @Override
    protected void onClickVoiceAction() {
        startGroupVoiceChat();
    }

    @Override
    protected void onClickVideoAction() {
        startGroupVedioChat();
    }

    /**
     * If a media chat is running, this only reopens the call that belongs to this room; a call for
     * another room makes it return. This path uses proactive join mode, while checkOpenAction uses
     * invite mode.
     */
    private void startGroupVedioChat() {
        if (MediaChatState.inChating()) {
            if (MUCVideoActivity.getGroupJid() == null || !MUCVideoActivity.getGroupJid().equals(mCurrentJID)) {
                return;
            }
        }
        Intent intent = new Intent(this, MUCVideoActivity.class);
        intent.putExtra("extra_group_jid", mCurrentJID);
        intent.putExtra("extra_member_join_mode", MUCVideoActivity.MEMBER_JOIN_MODE_PROACTIVE);

        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Same running-call rule as the video path. The full room JID is used as the voice room name.
     */
    private void startGroupVoiceChat() {
        if (MediaChatState.inChating()) {
            if (VoiceGroupChatActivity.getGroupJid() == null || !VoiceGroupChatActivity.getGroupJid().equals(mCurrentJID)) {
                return;
            }
        }
        Intent intent = new Intent(getApplicationContext(), VoiceGroupChatActivity.class);
        intent.putExtra("org.appspot.apprtc.ROOMNAME", mCurrentJID);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The owner flag and the parsed room object let the details screen adjust to this room; the
     * room object is passed only when it was kept.
     */
    private void showConfigure() {
        Intent intent = new Intent(this, MUCInformationActivity.class);
        intent.putExtra(CHAT_CONTACT, mContact);
        intent.putExtra(MEMBER_IDS_LIST, mMemberList);
        intent.putExtra(CURRENT_JID, mCurrentJID);
        intent.putExtra(IS_MY_GROUP, isMyGroup);
        if (objChatRoom != null) {
            intent.putExtra(OBJ_CHAT_ROOM, objChatRoom);
        }
        startActivityForResult(intent, MUC_INFORMATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A member-selection result inserts a mention. A details result with a new name sets the
        // title as "name(count)".
        if (resultCode == RESULT_OK && requestCode == INTENT_REQ_CODE_SELECT_MEMBER) {
            doOnAtMemberBack(data);

        } else if (resultCode == RESULT_OK && requestCode == MUC_INFORMATION) {
            String s = data.getStringExtra(MUC_NAME);
            if (!StringUtils.isEmpty(s)) {
                s = s + "(" + mMemberList.size() + ")";
                setTitle(s);
            }
        }
    }

    /**
     * Runs on the async bus thread. The answer form carries the new room name and is sent to the
     * room. A rename status message is then saved locally before it is sent. The wait dialog
     * closes whether or not this succeeds.
     */
    private void changeGroupName(final String name) {
        try {
            JMUser self = JWDataHelper.shareDataHelper().getUser();
            Form form = mForm.createAnswerForm();
            FormField field = form.getField("muc#roomconfig_roomname");
            field.addValue(name);
            mRoom.sendConfigurationForm(form);

            //修改联系人、聊天人名称
            mContact.name = name;

            org.jivesoftware.smack.packet.Message message = mRoom.createMessage();

            StatusExtension set = new StatusExtension(XmppStatusCode.CODE_MUC_RENAME, name);

            message.setBody(String.format(getResources().getString(R.string.chat_group_chat_rename), self.name, name));
            message.addExtension(set);
            //先保存到自己的数据库
            saveOutgoingMessageToDb(0, message);
            mRoom.sendMessage(message);
            hasGroupName = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        JWDialog.dismissDialog(null);
    }

    @Override
    public boolean checkIfNeedReqReceipt() {
        return mChatEditor.isReceipt;
    }

    /**
     * Does nothing when the group is the user's own. Otherwise the user leaves and the result
     * carries QUIT_MUC.
     */
    private void removeSelf() {
        if (!isMyGroup) {
            removeUser(JWChatTool.getJIDFromUID(JWDataHelper.shareDataHelper().getUser().id), true);
            Intent data = new Intent();
            data.putExtra(QUIT_MUC, true);
            setResult(RESULT_OK, data);
        }
    }

    /**
     * For the current user, it sends a quit message with JSON sender details and deletes the
     * room's roster entry. For another member, it sends a remove message naming them, with an
     * empty name if the contact is unknown. It then saves, sends and revokes membership in that
     * order.
     */
    private void removeUser(final String jid, final boolean self) {
        JMUser self2 = JWDataHelper.shareDataHelper().getUser();

        org.jivesoftware.smack.packet.Message message = mRoom.createMessage();

        StatusExtension set = null;
        if (self) {
            GlobalContact sender = GlobalContact.getContact(self2);
            JSONObject json = JwJsonBuilder.buildMUCQuite(sender);
            set = new StatusExtension(XmppStatusCode.CODE_MUC_QUIT, json);
            message.setBody(String.format(getResources().getString(R.string.chat_group_chat_quit), self2.name));
            //移除群聊联系人信息
            try {
                Roster roster = getXmppBindHelper().getRoster();
                EntityBareJid eJid = JidCreate.entityBareFrom(mCurrentJID);
                RosterEntry entry = roster.getEntry(eJid);
                if (entry != null) {
                    roster.removeEntry(entry);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            String uid = JWChatTool.getIdFromJID(jid);
            GlobalContact contact = GlobalContactDao.getInstance().queryOrReqUserById(this, uid);
            set = new StatusExtension(XmppStatusCode.CODE_MUC_REMOVE, jid);
            message.setBody(String.format(getResources().getString(R.string.chat_group_chat_remove), self2.name, contact != null ? contact.name : ""));
        }
        boolean removed = false;
        try {
            message.addExtension(set);
            saveOutgoingMessageToDb(0, message);
            mRoom.sendMessage(message);
            mRoom.revokeMembership(JidCreate.from(jid));
            // Set only after revokeMembership succeeds. On any failure the member list stays
            // unchanged and the title refresh path is taken.
            removed = true;
            // Removes by string equality, so jid must be in the same form as the stored entries.
            mMemberList.remove(jid);
            memberListToContact();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Deletes the local contact for this room and finishes the screen.
        Runnable clearGroup = new Runnable() {
            @Override
            public void run() {
                JWDBHelper.shareDBHelper().deleteContact(mCurrentJID);
                finish();
            }
        };
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                refreshTitle();
            }
        };
        // A successful leave closes the information screen through the bus. The dialog dismissal
        // then deletes the local contact and finishes this screen.
        if (self && removed) {
            FinishMUCInformationActivityEvent event = new FinishMUCInformationActivityEvent();
            event.mCurrentJID = mCurrentJID;
            mBus.post(event);
            //需要从聊天页面finish掉
            JWDialog.dismissDialog(clearGroup);
        } else {
            JWDialog.dismissDialog(refresh);
        }
    }

    /**
     * Builds a space-separated JID list for the invite extension and a "、"-joined name list for
     * the message body. For example, Ann and Bob give "jidA jidB" and "Ann、Bob".
     */
    public void addUsers(ArrayList<JMUser> users) {
        try {
            String jidList = "";
            String nameList = "";
            ArrayList<String> jids = new ArrayList<>();
            for (JMUser user : users) {
                String jid = JWChatTool.getJIDFromUID(user.id);
                if (jidList.equalsIgnoreCase("")) {
                    jidList = jid;
                    nameList = user.name;
                } else {
                    nameList += "、" + user.name;
                    jidList += " " + jid;
                }
                jids.add(jid);
            }
            ArrayList<EntityBareJid> entityJids = new ArrayList<>();
            for (String jid : jids) {
                entityJids.add(JidCreate.entityBareFrom(jid));
            }

            //设置用户权限
            mRoom.grantOwnership(entityJids);
            for (EntityBareJid entity : entityJids) {
                mRoom.invite(entity, null);
            }

            org.jivesoftware.smack.packet.Message message = mRoom.createMessage();

            StatusExtension set = new StatusExtension(XmppStatusCode.CODE_MUC_INVITE, jidList);

            message.setBody(String.format(getResources().getString(R.string.chat_group_chat_add), JWDataHelper.shareDataHelper().getUser().name, nameList));
            message.addExtension(set);
            saveOutgoingMessageToDb(0, message);
            mRoom.sendMessage(message);

            // Appended without a duplicate check, so re-adding a member counts them twice until
            // the next join.
            mMemberList.addAll(jids);
            memberListToContact();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTitle();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        JWDialog.dismissDialog(null);
    }


    /**
     * Joins the members with spaces into mContact.avatar, for example [a,b,c] into "a b c". The
     * spelled name and roster rename apply only when the group has no name.
     */
    private void memberListToContact() {
        String memberList = "";
        String name = JWChatTool.spellGroupChatName(this, mMemberList);
        for (String jid : mMemberList) {
            if (memberList.equalsIgnoreCase("")) {
                memberList = jid;
            } else {
                memberList += " " + jid;
            }
        }
        mContact.avatar = memberList; //temp use avatar field as memberList
        if (!hasGroupName) {
            mContact.name = name;
            Roster roster = getXmppBindHelper().getRoster();
            RosterEntry entry = null;
            try {
                entry = roster.getEntry(JidCreate.entityBareFrom(mCurrentJID));
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
            if (entry != null) {
                try {
                    entry.setName(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A GridView that shows all its rows when its height is WRAP_CONTENT.
     */
    public static class WrapContentGridView extends GridView {

        public WrapContentGridView(android.content.Context context,
                                   android.util.AttributeSet attrs) {
            super(context, attrs);
        }

        public WrapContentGridView(android.content.Context context) {
            super(context);
        }

        public WrapContentGridView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int heightSpec;
            if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Measures against a very large AT_MOST height. Integer.MAX_VALUE >> 2 still fits
                // the 30-bit size part of a MeasureSpec, so the grid reports its full content
                // height.
                heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                        MeasureSpec.AT_MOST);
            } else {
                heightSpec = heightMeasureSpec;
            }

            super.onMeasure(widthMeasureSpec, heightSpec);

        }

    }

    /**
     * Opens the mention picker as soon as "@" is typed in the editor.
     */
    private ChatEditorFragment.OnInputCharListener mInputCharListener = new ChatEditorFragment.OnInputCharListener() {

        @Override
        public void onInputChar(char inputChar) {
            if ('@' == inputChar) {
                doInputAt();
            }
        }
    };
    /**
     * Request code for the mention picker, matched in onActivityResult.
     */
    private final int INTENT_REQ_CODE_SELECT_MEMBER = 211;
    /**
     * Each connection of the XMPP service triggers a join attempt; a disconnect does nothing here.
     */
    XmppBindHelper.ServiceConnectListener mServiceConnectListener = new XmppBindHelper.ServiceConnectListener() {

        @Override
        public void onConnected() {
            initRoom();
        }

        @Override
        public void onDisconnected() {

        }
    };

}
