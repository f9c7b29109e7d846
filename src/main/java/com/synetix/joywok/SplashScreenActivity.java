/*
 * Decides where the app goes at launch. On the first run it shows an introduction fragment and
 * clears the first-run flag. Otherwise it shows a random welcome image and, after two seconds,
 * tries to sign in again. Re-sign-in needs a saved token and a last-login-success flag. It pings
 * the server with the token and falls back to a device login on error code 20100 or -1. Success
 * opens MainActivity, and failure opens LoginActivity. Subscribed events can also send it to login
 * or close it, and it closes at once if other activities sit below it in the task.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.events.FinishSplashActivityEvent;
import com.synetix.joywok.events.SwitchAccountEvent;
import com.synetix.joywok.fragment.IntroductionFragment;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.service.GlobalContactSyncService;
import com.synetix.joywok.util.DeviceUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashScreenActivity extends BaseActionBarActivity {

    public static final String ERRCODE = "errcode";

    private ImageView mImageView;
    private ImageView mImageViewBottom;

    /**
     * Parallel arrays: one random index picks both the top and bottom welcome image, so both
     * arrays must keep six entries.
     */
    private int[] imageIds = new int[]{R.drawable.welcome_page_01, R.drawable.welcome_page_02, R.drawable.welcome_page_03,
            R.drawable.welcome_page_04, R.drawable.welcome_page_05, R.drawable.welcome_page_06};

    private int[] bottomImageIds = new int[]{R.drawable.welcome_page_bottom_01, R.drawable.welcome_page_bottom_02, R.drawable.welcome_page_bottom_03,
            R.drawable.welcome_page_bottom_04, R.drawable.welcome_page_bottom_05, R.drawable.welcome_page_bottom_06};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When it is not the only activity in its task, it closes without showing anything.
        if (!isRootInTask()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash_screen);

        boolean isFirst = Preferences.getBoolean(Preferences.KEY.IS_FIRST, true);

        if(isFirst){
            IntroductionFragment fragment = new IntroductionFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.root_layout, fragment);
            fragmentTransaction.commit();

            // Cleared right after the fragment is added, so the introduction appears only on the
            // first launch; this branch does not run the login check.
            Preferences.saveBoolean(Preferences.KEY.IS_FIRST, false);
        }else{
            ViewStub viewStub = (ViewStub) findViewById(R.id.welcome_page);
            viewStub.inflate();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(Color.WHITE);
            }
            mImageView = (ImageView) findViewById(R.id.imageview);
            mImageViewBottom = (ImageView) findViewById(R.id.imageview_bottom);

            randomWelcomeImage();

            Animation anim = AnimationUtils.loadAnimation(SplashScreenActivity.this, R.anim.welcome_anim);
            mImageView.startAnimation(anim);

            final Handler handler = new Handler();
            // After 2000 ms, autoLogin either starts the ping or returns false, in which case
            // login opens directly.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!autoLogin()) {
                        startLoginActivity();
                    }
                }
            }, 2000);
        }
    }

    private void randomWelcomeImage() {
        // Math.random() is in [0,1), so num is 0 to 5; for example, 0.83 * 6 = 4.98 gives index 4.
        int num = (int) (Math.random() * 6);
        if (mImageView != null && mImageViewBottom != null) {
            mImageView.setImageResource(imageIds[num]);
            mImageViewBottom.setImageResource(bottomImageIds[num]);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(SwitchAccountEvent event) {
        startLoginActivity();
    }

    /**
     * Runs on a background thread, so the 500 ms sleep delays the finish without blocking the UI.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUserEvent(FinishSplashActivityEvent event) {
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * True means a ping was started and its callback decides the next screen; false means the
     * caller must open login itself.
     */
    private boolean autoLogin() {
        boolean bo = Preferences.getBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, false);
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        if (bo && !token.isEmpty()) {
            doPing(token);
            return true;
        } else {
            return false;
        }
    }

    private void doLogin(String username, String password) {
        AccountReq.LoginCallback loginCallback = new AccountReq.LoginCallback() {
            @Override
            public void onLoginSuccess() {
                startMainActivity();
            }

            @Override
            public void onCacheLogin() {
                startMainActivity();
            }

            @Override
            public void onLoginFailed(int errcode) {
                startLoginActivity();
            }
        };
        AccountReq.login(this, null, username, password, loginCallback);
    }

    private void doPing(String token) {
        // Without network, AccountReq.onLoginReqFail gets the callback first; when it returns
        // false, login opens with code 0.
        if (NetHelper.checkNetwork(this, false)) {
            AccountReq.ping(this, token, pingCallback, false);
        }else{
            if (!AccountReq.onLoginReqFail(this, pingCallback)) {
                startLoginActivity(0);//网络错误
            }
        }
    }

    AccountReq.LoginCallback pingCallback = new AccountReq.LoginCallback() {
        @Override
        public void onLoginSuccess() {
            startMainActivity();
        }

        @Override
        public void onCacheLogin() {
            startMainActivity();
        }

        @Override
        public void onLoginFailed(int errcode) {
            // Codes 20100 and -1 trigger a device login before giving up; any other code is passed
            // to LoginActivity under ERRCODE.
            if (errcode == 20100 || errcode == -1) {
                AccountReq.deviceLogin(SplashScreenActivity.this, deviceLoginCallback);
            } else {
                startLoginActivity(errcode);
            }
        }
    };

    AccountReq.LoginCallback deviceLoginCallback = new AccountReq.LoginCallback() {
        @Override
        public void onLoginSuccess() {
            startMainActivity();
        }

        @Override
        public void onCacheLogin() {
            startLoginActivity();
        }

        @Override
        public void onLoginFailed(int errcode) {
            startLoginActivity(errcode);
        }
    };

    /**
     * Starts the contact sync before MainActivity; every start method here also finishes the
     * splash.
     */
    public void startMainActivity() {
        GlobalContactSyncService.startForSync(this);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public void startLoginActivity(int errcode) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(ERRCODE, errcode);
        startActivity(intent);
        finish();
    }

    /**
     * A count of 0 or 1 activities in this task means this one is the root.
     */
    private boolean isRootInTask() {
        return DeviceUtil.activityNumInTask(this) <= 1;
    }
}
