/*
 * Lets the user pick one domain from a list and hands it back to the activity that started this
 * one. onCreate binds the views, sets up the toolbar and list, and requests the domains with
 * UsersReq.inviteDomains. The callback stores the array in domains and refreshes the adapter. Each
 * row shows a domain's logo and name, plus a line naming its parent when it has one. Tapping a row
 * puts that domain in the result Intent under "ActivityResultDomain", sets RESULT_OK and finishes.
 */
package com.synetix.joywok.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.MyDomainsWrap;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;

public class SelectDomainActivity extends BaseActionBarActivity {

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    @BindView(R.id.listView)
    ListView listView;
    private View emptyListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_domain);
        // Must follow setContentView, because it looks up listView in the inflated layout.
        ButterKnife.bind(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar that was just set as the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.person_home_qrcode_info_select_domain);

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so the click position indexes domains directly.
                JMDomain domain = domains[position];
                Intent data = new Intent();
                data.putExtra("ActivityResultDomain", domain);
                // The result is set before finish, so the caller receives the chosen domain along
                // with RESULT_OK.
                SelectDomainActivity.this.setResult(RESULT_OK, data);
                SelectDomainActivity.this.finish();
            }
        });

        emptyListView = findViewById(R.id.empty_list_view);
        UsersReq.inviteDomains(this, callback);
    }

    /**
     * Null until the first answer; each answer replaces the whole array.
     */
    private JMDomain[] domains;

    /**
     * Cached and network answers both go through onSuccess, so a later answer replaces the array
     * shown.
     */
    BaseReqCallback<MyDomainsWrap> callback = new BaseReqCallback<MyDomainsWrap>() {
        @Override
        public boolean onCachBack(BaseWrap wrap) {
            onSuccess(wrap);
            return true;
        }

        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {
                MyDomainsWrap domainsWrap = (MyDomainsWrap) wrap;
                domains = domainsWrap.myDomains;
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            // The placeholder is attached only here, so an empty list shows none until this
            // callback runs.
            listView.setEmptyView(emptyListView);

        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
        }

        @Override
        public Class getWrapClass() {
            return MyDomainsWrap.class;
        }
    };

    /**
     * Rows map one to one onto domains; getCount returns 0 while domains is null.
     */
    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return domains != null ? domains.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if (null == convertView) {
                convertView = View.inflate(SelectDomainActivity.this.getApplicationContext(), R.layout.item_select_domain, null);
                holder = new ViewHolder();
                holder.imageViewLogo = (ImageView) convertView.findViewById(R.id.imageView_logo);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textView_name);
                holder.textViewDetail = (TextView) convertView.findViewById(R.id.textView_detail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JMDomain domain = domains[position];
            ImageManager.setImageToView(helper.getFullUrl(domain.logo), holder.imageViewLogo,
                    R.drawable.default_gray_back, helper.getLayoutSize(holder.imageViewLogo), false);
            holder.textViewName.setText(domain.name);

            // The detail line is filled only for domains that have a parent; otherwise it is cleared.
            if (domain.parent != null) {
                String s = getString(R.string.person_home_select_doamin_from);
                // The position of %s is taken from the unformatted template. The span lands on the
                // parent's name only if nothing before %s changes length when formatted. For a
                // template "from %s" and parent "Sales", index is 5, the text becomes "from Sales"
                // and characters 5 to 10 turn blue.
                int index = s.indexOf("%s");


                s = String.format(s, domain.parent.name);

                //设置特别的显示
                SpannableStringBuilder builder = new SpannableStringBuilder(s);
                ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue_word));
                builder.setSpan(blueSpan,index, index + domain.parent.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textViewDetail.setText(builder);
            } else {
                // Clearing is needed because a recycled row may still hold an earlier domain's
                // parent line.
                holder.textViewDetail.setText("");
            }

            return convertView;
        }
    };

    /**
     * Child views of one row, kept in its tag so recycled rows skip the lookups.
     */
    class ViewHolder {
        ImageView imageViewLogo;
        TextView textViewName;
        TextView textViewDetail;
    }
}
