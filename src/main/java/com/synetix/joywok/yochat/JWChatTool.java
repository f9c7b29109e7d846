/*
 * Static helpers for the chat module: building and splitting XMPP JIDs, caching the app-account
 * and public-account subscription lists, and formatting times, names and view ids. Lookups first
 * rebuild the subscription map from JWDataHelper's cache under the same URL path that
 * requestSubscriptionMap fetches, and start that fetch on a miss. The fetch's listener replaces
 * the static map and may broadcast BROADCAST_UPDATE_USER. setContext must run before any method
 * that uses mContext: formatDateTime, notifyMessage and the broadcast in requestSubscriptionMap.
 */
package com.synetix.joywok.yochat;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class JWChatTool {
    /**
     * Application context stored by setContext; it is read for resources, the notification service
     * and the local broadcast manager.
     */
    static Context mContext;
    public static String BROADCAST_UPDATE_USER = "com.synetix.joywok.yochat.UPDATE_USER";
    /** The XMPP domain: users uid@DOMAIN, rooms gid@conference.DOMAIN, service accounts @app.DOMAIN. */
    public static final String DOMAIN = "joywok.com";
    /**
     * In-memory maps from subscription id to subscription, one for app accounts and one for public
     * accounts; both are replaced whole by cache reloads and by fetch results.
     */
    private static Hashtable<String, JMSubscription> sAppSubMap;
    private static Hashtable<String, JMSubscription> sPubSubMap;
    /**
     * Next value for generateViewId; it starts at 1 and stays within 1..0x00FFFFFF.
     */
    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    /**
     * One shared background thread that runs the delayed notification cancels, so they run one
     * after another.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    public static Context getApplicationContext() {
        return mContext;
    }

    public static String getJIDFromUID(String userId) {
        return !userId.contains("@") ? (userId + "@" + DOMAIN) : userId;
    }

    public static String getJIDFromGroupId(String groupId) {
        return !groupId.contains("@") ? (groupId + "@conference." + DOMAIN) : groupId;
    }

    public static boolean isGroupChatJID(String JID) {
        return getDomainFromJID(JID).equalsIgnoreCase("conference." + DOMAIN);
    }

    public static void setContext(Context appContext) {
        mContext = appContext;
    }

    public static void loadContactData() {
        requestSubscriptionMap(true, null);
        requestSubscriptionMap(false, null);
    }

    public static JMSubscription getAppSubscriptionById(String appAccountId) {
        if (TextUtils.isEmpty(appAccountId))
            return null;
        // The map is rebuilt from the data cache on every call, not taken from sAppSubMap, so it
        // reflects whatever JWDataHelper last cached under that path.
        sAppSubMap = loadCachedSubscriptionMap(true);
        if (sAppSubMap != null && sAppSubMap.size() > 0) {
            JMSubscription appsub = sAppSubMap.get(appAccountId);
            if (appsub != null) {
                return appsub;
            }
        }
        // On a miss this starts a fetch that reports back through a listener, so the caller gets
        // null now; if the id is absent from a non-empty response, matching contacts are deleted.
        requestSubscriptionMap(true, appAccountId);
        return null;
    }

    public static JMSubscription getPubSubscriptionById(String userId) {
        if (TextUtils.isEmpty(userId))
            return null;
        JMSubscription retUser = null;
        if (retUser != null)
            return retUser;

        // Same flow as getAppSubscriptionById, using the public-account cache and map.
        sPubSubMap = loadCachedSubscriptionMap(false);
        if (sPubSubMap != null && sPubSubMap.size() > 0) {
            retUser = sPubSubMap.get(userId);
        }
        if (retUser != null)
            return retUser;
        requestSubscriptionMap(false, userId);

        return null;
    }

    public static Hashtable<String, JMSubscription> getAppSubscriptionMap() {
        // The cache is reread only when the in-memory map is missing or empty; if the cache is
        // also empty a fetch is started, and this call still returns the null or empty map.
        if (sAppSubMap == null || sAppSubMap.size() == 0) {
            sAppSubMap = loadCachedSubscriptionMap(true);
            if ((sAppSubMap == null || sAppSubMap.size() == 0)) {
                requestSubscriptionMap(true, null);
            }
        }
        return sAppSubMap;
    }

    public static Hashtable<String, JMSubscription> getPubSubscriptionMap() {
        if (sPubSubMap == null || sPubSubMap.size() == 0) {
            sPubSubMap = loadCachedSubscriptionMap(false);
            if ((sPubSubMap == null || sPubSubMap.size() == 0)) {
                requestSubscriptionMap(false, null);
            }
        }

        return sPubSubMap;
    }

    public static void cleanPubAppMemCache() {
        // Clears the maps in place rather than dropping them, so the next getAppSubscriptionMap or
        // getPubSubscriptionMap sees size 0 and reloads from the cache.
        if (sAppSubMap != null && sAppSubMap.size() > 0) {
            sAppSubMap.clear();
        }
        if (sPubSubMap != null && sPubSubMap.size() > 0) {
            sPubSubMap.clear();
        }
    }

    /**
     * Returns null rather than an empty map when nothing is cached, the cached list is empty, or
     * no entry has an id. Entries with a null id are skipped, and a later entry with a duplicate
     * id replaces the earlier one.
     */
    private static Hashtable<String, JMSubscription> loadCachedSubscriptionMap(boolean isApp) {
        String urlPath;
        if (isApp) {
            urlPath = "/api2/appaccount/list?";
        } else {
            urlPath = "/api2/pubaccount/list?";
        }
        final Hashtable<String, Object> objs = JWDataHelper.shareDataHelper()
                .getJWDataCache(urlPath);
        if (objs != null) {
            final ArrayList<JMSubscription> JMSubscriptions = (ArrayList<JMSubscription>) objs
                    .get("JMSubscriptions");
            if (JMSubscriptions != null && JMSubscriptions.size() > 0) {
                final Hashtable<String, JMSubscription> appSubMap = new Hashtable<String, JMSubscription>();
                for (JMSubscription appsub : JMSubscriptions) {
                    if (appsub.id != null) {
                        appSubMap.put(appsub.id, appsub);
                    }
                }
                if (appSubMap.size() > 0)
                    return appSubMap;
            }
        }
        return null;
    }

    /**
     * A non-empty appAccountId turns the fetch into a membership check for that one account, as
     * well as refreshing the map.
     */
    public static void requestSubscriptionMap(final boolean isApp, final String appAccountId) {
        final HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                final ArrayList<JMSubscription> retDatas = (ArrayList<JMSubscription>) data
                        .get("JMSubscriptions");
                // A null or empty response leaves the current map and contacts untouched, and no
                // broadcast is sent.
                if (retDatas != null && retDatas.size() > 0) {
                    final Hashtable<String, JMSubscription> appSubMap = new Hashtable<String, JMSubscription>();
                    for (JMSubscription appsub : retDatas) {
                        if (appsub.id != null) {
                            appSubMap.put(appsub.id, appsub);
                        }
                    }
                    if (!TextUtils.isEmpty(appAccountId)) {
                        JMSubscription ret = appSubMap.get(appAccountId);
                        boolean success = true;
                        // When the account is absent from the response, contacts whose uid matches
                        // it are deleted, and the broadcast is sent only if deleteContactUidLike
                        // reports success; when it is present, the broadcast is sent directly.
                        if (ret == null) {
                            success = JWDBHelper.shareDBHelper()
                                    .deleteContactUidLike(appAccountId);
                        }
                        if (success) {
                            // 发出广播 更新联系人页面
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_UPDATE_USER);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }

                    if (isApp) {
                        sAppSubMap = appSubMap;
                    } else {
                        sPubSubMap = appSubMap;
                    }
                }
            }

            @Override
            public void onFail() {
                Log.w("", "load pub_sub list failed!");
            }

        };
        String urlPath;
        if (isApp) {
            urlPath = "/api2/appaccount/list?";
        } else {
            urlPath = "/api2/pubaccount/list?";
        }
        JWDataHelper.shareDataHelper().getJWData(urlPath, listener);
    }

    public static String getBareJID(String fullJID) {
        int p = fullJID.indexOf('/');
        return p >= 0 ? fullJID.substring(0, p) : fullJID;
    }

    /**
     * Joins the names of at most the first three members that GlobalContactDao resolves, separated
     * by '、'. Members it cannot resolve are skipped, so the scan goes on until it finds three
     * names or reaches the end of the list; a null or empty list gives "".
     */
    public static String spellGroupChatName(Context c, List<String> userJids) {
        String result = "";
        if (userJids != null) {
            int size = userJids.size();
            if (size > 0) {
                int count = 0;
                StringBuffer sb = new StringBuffer();
                GlobalContactDao gcDao = GlobalContactDao.getInstance();
                for (int i = 0; i < size && count < 3; i++) {
                    String uid = JWChatTool.getIdFromJID(userJids.get(i));
                    GlobalContact contact = gcDao.queryOrReqUserById(c, uid);
                    if (contact != null) {
                        if (count != 0) {
                            sb.append("、");
                        }
                        sb.append(contact.name);
                        count++;
                    }

                }
                result = sb.toString();
            }
        }
        return result;
    }

    public static String getResourceFromJID(String fullJID) {
        int p = fullJID.indexOf('/');
        // Returns the text after the first '/', or "" when there is no resource part.
        return p < 0 ? "" : fullJID.substring(p + 1);
    }

    public static String getUserFromJID(String fullJID) {
        return getIdFromJID(fullJID);
    }

    public static String getIdFromJID(String fullJID) {
        // Returns the text before the first '@', or the whole string when there is none.
        int p = fullJID.indexOf('@');
        return p >= 0 ? fullJID.substring(0, p) : fullJID;
    }

    public static String getDomainFromJID(String JID) {
        if (!TextUtils.isEmpty(JID)) {
            int p1 = JID.indexOf('@');
            int p2 = JID.indexOf('/');
            // With no '@' the domain starts at index 0, so "joywok.com/res" gives "joywok.com".
            // Null and empty input is returned as is.
            p1 = p1 < 0 ? 0 : p1 + 1;
            if (p2 < 0) {
                JID = JID.substring(p1);
            } else {
                JID = JID.substring(p1, p2);
            }
        }
        return JID;
    }

    public static String escapeXML(String string) {
        final String[] searchList = {
                "&", "<", ">"
        };
        final String[] replacementList = {
                "&amp;", "&lt;", "&gt;"
        };
        // replaceEach makes a single pass, so the "&" inside a produced "&lt;" is not escaped
        // again. Null input gives null.
        return StringUtils.replaceEach(string, searchList, replacementList);
    }

    /**
     * The "yyyy-MM-dd HH:mm" pattern has a fixed length of 16, so the first 10 characters are the
     * date. A time from another day is returned in full. A time from today becomes " HH:mm", with
     * the leading space kept, prefixed by a period label: " 14:05" reads hour 14 from characters 1
     * to 3 and gets the afternoon string.
     */
    public static String formatDateTime(long timeMillis) {
        StringBuffer sb = new StringBuffer();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String today = dateFormatter.format(new Date());
        String theday = dateFormatter.format(new Date(timeMillis));
        if (today.substring(0, 10).equalsIgnoreCase(theday.substring(0, 10))) {
            theday = theday.substring(10, 16);
            int hour = Integer.parseInt(theday.substring(1, 3));
            Resources res = mContext.getResources();
            // Period bands by hour: 0 to 5 early morning, 6 to 11 morning, 12 to 17 afternoon, 18
            // to 23 night.
            if (hour < 6) {
                theday = res.getString(R.string.joywok_time_early_morning) + theday;
            } else if (hour < 12) {
                theday = res.getString(R.string.joywok_time_morning) + theday;
            } else if (hour < 18) {
                theday = res.getString(R.string.joywok_time_afternoon) + theday;
            } else {
                theday = res.getString(R.string.joywok_time_night) + theday;
            }
        }
        return theday;
    }

    public static int generateViewId() {
        // Compare-and-set loop, so concurrent callers never receive the same value: if another
        // thread advanced the counter between the get and the set, the set fails and the loop
        // rereads. Values stay in the low 24 bits, and after 0x00FFFFFF is returned the next id is
        // 1.
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static void notifyMessage(int drawId, String message) {
        final NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                mContext).setSmallIcon(drawId).setContentText(message);
        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_SOUND;
        // The fixed id -1024 makes each call replace the previous notification instead of stacking
        // a new one.
        mNotificationManager.notify(-1024, notification);
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                mNotificationManager.cancel(-1024);
            }
        };
        // Removes the notification about one second later on the worker thread. An earlier call's
        // scheduled cancel can also remove a newer notification posted under the same id.
        worker.schedule(runnable, 1, TimeUnit.SECONDS);
    }

    public static String getTimeString(int time) {
        // Takes a duration in seconds, e.g. 3725 gives 1 hour, 2 minutes and 5 seconds, so
        // "01:02:05"; 125 gives "02:05", because the hours field is left out when it is zero.
        int hours = time / 3600;
        int minutes = time % 3600 / 60;
        int seconds = time % 3600 % 60;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }
}
