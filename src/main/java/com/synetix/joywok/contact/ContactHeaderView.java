/*
 * Builds the contacts screen header: entry rows for approval, public and app accounts,
 * organization and followed/following lists, plus collapsible organization and my-teams sections.
 * The entry rows share one onClick that maps the clicked view id to its target activity.
 * showMyTeams fills the my-teams section from the current user's departments, and tapping a team
 * walks parent ids through the global contact store to build the root-to-team path passed to
 * DepartmentActivity2.
 */
package com.synetix.joywok.contact;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.activity.ApprovalActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.DataScene;
import com.synetix.joywok.data.Department;
import com.synetix.joywok.data.JMDepartment;
import com.synetix.joywok.data.JMPath;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.Paths;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;

public class ContactHeaderView extends LinearLayout implements View.OnClickListener {

	private Context mContext;

	private CheckBox mCbOrganiz = null;
	private CheckBox mCbMyTeams = null;
	private LinearLayout mLinearOrganiz = null;
	private LinearLayout mLinearMyTeams = null;
	private TextView company;
	private View layoutOrganization;

	View mApproval;
	View mSubLayout;
	View mAppLayout;
	View mDepartmentLayout;
	View mFollowedLayout;
	View mFollowingLayout;
	View mExternalContactsLayout;
	private TextView textViewStatistics;

