/*
 * Handles an Intent opened from a push notification by its data URI. Intents with no scheme or
 * data are rejected, and logged-out users are sent to the login screen while a LogoutEvent is
 * posted. Otherwise, for synetix URIs containing /hwpush_detail, the text after "jw=" is wrapped
 * as {"jw":"..."} and passed to PushMessageHandler. The method returns true only in the
 * login-redirect case.
 */
package com.synetix.joywok.helper;

import android.content.Context;
import android.content.Intent;

import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.events.LogoutEvent;
import com.synetix.joywok.push.PushMessageHandler;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class NotificationClickHelper {
    
    private static final String JOYWOK_SCHEME = "synetix";
    private static final String JOYWOK_PATH = "/hwpush_detail";
    /**
     * A one-field JSON template; the payload is inserted as is.
     */
    private static final String JSON = "{\"jw\":\"%s\"}";
    private Context mContext;
    
    public NotificationClickHelper(Context context) {
        mContext = context;
    }
    
    // expected data: synetix://<host>/hwpush_detail?jw=<payload>
    
    public boolean click(Intent intent) {
        // Never set to true, so every path past the login check returns false, even after a push
        // is handled.
        boolean canClick = false;
        String scheme = intent.getScheme();
        String dataString = intent.getDataString();
        if (StringUtils.isEmpty(scheme) || StringUtils.isEmpty(dataString)) {
            return false;
        }
        // The login check comes before the scheme check, so any intent with a scheme and data,
        // synetix or not, redirects to login while logged out.
        if (!checkLogin()) {
            Intent loginStart = new Intent(mContext, LoginActivity.class);
            mContext.startActivity(loginStart);
            EventBus.getDefault().post(new LogoutEvent());
            return true;
        }
        if (!JOYWOK_SCHEME.equals(scheme)) {
            return canClick;
        }
        
        if (!dataString.contains(JOYWOK_PATH)) {
            return canClick;
        }
        
        int start = dataString.indexOf("jw=") + 3;
        String data = dataString.substring(start);
        if (!StringUtils.isEmpty(data)) {
            data = String.format(JSON, data);
            PushMessageHandler pmh = new PushMessageHandler(mContext, data);
            pmh.handleMessage();
        }
        
        return canClick;
    }
    
    private boolean checkLogin() {
        boolean hasLogin = false;
        // Counts as logged in only when the last login succeeded and the stored token is
        // non-empty.
        boolean isLogin = Preferences.getBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, false);
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        if (isLogin && !StringUtils.isEmpty(token)) {
            hasLogin = true;
        }
        return hasLogin;
    }
}
