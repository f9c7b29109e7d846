/*
 * Hosts a ContactListFragment under a toolbar and titles it from the USER_LIST_TITLE extra. The
 * integer "UserListType" extra picks where the users come from: a serialized JMUser list carried
 * in the intent, or an sns key passed on to the fragment. A scene value matching neither case
 * builds no fragment, so the layout stays empty.
 */
package com.synetix.joywok.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.synetix.joywok.R;
import com.synetix.joywok.contact.ContactListFragment;
import com.synetix.joywok.data.JMUser;

import java.util.ArrayList;

public class UserListActivity extends BaseActionBarActivity {

    private ContactListFragment mFragment;
    private String mTitle;
    public static final String USER_LIST_TITLE="UserListTitle";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mTitle=getIntent().getStringExtra(USER_LIST_TITLE);
        setTitle(mTitle);

        Intent intent = getIntent();
        // A missing extra reads as 0, which builds a fragment only if one of the two scene
        // constants is 0.
        int sceneType = intent.getIntExtra("UserListType", 0);
        switch (sceneType){
            case ContactListFragment.APPLY_SCENE_GROUP_MEMBERS: // users passed in the intent
                ArrayList<JMUser> mUserList = (ArrayList<JMUser>) getIntent().getSerializableExtra("JMUserList");
                mFragment=ContactListFragment.newInstance(ContactListFragment.APPLY_SCENE_GROUP_MEMBERS,mUserList,null);
                break;
            case ContactListFragment.APPLY_SCENE_REQ_SNS_PARTICIPANTS: // users loaded by sns key
                String snsKey =intent.getStringExtra("extra_sns_key");
                mFragment=ContactListFragment.newInstance(ContactListFragment.APPLY_SCENE_REQ_SNS_PARTICIPANTS,null,snsKey);
                break;
        }
        // Added only on a first start, because after recreation the fragment manager restores its
        // own copy and adding again would stack a second one; the freshly built mFragment is then
        // left unused.
        if(mFragment!=null && savedInstanceState==null){
            getSupportFragmentManager().beginTransaction().add(R.id.layout,mFragment).commitAllowingStateLoss();
        }
    }
}
