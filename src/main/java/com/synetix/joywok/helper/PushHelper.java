/*
 * Registers the device with the push provider named in Config.JM_CFG.push and uploads the token to
 * the server through AccountReq. Static pushType remembers the provider last set up so init skips
 * repeat calls for it, and static num counts MiPush token polls. A MiPush token may not exist
 * right after registration, so getMiPushToken polls every five seconds and uploads once one
 * appears. For hwpush no token is returned here, so init uploads nothing. startHwPushError
 * switches the config to mipush and posts PushEvent.StartPush.
 */
package com.synetix.joywok.helper;

import android.content.Context;
import android.os.Handler;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.events.PushEvent;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.push.huawei.HuaweiPushToken;
import com.synetix.joywok.util.Lg;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class PushHelper {

    /**
     * Null before the first init and after unregister.
     */
    private static String pushType;
    public static void init(Context context) {
        // Without a loaded config, only a toast is shown and nothing registers.
        if (Config.JM_CFG == null) {
            Toast.makeText(context, "JMConfig null error", Toast.LENGTH_SHORT).show();
            return;
        }
        // Same provider as last time means no work. A null provider never matches, so it
        // unregisters the old one and uploads nothing.
        if (Config.JM_CFG.push != null && Config.JM_CFG.push.equals(pushType)) {
            return;
        }
        // Unregisters the previous provider first, since unregister clears pushType, which is then
        // set to the new one.
        unregister(context);
        pushType = Config.JM_CFG.push;
        Lg.d("PushTokenLog_Type--->"+pushType);
        String pushtoken = "";
        if ("mipush".equals(Config.JM_CFG.push)) {
            pushtoken = initMiPush(context);
        } else if ("hwpush".equals(Config.JM_CFG.push)) {
            pushtoken = initHwPush(context);
        }
        
        uploadToken(context, pushtoken);
        
    }
    
    private  static int num;
    public static void uploadToken(final Context context, final String pushtoken) {
        
        // An empty or null token sends nothing.
        if (StringUtils.isEmpty(pushtoken)) {
            
        } else {
            Lg.d("PushTokenLog_Token--->"+pushtoken);
            AccountReq.pubshtoken(context, pushtoken, new BaseReqCallback<BaseWrap>() {
                
                
                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    // Success means a non-null wrap with status code 0. A null wrap, null status,
                    // nonzero code or request failure each show a toast and log.
                    if (wrap != null && wrap.jmStatus != null) {
                        int code = wrap.jmStatus.code;
                        if (code == 0) {
                            Lg.d("PushTokenLog--->UploadSucess");
                        } else {
                            Toast.makeText(context, "Push Token upload token error", Toast.LENGTH_SHORT).show();
                            Lg.d("Push Token upload token error");
                        }
                    } else {
                        Toast.makeText(context, "Push Token upload token error", Toast.LENGTH_SHORT).show();
                        Lg.d("Push Token upload token error");
                    }
                }
                
                @Override
                public void onFailed(String err) {
                    super.onFailed(err);
                    Toast.makeText(context, "Push upload token error", Toast.LENGTH_SHORT).show();
                    Lg.d("Failed: Push Token upload token error");
                }
                
                @Override
                public Class getWrapClass() {
                    return BaseWrap.class;
                }
                
                @Override
                public void onCompleted() {
                    super.onCompleted();
                }
            });
        }
        
    }
    /**
     * 取消推送接口注册
     */
    public static void unregister(Context context) {
        if ("mipush".equals(pushType)) {
            unregisterMiPush(context);
        } else if ("hwpush".equals(pushType)) {
        }
        // Cleared in every case, so the next init registers again even for the same provider.
        pushType = null;
    }
    
    public static String initHwPush(Context context) {
        // The token is not obtained here; this returns null, so init's upload is skipped for
        // hwpush.
        new HuaweiPushToken(context);
        return null;
    }
    
    private static void unregisterMiPush(Context context) {
    }
    private static String initMiPush(Context context) {
        Lg.i("MyApp init MiPush...");
        initMiPushLog(context);
        String pushId = context.getString(R.string.mi_push_app_id);
        String pushKey = context.getString(R.string.mi_push_app_key);
        // Registers with the app id and key from string resources, then asks for the id right
        // away. If it is empty, num is reset, polling starts, and null is returned so init uploads
        // nothing yet.
        MiPushClient.registerPush(context, pushId, pushKey);
        String pushToken = MiPushClient.getRegId(context);
        if (StringUtils.isEmpty(pushToken)) {
            num = 0;
            getMiPushToken(context);
            return null;
        }
        return pushToken;
    }
    
    
    private static void getMiPushToken(final Context context) {
        // Each call posts one Runnable on a Handler bound to the calling thread's Looper, so the
        // first call must come from a thread that has one.
        Handler roid = new Handler();
        roid.postDelayed(new Runnable() {
            @Override
            public void run() {
                // num rises before the check. From 0, runs 1 to 9 query the id every 5000 ms, and
                // run 10, about 50 seconds in, stops without querying.
                num++;
                if(num >= 10){
                    Lg.e("MiPush register Error, RegId is null :"+num);
                    return;
                }
                String pushToken = MiPushClient.getRegId(context);
                if (!StringUtils.isEmpty(pushToken)) {
                    uploadToken(context, pushToken);
                } else {
                    Lg.e("MiPush register Error, RegId is null :"+num);
                    getMiPushToken(context);
                }
            }
        }, 5000);
    }
    
    /**
     * Routes the MiPush SDK's own log output to Lg.
     */
    private static void initMiPushLog(Context context) {
        LoggerInterface newLogger = new LoggerInterface() {
            
            @Override
            public void setTag(String tag) {
                Lg.d("mi push log/setTag/"+tag);
            }
            
            @Override
            public void log(String content, Throwable t) {
                Lg.d("MiPush log/log1/"+content+"/"+t);
            }
            
            @Override
            public void log(String content) {
                Lg.d("MiPush log/log2/"+content);
            }
        };
        Logger.setLogger(context, newLogger);
    }
    
    
    public static void startHwPushError(){
        Lg.d("PushTokenLog_HwPushError");
        // Expects JM_CFG to be set. pushType still holds "hwpush", so the next init sees a new
        // provider and runs MiPush setup.
        Config.JM_CFG.push = "mipush";
        EventBus.getDefault().post(new PushEvent.StartPush());
    }
    
}
