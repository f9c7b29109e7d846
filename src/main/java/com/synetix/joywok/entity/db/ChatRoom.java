/*
 * ORMLite record for a chat room keyed by its jid. The member ids are stored as one
 * comma-separated, sorted string, which the helper methods build and parse. isValided treats a
 * cached room as current for one day after update_at.
 */
package com.synetix.joywok.entity.db;

import com.synetix.joywok.yochat.JWChatTool;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = ChatRoom.TABLE_NAME)
public class ChatRoom implements Serializable {

    public static final String FIELD_ID = "jid";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_MEMBERS = "members";
    public static final String FIELD_UPDATE_TIME = "update_at";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_CHAT_NUM = "chat_num";

    public static final String TABLE_NAME = "ChatRoom";

    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    public static final long VALID_TIME = 1000 * 60 * 60 * 24;

    @DatabaseField(columnName = FIELD_ID, id = true)
    public String jid = null;

    @DatabaseField(columnName = FIELD_NAME)
    public String name = null;

    @DatabaseField(columnName = FIELD_MEMBERS)
    public String members = null;

    @DatabaseField(columnName = FIELD_UPDATE_TIME)
    public long update_at = 0;

    @DatabaseField(columnName = FIELD_TYPE)
    public String type = null;

    @DatabaseField(columnName = FIELD_CHAT_NUM)
    public int chat_num;

    /**
     * Splits members on commas and sorts the result. A null members gives null, and an empty
     * string gives a list with one empty id.
     */
    public List<String> getMemberIds() {
        if (members == null) return null;
        String[] tempIds = members.split(",");
        List<String> ids = new ArrayList<>();
        for (String str : tempIds) {
            ids.add(str);
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * 这个时候先排序成员，再根据前后关系把他放到 members里面
     *
     * @param ids
     */
    public void setMemberIds(List<String> ids) {
        if (ids == null || ids.size() == 0) return;
        Collections.sort(ids);
        int size = ids.size();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(ids.get(i));
        }
        members = sb.toString();
    }

    /**
     * 这个方法是根据UID去取得一个头像显示用的
     *
     * @return
     */
    public String getInHeaderMembers() {
        List<String> ids = getMemberIds();
        String result = null;

        if (ids != null) {
            StringBuffer sb = new StringBuffer();
            // Members are capped at nine. The ids are already sorted, so the same nine are chosen
            // for the same membership.
            int max = ids.size() > 9 ? 9 : ids.size();
            for (int i = 0; i < max; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(ids.get(i));
            }
            result = sb.toString();
        }

        return result;
    }

    public List<String> getMemberJids() {
        List<String> ids = getMemberIds();
        List<String> result = null;
        if (ids != null && ids.size() > 0) {
            result = new ArrayList<>();
            for (String id : ids) {
                // Each id becomes a jid by appending "@" and the chat domain.
                id = id + "@" + JWChatTool.DOMAIN;
                result.add(id);
            }
        }
        return result;
    }

    public boolean isValided() {
        // A room is valid only if it has a non-empty name and was updated less than 24 hours ago.
        return !TextUtils.isEmpty(name) && (System.currentTimeMillis() - update_at < VALID_TIME);
    }
}
