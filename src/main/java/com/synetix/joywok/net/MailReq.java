/*
 * Issues the mail API requests as static calls with no shared state. Each method first checks its
 * required arguments, and if one is missing it logs a warning and returns early. It then lets
 * ReqUtil.appendTokenDomainParams fill a fresh parameter map. Only if that returns true does it
 * add its own fields and pass the map, with a path resolved by Paths.url, to
 * RequestManager.getReq. When the argument check or the token step fails, nothing is sent and the
 * callback is never invoked, so callers must not rely on hearing back.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MailBoxWrap;
import com.synetix.joywok.entity.net.wrap.MailCategoryWrap;
import com.synetix.joywok.entity.net.wrap.MailListWrap;
import com.synetix.joywok.entity.net.wrap.MailSettingWrap;
import com.synetix.joywok.entity.net.wrap.MailSignatureWrap;
import com.synetix.joywok.entity.net.wrap.MailSuggestAddrWrap;
import com.synetix.joywok.entity.net.wrap.MailSyncWrap;
import com.synetix.joywok.entity.net.wrap.MailWrap;
import com.synetix.joywok.entity.net.wrap.MailcheckWrap;
import com.synetix.joywok.entity.net.wrap.MailsyncNumsWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailReq {

    /**
     * 稍后提醒
     */
    public static void snooze(Context ctx, String im_id, int type, long longtime, RequestCallback<BaseWrap> callback){
        // Only im_id is checked. type and longtime are sent as their decimal strings, so longtime
        // 3600000 becomes "3600000" with no unit conversion here.
        if (TextUtils.isEmpty(im_id)) {
            Lg.w("MailReq/snooze/params error.");
            return;
        }
        String url = "/api2/mail/snooze?";
        Map<String, String> paramsMap = new HashMap<>();
        // The token and domain fields must go into the map before the request fields. A false
        // result ends the method silently after this call.
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("im_id", im_id);
            paramsMap.put("type", String.valueOf(type));
            paramsMap.put("time", String.valueOf(longtime));
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 处理完成
     */
    public static void complete(Context ctx, String im_id, int type, RequestCallback<BaseWrap> callback){
        // Same flow as snooze but without the time field.
        if (TextUtils.isEmpty(im_id)) {
            Lg.w("MailReq/complete/params error.");
            return;
        }
        String url = "/api2/mail/complete?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("im_id", im_id);
            paramsMap.put("type", String.valueOf(type));
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 邮箱状态检查
     * @param ctx
     * @param callback
     */
    public static void check(Context ctx, RequestCallback<MailcheckWrap> callback){
        // The only precondition is a non-null callback. This request carries no fields beyond what
        // appendTokenDomainParams adds.
        if (null == callback) {
            Lg.w("MailReq/check/params error.");
            return;
        }
        String url = "/api2/mail/check?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 邮箱信息
     * @param ctx
     * @param callback
     */
    public static void boxinfo(Context ctx, RequestCallback<MailBoxWrap> callback){
        if (null == callback) {
            Lg.w("MailReq/check/params error.");
            return;
        }
        String url = "/api2/mail/boxinfo?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            // Unlike check, this passes two extra flags (true, false) to getReq. mailInIm and
            // suggestAddr pass the same pair, and mailList computes its first flag.
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback, true, false);
        }
    }
    /**
     * 签名档
     * @param ctx
     * @param callback
     */
    public static void signature(Context ctx, RequestCallback<MailSignatureWrap> callback){
        // Same flow as check, returning a MailSignatureWrap.
        if (null == callback) {
            Lg.w("MailReq/check/params error.");
            return;
        }
        String url = "/api2/mail/signature?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 获取邮件列表
     * @param ctx
     * @param type       邮件类型
     * @param pagesize   如不传，默认100
     * @param pageno     如不传，默认0
     * @param sort       排序方式
     * @param searchstr  搜索关键字
     * @param category   邮件分类
     * @param callback
     */
    public static void mailList(Context ctx, int type, int pagesize, int pageno, String sort, String searchstr, String category, RequestCallback<MailListWrap> callback){
        if (null == callback) {
            Lg.w("MailReq/mailList/params error.");
            return;
        }
        String url = "/api2/mail/all?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("type", String.valueOf(type));
            // A non-positive pagesize falls back to 100 and a negative pageno to 0. For example,
            // pagesize 0 with pageno -2 sends pagesize=100 and pageno=0, while pagesize 20 with
            // pageno 3 is sent unchanged.
            int size = 100;
            if (pagesize > 0) {
                size = pagesize;
            }
            paramsMap.put("pagesize",String.valueOf(size));
            int pno = 0;
            if(pageno >= 0) {
                pno = pageno;
            }
            paramsMap.put("pageno", String.valueOf(pno));
            // sort, searchstr and category are optional. When null or empty they are left out of
            // the map entirely, not sent as empty values.
            if (!TextUtils.isEmpty(sort)) {
                paramsMap.put("sort", sort);
            }
            if (!TextUtils.isEmpty(searchstr)) {
                paramsMap.put("searchstr",searchstr);
            }
            if(!TextUtils.isEmpty(category)) {
                paramsMap.put("category", category);
            }
            // The first extra flag is true only when the resolved page is 0, so the first page and
            // later pages reach getReq with different options.
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback, (pno == 0), false);
        }
    }

    /**
     * 移动邮件
     * @param ctx
     * @param im_id
     * @param category_id 为空则移动到默认分类 inbox
     * @param callback
     */
    public static void move(Context ctx, String im_id, String category_id, RequestCallback<BaseWrap> callback){
        // Only im_id is required. An empty category_id is a valid request, not an error.
        if (TextUtils.isEmpty(im_id)) {
            Lg.w("MailReq/move/params error.");
            return;
        }
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("im_id", im_id);
            String url = "";
            // An empty category_id selects the toinbox endpoint and omits category_id. Any other
            // value selects move and sends it: ("a", null) hits toinbox, while ("a", "7") hits
            // move with category_id=7.
            if (TextUtils.isEmpty(category_id)) {
                url = "/api2/mail/toinbox?";
            }else {
                url = "/api2/mail/move?";
                paramsMap.put("category_id", category_id);
            }
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }

    /**
     * 设置邮件分类规则
     * @param ctx
     * @param email
     * @param category_id
     * @param callback
     */
    public static void rule(Context ctx, String email, String category_id, RequestCallback<BaseWrap> callback){
        // Both email and category_id are required. Either one null or empty aborts before any
        // token lookup.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(category_id)) {
            Lg.w("MailReq/rule/params error.");
            return;
        }
        String url = "/api2/mail/rule?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("email", email);
            paramsMap.put("category_id", category_id);
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 获取某一会话的邮件
     * @param ctx
     * @param im_id
     * @param callback
     */
    public static void mailInIm(Context ctx, String im_id, RequestCallback<MailWrap> callback){
        // Fetches the mails of one conversation, keyed by im_id, with the same extra getReq flags
        // as boxinfo.
        if (TextUtils.isEmpty(im_id)) {
            Lg.w("MailReq/mailInIm/params error.");
            return;
        }
        String url = "/api2/mail/list?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("im_id", im_id);
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback, true, false);
        }
    }
    /**
     * 获取某一封邮件的详情
     * @param ctx
     * @param id
     * @param callback
     */
    public static void mailInfo(Context ctx, String id, RequestCallback<MailWrap> callback){
        // Unlike most methods here, this one identifies a single message by id rather than by the
        // conversation im_id.
        if (TextUtils.isEmpty(id)) {
            Lg.w("MailReq/mailInfo/params error.");
            return;
        }
        String url = "/api2/mail/info?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("id", id);
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }

    /**
     * 设置会话中某封邮件已读
     * @param ctx
     * @param im_id
     * @param id
     */
    public static void setMailRead(Context ctx, int type, String im_id, String id){
        // Needs both the conversation im_id and the message id, and also sends type.
        if (TextUtils.isEmpty(im_id) || TextUtils.isEmpty(id)) {
            Lg.w("MailReq/setMailRead/params error.");
            return;
        }
        String url = "/api2/mail/read?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("type", String.valueOf(type));
            paramsMap.put("im_id", im_id);
            paramsMap.put("id", id);
            // null is passed as the callback, so this method gives the caller no way to observe
            // success or failure.
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, null);
        }
    }

    /**
     * 设置会话中邮件全部已读
     * @param ctx
     * @param im_id
     */
    public static void setImAllRead(Context ctx, String im_id){
        // Marks every mail of one conversation read, with no callback. Like setMailRead, it offers
        // no result to the caller.
        if (TextUtils.isEmpty(im_id)) {
            Lg.w("MailReq/setImAllRead/params error.");
            return;
        }
        String url = "/api2/mail/readall?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("im_id", im_id);
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, null);
        }
    }

    /**
     * 删除草稿箱
     * @param ctx
     * @param id
     * @param callback
     */
    public static void removeDraft(Context ctx, String id, RequestCallback<BaseWrap> callback){
        // Takes a draft id, not an im_id, and sends it as the id field.
        if (TextUtils.isEmpty(id)) {
            Lg.w("MailReq/removeDraft/params error.");
            return;
        }
        String url = "/api2/mail/removedraft?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("id", id);
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 添加邮件分类
     * @param ctx
     * @param name
     * @param callback
     */
    public static void addCategory(Context ctx, String name, RequestCallback<MailCategoryWrap> callback){
        // The category name is required, and the result comes back as a MailCategoryWrap.
        if (TextUtils.isEmpty(name)) {
            Lg.w("MailReq/addCategory/params error.");
            return;
        }
        String url = "/api2/mail/addcategory?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("name", name);
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }

    /**
     * 分享邮件给联系人
     * @param ctx
     * @param im_id
     * @param userlist
     * @param callback
     */
    public static void shareToGlobalContact(Context ctx, String im_id, List<GlobalContact> userlist, RequestCallback<BaseWrap> callback){
        // A null or empty list aborts early. This also guarantees the loop appends at least one
        // entry, so the trailing-comma removal below never eats the opening bracket.
        if (TextUtils.isEmpty(im_id) || null == userlist || userlist.size() == 0) {
            Lg.w("MailReq/shareTo/params error.");
            return;
        }
        String url = "/api2/mail/share?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("im_id", im_id);
            StringBuilder sb = new StringBuilder("[");
            for (GlobalContact user : userlist) {
                // Each contact becomes one JSON object text followed by a comma. Only name is
                // passed through ReqUtil.gbEncoding; type, id and email are concatenated as they
                // are.
                sb.append("{\"type\":\"" + user.type + "\",\"name\":\"" + ReqUtil.gbEncoding(user.name) + "\",\"id\":\"" + user.id + "\",\"email\":\"" + user.email + "\"},");
            }
            // Drops the comma after the last object before closing, so two contacts give
            // [{...},{...}] rather than [{...},{...},].
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
            // The whole array travels as the single share_objs value.
            paramsMap.put("share_objs", sb.toString());
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }



    /**
     * 获取邮箱设置
     * @param ctx
     * @param callback
     */
    public static void getSetting(Context ctx, RequestCallback<MailSettingWrap> callback){
        // getSetting, removeSetting, syncNums, sync, clean and suggestAddr check no arguments.
        // Their callback is passed through as given, even if null.
        String url = "/api2/mail/getsetting?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }

    /**
     * 解除邮箱绑定
     * @param ctx
     * @param callback
     */
    public static void removeSetting(Context ctx, RequestCallback<BaseWrap> callback){
        String url = "/api2/mail/removesetting?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }

    /**
     * 同步邮件数
     * @param ctx
     * @param callback
     */
    public static void syncNums(Context ctx, RequestCallback<MailsyncNumsWrap> callback){
        String url = "/api2/mail/syncmailnums?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }

    /**
     * 同步邮件
     * @param ctx
     * @param callback
     */
    public static void sync(Context ctx, RequestCallback<MailSyncWrap> callback){
        String url = "/api2/mail/sync?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 清空邮箱
     * @param ctx
     * @param callback
     */
    public static void clean(Context ctx, RequestCallback<BaseWrap> callback){
        // Requests the setempty endpoint with only the token and domain fields.
        String url = "/api2/mail/setempty?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 删除邮件
     * @param ctx
     * @param callback
     */
    public static void remove(Context ctx, int type, String im_id, RequestCallback<BaseWrap> callback){
        // Only im_id is checked. type is sent as its decimal string alongside it.
        if (TextUtils.isEmpty(im_id)) {
            Lg.w("MailReq/remove/params error.");
            return;
        }
        String url = "/api2/mail/remove?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("im_id", im_id);
            paramsMap.put("type", String.valueOf(type));
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 星标邮件
     * @param ctx
     * @param im_id
     * @param setStar    true 设为星标 false 取消星标
     * @param callback
     */
    public static void star(Context ctx, String im_id, boolean setStar, RequestCallback<BaseWrap> callback){
        if (TextUtils.isEmpty(im_id)) {
            Lg.w("MailReq/star/params error.");
            return;
        }
        String url = "/api2/mail/star?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            paramsMap.put("im_id", im_id);
            // The boolean is sent as 1 to set the star and 0 to clear it.
            paramsMap.put("star", setStar ? "1" : "0");
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
        }
    }
    /**
     * 建议邮箱地址
     * @param ctx
     * @param callback
     */
    public static void suggestAddr(Context ctx, RequestCallback<MailSuggestAddrWrap> callback){
        String url = "/api2/mail/suggest?";
        Map<String, String> paramsMap = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(paramsMap)) {
            // Uses the same extra getReq flags as boxinfo and mailInIm, with no fields of its own.
            RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback, true, false);
        }
    }
}
