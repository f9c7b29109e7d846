package com.synetix.joywok;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;

/**
 * About the app: name and installed version.
 */
public class AboutActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvAppName = (TextView) findViewById(R.id.tv_app_name);
        tvAppName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        tvVersion.setText("V " + MyApp.getAppVerson(this));
    }
}
