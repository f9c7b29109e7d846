/*
 * Static helpers that read device and app state or drive system services. The device id is a
 * random UUID kept in private preferences and cached in a static field, so it persists across
 * restarts until the app's data is removed. The foreground and top-activity checks first ask the
 * app object when it is MyApp and fall back to ActivityManager. The texture size probe builds a
 * throwaway EGL pbuffer context just to query GL. SingleVibrate keeps one shared end time so that
 * overlapping requests vibrate once.
 */
package com.synetix.joywok.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.synetix.joywok.MyApp;

import java.util.List;
import java.util.UUID;

/**
 * Device facts and device services: id, screen, keyboard, wake lock, vibration, foreground state.
 */
public class DeviceUtil {

    /**
     * Preference file and key that hold the generated id.
     */
    private static final String PREFS = "device_info";
    private static final String KEY_DEVICE_ID = "device_id";

    /** This install's device id (see initDeviceID). */
    public static String deviceId = null;

    /**
     * Loads this install's device id, making and storing a new one the first time.
     */
    public static synchronized void initDeviceID(Context context) {
        // After the first load the cached id is returned. The method is synchronized so two
        // concurrent first calls cannot both generate and store different ids.
        if ( deviceId != null ) {
            return;
        }
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE_ID, null);
        // An empty stored value is treated like a missing one and replaced.
        if ( id == null || id.length() == 0 ) {
            // Removing the dashes leaves 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes in the background, but deviceId is set right after, so this process
            // sees the id at once.
            sp.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        deviceId = id;
    }

    public static String getDeviceId(Context context) {
        // The unlocked null check only skips the call; initDeviceID checks again under its lock.
        if ( deviceId == null ) {
            initDeviceID(context);
        }
        return deviceId;
    }

    public static String getDevicePlatform(Context context) {
        return "android";
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values to the nearest pixel: 10dp at density 2.75 gives 27.5
        // + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /** @return {width, height} of the screen in pixels */
    public static int[] getScreenWH(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Values follow the current orientation, so width and height swap on rotation.
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** GL_MAX_TEXTURE_SIZE of the device, or 0 when it can't be read. */
    public static int getSupportMaxTextureSize() {
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major and minor version into version[0] and version[1]. A
            // failure gives 0.
            if ( display == null || !EGL14.eglInitialize(display, version, 0, version, 1) ) {
                return 0;
            }
            // Asks for a config that can render OpenGL ES 2 into a pbuffer, the only surface
            // needed here.
            int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] num = new int[1];
            // With no matching config the display is terminated before returning 0.
            if ( !EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0) || num[0] == 0 ) {
                EGL14.eglTerminate(display);
                return 0;
            }
            // A 1x1 pbuffer exists only to make a context current, since glGetIntegerv reads from
            // the current context.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            EGLContext ctx = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, surface, surface, ctx);
            int[] max = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
            // The context is unbound before surface and context are destroyed and the display
            // terminated, so the calling thread is left with no current context.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, ctx);
            EGL14.eglTerminate(display);
            return max[0];
        } catch (Throwable t) {
            return 0;
        }
    }

    public static boolean hasActivities(Context context, Intent intent) {
        if ( intent == null ) {
            return false;
        }
        // Flags 0 also count activities that lack CATEGORY_DEFAULT.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list != null && !list.isEmpty();
    }

    /** Whether this app is what the user sees now. */
    public static boolean isRunningForeground(Context context) {
        Context app = context.getApplicationContext();
        if ( app instanceof MyApp ) {
            // When the application object is MyApp, its own visibility flag decides and
            // ActivityManager is not asked.
            return ((MyApp) app).isAppVisible();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // No ActivityManager or no process list gives false.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if ( processes == null ) {
            return false;
        }
        int pid = android.os.Process.myPid();
        for ( ActivityManager.RunningAppProcessInfo info : processes ) {
            if ( info.pid == pid ) {
                // Only this process's entry counts, and only IMPORTANCE_FOREGROUND; a visible but
                // unfocused state returns false.
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** Class name of the activity on top, or "" when unknown. */
    public static String getTopActivity(Context context) {
        Context app = context.getApplicationContext();
        if ( app instanceof MyApp ) {
            Activity top = ((MyApp) app).getTopActivity();
            if ( top != null ) {
                return top.getClass().getName();
            }
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // RecentTaskInfo.topActivity exists from API 23, hence the version check; only the first
        // app task is looked at.
        if ( am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if ( tasks != null && !tasks.isEmpty() && tasks.get(0).getTaskInfo().topActivity != null ) {
                return tasks.get(0).getTaskInfo().topActivity.getClassName();
            }
        }
        return "";
    }

    /** Number of activities in the task of the given activity. */
    public static int activityNumInTask(Context context) {
        // Contexts that are not activities have no task and give 0.
        if ( !(context instanceof Activity) ) {
            return 0;
        }
        Activity activity = (Activity) context;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if ( am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if ( tasks != null ) {
                for ( ActivityManager.AppTask task : tasks ) {
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    // The task is matched by the activity's own task id.
                    if ( info != null && info.id == activity.getTaskId() ) {
                        return info.numActivities;
                    }
                }
            }
        }
        // task not listed: a root activity is alone, any other has at least one below it
        return activity.isTaskRoot() ? 1 : 2;
    }

    public static void showSoftInputKeyboard(EditText editText) {
        // The view is made focusable before requestFocus, because requestFocus has no effect on a
        // view that cannot take focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if ( imm != null ) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInputKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if ( imm != null ) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Wakes the screen for timeoutMillis. */
    @SuppressWarnings("deprecation")
    public static void acquireWakeLock(Context context, int timeoutMillis) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if ( pm == null ) {
            return;
        }
        // SCREEN_BRIGHT together with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is not
        // kept anywhere, so only the timeout passed to acquire releases it.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "app:notify");
        wakeLock.acquire(timeoutMillis);
    }

    @SuppressWarnings("deprecation")
    public static void vibrate(Context context, int millis) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if ( vibrator != null && vibrator.hasVibrator() ) {
            // Devices without a vibrator do nothing.
            vibrator.vibrate(millis);
        }
    }

    /**
     * A vibration that does not repeat while one is still going (several messages at once
     * vibrate once).
     */
    public static class SingleVibrate {
        /**
         * Wall-clock end of the current vibration, shared by all callers; start is static
         * synchronized, so reads and writes go through the class lock.
         */
        private static long sEndTime = 0;

        public static synchronized void start(Context context, int millis) {
            long now = System.currentTimeMillis();
            // Calls during a running vibration are dropped. Starting at t=1000 for 500 ms ignores
            // any call before 1500.
            if ( now < sEndTime ) {
                return;
            }
            sEndTime = now + millis;
            vibrate(context, millis);
        }
    }
}
