package com.synetix.joywok.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.synetix.joywok.R;
import com.synetix.joywok.fragment.ApprovalFragment;

/**
 * Approval requests (from the contact header's approval row), listed by ApprovalFragment.
 */
public class ApprovalActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ApprovalFragment.newInstance(0))
                    .commit();
        }
    }
}
