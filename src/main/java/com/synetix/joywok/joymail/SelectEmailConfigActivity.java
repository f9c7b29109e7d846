package com.synetix.joywok.joymail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.events.FinishSelectEmailConfigActivityEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择邮箱类型: picks how the mailbox is connected, POP3/SMTP (MailAllocation) or Exchange
 * (ExchangeConfigActivity). It stays below the setup screen and closes when that screen posts
 * FinishSelectEmailConfigActivityEvent.
 */
public class SelectEmailConfigActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_email_config);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.email_configure);

        findViewById(R.id.layout_pop3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SelectEmailConfigActivity.this, MailAllocation.class));
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        findViewById(R.id.layout_exchange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SelectEmailConfigActivity.this, ExchangeConfigActivity.class));
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(FinishSelectEmailConfigActivityEvent event) {
        finish();
    }
}
