/*
 * Sets up the application only in the process whose name equals the package name, wiring storage,
 * image loading, HTTP requests, screen-lock listening and activity lifecycle tracking, and
 * releases them in onTerminate. A nested lifecycle callback counts started activities to detect
 * the move to foreground or background. Those moves start or disconnect the XMPP service and start
 * or stop statistics, and the screen listener does the same on unlock and on lock. The static
 * sInstance, set first in onCreate, gives static helpers such as clearAllCache, logout and
 * startLoginActivity a Context and the last resumed activity, so they depend on onCreate having
 * run.
 */
package com.synetix.joywok;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.db.DbHelper;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.enums.NetEnv;
import com.synetix.joywok.events.LogoutEvent;
import com.synetix.joywok.events.RefreshEvent;
import com.synetix.joywok.helper.CrashHandler;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.PushHelper;
import com.synetix.joywok.helper.StatisticsHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestManager;
import com.synetix.joywok.sns.SnsActivity;
import com.synetix.joywok.support.FileCache;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.listener.ScreenListener;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.yochat.JWChatTool;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MyApp extends MultiDexApplication {
    /**
     * Assigned at the start of onCreate before any other setup; the static methods below read it,
     * so it is null until the Application has been created.
     */
    private static MyApp sInstance = null;

    public Handler handler = new Handler();
    public SnsActivity snsActivity = null;
    /**
     * Null until the first activity resumes; afterwards it holds whichever activity resumed most
     * recently.
     */
    private Activity mTopActivity = null;
    /**
     * Created at field initialization, so isAppVisible can query it in any process; outside the
     * main process it is never registered, its count stays 0 and isAppVisible returns false.
     */
    private MyActivityLifecycleCallbacks mActivityLifeCallback = new MyActivityLifecycleCallbacks();
    private ScreenListener mScreenListener = null;

    @Override
    public void onCreate() {
        super.onCreate();

        sInstance = this;

        // Only the main process gets the full setup; any other process of this app runs just
        // doChildProcessLaunch.
        if ( isAppMainProcess() ) {
            // Preferences and Config are prepared before doMainProcessLaunch because it reads
            // Config.APP_NET_ENV and RequestManager.init reads other Config flags.
            Preferences.init( this );
            Config.initEnvironment( this );
            doMainProcessLaunch();
        } else {
            doChildProcessLaunch();
        }
    }

    private void doMainProcessLaunch() {
        Lg.i( "MyApp onMainProcessLaunch..." );
        // The crash handler is installed for every network environment except local.
        if ( Config.APP_NET_ENV != NetEnv.local )
            CrashHandler.init( this );

        initAppMainProcess();
    }

    private void doChildProcessLaunch() {
        Lg.i( "MyApp onChildProcessLaunch..." );
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // Mirrors onCreate, since only the main process registered the callback, listener and
        // managers released here.
        if ( isAppMainProcess() )
            terminateAppMainProcess();

        Lg.i( "MyApp onTerminate..." );
    }

    private void terminateAppMainProcess() {
        unregisterActivityLifecycleCallbacks( mActivityLifeCallback );
        DbHelper.release();
        ImageManager.release();
        stopListenScreen();
        RequestManager.release();
    }

    /**
     * The lifecycle callback is registered first so the first activity start is counted; a missed
     * start would leave mStartedCount one low and break the foreground and background detection.
     */
    private void initAppMainProcess() {
        registerActivityLifecycleCallbacks( mActivityLifeCallback );
        Preferences.init( this );
        DbHelper.init( this );
        JWDBHelper.initDBHelper( this );
        JWDataHelper.initDatahelper( this );
        ImageManager.init( this );
        JWChatTool.setContext( this );

        startListenScreen();
        // The debug-log and HTTPS-check flags come from Config, which onCreate initialized before
        // this runs.
        RequestManager.init( this , Config.PRINT_ION_DEBUG_LOG, Config.IGNORE_HTTPS_SSL_CHECK);

        DeviceUtil.initDeviceID( this ); //先初始化设备ID
    }


    /**
     * Installs the custom logger from initMiPushLog first, then registers for push using the app
     * id and key stored as string resources.
     */
    private void initXiaoMiPush() {
        Lg.i( "MyApp init MiPush..." );

        initMiPushLog();

        String pushId = getString( R.string.mi_push_app_id );
        String pushKey = getString( R.string.mi_push_app_key );
        MiPushClient.registerPush( this, pushId, pushKey );
    }

    /**
     * Treats this process as main only when a running process entry has both this pid and a name
     * equal to the package name; a null process list returns false, which sends onCreate down the
     * child-process path.
     */
    private boolean isAppMainProcess() {
        ActivityManager am = (ActivityManager)getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> processInfos = am
                .getRunningAppProcesses();

        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();

        boolean isMainProcess = false;
        if ( processInfos == null )
            return false;
        for ( ActivityManager.RunningAppProcessInfo info : processInfos ) {
            if ( info.pid == myPid && mainProcessName.equals( info.processName ) ) {
                isMainProcess = true;
                break;
            }
        }

        return isMainProcess;
    }

    /**
     * Replaces the push SDK's logger with one that passes the tag, the message and the throwable's
     * text to Lg.d.
     */
    private void initMiPushLog() {
        /**
         * 自定义日志方式写入
         */
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag( String tag ) {
                Lg.d( "mi push log/setTag/" + tag );
            }

            @Override
            public void log( String content, Throwable t ) {
                Lg.d( "MiPush log/log1/" + content + "/" + t );
            }

            @Override
            public void log( String content ) {
                Lg.d( "MiPush log/log2/" + content );
            }
        };

        Logger.setLogger( this, newLogger );
    }

    public Activity getTopActivity() {
        return mTopActivity;
    }

    public boolean isAppVisible() {
        return mActivityLifeCallback.isAppVisible();
    }

    /**
     * Counts activities between onStart and onStop, so the count moves from 0 to 1 on entering the
     * foreground and back to 0 on leaving it. Switching from activity A to B does not trigger
     * either move: B starts (count 2) before A stops (count 1).
     */
    class MyActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {
        private int mStartedCount = 0;

        public boolean isAppVisible() {
            return ( mStartedCount > 0 );
        }

        @Override
        public void onActivityStarted( Activity activity ) {
            mStartedCount++;
            // The foreground work runs only on the transition to one started activity, and only if
            // DeviceUtil also reports the app as running in the foreground.
            if ( mStartedCount == 1 && DeviceUtil.isRunningForeground(MyApp.this) ) {
                // On the login and splash screens the XMPP service is told to disconnect instead,
                // and no ping is sent.
                if (!(activity instanceof LoginActivity) && !(activity instanceof SplashScreenActivity)) {
                    XMPPService.startServiceAndConnectXMPP(MyApp.this);
                    StatisticsHelper.start();
                    // Pings with the stored token, or an empty string when none is saved. Only a
                    // successful login has an effect here: it posts RefreshMainFab, while cache
                    // login and failure are ignored.
                    String token = Preferences.getString(Preferences.KEY.TOKEN, "");
                    AccountReq.ping(activity,token,new AccountReq.LoginCallback() {
                        @Override
                        public void onLoginSuccess() {
                            EventBus.getDefault().post(new RefreshEvent.RefreshMainFab());
                        }
                        @Override
                        public void onCacheLogin(){

                        }
                        @Override
                        public void onLoginFailed(int errcode){
                        }
                    },true);
                } else {
                    XMPPService.startServiceForDisconnectXMPP( MyApp.this );
                }

                Lg.i( "ActivityLifecycleCallbacks/onActivityStarted/come to foreground..." );
            } else if (activity instanceof MainActivity) {
                StatisticsHelper.start();
            }
            Lg.d( "ActivityLifecycleCallbacks/onActivityStarted/" + activity.getClass().getName() +
                    "/" + mStartedCount );
        }

        @Override
        public void onActivityStopped( Activity activity ) {
            mStartedCount--;

            // Zero started activities means the app is in the background, so XMPP is told to
            // disconnect and statistics stop.
            if ( mStartedCount == 0 ) {
                XMPPService.startServiceForDisconnectXMPP( MyApp.this );
                Lg.i( "ActivityLifecycleCallbacks/onActivityStopped/go to background..." );
                StatisticsHelper.stop();
            }

            Lg.d( "ActivityLifecycleCallbacks/onActivityStopped/" + activity.getClass().getName() +
                    "/" + mStartedCount );
        }

        @Override
        public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
        }

        @Override
        public void onActivityResumed( Activity activity ) {
            Lg.d( "ActivityLifecycleCallbacks/onActivityResumed/" + activity.getClass().getName()
                    + "/" + mStartedCount );
            // Only onActivityResumed updates the top activity, so getTopActivity returns the
            // activity that resumed last.
            mTopActivity = activity;
        }

        @Override
        public void onActivityPaused( Activity activity ) {
            Lg.d( "ActivityLifecycleCallbacks/onActivityPaused/" + activity.getClass().getName() +
                    "/" + mStartedCount );
        }

        @Override
        public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {
        }

        @Override
        public void onActivityDestroyed( Activity activity ) {
            System.gc();
        }
    }

    /**
     * Returns the package's versionName, or an empty string when the package lookup throws
     * NameNotFoundException.
     */
    public static String getAppVerson( Context context ) {
        String result = "";
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo( context.getPackageName(), 0 );
            result = info.versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On unlock, reconnects XMPP when the app is in front and the top activity is not
     * LoginActivity; on screen off it disconnects under the same conditions.
     */
    private void startListenScreen() {
        mScreenListener = new ScreenListener( this );
        mScreenListener.begin( new ScreenListener.ScreenStateListener() {
            @Override
            public void onUserPresent() { //解锁屏幕
                Lg.i("screen unlocked..");
                if ( DeviceUtil.isRunningForeground( MyApp.this ) ) {
                    String activityName = DeviceUtil.getTopActivity( MyApp.this );
                    if ( ! activityName.equals( LoginActivity.class.getName() ) )
                        XMPPService.startServiceAndConnectXMPP( MyApp.this );
                }
            }

            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
                Lg.d("screen locked...");
                if ( ScreenListener.isScreenOn ) { //只监听用户主动锁屏
                    if ( DeviceUtil.isRunningForeground( MyApp.this ) ) {
                        String activityName = DeviceUtil.getTopActivity( MyApp.this );
                        if ( ! activityName.equals( LoginActivity.class.getName() ) )
                            XMPPService.startServiceForDisconnectXMPP( MyApp.this );
                    }
                }
            }
        } );
    }

    /**
     * A second call does nothing, because the first call sets the field to null.
     */
    private void stopListenScreen() {
        if ( mScreenListener != null ) {
            mScreenListener.stop();
            mScreenListener = null;
        }
    }

    /**
     * With cleanDb false the database rows are kept, and only the data helper, image, HTTP file
     * and chat app caches are cleared; FileCache is given sInstance, so this relies on onCreate
     * having run.
     */
    public static void clearAllCache( boolean cleanDb ) {
        if ( cleanDb )
            DbHelper.getInstance().cleanAllData();

        JWDataHelper.shareDataHelper().clearCache();
        ImageManager.cleanAllCache();
        FileCache.shareHttpCache( sInstance ).clearCache();
        JWChatTool.cleanPubAppMemCache();
    }

    /**
     * Goes further than clearAllCache by clearing preferences and app files. It does not call the
     * image, HTTP-file or chat cache clearing that clearAllCache performs.
     */
    public static void deleteJoywokData() {
        JWDataHelper.shareDataHelper().clearCache();
        DbHelper.getInstance().cleanAllData();
        Preferences.clearData();
        FileHelper.clearAllJoywokFile();
    }

    //使用网络退出
    public static void logout(){
        // Does nothing without a network. Local state is cleared only after the server answers
        // with jmStatus code 0; any other answer or a failed request keeps the user logged in and
        // shows a toast.
        if ( NetHelper.checkNetwork(sInstance, true)){
            AccountReq.logout(sInstance,new BaseReqCallback(){
                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    if ( wrap.jmStatus != null && wrap.jmStatus.code == 0 ) {
                        Preferences.clearUserInfo();
                        StatisticsHelper.stop();
                        PushHelper.unregister(sInstance);
                        // createInstance has to come before CookieSyncManager.getInstance, which
                        // otherwise throws IllegalStateException.
                        CookieSyncManager.createInstance( MyApp.sInstance );
                        CookieSyncManager.getInstance().startSync();
                        CookieManager.getInstance().removeSessionCookie();
                        JWDataHelper.shareDataHelper().clear();
                        // The login screen is opened from the last resumed activity, and
                        // LogoutEvent is posted afterwards for subscribers to react to.
                        Intent loginIntent = new Intent( MyApp.sInstance,LoginActivity.class );
                        MyApp.sInstance.getTopActivity().startActivity( loginIntent );
                        EventBus.getDefault().post( new LogoutEvent() );
                    } else {
                        Toast.makeText( MyApp.sInstance, "Logout error", Toast.LENGTH_SHORT ).show();
                    }
                }
                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    Toast.makeText(sInstance, "Logout error", Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onCompleted() {
                    super.onCompleted();
                }
            });
        }

    }

    //切换到登录界面,并携带错误码(因登录失败出现的情况)
    public static void startLoginActivity(int errcode){
        // Unlike logout, this neither checks the network nor waits for the server. It sends the
        // logout request, clears user info immediately and passes errcode to LoginActivity under
        // the extra key "errcode".
        AccountReq.logout(sInstance);
        Preferences.clearUserInfo();
        Intent loginIntent = new Intent( MyApp.sInstance,LoginActivity.class );
        loginIntent.putExtra("errcode",errcode);
        MyApp.sInstance.getTopActivity().startActivity( loginIntent );
        EventBus.getDefault().post( new LogoutEvent() );
    }
}
