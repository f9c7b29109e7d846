/*
 * Static helpers used across screens. The country list pairs a built-in dial-code string with a
 * localized name list by position, so the two must stay in the same order. Home-page intents are
 * built in one place, with optional uid and domain extras. Window helpers set status bar flags by
 * API level. gaussianBlur loads and blurs an image on a new thread and posts the result to the
 * main thread.
 */
package com.synetix.joywok.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.contact.selector.CountrySelectorActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.support.ImageManager;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Helpers shared by many screens: home page, country list, keyboard, status bar, sizes, dates.
 */
public class XUtil {

    /** Request code of the country picker; its result carries the JMCountry under "JMCountry". */
    public static final int REQUEST_SELECT_COUNTRY = 231;

    // Dial codes in the order of R.string.registered_country_list (as in CountrySelectorActivity)
    private static final String COUNTRY_CODES = "93#355#213#684#376#244#672#1869#54#374#61#43#994#226#973#1246#880#375#32#501#229#1441#1242#975#267#591#387#47#55#246#673#359#226#257#855#237#1#238#1345#236#235#56#86#61#61#57#269#242#243#682#506#225#385#53#357#420#45#253#1767#1809#593#20#503#240#291#372#251#500#298#679#358#33#594#689#33#389#241#220#995#49#233#350#44#30#299#1473#590#1671#502#224#245#592#509#61#504#852#36#354#91#62#98#964#353#972#972#39#1876#81#962#7#254#686#850#82#965#996#856#371#961#423#231#218#266#370#352#853#261#265#60#960#223#356#692#596#222#230#262#52#691#377#373#212#976#1664#258#95#264#674#977#31#599#687#64#505#227#234#683#672#1670#47#968#92#680#507#675#595#51#63#872#48#351#1787#974#262#40#7#250#500#1869#1758#1784#685#378#239#966#221#248#232#65#386#421#252#27#34#94#290#508#249#597#47#268#46#41#963#886#992#255#66#228#690#676#1868#216#90#993#1649#688#256#380#971#1#1#598#998#678#379#58#84#1284#1340#681#210#967#260#263";

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    /**
     * Only 6 to 15 digits; a leading + or spaces fail, so +8613800000000 is rejected.
     */
    private static final Pattern MOBILE = Pattern.compile("^\\d{6,15}$");

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as DeviceUtil.dip2px: the result is rounded to the nearest pixel.
        return (int) (dpValue * scale + 0.5f);
    }

    public static void startSelectCountry(Activity activity) {
        Intent intent = new Intent(activity, CountrySelectorActivity.class);
        // The pick comes back through onActivityResult with REQUEST_SELECT_COUNTRY.
        activity.startActivityForResult(intent, REQUEST_SELECT_COUNTRY);
    }

    /** Countries as JMUser: id = dial code, name = country name. */
    public static ArrayList<JMUser> getCountryList(Context context) {
        // Both strings are split on #, and the list is as long as the shorter one; extra entries
        // on either side are dropped.
        String[] codes = COUNTRY_CODES.split("#");
        String[] names = context.getResources().getString(R.string.registered_country_list).split("#");
        ArrayList<JMUser> list = new ArrayList<>();
        for ( int i = 0; i < codes.length && i < names.length; i++ ) {
            JMUser user = new JMUser();
            user.id = codes[i];
            // On these entries id holds a dial code, not a user id.
            user.name = names[i];
            list.add(user);
        }
        return list;
    }

    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /** Intent for a user's home page; uid null opens the signed-in user's. */
    public static Intent getStartHomePageIntent(Context context, String uid) {
        Intent intent = new Intent(context, PersonHomeActivity.class);
        if ( uid != null ) {
            intent.putExtra(PersonHomeActivity.UID, uid);
        }
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // activity.
        if ( !(context instanceof Activity) ) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void startHomePage(Context context, String uid) {
        context.startActivity(getStartHomePageIntent(context, uid));
    }

    /** Home page of a user of another network (domainId). */
    public static void startHomePage(Context context, String uid, String domainId) {
        Intent intent = getStartHomePageIntent(context, uid);
        // A null uid still opens the signed-in user's page, with the domain extra set.
        intent.putExtra("DomainID", domainId);
        context.startActivity(intent);
    }

    public static String getCacheDir(Context context) {
        // The external cache is null when shared storage is unavailable; the internal cache is
        // used then.
        File dir = context.getExternalCacheDir();
        if ( dir == null ) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /** md5 hex (lower case) of the UTF-8 text. */
    public static String getMD5(String text) {
        if ( text == null ) {
            text = "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for ( byte b : digest ) {
                // Masking with 0xff stops negative bytes from sign-extending: -1 becomes "ff", so
                // each byte is exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // If hashing fails, this returns the hex of hashCode, which is shorter than 32
            // characters and has a different format.
            return Integer.toHexString(text.hashCode());
        }
    }

    public static String getRequestError(BaseWrap wrap) {
        // Never returns null; a missing wrap or message gives "".
        if ( wrap == null || wrap.getErrorMsg() == null ) {
            return "";
        }
        return wrap.getErrorMsg();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if ( view == null ) {
            // When nothing has focus, the decor view still supplies the window token that hiding
            // needs.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if ( imm != null ) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideStatusBar(Activity activity) {
        // Hides the status bar for this window until the flag is cleared.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Content drawn under a transparent status bar. */
    public static void layoutFullWindow(Activity activity) {
        Window window = activity.getWindow();
        // LAYOUT_FULLSCREEN lets content extend under the status bar. LAYOUT_STABLE keeps the
        // reported insets fixed when bars show or hide.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Below Lollipop only the layout flags apply and the bar keeps its colour.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The translucent flag is cleared, and DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for
            // setStatusBarColor to have any effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // Older versions are left unchanged.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /** Loads the image off the main thread and shows it blurred in each view. */
    public static void gaussianBlur(final String url, final ImageView... views) {
        if ( url == null ) {
            return;
        }
        // The handler is bound to the main looper explicitly, so gaussianBlur can be called from
        // any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Loads synchronously on the worker thread; if loading fails, the views are left
                // unchanged.
                Bitmap bitmap = ImageManager.syncLoadBitmap(url);
                if ( bitmap == null ) {
                    return;
                }
                // With false, the blur is applied to a copy and the loaded bitmap is not changed.
                final Bitmap blur = FastBlurUtil.doBlur(bitmap, 12, false);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // All views share the same blurred bitmap.
                        for ( ImageView view : views ) {
                            if ( view != null ) {
                                view.setImageBitmap(blur);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /** e.g. "Dec 15" */
    public static String getEnglishDate(long millis) {
        // A new formatter each call, since SimpleDateFormat is not thread-safe. Locale.ENGLISH
        // keeps English month names, and the device's default time zone applies.
        return new SimpleDateFormat("MMM d", Locale.ENGLISH).format(new Date(millis));
    }

    /** e.g. "15" */
    public static String getEnglishDateOnlyDay(long millis) {
        // Day of month without a leading zero, so the 5th gives "5".
        return new SimpleDateFormat("d", Locale.ENGLISH).format(new Date(millis));
    }
}
