/*
 * Displays the agenda text passed in the starting Intent in one TextView, under a toolbar with an
 * up button and an empty title.
 */
package com.synetix.joywok.app.event;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;

/**
 * 活动议程: shows an event's agenda text (extra "EventDescription") in full.
 */
public class EventAgendaActivity extends BaseActionBarActivity {
    public static final String EXTRA_DESCRIPTION = "EventDescription";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_agenda);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        TextView agenda = (TextView) findViewById(R.id.textView_agenda);
        String text = getIntent().getStringExtra(EXTRA_DESCRIPTION);
        // A missing extra shows an empty view instead of passing null to setText.
        agenda.setText(text == null ? "" : text);
    }
}
