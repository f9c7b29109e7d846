/*
 * Shows a picker of cloud files, lets the user tick any number of them and returns the ticked ones
 * to the caller. A source chosen from the title popup, or a tapped folder, sets mAppURL.
 * loadNextPage then fetches that listing a page at a time, from the data helper's cache or the
 * network. udpateAdapter merges each page into the adapter's list, and addSections builds the
 * folder and file headers that the sectioned adapter wraps around FileAdapter. Entered folders are
 * kept on three parallel stacks that the toolbar home button and the back key pop together. Ticked
 * files live in selectFileList, matched by id, and the finish button returns them with RESULT_OK.
 */
package com.synetix.joywok.file;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.thirdpart.SimpleSectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * 选择文件
 */
public class SelectCloudFileActivity extends BaseActionBarActivity {
    /**
     * Extra key under which setResult returns the ticked attachments as an ArrayList.
     */
    public static final String SELECT_FILES = "SelectFiles";
    /**
     * Boolean extra read in onCreate; when true the finish button is relabelled with the OK
     * string.
     */
    public static final String DONE = "Done";
    public static final int SELECT_FILE_PREVIEW = 10;
    /**
     * Shows the sectioned adapter, not FileAdapter directly, so its positions include header rows.
     */
    RecyclerView mFileList;
    FileAdapter mFileAdapter;
    ListView lv_list;

    private ArrayList<JMAttachment> fileList = new ArrayList<JMAttachment>();
    final int GRID_TYPE_DIR = 1;
    final int GRID_TYPE_FILE = 0;
    final int LIST_TYPE_FILE = 2;

    /**
     * False means grid layout and true means list layout; switchListType flips it, and
     * getItemViewType and addSections both read it.
     */
    boolean mListType = false;
    PopupWindow popupWindow;
    private TextView myFile;
    private TextView shareFile;
    private TextView publicFile;
    private TextView allFile;
    private TextView preview;
    private TextView blue;
    private TextView finish;

    /**
     * True when the last response held fewer than pagesize items. Starting as true makes the very
     * first load ask without a pageno parameter, and the scroll listener only asks for more while
     * it is false.
     */
    boolean mEndOfList = true;

    private SwipeRefreshLayout mSwipeLayout;

    private View layoutDefault;
    private TextView msg;

    /**
     * Not read or written anywhere in this class; paging uses pages instead.
     */
    int mPageNumber = 0;


    private TextView mTextSpinner;
    private ImageView mSanJiao;
    private MenuItem fList;


    public int height, width;
    private int numberHeight;
    private int numberWidth;

    View layout;

