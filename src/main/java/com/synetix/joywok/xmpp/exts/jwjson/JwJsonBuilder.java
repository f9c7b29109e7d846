/*
 * Builds the JSON payloads for call and group-chat signalling, each tagged with a status code
 * taken from XmppStatusCode. The media-call builders wrap their content with getTypeJSON, which
 * puts the payload under a key equal to the call type's name. Inner action objects come from
 * getActionJSON, and contacts are serialized by getContactJSON, with or without avatars. The MUC
 * builders skip the type wrapper and put "code" and "sender" at the top level. Every builder
 * catches JSONException and returns whatever it has built so far, rather than failing.
 */
package com.synetix.joywok.xmpp.exts.jwjson;

import android.text.TextUtils;

import com.synetix.joywok.cfg.XmppStatusCode;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.enums.MediaCallAction;
import com.synetix.joywok.enums.MediaCallType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JwJsonBuilder {

    /**
     * Yields only {"type": name, "code": timeout code}, with no nested payload under the type
     * name.
     */
    public static JSONObject buildTimeout(MediaCallType type) {
        int code = XmppStatusCode.CODE_VIDEO_CALL_TIMEOUT;
        JSONObject json = new JSONObject();
        try {
            json.put("type" , type.name());
            json.put("code" , code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     * "time" appears twice: inside the nested payload next to the avatar-less sender, and again at
     * the top level after getTypeJSON builds the wrapper.
     */
    public static JSONObject buildFinish(MediaCallType type , int times , GlobalContact sender) {
        int code = XmppStatusCode.CODE_CONFERENCE_FINISH;
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject subObj = new JSONObject();
            subObj.put("time" , times);
            subObj.put("sender" , getContactJSON(sender , false));

            // The reassignment discards the empty object created above; if getTypeJSON throws,
            // that empty object is what gets returned.
            jsonObject = getTypeJSON(code , type , subObj);
            jsonObject.put("time" , times);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Resulting shape: {"type": T, "code": joined code, T: {"action": "joined", "sender": {id,
     * name}}}; buildCancel and buildRefuse differ only in code and action name.
     */
    public static JSONObject buildJoinedConference(MediaCallType type , GlobalContact joinSender) {
        int code = XmppStatusCode.CODE_CONFERENCE_JOINED;
        JSONObject json = new JSONObject();
        try {
            JSONObject action = getActionJSON(MediaCallAction.joined , null , joinSender);
            json = getTypeJSON(code , type , action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static JSONObject buildCancel(MediaCallType type , GlobalContact cancelSender) {
        int code = XmppStatusCode.CODE_CONFERENCE_CANCEL;
        JSONObject json = new JSONObject();
        try {
            JSONObject action = getActionJSON(MediaCallAction.cancelcall , null , cancelSender);
            json = getTypeJSON(code , type , action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public static JSONObject buildRefuse(MediaCallType type , GlobalContact refuseSender) {
        int code = XmppStatusCode.CODE_CONFERENCE_REJECT;
        JSONObject json = new JSONObject();
        try {
            JSONObject action = getActionJSON(MediaCallAction.refuse , null , refuseSender);
            json = getTypeJSON(code , type , action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     * Traced shape: {"type": T, "code": sync code, T: {"action": "sync", "sync": {"type":
     * syncType}}}, with no sender because contact is null.
     */
    public static JSONObject buildSync(MediaCallType type , String syncType) {
        int code = XmppStatusCode.CODE_CONFERENCE_SYNC;

        JSONObject json = new JSONObject();
        try {
            JSONObject type2 = new JSONObject();
            type2.put("type" , syncType);
            JSONObject action = getActionJSON(MediaCallAction.sync, type2 , null);

            json = getTypeJSON(code , type , action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * sender must be non-null because its id is compared with every contact; contact entries here
     * include avatars, unlike the MUC builders.
     */
    public static JSONObject buildInvite(MediaCallType type , GlobalContact sender , String mucjid ,  List<GlobalContact> contacts) {
        int code = XmppStatusCode.CODE_CONFERENCE_INVITE;

        // Starts as null rather than an empty object, so a JSONException before getTypeJSON
        // returns null to the caller.
        JSONObject json = null;
        try {
            JSONObject inviteJson = new JSONObject();

            inviteJson.put("action", MediaCallAction.invite.name());

            JSONObject senderobje = getContactJSON(sender, true);
            inviteJson.put("sender", senderobje);

            // "members" is written only when a room id is given and contacts is non-null; an empty
            // mucjid yields just "action" and "sender".
            if (!TextUtils.isEmpty(mucjid)) {
                inviteJson.put("roomid", mucjid);

                if (contacts != null) {
                    JSONArray memberarray = new JSONArray();
                    for (GlobalContact contact : contacts) {
                        // Any contact with the sender's id is left out. For example, sender 7 with
                        // contacts 7, 8 and 9 gives two members, 8 and 9.
                        if (!sender.id.equals(contact.id)) {
                            JSONObject memberObj = getContactJSON(contact, true);
                            memberarray.put(memberObj);
                        }
                    }

                    inviteJson.put("members", memberarray);
                }
            }

            json = getTypeJSON(code, type, inviteJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     * Flat shape with no type wrapper: {"code": quit code, "sender": {id, name, avatar}}.
     */
    public static JSONObject buildMUCQuite(GlobalContact sender) {

        JSONObject json = null;

        int code = XmppStatusCode.CODE_MUC_QUIT;
        json = new JSONObject();

        try {
            json.put("code", code);

            JSONObject senderobje = getContactJSON(sender, true);
            json.put("sender", senderobje);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * "users" entries carry only id and name; a null contacts list omits the key entirely instead
     * of sending an empty array.
     */
    public static JSONObject buildMUCRemove(GlobalContact sender, List<GlobalContact> contacts) {

        JSONObject json = null;

        int code = XmppStatusCode.CODE_MUC_REMOVE;
        json = new JSONObject();

        try {
            json.put("code", code);

            JSONObject senderobje = getContactJSON(sender, true);
            json.put("sender", senderobje);

            if (contacts != null) {
                JSONArray memberarray = new JSONArray();
                for (GlobalContact contact : contacts) {
                    if (!sender.id.equals(contact.id)) {
                        JSONObject memberObj = getContactJSON(contact, false);
                        memberarray.put(memberObj);
                    }
                }
                json.put("users", memberarray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * groupname goes in as given; org.json's put with a null value removes the key rather than
     * storing a JSON null.
     */
    public static JSONObject buildMUCRename(GlobalContact sender, String groupname) {

        JSONObject json = null;

        int code = XmppStatusCode.CODE_MUC_RENAME;
        json = new JSONObject();

        try {
            json.put("code", code);

            JSONObject senderobje = getContactJSON(sender, true);
            json.put("sender", senderobje);

            json.put("groupname", groupname);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Same shape as buildMUCRemove, {"code", "sender", "users"}, differing only in the status
     * code.
     */
    public static JSONObject buildMUCInvite(GlobalContact sender, List<GlobalContact> contacts) {

        JSONObject json = null;

        int code = XmppStatusCode.CODE_MUC_INVITE;
        json = new JSONObject();

        try {
            json.put("code", code);

            JSONObject senderobje = getContactJSON(sender, true);
            json.put("sender", senderobje);

            if (contacts != null) {
                JSONArray memberarray = new JSONArray();
                for (GlobalContact contact : contacts) {
                    if (!sender.id.equals(contact.id)) {
                        JSONObject memberObj = getContactJSON(contact, false);
                        memberarray.put(memberObj);
                    }
                }
                json.put("users", memberarray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Same filtering as the other MUC builders, but the array key is "members" instead of "users".
     */
    public static JSONObject buildCreateMUC(GlobalContact sender, List<GlobalContact> members) {

        JSONObject json = null;

        int code = XmppStatusCode.CODE_MUC_CREATE;
        json = new JSONObject();

        try {
            json.put("code", code);

            JSONObject senderobje = getContactJSON(sender, true);
            json.put("sender", senderobje);

            if (members != null) {
                JSONArray memberarray = new JSONArray();
                for (GlobalContact contact : members) {
                    if (!sender.id.equals(contact.id)) {
                        JSONObject memberObj = getContactJSON(contact, false);
                        memberarray.put(memberObj);
                    }
                }

                json.put("members", memberarray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }


    /**
     * Always writes "id" and "name"; when isShowAvatar is true it adds a nested "avatar" object
     * holding avatar_l and avatar_s.
     */
    private static JSONObject getContactJSON(GlobalContact contact, boolean isShowAvatar) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", contact.id);
        jsonObject.put("name", contact.name);
        if (isShowAvatar) {
            JSONObject avatarJSON = new JSONObject();
            avatarJSON.put("avatar_l", contact.avatar_l);
            avatarJSON.put("avatar_s", contact.avatar_s);
            jsonObject.put("avatar", avatarJSON);
        }

        return jsonObject;
    }


    /**
     * 构建通话类型的json，内容放在类型名之下
     */
    private static JSONObject getTypeJSON(int code, MediaCallType type, JSONObject json) throws JSONException {
        // The type name is both the value of "type" and the key of the payload, so a reader looks
        // up "type" first and then reads the object stored under that name.
        JSONObject typeJSON = new JSONObject();

        String typeName = type.name();

        typeJSON.put("type", typeName);
        typeJSON.put("code", code);

        if (json != null) {

            typeJSON.put(typeName, json);
        }

        return typeJSON;
    }

    /**
     * 构建动作的json
     */
    private static JSONObject getActionJSON(MediaCallAction action, JSONObject sjo, GlobalContact contact) throws JSONException {
        // sjo is nested under the action's own name, for example "sync" for a sync action, and the
        // sender is written without avatars.
        JSONObject json = new JSONObject();

        String actionName = action.name();
        json.put("action", actionName);

        if (sjo != null) {
            json.put(actionName, sjo);
        }

        if (contact != null) {
            json.put("sender", getContactJSON(contact, false));
        }

        return json;
    }
}
