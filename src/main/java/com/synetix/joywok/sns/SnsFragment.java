/*
 * Shows a paged activity-stream list whose rows are loaded over HTTP from the URL given to
 * setAppURL, with pull-to-refresh and load-more on scroll. The first onResume, or a later
 * setAppURL, calls resetData; that calls loadNextPage, whose listener passes each response to
 * udpateAdapter, which fills SnsAdapter, switches the empty-state layouts and sets mEndOfList from
 * the returned JMStatus. A refresh bumps requestNum, so a success that arrives after a newer
 * refresh has started is dropped. Header views live in mHeaderViews and are re-added to the
 * ListView in that order; an optional filter header swaps among mFilterUrls. Removed rows collapse
 * through animHideShowView, and the fragment is on EventBus from onCreate to onDestroy.
 */
package com.synetix.joywok.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.events.PostSnsEvent;
import com.synetix.joywok.events.UserEvent;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SnsFragment extends android.support.v4.app.Fragment {
  /**
   * Sent as the pagesize parameter, and compared with the JMStatus counts in udpateAdapter to
   * decide whether more pages exist.
   */
  public static final int SNS_PAGE_SIZE = 20;
  /**
   * Request code for the detail screen, checked in onActivityResult.
   */
  public static final int SNS_DETAIL = 0x2;

  /**
   * Every row is an SNSItemView with a single view type, so any recycled view may take any
   * position.
   */
  public class SnsAdapter extends ArrayAdapter<JMActiveStream> {
    public SnsAdapter(Context context, int resource) {
      super(context, resource);
    }
    
    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final JMActiveStream item = getItem(position);

      final SNSItemView view;
      // A recycled row that was collapsed by animHideShowView keeps a height below 10px or GONE
      // visibility, so a new view is built instead of showing a squashed row.
      if(convertView == null ||convertView.getHeight()<10 ||convertView.getVisibility() == View.GONE) {
        view = new SNSItemView(getActivity(), false);
        // The listener captures this exact view, so a delete collapses the row that raised it.
        view.setItemListener(new SNSItemView.SnsItemListener() {
          @Override
          public void onDelete(final JMActiveStream item) {
            // A measure height of 0 means collapse from the row's measured height over 200 ms; the
            // item leaves the adapter only when the animation ends, so the row stays in place
            // while it shrinks.
            animHideShowView(view, new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
              }
              
              @Override
              public void onAnimationRepeat(Animation animation) {
              }
              
              @Override
              public void onAnimationEnd(Animation animation) {
                mAdapter.remove(item);
                mAdapter.notifyDataSetChanged();
                view.setVisibility(View.GONE);
              }
            }, 0, false, 200);
          }

          @Override
          public void onClick(JMActiveStream item) {
            // the row a delete in the detail screen collapses (see onActivityResult)
            detailItem = item;
            detailView = view;
            Intent intent = new Intent(getActivity(), SnsDetailActivity.class);
            intent.putExtra("SnsItem", item);
            startActivityForResult(intent, SNS_DETAIL);
            // Replaces the default activity transition with a fade.
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
          }
        });
      } else {
        view = (SNSItemView)convertView;

      }
      // Per-row settings are applied on every bind because a recycled view still holds the
      // previous item's state.
      view.app_type = app_type;
      view.setSnsItem(item, mAppType, isSticky, app_id, sticky_to_type);

      view.setRefreshCallBack(callBack);
      if(isGroup) {
        view.goneView();
      }
      return view;
    }
  }

  private Context activity;
  public SnsAdapter mAdapter;
  public SwipeRefreshLayout mSwipeLayout;
  /**
   * App type passed to each row; setAppURL overwrites it.
   */
  private int mAppType = 5;
  /**
   * While this is empty, loadNextPage returns without sending a request.
   */
  private String mAppURL = "";
  private ListView mList;

  private View rootView;

  /**
   * When false, a PostSnsEvent does not reload the list.
   */
  public boolean postSnsRefresh = true;
  
  /**
   * Set when a request starts and cleared on its result; the scroll listener will not page while
   * it is true.
   */
  private boolean mLoading = false;
  /**
   * Set by udpateAdapter once the server reports no more pages; cleared only by a refresh.
   */
  private boolean mEndOfList = false;
  private boolean isSticky = false;

  private String search;
  private TextView searchNumber;
  private int sticky_to_type;
  public boolean canShowEmptyViewOnNoData = true;
  private View mEmpytLayoutGroup;
  private View mEmpyt01Layout;
  private View mEmpyt02Layout;
  /**
   * True until the first resetData, which attaches the adapter and the list listeners once.
   */
  private boolean isFirst = true;
  public boolean isGroup = false;
  public int app_type;
  private boolean hasFilterHeader = false;
  private int selectFilterIndex = 0;
  /**
   * Search page counter: reset to 0 on refresh and pre-incremented for each next-page search
   * request.
   */
  private int searchPageon=0;
  /**
   * Ordered copy of the list's headers, used to re-add them in order and counted by the empty-view
   * rules.
   */
  private List<View> mHeaderViews = new ArrayList<>();

  /**
   * The item and row that opened the detail screen, collapsed when it returns RESULT_OK.
   */
  private JMActiveStream detailItem;
  private View detailView;  

  private String app_id;

  /**
   * Guards onResume so the automatic first load happens once.
   */
  private boolean firstLoaded = false;
  /**
   * Status of the last response; its next_cursor becomes max_id for the next page.
   */
  private JMStatus mDataStatus;
  private EventBus bus;
  
  private OnFragmentRefresh fRefresh;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.sns_fragment,
        container, false);
    mSwipeLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);
    mList = (ListView)rootView.findViewById(R.id.listView);
    mSwipeLayout.setOnRefreshListener(onRefreshLIstener);    
    // Pushes the refresh spinner's end position down by 24dp.
    mSwipeLayout.setProgressViewOffset(false, 0, XUtil.dip2px(getActivity(), 24));
    
    // Empty views are looked up first because addHeaderViews calls checkEmptyOnHeaderChange, which
    // reads mEmpytLayoutGroup.
    initEmptyViews();
    if(hasFilterHeader) {
      initFilterHeaderView();
    }
    addHeaderViews();    
    return rootView;
  }

  private void initEmptyViews() {
    mEmpytLayoutGroup = rootView.findViewById(R.id.empty_sns_layout);
    mEmpyt01Layout = mEmpytLayoutGroup.findViewById(R.id.lay_empty_1);
    View allStream = mEmpyt01Layout.findViewById(R.id.tv_all_sns);
    allStream.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // filtList and filters are only set once the filter popup has been built, so before the
        // first popup this tap does nothing.
        if (filtList == null || filterTitle == null || mFilterUrls == null) {
          return;
        }
        // Position 0 is the all-stream timeline in mFilterUrls.
        int position = 0;
        filtList.setSelection(position);
        if (position != selectFilterIndex) {
          selectFilterIndex = position;
          filterTitle.setText(filters[position]);
          setAppURL(mFilterUrls[position], 5);
        }
      }
    });
    mEmpyt02Layout = mEmpytLayoutGroup.findViewById(R.id.lay_empty_2);
  }
  
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    activity = getActivity();
    
    // The adapter is created on attach, before onCreateView, so setSticky and the loaders can
    // reach it early.
    mAdapter = new SnsAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice);
  }
  
  
  public void onResume(){
    super.onResume();
    // Only the first resume loads; later URL changes reload through setAppURL.
    if(mAppURL != null && !firstLoaded) {
  resetData();
  firstLoaded = true;
  }
  }
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUserEvent(PostSnsEvent event){
    // A new post reloads the list only when it is empty or scrolled to the top, so a reader
    // further down is not moved.
    if(mAdapter.isEmpty()||(mList.getFirstVisiblePosition() == 0)){
      if(postSnsRefresh) {
        loadNextPage(true);
      }
    }
  }
  
  public void setSwipeRefreshEnable(boolean enable) {
    mSwipeLayout.setEnabled(enable);
  }
  public void notSearchData(boolean isData){
    // true hides the no-search-result layout; false shows it with the empty-search text.
    if(isData){
      rootView.findViewById(R.id.default_search_layout).setVisibility(View.GONE);
    }else{
      rootView.findViewById(R.id.default_search_layout).setVisibility(View.VISIBLE);
      ((TextView)rootView.findViewById(R.id.tv_not_search_data)).setText(R.string.app_search_null);
    }
  }
  public void setHasFilterHeader(boolean has) {
    this.hasFilterHeader = has;
  }

  private TextView filterTitle;
  private ListView filtList;
  private String[] filters;
  private PopupWindow mFilterWindow = null;

  /**
   * The header is built here, but its popup is created lazily on the first tap.
   */
  private void initFilterHeaderView() {
    View header = View.inflate(getActivity(), R.layout.header_sns_filter, null);
    filterTitle = (TextView)header.findViewById(R.id.sns_filter_title);
    View filterView = header.findViewById(R.id.sns_filter);
    
    filterView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mFilterWindow == null) {
          initFilterWindow(filterTitle);
        }
        
        if (!mFilterWindow.isShowing()) {
          mFilterWindow.setFocusable(true);
          mFilterWindow.showAsDropDown(view);
        } else {
          mFilterWindow.dismiss();
        }
      }
    });

    // Inserted at index 0 so the filter header comes before any header queued earlier;
    // addHeaderViews then adds it to the list.
    mHeaderViews.add(0, header);
  }
  
  private void addHeaderViews() {
    // Headers go to the ListView in mHeaderViews order, after which the empty layout is re-checked
    // against the header count.
    if (mHeaderViews.size() > 0) {
      for (int i = 0; i < mHeaderViews.size(); i++) {
        mList.addHeaderView(mHeaderViews.get(i));
      }
      checkEmptyOnHeaderChange();
    }
  }
  /**
   * Indices line up with the R.array.sns_list titles, since one popup position selects both. Entry
   * 1 takes the current user's id when the fragment is constructed.
   */
  private String[] mFilterUrls = {"/api2/as/timeline?","/api2/as/usertimeline?uid="
          + JWDataHelper.shareDataHelper().getUser().id,"/api2/as/timeline?feature=3","/api2/as/attimeline?"
      , "/api2/as/pm?", "/api2/as/favorites?"};


  private void initFilterWindow(TextView filterResultTitle) {
    filters = getResources().getStringArray(R.array.sns_list);
    
    // 加载自定义View
    View popupList = View.inflate(getActivity(), R.layout.pop_sns, null);
    filtList = (ListView) popupList.findViewById(R.id.lv_list);
    
    // Popup width is three fifths of the screen width, e.g. 1080px gives 648px.
    mFilterWindow = new PopupWindow(popupList, DeviceUtil.getScreenWH(getActivity())[0]*3/5,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // 需要设置一下此参数，点击外边可消失
    mFilterWindow.setTouchInterceptor(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // 这里如果返回true的话，touch事件将被拦截
        // 点击外边小时PopupWindow
        return false;
      }
    });

    // 设置PopupWindow外部区域是否可触摸
    mFilterWindow.setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
    // 设置背景为null的时候如果设置了不能通过外部点击关闭popWindow，就很尴尬了
    mFilterWindow.setBackgroundDrawable(new BitmapDrawable());

    // Rows are inflated fresh each time, and only the row at selectFilterIndex shows the check
    // image.
    BaseAdapter filterAdapter = new BaseAdapter() {

      @Override
      public int getCount() {
        return filters.length;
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
        View view = View.inflate(getActivity(), R.layout.sns_pop_item, null);
        TextView tv = (TextView) view.findViewById(R.id.text);
        tv.setText(filters[position]);
        ImageView img = (ImageView)view.findViewById(R.id.iv_selected);
        img.setVisibility((selectFilterIndex == position) ? View.VISIBLE : View.INVISIBLE);

        return view;
      }

    };

    filtList.setAdapter(filterAdapter);


    filtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        filtList.setSelection(position);
        // Only a different choice swaps the URL and reloads with app type 5; the popup closes and
        // ShowAllSns is posted with the position in either case.
        if(position != selectFilterIndex){
          selectFilterIndex = position;
          filterResultTitle.setText(filters[position]);
          setAppURL(mFilterUrls[position], 5);
        }
        mFilterWindow.dismiss();

        UserEvent.ShowAllSns event = new UserEvent.ShowAllSns();
        event.position = position;
        bus.post(event);
      }
    });
  }
  /**
   * Reloads at once only when the view exists; otherwise the first onResume performs the load.
   */
  public void setAppURL(String appURL, int appType) {
    mAppURL = appURL;
    mAppType = appType;    
    
    if(mList != null)
      resetData();
  }
  
  /**
   * The id and type are always stored, but rows are redrawn only when the sticky flag actually
   * changes.
   */
  public void setSticky(boolean boo, String id, int type) {
    app_id = id;
    sticky_to_type = type;
    if(boo && !isSticky) {
      isSticky = boo;
      if(mAdapter != null)
        mAdapter.notifyDataSetChanged();
    }
    else if(!boo && isSticky) {
      isSticky = boo;
      if(mAdapter != null)
        mAdapter.notifyDataSetChanged();
    }
  }
  
  private void resetData() {
    // The scroll listener is detached while the adapter is cleared, so the relayout from clearing
    // cannot start a paging request; it is reattached after the refresh is sent.
    mList.setOnScrollListener(null);
    mAdapter.clear();
    // On the first call the adapter and the click and scroll listeners are attached; a search term
    // also sends a next-page request before the refresh.
    if(isFirst){
      if(!TextUtils.isEmpty(search)){
        loadNextPage(false);
      }
      isFirst = false;
      mList.setAdapter(mAdapter);
      mList.setOnScrollListener(onScrollListener);
      mList.setOnItemClickListener(onItemClickListener);
    }
    // The refresh bumps requestNum, so any response to an older refresh is ignored.
    loadNextPage(true);
    mList.setOnScrollListener(onScrollListener);
    mAdapter.notifyDataSetChanged();
  }

  public void scrollToTop() {
    mList.setSelection(0);
  }
  /**
   * add header view if the index  struggle with the header counts will add at the last.
   *
   * */
  public void addHeaderView(int index, View view){
    // ListView can only append headers, so an insert inside the current headers removes them all
    // and re-adds them in order. With [A, B] and index 1 for C, the list becomes [A, C, B]. Before
    // the view exists, an index past the end is clamped, e.g. size 2 and index 5 gives 2.
    if(mList != null){
      int count = mList.getHeaderViewsCount();
      if(index >= count){
        mHeaderViews.add(count, view);
        mList.addHeaderView(view);
      }else{
        for (View h : mHeaderViews) {
          mList.removeHeaderView(h);
        }
        mHeaderViews.add(index, view);
        for(View h : mHeaderViews){
          mList.addHeaderView(h);
        }
      }
      checkEmptyOnHeaderChange();
    }else{
      final int size = mHeaderViews.size();
      if(index >= size){
        index = size;
      }
      mHeaderViews.add(index, view);
    }
  }

  public void removeHeaderView(View view){
    // Does nothing before the list exists.
    if(view != null && mList != null){
      mList.removeHeaderView(view);
      mHeaderViews.remove(view);
    }
  }
  public void addHeaderViewWithAnimation2(int index, View view) {
    // A view that already has a parent is ignored.
    if(view != null && view.getParent() != null) return;
    // The first visible position and its pixel offset are saved before the insert shifts every
    // position by one.
    View fView = mList.getChildAt(0);
    int curPosition = mList.getFirstVisiblePosition();
    int curOffset = 0;
    if(fView != null) {
      curOffset = fView.getTop();
    }
    addHeaderView(index, view);
    // Near the top the header slides in; further down the list scrolls to the old row plus one at
    // the same offset over 500 ms, so the visible rows appear to stay put.
    if(mList.getFirstVisiblePosition() < 3) {
      Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.in_translate_top);
      view.setAnimation(anim);
      anim.startNow();
    }else {
      mList.smoothScrollToPositionFromTop(curPosition + 1, curOffset, 500);
    }
  }

  public void removeHeaderViewWithAnimation(final View view) {
    // Only a header currently laid out in this list is animated; one scrolled off or detached is
    // left alone.
    if(view.getParent() == null || view.getParent() != mList) {
      return;
    }
    Animation.AnimationListener al = new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        removeHeaderView(view);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    };
    // Height shrinks from the measured height to 0 over 300 ms, becomes GONE at the end, and only
    // then is removed from the list and mHeaderViews.
    final int originHeight = view.getMeasuredHeight();
    Animation animation = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        if(interpolatedTime == 1) {
          view.setVisibility(View.GONE);
        }else {
          ViewGroup.LayoutParams layoutParams =  view.getLayoutParams();
          layoutParams.height = originHeight - (int)(originHeight * interpolatedTime);
          view.requestLayout();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    animation.setAnimationListener(al);
    animation.setDuration(300);
    view.startAnimation(animation);
  }

  public void addSearchHeaderView(TextView view){
    // The reference is kept so udpateAdapter can write the result count into it.
    searchNumber = view;
    addHeaderView(0,view);
  }
  public void setAppURL(String appURL, int appType, String search) {
    // A non-null term switches loading to the search request form; the count header stays hidden
    // until results arrive.
    this.search = search;

    if(searchNumber != null){
      searchNumber.setVisibility(View.GONE);
    }
    setAppURL(appURL, appType);
  }
  public int dip2px(float dpValue) {
    final float scale = getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel, e.g. 50dp at density 2.0 gives 100.5, truncated to 100.
    return (int) (dpValue * scale + 0.5f);
  }
  public void setFragmentRefresh(OnFragmentRefresh refresh) {
    this.fRefresh = refresh;
  }
  public void loadNextPage(final boolean isRefresh) {
    if (mAppURL.equalsIgnoreCase("")) {
      return;
    }
    
    // Paging stops at the end of the list, but a refresh always goes through.
    if (mEndOfList && !isRefresh) {
      return;
    }
    
    if(isRefresh && fRefresh != null) {
      fRefresh.refresh();
    }
    mLoading = true;
    // Only refreshes bump requestNum; page requests share the current value, so a page that
    // arrives after a newer refresh is dropped.
    if(isRefresh) {
      requestNum++;
    }
    final int mNum = requestNum;
    JWDataHelper helper = JWDataHelper.shareDataHelper();
    
    HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
      @Override
      public void onSuccessJson(Hashtable<String, Object> data) {
        // Stale responses from an older refresh are skipped, leaving loading and spinner state to
        // the current request.
        if (mNum == requestNum) {
          udpateAdapter(isRefresh, data);
          mSwipeLayout.setRefreshing(false);
          mLoading = false;
        }
      }
      
      @Override
      public void onFail() {
        Lg.e("SnsFragment/loadNextPage/onFail/load as list failed!");
        mSwipeLayout.setRefreshing(false);
        mLoading = false;
      }
    };

    // A refresh restarts paging. A search sends pagesize and s through putJWData; otherwise a GET
    // with pagesize appended is sent.
    if (isRefresh) {
      mEndOfList = false;
      searchPageon = 0;
      mSwipeLayout.setRefreshing(true);
      if(search!=null){
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("pagesize", String.valueOf(SNS_PAGE_SIZE));
        notSearchData(true);
        params.put("s",search);
        helper.putJWData(mAppURL, params, null, listener);
      }else{
        String url = helper.urlAppendingParam(mAppURL, "pagesize", String.valueOf(SNS_PAGE_SIZE));
        helper.getJWData(getActivity(), url, listener);
      }

    } else {
      String url;
      // Timeline paging continues from next_cursor as max_id; search paging uses pageno instead,
      // and without any status the bare URL is requested.
      if (mDataStatus != null&&search == null) {
        url = helper.urlAppendingParam(mAppURL, "max_id", mDataStatus.next_cursor);
        url = helper.urlAppendingParam(url, "pagesize", String.valueOf(SNS_PAGE_SIZE));
      } else {
        url = mAppURL;
      }
      
      // Offline, nothing is sent and mLoading stays true, so scrolling does not keep firing page
      // loads.
      if (!NetHelper.hasNetwork(getActivity())) {
        mLoading = true;
      } else {
        mSwipeLayout.setRefreshing(true);
        if(search != null){
          Hashtable<String, String> params = new Hashtable<String, String>();
          params.put("pagesize", String.valueOf(SNS_PAGE_SIZE));
          params.put("s",search);
          // Pre-increment: the first page after a refresh asks for pageno 1, the next for 2.
          params.put("pageno",""+(++searchPageon));
          helper.putJWData(url, params, null, listener);
        }else{
        helper.getJWData(getActivity(), url, listener);
        }
      }
    }
  }

  private void udpateAdapter(boolean isRefresh, Hashtable<String, Object> data) {
    // The listener delivers the rows and the paging status under these two keys.
    ArrayList<JMActiveStream> snsList = (ArrayList<JMActiveStream>) data.get("JMActiveStreams"); 
    mDataStatus = (JMStatus) data.get("JMStatus");

    if(fRefresh != null && mDataStatus != null) {
      fRefresh.refresh(mDataStatus);
    }
    if(!TextUtils.isEmpty(search)){

      if(searchNumber != null&&mDataStatus != null){
        // Posted to the view's queue so the text is set through the view's message queue.
        searchNumber.post(new Runnable() {
          @Override
          public void run() {
            String s1 = getResources().getString(R.string.app_search_sns1);
            String s2 = getResources().getString(R.string.app_search_sns2);
            String s3 = getResources().getString(R.string.app_search_sns3);
            // With s1 "Found" and total_num 37 the text is "Found 37 " then s2, the term and s3;
            // the red span starts at s1.length()+1 and covers the two digits.
            SpannableString msp = new SpannableString(s1+" " +mDataStatus.total_num+ " "+s2 + search + s3);
            msp.setSpan(new ForegroundColorSpan(Color.RED),s1.length()+1,(s1.length()+1+(mDataStatus.total_num+"").length()),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            searchNumber.setHeight(dip2px(50));
            searchNumber.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            searchNumber.setText(msp);
            searchNumber.setVisibility(View.VISIBLE);
          }
        });

      }
      // A total of 0 shows the no-result layout; anything else, or no status, hides it.
      if(mDataStatus!=null&&mDataStatus.total_num == 0){
        notSearchData(false);
      }else{
        notSearchData(true);
      }
    }

    if (isRefresh) {
      // A refresh replaces the rows, and a page appends to them.
      mAdapter.clear();
    }
    boolean hasData = false;
    if (snsList != null && snsList.size() > 0) {
      hasData = true;
    }
    // Empty views are chosen before rows are added and can be switched off by the host.
    if (canShowEmptyViewOnNoData) {
      updateEmptyViews(hasData, isRefresh);
    }
    if (hasData) {
      mAdapter.addAll(snsList);
    }
    
    mAdapter.notifyDataSetChanged();

    // The list ends when the status is missing, total_num is at most 20, data_num is below 20, or
    // next_cursor is null or empty. For example, total 45 with data_num 20 and a cursor continues;
    // a following page with data_num 5 ends it.
    if (mDataStatus == null) {
      mEndOfList = true;
    } else {
      if (mDataStatus.total_num <= SNS_PAGE_SIZE || mDataStatus.data_num < SNS_PAGE_SIZE
          || mDataStatus.next_cursor == null
          || mDataStatus.next_cursor.equalsIgnoreCase("")) {
        mEndOfList = true;
      }
    }
  }

  private void updateEmptyViews(boolean hasData, boolean isRefresh) {
    if (hasData) {
      setEmptyViewVisiable(View.GONE);
    } else {
      // Empty layouts appear only after a refresh, so an empty next page leaves the screen
      // unchanged.
      if (isRefresh) {
        setEmptyViewVisiable(View.VISIBLE);
        // Layout 1, with its link back to the all-stream filter, is shown when a non-first filter
        // returned a status but no rows; otherwise layout 2 is shown.
        if (hasFilterHeader && selectFilterIndex > 0 && mDataStatus != null) {//other filter empty
          mEmpyt01Layout.setVisibility(View.VISIBLE);
          mEmpyt02Layout.setVisibility(View.GONE);
        } else {//all stream empty
          mEmpyt01Layout.setVisibility(View.GONE);
          mEmpyt02Layout.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  public void setEmptyViewVisiable(int visiable) {
    if (mEmpytLayoutGroup != null && mEmpytLayoutGroup.getVisibility() != visiable) {
      if(visiable == View.VISIBLE) {
        // More than two headers suppress the empty layout entirely, matching
        // checkEmptyOnHeaderChange.
        if(mHeaderViews.size() > 2) {
          return;
        }
        int headerH = 0;
        for (View view : mHeaderViews) {
          headerH = headerH + view.getHeight();
        }
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams)mEmpytLayoutGroup.getLayoutParams();
        // The top margin is set to the headers' total height so the empty layout sits below them,
        // e.g. 120px and 48px give 168px.
        lp.topMargin = headerH;
      }
      mEmpytLayoutGroup.setVisibility(visiable);
    }
  }
  private void checkEmptyOnHeaderChange() {
    // Hides a shown empty layout once the header count passes two.
    if(mEmpytLayoutGroup.getVisibility() == View.VISIBLE
            && mHeaderViews.size() > 2) {
      mEmpytLayoutGroup.setVisibility(View.GONE);
    }
  }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // A RESULT_OK from the detail screen collapses the row that opened it over 1300 ms, then
      // removes its item from the adapter.
      if(requestCode == SNS_DETAIL && resultCode == Activity.RESULT_OK){
        animHideShowView(detailView, new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {

            mAdapter.remove(detailItem);
            mAdapter.notifyDataSetChanged();

            detailView.setVisibility(View.GONE);
          }
        }, 0, false, 1300);

      }
    }
  /**
   * Refresh generation counter compared by loadNextPage's listener.
   */
  private int requestNum = 0;
  /**
   * Animates a view's height: show grows it from 0 to the height, hide shrinks it from the height
   * to 0. A measureHeight of 0 means the measured height; for 200 and hide at time 0.25 the height
   * is 150. At the final frame only the visibility is set.
   */
  public static void animHideShowView(final View v, Animation.AnimationListener al, final int measureHeight, final boolean show, int ainmTime) {

    if(v == null) {
      return;
    }
    final int heightMeasure = (measureHeight == 0)?v.getMeasuredHeight():
            measureHeight;
    Animation anim = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        if(interpolatedTime == 1) {
          v.setVisibility(show?View.VISIBLE:View.GONE);
        }else {
          int height = show?(int)(heightMeasure * interpolatedTime):
                  (heightMeasure - (int)(heightMeasure * interpolatedTime));
          ViewGroup.LayoutParams layoutParams =  v.getLayoutParams();
          layoutParams.height = height;
          v.requestLayout();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    if(al != null) {
      anim.setAnimationListener(al);
    }
    anim.setDuration(ainmTime);
    v.startAnimation(anim);
  }
  ListView.OnItemClickListener onItemClickListener = new ListView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The parent's adapter is used because positions include header views; a position whose item
      // is null opens no detail screen.
      Adapter adapter = parent.getAdapter();
      JMActiveStream item = (JMActiveStream)adapter.getItem(position);
      detailItem = item;
      detailView = view;
      detailIndex = position;
      if(item != null) {
        Intent intent = new Intent(getActivity(), SnsDetailActivity.class);
        intent.putExtra("SnsItem", item);
        startActivityForResult(intent, SNS_DETAIL);
      }
    }
  };
  private int detailIndex;
  AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if(view.getCount() == 0) {

      }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
      // Public so the host can read the current top position.
      firstItemIndex = firstVisibleItem;
      checkIfLoadNextPage(firstVisibleItem, visibleItemCount, totalItemCount);

    }

    private void checkIfLoadNextPage(int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
      // Paging fires when the last visible row is the last one, e.g. first 10 plus 8 visible
      // equals a total of 18, and only while idle, not at the end, and with more than two rows,
      // headers included.
      boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;

      if (loadMore && !mLoading && !mEndOfList && totalItemCount > 2) {
        loadNextPage(false);
      }
    }
  };
  
  SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
    @Override
    public void onRefresh() {
      // Pull-to-refresh reloads the first page.
      loadNextPage(true);
    }
  };

  public int firstItemIndex;
  
  /**
   * Lets a row ask for a full reload of the list.
   */
  SNSItemView.RefreshCallBack callBack = new SNSItemView.RefreshCallBack() {
    
    @Override
    public void refresh() {
      loadNextPage(true);
      
    }
  };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registering in onCreate and unregistering in onDestroy keeps the fragment receiving events
    // only during its lifetime.
    bus = EventBus.getDefault();
    bus.register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    bus.unregister(this);
  }

  /**
   * refresh() runs before each refresh request; refresh(status) runs after each successful
   * response that has a status.
   */
  public interface OnFragmentRefresh {
    void refresh();
    void refresh(JMStatus status);
  }
}
