/*
 * Reads the list of cover strings passed in the COVER_LIST intent extra into covers when the
 * activity is created.
 */
package com.synetix.joywok.app.event;

import android.os.Bundle;

import com.synetix.joywok.activity.BaseActionBarActivity;

import java.util.ArrayList;

public class CoversActivity extends BaseActionBarActivity {

    /**
     * Callers must put a serializable ArrayList of strings under this key.
     */
    public static final String COVER_LIST = "CoverList";
    private ArrayList<String> covers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        covers = (ArrayList<String>) getIntent().getSerializableExtra(
                COVER_LIST);
    }
}
