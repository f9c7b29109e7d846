/*
 * Shows business apps fetched through AppaccountReq: a looping banner ViewPager of slides with
 * dots, and a GridView of app entries, with a default layout shown until data arrives. initData's
 * callbacks store the account in mAccount and call showSecondPage, which rebuilds the dots,
 * refreshes both adapters and, the first time, starts auto-stepping. Both adapters and the grid
 * click listener read mAccount, so they show nothing until it is set. Stepping uses the token in
 * mwhat, shared by handler, the touch listener and showSecondPage. Tapping a slide or grid item
 * with a link first tries EnterpriseAppHelper.startApp and falls back to OpenWebViewActivity.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAppaccount;
import com.synetix.joywok.data.JMAppaccountItem;
import com.synetix.joywok.entity.net.wrap.AppaccountWrap;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.helper.EnterpriseAppHelper;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.AppaccountReq;
import com.synetix.joywok.net.ReqUtil;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;

import java.util.Locale;

/**
 * 企业应用
 */

public class BusinessAppActivity2 extends BaseActionBarActivity {

    private ViewPager viewPager;
    private LinearLayout llPointGroup;
    private int mposition;
    private GridView mGridView;

    /**
     * Text shown in place of the grid while the app list is null or empty.
     */
    private TextView mDefaultGridView;
    private ImageView mDefaultImg;
    private TextView mDefaultTv;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Latest account data from a callback; null until one of them sets it.
     */
    private JMAppaccount mAccount;
    /**
     * Placeholder shown until usable data arrives; the callbacks hide it.
     */
    private View mDefaultLayout;

    /**
     * Pages are built per position from mAccount.slide, so the count stays maxNumber even with one
     * slide or none.
     */
    PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return maxNumber;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages created before data arrived hold null, so only real views are removed.
            if (null != object) container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Stays null until mAccount with at least one slide is set; such a page shows nothing.
            View view = null;

            if (mAccount != null && mAccount.slide != null && !mAccount.slide.isEmpty()) {
                // Wraps the huge position onto the slide list. Example: with 3 slides, position
                // 50000 gives 50000 % 3 = 2, the third slide.
                position = position % mAccount.slide.size();
                final JMAppaccount.JMSlide slide = mAccount.slide.get(position);
                view = View.inflate(getApplication(), R.layout.item_business_head, null);
                ImageView imageview = (ImageView) view.findViewById(R.id.imageView);
                // The slide's own width and height go to setImageToView with its image.
                Point p = new Point(slide.width, slide.height);
                helper.setImageToView(2, slide.img, imageview, 0, p);
                container.addView(view);

                // Background alternates by slide index. With an odd slide count, the wrap from the
                // last slide to the first puts two even indexes side by side, for example 2 then 0
                // with 3 slides.
                if (position % 2 == 0) {
                    imageview.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    imageview.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only slides with a non-empty link react; when startApp returns false,
                        // the link, passed through urlAppendUid, opens in the web view.
                        if (slide.link!=null&&!slide.link.isEmpty()){
                            boolean boo = EnterpriseAppHelper.startApp(BusinessAppActivity2.this, slide.link);
                            if (!boo) {
                                Intent intent = new Intent(getApplicationContext(), OpenWebViewActivity.class);
                                String url = ReqUtil.urlAppendUid(slide.link);
                                intent.putExtra(OpenWebViewActivity.URL, url);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
            return view;
        }
    };


    /**
     * Uses the same token rule as the touch listener: a message acts only if its what equals
     * mwhat, and then the next token is posted delay ms later. Token 1 is the step that
     * showSecondPage sends at once when data first arrives.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isDestroy) return;
            if (msg.what == mwhat) {
                if (msg.what == 1) {
                    // The adapter keeps the default item position, so notifyDataSetChanged does
                    // not rebuild the pages made before data arrived, which are empty. A ten-page
                    // jump without animation lands on pages instantiated fresh from
                    // mAccount.slide.
                    viewPager.setCurrentItem(mposition + 10, false);
                } else {
                    viewPager.setCurrentItem(mposition + 1);
                }
                handler.sendEmptyMessageDelayed(++mwhat, delay);
            }
        }
    };

    /**
     * 0 means stepping has not started; showSecondPage checks for that.
     */
    private int mwhat = 0;
    private int delay = 5000;
    /**
     * Virtual page count; the middle page maxNumber / 2 is the start.
     */
    private int maxNumber = 100000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_second2);

        //透明状态栏
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        // ORs the translucent status flag into the existing window flags instead of replacing
        // them.
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;
        // init runs first because the callbacks started in initData use the views that init finds.
        init();
        initData();
    }

