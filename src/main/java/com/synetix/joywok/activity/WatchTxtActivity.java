package com.synetix.joywok.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.synetix.joywok.R;

/**
 * Shows a text file: extras "TextName" (title) and "TextContent" (the decoded text).
 */
public class WatchTxtActivity extends BaseActionBarActivity {

    public static final String TEXT_NAME = "TextName";
    public static final String TEXT_CONTENT = "TextContent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_txt);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String name = getIntent().getStringExtra(TEXT_NAME);
        String content = getIntent().getStringExtra(TEXT_CONTENT);
        setTitle(name == null ? "" : name);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);
        tvContent.setText(content == null ? "" : content);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }
}
