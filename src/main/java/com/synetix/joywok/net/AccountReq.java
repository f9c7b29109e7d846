/*
 * Builds and sends the app's account HTTP requests (password login, device login, ping, SMS check,
 * registration, password recovery and reset, verification, logout, config, device status, push
 * token) through RequestManager, each with its parameters gathered in a map. Login, deviceLogin,
 * ping and checkSns share one response path: onLoginRespBack or onPingRespBack applies any
 * downloaded config and posts the user client event. They then either store the user, token and
 * config through handleLoginRespData and call doLoginSuccess, or route to doLoginFail. State
 * passes between calls through Preferences: the token, user id, salt, last user JSON and config
 * JSON saved after a good login are read back later by deviceLogin, ping, logout, checkSns and the
 * cached-login fallback in onLoginReqFail. Outcomes reach the caller through LoginCallback as a
 * success, a cache login or an integer failure code.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMConfig;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.db.GlobalContactSyncHelper;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.ConfigWrap;
import com.synetix.joywok.entity.net.wrap.ForgetPwWrap;
import com.synetix.joywok.entity.net.wrap.LoginVerifyWrap;
import com.synetix.joywok.entity.net.wrap.LoginWrap;
import com.synetix.joywok.entity.net.wrap.RegisterWrap;
import com.synetix.joywok.events.JMUserStatusEvent;
import com.synetix.joywok.events.RefreshEvent;
import com.synetix.joywok.helper.CrashHandler;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.helper.StatisticsHelper;
import com.synetix.joywok.helper.TimeHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.net.core.WrapRespInterceptor;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.XMPPService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Many APIs relates on Account.
 */
public class AccountReq {

