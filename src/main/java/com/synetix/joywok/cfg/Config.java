package com.synetix.joywok.cfg;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMConfig;
import com.synetix.joywok.enums.NetEnv;
import com.synetix.joywok.helper.GsonHelper;

/**
 * App environment: which server the app talks to, feature switches and log switches.
 * The server address is not built in. initEnvironment reads it from the setting "HOST_NAME"
 * (default SharedPreferences, key == name) or, when that is empty, from the system property
 * "app.host_name"; the environment likewise from "NET_ENV" / "app.net_env" (a NetEnv name,
 * default local). HOST_NAME has the form scheme://host[:port], no trailing slash.
 * JM_CFG is the second-level config the server sends at login (or getconfig).
 */
public class Config {
    public static final String SETTING_HOST_NAME = "HOST_NAME";
    public static final String SETTING_NET_ENV = "NET_ENV";

    public static NetEnv APP_NET_ENV = NetEnv.local;
    public static String HOST_NAME = "";
    public static JMConfig JM_CFG = null;

    //功能开关
    public static boolean HAS_DOMAIN_LIST_MENU = true;
    public static boolean OPEN_REGISTER = true;
    public static boolean OPEN_PROTAL_WIDGET = true;
    public static boolean CAN_EDIT_JOYMAIL = true;
    public static boolean CAN_EDIT_JOYMAIL_DOMAIN = true;
    public static boolean IS_JOYWOK_PRIVACY_PROTOCOL = false;
    public static boolean SECURE_CONNECTION = false;
    public static boolean IGNORE_HTTPS_SSL_CHECK = false;
    public static boolean PRIVIEW_XLS_FILE_SPECIAL = false;

    //日志开关
    public static boolean PRINT_NORMAL_DEBUG_LOG = false;
    public static boolean PRINT_NET_LOG = false;
    public static boolean PRINT_ION_DEBUG_LOG = false;
    public static boolean PRINT_IMAGE_LOADER_LOG = false;
    public static boolean PRINT_JANUS_DEBUG_LOG = false;
    public static boolean PRINT_SMACK_DEBUG_LOG = false;

    public static void initEnvironment(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String env = setting(sp, SETTING_NET_ENV, "app.net_env");
        APP_NET_ENV = NetEnv.local;
        if (!TextUtils.isEmpty(env)) {
            try {
                APP_NET_ENV = NetEnv.valueOf(env);
            } catch (IllegalArgumentException e) {
                APP_NET_ENV = NetEnv.local;
            }
        }

        String host = setting(sp, SETTING_HOST_NAME, "app.host_name");
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        HOST_NAME = host;
        SECURE_CONNECTION = HOST_NAME.startsWith("https://");

        // 本地环境: 打开日志
        boolean local = (APP_NET_ENV == NetEnv.local);
        boolean explicitLocal = local && NetEnv.local.name().equals(env);
        IGNORE_HTTPS_SSL_CHECK = explicitLocal;
        PRINT_NORMAL_DEBUG_LOG = explicitLocal;
        PRINT_NET_LOG = explicitLocal;
        PRINT_ION_DEBUG_LOG = explicitLocal;
        // 私有部署没有外部网络, 也不开放注册
        boolean publicCloud = (APP_NET_ENV == NetEnv.joywok || local);
        HAS_DOMAIN_LIST_MENU = publicCloud;
        OPEN_REGISTER = publicCloud;
        IS_JOYWOK_PRIVACY_PROTOCOL = (APP_NET_ENV == NetEnv.joywok);

        // 恢复上次登录时服务端下发的配置
        String cfg = Preferences.getString(Preferences.KEY.CONFIG_LOADED, "");
        if (!TextUtils.isEmpty(cfg)) {
            try {
                JM_CFG = GsonHelper.gsonInstance().fromJson(cfg, JMConfig.class);
            } catch (Exception e) {
                JM_CFG = null;
            }
        }
    }

    public static void onConfigDownloaded(Context context, JMConfig config) {
        JM_CFG = config;
    }

    private static String setting(SharedPreferences sp, String key, String property) {
        String value = sp.getString(key, null);
        if (TextUtils.isEmpty(value)) {
            value = System.getProperty(property, "");
        }
        return value == null ? "" : value.trim();
    }
}
