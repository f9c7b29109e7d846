/*
 * Issues the app-account requests: a list query whose result goes straight to the caller, and an
 * enterprise-apps query whose callback is wrapped. The wrapper forwards cache, success, failure
 * and completion events to the caller's callback when one is given. On cache or success it also
 * stores the events app's category list in Preferences. On success it further posts EventBus
 * events for the app set and for a change in the email flag. Both requests are sent only when
 * token and domain parameters could be added.
 */
package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAppaccountItem;
import com.synetix.joywok.data.TeamworkApp;
import com.synetix.joywok.entity.net.wrap.AppaccountWrap;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMEntappWrap;
import com.synetix.joywok.events.ServerEvent;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class AppaccountReq {
    public static void list(Context context, int type, final RequestCallback<AppaccountWrap> originCallback) {
        final Map<String, String> params = new HashMap<>();
        // If token and domain cannot be appended, the method returns without a request, so the
        // callback is never called.
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("type", String.valueOf(type));
            RequestManager.getReq(context, Paths.url("/api2/appaccount/list?"), params, originCallback, true, 1);
        }
    }

    public static void entapps(Context context, final RequestCallback<JMEntappWrap> originCallback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            BaseReqCallback<JMEntappWrap> callback = new BaseReqCallback<JMEntappWrap>() {

                @Override
                public Class getWrapClass() {
                    return JMEntappWrap.class;
                }

                @Override
                public boolean onCachBack(BaseWrap resp) {
                    // The cache path passes true, so the category is written only when none is
                    // stored yet; a stored one is left as it is.
                    saveEventsCategory((JMEntappWrap) resp,true);
                    // With no caller callback, the cached response is reported as handled by
                    // returning true; otherwise the caller's own answer is passed back.
                    return originCallback != null ? originCallback.onCachBack(resp) : true;
                }

                @Override
                public void onSuccess(BaseWrap resp) {
                    // The caller sees the result before the events are posted and the category is
                    // overwritten; a null response is still forwarded but skips both.
                    if (originCallback != null) {
                        originCallback.onSuccess(resp);
                    }

                    if (resp != null) {
                        onEntappsBackSuccess((JMEntappWrap) resp);
                        saveEventsCategory((JMEntappWrap) resp,false);
                    }
                }

                @Override
                public void onFailed(String error) {
                    if (originCallback != null) {
                        originCallback.onFailed(error);
                    }
                }

                @Override
                public void onCompleted() {
                    if (originCallback != null) {
                        originCallback.onCompleted();
                    }
                }
            };
            RequestManager.getReq(context, Paths.url("/api2/appaccount/entapps?"), params, callback, true, false);
        }
    }


    private static void onEntappsBackSuccess(JMEntappWrap resp) {
        // A response without an app set posts neither event and leaves the email flag untouched.
        if (resp.jmEntapp != null) {
            ServerEvent.EnterpriseApps ent = new ServerEvent.EnterpriseApps();
            ent.jmEntappWrap = resp;
            EventBus.getDefault().post(ent);

            // The stored flag defaults to false, so with nothing stored, a response whose app set
            // has email (stored false, server true) saves true and posts
            // JMEmailEnableChange(true); a later identical response posts nothing.
            boolean pEnableEmail = Preferences.getBoolean("enable_jw_email", false);
            boolean enableEmail = resp.jmEntapp.hasJwEmail();
            if (pEnableEmail != enableEmail) {
                Preferences.saveBoolean("enable_jw_email", enableEmail);
                EventBus.getDefault().post(new ServerEvent.JMEmailEnableChange(enableEmail));
            }

        }
    }

    // 缓存所有事件类型
    private static void saveEventsCategory(JMEntappWrap wrap,boolean isCarch) {
        // 已缓存，终止缓存
        if (isCarch) {
            // An empty string, the default when the key is absent, means nothing is cached yet, so
            // the lookup continues.
            String ca = Preferences.getString("EventsCategory","");
            if (!StringUtils.isEmpty(ca)) {
                return;
            }
        }

        // 查找保存类型
        if (wrap!=null && wrap.jmEntapp!=null && wrap.jmEntapp.tpapps!=null) {
            // Apps in tpapps are searched before jwapps, and the first entry with id jw_app_events
            // and a non-null dict wins; its category is stored as JSON and the method returns.
            for (JMAppaccountItem entapp : wrap.jmEntapp.tpapps) {
                if ("jw_app_events".equals(entapp.id) && entapp.dict!=null) {
                    Gson gson = new Gson();
                    String classify = gson.toJson(entapp.dict.category);
                    Preferences.saveString("EventsCategory",classify);
                    return;
                }
            }
        }

        // If neither list holds a match, nothing is written, so an earlier stored category
        // survives.
        if (wrap!=null && wrap.jmEntapp!=null && wrap.jmEntapp.jwapps!=null) {
            for (TeamworkApp entapp : wrap.jmEntapp.jwapps) {
                if ("jw_app_events".equals(entapp.id) && entapp.dict!=null) {
                    Gson gson = new Gson();
                    String classify = gson.toJson(entapp.dict.category);
                    Preferences.saveString("EventsCategory",classify);
                    return;
                }
            }
        }
    }

}