    /**
     * Listing endpoint currently shown; an empty value makes loadNextPage return at once.
     */
    String mAppURL = "";
    final int PAGE_SIZE = 20;
    /**
     * Shared data helper that builds URLs, holds the response cache, fetches data and loads
     * images.
     */
    public JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Stack of the listing URLs left when entering a folder. folderName and folderList grow and
     * shrink with it, so all three must keep the same length.
     */
    private List<String> folderUrl = new ArrayList<String>();
    private List<String> folderName = new ArrayList<String>();
    private List<JMAttachment> folderList = new ArrayList<JMAttachment>();
    /**
     * Last page number requested. It is reset to 0 on refresh, raised before each next-page
     * request and lowered again when that request fails.
     */
    private int pages = 0;
    /**
     * Overwritten in onCreate with a screenful of grid cells, so each page roughly fills the
     * display.
     */
    private int pagesize = PAGE_SIZE;
    private int gridImageWidth;
    /**
     * Grid cell width, spacing and row height, in dp; onCreate converts them to pixels to size the
     * grid and the page.
     */
    private int gridItemWidth = 165;
    private int gridItemSpacing = 5;
    private int gridItemHeight = 50;
    private boolean isMyFolder = false;
    /**
     * Lets only the first loadNextPage call schedule the delayed refresh through handler.
     */
    private boolean isFirst = true;
    public boolean isDone = false;
    /**
     * Current selection, shared with PreviewFile so that ticking a file in the preview also
     * changes it here.
     */
    public ArrayList<JMAttachment> selectFileList = new ArrayList<JMAttachment>();
    PreviewFile previewFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the toolbar, bottom bar, source popup and list, sizes the grid from the screen,
        // then starts loading the default source.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_file_activity);
        mFileList = (RecyclerView) findViewById(R.id.recyclerView1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        isDone = getIntent().getBooleanExtra(DONE, false);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSanJiao = (ImageView) findViewById(R.id.iv_sanjiao);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        layoutDefault = findViewById(R.id.layout_default);
        msg = (TextView) findViewById(R.id.tv_msg);
        mFileList.setHasFixedSize(true);
        finish = (TextView) findViewById(R.id.textViewFinish);
        blue = (TextView) findViewById(R.id.textViewBlue);
        preview = (TextView) findViewById(R.id.textViewPreview);
        // Only the label changes; the finish button returns the selection either way.
        if (isDone) {
            finish.setText(R.string.button_ok);
        }
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previews only the ticked files, starting at the first. The clone lets the
                // preview move through a fixed list while it edits the live selection it is also
                // given.
                if (selectFileList.size() > 0) {
                    ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) selectFileList.clone();
                    previewFile = new PreviewFile(SelectCloudFileActivity.this, files,
                            selectFileList, 0);
                    previewFile.showView();
                }
            }
        });
        finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Without a network the selection is not returned and the activity stays open.
                if (!NetHelper.hasNetwork(SelectCloudFileActivity.this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    setResult();
                }
            }
        });
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        width = metric.widthPixels; //屏幕宽度(像素)
        height = metric.heightPixels; //屏幕高度(像素)
        // Worked example at density 3 on a 1080x1920 screen: a 50dp row is 150px, so numberHeight
        // is 1920/150 = 12. A cell plus its spacing is 175dp = 525px, so numberWidth is
        // (1080-30)/525 = 2 and pagesize is 24.
        numberHeight = height / dip2px(gridItemHeight);
        numberWidth = (width - dip2px(gridItemSpacing * 2)) / dip2px(gridItemWidth + gridItemSpacing * 2);
        pagesize = numberWidth * numberHeight;

        // With the same numbers each grid image is (1080-60)/2 = 510px square; onBindViewHolder
        // applies it to grid cells.
        gridImageWidth = (width - dip2px(20)) / numberWidth;

        mTextSpinner = (TextView) findViewById(R.id.tv_spinner);
        // The source popup offers four choices that all share clickListener; the recycle-bin entry
        // is hidden because this picker has no use for it.
        layout = View.inflate(this, R.layout.pop_file, null);
        myFile = (TextView) layout.findViewById(R.id.tv_myFile);
        shareFile = (TextView) layout.findViewById(R.id.tv_shareFile);
        publicFile = (TextView) layout.findViewById(R.id.tv_publicFile);
        allFile = (TextView) layout.findViewById(R.id.tv_allFile);
        TextView recycle_bin = (TextView) layout.findViewById(R.id.tv_recycle_bin);
        recycle_bin.setVisibility(View.GONE);
        myFile.setOnClickListener(clickListener);
        shareFile.setOnClickListener(clickListener);
        publicFile.setOnClickListener(clickListener);
        allFile.setOnClickListener(clickListener);
        popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }

        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        // The title text works as a dropdown toggle that opens the popup below the toolbar or
        // closes it.
        mTextSpinner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!popupWindow.isShowing()) {
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                } else {
                    popupWindow.dismiss();
                }
            }
        });
        // FileAdapter is given the fileList object itself, so at this point the two references
        // point to the same list.
        mFileAdapter = new FileAdapter(this, fileList);

        // Wraps FileAdapter so that header rows built from file_section can sit between folders
        // and files.
        mSectionedAdapter = new
                SimpleSectionedRecyclerViewAdapter(this, R.layout.file_section, R.id.section_text, mFileAdapter);

        mFileList.setAdapter(mSectionedAdapter);
        mFileList.setOnScrollListener(onScrollListener);
        // Must run after mSectionedAdapter is set, because the grid span lookup asks it which
        // positions are headers.
        setLayoutManager();
        // Opens on the same listing as the first popup choice.
        mAppURL = "/api2/files/issuefiles?";
        loadNextPage(false);
    }

    /**
     * Puts the live selection list into the result intent and closes the activity.
     */
    public void setResult() {
        Intent data = new Intent();
        data.putExtra(SELECT_FILES, selectFileList);
        SelectCloudFileActivity.this.setResult(Activity.RESULT_OK, data);
        SelectCloudFileActivity.this.finish();
    }

    /**
     * Receives the single message posted by the first loadNextPage call and turns it into a full
     * refresh 500ms later.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadNextPage(true);
        }
    };

    /**
     * A refresh clears the list and starts again from the first page, while a non-refresh call
     * appends the next page. A refresh shows any cached copy straight away and still fetches fresh
     * data. A non-refresh call uses the cache instead of the network when a cached copy exists.
     */
    public void loadNextPage(final boolean isRefresh) {
        if (mAppURL.equalsIgnoreCase("")) {
            return;
        }
        if (isRefresh) {
            // Clearing before the response arrives gives immediate feedback; udpateAdapter refills
            // the list later.
            mFileAdapter.mData.clear();
            mFileAdapter.notifyDataSetChanged();
        }

        if (isRefresh) {
            pages = 0;
        }
        // Each call takes a new ticket and only the success callback whose ticket still matches
        // latestTicket updates the list, so a reply from an older request that arrives after a newer
        // one started is dropped.
        final int ticket = ++latestTicket;
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                if (ticket == latestTicket) {
                    udpateAdapter(isRefresh, data);
                    mSwipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFail() {
                Log.w("", "load as list failed!");
                // A failed next page gives its number back, so the next scroll asks for it again.
                if (!isRefresh && ticket == latestTicket && pages > 0) {
                    pages--;
                }
                mSwipeLayout.setRefreshing(false);
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        };
        if (isRefresh) {
            // Reset to false so a full first page can unlock scrolling for more; udpateAdapter
            // sets the real value.
            mEndOfList = false;
            String url = helper.urlAppendingParam(mAppURL, "pagesize", "" + pagesize);
            Hashtable<String, Object> data = helper.getJWDataCache(url);
            if (data != null) {
                udpateAdapter(isRefresh, data);
            }
            mSwipeLayout.setRefreshing(true);
            helper.getJWData(this, url, listener);
        } else {
            String url;
            // A first load, or one after the last page, sends only pagesize. Otherwise pageno
            // counts up from 1 after the unnumbered first page. For example, the first scroll
            // after a refresh asks for pageno=1.
            if (mEndOfList) {
                url = helper.urlAppendingParam(mAppURL, "pagesize", "" + pagesize);
            } else {
                pages++;
                url = helper.urlAppendingParam(mAppURL, "pageno", "" + pages);
                url = helper.urlAppendingParam(url, "pagesize", "" + pagesize);
            }

            Hashtable<String, Object> data = helper.getJWDataCache(url);
            if (data == null) {
                mSwipeLayout.setRefreshing(true);
                helper.getJWData(this, url, listener);
            } else {
                udpateAdapter(isRefresh, data);
            }
            // The first call goes on to schedule a refresh, so a listing that came from the cache
            // is replaced by a fresh one.
            if (isFirst) {
                isFirst = false;
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }

    }

    /**
     * A page holding exactly pagesize items means more may follow. Example with pagesize 24: 24
     * items keep mEndOfList false, while 10 items set it to true. An empty or missing list leaves
     * mEndOfList as it was and only clears the adapter when refreshing. The empty-state view
     * appears whenever the adapter ends up with no items.
     */
    private void udpateAdapter(boolean isRefresh, Hashtable<String, Object> data) {
        // The fileList field is pointed at the response's list; the adapter keeps its own list and
        // copies the items into it.
        fileList = (ArrayList<JMAttachment>) data.get("JMAttachments");
        if (fileList != null && fileList.size() > 0) {
            if (fileList.size() == pagesize) {
                mEndOfList = false;
            } else {
                mEndOfList = true;
            }
            if (isRefresh) {
                mFileAdapter.mData.clear();
                mFileAdapter.mData.addAll(fileList);
                addSections();
                mFileAdapter.notifyDataSetChanged();
            } else {
                mFileAdapter.mData.addAll(fileList);
                addSections();
            }
        } else {
            if (isRefresh) {
                mFileAdapter.mData.clear();
                mFileAdapter.notifyDataSetChanged();
            }
        }
        if (mFileAdapter.mData.size() == 0) {
            layoutDefault.setVisibility(View.VISIBLE);
            // isMyFolder, set when a folder is entered, picks which empty-state message is shown.
            if (isMyFolder) {
                msg.setText(R.string.file_default_msg2);
            } else {
                msg.setText(R.string.file_default_msg1);
            }

        } else {
            layoutDefault.setVisibility(View.GONE);
        }


    }

    /**
     * 过滤掉他人加锁的文件夹（lock_flag=1）
     */
    public void filtrationFolder(ArrayList<JMAttachment> data) {
        // Loops over a copy so that removing entries from data during the loop does not throw
        // ConcurrentModificationException. Entries with no user are kept.
        ArrayList<JMAttachment> folders = new ArrayList<JMAttachment>();
        folders.addAll(data);
        for (JMAttachment folder : folders) {
            if (folder != null && folder.user != null) {
                if (!folder.user.id.equals(helper.getUser().id) && folder.lock_flag == 1) {
                    data.remove(folder);
                }
            }
        }
    }

    /**
     * Binds attachments into one of three layouts chosen by getItemViewType. A tap on a folder
     * descends into it, while a tap on a file toggles its selection, and the eye icon opens the
     * preview.
     */
    public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        private final Context mContext;
        private List<JMAttachment> mData;

        public void add(JMAttachment file, int position) {
            // A position of -1 means append at the end.
            if (position == -1) {
                position = getItemCount();
            }
            mData.add(position, file);
            // Notify item added
            notifyItemInserted(position);
        }

        public void remove(int position) {
            // Positions at or past the end are ignored.
            if (position < getItemCount()) {
                this.mData.remove(position);
                // Notify item removed
                notifyItemRemoved(position);
            }
        }

        /**
         * The array form copies the items into a new list; a null array gives an empty list.
         */
        public FileAdapter(Context context, JMAttachment[] data) {
            this.mContext = context;

            if (data != null) {
                mData = new ArrayList<JMAttachment>(Arrays.asList(data));
            } else {
                mData = new ArrayList<JMAttachment>();
            }
        }

        /**
         * Keeps the caller's list rather than a copy, so changes made through either reference
         * show up in both.
         */
        public FileAdapter(Context context, List<JMAttachment> data) {
            this.mContext = context;

            if (data != null) {
                mData = data;
            } else {
                mData = new ArrayList<JMAttachment>();
            }
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The view type decides the layout, so each layout's missing child views come back
            // null in the holder.
            if (viewType == LIST_TYPE_FILE) {
                view = LayoutInflater.from(mContext).inflate(R.layout.file_list_file, parent, false);
            } else if (viewType == GRID_TYPE_DIR) {
                view = LayoutInflater.from(mContext).inflate(R.layout.file_grid_directory, parent, false);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.file_grid_file, parent, false);
            }
            return new FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FileViewHolder holder, final int position) {
            // An item with no extension shows its bare name plus its forward_num count, which is
            // used for folders. An item with an extension shows name.ext and hides the count.
            if (mData.get(position).ext_name != null) {
                holder.title.setText(mData.get(position).name + "." + mData.get(position).ext_name);
                if (holder.number != null) {
                    holder.number.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText(mData.get(position).name);
                if (holder.number != null) {
                    holder.number.setText(mData.get(position).forward_num + getResources().getString(R.string.clear_tow));
                    holder.number.setVisibility(View.VISIBLE);
                }
            }
            // Holders are recycled, so the video badge and any old bitmaps are cleared before the
            // new item is bound.
            if (holder.playVideoIcon != null) {
                holder.playVideoIcon.setVisibility(View.GONE);
            }

            if (holder.gridIcon != null) {
                holder.gridIcon.setImageBitmap(null);
            }

            if (holder.image != null) {
                holder.image.setImageBitmap(null);
            }

            // Only the list layout has icon. Folders (type 4) keep the natural size of the folder
            // drawable, images (type 0) get a fixed 40dp square, and documents (type 1) wrap their
            // content.
            if (holder.icon != null) {
                holder.icon.setImageResource(R.drawable.folder);
                if (mData.get(position).getFile_type_enum() == 4) {
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ViewGroup.LayoutParams layoutParams1 = holder.leftIcon.getLayoutParams();
                    layoutParams1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else if (mData.get(position).getFile_type_enum() == 0) {
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    layoutParams.height = dip2px(40);
                    layoutParams.width = dip2px(40);
                } else if (mData.get(position).getFile_type_enum() == 1) {
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }

            // Folders keep the folder drawable; every other item loads its preview URL, or else
            // its icon URL, with default_img as the placeholder.
            if (mData.get(position).getFile_type_enum() != 4) {
                final JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
                if (holder.icon != null) {

                    // Asks the helper for a 40dp square bitmap to match the list icon size.
                    Point p = new Point(dip2px(40), dip2px(40));  //设置图片缩放大小
                    if (mData.get(position).preview != null) {
                        dataHelper.setImageToView(2, mData.get(position).preview.url,
                                holder.icon,
                                R.drawable.default_img, p);
                    } else {
                        dataHelper.setImageToView(2, mData.get(position).icon,
                                holder.icon,
                                R.drawable.default_img, p);
                    }

                } else if (holder.image != null) {
                    // Makes grid cells square at gridImageWidth so that a row of numberWidth cells
                    // fills the screen width.
                    ViewGroup.LayoutParams layoutParams = holder.view.getLayoutParams();
                    layoutParams.height = gridImageWidth;
                    layoutParams.width = gridImageWidth;
                    ViewGroup.LayoutParams layoutParams1 = holder.image.getLayoutParams();
                    layoutParams1.height = gridImageWidth;
                    layoutParams1.width = gridImageWidth;
                    if (mData.get(position).preview != null) {
                        dataHelper.setImageToView(2, mData.get(position).preview.url,
                                holder.image,
                                R.drawable.default_img, dataHelper.getLayoutSize(holder.image));
                    } else {
                        dataHelper.setImageToView(2, mData.get(position).icon,
                                holder.image,
                                R.drawable.default_img, dataHelper.getLayoutSize(holder.image));
                    }
                    JMAttachment ff = mData.get(position);
                    // Grid files get a small type badge. Documents pick theirs by extension, where
                    // pdf must match exactly and the others only need to contain the text. Audio
                    // also replaces the thumbnail with a fixed background.
                    switch (ff.getFile_type_enum()) {
                        case 0:         //img
                            holder.gridIcon.setImageResource(R.drawable.small_jpg);
                            break;
                        case 1:         //doc
                            if ("pdf".equals(ff.ext_name)) {
                                holder.gridIcon.setImageResource(R.drawable.small_pdf);
                            } else if (ff.ext_name.contains("doc")) {
                                holder.gridIcon.setImageResource(R.drawable.small_word);
                            } else if (ff.ext_name.contains("xls")) {
                                holder.gridIcon.setImageResource(R.drawable.small_excel);
                            } else if (ff.ext_name.contains("ppt")) {
                                holder.gridIcon.setImageResource(R.drawable.small_ppt);
                            } else if (ff.ext_name.contains("txt")) {
                                holder.gridIcon.setImageResource(R.drawable.small_txt);
                            } else if (ff.ext_name.contains("zip")) {
                                holder.gridIcon.setImageResource(R.drawable.small_zip);
                            } else if (ff.ext_name.contains("swf")) {
                                holder.gridIcon.setImageResource(R.drawable.small_swf);
                            } else if (ff.ext_name.contains("tif")) {
                                holder.gridIcon.setImageResource(R.drawable.small_tif);
                            }
                            break;
                        case 2:         //mp3
                            holder.image.setImageResource(R.drawable.mp3_bg_3);
                            holder.gridIcon.setImageResource(R.drawable.small_mp3);
                            break;
                        case 3:         //mp4
                            if (holder.playVideoIcon != null) {
                                holder.playVideoIcon.setVisibility(View.VISIBLE);
                            }
                            holder.gridIcon.setImageResource(R.drawable.small_mp4);
                            break;
                        case 4: //folder
                            break;
                        case 41:  //myfolder
                            break;
                        case 42: //otherfolder
                            break;
                        default:
                            // Any type not handled above gets a drawable beside its title instead
                            // of a badge.
                            holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.small_ppt, 0, 0, 0);
                    }
                }
            }
            // The tag carries the bound item, so the click handlers read the item the holder shows
            // now instead of a captured value.
            holder.view.setTag(mData.get(position));
            if (mData.get(position).getFile_type_enum() == 4) {
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JMAttachment jm = (JMAttachment) view.getTag();
                        // Pushes the current title, URL and folder in step with one another; the
                        // back key and home button pop them in the same step.
                        folderName.add(mTextSpinner.getText().toString());
                        // 将之前的文件夹接口添加到集合
                        folderUrl.add(mAppURL);
                        mAppURL = "/api2/files/folderfiles?folder_id=" + jm.id;
                        // 将点击的文件夹JMAttachment对象存入集合
                        folderList.add(jm);
                        loadNextPage(true);

                        // The source dropdown is switched off while inside a folder and switched
                        // back on once the stacks are empty again.
                        mTextSpinner.setClickable(false);
                        // 设置按钮的title名
                        mTextSpinner.setText(jm.name);
                        mSanJiao.setVisibility(View.GONE);
                        if (jm.user.id.equals(helper.getUser().id)) {
                            isMyFolder = true;
                        } else {
                            isMyFolder = false;
                        }
                    }
                });
            } else {
                holder.preview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the preview list from non-folder items only and maps this item
                        // into it. For example, with [folder, folder, A, B] and position 3, index
                        // counts A and B to reach 2, so the preview opens at 1, which is B.
                        ArrayList<JMAttachment> fileList = new ArrayList<JMAttachment>();
                        int index = 0;
                        for (int i = 0; i < mData.size(); i++) {
                            JMAttachment file = mData.get(i);
                            if (file.getFile_type_enum() != 4) {
                                fileList.add(file);
                                if (i <= position) {
                                    index += 1;
                                }
                            }
                        }
                        previewFile = new PreviewFile(SelectCloudFileActivity.this, fileList,
                                selectFileList, index - 1);
                        previewFile.showView();
                    }
                });
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JMAttachment file = (JMAttachment) view.getTag();
                        // The matching stored instance is removed, because the tapped object may
                        // be a different copy with the same id.
                        JMAttachment contains = isContains(file);
                        if (contains == null) {
                            // When a file is ticked it is stamped with the current title, so the
                            // caller can tell which folder or source it came from.
                            file.folder_name = mTextSpinner.getText().toString();
                            selectFileList.add(file);
                            holder.check.setVisibility(View.VISIBLE);
                        } else {
                            selectFileList.remove(contains);
                            holder.check.setVisibility(View.GONE);
                        }
                        changeBottom();
                    }
                });
                holder.preview.setVisibility(View.VISIBLE);
                // The check mark is set again on every bind so that recycled holders show the
                // right selection state.
                if (isContains(mData.get(position)) == null) {
                    holder.check.setVisibility(View.GONE);
                } else {
                    holder.check.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // List mode uses one layout for every item. Grid mode gives folders their own cell.
            // The size guard keeps out-of-range positions as file cells.
            int type = GRID_TYPE_FILE;
            if (SelectCloudFileActivity.this.mListType) {
                type = LIST_TYPE_FILE;
            } else if (position < mData.size()) {
                JMAttachment file = mData.get(position);
                if (file.getFile_type_enum() == 4) {
                    type = GRID_TYPE_DIR;
                }
            }
            return type;
        }

        /**
         * findViewById returns null for ids that are missing from the inflated layout, so most of
         * these fields exist only in some layouts, and binding checks them for null first.
         */
        public class FileViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final TextView title;
            public final ImageView icon;
            public final ImageView gridIcon;
            public final View leftIcon;
            public final TextView number;
            public final ImageView image;
            public final ImageView preview;
            public final View check;
            public final ImageView playVideoIcon;

            public FileViewHolder(View view) {
                super(view);
                this.view = view;
                title = (TextView) view.findViewById(R.id.fileName);
                icon = (ImageView) view.findViewById(R.id.iv_icon);
                gridIcon = (ImageView) view.findViewById(R.id.grid_icon);
                number = (TextView) view.findViewById(R.id.fileNumber);
                image = (ImageView) view.findViewById(R.id.image);
                leftIcon = view.findViewById(R.id.rl_icon);
                preview = (ImageView) view.findViewById(R.id.imageViewPreview);
                check = view.findViewById(R.id.imageViewCheck);
                playVideoIcon = (ImageView) view.findViewById(R.id.iv_play_video);
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    /**
     * Pull-to-refresh reloads the current listing from the first page.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            loadNextPage(true);
        }
    };


    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The cast holds in both modes because GridLayoutManager extends LinearLayoutManager.
            // More is requested when scrolling stops at or past the last item, as long as more
            // pages may exist and no load is already running.
            LinearLayoutManager manager = (LinearLayoutManager) mFileList.getLayoutManager();
            int position = manager.findLastVisibleItemPosition();
            if (!mEndOfList && !mSwipeLayout.isRefreshing()) {
                if (position >= mFileAdapter.mData.size() - 1) {
                    loadNextPage(false);
                }
            }
        }
    };


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Choosing a source drops all folder history and the old check marks, then marks only
            // the chosen entry.
            fileList.clear();
            folderUrl.clear();
            folderName.clear();
            folderList.clear();

            myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            shareFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            publicFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            allFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            String str = "";
            // An id outside these four cases leaves str empty, and loadNextPage then does nothing.
            switch (v.getId()) {
                case R.id.tv_myFile:
                    str = "/api2/files/issuefiles?";
                    myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.file_myfile);
                    break;
                case R.id.tv_shareFile:
                    str = "/api2/files/sharefiles?";
                    shareFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.file_sharefile);
                    break;
                case R.id.tv_publicFile:
                    str = "/api2/files/pubfiles?";
                    publicFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.file_publicfile);
                    break;
                case R.id.tv_allFile:
                    str = "/api2/files/allfiles?";
                    allFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.file_allfile);
                    break;

            }
            popupWindow.dismiss();
            mAppURL = str;
            loadNextPage(true);
        }
    };
    /**
     * Raised by every loadNextPage call. Only a response carrying the current value may update the
     * list.
     */
    int latestTicket = 0;

    /**
     * 筛选添加分割
     */
    List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();
    SimpleSectionedRecyclerViewAdapter mSectionedAdapter;

    /**
     * Headers appear only when the list starts with folders and at least one file follows them.
     * That gives a folder header at 0 and a file header at the first file's index. A list of only
     * files or only folders gets no headers. For example, [dir, dir, file] gives headers at 0 and
     * 2, while [file, dir] gives none.
     */
    public void addSections() {
        sections.clear();
        int index = 0;
        boolean folder = true;
        boolean file = true;
        for (JMAttachment f : mFileAdapter.mData) {
            if (f.getFile_type_enum() == 4) {
                if (folder) {
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, getResources().getString(R
                            .string.file_forder)));
                    folder = false;
                }
            } else {
                sections.add(new SimpleSectionedRecyclerViewAdapter.Section(index, getResources().getString(R.string
                        .file_file)));
                file = false;
                break;
            }
            index++;
        }
        SimpleSectionedRecyclerViewAdapter.Section[] dummy;
        if (folder || file) {
            sections.clear();
            dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
        } else {
            dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
        }

        // List mode adds top padding only when there is no header at the top. Grid mode always
        // pads the sides by the grid spacing.
        if (mListType) {
            if (sections.size() == 0) {
                mFileList.setPadding(0, dip2px(10), 0, 0);
            } else {
                mFileList.setPadding(0, 0, 0, 0);
            }
        } else {
            mFileList.setPadding(dip2px(gridItemSpacing), dip2px(10), dip2px(gridItemSpacing), 0);
        }
    }

    /**
     * 判断文件是否已选中，返回已选中的同一文件
     */
    public JMAttachment isContains(JMAttachment file) {
        // Items are matched by id equality, not by object identity, so two objects for the same
        // file count as one selection.
        for (JMAttachment attachment : selectFileList) {
            if (attachment.id.equals(file.id)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * 更新底部已选数量和按钮颜色
     */
    public void changeBottom() {
        // Shows the count badge and brightens the buttons while anything is ticked; otherwise it
        // hides the badge and greys the buttons out.
        if (selectFileList.size() > 0) {
            blue.setText(selectFileList.size() + "");
            blue.setVisibility(View.VISIBLE);
            finish.setTextColor(0xFFFFFFFF);
            preview.setTextColor(0xFFFFFFFF);
        } else {
            blue.setVisibility(View.GONE);
            finish.setTextColor(0xFFB0B0B0);
            preview.setTextColor(0xFFB0B0B0);
        }
    }

    void setLayoutManager() {
        // fList is checked for null because the icon can only be swapped once that menu item has
        // been set.
        if (mListType) {
            if (fList != null) {
                fList.setIcon(R.drawable.file_grid);
            }
            if (sections.size() == 0) {
                mFileList.setPadding(0, dip2px(10), 0, 0);
            } else {
                mFileList.setPadding(0, 0, 0, 0);
            }

            mFileList.setLayoutManager(new LinearLayoutManager(this));
        } else {
            if (fList != null) {
                fList.setIcon(R.drawable.file_list);
            }
            mFileList.setPadding(dip2px(gridItemSpacing), dip2px(10), dip2px(gridItemSpacing), 0);
            // The grid uses numberWidth columns, the same number used for pagesize and
            // gridImageWidth. Header rows span the whole row.
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, numberWidth);
            mFileList.setLayoutManager(gridLayoutManager);
            GridLayoutManager layoutManager = (GridLayoutManager) mFileList.getLayoutManager();
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mSectionedAdapter.isSectionHeaderPosition(position) ?
                            gridLayoutManager.getSpanCount() : 1;
                }
            });
        }

    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(float dpValue) {
        // Rounds to the nearest pixel. For example, 165dp at density 1.5 gives 247.5 + 0.5 =
        // 248px.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Swaps the layout manager and rebinds everything, so getItemViewType is asked again and every
     * holder is inflated with the other layout.
     */
    void switchListType() {
        mListType = !mListType;
        setLayoutManager();
        mFileAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items of its own; returning true still lets the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_listType:
                switchListType();
                break;
            case R.id.action_person:
                break;

            case android.R.id.home:
                // Goes up one folder level by popping all three stacks and restoring the saved
                // title. At the top level it closes the activity.
                if (folderUrl.size() > 0) {
                    mAppURL = folderUrl.remove(folderUrl.size() - 1);
                    loadNextPage(true);
                    folderList.remove(folderList.size() - 1);

                    String remove = folderName.remove(folderName.size() - 1);
                    mTextSpinner.setText(remove);
                    if (folderName.size() == 0) {
                        mTextSpinner.setClickable(true);
                        mSanJiao.setVisibility(View.VISIBLE);
                    }

                } else {
                    finish();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open preview first, the detail view before the preview itself. Next
            // it goes up one folder level, and only at the top level does it fall through to the
            // default behaviour.
            if (previewFile != null && previewFile.isShowPreview) {
                if (previewFile.mShowDetail) {
                    previewFile.closeDetail();
                } else {
                    previewFile.closeView();
                }
                return true;
            }

            if (folderUrl.size() > 0) {
                mAppURL = folderUrl.remove(folderUrl.size() - 1);
                folderList.remove(folderList.size() - 1);
                loadNextPage(true);
                String remove = folderName.remove(folderName.size() - 1);
                mTextSpinner.setText(remove);
                if (folderName.size() == 0) {
                    mTextSpinner.setClickable(true);
                    mSanJiao.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only passes the result on to the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }


}
