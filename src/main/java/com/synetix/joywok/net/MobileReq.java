/*
 * Sends the phone verification, password reset and network creation requests, each checking its
 * required strings and logging a warning before returning early. Unlike the mail requests, most
 * methods here build their parameter maps directly with no token step. The exceptions are
 * resetreq, which puts the caller's access_token into the URL, and createDomain, which uses
 * ReqUtil.appendTokenParams. resetreq and createDomain send POST requests; the other methods send
 * GET.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MobileVerifyResultWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MobileReq {

    /**
     * 绑定手机号重置密码请求
     *
     * @param ctx
     * @param bindmobile  新手机号
     * @param country     新手机号的国家码
     * @param captcha     图形验证码
     */
    public static void resetreq(Context ctx, String access_token, String bindmobile, String country, String captcha, RequestCallback<BaseWrap> callback){
        // bindmobile, country and captcha are all required, and any empty one aborts with a
        // warning.
        if (TextUtils.isEmpty(bindmobile) || TextUtils.isEmpty(country) || TextUtils.isEmpty(captcha)) {
            Lg.w("MobileReq/getVerifyCode/params error.");
            return;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("bindmobile", bindmobile);
        if (!StringUtils.isEmpty(country)) {
            paramsMap.put("country", country);
        }
        paramsMap.put("captcha", captcha);
        // The token is joined to the path by plain string concatenation, while bindmobile, country
        // and captcha go into the POST body built from the map.
        String url = "/api2/account/resetreq?access_token=" + access_token;
        RequestManager.postReq(ctx, Paths.url(url), paramsMap, callback);
    }

    /**
     * 获取验证码接口
     *
     * @param ctx
     * @param callback
     */
    public static void getVerifyCode(Context ctx, int type, String phoneNum, String countrycode, RequestCallback<BaseWrap> callback){
        // Both phone number and country code are required. type is sent as its decimal string.
        if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(countrycode)) {
            Lg.w("MobileReq/getVerifyCode/params error.");
            return;
        }
        String url = "/api2/mobile/getverifycode?";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("type", String.valueOf(type));
        paramsMap.put("mobilephone", phoneNum);
        paramsMap.put("countrycode", countrycode);
        RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
    }

    /**
     * 校验验证码
     *
     * @param ctx
     * @param callback
     */
    public static void verifyCode(Context ctx, int type, String phoneNum, String verifycode, RequestCallback<MobileVerifyResultWrap> callback){
        // The phone number and the code to check are required. The country code is not sent by
        // this call.
        if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(verifycode)) {
            Lg.w("MobileReq/verifyCode/params error.");
            return;
        }
        String url = "/api2/mobile/verifycode?";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("type", String.valueOf(type));
        paramsMap.put("mobilephone", phoneNum);
        paramsMap.put("verifycode", verifycode);
        RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
    }

    /**
     * 重置手机登录密码
     *
     * @param ctx
     * @param type
     * @param phoneNum
     * @param passwd
     * @param token         手机验证接口 返回的token
     * @param callback
     */
    public static void resetPasswd(Context ctx, int type, String phoneNum, String countrycode, String passwd, String token, RequestCallback<BaseWrap> callback){
        // All four strings are required. passwd is sent twice, as passwd and as confirmpwd, so
        // both values always match.
        if (TextUtils.isEmpty(phoneNum) || TextUtils.isEmpty(countrycode) || TextUtils.isEmpty(passwd) || TextUtils.isEmpty(token)) {
            Lg.w("MobileReq/resetPasswd/params error.");
            return;
        }
        String url = "/api2/mobile/resetpassword?";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("type", String.valueOf(type));
        paramsMap.put("mobilephone", phoneNum);
        paramsMap.put("countrycode", countrycode);
        paramsMap.put("passwd", passwd);
        paramsMap.put("confirmpwd", passwd);
        paramsMap.put("token", token);
        RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
    }


    /**
     * 检测可用的domain
     *
     * @param ctx
     * @param domain
     * @param token
     * @param callback
     */
    public static void checkDomain(Context ctx, String domain, String token, RequestCallback<BaseWrap> callback){
        // domain and token are required and are the only fields sent.
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(token)) {
            Lg.w("MobileReq/checkDomain/params error.");
            return;
        }
        String url = "/api2/mobile/checkdomain?";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("domain", domain);
        paramsMap.put("token", token);
        RequestManager.getReq(ctx, Paths.url(url), paramsMap, callback);
    }

    /**
     * 创建网络
     *
     * @param ctx
     * @param callback
     */
    public static void createDomain(Context ctx, Map<String, String> fieldMap, RequestCallback<BaseWrap> callback){
        // A null map is replaced by an empty one so token fields can still be added. A non-null
        // map is the caller's own object, so whatever appendTokenParams adds ends up in it.
        if (null == fieldMap) {
            fieldMap = new HashMap<>();
        }
        if (ReqUtil.appendTokenParams(fieldMap)) {
            String url = "/api2/mobile/createdomain?";
            RequestManager.postReq(ctx, Paths.url(url), fieldMap, callback);
        }
    }
}
