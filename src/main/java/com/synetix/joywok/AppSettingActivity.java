/*
 * Settings screen that shows and edits stored preferences: notification and vibration switches,
 * device binding, the bound phone number, cache clearing, email setup, about and logout. onCreate
 * binds the XMPP helper, sets up the toolbar, then finds views, attaches listeners and loads
 * stored values. The two @Subscribe methods take bind events on the main thread and update the
 * phone label and the lock icon. The device switch hands its requests to a BindDevicePresenter
 * created on first tap, and the XMPP helper bound in onCreate is unbound in onDestroy.
 */
package com.synetix.joywok;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.bind.BindDevicePresenter;
import com.synetix.joywok.bind.BindPhoneActivity;
import com.synetix.joywok.bind.UnbindOrChangePhoneActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.events.BindDeviceEvent;
import com.synetix.joywok.events.BindPhoneSucessEvent;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.xmpp.XmppBindHelper;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppSettingActivity extends BaseActionBarActivity implements OnClickListener {
    
    private View account_info;//个人信息
    private CompoundButton sw_notice;
    private CompoundButton sw_shake;
    private View about;
    private View spanner;
    private Button logout;
    private View emailSetup;
    private View mBindPhone;
    private TextView mBindPhoneNumber;
    
    private SwitchCompat sBindDevice;
    private ImageView mImageLock;
    private boolean noticeIsOpen = true;
    private boolean shakeIsOpen = true;
    /**
     * Built with this activity at field initialization; it is bound in onCreate, unbound in
     * onDestroy and used to disconnect XMPP on logout.
     */
    private XmppBindHelper mXmppBindHelper = new XmppBindHelper(this, null);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mXmppBindHelper.bind();
        setContentView(R.layout.app_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initView must come first because setListener and initData both use the views it finds.
        // Since setListener runs before initData, the setChecked calls there fire the switch
        // listeners.
        initView();
        setListener();
        initData();
    }

    private void initView() {
        account_info = (View) findViewById(R.id.account_info);
        sw_notice = (CompoundButton) findViewById(R.id.sw_notice);
        sw_shake = (CompoundButton) findViewById(R.id.sw_shake);
        spanner = (View) findViewById(R.id.spanner);
        about = (View) findViewById(R.id.about);
        logout = (Button) findViewById(R.id.bt_logout);
        emailSetup = findViewById(R.id.email_setup);
        mBindPhone = findViewById(R.id.bind_phone);
        mBindPhoneNumber = (TextView)findViewById(R.id.tv_bind_phone_number);
        sBindDevice = (SwitchCompat)findViewById(R.id.sw_bind_device);
        mImageLock = (ImageView)findViewById(R.id.image_lock);
        // The email row stays visible only when enable_jw_email is stored as true and
        // MainActivity.hasEnterprise is set; a missing key counts as false.
        boolean mEmailEnable = Preferences.getBoolean("enable_jw_email", false);
        if(!mEmailEnable || !MainActivity.hasEnterprise) {
            emailSetup.setVisibility(View.GONE);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(BindPhoneSucessEvent event) {
        // A null number leaves both the label and the stored value unchanged. Saving it lets
        // initData show the number the next time this screen opens.
        if(event.phoneNumber != null) {
            mBindPhoneNumber.setText(event.phoneNumber);
            // 保存已绑定的电话号码
            Preferences.saveString(Preferences.KEY.BIND_MOBILE, event.phoneNumber);
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(BindDeviceEvent event) {
        // Only the lock icon changes here; the switch is not touched.
        if(event.isBind) {
            mImageLock.setImageResource(R.drawable.green_lock_icon);
        } else {
            mImageLock.setImageResource(R.drawable.red_lock_icon);
        }
    }
    
    private void setListener() {
        account_info.setOnClickListener(this);
        mBindPhone.setOnClickListener(this);
        sw_notice.setOnCheckedChangeListener(new MyNoticeOnCheckedChangeListener());
        sw_shake.setOnCheckedChangeListener(new MyShakeOnCheckedChangeListener());
        spanner.setOnClickListener(this);
        about.setOnClickListener(this);
        logout.setOnClickListener(this);
        emailSetup.setOnClickListener(this);
        
        // A click listener rather than a checked-change listener, so the programmatic setChecked
        // calls below and in setBindDeviceStatas do not prompt again.
        sBindDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the switch has already flipped, so isChecked is the
                // state the user asked for: checked means bind, unchecked means unbind.
                boolean isChecked = sBindDevice.isChecked();
                if (bindDevicePresenter == null) {
                    bindDevicePresenter = new BindDevicePresenter(AppSettingActivity.this, sBindDevice);
                }
                if (isChecked) {
                    bindDevicePresenter.promptBindDevice();
                } else {
                    bindDevicePresenter.promptUnbindDevice();
                }
                // Revert the toggle; the presenter sets the final state
                sBindDevice.setChecked(!isChecked);
            }
        });
    }
    
    private BindDevicePresenter bindDevicePresenter;
    
    private void initData() {
        setTitle(getResources().getString(R.string.app_setting));
       
        // Both switches default to on when nothing is stored. Because their listeners are already
        // attached, these calls write the same value straight back to Preferences.
        if (Preferences.getBoolean(Preferences.KEY.NOTIFY, true)) {
            sw_notice.setChecked(true);
        } else {
            sw_notice.setChecked(false);
        }
        
        if (Preferences.getBoolean(Preferences.KEY.VIBRATE, true)) {
            sw_shake.setChecked(true);
        } else {
            sw_shake.setChecked(false);
        }
        
        // Only a stored status of exactly 1 counts as bound; the default 0 and any other value
        // show the switch off with the red lock.
        int device_status = Preferences.getInteger(Preferences.KEY.DEVICE_STATUS, 0);
        setBindDeviceStatas(device_status == 1);

        // An empty stored number leaves the label as laid out, which the bind_phone click then
        // treats as not bound.
        String bindmobile = Preferences.getString(Preferences.KEY.BIND_MOBILE, "");
        if(!StringUtils.isEmpty(bindmobile)) {
            mBindPhoneNumber.setText(bindmobile);
        }
        
        
    }
    
    private void setBindDeviceStatas(boolean isBind) {
        sBindDevice.setChecked(isBind);
        if(isBind) {
            mImageLock.setImageResource(R.drawable.green_lock_icon);
        } else {
            mImageLock.setImageResource(R.drawable.red_lock_icon);
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.account_info:
                Intent intedd = new Intent(this, DataEditActivity.class);
                startActivity(intedd);
                break;
            case R.id.email_setup:
                JoyMailActivity.configEmail(this);
                break;
            case R.id.spanner:
                // The cache is cleared only on the positive button; cancel just closes the dialog.
                new AlertDialogPro.Builder(this)
                .setMessage(R.string.clear_cache_msg)
                .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyApp.clearAllCache(false);
                        Toast.makeText(AppSettingActivity.this, getResources().getString(R.string.setting_cleared_cache), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
                break;
            case R.id.bind_phone:
                // The trimmed label text picks the path. Empty or blank text opens
                // BindPhoneActivity; any other text opens UnbindOrChangePhoneActivity with that
                // text as the PhoneNumber extra.
                String phone = mBindPhoneNumber.getText().toString().trim();
                if (phone.isEmpty()) {
                    Intent intent = new Intent(this, BindPhoneActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getApplicationContext(), UnbindOrChangePhoneActivity.class);
                    intent.putExtra("PhoneNumber", phone);
                    startActivity(intent);
                }
                break;
            case R.id.about:
                gotoAboutActivity();
                break;
            case R.id.bt_logout:
                mXmppBindHelper.disconnectXMPP(true);
              
                MyApp.logout();
                break;
            default:
                break;
        }
    }
    
    /**
     * 跳转关于界面
     */
    private void gotoAboutActivity() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
        // Fades in the about screen, matching the fade that finish applies when this screen
        // closes.
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out); 
    }

    /**
     * Writes every change straight to Preferences under NOTIFY, including the changes made by
     * setChecked in initData.
     */
    class MyNoticeOnCheckedChangeListener implements OnCheckedChangeListener {
SharedPreferences.Editor editor;
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.saveBoolean(Preferences.KEY.NOTIFY, isChecked);
            

        }

    }

    /**
     * Same as the notice listener, but for the VIBRATE key.
     */
    class MyShakeOnCheckedChangeListener implements OnCheckedChangeListener {
SharedPreferences.Editor editor;
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Preferences.saveBoolean(Preferences.KEY.VIBRATE, isChecked);
            
        }

    }
    
    
    
    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate before the superclass teardown.
        mXmppBindHelper.unbind();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_null, menu);
        return true;
    }
    /**
     * Overridden so every way of closing, the Up arrow included, ends with the fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out); 
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        // The Up arrow closes this screen through finish instead of navigating to a parent
        // activity.
        case android.R.id.home:
            finish();
            return true;
            
        }
        return super.onOptionsItemSelected(item);
    }

}
