package com.synetix.joywok.helper;

import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.dao.StatisticsDao;
import com.synetix.joywok.entity.db.Statistics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Records how long the app stays in the foreground (table Statistics) and hands the records to
 * the ping as "active_info".
 */
public class StatisticsHelper {

    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_EXCEPTION = 1;

    // 0 while no foreground period is open
    private static long sStartTime = 0;

    // the periods handed out by the last getActiveInfo(), null when none were read
    private static List<String> sSentKeys = null;

    /** The app came to the foreground: opens a period unless one is open already. */
    public static synchronized void start() {
        if ( sStartTime == 0 ) {
            sStartTime = System.currentTimeMillis();
        }
    }

    /** The app went to the background (or the user logged out): stores the open period. */
    public static synchronized void stop() {
        save(STATUS_NORMAL);
    }

    /** The app is crashing: stores the open period marked as ended by an exception. */
    public static synchronized void exceptionStop() {
        save(STATUS_EXCEPTION);
    }

    private static void save(int status) {
        if ( sStartTime == 0 ) {
            return;
        }
        Statistics record = new Statistics();
        record.uid = Preferences.getString(Preferences.KEY.USER_ID, "");
        record.startTime = sStartTime / 1000;
        record.stopTime = System.currentTimeMillis() / 1000;
        record.status = status;
        sStartTime = 0;
        try {
            StatisticsDao.getInstance().addDStatistics(record);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored periods as a JSON array of {uid, start_at, end_at, status} (seconds),
     * or "" when there are none.
     */
    public static synchronized String getActiveInfo() {
        List<Statistics> list = null;
        try {
            list = StatisticsDao.getInstance().queryAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sSentKeys = new ArrayList<>();
        if ( list != null ) {
            for ( Statistics item : list ) {
                sSentKeys.add(key(item));
            }
        }
        if ( list == null || list.isEmpty() ) {
            return "";
        }
        JSONArray array = new JSONArray();
        try {
            for ( Statistics item : list ) {
                JSONObject obj = new JSONObject();
                obj.put("uid", item.uid == null ? "" : item.uid);
                obj.put("start_at", item.startTime);
                obj.put("end_at", item.stopTime);
                obj.put("status", item.status);
                array.put(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /** The records handed out by the last getActiveInfo() were sent: drops them, keeps later ones. */
    public static synchronized void clearData() {
        if ( sSentKeys == null ) {
            return;
        }
        try {
            List<Statistics> list = StatisticsDao.getInstance().queryAll();
            StatisticsDao.getInstance().cleanAllData();
            if ( list != null ) {
                List<String> sent = new ArrayList<>(sSentKeys);
                for ( Statistics item : list ) {
                    if ( !sent.remove(key(item)) ) {
                        Statistics copy = new Statistics();
                        copy.uid = item.uid;
                        copy.startTime = item.startTime;
                        copy.stopTime = item.stopTime;
                        copy.status = item.status;
                        StatisticsDao.getInstance().addDStatistics(copy);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sSentKeys = null;
    }

    private static String key(Statistics item) {
        return item.uid + "|" + item.startTime + "|" + item.stopTime + "|" + item.status;
    }
}
