/*
 * Shows the user's apps as a four-column grid with up to two titled sections, collaboration apps
 * from jwapps and enterprise apps from tpapps, and opens the matching screen when a cell is
 * tapped. Data arrives in two ways. reqData runs on each attach through AppaccountReq and delivers
 * cached and live results, and ServerEvent.EnterpriseApps pushes arrive too, ignored while a
 * request is in flight. Both paths end in updateOnDataBack, which sets mAppaccounts, moves an
 * enabled events app into the enterprise list and refreshes the adapter. AppRecycleAdapter reads
 * mAppaccounts on every bind, so that field alone decides what the grid shows.
 */
package com.synetix.joywok.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.GroupActivity;
import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.app.event.EventListActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMAppaccountItem;
import com.synetix.joywok.data.JMEntapp;
import com.synetix.joywok.data.TeamworkApp;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.JMEntappWrap;
import com.synetix.joywok.events.ServerEvent;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.helper.EnterpriseAppHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailListActivity;
import com.synetix.joywok.net.AppaccountReq;
import com.synetix.joywok.net.ReqUtil;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.task.TaskListActivity;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppFragment extends Fragment {

    /**
     * Grid width in cells, and also the unit that getItemCountForSection pads each section up to,
     * so changing it alters both the layout span and the padding.
     */
    private static int APP_COLUMNS = 4;

    private View mView = null;
    private JMEntapp mAppaccounts = null;
    /**
     * Created with the fragment, before any view exists, so data that arrives early only needs
     * notifyDataSetChanged and is picked up once initViews attaches this adapter.
     */
    private AppRecycleAdapter mRecycAdapter = new AppRecycleAdapter();

    /**
     * True from the start of reqData until its onCompleted; while set, onXmppEvent drops pushed
     * app lists so they cannot interleave with the request's own results.
     */
    private boolean onLoading = false ;
    /**
     * Holds jmStatus.updated_at of the last response that passed the status check in onSuccess.
     */
    private int dataUpdateAt = 0 ;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so the grid and its layout manager are
        // built once per fragment instance.
        if (mView == null) {
            initViews(inflater);
        }
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A fresh load starts on every attach, possibly before the view exists; results land in
        // mAppaccounts and reach the grid once initViews sets the adapter.
        reqData(context,false);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Matches the register in onAttach, so a detached fragment stops receiving pushed app
        // lists.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXmppEvent(ServerEvent.EnterpriseApps event) {
        // Pushed lists are applied only when no request is running; a push during a load is
        // dropped, not queued.
        if( !onLoading )  {
            if( event.jmEntappWrap != null ) {
                updateOnDataBack(event.jmEntappWrap );
            }
        }
    }


    private void initViews(LayoutInflater inflater) {
        mView = inflater.inflate(R.layout.frag_tab_application, null);

        RecyclerView recyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), APP_COLUMNS);
        SectionedRecyclerViewAdapter_jw.SectionedSpanSizeLookup lookup = new SectionedRecyclerViewAdapter_jw.SectionedSpanSizeLookup(mRecycAdapter, layoutManager);
        layoutManager.setSpanSizeLookup(lookup);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mRecycAdapter);
    }



    /**
     * Cached and network results both go through onSuccess, so the grid can show cached data first
     * and then be refreshed by the server's answer.
     */
    private synchronized void reqData( Context context , final boolean onlyLoadCache) {

        onLoading = true ;

        AppaccountReq.entapps( context , new BaseReqCallback<JMEntappWrap>() {
            @Override
            public boolean onCachBack(BaseWrap wrap) {
                // Cached data is applied through the same status check as live data; the returned
                // flag goes back to the request layer and is false only when the caller asked for
                // the cache alone.
                onSuccess(wrap);
                return !onlyLoadCache ;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // Only responses whose jmStatus code is 0 are shown; a null wrap, a missing status
                // or any other code leaves the current grid unchanged.
                if( wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0 ) {
                    updateOnDataBack( (JMEntappWrap)wrap );
                    dataUpdateAt = wrap.jmStatus.updated_at ;
                }

            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();

                // Clearing the flag here, after success or failure alike, is what re-enables
                // pushed updates in onXmppEvent.
                onLoading = false ;
            }

            @Override
            public Class getWrapClass() {
                return JMEntappWrap.class;
            }
        });


    }

    /**
     * A non-null jmEntapp replaces the whole list; specialEvent must run before the refresh so the
     * first bind already sees the events app in the enterprise section.
     */
    private void updateOnDataBack( JMEntappWrap appaccountsWrap ) {
        if( appaccountsWrap.jmEntapp != null  ) {    //数据有更新
            mAppaccounts = appaccountsWrap.jmEntapp;
            specialEvent();
            mRecycAdapter.notifyDataSetChanged();
        }else {
            caculateUpdate( appaccountsWrap.jmEntapp );
        }
    }

    // Moves the enabled events app out of jwapps to the front of tpapps (enterprise section).
    private void specialEvent(){
        // With no list or no jwapps there is nothing to move.
        if (mAppaccounts == null || mAppaccounts.jwapps==null){
            return;
        }
        TeamworkApp eventsApp = null;
        // Only the first jw_app_events entry with disabled equal to 0 is copied; a disabled one
        // stays in jwapps.
        for (TeamworkApp app : mAppaccounts.jwapps){
            if ("jw_app_events".equals(app.id)){
                if (app.disabled == 0) {
                    if(mAppaccounts.tpapps == null){
                        mAppaccounts.tpapps = new ArrayList<>();
                    }
                    eventsApp = app;
                    // The copy carries only id, logo, name and dict and no hard_entry, which is
                    // why onClickEnterpriseApp checks for this id before looking at hard_entry.
                    JMAppaccountItem item = new JMAppaccountItem();
                    item.id = app.id;
                    item.logo = app.logo;
                    item.name = app.name;
                    item.dict = app.dict;
                    // Index 0 puts the events app in the first cell of the enterprise section,
                    // ahead of the server's order.
                    mAppaccounts.tpapps.add(0, item);
                    break;
                }
            }
        }
        // Removal waits until after the loop, since removing inside the for-each would throw
        // ConcurrentModificationException.
        if (eventsApp != null) {
            mAppaccounts.jwapps.remove(eventsApp);
        }
    }

    private void caculateUpdate( final JMEntapp appaccounts ) {

        mAppaccounts = appaccounts ;
        mRecycAdapter.notifyDataSetChanged();
    }

    /**
     * One listener shared by every cell; the tag set in GridItemViewHolder.update tells it which
     * kind of app was tapped, and padding cells carry neither tag nor listener.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag();
            if (obj != null) {
                if (obj instanceof TeamworkApp) {
                    TeamworkApp app = (TeamworkApp) obj;
                    onClickTeamworkApp(app);
                } else if (obj instanceof JMAppaccountItem) {
                    JMAppaccountItem app = (JMAppaccountItem) obj;
                    onClickEnterpriseApp(app);
                }
            }
        }
    };

    /**
     * Each known id opens its own screen and any other id does nothing; the group, file and task
     * screens open with a fade-in, while mail and events use the default transition.
     */
    private void onClickTeamworkApp(TeamworkApp app){
        if ("jw_app_team".equals(app.id)) {
            Intent group = new Intent(getActivity(), GroupActivity.class);
            startActivity(group);
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        } else if ("jw_app_file".equals(app.id)) {
            Intent file = new Intent(getActivity(), FileActivity2.class);
            startActivity(file);
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        } else if ("jw_app_task".equals(app.id)) {
            Intent task = new Intent(getActivity(), TaskListActivity.class);
            startActivity(task);
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        } else if ("jw_app_joymail".equals(app.id)) {
            String title = getResources().getString(R.string.mail_inbox_count);
            Intent intent = new Intent(getActivity(), MailListActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("title", title);
            intent.putExtra("openJoyMail", true);
            startActivity(intent);
        } else if ("jw_app_events".equals(app.id)) {
            Intent intent = new Intent(getActivity(), EventListActivity.class);
            startActivity(intent);
        }
    }

    private void onClickEnterpriseApp(JMAppaccountItem item){
        // Checked first because the events item built by specialEvent has no hard_entry and would
        // otherwise match neither branch below, so the tap would do nothing.
        if ("jw_app_events".equals(item.id)) {
            Intent intent = new Intent(getActivity(), EventListActivity.class);
            startActivity(intent);
            return;
        }
        // A usable link is first offered to EnterpriseAppHelper.startApp; only when that returns
        // false is it opened in OpenWebViewActivity with the uid appended and any proxy and jmis
        // settings attached.
        if (item.hard_entry != null && !StringUtils.isEmpty(item.hard_entry.link)) {
            boolean boo = EnterpriseAppHelper.startApp(getContext(), item.hard_entry.link);
            if (!boo) {
                String url = ReqUtil.urlAppendUid(item.hard_entry.link);
                Intent intent = new Intent(getContext(), OpenWebViewActivity.class);
                intent.putExtra(OpenWebViewActivity.URL, url);
                if (item.proxy != null) {
                    intent.putExtra(OpenWebViewActivity.JM_PROXY, item.proxy);
                }
                if (item.jmis != null) {
                    intent.putExtra(OpenWebViewActivity.JM_JMIS, item.jmis);
                }
                startActivity(intent);
            }
        } else if (item.hard_entry != null && StringUtils.isEmpty(item.hard_entry.link)) {
            new AlertDialogPro.Builder(getActivity())
                    .setTitle(R.string.app_start_error_title)
                    .setMessage(R.string.app_start_error_content)
                    .setPositiveButton(R.string.app_iknow, null)
                    .show();
        }
    }

    private void gotoEnterpriseAppIntroduce(){
        // The intro page is built from Config.HOST_NAME and opened in the in-app web view; it is
        // reached by tapping the enterprise section's title.
        String fullurl = Config.HOST_NAME + "/intro/enterprise-apps-connect";
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.URL, fullurl);
        startActivity(intent);
    }



    /**
     * Binds one grid cell, which holds either a real app of one of the two list types or a null
     * padding cell.
     */
    class GridItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView = null;
        TextView textView = null;

        public GridItemViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            textView = (TextView) itemView.findViewById(R.id.textView);
        }

        public void update(Object itemData) {
            // Padding cells from getItemCountForSection arrive as null. INVISIBLE rather than GONE
            // keeps the cell's size, and clearing tag and listener stops a recycled holder from
            // keeping the previous app's click.
            if (itemData == null) {
                textView.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                itemView.setTag(null);
                itemView.setOnClickListener(null);
            } else {
                String name = null;
                String logo = null;

                if (itemData instanceof TeamworkApp) {
                    TeamworkApp app = (TeamworkApp) itemData;
                    name = app.name;
                    logo = app.logo;
                } else if (itemData instanceof JMAppaccountItem) {
                    JMAppaccountItem app = (JMAppaccountItem) itemData;
                    name = app.name;
                    logo = app.logo;
                }

                textView.setText(name == null ? "" : name);
                textView.setVisibility(View.VISIBLE);

                JWDataHelper.shareDataHelper().setImageToView(0,logo,imageView, 0,null);
                imageView.setVisibility(View.VISIBLE);

                // The tag is read back by mItemClickListener to choose between onClickTeamworkApp
                // and onClickEnterpriseApp.
                itemView.setTag(itemData);
                itemView.setOnClickListener(mItemClickListener);
            }
        }
    }




    /**
     * A holder may be rebound from one section to the other, so each show method sets text, icon
     * and click listener together.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv = null;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleTv = (TextView) itemView.findViewById(R.id.header_title);
        }

        public void showJWAppTitle(){
            titleTv.setText(R.string.title_app_collab);
            // Clears the question icon and listener that an enterprise title may have left on a
            // recycled holder.
            titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            titleTv.setOnClickListener(null);
        }

        public void showEnterpriseAppTitle(){
            // The trailing space keeps the text apart from the question icon drawn to its right,
            // and tapping the title opens the enterprise app intro page.
            String enterpTitle = getString(R.string.title_app_enterp) + " ";
            titleTv.setText(enterpTitle);
            titleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.app_enterprise_question, 0);
            titleTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoEnterpriseAppIntroduce();
                }
            });
        }
    }

    /**
     * Footer rows only carry a divider whose bottom margin is set in
     * onBindSectionFooterViewHolder.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Maps mAppaccounts onto sections: jwapps, if non-empty, is section 0 and tpapps follows, and
     * when jwapps is empty tpapps becomes section 0. Each method below repeats this choice, so
     * they must change together.
     */
    class AppRecycleAdapter extends SectionedRecyclerViewAdapter_jw<HeaderViewHolder, GridItemViewHolder, RecyclerView.ViewHolder> {

        /**
         * Counts only non-empty lists, so a null mAppaccounts or two empty lists give 0 sections.
         */
        @Override
        protected int getSectionCount() {
            int sectionCount = 0;
            if (mAppaccounts != null) {
                if (mAppaccounts.tpapps != null && mAppaccounts.tpapps.size() > 0) {
                    sectionCount++;
                }
                if (mAppaccounts.jwapps != null && mAppaccounts.jwapps.size() > 0) {
                    sectionCount++;
                }
            }
            return sectionCount;
        }

        @Override
        protected int getItemCountForSection(int section) {
            int result = 0 ;
            // Section 0 is jwapps when it has items and tpapps otherwise, and section 1 is tpapps,
            // reached only when both lists have items.
            if (section == 0) {
                if (mAppaccounts.jwapps != null && mAppaccounts.jwapps.size() > 0) {
                    result = mAppaccounts.jwapps.size();
                } else if (mAppaccounts.tpapps != null && mAppaccounts.tpapps.size() > 0) {
                    result = mAppaccounts.tpapps.size();
                }
            } else if (section == 1) {
                if (mAppaccounts.tpapps != null && mAppaccounts.tpapps.size() > 0) {
                    result = mAppaccounts.tpapps.size();
                }
            }

            // pad up to a full row
            if( result > 0 && result % APP_COLUMNS > 0 ) {
                // Example with 4 columns: 6 apps give (6 / 4 + 1) * 4 = 8 cells, and cells 6 and 7
                // get null from getItemData and are drawn blank; 8 apps already fill two rows and
                // stay 8.
                result = (result / APP_COLUMNS + 1) * APP_COLUMNS ;
            }
            return result;
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            return true;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return true;
        }

        @Override
        protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View header = View.inflate(getContext(), R.layout.item_recyc_app_header, null);
            return new HeaderViewHolder(header);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(getContext(), R.layout.item_recyc_app_footer, null);
            return new FooterViewHolder(view);
        }

        @Override
        protected GridItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(getContext(), R.layout.item_recyc_app_grid, null);
            return new GridItemViewHolder(view);
        }

        @Override
        protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {
            if (section == 0) {
                if (mAppaccounts.jwapps != null && mAppaccounts.jwapps.size() > 0) {
                    holder.showJWAppTitle();
                } else if (mAppaccounts.tpapps != null && mAppaccounts.tpapps.size() > 0) {
                    holder.showEnterpriseAppTitle();
                }
            } else if (section == 1) {
                if (mAppaccounts.tpapps != null && mAppaccounts.tpapps.size() > 0) {
                    holder.showEnterpriseAppTitle();
                }
            }
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {
            View line = holder.itemView.findViewById(R.id.footer_line);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) line.getLayoutParams();

            int secCount = getSectionCount();
            // Only the last section's footer gets an 80 dp bottom margin; with two sections,
            // section 1 gets 80 dp and section 0 gets 0. Both cases are set because footer holders
            // are recycled.
            if (section == secCount - 1) {
                lp.bottomMargin = DeviceUtil.dip2px(getContext(), 80);
            } else {
                lp.bottomMargin = DeviceUtil.dip2px(getContext(), 0);
            }
            line.setLayoutParams(lp);
        }

        @Override
        protected void onBindItemViewHolder(GridItemViewHolder holder, int section, int position) {
            // Positions past the end of the list give null, which update draws as an empty padding
            // cell.
            Object itemData = getItemData(section, position);
            holder.update(itemData);
        }

        /**
         * Uses the same section choice as getItemCountForSection and returns a TeamworkApp from
         * jwapps or a JMAppaccountItem from tpapps.
         */
        private Object getItemData(int section, int position) {
            Object o = null;
            if (section == 0) {
                if (mAppaccounts.jwapps != null && mAppaccounts.jwapps.size() > 0) {
                    if (mAppaccounts.jwapps.size() > position) {
                        o = mAppaccounts.jwapps.get(position);
                    }
                } else if (mAppaccounts.tpapps != null && mAppaccounts.tpapps.size() > 0) {
                    if (mAppaccounts.tpapps.size() > position) {
                        o = mAppaccounts.tpapps.get(position);
                    }
                }
            } else if (section == 1) {
                if (mAppaccounts.tpapps != null && mAppaccounts.tpapps.size() > 0) {
                    if (mAppaccounts.tpapps.size() > position) {
                        o = mAppaccounts.tpapps.get(position);
                    }
                }
            }

            return o;
        }
    }
}
