/*
 * Shows a department's details. The id from the launching intent is sent in a detail request, and
 * the reply fills the logo, name, type, leader, deputy and parent rows. Views are bound in
 * onCreate before the request starts, so the callback finds them set, and rows without data stay
 * hidden. When the department is above level one and the signed-in user is among its members,
 * showEnterButton is called.
 */
package com.synetix.joywok.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.DepartDetail;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.DepartmentWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.DepartReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.Lg;

import java.util.Iterator;
import java.util.List;

public class DepartDetailActivity extends BaseActionBarActivity {
    /**
     * Callers pass the department id under this key; if the extra is missing, mDepartId stays null
     * and is sent as is in the request.
     */
    public static final String INTENT_EXTRA_DEPART_ID = "department_id";
    private ImageView mHeaderIV = null;
    private TextView mDepartNameTV = null;
    private TextView mDepartDescTV = null;
    private TextView mTypeTV = null;
    private TextView mLeaderTV = null;
    private TextView mViceHeadTV = null;
    private TextView mSuperiorTV = null;
    private TextView mSupLeaderTV = null;
    private Button mEnterBt = null;

    private String mDepartId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_depart_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.group_detail_msg);
        mDepartId = getIntent().getStringExtra(INTENT_EXTRA_DEPART_ID);
        // initViews must run before requestData, because the reply's callback writes into the
        // bound views.
        initViews();
        requestData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home button is handled here, and it closes the screen; every other item
        // goes to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = false;
                break;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }


    private void initViews() {
        mHeaderIV = (ImageView) findViewById(R.id.iv_header);
        mDepartNameTV = (TextView) findViewById(R.id.tv_name);
        mDepartDescTV = (TextView) findViewById(R.id.tv_desc);
        mTypeTV = (TextView) findViewById(R.id.tv_type);
        mLeaderTV = (TextView) findViewById(R.id.tv_leader);
        mViceHeadTV = (TextView) findViewById(R.id.tv_vice_head);
        mSuperiorTV = (TextView) findViewById(R.id.tv_superior);
        mSupLeaderTV = (TextView) findViewById(R.id.tv_sup_leader);
        mEnterBt = (Button) findViewById(R.id.enter_button);
        // The enter button starts hidden, and only updateViews may later decide whether the user
        // qualifies for it.
        mEnterBt.setVisibility(View.GONE);
    }

    private void gotoTeamPage() {
        Intent intent = new Intent(this, GroupDetailActivity3.class);
        intent.putExtra("app_id", mDepartId);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    private void requestData() {
        BaseReqCallback<DepartmentWrap> getActionCallback = new BaseReqCallback<DepartmentWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // The cast relies on getWrapClass naming DepartmentWrap as the reply type. A null
                // wrap or a missing detail leaves the screen at its layout defaults.
                if (wrap != null) {
                    DepartDetail dd = ((DepartmentWrap) wrap).departDetail;
                    if (dd != null) {
                        updateViews(dd);
                    }
                }
            }

            @Override
            public void onFailed(String err) {
                super.onFailed(err);
                // On failure the error is only logged, and the screen keeps its empty layout with
                // no message to the user.
                Lg.w("load department data failed!");
            }

            @Override
            public Class getWrapClass() {
                return DepartmentWrap.class;
            }
        };
        DepartReq.detail(this, mDepartId, getActionCallback);
    }

    private void updateViews(DepartDetail departDetail) {
        JWDataHelper mJWDataHelper = JWDataHelper.shareDataHelper();
        // With an empty logo the image load is skipped, and the header keeps the image set by the
        // layout.
        if (!TextUtils.isEmpty(departDetail.logo)) {
            mJWDataHelper.setImageToView(2, departDetail.logo, mHeaderIV, R.drawable.icon_depart_info, mJWDataHelper.getLayoutSize(mHeaderIV));
        }
        mDepartNameTV.setText(departDetail.name);

        // The description and the type row both read type.name, while members_num feeds only the
        // description.
        mDepartDescTV.setText(getString(R.string.group_team_type, departDetail.members_num, departDetail.type.name));
        mDepartDescTV.setVisibility(View.VISIBLE);
        mTypeTV.setText(getString(R.string.depart_detail_type, departDetail.type.name));

        // Each optional row is hidden first and shown only when its list has an entry, and only
        // the first leader is displayed even when several are listed.
        mLeaderTV.setVisibility(View.GONE);
        if (departDetail.leader != null && departDetail.leader.size() > 0) {
            mLeaderTV.setText(getString(R.string.depart_detail_leader, departDetail.leader.get(0).name));
            mLeaderTV.setVisibility(View.VISIBLE);
        }

        mViceHeadTV.setVisibility(View.GONE);
        if (departDetail.deputy != null && departDetail.deputy.size() > 0) {
            mViceHeadTV.setText(getString(R.string.depart_detail_deputy, departDetail.deputy.get(0).name));
            mViceHeadTV.setVisibility(View.VISIBLE);
        }

        mSuperiorTV.setVisibility(View.GONE);
        mSupLeaderTV.setVisibility(View.GONE);
        // The parent leader row can become visible only when a parent is present and that parent
        // has at least one leader.
        if (departDetail.parent != null) {
            mSuperiorTV.setText(getString(R.string.depart_detail_parent, departDetail.parent.name));
            mSuperiorTV.setVisibility(View.VISIBLE);
            if (departDetail.parent.leader != null && departDetail.parent.leader.size() > 0) {
                mSupLeaderTV.setText(getString(R.string.depart_detail_parent_leader, departDetail.parent.leader.get(0).name));
                mSupLeaderTV.setVisibility(View.VISIBLE);
            }
        }

        // Example: a level 1 department never reaches the member check, while a level 2 department
        // whose members include the user does.
        if (departDetail.level > 1 && departDetail.members != null && departDetail.members.size() > 0) {
            if (isMember(departDetail.members)) {
                showEnterButton();
            }
        }
    }

    /**
     * Compares the signed-in user's id with each member id in turn and stops at the first match.
     * An empty or null id returns false without scanning.
     */
    private boolean isMember(List<JMUser> members) {
        String uid = JWDataHelper.shareDataHelper().getUser().id;
        if (!TextUtils.isEmpty(uid)) {
            Iterator<JMUser> iterator = members.iterator();
            while (iterator.hasNext()) {
                JMUser user = iterator.next();
                if (uid.equals(user.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showEnterButton() {
    }
}
