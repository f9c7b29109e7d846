/*
 * Builds and sends the user-related HTTP calls to the /api2 user endpoints, one static method per
 * endpoint, with no instance state. Many methods first reject a missing callback or id by logging
 * a warning and returning without calling back. Each method then fills a fresh map through
 * ReqUtil.appendTokenParams or appendTokenDomainParams, and only when that returns true adds its
 * own fields and passes a URL from Paths to RequestManager as a GET or POST. The only shared value
 * is the search group tag, which lets each contact search cancel the ones still pending before it.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.BindDeviceWrap;
import com.synetix.joywok.entity.net.wrap.BindMobileWrap;
import com.synetix.joywok.entity.net.wrap.ClientWrap;
import com.synetix.joywok.entity.net.wrap.CommonObjsWrap;
import com.synetix.joywok.entity.net.wrap.EmailSuffixWrap;
import com.synetix.joywok.entity.net.wrap.FollowUsersWrap;
import com.synetix.joywok.entity.net.wrap.GlobalContactWrap;
import com.synetix.joywok.entity.net.wrap.InvitePhoneWrap;
import com.synetix.joywok.entity.net.wrap.JMUserIdWrap;
import com.synetix.joywok.entity.net.wrap.MyDomainsWrap;
import com.synetix.joywok.entity.net.wrap.QRCodeUserInfoWrap;
import com.synetix.joywok.entity.net.wrap.RankingWrap;
import com.synetix.joywok.entity.net.wrap.RolesWrap;
import com.synetix.joywok.entity.net.wrap.ScoreWrap;
import com.synetix.joywok.entity.net.wrap.SimpleUserInfoWrap;
import com.synetix.joywok.entity.net.wrap.UserListWrap;
import com.synetix.joywok.entity.net.wrap.UserShowWrap;
import com.synetix.joywok.entity.net.wrap.UserinfoWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UsersReq {

    /**
     * Group tag shared by searchGlobalContact and cancelSearchGlobalContact; both cancel whatever
     * RequestManager holds under this tag, so reusing it for another request would let a search
     * cancel that request too.
     */
    private final static String GLOBAL_CONTACT_SEARCH_GROUP = "GlobalContact_search";

    /**
     * Passes a null tag, so callers that need to control concurrent detail requests must use the
     * four-argument form.
     */
    public static void userInfo(Context context, String uid, RequestCallback<UserinfoWrap> cb) {
        userInfo(context, uid, cb, null);
    }

    /**
     * 请求用户详细信息
     *
     * @param context
     * @param uid
     * @param cb
     * @param tag     控制并发请求
     */
    public static void userInfo(Context context, String uid, RequestCallback<UserinfoWrap> cb, Object tag) {
        // On a failed check the method only logs and returns; the callback is never invoked, so
        // the caller gets no error notification.
        if (TextUtils.isEmpty(uid) || cb == null) {
            Lg.w("UsersReq/userInfo/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        // When the ReqUtil helper returns false nothing is sent and the callback is not called;
        // this same gate guards every request in this class.
        if (ReqUtil.appendTokenParams(parmas)) {
            parmas.put("id", uid);
            // Unlike the other calls here, this one forwards the caller's tag to RequestManager.
            RequestManager.getReq(context, Paths.url("/api2/users/userinfo?"), parmas, cb, true, tag, false);
        }
    }

    /**
     * 获取用户基本信息
     *
     * @param uid
     * @param cb
     */
    public static void userBaseInfo(Context context, String uid, RequestCallback<UserinfoWrap> cb, boolean sync) {
        if (TextUtils.isEmpty(uid) || cb == null) {
            Lg.w("UsersReq/userBaseInfo/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        // Uses appendTokenDomainParams, while userInfo uses appendTokenParams, even though both
        // send the user id under "id".
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            parmas.put("id", uid);
            // The flag only chooses RequestManager.syncGetReq over getReq; the URL and parameters
            // are identical either way.
            if (sync) {
                RequestManager.syncGetReq(context, Paths.url("/api2/users/userbase?"), parmas, cb);
            } else {
                RequestManager.getReq(context, Paths.url("/api2/users/userbase?"), parmas, cb);
            }
        }
    }

    /**
     * 获取用户详细信息
     *
     * @param context
     * @param uid
     * @param cb
     */
    public static void userShowInfo(Context context, String uid, RequestCallback<UserShowWrap> cb) {
        if (TextUtils.isEmpty(uid) || cb == null) {
            Lg.w("UsersReq/userShowInfo/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            // This endpoint and usersimple take the id under "uid", whereas userinfo and userbase
            // use "id".
            parmas.put("uid", uid);
            RequestManager.getReq(context, Paths.url("/api2/users/show?"), parmas, cb, true, false);
        }
    }

    public static void userSimpleInfo(Context context, String uid, RequestCallback<SimpleUserInfoWrap> cb) {
        if (TextUtils.isEmpty(uid) || cb == null) {
            Lg.w("UsersReq/userShowInfo/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            parmas.put("uid", uid);
            RequestManager.getReq(context, Paths.url("/api2/users/usersimple?"), parmas, cb, true, false);
        }
    }

    public static void emailsuffix(Context context, RequestCallback<EmailSuffixWrap> cb) {
        if (cb == null) {
            Lg.w("UsersReq/emailsuffix/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            RequestManager.getReq(context, Paths.url("/api2/users/emailsuffix?"), parmas, cb, true, false);
        }
    }

    public static void invitePhone(Context context, String phone, RequestCallback<InvitePhoneWrap> cb) {
        if (TextUtils.isEmpty(phone) || cb == null) {
            Lg.w("UsersReq/invitePhone/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            // The phone is sent as "mobile" through the short getReq overload with no extra flags.
            parmas.put("mobile", phone);
            RequestManager.getReq(context, Paths.url("/api2/users/mobile?"), parmas, cb);
        }
    }

    /**
     * 用户所属的域
     *
     * @param cb
     */
    public static void mydomains(Context context, RequestCallback<MyDomainsWrap> cb) {
        if (cb == null) {
            Lg.w("UsersReq/mydomains/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            RequestManager.getReq(context, Paths.url("/api2/users/domains?"), parmas, cb, true, false);
        }
    }

    public static void inviteDomains(Context context, RequestCallback<MyDomainsWrap> cb) {
        if (cb == null) {
            Lg.w("UsersReq/mydomains/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        // Differs from mydomains in both the path prefix (/api2/user/ instead of /api2/users/) and
        // the helper, appendTokenParams instead of appendTokenDomainParams.
        if (ReqUtil.appendTokenParams(parmas)) {
            RequestManager.getReq(context, Paths.url("/api2/user/domains?"), parmas, cb, true, false);
        }
    }

    /**
     * 关注/粉丝
     *
     * @param context
     * @param cb
     */
    public static void follows(Context context, RequestCallback<FollowUsersWrap> cb, boolean myfan) {
        if (cb == null) {
            Lg.w("UsersReq/mydomains/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            // myfan true selects the fans list and false the following list; both decode into the
            // same FollowUsersWrap type.
            String path = myfan ? "/api2/users/myfans?" : "/api2/users/myfollowing?";
            RequestManager.getReq(context, Paths.url(path), parmas, cb, true, false);
        }
    }

    /**
     * @param context
     * @param country 国家代码
     * @param mobile  用户的手机号
     * @param cb
     */
    public static void bindMobile(Context context, String country, String mobile, RequestCallback<BindMobileWrap> cb) {
        if (cb == null) {
            Lg.w("UsersReq/bindMobile/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenParams(parmas)) {
            // The country key is left out entirely when empty rather than sent blank; mobile is
            // put in even when null or empty.
            if (!StringUtils.isEmpty(country)) {
                parmas.put("country", country);
            }
            parmas.put("mobile", mobile);
            RequestManager.getReq(context, Paths.url("/api2/users/bindmobilereq?"), parmas, cb, false, false);
        }
    }

    /**
     * @param mobile 需要删除的手机号
     * @param cb
     */
    public static void unbindMobile(Context context, String mobile, RequestCallback<BindMobileWrap> cb) {
        if (cb == null) {
            Lg.w("UsersReq/unbindMobile/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            parmas.put("mobile", mobile);
            RequestManager.getReq(context, Paths.url("/api2/users/unbindmobile"), parmas, cb, false, false);
        }
    }

    /**
     * 校验绑定手机
     *
     * @param context
     * @param cb
     */
    public static void checkBindMobile(Context context, String mobile, String verify, RequestCallback<BaseWrap> cb) {
        if (cb == null) {
            Lg.w("UsersReq/bindMobile/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenParams(parmas)) {
            // Neither mobile nor verify is checked, so the pair is sent exactly as given.
            parmas.put("mobile", mobile);
            parmas.put("verify", verify);
            RequestManager.getReq(context, Paths.url("/api2/users/checkbind?"), parmas, cb, false, false);
        }
    }

    /**
     * @param op_type 2: 查询，1：开启，3：停用
     * @param cb
     */
    public static void opdevice(Context context, int op_type, RequestCallback<BindDeviceWrap> cb) {
        if (cb == null) {
            Lg.w("UsersReq/bindMobile/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            // The int becomes a decimal string, e.g. 3 becomes "3"; the device id read from
            // DeviceUtil goes alongside it and is logged at debug level.
            parmas.put("op_type", "" + op_type);
            String device_id = DeviceUtil.getDeviceId(context);
            parmas.put("device_id", device_id);
            Lg.d("device_id:" + device_id);
            RequestManager.getReq(context, Paths.url("/api2/users/opdevicestatus?"), parmas, cb, false, false);
        }
    }

    public static void deviceauth(Context context, String devicePlatform, RequestCallback<BaseWrap> cb) {
        if (cb == null) {
            Lg.w("UsersReq/deviceauth/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            parmas.put("devicePlatform", devicePlatform);
            // Sent as a POST, unlike the other device call above, which uses GET.
            RequestManager.postReq(context, Paths.url("/api2/users/deviceauth"), parmas, cb, false, false);
        }
    }

    /**
     * 获取最新通讯录列表
     *
     * @param context
     * @param update_at
     * @param iRequestCallback
     */
    public static void globalContact(Context context, int update_at, RequestCallback<GlobalContactWrap> iRequestCallback) {
        // No callback or range check here; the argument named update_at is sent under the key
        // "updated_at", e.g. 0 becomes "0".
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            parmas.put("updated_at", String.valueOf(update_at));
            RequestManager.getReq(context, Paths.url("/api2/users/objslist?"), parmas, iRequestCallback);
        }
    }

    /**
     * 搜索通讯录
     *
     * @param context
     * @param searchkey        搜索关键字
     * @param pagesize         每页条目数
     * @param pageno           页索引
     * @param curDomain        true:只搜索自己所在域， false:搜索所有
     * @param iRequestCallback
     */
    public static void searchGlobalContact(Context context, String searchkey, int pagesize, int pageno, boolean curDomain, RequestCallback<GlobalContactWrap> iRequestCallback) {
        // Only an empty keyword is rejected; a null callback is passed on to RequestManager
        // unchecked.
        if (TextUtils.isEmpty(searchkey)) {
            Lg.w("UsersReq/searchGlobalContact/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            parmas.put("sk", String.valueOf(searchkey));
            // Out-of-range paging is clamped rather than rejected: pagesize 0 becomes "20", pageno
            // -3 becomes "0", and curDomain true gives type "0", false gives "1".
            parmas.put("pagesize", String.valueOf(pagesize > 0 ? pagesize : 20));
            parmas.put("pageno", String.valueOf(pageno < 0 ? 0 : pageno));
            parmas.put("type", String.valueOf(curDomain ? 0 : 1));
            //取消之前的请求
            RequestManager.cancelReqGroup(context, GLOBAL_CONTACT_SEARCH_GROUP);
            RequestManager.getReq(context, Paths.url("/api2/users/searchobjs?"), parmas, iRequestCallback, GLOBAL_CONTACT_SEARCH_GROUP);
        }
    }

    /**
     * Cancels by the same group tag, so it also drops a search that searchGlobalContact has just
     * started.
     */
    public static void cancelSearchGlobalContact(Context context) {
        RequestManager.cancelReqGroup(context, GLOBAL_CONTACT_SEARCH_GROUP);
    }

    /**
     * 关注用户
     *
     * @param context
     * @param userID   被关注用户的 ID
     * @param domainID 如果是跨域关注，需要附上 domain_id 参数
     * @param callback
     */
    public static void followUser(Context context, String userID, String domainID, RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("UsersReq/followUser/params error.");
            return;
        }

        boolean boo = false;
        Map<String, String> parmas = new HashMap<String, String>();
        // A null or empty domainID takes the appendTokenDomainParams branch; any other value uses
        // appendTokenParams and adds domain_id explicitly. Either branch must succeed before uid
        // is added.
        if (StringUtils.isEmpty(domainID)) {
            boo = ReqUtil.appendTokenDomainParams(parmas);
        } else {
            boo = ReqUtil.appendTokenParams(parmas);
            parmas.put("domain_id", domainID);
        }
        if (boo) {
            parmas.put("uid", userID);
            RequestManager.getReq(context, Paths.url("/api2/users/follow?"), parmas, callback, false, false);
        }
    }

    /**
     * A null domain always falls into the appendTokenDomainParams branch of the full form.
     */
    public static void followUser(Context context, String userID, RequestCallback<BaseWrap> callback) {
        UsersReq.followUser(context, userID, null, callback);
    }

    /**
     * 取消关注用户
     *
     * @param context
     * @param userID
     * @param domainID
     * @param callback
     */
    public static void unfollowUser(Context context, String userID, String domainID, RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("UsersReq/unfollowUser/params error.");
            return;
        }

        boolean boo = false;
        Map<String, String> parmas = new HashMap<String, String>();
        // Same domain branching as followUser, so a cross-domain unfollow needs the domain id
        // passed in.
        if (StringUtils.isEmpty(domainID)) {
            boo = ReqUtil.appendTokenDomainParams(parmas);
        } else {
            boo = ReqUtil.appendTokenParams(parmas);
            parmas.put("domain_id", domainID);
        }
        if (boo) {
            parmas.put("uid", userID);
            RequestManager.getReq(context, Paths.url("/api2/users/unfollow?"), parmas, callback, false, false);
        }
    }

    public static void unfollowUser(Context context, GlobalContact user, RequestCallback<BaseWrap> callback) {
        // A following value of 2 shows the unfollow_error_msg toast and sends nothing, and the
        // callback is not called; any other value unfollows by user.id with no domain.
        if (user.relation.following == 2) {
            Toast.makeText(context, R.string.unfollow_error_msg, Toast.LENGTH_SHORT).show();
        } else {
            unfollowUser(context, user.id, null, callback);
        }
    }

    /**
     * 获取二维码中的用户信息
     *
     * @param context
     * @param userID
     * @param callback
     */
    public static void qrcodeUserInfo(Context context, String userID, RequestCallback<QRCodeUserInfoWrap> callback) {
        if (callback == null) {
            Lg.w("UsersReq/qrcodeUserInfo/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<String, String>();
        // The uid is not checked; an empty or null value is put into the map as given.
        if (ReqUtil.appendTokenParams(parmas)) {
            parmas.put("uid", userID);
            RequestManager.getReq(context, Paths.url("/api2/user/info?"), parmas, callback, true, false);
        }
    }

    /**
     * 发送邀请
     *
     * @param context
     * @param email
     * @param domainID
     * @param callback
     */
    public static void inviteUser(Context context, String email, String domainID, RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("UsersReq/inviteUser/params error.");
            return;
        }

        boolean boo = false;
        Map<String, String> parmas = new HashMap<String, String>();
        if (StringUtils.isEmpty(domainID)) {
            boo = ReqUtil.appendTokenDomainParams(parmas);
        } else {
            boo = ReqUtil.appendTokenParams(parmas);
            parmas.put("domain_id", domainID);
        }
        if (boo) {
            parmas.put("email", "[" + email + "]");
            RequestManager.getReq(context, Paths.url("/api2/users/invite?"), parmas, callback);
        }
    }

    public static void inviteUser(Context context, List<String> emails, RequestCallback<BaseWrap> callback) {
        // A null or empty list is rejected, but the callback is not checked here.
        if (emails == null || emails.size() == 0) {
            Lg.w("UsersReq/inviteUser/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            StringBuffer sb = new StringBuffer("[");
            String email = null;
            int size = emails.size();
            for (int i = 0; i < size; i++) {
                email = emails.get(i);
                sb.append("\"").append(email).append("\"");
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            sb.append("]");
            parmas.put("emails", sb.toString());
            RequestManager.postReq(context, Paths.url("/api2/users/invite?"), parmas, callback);
        }
    }

    public static void inviteUserByID(Context context, String userID, String domainID, RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("UsersReq/inviteUser/params error.");
            return;
        }

        boolean boo = false;
        Map<String, String> parmas = new HashMap<String, String>();
        // Same domain branching as followUser; the user is then named by "uid" rather than by
        // email.
        if (StringUtils.isEmpty(domainID)) {
            boo = ReqUtil.appendTokenDomainParams(parmas);
        } else {
            boo = ReqUtil.appendTokenParams(parmas);
            parmas.put("domain_id", domainID);
        }
        if (boo) {
            parmas.put("uid", userID);
            RequestManager.getReq(context, Paths.url("/api2/users/invitebyid?"), parmas, callback, false, false);
        }
    }

    /**
     * 获取用户等级
     *
     * @param context
     * @param userID
     * @param callback
     */
    public static void userScore(Context context, String userID, RequestCallback<ScoreWrap> callback) {
        if (callback == null) {
            Lg.w("UsersReq/userScore/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<String, String>();
        if (ReqUtil.appendTokenParams(parmas)) {
            // The uid is not validated and is sent as given, even when empty.
            parmas.put("uid", userID);
            RequestManager.getReq(context, Paths.url("/api2/user/score?"), parmas, callback, true, false);
        }
    }

    /**
     * 获取积分榜数据
     *
     * @param context
     * @param type        0：有用信息数，1：点赞，2：签到 ，3：完善个人资料，4：私信，5：知识分享
     * @param callback
     */
    public static void userScoreRanking(Context context, int type, RequestCallback<RankingWrap> callback) {
        if (callback == null) {
            Lg.w("UsersReq/userScoreRanking/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<String, String>();
        if (ReqUtil.appendTokenParams(parmas)) {
            // The type number is sent as its decimal string, e.g. 2 becomes "2".
            parmas.put("type", "" + type);
            RequestManager.getReq(context, Paths.url("/api2/user/scoreranking?"), parmas, callback, true, false);
        }
    }

    /**
     * 获取常用应用和群组
     *
     * @param context
     * @param callback
     */
    public static void commonUseObjs(Context context, RequestCallback<CommonObjsWrap> callback) {
        if (callback == null) {
            Lg.w("UsersReq/commonUseObjs/params error.");
            return;
        }
        Map<String, String> parmas = new HashMap<String, String>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            RequestManager.getReq(context, Paths.url("/api2/users/favoriteobjs?"), parmas, callback, true, true);
        }
    }

    /**
     * 更新用户信息
     * nickname 用户名称
     * signature 个性签名
     * city 所在城市
     * mobile 手机号
     * inputtime 输入入职时间
     *
     * @param context
     * @param iRequestCallback
     */
    public static void modifyUser(Context context, Map<String, String> parmas, RequestCallback<UserinfoWrap> iRequestCallback) {
        // A null map is replaced with an empty one; otherwise the caller's own map object, not a
        // copy, is passed to appendTokenParams and then posted.
        if (parmas == null) {
            parmas = new HashMap<>();
        }
        if (ReqUtil.appendTokenParams(parmas)) {
            RequestManager.postReq(context, Paths.url("/api2/users/moduser?"), parmas, iRequestCallback);
        }
    }

    /**
     * @param fileParams 以参数名为key，同名路径列表为value的文件参数
     * @param callback
     */
    public static void uploadPicture(Context context, Map<String, List<String>> fileParams, RequestCallback<BaseWrap> callback) {
        // A null or empty file map is rejected. Files go to RequestManager as a separate argument,
        // while parmas carries only what appendTokenParams adds.
        if (fileParams == null || fileParams.size() == 0) {
            Lg.w("UsersReq/uploadPicture/params error.");
            return;
        }

        Map<String, String> parmas = new HashMap<String, String>();
        if (ReqUtil.appendTokenParams(parmas)) {
            RequestManager.postReq(context, Paths.url("/api2/users/picture?"), parmas, fileParams, callback);
        }
    }

    public static void changePwd(Context context, String oldpwd, String newpwd, RequestCallback<BaseWrap> callback) {
        // Both passwords must be non-empty; the old one is posted as "oldpwd" and the new one as
        // "newpassword".
        if (TextUtils.isEmpty(oldpwd) || TextUtils.isEmpty(newpwd)) {
            Lg.w("UsersReq/changePwd/params error.");
            return;
        }

        Map<String, String> parmas = new HashMap<String, String>();
        if (ReqUtil.appendTokenParams(parmas)) {
            parmas.put("oldpwd", oldpwd);
            parmas.put("newpassword", newpwd);
            RequestManager.postReq(context, Paths.url("/api2/users/pwd?"), parmas, callback);
        }
    }

    /**
     * No callback check is made before the request is issued.
     */
    public static void myfollowinguids(Context context, RequestCallback<JMUserIdWrap> callback) {
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            RequestManager.getReq(context, Paths.url("/api2/users/myfollowinguids?"), parmas, callback, true, false);
        }
    }

    /**
     * 校验密码
     *
     * @param context
     * @param oldpwd
     * @param callback
     */
    public static void checkPwd(Context context, String oldpwd, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(oldpwd)) {
            Lg.w("UsersReq/checkPwd/params error.");
            return;
        }

        Map<String, String> parmas = new HashMap<String, String>();
        if (ReqUtil.appendTokenParams(parmas)) {
            // The password argument named oldpwd is posted under the key "pwd".
            parmas.put("pwd", oldpwd);
            RequestManager.postReq(context, Paths.url("/api2/users/checkpwd?"), parmas, callback);
        }
    }


    /**
     * Unlike changePwd, only the new password is posted; no old password is required.
     */
    public static void resetpwd(Context context, String newpassword, RequestCallback<BaseWrap> callback) {
        if (TextUtils.isEmpty(newpassword)) {
            Lg.w("UsersReq/resetpwd/params error.");
            return;
        }

        Map<String, String> parmas = new HashMap<String, String>();
        if (ReqUtil.appendTokenParams(parmas)) {
            parmas.put("newpassword", newpassword);
            RequestManager.postReq(context, Paths.url("/api2/users/resetpwd?"), parmas, callback);
        }
    }

    /**
     * @param pageno  pageno:0， #返回主管列表、部门人员
     *                pageno:>=1，#返回随机猜测人员列表
     * @param context
     * @param cb
     */
    public static void recommendList(Context context, int pageno, int pagesize, RequestCallback<UserListWrap> cb) {
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            // Paging is clamped: pageno -1 becomes "0" and pagesize 0 becomes "20". The flag
            // passed to getReq is pageno == 0, so only the first-page request differs from later
            // ones in that argument.
            parmas.put("pageno", String.valueOf(pageno > 0 ? pageno : 0));
            parmas.put("pagesize", String.valueOf(pagesize <= 0 ? 20 : pagesize));
            RequestManager.getReq(context, Paths.url("/api2/users/recommendcolleagueslist?"), parmas, cb, pageno == 0, false);

        }
    }

    /**
     * 获取域内的角色列表
     *
     * @param cb
     * @param context
     */
    public static void domainroles(Context context, RequestCallback<RolesWrap> cb) {
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            RequestManager.getReq(context, Paths.url("/api2/users/domainroles?"), parmas, cb, true, false);

        }
    }

    /**
     * 获取角色下的用户列表
     *
     * @param role_id
     * @param cb
     * @param context
     */
    public static void roleusers(Context context, String role_id, RequestCallback<UserListWrap> cb) {
        Map<String, String> parmas = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(parmas)) {
            // The role id is formatted into the path through Paths.urlId instead of being sent as
            // a query parameter.
            RequestManager.getReq(context, Paths.urlId("/api2/users/roleusers/%s", role_id), parmas, cb, true, false);

        }
    }

    /**
     * @param context
     * @param uids    用户ID列表,["abcde1","abcde2"], 用@拼起来的字符串。 即"abcde1@abcde2"
     *                type:1=查询用户列表，2=对应用户信息转换成了简洁的人员格式 返回的数据结构与查询指定角色的用户信息接口一样
     */
    public static void getUsers(Context context, String uids, String type, RequestCallback<UserListWrap> cb) {
        // Neither uids nor type is validated; both are posted as given.
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("uids", uids);
            params.put("type", type);
            RequestManager.postReq(context, Paths.url("/api2/users/getusers?"), params, cb, true, false);
        }
    }


    /**
     * 获取常用的应用
     *
     * @param context
     * @param type    1=查询常用应用列表
     */
    public static void offenobjs(Context context, String type, RequestCallback<CommonObjsWrap> cb) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // The type string is sent as given, with no check against the documented value.
            params.put("type", type);
            RequestManager.getReq(context, Paths.url("/api2/users/offenobjs?"), params, cb, true, false);
        }
    }

    //上线码的扫码预操作，用来取用户头像信息，签名授权操作的时候才能用到
    public static void preauth(Context context, String tmp_token, RequestCallback<BaseWrap> cb) {
        // preauth, auth, authCancel, client, phoneMute and authlogout share one shape:
        // appendTokenParams with no input or callback checks, a GET with both trailing flags
        // false, and tmp_token put in as given where present.
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenParams(params)) {
            params.put("tmp_token", tmp_token);
            RequestManager.getReq(context, Paths.url("/api2/user/preauth?"), params, cb, false, false);
        }
    }

    /**
     * 扫码授权登录
     *
     * @param context
     * @param tmp_token
     * @param cb
     */
    public static void auth(Context context, String tmp_token, RequestCallback<BaseWrap> cb) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenParams(params)) {
            params.put("tmp_token", tmp_token);
            RequestManager.getReq(context, Paths.url("/api2/user/auth?"), params, cb, false, false);
        }
    }

    /**
     * 取消登录
     *
     * @param context
     * @param tmp_token
     * @param cb
     */
    public static void authCancel(Context context, String tmp_token, RequestCallback<BaseWrap> cb) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenParams(params)) {
            params.put("tmp_token", tmp_token);
            RequestManager.getReq(context, Paths.url("/api2/user/authcancel?"), params, cb, false, false);
        }
    }

    /**
     * 扫码登录信息展示
     *
     * @param context
     * @param cb
     */
    public static void client(Context context, RequestCallback<ClientWrap> cb) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenParams(params)) {
            RequestManager.getReq(context, Paths.url("/api2/user/client?"), params, cb, false, false);
        }
    }

    /**
     * 扫码登录中，手机开启勿扰模式
     *
     * @param context
     * @param type
     * @param cb
     */
    public static void phoneMute(Context context, int type, RequestCallback<BaseWrap> cb) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenParams(params)) {
            // The int is sent as its decimal string, e.g. 1 becomes "1".
            params.put("type", "" + type);
            RequestManager.getReq(context, Paths.url("/api2/user/mute?"), params, cb, false, false);
        }
    }

    /**
     * 扫码登录退出登录
     *
     * @param context
     * @param cb
     */
    public static void authlogout(Context context, RequestCallback<BaseWrap> cb) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenParams(params)) {
            RequestManager.getReq(context, Paths.url("/api2/user/authlogout?"), params, cb, false, false);
        }
    }



}
