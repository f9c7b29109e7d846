package com.synetix.joywok.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.synetix.joywok.AppStart;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.ClientWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.login.MultiLoginManagementActivity;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** The page for the account's web login: muting the phone meanwhile, and signing the web out. */
@RunWith(RobolectricTestRunner.class)
public class MultiLoginTest {
    @BeforeClass
    public static void server() throws Exception {
        AppStart.server();
    }

    @After
    public void closeDatabase() throws Exception {
        AppStart.reset();
        if ( JWDataHelper.shareDataHelper() != null ) JWDataHelper.shareDataHelper().clear();
    }

    /** Whether the server has the account signed in on the web, asked the way the app asks. */
    private static int webLogin() throws Exception {
        AtomicReference<ClientWrap> got = new AtomicReference<>();
        UsersReq.client(RuntimeEnvironment.getApplication(), new BaseReqCallback<ClientWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                got.set((ClientWrap) wrap);
            }

            @Override
            public Class getWrapClass() {
                return ClientWrap.class;
            }
        });
        AppStart.waitUntil(() -> got.get() != null, 15000);
        return got.get().jmUserclient.isClientLogin;
    }

    private static void choose() throws Exception {
        AppStart.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.textView_01).performClick();
    }

    @Test
    public void phoneIsMutedWhileOnTheWebAndTheWebSessionIsSignedOut() throws Exception {
        String email = "web" + System.nanoTime() + "@team.corp";
        AppStart.server().addAccount(email, "pw", "Kim Park");
        Activity login = AppStart.open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        AppStart.login(login, email, "pw");
        AppStart.waitForStart(MainActivity.class, 15000);
        AtomicReference<BaseWrap> authed = new AtomicReference<>();
        UsersReq.auth(RuntimeEnvironment.getApplication(), "tmp-web-" + System.nanoTime(), new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                authed.set(wrap);
            }
        }); // as the QR login confirms a web page
        AppStart.waitUntil(() -> authed.get() != null, 15000);
        assertEquals(1, webLogin());

        Intent page = new Intent(RuntimeEnvironment.getApplication(), MultiLoginManagementActivity.class);
        page.putExtra("ClientType", "web");
        MultiLoginManagementActivity manage = AppStart.open(MultiLoginManagementActivity.class, page);
        TextView title = (TextView) manage.findViewById(R.id.textView_title);
        assertEquals(manage.getString(R.string.login_web_sweep_has_logged_mute), title.getText().toString());
        manage.findViewById(R.id.imageView_remind).performClick();
        choose();
        String unmuted = manage.getString(R.string.login_web_sweep_has_logged_no_mute);
        AppStart.waitUntil(() -> unmuted.equals(title.getText().toString()), 15000);
        assertEquals(2, Preferences.getInteger(Preferences.KEY.PHONE_MUTE, 1));

        manage.findViewById(R.id.textView_quit).performClick();
        choose();
        AppStart.waitUntil(manage::isFinishing, 15000);
        assertEquals(0, webLogin());
    }
}
