/*
 * Wraps one process-wide SharedPreferences instance behind static getters and savers, keyed by the
 * KEY names. init must run before any other call, because every method reads sPrefs directly and
 * it stays null until then. Each single save opens its own editor and finishes with apply, which
 * writes to disk in the background. saveBatchDatas lets a caller group several puts into one
 * apply.
 */
package com.synetix.joywok.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App settings in the default SharedPreferences. Each KEY constant is stored under its own name.
 */
public class Preferences {

    public static class KEY {
        public static final String TOKEN = "TOKEN";
        public static final String USER_ID = "USER_ID";
        public static final String USER_NAME = "USER_NAME";
        public static final String OLD_USER_NAME = "OLD_USER_NAME";
        public static final String NAME = "NAME";
        public static final String AVATAR = "AVATAR";
        public static final String SALT = "SALT";
        public static final String LAST_USER = "LAST_USER";
        public static final String CONFIG_LOADED = "CONFIG_LOADED";
        public static final String BIND_MOBILE = "BIND_MOBILE";
        public static final String LAST_LOGIN_SUCCESS = "LAST_LOGIN_SUCCESS";
        public static final String VERIFY_PHONE_NUMBER = "VERIFY_PHONE_NUMBER";
        public static final String IS_FIRST = "IS_FIRST";
        public static final String NOTIFY = "NOTIFY";
        public static final String VIBRATE = "VIBRATE";
        public static final String CREATE_EVENT_PROMPT = "CREATE_EVENT_PROMPT";
        public static final String FIRST_GROUP_RECEIPT = "FIRST_GROUP_RECEIPT";
        public static final String FIRST_SEND_GROUP_RECEIPT = "FIRST_SEND_GROUP_RECEIPT";
        public static final String DEVICE_STATUS = "DEVICE_STATUS";
        public static final String FORCEUPDATE = "FORCEUPDATE";
        public static final String PHONE_MUTE = "PHONE_MUTE";
        public static final String GLOBAL_CONTACT_UPDATED_TIME = "GLOBAL_CONTACT_UPDATED_TIME";
    }

    public interface BatchSave {
        void doSave(SharedPreferences.Editor editor);
    }

    private static SharedPreferences sPrefs = null;

    public static void init(Context context) {
        // Only the first call sets the instance and later calls change nothing. The application
        // context is taken so no activity is kept alive by this static field.
        if (sPrefs == null) {
            sPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }

    public static String getString(String key, String defValue) {
        // SharedPreferences throws ClassCastException when a key holds a value of another type, so
        // each key must always be read with the same getter type it was saved with.
        return sPrefs.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }

    public static int getInteger(String key, int defValue) {
        return sPrefs.getInt(key, defValue);
    }

    public static void saveString(String key, String value) {
        sPrefs.edit().putString(key, value).apply();
    }

    public static void saveBoolean(String key, boolean value) {
        sPrefs.edit().putBoolean(key, value).apply();
    }

    public static void saveInteger(String key, int value) {
        sPrefs.edit().putInt(key, value).apply();
    }

    public static void saveBatchDatas(BatchSave batchSave) {
        // All puts made in doSave go into this one editor, so they are written together by a
        // single apply instead of one write per key.
        SharedPreferences.Editor editor = sPrefs.edit();
        batchSave.doSave(editor);
        editor.apply();
    }

    public static void clearData() {
        // Removes every key, including USER_ID, SALT and CONFIG_LOADED, which clearUserInfo keeps.
        sPrefs.edit().clear().apply();
    }

    /**
     * Logs the current user out locally. USER_ID and SALT stay for device login, OLD_USER_NAME,
     * NAME and AVATAR stay so the login screen can show the last account.
     */
    public static void clearUserInfo() {
        sPrefs.edit()
                .remove(KEY.TOKEN)
                .remove(KEY.LAST_LOGIN_SUCCESS)
                .remove(KEY.USER_NAME)
                .apply();
    }
}