	/**
	 * The layout is inflated with attachToRoot true, so its views become children of this view and
	 * the lookups in initLayoutView find them at once.
	 */
	public ContactHeaderView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.contact_header_view, this, true);
		initLayoutView();
	}

	private void initLayoutView() {
		mApproval = this.findViewById(R.id.layoutApproval);
		mSubLayout = this.findViewById(R.id.layoutSubAccount);
		mAppLayout = this.findViewById(R.id.layoutAppAccount);
		mDepartmentLayout = this.findViewById(R.id.layoutDepartment);
		mFollowedLayout = this.findViewById(R.id.layoutFollowed);
		mFollowingLayout = this.findViewById(R.id.layoutFollowing);
		mExternalContactsLayout = this.findViewById(R.id.layout_external_contacts);
		company = (TextView) findViewById(R.id.textView5_);
		company.setText(JWDataHelper.shareDataHelper().getCurrentDomain().name);

		textViewStatistics = (TextView) findViewById(R.id.textView_statistics);

		layoutOrganization = findViewById(R.id.layout_organization);

		mCbOrganiz = (CheckBox) findViewById(R.id.cb_depts_struct);
		mCbMyTeams = (CheckBox) findViewById(R.id.cb_my_depts);
		mLinearOrganiz = (LinearLayout) findViewById(R.id.linear_organ_struct);
		mLinearMyTeams = (LinearLayout) findViewById(R.id.linear_my_teams);

		// Checking the organization box also expands my teams; unchecking it leaves the my-teams
		// box as it is.
		mCbOrganiz.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mLinearOrganiz.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				if (isChecked) {
					mCbMyTeams.setChecked(true);
				}
			}
		});

		mCbMyTeams.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mLinearMyTeams.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		layoutOrganization.setOnClickListener(this);

		// The statistics link is hidden when the current domain's role is "2"; otherwise it opens
		// a web view on the stat page with the stored token added as access_token and a "#mobile"
		// fragment.
		if (!"2".equals(JWDataHelper.shareDataHelper().getCurrentDomain().role)) {
			textViewStatistics.setVisibility(View.VISIBLE);
			textViewStatistics.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					String token = Preferences.getString(Preferences.KEY.TOKEN, null);
					String url = Paths.url("/api2/stat/show?") + "access_token=" + token
							+ "#mobile";
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra(WebViewActivity.URL, url);

					mContext.startActivity(intent);

				}
			});
		} else {
			textViewStatistics.setVisibility(View.GONE);
		}

		mApproval.setClickable(true);
		mApproval.setOnClickListener(this);
		mSubLayout.setClickable(true);
		mSubLayout.setOnClickListener(this);
		mAppLayout.setClickable(true);
		mAppLayout.setOnClickListener(this);
		mFollowedLayout.setClickable(true);
		mFollowedLayout.setOnClickListener(this);
		mFollowingLayout.setClickable(true);
		mFollowingLayout.setOnClickListener(this);
		mExternalContactsLayout.setClickable(true);

		// The team list is built once here; showMyTeams is public so callers can rebuild it later.
		showMyTeams();
	}

	/**
	 * Hides the app-account entry; both methods skip the change if the view was not found.
	 */
	public void hintAppLayout() {
		if (mAppLayout != null) {
			mAppLayout.setVisibility(View.GONE);
		}
	}
	
	public void showAppLayout() {
		if (mAppLayout != null) {
			mAppLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// This FollowActivity intent is used only by the followed/following cases, which add type
		// and title extras; the other listed ids start their own activity and return, and ids
		// outside the switch start FollowActivity with no extras.
		Intent intent = new Intent(getContext(), FollowActivity.class);
		switch (v.getId()) {
		case R.id.layoutApproval:
			intent = new Intent(getContext(), ApprovalActivity.class);
			getContext().startActivity(intent);
			return;
		case R.id.layoutSubAccount:
			Intent pubintent = new Intent(getContext(), AccountActivity.class);
			pubintent.putExtra(AccountActivity.ACCOUNT_TYPE, AccountActivity.PUB_ACCOUNT);
			getContext().startActivity(pubintent);
			return;
		case R.id.layoutAppAccount:
			Intent appintent = new Intent(getContext(), AccountActivity.class);
			appintent.putExtra(AccountActivity.ACCOUNT_TYPE, AccountActivity.APP_ACCOUNT);
			getContext().startActivity(appintent);
			return;
		case R.id.layout_organization:
			Intent department = new Intent(getContext(), DepartmentActivity2.class);
			getContext().startActivity(department);
			return;
		case R.id.layoutFollowed:
			intent.putExtra("type", FollowActivity.YOU_FOLLOW);
			intent.putExtra("TitleMsg", mContext.getString(R.string.contact_followed));
			break;
		case R.id.layoutFollowing:
			intent.putExtra("type", FollowActivity.FOLLOW_YOU);
			intent.putExtra("TitleMsg", mContext.getString(R.string.contact_following));
			break;
		case R.id.layout_external_contacts:
			return;
		default:
			break;
		}

		getContext().startActivity(intent);
	}

	/**
	 * Existing rows are cleared first, so repeated calls do not duplicate teams. A null or empty
	 * department array leaves the section empty, a logo is loaded only when the department has
	 * one, and the last row's divider is hidden.
	 */
	public void showMyTeams() {
		JMUser user = JWDataHelper.shareDataHelper().getUser();
		JMDepartment[] depts = user.depts;

		mLinearMyTeams.removeAllViews();
		if (depts != null && depts.length > 0) {
			JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
			for (int i = 0; i < depts.length; ++i) {
				JMDepartment dept = depts[i];

				View item = View.inflate(mContext, R.layout.item_contact_my_team, null);
				if (!TextUtils.isEmpty(dept.logo)) {
					ImageView iv = (ImageView) item.findViewById(R.id.iv_avatar);
					dataHelper.setImageToViewWithRelativeUrl(dept.logo, iv, R.drawable.team_default_avatar);
				}

				TextView tv = (TextView) item.findViewById(R.id.tv_name);
				tv.setText(dept.name);

				item.setOnClickListener(new MyTeamClickListener(dept));

				if (i == depts.length - 1) {
					item.findViewById(R.id.view_line).setVisibility(View.GONE);
				}

				mLinearMyTeams.addView(item);
			}
		}
	}

	private class MyTeamClickListener implements OnClickListener {

		private JMDepartment dept = null;

		MyTeamClickListener(JMDepartment dept) {
			this.dept = dept;
		}

		@Override
		public void onClick(View v) {
			gotoMyTeam(dept);
		}

	}

	/**
	 * Walks from the team up through parent_id, inserting each contact at index 0 so the list ends
	 * up root first. Example: team C with parent B, whose parent A has an empty parent_id, gives
	 * [A, B, C]. The walk stops at an empty parent id or an id the store does not know; if the
	 * team itself is unknown, the path stays empty and only an error is logged.
	 */
	private void gotoMyTeam(JMDepartment dept) {
		ArrayList<GlobalContact> deptPath = new ArrayList<GlobalContact>();

		GlobalContactDao gcDao = GlobalContactDao.getInstance();
		String deptId = dept.id;
		while (!TextUtils.isEmpty(deptId)) {
			GlobalContact contact = gcDao.queryContact(deptId);
			if (contact == null) {
				break;
			}

			deptPath.add(0, contact);

			deptId = contact.parent_id;
		}

		if (deptPath.size() > 0) {
			ArrayList<JMPath> pathList = new ArrayList<JMPath>();
			for (GlobalContact contact : deptPath) {
				JMPath path = new JMPath();
				path.id = contact.id;
				path.name = contact.name;

				// Each path entry carries a DataScene for its department id and name, with
				// backReloadData set to true.
				path.dataScene = new DataScene();
				path.dataScene.mDepartment = new Department();
				path.dataScene.mDepartment.gid = contact.id;
				path.dataScene.mDepartment.name = contact.name;
				path.dataScene.backReloadData = true;

				pathList.add(path);
			}

			Intent department = new Intent(getContext(), DepartmentActivity2.class);
			department.putExtra("DeptPath", pathList);
			getContext().startActivity(department);
		} else {
			Lg.e("Error: Department path not found/" + dept.name);
		}
	}

}
