/*
 * Lets the user pick a cloud folder and returns it as a JMAttachment under RESULT_SELECT_FOLDER.
 * reqDatas fills mAllFolders from FileReq or its cache; updateFoldersView filters them into
 * mShowFolders by the chosen segment, sorts them by pinyin initial and refreshes the adapter. The
 * adapter recomputes IndexSection ranges over mShowFolders on every section count, and in the
 * own-folders view also puts a synthetic root folder first in a headerless section. The IndexerBar
 * scrolls to the header of the touched letter, and the empty view opens CreateFolderActivity,
 * after which the list is reloaded.
 */
package com.synetix.joywok.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FileListWrap;
import com.synetix.joywok.file.CreateFolderActivity;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.view.IndexerBar;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectCloudFolderActivity extends BaseActionBarActivity {

    private static final int FOLDER_TYPE_YOURS = 1;
    private static final int FOLDER_TYPE_SHARED = 2;

    public static final String RESULT_SELECT_FOLDER = "select_folder";
    /**
     * Id of the synthetic root entry built locally in initMyRootFolder, so the caller can tell it
     * apart from server folders.
     */
    public final static String MY_ROOT_FOLDER_ID = "my_root_folder";

    private static final int REQ_CODE_CREATE_FOLDER = 10;

    private RecyclerView          mRecyclerView   = null;
    private MyRecyclerAdapter     mRecycAdapter   = null;
    private IndexerBar            mIndexerBar     = null;
    private View                  mLayEmpty       = null;
    private int                   mFolderType     = FOLDER_TYPE_YOURS;
    /**
     * Full server list; mShowFolders is the filtered, sorted subset the adapter reads by index.
     */
    private List<JMAttachment>    mAllFolders     = new ArrayList<>();
    private List<JMAttachment>    mShowFolders    = new ArrayList<>();
    private PinYinConverter       mPinYinConverter = null;
    /**
     * Created lazily by findShowSections and reused, so the same object can be removed and
     * reinserted on each rebuild.
     */
    private JMAttachment          mRootFolder     = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_cloud_folder);
        mPinYinConverter = PinYinConverter.shareConverter(this);
        initViews();
        reqDatas();
    }

    private void initViews() {
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        // ORs the translucent status flag into the existing flags instead of replacing them.
        localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.select_folder);
        initSegmentGroup();
        initRecycleView();
        initIndexerView();
        initEmptyView();
    }

    private void reqDatas() {
        FileReq.canUploadFolders(this, 0, 200, new BaseReqCallback<FileListWrap>() {

            @Override
            public Class getWrapClass() {
                return FileListWrap.class;
            }

            @Override
            public boolean onCachBack(BaseWrap wrap) {
                // Cached data goes through the same onSuccess path as a network response.
                this.onSuccess(wrap);
                return true;
            }

            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if(wrap != null) {
                    FileListWrap fileListWrap = (FileListWrap) wrap;
                    List<JMAttachment> folders = fileListWrap.jmAttachments;
                    if(folders != null && folders.size() > 0) {
                        // An empty or missing list keeps the previous folders instead of clearing
                        // them, so after an empty reload the old list still shows.
                        mAllFolders = folders;
                    }
                }
                if(mAllFolders.size() > 0) {
                    mLayEmpty.setVisibility(View.GONE);
                    updateFoldersView();
                }
                else {
                    mLayEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                Toast.makeText(SelectCloudFolderActivity.this, R.string.common_load_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initSegmentGroup() {
        SegmentedGroup segm = (SegmentedGroup)findViewById(R.id.segmented_group);
        segm.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the first button counts as shared; re-checking the
                // current segment skips the rebuild.
                int type = checkedId == R.id.segm_bt_1 ? FOLDER_TYPE_YOURS : FOLDER_TYPE_SHARED;
                if(mFolderType != type) {
                    mFolderType = type;
                    doOnFolderTypeChanged();
                }
            }
        });
    }

    private void initRecycleView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecycAdapter = new MyRecyclerAdapter();
        mRecyclerView.setAdapter(mRecycAdapter);
    }

    private void initIndexerView() {
        mIndexerBar = (IndexerBar)findViewById(R.id.bar_indexer);
        mIndexerBar.setOnTouchingLetterChangedListener(mIndexerTouchListener);
    }

    private void initEmptyView() {
        mLayEmpty = findViewById(R.id.lay_empty);
        View view = mLayEmpty.findViewById(R.id.tv_create_folder);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoCreateFolder();
            }
        });
    }

    private void updateFoldersView() {
        // Cleared first because the list is refilled from mAllFolders on every filter change.
        mShowFolders.clear();
        for(JMAttachment folder : mAllFolders) {
            // share_type 0 marks the user's own folders
            if(mFolderType == FOLDER_TYPE_YOURS && folder.share_type == 0
                    || mFolderType == FOLDER_TYPE_SHARED && folder.share_type != 0) {
                mShowFolders.add(folder);
            }
        }
        reSortShowHolders();
        mRecycAdapter.notifyDataSetChanged();
    }

    private void reSortShowHolders() {
        // Sorted by section initial ('#' for anything outside A to Z), then by lower-case full
        // pinyin, so folders sharing an initial are adjacent, which findShowSections relies on.
        Collections.sort(mShowFolders, new Comparator<JMAttachment>() {
            @Override
            public int compare(JMAttachment lhs, JMAttachment rhs) {
                char lc = getFirstCharUpCase(lhs.name);
                char rc = getFirstCharUpCase(rhs.name);
                if(lc != rc) {
                    // '#' is 35, below 'A' at 65, so the '#' section sorts first; 'A' against 'C'
                    // gives -2.
                    return lc - rc;
                }
                // Ties within one initial fall back to the full pinyin in lower case, so case does
                // not change the order.
                String lpy = mPinYinConverter.getFullPinyin(lhs.name).toLowerCase();
                String rpy = mPinYinConverter.getFullPinyin(rhs.name).toLowerCase();
                return lpy.compareTo(rpy);
            }
        });
    }

    private void doOnFolderTypeChanged() {
        updateFoldersView();
    }

    private IndexerBar.OnTouchingLetterChangedListener mIndexerTouchListener = new IndexerBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String letter) {
            // getPositionInAllWithCharHead returns -1 when no section has that letter, in which
            // case nothing scrolls.
            int position = mRecycAdapter.getPositionInAllWithCharHead(letter.charAt(0));
            if(position >= 0) {
                mRecyclerView.getLayoutManager().scrollToPosition(position);
            }
        }
    };

    /**
     * Builds one IndexSection per run of equal initials, with fromIndex inclusive and toIndex
     * exclusive. For sorted initials A, A, B: i=0 opens A at 0; i=2 closes A at 2 and opens B at
     * 2; being the last index, B closes at 3. In the own-folders view the root is then inserted at
     * 0, A shifts to 1..3, B to 3..4, and a headerless root section 0..1 goes first.
     */
    private List<IndexSection> findShowSections() {
        List<IndexSection> result = new ArrayList<>();
        char curChar = 0;
        IndexSection curSection = null;
        if(mRootFolder == null) {
            initMyRootFolder();
        }
        // Drops the root that an earlier call put at index 0, so it is neither counted into a
        // letter section nor inserted twice; in the shared view it is absent and this does
        // nothing.
        mShowFolders.remove(mRootFolder);
        int size = mShowFolders.size();
        for(int i = 0; i < size; i++) {
            JMAttachment folder = mShowFolders.get(i);
            char ichar = getFirstCharUpCase(folder.name);
            // getFirstCharUpCase never yields 0, so the first folder always opens a section.
            if(ichar != curChar) {
                IndexSection newSection = new IndexSection();
                result.add(newSection);
                newSection.headChar = ichar;
                newSection.fromIndex = i;
                if(curSection != null) {
                    curSection.toIndex = i;
                }
                curChar = ichar;
                curSection = newSection;
            }
            // The last section has no following initial to close it, so its end is set here.
            if(i == size -1 && curSection != null) {
                curSection.toIndex = size;
            }
        }
        if(mFolderType == FOLDER_TYPE_YOURS) {
            mShowFolders.add(0, mRootFolder);
            for(IndexSection is : result) {
                // Every letter section moves down one to make room for the root row at index 0.
                is.fromIndex ++;
                is.toIndex ++;
            }
            IndexSection rootIs = getMyRootFolderSection();
            rootIs.fromIndex = 0;
            rootIs.toIndex = 1;
            result.add(0, rootIs);
        }
        return result;
    }

    private IndexSection getMyRootFolderSection() {
        IndexSection rfolder = new IndexSection();
        rfolder.headChar = IndexSection.NO_HEAD;
        return rfolder;
    }

    private JMAttachment initMyRootFolder() {
        mRootFolder = new JMAttachment();
        mRootFolder.id = MY_ROOT_FOLDER_ID;
        mRootFolder.name = getString(R.string.cloud_folder_yours_root);
        return mRootFolder;
    }

    /**
     * Empty names start as 0 and, like any letter outside A to Z, map to '#': a first pinyin
     * letter 'd' becomes 'D', a leading '3' becomes '#'.
     */
    private char getFirstCharUpCase(String name) {
        char c = 0;
        if(!TextUtils.isEmpty(name)) {
            c = mPinYinConverter.getFirstCharPinyin(name).toUpperCase().charAt(0);
        }
        if(c < 'A' || c > 'Z') {
            c = '#';
        }
        return c;
    }

    /**
     * Returns the picked folder, which may be the synthetic root with MY_ROOT_FOLDER_ID, and
     * closes the screen.
     */
    private void doOnFolderSelect(JMAttachment folder) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_SELECT_FOLDER, folder);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void gotoCreateFolder() {
        Intent intent = new Intent(this, CreateFolderActivity.class);
        intent.putExtra("show_type", 1);
        intent.putExtra("create_folder_root", 1);
        startActivityForResult(intent, REQ_CODE_CREATE_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads so a folder created in CreateFolderActivity shows up.
        if(requestCode == REQ_CODE_CREATE_FOLDER && resultCode == RESULT_OK) {
            reqDatas();
        }
    }

    /**
     * One contiguous run of mShowFolders rows; NO_HEAD marks a section drawn without a header, as
     * only the root section is.
     */
    class IndexSection {
        public static final char NO_HEAD = 250;
        private char headChar = NO_HEAD;
        private int fromIndex = 0;
        private int toIndex = 0;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView = null;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView mTextView = null;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mTextView = (TextView) itemView.findViewById(R.id.tv_text);
        }
    }

    /**
     * Sections with NO_HEAD get no header, none has a footer, and items map back to mShowFolders
     * through each section's fromIndex.
     */
    private class MyRecyclerAdapter extends SectionedRecyclerViewAdapter_jw<HeaderViewHolder, ItemViewHolder, RecyclerView.ViewHolder> {

        private List<IndexSection> mSections = null;

        @Override
        protected int getSectionCount() {
            // Recomputed on every count query; findShowSections also reinserts the root row, so
            // mShowFolders and mSections stay in step before any bind reads them.
            mSections = findShowSections();
            return mSections.size();
        }

        @Override
        protected int getItemCountForSection(int section) {
            IndexSection is = mSections.get(section);
            // toIndex is exclusive, so the root section 0..1 holds one row.
            return is.toIndex - is.fromIndex;
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            return mSections.get(section).headChar != IndexSection.NO_HEAD;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SelectCloudFolderActivity.this).inflate(R.layout.header_common_simple_text, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SelectCloudFolderActivity.this).inflate(R.layout.item_common_simple_text, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {
            holder.mTextView.setText(String.valueOf(mSections.get(section).headChar));
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) { }

        @Override
        protected void onBindItemViewHolder(ItemViewHolder holder, int section, int position) {
            // Position within the section plus the section start gives the list index: with B at
            // 3..4, position 0 reads mShowFolders index 3.
            int indexInAll = mSections.get(section).fromIndex + position;
            final JMAttachment folder = mShowFolders.get(indexInAll);
            holder.mTextView.setText(folder.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                doOnFolderSelect(folder);
                }
            });
        }
        /**
         * Finds the first section whose head matches the letter and converts its index to a flat
         * adapter position via the base adapter's getSectionPositionInAll; -1 means no match.
         */
        public int getPositionInAllWithCharHead(char c) {
            int position = -1;
            int size = mSections.size();
            for(int i = 0; i < size; i++) {
                if(mSections.get(i).headChar == c) {
                    position = getSectionPositionInAll(i);
                    break;
                }
            }
            return position;
        }
    }
}
