/*
 * Builds the localized one-line text shown in a chat for group events (create, invite, quit,
 * remove, rename) and conference events (cancel, join, refuse, leave). The builders either read a
 * status JSON payload or resolve JIDs to contacts through GlobalContactDao, fill a string
 * resource's placeholders, and return null when the payload, sender or member list they need is
 * absent. Private helpers find the sender's name and join member names with the "、" separator.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.R;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.enums.MediaCallType;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.JWChatTool;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusBodyBuilder {

    // 创建群
    public static String buildCreateMUC(Context context, JSONObject json){
        String body = null;
        if (json != null){
            String sender = getSenderFromJSON(json);
            if (sender != null){
                String members = getMembersFromJSON(json);
                if (members != null){
                    String format = context.getString(R.string.chat_group_chat_create);
                    body = String.format(format, sender, members);
                }
            }
        }
        return body;
    }

    /**
     * 某个用户创建群并邀请某些用户入群
     * @param jids      多个jid，中间由空格隔开
     */
    public static String buildCreateMUC(Context context, GlobalContact fromUser, String jids){
        String body = null;
        if (!TextUtils.isEmpty(jids) && fromUser != null){
            String members = getMembersFromStrJids(jids);
            if (members != null){
                String format = context.getString(R.string.chat_group_chat_create);
                body = String.format(format, fromUser.name, members);
            }
        }
        return body;
    }

    // 邀请入群
    public static String buildInviteIntoMUC(Context context, JSONObject json){
        String body = null;
        if (json != null){
            String sender = getSenderFromJSON(json);
            if (sender != null){
                String users = getUsersFromJSON(json);
                if (users != null){
                    String format = context.getString(R.string.chat_group_chat_add);
                    body = String.format(format, sender, users);
                }
            }
        }
        return body;
    }

    // 自己退出
    public static String buildQuitMUC(Context context, JSONObject json){
        String body = null;
        if (json != null){
            String sender = getSenderFromJSON(json);
            if (sender != null){
                String format = context.getString(R.string.chat_group_chat_quit);
                body = String.format(format, sender);
            }

        }
        return body;
    }

    /**
     * Maps the JID to a user id and the id to a local contact; a JID with no known contact gives
     * null.
     */
    public static String buildQuitMUC(Context context, String jid){
        String body = null;
        if (!TextUtils.isEmpty(jid)){
            String uid = JWChatTool.getIdFromJID(jid);
            GlobalContact sender = GlobalContactDao.getInstance().queryContact(uid);
            if (sender != null){
                String format = context.getString(R.string.chat_group_chat_quit);
                body = String.format(format, sender.name);
            }

        }
        return body;
    }

    // 踢人 / 被踢
    public static String buildRemoveFromMUC(Context context, JSONObject json){
        String body = null;
        if (json != null){
            String mUid = JWDataHelper.shareDataHelper().getUser().id;
            boolean removeMe = containsInUsers(json, mUid);
            if (removeMe){
                body = context.getString(R.string.muc_been_removed);
            }else {
                String sender = getSenderFromJSON(json);
                if (sender != null){
                    String users = getUsersFromJSON(json);
                    if (users != null){
                        String format = context.getString(R.string.chat_group_chat_remove);
                        body = String.format(format, sender, users);
                    }
                }
            }
        }
        return body;
    }

    /**
     * Gives text only when the JID belongs to the current user; removal of anyone else returns
     * null.
     */
    public static String buildRemoveFromMUC(Context context, String jid){
        String body = null;
        if (jid != null){
            String mUid = JWDataHelper.shareDataHelper().getUser().id;
            String rmUid = JWChatTool.getUserFromJID(jid);
            boolean removeMe = mUid.equals(rmUid);
            if (removeMe){
                body = context.getString(R.string.muc_been_removed);
            }
        }
        return body;
    }

    // 修改群名称
    public static String buildRenameMUC(Context context, JSONObject json){
        String body = null;
        if (json != null){
            String sender = getSenderFromJSON(json);
            if (sender != null){
                String groupname = json.optString("groupname");
                // optString gives an empty string for a missing "groupname", which isEmpty
                // rejects, so a rename without a name returns null.
                if (!TextUtils.isEmpty(groupname)){
                    String format = context.getString(R.string.chat_group_chat_rename);
                    body = String.format(format, sender, groupname);
                }
            }
        }
        return body;
    }

    // 会议邀请
    public static String buildConferenceInvite(Context context, JSONObject json){
        String body = null;
        return body;
    }

    // 取消会议
    public static String buildConferenceCancel(Context context, JSONObject json){
        String body = null;
        if (json != null) {
            String sender = getSenderFromJSON(json);
            if (sender != null){
                // "type" must name a MediaCallType constant, since valueOf throws on any other
                // string; audiochat selects the voice label and every other type the video label.
                MediaCallType callType = MediaCallType.valueOf(json.optString("type"));
                String muctype = context.getString(callType == MediaCallType.audiochat ? R.string.muc_conference_voice : R.string.muc_conference_video);
                body = context.getString(R.string.muc_canceled_conference, sender, muctype);
            }
        }
        return body;
    }

    //参加会议
    public static String buildConferenceJoined(Context context, JSONObject json){
        String body = null;
        if (json != null){
            String sender = getSenderFromJSON(json);
            if (sender != null){
                MediaCallType callType = MediaCallType.valueOf(json.optString("type"));
                String muctype = context.getString(callType == MediaCallType.audiochat ? R.string.muc_conference_voice : R.string.muc_conference_video);
                body = context.getString(R.string.muc_joined_conference, sender, muctype);
            }
        }
        return body;
    }

    // 拒绝
    public static String buildConferenceRefuse(Context context, JSONObject json){
        String body = null;
        if (json != null) {
            String sender = getSenderFromJSON(json);
            if (sender != null){
                MediaCallType callType = MediaCallType.valueOf(json.optString("type"));
                String muctype = context.getString(callType == MediaCallType.audiochat ? R.string.muc_conference_voice : R.string.muc_conference_video);
                body = context.getString(R.string.muc_refuse_conference, sender, muctype);
            }
        }
        return body;
    }

    //离开
    public static String buildConferenceLeave(Context context, JSONObject json){
        String body = null;
        if (json != null) {
            String sender = getSenderFromJSON(json);
            String callTypeStr = json.optString("type");
            if (sender != null && !TextUtils.isEmpty(callTypeStr)){
                JSONObject typeJSON = json.optJSONObject(callTypeStr);
                if (typeJSON != null){
                    // optInt gives 0 when "time" is absent; the duration is formatted by
                    // getTimeString and shown as the third argument.
                    int duration = typeJSON.optInt("time");
                    String showTime = JWChatTool.getTimeString(duration);
                    MediaCallType callType = MediaCallType.valueOf(callTypeStr);
                    String muctype = context.getString(callType == MediaCallType.audiochat ? R.string.muc_conference_voice : R.string.muc_conference_video);
                    body = context.getString(R.string.muc_leave_conference, sender, muctype, showTime);
                }

            }
        }
        return body;
    }


    // 私有工具类
    private static String getSenderFromJSON(JSONObject json){
        String sender = null;
        JSONObject senderJson = json.optJSONObject("sender");
        if (senderJson == null){
            String callTypeStr = json.optString("type");
            JSONObject  typeObj = json.optJSONObject(callTypeStr);
            if (typeObj != null){
                senderJson = typeObj.optJSONObject("sender");
            }
        }
        if (senderJson != null){
            sender = senderJson.optString("name");
        }
        return sender;
    }

    // 多个jid生成拼接字段
    private static String getMembersFromStrJids(String jids){
        String members = null;
        if (!TextUtils.isEmpty(jids)) {
            // Example: three space-separated JIDs whose middle one has no contact give the first
            // and third names joined by one separator, since the separator is added only before a
            // found name.
            String[] jidArr = jids.split(" ");
            int size = jidArr.length;
            if (size > 0) {
                StringBuffer sb = new StringBuffer();
                GlobalContactDao dao = GlobalContactDao.getInstance();
                for (int i = 0; i < size; i++) {
                    String uid = JWChatTool.getIdFromJID(jidArr[i]);
                    if (!TextUtils.isEmpty(uid)) {
                        GlobalContact user = dao.queryContact(uid);
                        if (user != null) {
                            if (sb.length() > 0) {
                                sb.append("、");
                            }
                            sb.append(user.name);
                        }
                    }
                }
                members = sb.toString();
            }
        }
        return members;
    }

    /**
     * Joins each member object's "name" with a separator between entries, so three members give
     * n1、n2、n3; an absent or empty array gives null.
     */
    private static String getMembersFromJSON(JSONObject json){
        String members = null;
        JSONArray memArr = json.optJSONArray("members");
        if (memArr != null){
            int size = memArr.length();
            if (size > 0){
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < size; i++){
                    sb.append(memArr.optJSONObject(i).optString("name"));
                    if (i != size - 1){
                        sb.append("、");
                    }
                }
                members = sb.toString();
            }
        }
        return members;
    }

    /**
     * Compares uid with each user's "id" and stops at the first match; an absent or empty "users"
     * array gives false.
     */
    private static boolean containsInUsers(JSONObject json, String uid){
        boolean result = false;
        JSONArray memArr = json.optJSONArray("users");
        if (memArr != null){
            int size = memArr.length();
            if (size > 0){
                for (int i = 0; i < size; i++){
                    String id = memArr.optJSONObject(i).optString("id");
                    if (uid.equals(id)){
                        result =true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same join as getMembersFromJSON, over the "users" array.
     */
    private static String getUsersFromJSON(JSONObject json){
        String users = null;
        JSONArray memArr = json.optJSONArray("users");
        if (memArr != null){
            int size = memArr.length();
            if (size > 0){
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < size; i++){
                    sb.append(memArr.optJSONObject(i).optString("name"));
                    if (i != size - 1){
                        sb.append("、");
                    }
                }
                users = sb.toString();
            }
        }
        return users;
    }

}