    public void init() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        llPointGroup = (LinearLayout) findViewById(R.id.ll_point_group);
        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setAdapter(gridAdapter);
        mGridView.setOnItemClickListener(gridClick);
        mDefaultGridView = (TextView) findViewById(R.id.default_text_for_gridview);
        mDefaultLayout = findViewById(R.id.default_layout);
        mDefaultImg = (ImageView) findViewById(R.id.default_img);
        mDefaultTv = (TextView) findViewById(R.id.default_text);

        ViewPagerScroller scroller = new ViewPagerScroller(this);
        scroller.initViewPagerScroll(viewPager);

        viewPager.setAdapter(mPagerAdapter);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // Starts mid-range so slides can be swiped both ways; 50000 % slide count picks the first
        // slide shown.
        viewPager.setCurrentItem(maxNumber / 2, false);

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down cancels the pending step, and up or cancel schedules a new one with a fresh
                // token. Returning false lets the pager handle the swipe.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ++mwhat;
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handler.sendEmptyMessageDelayed(++mwhat, delay);
                }
                return false;
            }
        });

        // A Chinese system language picks the Chinese placeholder image; any other language picks
        // the English one.
        String language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)){
            mDefaultImg.setImageResource(R.drawable.buseness_app_default_ch);
        }else{
            mDefaultImg.setImageResource(R.drawable.buseness_app_default_en);
        }

        // Initial placeholder text is the no-network message when offline and the loading message
        // otherwise; the callbacks may replace it.
        if (!NetHelper.checkNetwork(this,true)){
            mDefaultTv.setText(R.string.business_default_msg_not_network);
        } else {
            mDefaultTv.setText(R.string.business_default_msg_loading);
        }
    }



    public void initData(){
        // onCachBack and onSuccess may each set mAccount and call showSecondPage, which is why
        // that method rebuilds rather than appends.
        AppaccountReq.list(this, 1, new BaseReqCallback<AppaccountWrap>() {
            @Override
            public boolean onCachBack(BaseWrap response) {
                // A cached reply is accepted whenever its account is non-null, without the list
                // and slide checks that onSuccess applies; the placeholder hides only when such
                // data is found.
                boolean hasData = false;
                if (response!=null){
                    mAccount = ((AppaccountWrap)response).appaccount;
                    if (mAccount!=null){
                        showSecondPage();
                        hasData = true;
                    }
                }
                mDefaultLayout.setVisibility(hasData?View.GONE:View.VISIBLE);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap response) {
                super.onSuccess(response);
                if (response!=null){
                    JMAppaccount tmp = ((AppaccountWrap)response).appaccount;
                    // A network reply replaces mAccount only when it has both list and slide;
                    // otherwise the current data stays and the placeholder says the data is empty.
                    if (tmp!=null&&tmp.list!=null&&tmp.slide!=null){
                        mAccount = tmp;
                        showSecondPage();
                        mDefaultLayout.setVisibility(View.GONE);
                    }else{
                        mDefaultTv.setText(R.string.business_default_msg_data_is_null);
                    }
                }
            }

            @Override
            public Class getWrapClass() {
                return AppaccountWrap.class;
            }

            @Override
            public void onFailed(String data) {
                super.onFailed(data);
                // Only when the network is up is a failure shown as empty data; when offline, the
                // text set in init stays.
                if (NetHelper.checkNetwork(getApplication(),false)){
                    mDefaultTv.setText(R.string.business_default_msg_data_is_null);
                }
            }
        });
    }

    private BaseAdapter gridAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Falls to 0 while mAccount or its list is null, so getView and gridClick read
            // mAccount.list only when it exists.
            return mAccount != null && mAccount.list != null ? mAccount.list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(BusinessAppActivity2.this, R.layout.item_business, null);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView textView = (TextView) view.findViewById(R.id.textview);
            JMAppaccountItem item = mAccount.list.get(position);
            // The logo URL goes through getFullUrl, with default_business_app_logo as the
            // placeholder image.
            ImageManager.setImageToView(helper.getFullUrl(item.logo), icon, R.drawable.default_business_app_logo);
            textView.setText(item.name);
            if (item.hard_entry != null && item.hard_entry.link != null && item.hard_entry.link.isEmpty()) {
            }
            return view;
        }
    };

    AdapterView.OnItemClickListener gridClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes mAccount.list directly, in the same order gridAdapter shows.
            JMAppaccountItem item = mAccount.list.get(position);

            // Items without a non-empty hard_entry link do nothing on tap.
            if (item.hard_entry != null && item.hard_entry.link != null && !item.hard_entry.link.isEmpty()){
                boolean boo = EnterpriseAppHelper.startApp(BusinessAppActivity2.this, item.hard_entry.link);
                if (!boo) {
                    String url = ReqUtil.urlAppendUid(item.hard_entry.link);
                    Intent intent = new Intent(getApplicationContext(), OpenWebViewActivity.class);
                    intent.putExtra(OpenWebViewActivity.URL, url);
                    // proxy and jmis are passed to the web view only when present.
                    if (item.proxy != null) {
                        intent.putExtra(OpenWebViewActivity.JM_PROXY, item.proxy);
                    }
                    if (item.jmis != null) {
                        intent.putExtra(OpenWebViewActivity.JM_JMIS, item.jmis);
                    }

                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Opens BusinessAppActivity and finishes this one, so Back from there does not return here.
     */
    public void showDemo() {
        Intent intent = new Intent(this, BusinessAppActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * May run once per callback. The dots are cleared before they are rebuilt so repeated calls
     * add no extra ones, and the mwhat check keeps a second stepping chain from starting.
     */
    public void showSecondPage() {
        if (mAccount != null) {
            llPointGroup.removeAllViews();
            //添加小圆点
            for (int i = 0; mAccount.slide != null && i < mAccount.slide.size(); i++) {
                //准备圆点
                ImageView imageView = new ImageView(this);
                imageView.setBackgroundResource(R.drawable.point_bg);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                // The first dot starts lit; onPageSelected sets the right one once a page is
                // selected.
                if (i == 0) {
                    //第一个指出为true
                    imageView.setEnabled(true);
                } else {
                    params.leftMargin = JWDataHelper.shareDataHelper().dip2px(10);
                    imageView.setLayoutParams(params);
                    imageView.setEnabled(false);
                }

                //准备好后添加到指示器容器中
                llPointGroup.addView(imageView);
            }
            if (mAccount.list==null||mAccount.list.size()==0){
                mDefaultGridView.setVisibility(View.VISIBLE);
            }else{
                mDefaultGridView.setVisibility(View.GONE);
            }
            gridAdapter.notifyDataSetChanged();
            mPagerAdapter.notifyDataSetChanged();
            // Starts stepping only if no token has been issued yet, by sending token 1 at once;
            // handler turns that message into the ten-page jump.
            if (mwhat == 0) {
                handler.sendEmptyMessage(++mwhat);
            }
        }
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Kept for the auto-step, which advances from it.
            mposition = position;

            //position 很大，切换后的索引需先取模
            int n = llPointGroup.getChildCount();
            // Only the dot for the current slide is enabled; nothing happens when there are no dots.
            for (int i = 0; i < n; i++) {
                // Example: 3 dots and page 50001 give 50001 % 3 = 0, so the first dot lights,
                // which matches the slide that instantiateItem shows there.
                llPointGroup.getChildAt(i).setEnabled(i == position % n);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }
    }

    /**
     * Set in onDestroy; handler checks it and posts no further steps after that.
     */
    boolean isDestroy = false;

    @Override
    protected void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }
}
