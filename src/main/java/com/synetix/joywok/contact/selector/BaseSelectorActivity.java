package com.synetix.joywok.contact.selector;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.RxBaseActionBarActivity;
import com.synetix.joywok.view.IndexerBar;

/**
 * Base of the simple list pickers: toolbar, a search box, a list and a letter IndexerBar. Typing
 * calls search(text), touching a letter calls indexer(letter); subclasses fill the list in init(),
 * which runs once the views exist.
 */
public class BaseSelectorActivity extends RxBaseActionBarActivity {
    public ListView listView;
    public IndexerBar indexerBar;
    protected EditText searchEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_selector);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listView);
        indexerBar = (IndexerBar) findViewById(R.id.viewIndexer);
        searchEdit = (EditText) findViewById(R.id.et_search);
        indexerBar.setOnTouchingLetterChangedListener(new IndexerBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                indexer(s);
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        init();
    }

    /** Fills the list; subclasses call super first. */
    public void init() {
    }

    /** A letter of the IndexerBar was touched. */
    public void indexer(String letter) {
    }

    /** The search text changed (may be empty). */
    public void search(String text) {
    }
}
