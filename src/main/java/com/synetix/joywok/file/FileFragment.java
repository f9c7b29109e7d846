/*
 * Shows one folder of a remote file store as a sectioned, paged list or grid. It offers swipe
 * refresh, load-more on scroll, folder navigation with a back stack, and long-press dialogs for
 * detail, delete, lock, upload, share, download and recycle-bin restore. The host sets the root
 * type, group info, search text and listeners, and onActivityCreated then sizes the grid from the
 * screen and builds the adapter. Each page request in loadPageData appends to mAttachmentDatas and
 * regroups the whole list into FileSection lists through notifyDataChanged. Navigation changes
 * mCurrentFolder, fades the list out, reloads from page zero and reports to FileEventListener,
 * while EventBus registration spans onCreate to onDestroy.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.events.ChangeFileLayoutManagerEvent;
import com.synetix.joywok.events.ChangeFileSectionIconEvent;
import com.synetix.joywok.events.FileFragmentRefreshEvent;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.sns.SnsForwardActivity;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;
import com.synetix.joywok.yochat.PlayAudio;

import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileFragment extends Fragment {
    /**
     * Grouping modes chosen through setSectionedMethod and read in notifyDataChanged: one untitled
     * section, folders apart from files, or one section per creation-day label.
     */
    public static final int SECTIONED_METHOD_ONE = 0;
    public static final int SECTIONED_METHOD_WHETHER_DIR = 1;
    public static final int SECTIONED_METHOD_DATE = 2;

    /**
     * Zero-based page number sent as pageno. clearAllData resets it to 0, and a failed request
     * sets it to the count of pages already held.
     */
    private int mCurrentPage = 0;	// 当前加载的页面
    /**
     * Items per request. calculateSize replaces the initial 10 with rows times columns, so one
     * page fills a screen of grid cells in both layouts.
     */
    private int pagesize = 10;
    private Context mContext = null;			// context
    private View mView = null;                  // 主视图
    private RecyclerView mRecyclerView = null;
    private SectionedFileRecyclerAdapter mRecyclerAdapter = null;  //files data adapter.
    private int mSectionedMethod = SECTIONED_METHOD_WHETHER_DIR;
    private boolean showAsListStyle = true;     //显示的布局风格

    private JWDataHelper jwDataHelper = null;
    private int mFileRootType = 1;  //默认为个人文件.

    /**
     * Every item loaded so far across pages, in arrival order. The adapter only receives regrouped
     * section lists, so a removal has to touch both this list and the adapter, as removeAttachment
     * does.
     */
    private List<JMAttachment> mAttachmentDatas = new ArrayList<>();

    private static final int REQ_CODE_UPLOAD_FILE = 20;

    private FileEventListener mFileEventListener = null;

    // 回退功能,保存历史浏览操作记录
    private Deque<JMAttachment> mFolderHistoryStack = new ArrayDeque<>();
    private JMAttachment mCurrentFolder = null;  //当前文件夹为空时,代表在根目录.

    /**
     * Starts true, so loadNextPage does nothing until clearAllData resets it. While it is set,
     * loadPageData shows a no-more-data toast instead of sending a request.
     */
    boolean mEndOfList = true;              //列表加载的结尾
    private String mGroupId = null;
    private String mGroupFolderId = null;   //表示群组下部分文件夹的 ID

    private SwipeRefreshLayout mSwipeLayout = null;  //下拉刷新控件
    private View mNoDataLayout = null;               //数据为空时显示的界面
    private TextView mNoDataTextView = null;

    public static final String IS_SEARCH = "isSearch";

    private boolean mSwipeRefreshEnable = true; //是否允许下拉刷新
    public boolean isSearch = false;

    /**
     * Grid sizing in dp for calculateSize: cell width, row height and the spacing on each side of
     * a cell.
     */
    private static final int GRID_ITEM_WIDTH = 175 - 10;
    private static final int GRID_ITEM_HEIGHT = 50;
    private static final int GRID_ITEM_SPACING = 5;

    /**
     * Rows and columns that fit the screen, computed once in calculateSize. numberWidth is also
     * the grid span count.
     */
    private int numberHeight;
    private int numberWidth;

    private String mSearch;
    /**
     * Layout actually applied by changeLayoutStyle. The search-mode layout event toggles from this
     * value, not from showAsListStyle.
     */
    private boolean isShowAsList;

    /**
     * Pixel width handed to the adapter for each grid cell.
     */
    private int gridImageWidth;
    private EventBus bus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Registering here lets both @Subscribe handlers receive events for the fragment's whole
        // lifetime, until the unregister in onDestroy.
        super.onCreate(savedInstanceState);
        jwDataHelper = JWDataHelper.shareDataHelper();
        bus = EventBus.getDefault();
        bus.register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.frag_file, null);   //主视图

        mSwipeLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setOnRefreshListener(mRefreshListener);
        // Keeps the refresh spinner from the top edge down to 24dp.
        mSwipeLayout.setProgressViewOffset(false, 0,
                XUtil.dip2px(getActivity(), 24));
        // Applies a value that setSwipeRefreshEnable may have stored before this layout existed.
        mSwipeLayout.setEnabled(mSwipeRefreshEnable);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
        mRecyclerView.addOnScrollListener(onScrollListener);

        mNoDataLayout = mView.findViewById(R.id.layout_no_data);
        mNoDataTextView = (TextView) mView.findViewById(R.id.tv_no_data);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext has to be set before calculateSize, which reads display metrics through it. The
        // adapter in turn needs the gridImageWidth from that call.
        mContext = getActivity();
        calculateSize();
        mRecyclerAdapter = new SectionedFileRecyclerAdapter(mContext);
        mRecyclerAdapter.isSearch = isSearch;
        mRecyclerAdapter.setGridItemWidth(gridImageWidth);
        mRecyclerAdapter.setFileFolderClickListener(mFileFolderClickListener);
        // Only attaches the layout manager and adapter; no data request is made here.
        changeLayoutStyle(showAsListStyle); //设置默认的布局样式
    }


    /**
     * 设置 文件点击事件的监听器.
     * @param ffListener
     */
    public void setFileFolderClickListener(
            SectionedFileRecyclerAdapter.FileFolderClickListener ffListener) {
        // Replaces the internal listener field. onActivityCreated hands the current field value to
        // the adapter, so only a call made before then takes effect, and it replaces the
        // recycle-bin routing in the default listener.
        mFileFolderClickListener = ffListener;
    }

    /**
     * May run before or after onCreateView. The flag is applied at once if the layout exists;
     * otherwise onCreateView applies it.
     */
    public void setSwipeRefreshEnable(boolean enable) {
        if(this.mSwipeRefreshEnable != enable) {
            this.mSwipeRefreshEnable = enable;
            if(mSwipeLayout != null)
                mSwipeLayout.setEnabled(mSwipeRefreshEnable);
        }
    }

    /**
     * Sizes the grid from the screen in pixels. Example, assuming dip2px gives 150 for a row, 30
     * for the double spacing and 525 for a cell plus spacing, with a 1080×1920 screen:
     * numberHeight = 1920/150 = 12, numberWidth = (1080-30)/525 = 2, pagesize = 24. If dip2px
     * gives 60 for 20dp, gridImageWidth = (1080-60)/2 = 510.
     */
    private void calculateSize(){
        //动态计算显示 gridView 的行数和列数
        DisplayMetrics metric = mContext.getResources().getDisplayMetrics();
        int screenwidth = metric.widthPixels;
        int screenheight = metric.heightPixels;
        numberHeight = screenheight / DeviceUtil.dip2px(mContext, GRID_ITEM_HEIGHT);
        numberWidth = (screenwidth - DeviceUtil.dip2px(mContext, GRID_ITEM_SPACING * 2)) / DeviceUtil.dip2px(mContext, GRID_ITEM_WIDTH + GRID_ITEM_SPACING * 2);
        // Raises a one-column result to two; gridImageWidth below then divides the width between
        // the two cells.
        if( numberWidth == 1 ) {
            numberWidth = 2;        //保证最少两列.
        }
        pagesize =  numberHeight * numberWidth;
        gridImageWidth = (screenwidth - DeviceUtil.dip2px(mContext, 20)) / numberWidth;
    }

    /**
     * Host callbacks: onFolderChanged after a navigation reload starts, and begin and finish
     * around each page request, including a failed one.
     */
    public interface FileEventListener {
        public void onFolderChanged(int fileroot, JMAttachment newFolder);

        /**
         * 当文件列表 准备刷新数据时,被调用.
         */
        public void onLoadDataBegin();

        /**
         * 当文件列表 数据加载结束后调用.
         */
        public void onLoadDataFinish();
    }

    public void setFileEventListener(FileEventListener listener) {
        mFileEventListener = listener;
    }

    /**
     * Read only for root type 7, where they become the app_id and folder_id parameters of the
     * group files URL.
     */
    public void setGroupInfo(String groupId, String folderId) {
        mGroupId = groupId;
        mGroupFolderId = folderId;
    }

    public JMAttachment getCurrentFolder(){
        return mCurrentFolder;
    }

    /**
     * Sets the folder without pushing history or reloading; the next reloadAllData requests this
     * folder.
     */
    public void setCurrentFolder(JMAttachment folder) {
        mCurrentFolder = folder;
    }

    public void setSectionedMethod(int sectionedMethod) {
        mSectionedMethod = sectionedMethod;
    }

    /**
     * Switching roots returns to that root's top level, empties the history and drops loaded data;
     * nothing is requested until a reload.
     */
    public void setFileRootType(int fileRoot) {
        mFileRootType = fileRoot;
        mCurrentFolder = null;
        mFolderHistoryStack.clear();
        clearAllData();
    }

    /**
     * Used by root type 9, whose URL carries it encoded as the s parameter. It is also copied into
     * the adapter if the adapter already exists.
     */
    public void setSearch(String search) {
        mSearch = search;
        if(mRecyclerAdapter != null) {
            mRecyclerAdapter.mSearch = mSearch;
        }
    }

    /**
     * Shows the empty-search placeholder when isData is false and hides it otherwise. It reads
     * mView, so it only works after onCreateView.
     */
    public void notSearchData(boolean isData) {
        if(isData) {
            mView.findViewById(R.id.default_search_layout).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.default_search_layout).setVisibility(View.VISIBLE);
            ((TextView)mView.findViewById(R.id.tv_not_search_data)).setText(R.string.app_search_null_file);
        }
    }

    /**
     * Clearing mEndOfList is what lets the next loadPageData send a request, starting again from
     * page 0.
     */
    private void clearAllData(){
        mEndOfList = false;
        mCurrentPage = 0;
        mAttachmentDatas.clear();
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.clearData();
        }
    }

    public void setLayoutListStyle(boolean showAsList) {
        // Only a real change starts the fade. The layout manager is swapped when the fade-out
        // ends, and the list then fades back in.
        if(showAsListStyle != showAsList) {
            showAsListStyle = showAsList;
            //animation
            Runnable animEndTask = new Runnable() {
                @Override
                public void run() {
                    changeLayoutStyle(showAsListStyle);
                    UIHelper.animationFadeIn(getContext(), mRecyclerView,null);
                }
            };
            UIHelper.animationFadeOut(getContext(), mRecyclerView,animEndTask);
        }
    }

    private void changeLayoutStyle(boolean showAsList) {

        // In search mode the new style is posted on the bus, so listeners can match their section
        // icon to the layout.
        if (isSearch) {
            ChangeFileSectionIconEvent event = new ChangeFileSectionIconEvent();
            event.isList = showAsList;
            bus.post(event);
        }


        isShowAsList = showAsList;
        if (showAsList) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setHasFixedSize(true);
        } else {
            // The span count follows numberWidth, which also feeds pagesize and
            // gridImageWidth.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberWidth);
            //设置不同风格下, 获取section的占位大小.
            SectionedRecyclerViewAdapter_jw.SectionedSpanSizeLookup lookup = new
                        SectionedRecyclerViewAdapter_jw.SectionedSpanSizeLookup(mRecyclerAdapter, layoutManager);
            layoutManager.setSpanSizeLookup(lookup);

            mRecyclerView.setLayoutManager(layoutManager);
        }

        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerAdapter.setLayoutStyle(showAsList);

        // List padding depends on whether sections exist at the moment of the switch. Later data
        // loads do not recompute it.
        if(showAsList) {
            //列表状态下的边距
            if(mRecyclerAdapter.getSectionCount() == 0) {
                mView.setPadding(0,DeviceUtil.dip2px(mContext, 10),0,0);
            } else {
                mView.setPadding(0,0,0,0);
            }
        } else {
            //网格状态下的边距
            int leftPadding = DeviceUtil.dip2px(mContext, GRID_ITEM_SPACING);
            int topPadding = DeviceUtil.dip2px(mContext, 10);
            mView.setPadding(leftPadding,topPadding,leftPadding,0);
        }
    }


    public int getAttachmentCount() {
        return mAttachmentDatas.size();
    }

    /**
     * Appends without removing duplicates and regroups the full list, so the adapter gets every
     * loaded item, not just the new page.
     */
    public void addAttachmentData(List<JMAttachment> jmAttachments) {
        mAttachmentDatas.addAll(jmAttachments);
        notifyDataChanged();
    }



    /**
     * 通过设置当前页码为0,再从后台加载第一页的数据.
     */
    public void reloadAllData(){
        // Clearing first is required: loadPageData refuses to request anything while mEndOfList is
        // still set.
        clearAllData();
        loadPageData();
    }

    /**
     * 加载列表中的下一页文件数据.
     */
    public void loadNextPage() {
        // Advances only if the last response was a full page and the page number differs from the
        // count of pages held. Example with pagesize 24: holding 48 items after pages 0 and 1, 1
        // != 2, so page 2 loads. While page 1 is still in flight, 24 items give a count of 1,
        // which equals mCurrentPage 1, so a duplicate request is blocked.
        if(!mEndOfList && mCurrentPage != hasPageCount()) {
            mCurrentPage ++;
            loadPageData();
        }
    }

    /**
     * Ceiling of held items over pagesize: 25 items with pagesize 24 gives 2, and an empty list
     * gives 0.
     */
    private int hasPageCount() {
        int hasCount = mAttachmentDatas.size();
        int hasPage = hasCount / pagesize;
        if ( (hasCount % pagesize) > 0) {
            hasPage++;
        }
        return hasPage;
    }

    public void uploadFileToCurrentFolder() {
        uploadToFolder(mCurrentFolder);
    }

    public void createFolderInCurrentFolder() {
        createFolder(mCurrentFolder);
    }

    public int getFileRootType(){
        return mFileRootType;
    }

    /**
     * 对数据按照指定的规则进行分组,然后刷新Adapter.
     */
    private void notifyDataChanged() {
        if(mContext==null) return;
        // Each branch builds fresh section lists from all of mAttachmentDatas and replaces the
        // adapter's data.
        if(mSectionedMethod == SECTIONED_METHOD_ONE) {
            List<FileSection> fileSections = new ArrayList<FileSection>();
            fileSections.add(new FileSection("",mAttachmentDatas));
            mRecyclerAdapter.setData(fileSections);
        }else if(mSectionedMethod == SECTIONED_METHOD_WHETHER_DIR) {
            setFileDataWhetherDir(mAttachmentDatas);
        }else if(mSectionedMethod == SECTIONED_METHOD_DATE) {
            // Date grouping sorts mAttachmentDatas itself in place. Preview neighbours in
            // previewFile therefore follow that sorted order.
            setFileDataByDate(mAttachmentDatas);
        }

    }

    public void removeAttachment(JMAttachment attach) {
        // Removes by equals from the master list and from the adapter. Without the first step, the
        // next regroup would bring the item back.
        mAttachmentDatas.remove(attach);
        mRecyclerAdapter.removeAttachment(attach);
    }

    /**
     * Returns false at a root, so the caller can handle back itself. Inside a folder it pops the
     * previous folder. With an empty stack it returns to the root for types 1–5 and 7, while other
     * types stay put and return false. The reload runs only after the fade-out, so callers see
     * true before the data changes.
     */
    public boolean doBackHistory(){
        boolean canLoad = false;
        if(mCurrentFolder == null) {
            return canLoad;
        }

        if( !mFolderHistoryStack.isEmpty()) {
            mCurrentFolder = mFolderHistoryStack.pop();
            canLoad = true;
        } else {
            //return file root data
            if(mFileRootType == 1
                    || mFileRootType == 2
                    || mFileRootType == 3
                    || mFileRootType == 4
                    || mFileRootType == 5
                    || mFileRootType == 7) {
                mCurrentFolder = null;
                canLoad = true;
            }
        }

        if(canLoad){
            //animation
            Runnable animEndTask = new Runnable() {
                @Override
                public void run() {
                    reloadAllData();
                    if( mFileEventListener != null ){
                        mFileEventListener.onFolderChanged(mFileRootType,mCurrentFolder);
                    }
                    UIHelper.animationFadeIn(getActivity(), mRecyclerView,null);
                }
            };
            UIHelper.animationFadeOut(getActivity(), mRecyclerView,animEndTask);
        }

        return canLoad;
    }

    private void setFileDataWhetherDir(List<JMAttachment> jmAttachments) {

        // Skips regrouping once detached, because getResources below needs the fragment to have a
        // host.
        if(this.isDetached())  return;

        List<FileSection> fileSections = new ArrayList<FileSection>();

        List<JMAttachment> folders = new ArrayList<JMAttachment>();
        List<JMAttachment> files = new ArrayList<JMAttachment>();

        for (JMAttachment attachment : jmAttachments) {
            // Type 4 is treated as a folder here, and also in the preview filter and the restore
            // call. Folders go first, and an empty group gets no section.
            if(attachment.getFile_type_enum() == 4) {
                folders.add(attachment);
            } else {
                files.add(attachment);
            }
        }
        if(folders.size() > 0 ){
            fileSections.add(new FileSection(getResources().getString(R.string.file_forder),folders));
        }
        if(files.size() > 0){
            fileSections.add(new FileSection(getResources().getString(R.string.file_file),files));
        }

        mRecyclerAdapter.setData(fileSections);
    }

    private void setFileDataByDate(List<JMAttachment> jmAttachments) {
        List<FileSection> fileSections = new ArrayList<FileSection>();

        Collections.sort(jmAttachments, new Comparator<JMAttachment>() {
            @Override
            public int compare(JMAttachment lhs, JMAttachment rhs) {
                // Newest first by created_at.
                return (int) (rhs.getCreated_at() - lhs.getCreated_at());
            }
        });
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        String dateStr = null;
        List<JMAttachment> attas = null;
        for (JMAttachment attach : jmAttachments) {
            //get date;
            String date = helper.toTimeAgo(attach.getCreated_at(), "yyyy/MM/dd", true);
            // A new section starts whenever the label differs from the previous item's. Equal
            // labels are only merged while adjacent, which the time sort above arranges.
            if( !date.equals(dateStr)) {
                dateStr = date;
                attas = new ArrayList<JMAttachment>();
                attas.add(attach);
                fileSections.add(new FileSection(date,attas));
            } else {
                attas.add(attach);
            }
        }
        // Sections are then ordered by title, descending and case-insensitive. For two labels in
        // the yyyy/MM/dd form, the later day sorts above the earlier one.
        Collections.sort(fileSections, new Comparator<FileSection>() {
            @Override
            public int compare(FileSection lhs, FileSection rhs) {
                return rhs.title.compareToIgnoreCase(lhs.title);
            }
        });
        mRecyclerAdapter.setData(fileSections);
    }



    /**
     * Builds the URL for the current folder or root, appends pagesize and the zero-based pageno,
     * starts the request and shows the spinner. The listener appends the results and stops the
     * spinner.
     */
    private void loadPageData() {
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                // A response may arrive after the fragment has left its host; in that case nothing
                // is touched.
                if (isAdded() && !isDetached()) {
                    addNewData(data);
                    mSwipeLayout.setRefreshing(false);
                    if (mFileEventListener != null) {
                        mFileEventListener.onLoadDataFinish();
                    }
                } else {
                    Lg.w("FileFragment/onSuccessJson/data returned but the fragment is not atached ! do nothing..");
                }
            }

            @Override
            public void onFail() {
                Lg.w("load as list failed!");
                // Resets the page number to the pages actually held. Example with pagesize 24:
                // holding 24 items and failing on page 1 sets it to 1, which equals hasPageCount,
                // so loadNextPage waits until a reload resets paging.
                mCurrentPage = hasPageCount();
                mSwipeLayout.setRefreshing(false);
                if (mFileEventListener != null) {
                    mFileEventListener.onLoadDataFinish();
                }

                if(isSearch) {
                    FileFragment.this.notSearchData(false);
                }
            }
        };

        String mAppURL = getFileUrlPath();
        if (mEndOfList) {//该页已经是最后一页数据
            Toast.makeText(mContext, R.string.no_more_data, Toast.LENGTH_LONG).show();
        } else {
            String url = jwDataHelper.urlAppendingParam(mAppURL, "pagesize", "" + pagesize);
            url = jwDataHelper.urlAppendingParam(url, "pageno", mCurrentPage+"");
            // Hides the empty-search placeholder while a search request is pending.
            if(isSearch)
            FileFragment.this.notSearchData(true);
            jwDataHelper.getJWData(getActivity(), url, listener);
            mSwipeLayout.setRefreshing(true);
            if (mFileEventListener != null) {
                mFileEventListener.onLoadDataBegin();
            }
        }
    }

    public void updateNoDataView() {
        if(getAttachmentCount() > 0){
            mNoDataLayout.setVisibility(View.GONE);
        } else {
            mNoDataLayout.setVisibility(View.VISIBLE);
            // Picks the empty message: type 8 (the recycle bin) first, then whether the current
            // folder or root belongs to the user.
            if(mFileRootType == 8) {
                mNoDataTextView.setText(R.string.file_default_msg3);
            } else if( isCurrentFolderMine()) {
                mNoDataTextView.setText(R.string.file_default_msg2);
            } else {
                mNoDataTextView.setText(R.string.file_default_msg1);
            }
        }
    }

    // 添加新数据
    private void addNewData(Hashtable<String, Object> data) {

        // The result table is read by key: JMAttachments holds the page's items, and JMStatus
        // holds the search totals.
        List<JMAttachment> fileList = (List<JMAttachment>) data.get("JMAttachments");
        // A missing or short page marks the end, and exactly pagesize items reopen paging. Example
        // with pagesize 24: 24 items keep load-more active, while 10 items or none stop it.
        if (null == fileList || fileList.size() < pagesize) {
            mEndOfList = true;
        }
        if (fileList != null && fileList.size() > 0) {
            if(fileList.size() == pagesize)
                mEndOfList = false;
            addAttachmentData(fileList);
        }

        // In search mode the total count from the server decides whether the no-results
        // placeholder shows.
        if(isSearch){
            JMStatus status = (JMStatus)data.get("JMStatus");
            mRecyclerAdapter.total_num = status.total_num;
            if (status.total_num == 0) {
                FileFragment.this.notSearchData(false);
            }else{
                FileFragment.this.notSearchData(true);
            }
        }
        updateNoDataView();
    }



    /**
     * Inside a folder, compares the folder owner's id with the signed-in user's id. At a root only
     * type 1 counts as the user's own.
     */
    public boolean isCurrentFolderMine() {
        boolean isMine = false;
        if( mCurrentFolder != null) {
            isMine = mCurrentFolder.user.id.equals(jwDataHelper.getUser().id);
        } else {
            if( mFileRootType == 1 ) {
                isMine = true;
            }
        }
        return isMine;
    }

    /**
     * Returns the folder name inside a folder, otherwise a root label. Root types with no case
     * here return null.
     */
    public String getCurrentLocation() {
        String location = null;
        if(mCurrentFolder != null){
            location = mCurrentFolder.name;
        } else {
            switch (mFileRootType) {
                case 1:
                    location = getResources().getString(R.string.file_myfile);
                    break;
                case 2:
                    location = getResources().getString(R.string.file_sharefile);
                    break;
                case 3:
                    location = getResources().getString(R.string.file_publicfile);
                    break;
                case 4:
                    location = getResources().getString(R.string.file_allfile);
                    break;
                case 5:
                    location = getResources().getString(R.string.mail_joymail_files);
                    break;
            }
        }
        return  location;
    }

    /**
     * Inside any folder, the folder-files endpoint with that folder's id is used whatever the root
     * type. Otherwise the root type picks the endpoint, and an unlisted type returns null.
     */
    private String getFileUrlPath() {
        String fileUrl = null;
        if( mCurrentFolder != null ) {
            fileUrl = "/api2/files/folderfiles?folder_id=" + mCurrentFolder.id;
        } else {
            switch (mFileRootType) {
                case 1:
                    fileUrl = "/api2/files/issuefiles?";
                    break;
                case 2:
                    fileUrl = "/api2/files/sharefiles?";
                    break;
                case 3:
                    fileUrl = "/api2/files/pubfiles?";
                    break;
                case 4:
                    fileUrl = "/api2/files/allfiles?";
                    break;
                case 5:
                    fileUrl = "/api2/files/joymailfiles?";
                    break;
                case 6:
                    fileUrl = "/api2/files/folderfiles?";
                    break;
                case 7:
                    fileUrl = "/api2/files/groupfiles?";
                    // Group roots carry the group id and folder id; a null folder id is sent as an
                    // empty value.
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "app_id", mGroupId);
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "app_type", "jw_app_group");
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "category", "group");
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "folder_id", mGroupFolderId !=null ? mGroupFolderId : "");
                    break;
                case 8:
                    fileUrl = "/api2/files/deletedfiles?";
                    break;
                case 9:
                    fileUrl = "/api2/files/searchfiles?";
                    String search = mSearch;
                        // If encoding throws, the search text is sent unencoded.
                        try{
                            search = URLEncoder.encode(search, "UTF-8");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "s", search);
                    break;

                case 10:
                    fileUrl = "/api2/files/getrecommendfiles?";
                    break;
            }
        }
        return fileUrl;
    }


    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reloadAllData();
        }
    };

    //滚动事件检测器, 滚动到底部时加载下一页
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The cast works in both layouts because GridLayoutManager extends
            // LinearLayoutManager. Load-more fires on any scroll-state change while the last
            // adapter position is visible. For example, 25 rows including headers with position 24
            // visible calls loadNextPage.
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int position = manager.findLastVisibleItemPosition();
            int count = mRecyclerAdapter.getItemCount();
            if( count == (position+1)) {
                loadNextPage();
            }
        }
    };

    // 点击事件监听
    private SectionedFileRecyclerAdapter.FileFolderClickListener mFileFolderClickListener =
        new SectionedFileRecyclerAdapter.FileFolderClickListener() {
        @Override
        public void onClickFolder(View view, JMAttachment folder) {
            // In the recycle bin (type 8), taps and long presses on folders open the
            // restore/delete dialog instead of navigating. Plain file taps still preview.
            if( mFileRootType == 8 ) {
                //回收站文件单独处理.
                clickRecycleBinFile(view, folder);
            } else {
                clickFolder(view, folder);
            }
        }

        @Override
        public void onLongClickFolder(View view, JMAttachment folder) {
            if( mFileRootType == 8 ) {
                //回收站文件单独处理.
                clickRecycleBinFile(view, folder);
            } else {
                longClickFolder(view, folder);
            }
        }

        @Override
        public void onClickFile(View view, JMAttachment file) {
            previewFile(view, file);
        }

        @Override
        public void onLongClickFile(View view, JMAttachment file) {
            if( mFileRootType == 8 ) {
                //回收站文件单独处理.
                clickRecycleBinFile(view, file);
            } else {
                longClickFile(view, file);
            }
        }
    };

    private void clickFolder(View view,final JMAttachment folder) {
        // Pushes the folder being left, never the root, so doBackHistory pops back through the
        // folders and then returns to root once the stack is empty. mCurrentFolder changes at
        // once, but the data reloads only after the fade-out.
        if(mCurrentFolder != null ) {
            mFolderHistoryStack.push(mCurrentFolder);  //保存历史浏览记录
        }
        mCurrentFolder = folder;
        //animation
        Runnable animEndTask = new Runnable() {
            @Override
            public void run() {
                reloadAllData();
                if( mFileEventListener != null ){
                    mFileEventListener.onFolderChanged(mFileRootType,mCurrentFolder);
                }
                UIHelper.animationFadeIn(getActivity(), mRecyclerView,null);
            }
        };
        UIHelper.animationFadeOut(getActivity(), mRecyclerView,animEndTask);
    }

    //长操作
    private void longClickFolder(View view, final JMAttachment folder) {
        // Owners see five actions. Others see detail, upload and create, or only detail when the
        // folder is locked.
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);

        String[] items = new String[5];
        items[0] = getResources().getString(R.string.file_folder_detail);
        items[1] = getResources().getString(R.string.file_delete);
        if(folder.lock_flag == 1)
            items[2] = getResources().getString(R.string.file_onlock);
        else
            items[2] = getResources().getString(R.string.file_lock);
        items[3] = getResources().getString(R.string.file_upload);
        items[4] = getResources().getString(R.string.file_created);
        String[] nitems;
        // A folder with no user counts as not owned.
        if (folder.user != null && folder.user.id.equals(jwDataHelper.getUser().id)) {
            nitems = items;
        } else {
            nitems = new String[]{items[0], items[3], items[4]};
        }

        //目录被锁时
        if(folder != null && folder.user != null && !folder.user.id.equals(jwDataHelper.getUser().id)) {
            if(folder.lock_flag == 1)
                nitems = new String[]{items[0]};
        }

        builder.setItems(nitems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int targetActionIndex = which;
                // Maps the tapped row back to the five-action index. For non-owners, rows 1 and 2
                // become 3 and 4. A locked non-owned folder only has row 0, so no shift happens.
                if(folder.user == null || ! folder.user.id.equals(jwDataHelper.getUser().id)){       //判定是否为文件夹创建者.
                    //不是自己创建的话, 不支持删除和锁定事件. 其他事件项向下位移两位.
                    if(which > 0) {
                        targetActionIndex = which + 2; //1->3
                    }
                }
                switch (targetActionIndex){
                    case 0:         //文件夹detail
                        toFileDetail(folder);
                        break;
                    case 1:         //删除文件夹
                        removeFolder(folder);
                        break;
                    case 2:         //锁定文件夹
                        lockFolder(folder);
                        break;
                    case 3:         //上传到文件夹
                        uploadToFolder(folder);
                        break;
                    case 4:         //新建文件夹
                        createFolder(folder);
                        break;
                }
            }
        });
        builder.show();
    }

    public void previewFile(View view, JMAttachment file) {
        // Type 3 opens the video player, and type 2 plays the mp3, using the row's image view as
        // the player's view. Every other type opens the photo browser.
        if( file.getFile_type_enum() == 3) {
            //是视频文件, 播放
            String url = jwDataHelper.getFullUrl(file.url);
            Intent intent = new Intent(mContext, PlayVideoActivity.class);
            intent.putExtra("VideoUrl", url);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        } else if(file.getFile_type_enum() == 2) {
            //是音频文件,播放
            String path = jwDataHelper.getFullUrl(file.mp3);
            ImageView mp3Back = (ImageView) view.findViewById(R.id.image);
            PlayAudio.playAudio.play(path, file.id, mp3Back);
        }
        else {       //是图片文件, 预览之
            Intent intent = new Intent(mContext, PhotoBrowserActivity.class);
            ArrayList<JMAttachment> fileList = new ArrayList<>();
            int index = 0;
            // In the recycle bin only the tapped file is passed, with operations turned off in the
            // browser.
            if(mFileRootType == 8) {
                fileList.add(file);
                intent.putExtra("preview_no_operation",true);
            } else {
                //只取当前文件前后各10项用于预览
                int x = mAttachmentDatas.indexOf(file);
                int s = x-10;
                if( s<0) s=0;
                int n = x+10;
                if(n > mAttachmentDatas.size()) n=mAttachmentDatas.size();
                for(int i=s; i<n; i++) {
                    JMAttachment file2 = mAttachmentDatas.get(i);
                    if (file2.getFile_type_enum() != 4) {
                        fileList.add(file2);
                        if (file.id.equals(file2.id)) {
                            index = fileList.size() - 1;
                        }
                    }
                }
            }

            intent.putExtra("AttachmentList",fileList);
            intent.putExtra("ImagePosition",index);
            mContext.startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    // 回收站文件,点击事件.
    private void clickRecycleBinFile(View view, final JMAttachment file){
        // Row 0 restores and row 1 deletes permanently; the order of this array decides which
        // action each row runs.
        final String[] items = new String[]{
                getString(R.string.file_restore),
                getString(R.string.file_permanent_delete)};
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if( which == 0 ) {      //还原文件/文件夹
                    restoreFileFromRecycleBin(file);
                } else if (which == 1 ) {   //永久删除文件/文件夹
                    premanentDeleteFileFromRecycleBin(file);
                }
            }
        });
        builder.show();
    }

    /**
     * Runs only on the recycle-bin root with items loaded. On success, local data is cleared only
     * if the root is still 8 when the reply arrives.
     */
    public void cleanRecycleBin() {
        if(mAttachmentDatas.size() == 0) {
            return;     //空数据, 不用清空
        }
        if(mFileRootType != 8) {
            //只支持回收站页面的清空.
            return;
        }

        FileOperateTool.reqClearRecycleBin(mContext, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(mContext, R.string.file_bin_clear_success, Toast.LENGTH_SHORT).show();
                if(mFileRootType == 8){
                    //还在回收站页面, 则进行数据的清空
                    clearAllData();
                }

            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mContext, R.string.file_bin_clear_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Actions are kept as string ids, so a tapped row maps back through itemIds whatever was
     * removed. Delete needs ownership, download needs allow_download and file_type jw_n_image, and
     * share needs allow_share.
     */
    private void longClickFile(View view,final JMAttachment file) {
        boolean isShowDelete;
        final JMUser user = jwDataHelper.getUser();
        if (file.user != null && file.user.id.equals(user.id))
            isShowDelete = true;
        else
            isShowDelete = false;

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
        final ArrayList<Integer> itemIds = new ArrayList<>();
        itemIds.add(R.string.file_detail);
        itemIds.add(R.string.file_delete);
        itemIds.add(R.string.file_donload);
        itemIds.add(R.string.file_share);

        if (file.allow_download == 0 || !"jw_n_image".equals(file.file_type)) {
            // new Integer makes this remove(Object) rather than remove(int index), which would
            // drop the item at that position.
            itemIds.remove(new Integer(R.string.file_donload));
        }
        if (!isShowDelete) {
            itemIds.remove(new Integer(R.string.file_delete));
        }

        if (file.allow_share == 0) {
            itemIds.remove(new Integer(R.string.file_share));
        }

        String[] items = new String[itemIds.size()];
        for (int i=0; i<itemIds.size(); i++) {
            items[i] = getResources().getString(itemIds.get(i));
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int id = itemIds.get(which);

                switch (id) {
                    case R.string.file_delete:
                        removeFile(file);
                        break;
                    case R.string.file_detail:
                        toFileDetail(file);
                        break;
                    case R.string.file_donload:
                        FileReq.fileLogDownload(getActivity(), file.id);
                        downloadFile(file);
                        break;
                    case R.string.file_share:
                        Intent intent = new Intent(mContext, SnsForwardActivity.class);
                        intent.putExtra("JMAttachment",file);
                        startActivity(intent);
                        break;
                }
            }
        });

        builder.show();
    }

    // 从回收站还原
    public void restoreFileFromRecycleBin(final JMAttachment attachment) {
        // Files and folders use the same call with an isFolder flag. On success the item leaves
        // the bin list.
        boolean isFolder = attachment.getFile_type_enum() == 4;
        FileReq.restoreFile(getContext(), isFolder, attachment.id, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(mContext, R.string.file_restore_success, Toast.LENGTH_SHORT).show();
                removeAttachment(attachment);
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mContext, R.string.file_restore_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 永久删除文件
    public void premanentDeleteFileFromRecycleBin(final JMAttachment attachment) {
        RequestCallback<BaseWrap> callback= new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(mContext, R.string.file_permanent_delete_success, Toast.LENGTH_SHORT).show();
                removeAttachment(attachment);
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mContext, R.string.file_permanent_delete_fail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }
        };

        // The true flag selects permanent deletion, unlike the false used by removeFolder and
        // removeFile.
        FileOperateTool.reqDeleteAttachment(mContext, attachment, true, callback);
    }

    public void toFileDetail(JMAttachment attachment) {
        Intent intent = new Intent(mContext, FileDetailActivity.class);
        intent.putExtra("current_file", attachment);
        // The location is taken at call time, so it names the folder or root currently shown.
        intent.putExtra("current_file_location", getCurrentLocation());
        mContext.startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    public void removeFolder(final JMAttachment file) {
        RequestCallback<BaseWrap> callback= new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(mContext, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                //删除的是当前文件夹时, 返回上一级
                if( mCurrentFolder != null && mCurrentFolder.id.equals(file.id)){
                    doBackHistory();
                }else{
                    removeAttachment(file);
                }


            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mContext, R.string.delete_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }
        };

        FileOperateTool.reqDeleteAttachment(mContext, file, false, callback);
    }

    public void removeFile(final JMAttachment file) {
        RequestCallback<BaseWrap> callback= new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                Toast.makeText(mContext, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                removeAttachment(file);
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mContext, R.string.delete_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }
        };

        FileOperateTool.reqDeleteAttachment(mContext, file, false, callback);
    }

    private void lockFolder(final JMAttachment attachment) {
        // Toggles the lock: a lock_flag of 1 requests unlock, and anything else requests lock. The
        // local flag changes only after success, so the next long-press menu shows the new state.
        final boolean lockAction = (attachment.lock_flag == 1)? false : true;
        FileReq.modifyFolderLock(getActivity(), attachment.id, lockAction, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                attachment.lock_flag = lockAction? 1 : 0;
                if(lockAction) {
                    Toast.makeText(mContext.getApplicationContext(),R.string.file_locked,Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext.getApplicationContext(),R.string.file_unlocked,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(mContext.getApplicationContext(),"Error",Toast.LENGTH_SHORT).show();
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }
        });

    }
    private void uploadToFolder(final JMAttachment folder) {
        // A null folder means the top level of the current root type.
        UploadFileNormalActivity.open(getActivity(),REQ_CODE_UPLOAD_FILE,mFileRootType,folder,null);
    }

    private void createFolder(JMAttachment folder) {
        Intent intent = new Intent(mContext, CreateFolderActivity.class);
        // The current folder may be null at a root, with the root type passed alongside it.
        intent.putExtra("show_type", 1);
        intent.putExtra("current_folder_attachment", folder);
        intent.putExtra("create_folder_root", mFileRootType);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Picks the source URL by type: 0 uses the preview url, 2 the mp3, 1 the download link and 3
     * the url. Other types, folder included, start nothing.
     */
    public void downloadFile(JMAttachment attachment) {
        int fileType = attachment.getFile_type_enum();
        if(fileType == 0) {
            jwDataHelper.getDocument(attachment.preview.url, attachment);
        } else if(fileType == 2) {
            jwDataHelper.getDocument(attachment.mp3, attachment);
        } else if(fileType == 1) {
            jwDataHelper.getDocument(attachment.download, attachment);
        } else if(fileType == 3) {
            jwDataHelper.getDocument(attachment.url, attachment);
        }
    }



    /**
     * 监听布局切换事件, 搜索状态下在列表和网格布局之间切换.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onUserEvent(ChangeFileLayoutManagerEvent event){
        // Toggles from the applied layout, not from showAsListStyle, so repeated events alternate
        // between list and grid.
        if (isSearch)
            changeLayoutStyle(!isShowAsList);
    }

    /**
     * 监听刷新事件, 重新加载数据.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onUserEvent(FileFragmentRefreshEvent event){
        // Restarts from page zero for the current folder or root.
        reloadAllData();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared audio player that previewFile may have started, releases the adapter,
        // and drops the bus registration made in onCreate.
        PlayAudio.playAudio.onDestroy();
        mRecyclerAdapter.onDestroy();
        bus.unregister(this);
    }
}
