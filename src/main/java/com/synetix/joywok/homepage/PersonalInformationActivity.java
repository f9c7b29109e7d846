/*
 * Shows one user's profile as a single scrolling list whose rows are either section headings or
 * key/value lines. The profile first arrives as a serialized JMUserDetail in the launching intent;
 * onCreate stores it and calls prepareData, which flattens it into dataList and notifies mAdapter,
 * whose getView draws each Info. When a UserEditInformation event arrives, initData requests the
 * profile again by id, and callback replaces mUserDetail and rebuilds the list from both cached
 * and fresh responses. dataList and mUserDetail are shared by the adapter, the callback and
 * prepareData, so any change to the profile has to go through prepareData for the list to follow.
 */
package com.synetix.joywok.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synetix.joywok.DataEditActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMCareer;
import com.synetix.joywok.data.JMContact;
import com.synetix.joywok.data.JMSchool;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.UserinfoWrap;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonalInformationActivity extends BaseActionBarActivity {
    /**
     * Intent extra key under which callers pass the JMUserDetail to show; onCreate reads it with
     * getSerializableExtra.
     */
    public static final String USER_DETAIL = "UserDetail";
    @BindView(R.id.listView)
    ListView listView;
    /**
     * Flat row model read by mAdapter; prepareData clears and refills it in display order, so its
     * index is the ListView position.
     */
    List<Info> dataList = new ArrayList<>();
    /**
     * Profile currently on screen, first from the intent and later replaced by server responses;
     * prepareData reads it without a null check.
     */
    JMUserDetail mUserDetail;
    /**
     * Receives the reloaded profile for initData's request; both the cached and the network path
     * end in onSuccess, so the list is rebuilt the same way either way.
     */
    RequestCallback<UserinfoWrap> callback = new BaseReqCallback<UserinfoWrap>() {
        @Override
        public boolean onCachBack(BaseWrap wrap) {
            // A cached response is handled exactly like a fresh one, so the list may be rebuilt
            // twice for one request, once from cache and once from the network.
            onSuccess(wrap);
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // A null wrap leaves the previous profile and list in place.
            if (wrap != null) {
                UserinfoWrap userinfo = (UserinfoWrap) wrap;
                mUserDetail = userinfo.jmUserDetail;
                prepareData();
            }
        }

        @Override
        public Class getWrapClass() {
            return UserinfoWrap.class;
        }
    };
    /**
     * Draws dataList rows: type 0 is a key/value line, types 1 to 4 are section headings with
     * their own text, color and icon.
     */
    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Info; getView reads dataList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard view recycling: a fresh row is inflated once and its child views are cached
            // in a ViewHolder tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.item_personal_info, null);
                holder = new ViewHolder();
                holder.textViewKey = (TextView) convertView.findViewById(R.id.textView_key);
                holder.textViewValue = (TextView) convertView.findViewById(R.id.textView_value);
                holder.layoutItem = convertView.findViewById(R.id.layout_item);
                holder.textViewTitle = (TextView) convertView.findViewById(R.id.textView_title);
                holder.line1 = convertView.findViewById(R.id.line1);
                holder.line2 = convertView.findViewById(R.id.line2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Info info = dataList.get(position);
            // Both separator views are set on every bind, because a recycled row may still show
            // the separators of the row it displayed before.
            if (info.line1) {
                holder.line1.setVisibility(View.VISIBLE);
            } else {
                holder.line1.setVisibility(View.GONE);
            }
            if (info.line2) {
                holder.line2.setVisibility(View.VISIBLE);
            } else {
                holder.line2.setVisibility(View.GONE);
            }

            // A row shows either the key/value layout or the title, never both; each branch hides
            // the other so recycled views stay consistent.
            if (info.type == 0) {
                holder.textViewKey.setText(info.key);
                holder.textViewValue.setText(info.value);
                holder.textViewTitle.setVisibility(View.GONE);
                holder.layoutItem.setVisibility(View.VISIBLE);
            } else {
                holder.textViewTitle.setVisibility(View.VISIBLE);
                holder.layoutItem.setVisibility(View.GONE);

                // Only types 1 to 4 set these; prepareData never builds any other non-zero type.
                int title = 0;
                int icon = 0;
                int color = 0;
                // Each heading type picks a string, a left icon and an opaque ARGB text color.
                switch (info.type){
                    case 1:
                        title = R.string.person_home_contact_information_title;
                        icon = R.drawable.contact_information_icon;
                        color = 0xff009326;
                        break;
                    case 2:
                        title = R.string.person_home_essential_information_title;
                        icon = R.drawable.essential_information_icon;
                        color = 0xffff9c00;
                        break;
                    case 3:
                        title = R.string.person_home_work_experience_title;
                        icon = R.drawable.work_experience_icon;
                        color = 0xff007dfe;
                        break;
                    case 4:
                        title = R.string.person_home_educational_background_title;
                        icon = R.drawable.educational_background_icon;
                        color = 0xffff0e00;
                        break;
                }
                holder.textViewTitle.setText(title);
                holder.textViewTitle.setTextColor(color);
                // Places the icon at the start of the title with its own bounds; zero means no
                // drawable on the other sides.
                holder.textViewTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            }

            return convertView;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);
        ButterKnife.bind(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow in the toolbar; its handling falls through to the base class in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.person_home_personal_information);

        listView.setAdapter(mAdapter);

        // The list is built straight from the intent extra without a network call; the caller must
        // supply it, since prepareData dereferences mUserDetail.
        mUserDetail = (JMUserDetail) getIntent().getSerializableExtra(USER_DETAIL);
        prepareData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent.UserEditInformation event) {
        initData();
    }

    private void initData() {
        // Skips the request when the profile has no id; the list then keeps showing the current
        // data.
        if (!TextUtils.isEmpty(mUserDetail.id)) {
            // The result comes back through callback, which replaces mUserDetail and calls
            // prepareData.
            UsersReq.userInfo(this, mUserDetail.id, callback, this);
        }
    }

    private void prepareData() {
        // Rebuilding from scratch keeps repeated calls from stacking duplicate rows.
        dataList.clear();
        Info contactTitle = new Info();
        contactTitle.type = 1;
        // The email is the shown profile's.
        String email = mUserDetail.email;
        // The contact heading is added only when there is at least one contact source; it is
        // shared by the email row and the contact entries below.
        if (!StringUtils.isEmpty(email)) {
            dataList.add(contactTitle);
            Info contactInfo = new Info();
            String key = getResources().getString(R.string.person_home_contact_email);
            contactInfo.key = key;
            contactInfo.value = email;
            dataList.add(contactInfo);
        }
        if (mUserDetail.contact != null && mUserDetail.contact.length > 0) {
            // Info does not override equals, so contains checks identity and the single
            // contactTitle instance is added at most once.
            if (!dataList.contains(contactTitle))
                dataList.add(contactTitle);
            for (JMContact contact : mUserDetail.contact) {
                Info contactInfo = new Info();
                String key = null;
                // tit must be non-null here; values other than email, mobile and tel are skipped,
                // as are entries with an empty val.
                if (contact.tit.equals("email")) {
                    key = getResources().getString(R.string.person_home_contact_email);
                } else if (contact.tit.equals("mobile")) {
                    key = getResources().getString(R.string.person_home_contact_mobile);
                } else if (contact.tit.equals("tel")) {
                    key = getResources().getString(R.string.person_home_contact_phone);
                }
                if (key != null && !StringUtils.isEmpty(contact.val)) {
                    contactInfo.key = key;
                    contactInfo.value = contact.val;
                    dataList.add(contactInfo);
                }
            }
        }

        // Tracks whether any basic field produced a row, so the heading added next can be taken
        // out again if none did.
        boolean isBasicData = false;
        Info basicTitle = new Info();
        basicTitle.type = 2;
        // line1 turns on the separator view above this heading; the contact heading leaves it off,
        // so no separator shows above it.
        basicTitle.line1 = true;
        dataList.add(basicTitle);

        if (!StringUtils.isEmpty(mUserDetail.gender)) {
            Info genderInfo = new Info();
            genderInfo.key = getResources().getString(R.string.sex);
            genderInfo.value = mUserDetail.gender;
            dataList.add(genderInfo);
            isBasicData = true;
        }

        if (!StringUtils.isEmpty(mUserDetail.birth)) {
            Info birthInfo = new Info();
            birthInfo.key = getResources().getString(R.string.birthday);
            birthInfo.value = mUserDetail.birth;
            dataList.add(birthInfo);
            isBasicData = true;
        }
        if (!StringUtils.isEmpty(mUserDetail.blood_type)) {
            Info bloodTypeInfo = new Info();
            bloodTypeInfo.key = getResources().getString(R.string.person_home_blood_type);
            // The value is the raw blood type followed by a localized suffix string, e.g. type A
            // gives "A" plus that suffix.
            bloodTypeInfo.value = mUserDetail.blood_type + getString(R.string.person_home_blood_type_ext);
            dataList.add(bloodTypeInfo);
            isBasicData = true;
        }
        if (!StringUtils.isEmpty(mUserDetail.nation)) {
            Info nationInfo = new Info();
            nationInfo.key = getResources().getString(R.string.person_home_nation);
            nationInfo.value = mUserDetail.nation;
            dataList.add(nationInfo);
            isBasicData = true;
        }
        if (!StringUtils.isEmpty(mUserDetail.address)) {
            Info addressInfo = new Info();
            addressInfo.key = getResources().getString(R.string.person_home_address);
            addressInfo.value = mUserDetail.address;
            dataList.add(addressInfo);
            isBasicData = true;
        }
        if (!StringUtils.isEmpty(mUserDetail.postcode)) {
            Info postcodeInfo = new Info();
            postcodeInfo.key = getResources().getString(R.string.person_home_postcode);
            postcodeInfo.value = mUserDetail.postcode;
            dataList.add(postcodeInfo);
            isBasicData = true;
        }

        if (!isBasicData) {
            // Removes by identity, dropping only this heading; for example, a profile with gender,
            // birth, blood type, nation, address and postcode all empty shows no basic section.
            dataList.remove(basicTitle);
        }

        if (mUserDetail.career != null && mUserDetail.career.length > 0) {
            Info careerTitle = new Info();
            careerTitle.type = 3;
            careerTitle.line1 = true;
            dataList.add(careerTitle);

            // Counts entries, not rows, so the separator goes on the first row of every entry
            // after the first.
            int careerIndex = 0;
            for (JMCareer career : mUserDetail.career) {
                if (!StringUtils.isEmpty(career.company_name)) {
                    Info companyName = new Info();
                    companyName.key = getResources().getString(R.string.person_home_company_name);
                    companyName.value = career.company_name;
                	// Only the company-name row carries this separator; an entry with an empty
                	// company name gets no separator above it.
                	if(careerIndex>0){
                		companyName.line2 = true;
                	}
                    dataList.add(companyName);
                }
                if (!StringUtils.isEmpty(career.title)) {
                    Info job = new Info();
                    job.key = getString(R.string.person_home_job);
                    job.value = career.title;
                    dataList.add(job);
                }
                if (!StringUtils.isEmpty(career.start_date)) {
                    Info time = new Info();
                    time.key = getString(R.string.person_home_time);
                    String end;
                    if (StringUtils.isEmpty(career.end_date)) {
                        end = getString(R.string.person_home_to_date);
                    } else {
                        end = career.end_date;
                    }
                    // Builds "start~end"; an empty end date means ongoing, so start A with no end
                    // shows A, a tilde, then the localized to-date text.
                    time.value = career.start_date + "~" + end;
                    dataList.add(time);
                }
                if (!StringUtils.isEmpty(career.desc)) {
                    Info des = new Info();
                    des.key = getString(R.string.person_home_opleve_beskrivelse);
                    des.value = career.desc;
                    dataList.add(des);
                }
                
                careerIndex++;
            }
        }

        // Mirrors the career section: heading with top separator, then per-entry rows, with line2
        // on each school name after the first.
        if (mUserDetail.school != null && mUserDetail.school.length > 0) {
            Info schoolTitle = new Info();
            schoolTitle.type = 4;
            schoolTitle.line1 = true;
            dataList.add(schoolTitle);

            int schoolIndex = 0;
            for (JMSchool school : mUserDetail.school) {
                if (!StringUtils.isEmpty(school.school)) {
                    Info schoolName = new Info();
                    schoolName.key = getString(R.string.person_home_school_name);
                    schoolName.value = school.school;
                    // As with careers, the separator depends on the school name being present.
                    if(schoolIndex>0){
                    	schoolName.line2 = true;
                    }
                    dataList.add(schoolName);
                }

                if (!StringUtils.isEmpty(school.school_type)) {
                    Info profession = new Info();
                    profession.key = getString(R.string.person_home_professional);
                    profession.value = school.school_type;
                    dataList.add(profession);
                }
                if (!StringUtils.isEmpty(school.start_date)) {
                    Info time = new Info();
                    time.key = getString(R.string.person_home_time);
                    String end;
                    if (StringUtils.isEmpty(school.end_date)) {
                        end = getString(R.string.person_home_to_date);
                    } else {
                        end = school.end_date;
                    }
                    time.value = school.start_date + "~" + end;
                    dataList.add(time);
                }
                if (!StringUtils.isEmpty(school.desc)) {
                    Info des = new Info();
                    des.key = getString(R.string.person_home_school_description);
                    des.value = school.desc;
                    dataList.add(des);
                }
                
                schoolIndex++;
            }
        }

        // Tells the ListView to re-query getCount and getView, since dataList was changed in
        // place.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens the edit screen without extras; returning to this list relies on the
            // UserEditInformation event to reload.
            case R.id.action_app_setting:
                Intent intent = new Intent(this, DataEditActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Passes every item, including the one handled above, to the base class, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    /**
     * One list row; type 0 means a key/value line using key and value, 1 to 4 a section heading
     * that ignores them.
     */
    class Info {
        public String key;
        public String value;
        public int type = 0;
        /**
         * line1 and line2 control the visibility of the two separator views of the same names in
         * the row layout.
         */
        boolean line1 = false;
        boolean line2 = false;
    }

    /**
     * Caches the child views of one inflated row so getView can rebind them without lookups.
     */
    class ViewHolder {
        TextView textViewKey;
        TextView textViewTitle;
        TextView textViewValue;
        View layoutItem;
        View line1;
        View line2;
    }
}