    public static void login(Context context, String domain, String email, String password, LoginCallback loginCallback) {
        // With an empty email or password the request is never sent and loginCallback is never
        // called, so the caller gets no answer at all.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Lg.w("AccountReq/login/params error.");
            return;
        }
        BaseReqCallback<LoginWrap> reqCallback = new BaseReqCallback<LoginWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                //success
                if (wrap != null && wrap.jmStatus != null) {
                    // systime is multiplied by the long 1000L, so the product is computed in long
                    // arithmetic and cannot overflow int before it reaches the time sync.
                    TimeHelper.timeSynchronization(wrap.jmStatus.systime * 1000L);
                }
                // Status codes 101 and 102 do not finish the login. The access token is stored and
                // VERIFY_PHONE_NUMBER is set true, then the code is passed to onLoginFailed so the
                // caller can branch on it. For 101 the bind-mobile value is also stored, and the
                // email is remembered as both the current and the old user name. checkSns later
                // sends the token saved here.
                if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 101) {
                    Preferences.saveString(Preferences.KEY.TOKEN, wrap.jmStatus.access_token);
                    //手机绑定信息
                    Preferences.saveString(Preferences.KEY.BIND_MOBILE, wrap.jmStatus.bindmobile);
                    Preferences.saveString(Preferences.KEY.USER_NAME, email);
                    Preferences.saveString(Preferences.KEY.OLD_USER_NAME, email);
                    Preferences.saveBoolean(Preferences.KEY.VERIFY_PHONE_NUMBER, true);
                    loginCallback.onLoginFailed(wrap.jmStatus.code);
                    return;
                } else if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 102) {
                    Preferences.saveString(Preferences.KEY.TOKEN, wrap.jmStatus.access_token);
                    Preferences.saveBoolean(Preferences.KEY.VERIFY_PHONE_NUMBER, true);
                    loginCallback.onLoginFailed(wrap.jmStatus.code);
                    return;
                } else {
                    // Every other result clears the verification flag and goes through the shared
                    // response check. A null wrap also lands here, and onLoginRespBack then only
                    // logs, with no callback.
                    Preferences.saveBoolean(Preferences.KEY.VERIFY_PHONE_NUMBER, false);
                    onLoginRespBack(context, (LoginWrap) wrap, email, password, loginCallback);
                }

            }

            @Override
            public void onFailed(String msg) {
                // A transport failure is given code 400. onLoginReqFail may still turn it into a
                // cache login if the last login succeeded for this same email.
                onLoginReqFail(context, 400, msg, email, loginCallback);
            }

            @Override
            public Class getWrapClass() {
                return LoginWrap.class;
            }

            @Override
            public void onCompleted() {
                // Runs after either success or failure, so any shown dialog is closed whatever the
                // outcome.
                JWDialog.dismissDialog(null);
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("appkey", "YOUR_APP_KEY");
        params.put("appsecret", "YOUR_APP_SECRET");
        // The device id is sent under the key "pushtoken" here, while deviceLogin and pubshtoken
        // send it as "device_id".
        params.put("pushtoken", DeviceUtil.getDeviceId(context));
        // domain is optional and is left out of the request when null.
        if (domain != null) {
            params.put("domain", domain);
        }
        params.put("devicePlatform", DeviceUtil.getDevicePlatform(context));
        params.put("password", password);
        params.put("email", email);
        // The mute setting defaults to 1 when it was never saved and is sent as a decimal string.
        int mute = Preferences.getInteger(Preferences.KEY.PHONE_MUTE, 1);
        params.put("mute", "" + mute);
        params.put("app_ver", MyApp.getAppVerson(context));
        RequestManager.postReq(context, Paths.url("/api2/account/login?"), params, reqCallback);
    }

    /**
     * Logs in without a password, using a user id and the salt that handleLoginRespData stored
     * after an earlier successful login.
     */
    public static void deviceLogin(Context context, LoginCallback loginCallback, String userId) {
        RequestCallback<LoginWrap> reqCallback = new BaseReqCallback<LoginWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                if (wrap != null && wrap.jmStatus != null) {
                    TimeHelper.timeSynchronization(wrap.jmStatus.systime * 1000L);
                }
                // loginname and passwd are null, so handleLoginRespData leaves the stored
                // USER_NAME and OLD_USER_NAME untouched.
                onLoginRespBack(context, (LoginWrap) wrap, null, null, loginCallback);
            }

            @Override
            public void onFailed(String msg) {
                // A failure here reports code 0 straight to the callback, with no toast and no
                // cached-login fallback.
                loginCallback.onLoginFailed(0);
            }

            @Override
            public Class getWrapClass() {
                return LoginWrap.class;
            }

            @Override
            public void onCompleted() {
                JWDialog.dismissDialog(null);
            }
        };

        String uid;
        // An explicit userId wins. Otherwise the stored USER_ID is used, and the empty string is
        // sent if neither exists.
        if (!StringUtils.isEmpty(userId)) {
            uid = userId;
        } else {
            uid = Preferences.getString(Preferences.KEY.USER_ID, "");
        }
        // The salt comes from the last handleLoginRespData run and is "" if none has happened.
        String salt = Preferences.getString(Preferences.KEY.SALT, "");
        Map<String, String> params = new HashMap<>();
        params.put("appkey", "YOUR_APP_KEY");
        params.put("appsecret", "YOUR_APP_SECRET");
        params.put("device_id", DeviceUtil.getDeviceId(context));
        params.put("app_ver", MyApp.getAppVerson(context));
        params.put("uid", uid);
        params.put("salt", salt);
        int mute = Preferences.getInteger(Preferences.KEY.PHONE_MUTE, 1);
        params.put("mute", "" + mute);
        RequestManager.postReq(context, Paths.url("/api2/account/devicelogin"), params, reqCallback);
    }

    public static void deviceLogin(Context context, LoginCallback loginCallback) {
        // Passing null makes the overload above fall back to the stored user id.
        deviceLogin(context, loginCallback, null);
    }

    /**
     * Refreshes the session with an existing token and uploads activity statistics and the mute
     * setting. isOpenInterceptor decides what onIntercepte returns.
     */
    public static void ping(Context context, String token, LoginCallback loginCallback, boolean isOpenInterceptor) {
        if (TextUtils.isEmpty(token)) {
            Lg.w("AccountReq/ping/params error.");
            return;
        }
        RequestCallback<LoginWrap> reqCallback = new BaseReqCallback<LoginWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                if (wrap != null && wrap.jmStatus != null) {
                    TimeHelper.timeSynchronization(wrap.jmStatus.systime * 1000L);
                }

                // Statistics are cleared on any successful response callback, even one that later
                // turns out to be an error, because active_info has already been sent in this
                // request.
                StatisticsHelper.clearData();  //上传活跃信息成功，清除统计的数据
                // errcode 20100 is handed straight to the callback, skipping onPingRespBack and
                // therefore the config, event and storage steps.
                if (wrap != null && wrap.errcode == 20100) {
                    loginCallback.onLoginFailed(wrap.errcode);
                } else {
                    onPingRespBack(context, (LoginWrap) wrap, null, null, loginCallback);
                }
            }

            @Override
            public void onFailed(String msg) {
                // A transport failure is reported as -1, which lets callers tell it apart from
                // deviceLogin's 0 and login's 400.
                loginCallback.onLoginFailed(-1);
            }

            @Override
            public Class getWrapClass() {
                return LoginWrap.class;
            }

            @Override
            public void onCompleted() {
                JWDialog.dismissDialog(null);
            }

            @Override
            public boolean onIntercepte(WrapRespInterceptor interceptor, BaseWrap respWrap) {
                // Returns the inverse of isOpenInterceptor: false when it is true, true when it is
                // false.
                if (isOpenInterceptor) {
                    return false;
                } else {
                    return true;
                }

            }
        };

        Map<String, String> params = new HashMap<>();
        params.put("access_token", token);
        params.put("appkey", "YOUR_APP_KEY");
        // Sends the contact sync time. If the response answers with addressbook_sync == 1,
        // onPingRespBack starts GlobalContactSyncService.
        params.put("addr_updated_at", String.valueOf(GlobalContactSyncHelper.getInstance().getUpdatedTime()));

        //上传活动信息
        String active_info = StatisticsHelper.getActiveInfo();
        // active_info is only sent when there is collected data, and it is cleared in onSuccess
        // once the server has answered.
        if (!StringUtils.isEmpty(active_info)) {
            params.put("active_info", active_info);
        }
        //上传免打扰设置
        int mute = Preferences.getInteger(Preferences.KEY.PHONE_MUTE, 1);
        params.put("mute", "" + mute);
        params.put("app_ver", MyApp.getAppVerson(context));
        RequestManager.postReq(context, Paths.url("/api2/account/ping?"), params, reqCallback);
    }

    public static void register(Context context, String email, RequestCallback<RegisterWrap> reqCallback) {
        // Returns silently when the email is empty or the callback is null. The response goes
        // straight to reqCallback without the shared login handling.
        if (TextUtils.isEmpty(email) || reqCallback == null) {
            Lg.w("AccountReq/register/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        RequestManager.getReq(context, Paths.url("/api2/account/register?"), params, reqCallback);
    }

    public static void forgetPw(Context context, String email, RequestCallback<ForgetPwWrap> reqCallback) {
        // Same guard as register: nothing is sent without an email and a callback.
        if (TextUtils.isEmpty(email) || reqCallback == null) {
            Lg.w("AccountReq/forgetPw/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        RequestManager.getReq(context, Paths.url("/api2/account/forget?"), params, reqCallback);
    }

    public static void logout(Context context) {
        // Sends the logout request with a null callback, so its result is not observed.
        logout(context, null);
    }

    public static void logout(Context context, BaseReqCallback callback) {
        // The token saved at login is required. With none stored, nothing is sent, and this method
        // itself does not clear any local preferences.
        String token = Preferences.getString(Preferences.KEY.TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            Lg.w("AccountReq/logout/params error.");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("access_token", token);
        RequestManager.getReq(context, Paths.url("/api2/account/logout?"), params, callback);
    }

    /**
     * Shared success handler for login, deviceLogin and checkSns. It decides between a full login
     * and a failure from the response body.
     */
    private static void onLoginRespBack(Context context, LoginWrap respWrap, final String loginname, final String passwd, LoginCallback loginCallback) {
        if (respWrap == null) {
            Lg.e("Login/the resp can't be null when login success..");
            return;
        }
        //处理服务端返回
        JMStatus status = respWrap.jmStatus;
        JMUser user = respWrap.jmUser;
        JMConfig jmConfig = respWrap.jmConfig;
        // Applies the config when the response carries one, then re-reads the global
        // Config.JM_CFG, so the check below tests the global config rather than only the response
        // field.
        if (jmConfig != null) {
            Config.onConfigDownloaded(context, jmConfig);
        }
        jmConfig = Config.JM_CFG;
        // Posted sticky and before the outcome is known, so both the success and failure paths
        // publish the client state, and later subscribers still receive it.
        EventBus.getDefault().postSticky(new JMUserStatusEvent.Client(respWrap.jmUserclient));
        // Success needs status code 0, a user and a config. On failure LAST_LOGIN_SUCCESS is
        // cleared, so onLoginReqFail will not fall back to cache afterwards. The top-level errcode
        // and errmemo of the wrap are passed on.
        if (status == null || status.code != 0 || user == null || jmConfig == null) {
            String failinfo = respWrap.errmemo;
            int errcode = respWrap.errcode;
            Preferences.saveBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, false);
            doLoginFail(context, errcode, failinfo, loginCallback);
            return;
        } else {
            // Storage runs before the callback, so onLoginSuccess already sees the new token and
            // user id in Preferences.
            handleLoginRespData(context, user, status, jmConfig, loginname, passwd);
            doLoginSuccess(context, loginCallback, false);
        }

    }

    /**
     * Same as onLoginRespBack, plus device-status checks before the success test and an optional
     * contact sync after it.
     */
    private static void onPingRespBack(Context context, LoginWrap respWrap, final String loginname, final String passwd, LoginCallback loginCallback) {
        if (respWrap == null) {
            Lg.e("Login/the resp can't be null when login success..");
            return;
        }
        //处理服务端返回
        JMStatus status = respWrap.jmStatus;
        JMUser user = respWrap.jmUser;
        JMConfig jmConfig = respWrap.jmConfig;
        if (jmConfig != null) {
            Config.onConfigDownloaded(context, jmConfig);
        }
        jmConfig = Config.JM_CFG;
        EventBus.getDefault().postSticky(new JMUserStatusEvent.Client(respWrap.jmUserclient));
        //1、ping接口返回的datas若deviceStatus的值为3，则为设备被禁用状态，返回码为20111
        if (status != null) {
            // device_status 3 deletes local app data and reports 20111. device_status 4 reports
            // 20112 and keeps the data. Both return before doLoginFail, so no toast is shown and
            // LAST_LOGIN_SUCCESS is left as it was.
            if (status.device_status == 3) {
                MyApp.deleteJoywokData();
                loginCallback.onLoginFailed(20111);
                return;
            }
            //2、若ping返回的datas中deviceStatus的值为4，则为用户在设置中退出登录，返回20112
            else if (status.device_status == 4) {
                loginCallback.onLoginFailed(20112);
                return;
            }
        }
        if (status == null || status.code != 0 || user == null || jmConfig == null) {
            String failinfo = respWrap.errmemo;
            int errcode = respWrap.errcode;
            Preferences.saveBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, false);
            doLoginFail(context, errcode, failinfo, loginCallback);
            return;
        } else {
            handleLoginRespData(context, user, status, jmConfig, loginname, passwd);
            doLoginSuccess(context, loginCallback, false);

            // The contact sync is started only after the user has been stored and the callback
            // notified, and only when the server sets addressbook_sync to 1.
            int addressbook_sync = status.addressbook_sync;
            if (1 == addressbook_sync) {
                GlobalContactSyncService.startForSync(context);
            }
        }

    }

    private static void onLoginReqFail(Context context, int code, String msg, String email, LoginCallback loginCallback) {
        // The cache is only used when the last server login succeeded, a flag set in
        // handleLoginRespData and cleared on each response-level failure.
        boolean isSuccess = Preferences.getBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, false);
        if (isSuccess) {
            //use cache info login.
            String userDatas = Preferences.getString(Preferences.KEY.LAST_USER, "");
            String configDatas = Preferences.getString(Preferences.KEY.CONFIG_LOADED, "");
            // Both cached JSON strings must be non-empty before they are parsed.
            if (userDatas.length() > 0 && configDatas.length() > 0) {
                JMUser user = GsonHelper.gsonInstance().fromJson(userDatas, JMUser.class);
                JMConfig jmConfig = GsonHelper.gsonInstance().fromJson(configDatas, JMConfig.class);
                //Must matched the last user
                if (user != null && jmConfig != null && email.equals(user.email)) {
                    JWDataHelper.shareDataHelper().initUserAndDomain(user);
                    Config.onConfigDownloaded(context, jmConfig);
                    doLoginSuccess(context, loginCallback, true);
                    return;
                }
            }
        }
        // Reached when there is no usable cache, which shows the matching toast and reports the
        // code.
        doLoginFail(context, code, msg, loginCallback);
    }

    /**
     * @param context
     * @param loginCallback
     * @return true has cache and login succes
     */
    public static boolean onLoginReqFail(Context context, LoginCallback loginCallback) {
        // Unlike the private overload, any cached user is accepted without an email match. When
        // the cache is unusable it only returns false, with no toast and no callback, so the
        // caller must report the failure itself.
        boolean isSuccess = Preferences.getBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, false);
        if (isSuccess) {
            //use cache info login.
            String userDatas = Preferences.getString(Preferences.KEY.LAST_USER, "");
            String configDatas = Preferences.getString(Preferences.KEY.CONFIG_LOADED, "");
            if (userDatas.length() > 0 && configDatas.length() > 0) {
                JMUser user = GsonHelper.gsonInstance().fromJson(userDatas, JMUser.class);
                JMConfig jmConfig = GsonHelper.gsonInstance().fromJson(configDatas, JMConfig.class);
                if (user != null && jmConfig != null) {
                    JWDataHelper.shareDataHelper().initUserAndDomain(user);
                    Config.onConfigDownloaded(context, jmConfig);
                    doLoginSuccess(context, loginCallback, true);
                    return true;
                }
            }
        }
        return false;
    }

    private static void handleLoginRespData(Context context, JMUser user, JMStatus status, JMConfig jmConfig, final String loginname, final String passwd) {
        // When the server sends no departments, the ones from the last stored user are kept. See
        // fillDeptsForUser.
        if (user.depts == null || user.depts.length == 0) {
            //use the old depts info if not server return.
            fillDeptsForUser(user);
        }
        JWDataHelper.shareDataHelper().initUserAndDomain(user);
        // Values are copied into finals because the anonymous BatchSave below reads them later.
        final String userAvatar = user.avatar.avatar_l;
        final String userName = user.name;
        final String userId = user.id;
        final String accessToken = status.access_token;
        final String userString = GsonHelper.gsonInstance().toJson(user);
        final String configString = GsonHelper.gsonInstance().toJson(jmConfig);
        final int device_status = status.device_status;
        final String salt = user.salt;
        final String bindmobile = user.bindmobile;
        final int forceupdate = status.forceupdate;
        // The saved id is read before USER_ID is overwritten below. A different id, or none saved,
        // clears all caches first.
        String savedUserId = Preferences.getString(Preferences.KEY.USER_ID, null);
        if (!userId.equals(savedUserId)) {
            //当前账户和上次账户不相同，清除上次账户的数据
            MyApp.clearAllCache(true);
        }
        // All login values are written through one editor in a single batch.
        Preferences.saveBatchDatas(new Preferences.BatchSave() {
            @Override
            public void doSave(SharedPreferences.Editor editor) {
                // Only the password login passes a loginname. Device login, ping and checkSns keep
                // the name stored earlier.
                if (loginname != null) {
                    editor.putString(Preferences.KEY.USER_NAME, loginname);
                    editor.putString(Preferences.KEY.OLD_USER_NAME, loginname);
                }
                editor.putString(Preferences.KEY.AVATAR, userAvatar);
                editor.putString(Preferences.KEY.NAME, userName);
                // LAST_LOGIN_SUCCESS, LAST_USER and CONFIG_LOADED are exactly what onLoginReqFail
                // reads to allow a cached login.
                editor.putBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, true);
                editor.putString(Preferences.KEY.TOKEN, accessToken);
                editor.putString(Preferences.KEY.LAST_USER, userString);
                editor.putString(Preferences.KEY.CONFIG_LOADED, configString);
                editor.putString(Preferences.KEY.USER_ID, userId);
                editor.putInt(Preferences.KEY.DEVICE_STATUS, device_status);
                // The salt and USER_ID stored here are what deviceLogin sends on the next start.
                editor.putString(Preferences.KEY.SALT, salt);
                editor.putString(Preferences.KEY.BIND_MOBILE, bindmobile);
                editor.putInt(Preferences.KEY.FORCEUPDATE, forceupdate);
            }
        });
        // Version info is written in a separate batch after the login data.
        saveClientVersionInfo(status.clientVersion, status.lastVersionLink, status.lastVersionDescription);
    }

    /**
     * 校验上次账号是否清理
     *
     * @param userId
     */
    public static void removeLastAccountData(Context context, String userId) {
        // The same user-change check as in handleLoginRespData, for callers outside the login
        // flow. userId must not be null because equals is called on it.
        String savedUserId = Preferences.getString(Preferences.KEY.USER_ID, null);
        if (!userId.equals(savedUserId)) {
            //当前账户和上次账户不相同，清除上次账户的数据
            MyApp.clearAllCache(true);
        }
    }

    //use the last depts info.
    private static void fillDeptsForUser(JMUser user) {
        // Example: the server returns a user with no depts, and LAST_USER holds depts [A, B]. The
        // new user gets [A, B]. If LAST_USER has none, the user keeps its empty or null depts.
        JMUser oldUser = null;
        String oldUserJson = Preferences.getString(Preferences.KEY.LAST_USER, null);
        if (!TextUtils.isEmpty(oldUserJson)) {
            oldUser = GsonHelper.gsonInstance().fromJson(oldUserJson, JMUser.class);
        }
        if (oldUser != null && oldUser.depts != null && oldUser.depts.length > 0) {
            user.depts = oldUser.depts;
        }
    }

    private static void doLoginSuccess(Context context, LoginCallback loginCallback, boolean isCacheLogin) {
        //init xmpp after login.
        XMPPService.startServiceNotConnectXMPP(context);
        if (loginCallback != null) {
            // isCacheLogin picks onCacheLogin over onLoginSuccess, and a null callback is skipped.
            // Crash logs are uploaded in both cases.
            if (isCacheLogin) {
                loginCallback.onCacheLogin();
            } else {
                loginCallback.onLoginSuccess();
            }
        }

        //尝试提交堆栈
        CrashHandler.uploadCrashLogs();
    }

    private static void doLoginFail(Context context, int errcode, String errinfo, LoginCallback loginCallback) {
        // Known codes show a fixed message. 20111 deletes local data, while 20112 and 20100 stay
        // silent. Any other code shows errinfo, or the generic login_fail text when errinfo is
        // empty.
        switch (errcode) {
            case 20110:
                Toast.makeText(context, R.string.app_session_20110, Toast.LENGTH_LONG).show();
                break;
            case 20109:
                Toast.makeText(context, R.string.app_login_username_error, Toast.LENGTH_LONG).show();
                break;
            case 20301:
                Toast.makeText(context, R.string.app_login_password_error, Toast.LENGTH_LONG).show();
                break;
            case 20163:
                Toast.makeText(context, R.string.app_login_error_20163, Toast.LENGTH_LONG).show();
                break;
            case 20111:
                //设备被禁用
                MyApp.deleteJoywokData();
                break;
            case 20112:
                //设备退出
                break;
            case 400:
                Toast.makeText(context, R.string.login_error_400, Toast.LENGTH_LONG).show();
                break;
            case 20100:
                break;
            default:
                if (TextUtils.isEmpty(errinfo)) {
                    errinfo = context.getString(R.string.login_fail);
                }
                // The application context is used for the free-text message.
                Toast.makeText(context.getApplicationContext(), errinfo, Toast.LENGTH_LONG).show();
                break;
        }
        // The callback always receives the original code after any toast.
        if (loginCallback != null) {
            loginCallback.onLoginFailed(errcode);
        }
    }

    private static void saveClientVersionInfo(final String clientVersion, final String lastVersionLink, final String lastVersionDescription) {

        // Stores the server's latest client version, link and description under literal keys, and
        // posts CheckVersion from inside the batch so listeners re-check the version.
        Preferences.saveBatchDatas(new Preferences.BatchSave() {
            @Override
            public void doSave(SharedPreferences.Editor editor) {
                editor.putString("ClientVersion", clientVersion);
                editor.putString("LastVersionLink", lastVersionLink);
                editor.putString("LastVersionDescription", lastVersionDescription);
                EventBus.getDefault().post(new RefreshEvent.CheckVersion());
            }
        });
    }

    /**
     * Get os version.
     */
    public static String getOSVerson() {
        // Returns the platform release string as it stands.
        return Build.VERSION.RELEASE;
    }

    public static void loginVerify(Context context, RequestCallback<LoginVerifyWrap> callback) {
        if (callback == null) {
            Lg.w("UsersReq/bindMobile/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The request is sent only when ReqUtil.appendTokenParams returns true. Otherwise nothing
        // happens and the callback is never invoked.
        if (ReqUtil.appendTokenParams(params)) {
            RequestManager.getReq(context, Paths.url("/api2/account/loginverify"), params, callback, false, false);
        }
    }

    /**
     * Submits an SMS verification code with the token stored by the 101 or 102 branch of login.
     */
    public static void checkSns(Context context, String code, LoginCallback loginCallback) {
        if (TextUtils.isEmpty(code)) {
            Lg.w("AccountReq/checkSns/params error.");
            return;
        }
        RequestCallback<LoginWrap> reqCallback = new BaseReqCallback<LoginWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                // Only status code 0 continues into the normal login path. Otherwise the status
                // errmemo is shown if a status exists, else the top-level errmemo, and
                // loginCallback is not called.
                if (wrap.jmStatus != null && wrap.jmStatus.code == 0) {
                    onLoginRespBack(context, (LoginWrap) wrap, null, null, loginCallback);
                } else {
                    String failinfo = wrap.jmStatus != null ? wrap.jmStatus.errmemo : wrap.errmemo;
                    Toast.makeText(context, failinfo, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailed(String msg) {
                // A transport failure goes straight to doLoginFail with 400, with no cached-login
                // fallback.
                doLoginFail(context, 400, msg, loginCallback);
            }

            @Override
            public Class getWrapClass() {
                return LoginWrap.class;
            }

            @Override
            public void onCompleted() {
                JWDialog.dismissDialog(null);
            }
        };
        // An empty token is sent when none is stored.
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        Map<String, String> params = new HashMap<>();
        params.put("access_token", token);
        params.put("verify", code);
        RequestManager.postReq(context, Paths.url("/api2/account/checksms"), params, reqCallback);

    }


    public static void getConfig(Context context, RequestCallback<ConfigWrap> callback) {

        if (callback == null) {
            Lg.w("AccountReq/getConfig/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // A fixed app and platform pair is sent, and no token is needed.
        params.put("app", "joywok");
        params.put("os", "Android");
        RequestManager.getReq(context, Paths.url("/api2/account/getconfig?"), params, callback, false, false);
    }


    public static void getDeviceStatus(Context context, String device_id, RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("AccountReq/getDeviceStatus/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Like loginVerify, nothing is sent unless token parameters could be appended.
        if (ReqUtil.appendTokenParams(params)) {
            params.put("device_id", device_id);
            RequestManager.getReq(context, Paths.url("/api2/account/getdevicestatus"), params, callback, false, false);
        }

    }

    public static void tmpToken(Context context, String device_id, RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("AccountReq/tmpToken/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // No token is involved, only the device id.
        params.put("device_id", device_id);
        RequestManager.getReq(context, Paths.url("/api2/account/tmptoken?"), params, callback, false, false);
    }


    public static void resetpwd(Context context, String access_token, String pwd,  RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("AccountReq/resetpwd/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("pwd", pwd);
        // The access token goes into the URL query string, while pwd goes in the POST body.
        String path = "/api2/account/resetpwd?" + "access_token=" + access_token;
        RequestManager.postReq(context, Paths.url(path), params, callback, false, false);
    }

    public static void getverify(Context context, String access_token, String country,  RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("AccountReq/resetpwd/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("country", country);
        // As in resetpwd, the token is placed in the URL and country in the body.
        String path = "/api2/account/getverify?" + "access_token=" + access_token;
        RequestManager.postReq(context, Paths.url(path), params, callback, false, false);
    }

    public static void checkverify(Context context, String access_token, String verify,  RequestCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("AccountReq/checkverify/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("verify", verify);
        // The token is in the URL and the verification code in the body.
        String path = "/api2/account/checkverify?" + "access_token=" + access_token;
        RequestManager.postReq(context, Paths.url(path), params, callback, false, false);
    }


    public static void pubshtoken(Context context, final String pushtoken, final BaseReqCallback<BaseWrap> callback) {
        if (callback == null) {
            Lg.w("AccountReq/pubshtoken/params error.");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("pushtoken", pushtoken);
        params.put("device_id", DeviceUtil.getDeviceId(context));
        // Reads Config.JM_CFG.push, so a config must already be loaded before this is called.
        params.put("push", Config.JM_CFG.push);
        // The push token is uploaded only when token parameters could be appended.
        if (ReqUtil.appendTokenParams(params)) {
            RequestManager.getReq(context, Paths.url("/api2/account/uploadpushtoken?"), params, callback, false, false);
        }
    }


    /**
     * Outcome channel for the login-style requests. onLoginFailed receives server codes such as
     * 101, 102, 20100, 20111 and 20112, plus 400 for transport failures in login and checkSns, 0
     * for deviceLogin failures and -1 for ping failures.
     */
    public interface LoginCallback {
        void onLoginSuccess();

        void onCacheLogin();

        void onLoginFailed(int failCode);
    }

}
