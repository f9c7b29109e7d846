/*
 * Fetches the general calendar list and the user's own calendars, each by a GET that carries only
 * token and domain parameters and the same true, false request flags.
 */
package com.synetix.joywok.net;

import android.content.Context;

import com.synetix.joywok.entity.net.wrap.CalendarListWrap;
import com.synetix.joywok.entity.net.wrap.MyCalendarsWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;

import java.util.HashMap;
import java.util.Map;

public class CalendarReq {
    // 日程列表
    public static void calendarList(Context context, RequestCallback<CalendarListWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            // No arguments are added and the callback is not null-checked here; without token and
            // domain, nothing is sent.
            RequestManager.getReq(context, Paths.url("/api2/calendar/list?"), params, callback, true, false);
        }
    }

    // 获取个人日程列表
    public static void myCalendars(Context context, RequestCallback<MyCalendarsWrap> callback) {
        Map<String, String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.getReq(context, Paths.url("/api2/calendar/mycal?"), params, callback, true, false);
        }
    }
}
