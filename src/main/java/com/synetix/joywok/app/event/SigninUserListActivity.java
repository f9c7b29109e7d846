/*
 * Hosts SigninUserListFragment, which is declared in the layout, and passes it the user list
 * received under SigninUserListFragment.SIGNIN_USERS so it can show the users and their count.
 */
package com.synetix.joywok.app.event;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;

import java.util.ArrayList;

public class SigninUserListActivity extends BaseActionBarActivity {

    private SigninUserListFragment fragment;

    private ArrayList<JMUser> userList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_user_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.event_check_in_title);

        userList = (ArrayList<JMUser>) getIntent().getSerializableExtra(SigninUserListFragment.SIGNIN_USERS);
        // The fragment comes from the layout inflated above, so it must exist with id fragment
        // before setData is called.
        fragment = (SigninUserListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        fragment.setData(userList);
    }
}
