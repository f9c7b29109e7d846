/*
 * Static helpers that send the event-related network calls: listing, details, members, sign-up and
 * check-in, delete, cancel, invite, reminders, covers and type lists, plus creating and editing
 * events. Each callback-based method follows the same order: it returns early when the callback is
 * null, fills a string map of parameters, and passes it with a path built by Paths to
 * RequestManager. Create and update follow a different path: they build a Hashtable of fields and
 * attached files from a JMEvent and hand it to JWDataHelper.putJWData after a waiting dialog is
 * shown.
 */
package com.synetix.joywok.net;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.data.JMAddress;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.CoversWrap;
import com.synetix.joywok.entity.net.wrap.EventDetailWrap;
import com.synetix.joywok.entity.net.wrap.EventMembersWrap;
import com.synetix.joywok.entity.net.wrap.EventTypeListWrap;
import com.synetix.joywok.entity.net.wrap.EventsWrap;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.core.ReqMethod;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EventReq {
    /**
     * eventsList
     *
     * @param context
     * @param eventType
     * @param category
     * @param keyword
     * @param pagesize
     * @param pageno
     * @param callback
     */
    public static void eventList(Context context,
                                 int eventType,
                                 String category,
                                 String keyword,
                                 int pagesize,
                                 int pageno,
                                 RequestCallback<EventsWrap> callback) {
        // A null callback only logs a warning and returns, so nothing is sent; every public
        // callback-based method here starts with this check.
        if (callback == null) {
            Lg.w("EventReq/eventList/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // When the token parameters cannot be added, the method returns without sending and
        // without calling the callback, so the caller gets no answer at all.
        if (!ReqUtil.appendTokenParams(params)) { return; }
        params.put("type", "" + eventType);
        // An empty or null keyword leaves out the "s" filter entirely rather than sending an empty
        // value.
        if (!StringUtils.isEmpty(keyword)) {
            params.put("s", keyword);
        }
        params.put("pagesize", "" + pagesize);
        params.put("pageno", "" + pageno);
        if (!StringUtils.isEmpty(category)) {
            // The category is URL-encoded as UTF-8 before it goes into the map, so "a b" is stored
            // as "a+b"; if encoding throws, the stack trace is printed and the request goes out
            // without a category.
            try {
                params.put("category", URLEncoder.encode(
                    category,
                    "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        RequestManager.getReq(context,
            Paths.url("/api2/events?"),
            params,
            callback,
            true,
            false);
    }

    /**
     * 得到报名或签到列表
     *
     * @param context
     * @param id
     * @param eventType
     * @param pagesize
     * @param pageno
     * @param callback
     */
    public static void members(Context context,
                               String id,
                               String eventType,
                               int pagesize,
                               int pageno,
                               RequestCallback<EventMembersWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/members/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (!ReqUtil.appendTokenParams(params)) { return; }
        // Unlike eventList, the type here is passed through as the caller's string, and the event
        // id goes into the path, not the parameters.
        params.put("type", eventType);
        params.put("pagesize", "" + pagesize);
        params.put("pageno", "" + pageno);


        RequestManager.getReq(context,
            Paths.urlId("/api2/events/members/%s", id),
            params,
            callback,
            false,
            false);
    }

    /**
     * 得到活动详情
     *
     * @param context
     * @param id
     * @param callback
     */
    public static void eventDetail(Context context,
                                   String id,
                                   RequestCallback<EventDetailWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/eventDetail/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        if (!ReqUtil.appendTokenParams(params)) { return; }

        RequestManager.getReq(context,
            Paths.urlId("/api2/events/%s", id),
            params,
            callback,
            true,
            false);
    }

    /**
     * 报名活动 || 签到
     *
     * @param context
     * @param id
     * @param checkIn
     */
    public static void operating(Context context,
                                 String id,
                                 String checkIn,
                                 final RequestCallback<EventDetailWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/operating/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The token is not added to the map here; the path is built with Paths.urlIdToken instead,
        // as in checkIn, delete, cancel and remind.
        params.put("type", checkIn);

        RequestManager.postReq(context,
            Paths.urlIdToken("/api2/events/members/%s", id),
            params,
            callback,
            false,
            false);

    }

    public static void checkIn(Context context,
                               String id,
                               JMAddress address,
                               final RequestCallback<EventDetailWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/checkIn/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The type is fixed to "sign", so this always posts a check-in to the same members path
        // that operating uses.
        params.put("type", "sign");

        // With an address, it is serialized to JSON by Gson and sent as one "address" string;
        // without one, the key is left out.
        if (address != null) {
            Gson gson = new Gson();
            String jsonAddress = gson.toJson(address);
            params.put("address", jsonAddress);

        }
        RequestManager.postReq(context,
            Paths.urlIdToken("/api2/events/members/%s", id),
            params,
            callback,
            false,
            false);

    }

    /**
     * 删除活动
     *
     * @param context
     * @param id
     * @param callback
     */
    public static void delete(Context context,
                              String id,
                              RequestCallback<EventDetailWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/delete/params error.");
            return;
        }
        // The map stays empty on purpose: the only inputs are the HTTP DELETE method and the id in
        // the path.
        Map<String, String> params = new HashMap<>();
        RequestManager.req(context,
            ReqMethod.DELETE,
            Paths.urlIdToken("/api2/events/%s", id),
            params,
            callback,
            false,
            false);
    }

    /**
     * 取消活动
     *
     * @param context
     * @param id
     * @param callback
     */
    public static void cancel(Context context,
                              String id,
                              String del_reason,
                              RequestCallback<EventDetailWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/cancel/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Cancelling posts del_flag "1" to the same event path that delete sends DELETE to. The
        // reason is only added when it is non-empty.
        params.put("del_flag", "1");
        if (!StringUtils.isEmpty(del_reason)) {
            params.put("del_reason", del_reason);
        }

        RequestManager.postReq(context,
            Paths.urlIdToken("/api2/events/%s", id),
            params,
            callback,
            false,
            false);
    }

    /**
     * 得到所有会议封面列表
     *
     * @param context
     * @param callback
     */
    public static void covers(Context context,
                              RequestCallback<CoversWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/covers/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();

        RequestManager.getReq(context,
            Paths.urlToken("/api2/events/covers?"),
            params,
            callback,
            true,
            false);
    }

    public static void eventTypeList(Context context,
                                     RequestCallback<EventTypeListWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/eventTypeList/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The shared dictionary endpoint is asked for its "events" entries.
        params.put("type", "events");
        RequestManager.getReq(context,
            Paths.urlToken("/api2/dict/dict?"),
            params,
            callback,
            true,
            false);
    }

    /**
     * #会议创建
     *
     * @param jmEvent 活动对象
     * @param httpUtilListener {@link com.synetix.joywok.http.HttpUtil.HttpUtilListener}
     */
    public static void create(Activity context, JMEvent jmEvent,
                              HttpUtil.HttpUtilListener httpUtilListener) {
        // Flag 0 makes operation post to the collection path. Update passes 1 to target the
        // event's own path.
        operation(context, jmEvent, httpUtilListener, 0);
    }

    /**
     * #会议编辑
     *
     * @param context
     * @param jmEvent
     */
    public static void update(Activity context, JMEvent jmEvent,
                              HttpUtil.HttpUtilListener httpUtilListener) {
        operation(context, jmEvent, httpUtilListener, 1);
    }

    /**
     * 创建和更新活动
     */
    private static void operation(Activity activity, JMEvent jmEvent,
                                  HttpUtil.HttpUtilListener httpUtilListener, int operationFlag) {
        JWDataHelper instance = JWDataHelper.shareDataHelper();
        Gson gson = new Gson();
        // Hashtable rejects null values with a NullPointerException, so string fields are prefixed
        // with "" and helpers return "" instead of null. A null field is then sent as the text
        // "null".
        Hashtable<String, String> params = new Hashtable<>();
        Hashtable<String, List<String>> files = new Hashtable<>();
        params.put("domain_id", instance.getCurrentDomain().id);
        params.put("name", "" + jmEvent.name);
        params.put("type", "" + jmEvent.type);
        if (!StringUtils.isEmpty(jmEvent.category))
            params.put("category", "" + jmEvent.category);
        params.put("share_type", "" + jmEvent.share_type);
        // share_scope is always sent, as "" when the event has no scope entries. Compare admins,
        // which is left out when empty.
        params.put("share_scope", getShareScope(jmEvent));

        params.put("logo", "" + jmEvent.logo);

        // Gson turns a null address into the string "null", so the key is always present.
        String addressStr = gson.toJson(jmEvent.address);
        Lg.d("address--->" + addressStr);
        params.put("address", addressStr);
        params.put("agenda", "" + jmEvent.agenda);
        params.put("start_at", "" + jmEvent.start_at);
        params.put("end_at", "" + jmEvent.end_at);
        params.put("apply_end_at", "" + jmEvent.apply_end_at);
        if (!StringUtils.isEmpty(jmEvent.tags))
            params.put("tags", jmEvent.tags);
        params.put("num_limit", "" + jmEvent.num_limit);
        if (!StringUtils.isEmpty(jmEvent.description)) {
            params.put("description", jmEvent.description);
            Lg.d("description--->" + jmEvent.description);
        }
        params.put("invite_flag", "" + jmEvent.invite_flag);
        params.put("join_flag", "" + jmEvent.join_flag);
        params.put("attend_flag", "" + jmEvent.attend_flag);
        params.put("sign_flag", "" + jmEvent.sign_flag);

        // remind and share_scope are always put into the table, even when their value is "".
        String remind = getRemind(jmEvent, gson);
        params.put("remind", remind);

        String adminsStr = getAdmins(jmEvent);

        // An empty string from getAdmins means there are no admins, and the key is omitted.
        if (!StringUtils.isEmpty(adminsStr)) {
            params.put("admins", adminsStr);
        }

        // ReqUtil.divideAttachmentsForUpload fills localFileContainer with the file entries sent
        // under "pic[]". The returned string goes out as "jwfiles".
        if (jmEvent.attachments != null) {
            List<String> localFileContainer = new ArrayList<>();
            String jwfiles = ReqUtil.divideAttachmentsForUpload(jmEvent.attachments, localFileContainer);
            files.put("pic[]", localFileContainer);
            params.put("jwfiles", jwfiles);
        }

        // The waiting dialog is shown before the upload starts. The listener passed in receives
        // the result.
        DialogUtil.waitingDialog(activity);
        String path = "";
        // Any flag other than 0 or 1 leaves the path as "".
        if (operationFlag == 0) {
            path = "/api2/events?";
        } else if (operationFlag == 1) {
            path = Paths.appendID("/api2/events/%s", jmEvent.id);
        }
        instance.putJWData(path,
            params,
            files,
            httpUtilListener);
    }

    /**
     * 设置提醒
     *
     * @param jmEvent
     * @param gson
     *
     * @return
     */
    private static String getRemind(JMEvent jmEvent, Gson gson) {
        String remind = "";
        // A null or empty list yields "". Otherwise the whole list is serialized by Gson as a JSON
        // array.
        if (jmEvent.remind != null && jmEvent.remind.size() > 0) {
            remind = gson.toJson(jmEvent.remind);
            Lg.d("getRemind--->" + remind);
        } else {
            Lg.d("getRemind--->null");
        }
        return remind;
    }

    /**
     * 添加管理员
     *
     * @param jmEvent
     *
     * @return
     */
    private static String getAdmins(JMEvent jmEvent) {
        String adminsStr = "";
        // The JSON array is built by hand. Each user becomes {"type":...,"id":...} followed by a
        // comma, and the last comma is then replaced by ']'. Two admins with ids 5 and 7 and no
        // type give [{"type":"jw_n_user","id":"5"},{"type":"jw_n_user","id":"7"}].
        if (jmEvent.admins != null && jmEvent.admins.size() > 0) {
            StringBuffer adminsStrBuffer = new StringBuffer("[");
            for (JMUser jmUser : jmEvent.admins) {
                // A missing type is filled in with "jw_n_user" on the JMUser itself, so the
                // caller's event object is changed as a side effect.
                if (StringUtils.isEmpty(jmUser.type)) {
                    jmUser.type = "jw_n_user";
                }
                adminsStrBuffer
                    .append("{")
                    .append("\"type\":")
                    .append("\"")
                    .append(jmUser.type)
                    .append("\",")
                    .append("\"id\":")
                    .append("\"")
                    .append(jmUser.id)
                    .append("\"")
                    .append("},");

            }
            // This relies on the list being non-empty, which the guard above ensures: the last
            // character is always the trailing comma.
            adminsStrBuffer.setCharAt(adminsStrBuffer.length() - 1, ']');
            Lg.d("getAdmins--->" + adminsStrBuffer.toString());
            adminsStr = adminsStrBuffer.toString();
        } else {
            Lg.d("getAdmins--->null");
        }
        return adminsStr;
    }

    /**
     * 设置分享范围
     *
     * @param jmEvent
     *
     * @return
     */
    private static String getShareScope(JMEvent jmEvent) {
        String ShareScopeStr = "";
        // Same hand-built array shape as getAdmins, but GlobalContact types are written exactly as
        // they are, with no default for an empty type.
        if (jmEvent.share_scope != null && jmEvent.share_scope.size() > 0) {
            StringBuffer shareScopeStrBuffer = new StringBuffer("[");
            for (GlobalContact gc : jmEvent.share_scope) {
                shareScopeStrBuffer
                    .append("{")
                    .append("\"type\":")
                    .append("\"")
                    .append(gc.type)
                    .append("\",")
                    .append("\"id\":")
                    .append("\"")
                    .append(gc.id)
                    .append("\"")
                    .append("},");

            }
            shareScopeStrBuffer.setCharAt(shareScopeStrBuffer.length() - 1, ']');
            Lg.d("ShareType--->" + jmEvent.share_type);
            Lg.d("ShareScope--->" + shareScopeStrBuffer.toString());
            ShareScopeStr = shareScopeStrBuffer.toString();
        } else {
            Lg.d("ShareScope--->null");
        }
        return ShareScopeStr;
    }

    /**
     * 邀请用户报名
     * @param context
     * @param id
     * @param userList
     * @param callback
     */
    public static void invite(Context context, String id, List<GlobalContact> userList, RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/invite/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        StringBuilder stringBuilder = new StringBuilder();

        // The user ids are joined with commas, and the trailing comma is dropped next. Ids 3 and 8
        // give "3,8". The list needs at least one user, because on an empty builder
        // deleteCharAt(-1) throws StringIndexOutOfBoundsException.
        for (GlobalContact user : userList) {
            stringBuilder.append(user.id + ",");
        }
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        // This appends both token and domain parameters, unlike the token-only helper used by
        // eventList. On failure it returns without calling the callback.
        if (!ReqUtil.appendTokenDomainParams(params)) { return; }
        params.put("users", stringBuilder.toString());

        RequestManager.postReq(context,
                Paths.urlId("/api2/events/invite/%s?", id),
                params,
                callback,
                false,
                false);
    }



    /**
     * 判断是否是本地文件
     *
     * @return
     */
    private static boolean isLocalFile(JMAttachment attachment) {
        boolean result = false;
        // An attachment whose file type enum is 4 is never counted as local, whatever its url.
        if (attachment.getFile_type_enum() == 4) {
            return false;
        }
        // For any other type, the url is treated as a filesystem path. The result is true only if
        // that path exists on the device, and false for an empty or null url.
        if (!TextUtils.isEmpty(attachment.url)){
            File file = new File(attachment.url);
            result = file.exists();
        }
        return result;
    }

    /**
     * 会议提醒接口
     *
     * @param context
     * @param id
     * @param reqParams
     */
    public static void remind(Context context,
                              String id,
                              String reqParams,
                              RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("EventReq/remind/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The caller's string is sent unchanged as "type", and the event id goes into the remind
        // path.
        params.put("type", reqParams);
        RequestManager.postReq(context,
                Paths.urlIdToken("/api2/events/remind/%s?", id),
                params,
                callback,
                false,
                false);
    }


}
