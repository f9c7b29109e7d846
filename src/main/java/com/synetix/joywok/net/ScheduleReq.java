/*
 * Wraps the schedule and today-schedule endpoints: reading one schedule, adding it to today's
 * plan, creating one, and listing entries for one time point or for a start and end range. Every
 * method validates its input first; on bad input it logs and returns with no request and no
 * callback. It then sends only if ReqUtil.appendTokenDomainParams returns true for the map.
 * createSchedu is the one method that takes a map from its caller rather than building a fresh
 * one.
 */
package com.synetix.joywok.net;

import android.content.Context;
import android.text.TextUtils;

import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.ScheduleWrap;
import com.synetix.joywok.entity.net.wrap.SchedusWrap;
import com.synetix.joywok.entity.net.wrap.TodaySchedusWrap;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.util.Lg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleReq {

    //日历详情
    public static void scheduInfo2(Context context, String scheduId, RequestCallback<ScheduleWrap> callback) {
        // Only the id is checked; a null callback is still passed on to RequestManager.
        if(TextUtils.isEmpty(scheduId))  {
            Lg.w("ScheduleReq/scheduInfo2/params error.");
            return;
        }
        Map<String,String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id",scheduId);
            RequestManager.getReq(context, Paths.url("/api2/schedule/info?"),
                    params,callback);
        }
    }

    //添加工作日程到今日工作安排
    public static void addScheduToMine(Context context, String scheduId, RequestCallback<BaseWrap> callback) {
        if(TextUtils.isEmpty(scheduId))  {
            Lg.w("ScheduleReq/addScheduToMine/params error.");
            return;
        }
        Map<String,String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("id",scheduId);
            // Adding a schedule to today's plan goes out as a GET, the same as the read calls.
            RequestManager.getReq(context, Paths.url("/api2/todayschedule/addschedule?"),
                    params,callback);
        }
    }

    //创建日程
    public static void createSchedu(Context context, Map<String,String> params,RequestCallback<BaseWrap> callback){
        // A null or empty map is rejected before the token step, so the caller must supply at
        // least one field.
        if(params == null || params.size() == 0) {
            Lg.w("ScheduleReq/createSchedu/params error.");
            return;
        }
        // The caller's own map object is given to appendTokenDomainParams and then to postReq,
        // with no copy made here.
        if (ReqUtil.appendTokenDomainParams(params)) {
            RequestManager.postReq(context, Paths.url("/api2/schedule/add?"),
                    params,callback);
        }
    }

    //初始化日历列表 flag  =0 时间关联任务 =1 非时间关联任务
    public static void scheduList(Context context, int type,  int timestamp, RequestCallback<TodaySchedusWrap> callback) {
        // flag accepts only 0 or 1, and the timestamp must be positive; for example, type 2 or
        // timestamp 0 stops here.
        if(timestamp <= 0 || (type != 0 &&  type != 1)) {
            Lg.w("ScheduleReq/scheduList/params error.");
            return;
        }
        Map<String,String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("flag",String.valueOf(type));
            params.put("schedule_time",String.valueOf(timestamp));
            RequestManager.getReq(context, Paths.url("/api2/todayschedule/getschedulelist?"),
                    params,callback,true,false);
        }
    }

    /**
     * param calendarIds  日历ID 例子:12,11
     * */
    public static void scheduList2(Context context, int type, int starttime, int endtime, List<String> calendarIds,
                                   RequestCallback<SchedusWrap> callback) {
        // Both bounds must be positive, but their order is not checked, so a starttime later than
        // endtime still goes out.
        if(starttime <= 0 || endtime <=0 || (type != 0 &&  type != 1))  {
            Lg.w("ScheduleReq/scheduList2/params error.");
            return;
        }
        Map<String,String> params = new HashMap<>();
        if (ReqUtil.appendTokenDomainParams(params)) {
            params.put("flag", String.valueOf(type));
            params.put("start_time", String.valueOf(starttime));
            params.put("end_time",String.valueOf(endtime));
            // calendar_ids is left out of the request entirely when the list is null or empty.
            if (calendarIds != null && calendarIds.size() > 0) {
                int size = calendarIds.size();
                // Joins the ids into a bracketed, comma-separated list with no spaces or quotes:
                // ["12","11"] becomes "[12,11]", and a single "5" becomes "[5]".
                StringBuffer strBuf = new StringBuffer("[");
                for (int i = 0; i < size; i++) {
                    strBuf.append(calendarIds.get(i));
                    if (i != size -1) {
                        strBuf.append(",");
                    }
                }
                strBuf.append("]");
                params.put("calendar_ids", strBuf.toString());
            }
            RequestManager.getReq(context, Paths.url("/api2/schedule/list?"),
                    params, callback,true,false);
        }
    }

}
