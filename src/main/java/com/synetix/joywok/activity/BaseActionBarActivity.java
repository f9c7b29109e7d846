package com.synetix.joywok.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.synetix.joywok.events.LogoutEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens. Each screen is on the EventBus from onCreate to onDestroy (screens
 * subscribe without registering themselves), closes on logout, and closes on the Up button.
 */
public class BaseActionBarActivity extends AppCompatActivity {

    public EventBus mBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus = EventBus.getDefault();
        if (!mBus.isRegistered(this)) {
            mBus.register(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (mBus != null && mBus.isRegistered(this)) {
            mBus.unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(LogoutEvent event) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
