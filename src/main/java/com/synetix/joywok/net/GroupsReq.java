/*
 * Sends group requests: detail, join, leave, dissolve, create, update, logo change, adding and
 * removing members, and recommended or joined group lists. Each method builds a parameter map and
 * asks ReqUtil.appendTokenDomainParams to add the token and domain fields. It only sends through
 * RequestManager when that returns true; otherwise it returns without calling back. Single-id
 * operations use GET, while create, update, logo and member changes use POST, and a logo travels
 * as a multipart file under jwfile.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.GroupListWrap;
import com.synetix.joywok.entity.net.wrap.GroupOperateWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupsReq {

    /**
     * 获取群组详情；
     */
    public static void detail(Context context, String gid, RequestCallback<GroupOperateWrap> callback) {
        // detail, join, leave and remove share this check: an empty gid or a null callback logs a
        // warning and nothing is sent.
        if (TextUtils.isEmpty(gid) || callback == null) {
            Lg.w("GroupsReq/detail/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }

        // The group id is sent under the key id.
        params.put("id", gid);
        RequestManager.getReq(context, Paths.url("/api2/groups/group?"), params, callback);
    }


    /**
     * 加入群组
     */
    public static void join(Context context, String gid, RequestCallback<GroupOperateWrap> callback) {
        if (TextUtils.isEmpty(gid) || callback == null) {
            Lg.w("GroupsReq/join/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("id", gid);
        RequestManager.getReq(context, Paths.url("/api2/groups/join?"), params, callback);
    }

    /**
     * 离开群组
     */
    public static void leave(Context context, String gid, RequestCallback<GroupOperateWrap> callback) {
        if (TextUtils.isEmpty(gid) || callback == null) {
            Lg.w("GroupsReq/leave/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("id", gid);
        RequestManager.getReq(context, Paths.url("/api2/groups/leave?"), params, callback);
    }

    /**
     * 解散群组
     */
    public static void remove(Context context, String gid, RequestCallback<GroupOperateWrap> callback) {
        if (TextUtils.isEmpty(gid) || callback == null) {
            Lg.w("GroupsReq/remove/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        params.put("id", gid);
        RequestManager.getReq(context, Paths.url("/api2/groups/remove?"), params, callback);
    }

    /**
     * 创建群组
     */
    public static void create(Context context, Map<String, String> params, String logoFile, RequestCallback<GroupOperateWrap> callback) {
        // A null map is replaced so the token params still have somewhere to go. A non-null map is
        // the caller's own object, not a fresh one, so any entries added below stay in it.
        if (params == null) {
            params = new HashMap<>();
        }
        // fileParams stays null when no logo path is given, so the group is created without a
        // logo.
        Map<String, List<String>> fileParams = null;
        if (!TextUtils.isEmpty(logoFile)) {
            fileParams = new HashMap<>();
            List<String> files = new ArrayList<>();
            files.add(logoFile);
            fileParams.put("jwfile", files);
        }
        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.postReq(context, Paths.url("/api2/groups/create?"), params, fileParams, callback);
        }
    }

    // 修改群信息
    public static void update(Context context, Map<String, String> params, RequestCallback<GroupOperateWrap> callback) {
        // Same null handling as create; the caller's map itself is sent as the POST body.
        if (params == null) {
            params = new HashMap<>();
        }
        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.postReq(context, Paths.url("/api2/groups/update?"), params, callback);
        }
    }

    /**
     * 修改群组logo
     */
    public static void updateLogo(Context context, String id, String logoFile, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(logoFile)) {
            Lg.w("GroupsReq/updateLogo/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        // id is placed before the token params are appended, the reverse of the order in most
        // methods here.
        params.put("id", id);

        if (ReqUtil.appendTokenDomainParams(params)) {
            Map<String, List<String>> fileParams = new HashMap<>();
            List<String> files = new ArrayList<>();
            files.add(logoFile);
            fileParams.put("jwfile", files);
            RequestManager.postReq(context, Paths.url("/api2/groups/updatelogo?"), params, fileParams, callback);
        }
    }


    /**
     * 踢人
     *
     * @param removeList 被踢人ID
     */
    public static void rmMember(Context context, String id, ArrayList<JMUser> removeList, RequestCallback<BaseWrap> callback) {
        // Builds a JSON-style array of quoted user ids: users a and b give ["a","b"], and a null
        // or empty list gives [].
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (removeList != null && removeList.size() > 0) {
            for (JMUser u : removeList) {
                sb.append("\"" + u.id + "\"" + ",");

            }
            // Removes the trailing comma left by the loop. This only runs after at least one id
            // was appended, so the opening bracket is never removed.
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");

        // id is not checked here, unlike in addMember.
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("uid", sb.toString());
        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.postReq(context, Paths.url("/api2/groups/removemember?"), params, callback);
        }
    }

    /**
     * 添加群成员
     */
    public static void addMember(Context context, String id, String uids, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(uids)) {
            Lg.w("GroupsReq/addMember/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        // uids is passed through as a ready-made string, unlike the array that rmMember builds.
        params.put("uids", uids);

        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.postReq(context, Paths.url("/api2/groups/addmember?"), params, callback);
        }
    }

    /**
     * 推荐群列表
     */
    public static void recommendList(Context context, int pageno, int pagesize, RequestCallback<GroupListWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }
        // pageno below 1 sends "0", and a pagesize of 0 or less falls back to 20, so pagesize -5
        // sends "20".
        params.put("pageno", String.valueOf(pageno > 0 ? pageno : 0));
        params.put("pagesize", String.valueOf(pagesize <= 0 ? 20 : pagesize));
        // The first flag is true only when pageno is exactly 0.
        RequestManager.getReq(context, Paths.url("/api2/groups/recommendgroupslist?"), params, callback, pageno == 0, false);
    }

    /**
     * 群列表
     */
    public static void groupList(Context context, boolean joined, int pageno, int pagesize, RequestCallback<GroupListWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params) == false) {
            return;
        }

        // joined picks one of two fixed filter pairs: all/join for groups the user belongs to,
        // group/notjoined for the rest.
        if (joined) {
            params.put("groupcat", "all");
            params.put("type", "join");
        } else {
            params.put("groupcat", "group");
            params.put("type", "notjoined");
        }
        // Sent as a fixed 2 on both branches.
        params.put("members", "2");
        // Same clamps as recommendList: pageno -1 sends "0" and pagesize 0 sends "20". The first
        // flag passed below is true only when pageno is exactly 0.
        params.put("pageno", String.valueOf(pageno > 0 ? pageno : 0));
        params.put("pagesize", String.valueOf(pagesize <= 0 ? 20 : pagesize));
        RequestManager.getReq(context, Paths.url("/api2/groups?"), params, callback, pageno == 0, false);
    }
}
