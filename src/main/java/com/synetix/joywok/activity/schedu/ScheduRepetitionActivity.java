/*
 * Shows a fixed list of five repeat choices, returns the tapped row's index to the caller as an
 * int extra, then closes.
 */
package com.synetix.joywok.activity.schedu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;

/**
 * Picks how a schedule entry repeats (none, daily, weekly, monthly, yearly) and returns its index
 * under EXTRA_RESULT.
 */
public class ScheduRepetitionActivity extends BaseActionBarActivity {
    public static final String EXTRA_RESULT = "select_repetition";
    /**
     * Order is the contract: the returned index is the position in this array, so 0 means no
     * repeat and 4 means yearly. Reordering or inserting entries changes what callers receive.
     */
    private static final String[] REPETITIONS = {"Never", "Every day", "Every week", "Every month", "Every year"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedu_repetition);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, REPETITIONS));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // position is the row index; for example, tapping "Every week" puts 2 under
                // EXTRA_RESULT.
                data.putExtra(EXTRA_RESULT, position);
                setResult(RESULT_OK, data);
                // This is the only place the activity sets a result, and it always pairs RESULT_OK
                // with an index.
                finish();
            }
        });
    }
}
