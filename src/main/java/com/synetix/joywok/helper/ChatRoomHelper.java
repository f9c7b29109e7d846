/*
 * Supplies group chat names and avatars from a local ChatRoom table, backed by a static in-memory
 * map keyed by jid. loadNameAndHeader reads the database row, caches it, asks XMPPService for room
 * info when the row is missing or fails isValided, and fills the views. storeChatRoom writes
 * incoming room info to both the map and the database. getChatRoom reads only the map, so it
 * returns null for a jid until one of those two paths has run for it.
 */
package com.synetix.joywok.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.YoChatContactDao;
import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.db.ChatRoom;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.yochat.JWChatTool;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ChatRoomHelper {

    public ChatRoomHelper() {

    }

    /**
     * Shared instance; the constructor is public as well, and all instances share the static
     * cache.
     */
    public static ChatRoomHelper mInstance = new ChatRoomHelper();

    private static final int DEFAULT_GROUP_NAME_RES       = R.string.group_groupchats;

    private static final int DEFAULT_GROUP_HEADER_RES = R.drawable.group_chat_default_avatar;

    /**
     * Keyed by room jid; entries are only added or replaced here and are cleared only by
     * cleanMemoryCache.
     */
    private static final Map<String, ChatRoom> sChatRoomCache = new HashMap<>();

    /**
     * 加载群的名称和头像，本地没有群信息时只展示‘群聊’并请求群信息
     */
    public void loadNameAndHeader(Context context, String jid,
            final ImageView headerView, final TextView nameView, TextView typeView) {
        final ChatRoom chatRoom = loadRoomFromDb(jid);

        if (chatRoom != null) {//缓存db里有，放内存，但是没有进行完整性检查
            sChatRoomCache.put(jid, chatRoom);
        }

        if (chatRoom != null) {
            // A stored room that fails isValided is still shown, while fresh room info is
            // requested.
            if (!chatRoom.isValided()) {
                XMPPService.startServiceForRoomInfo(context, jid);
            }
            // Runs before the views are filled, so a name edited in the contact list is the one
            // displayed; the same object is in the cache, so the cached entry gets the name too.
            syncYoChatContact(chatRoom);

            updateViewWithRoom(context, headerView, nameView, typeView, chatRoom);
        } else {//没有任何名称
            // With no stored room, the placeholder name and avatar are shown, and nothing is
            // cached until room info is stored.
            XMPPService.startServiceForRoomInfo(context, jid);

            nameView.setText(DEFAULT_GROUP_NAME_RES);
            headerView.setImageResource(DEFAULT_GROUP_HEADER_RES);
        }
    }

    /**
     * 返回当前的缓存数据
     * 需要先loadNameAndHeader
     *
     * @param jid
     * @return
     */
    public static ChatRoom getChatRoom(String jid) {
        return sChatRoomCache.get(jid);
    }

    /**
     * 保存群信息到内存缓存和数据库，名称为空时按成员拼接名称
     *
     * @param chatRoom
     */
    public void storeChatRoom(Context context, ChatRoom chatRoom) {
        if (TextUtils.isEmpty(chatRoom.name)) {
            // An empty name is replaced by one spelled from the member ids, so the stored room
            // carries a name built from its members.
            chatRoom.name = JWChatTool.spellGroupChatName(context, chatRoom.getMemberIds());
        }

        chatRoom.update_at = System.currentTimeMillis();

        sChatRoomCache.put(chatRoom.jid, chatRoom);

        updateChatRoomToDb(chatRoom);
    }

    public void cleanMemoryCache(){
        sChatRoomCache.clear();
    }

    private void updateChatRoomToDb(ChatRoom chatRoom) {
        if (chatRoom != null && !TextUtils.isEmpty(chatRoom.jid)) {
            try {
                Dao<ChatRoom, String> chatRoomDao = DbHelper.getInstance().getDao(ChatRoom.class);
                chatRoomDao.createOrUpdate(chatRoom);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新当前群的人数和成员id
     * @param jid
     */
    public void updateChatRoomPeople(String jid, List<String> userIdList) {
        // Drops the "@"+DOMAIN suffix, so "u1@"+DOMAIN becomes "u1"; ids without it pass through
        // unchanged.
        List<String> newUserIdList = new ArrayList<>();//移除某些后缀端或者其他的标示字符串

        for (String userId : userIdList) {
            if (userId.contains("@" + JWChatTool.DOMAIN)) {
                String realUid = userId.replace("@" + JWChatTool.DOMAIN, "");
                newUserIdList.add(realUid);
            } else {
                newUserIdList.add(userId);
            }
        }

        // Only an existing database row is updated; the memory cache entry keeps its old member
        // data until the room is stored or reloaded.
        ChatRoom chatRoom = loadRoomFromDb(jid);

        if (chatRoom != null) {
            chatRoom.chat_num = newUserIdList.size();
            chatRoom.setMemberIds(newUserIdList);
            updateChatRoomToDb(chatRoom);
        }
    }

    /**
     * 同步外部编辑的聊天名称
     * @param chatRoom
     */
    private void syncYoChatContact(ChatRoom chatRoom) {
        YoChatContact ycContact = YoChatContactDao.getInstance().getContact(chatRoom.jid);

        // The contact's name wins only when it is non-empty and differs, so an unchanged name
        // costs no database write.
        if (ycContact != null && !TextUtils.isEmpty(ycContact.name) && !ycContact.name.equals(chatRoom.name)) {

            chatRoom.name = ycContact.name;

            try {
                Dao<ChatRoom, String> chatRoomDao = DbHelper.getInstance().getDao(ChatRoom.class);

                chatRoomDao.update(chatRoom);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    public ChatRoom loadRoomFromDb(String jid) {
        ChatRoom chatRoom = null;

        try {
            Dao<ChatRoom, String> chatRoomDao = DbHelper.getInstance().getDao(ChatRoom.class);
            // Returns null both when no row has this jid and when the query throws.
            chatRoom = chatRoomDao.queryForId(jid);

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return chatRoom;
    }

    private void updateViewWithRoom(Context context, ImageView headerView, TextView nameView,
            TextView typeView, ChatRoom chatRoom) {
        nameView.setText(chatRoom.name != null ? chatRoom.name : "");
        // A null or empty name shows the default group-chat title.
        if (TextUtils.isEmpty(chatRoom.name)) {
            nameView.setText(R.string.group_groupchats);
        } else {
            nameView.setText(chatRoom.name);
        }

        // Rooms without member ids keep the default avatar; otherwise a composite avatar is built
        // from the header members.
        if (TextUtils.isEmpty(chatRoom.members)) {
            headerView.setImageResource(R.drawable.group_chat_default_avatar);
        } else {
            updateImageWithMems(headerView, chatRoom);
        }

        // typeView is optional; when given, it shows the localized object type, or it is hidden if
        // the room has no type.
        if (typeView != null) {
            if (!StringUtils.isEmpty(chatRoom.type)) {
                typeView.setVisibility(View.VISIBLE);
                typeView.setText(ObjTypeHelper.getObjName(context, chatRoom.type));
            } else {
                typeView.setVisibility(View.GONE);
            }
        }
    }

    private void updateImageWithMems(ImageView headerView, ChatRoom chatRoom) {
        String memsInHeader = chatRoom.getInHeaderMembers();
        String headurl      = getHeaderUrl(memsInHeader);
        if (!TextUtils.isEmpty(headurl)) {
            ImageManager.setImageToView(headurl, headerView, R.drawable.group_chat_default_avatar,
                    true);
        }
    }

    private String getHeaderUrl(String memsInHeader) {
        /*
        style:3代表3格的显示方式
         */
        StringBuffer sb = new StringBuffer(Config.HOST_NAME);
        sb.append("/openfile/grouplogo/avatar.png?");
        sb.append("style=3&");
        sb.append("uids=").append(memsInHeader);

        return sb.toString();
    }
}
