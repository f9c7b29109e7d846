/*
 * Feeds SectionedRecyclerViewAdapter_jw from a list of FileSection objects: section count,
 * per-section item count and header presence come from that list, and each item's view type
 * combines list-or-grid mode with folder-or-file. Grid files use FileRecycViewHolder2; the other
 * types inflate a layout into RowHolder, whose optional views are null-checked because
 * findViewById finds nothing in a layout that lacks them. Clicks and long clicks go to a
 * FileFolderClickListener, split by folder or file. In search mode the adapter joins the default
 * EventBus, listening for ChangeFileSectionIconEvent to redraw the header and posting
 * ChangeFileLayoutManagerEvent from the header tap; onDestroy must be called to unregister.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.events.ChangeFileLayoutManagerEvent;
import com.synetix.joywok.events.ChangeFileSectionIconEvent;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.view.adapter.SectionedRecyclerViewAdapter_jw;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件列表适配器: the cloud-file list of FileFragment, grouped in FileSections, shown as list rows
 * or grid cells (folders: file_type_enum 4). In search mode the single header shows the result
 * count, and a tap on it switches list/grid (ChangeFileLayoutManagerEvent).
 */
public class SectionedFileRecyclerAdapter extends SectionedRecyclerViewAdapter_jw<
        SectionedFileRecyclerAdapter.HeaderHolder, RecyclerView.ViewHolder, RecyclerView.ViewHolder> {
    /**
     * Item view types: 0 and 1 are list, 2 and 3 grid, and the odd values are folders.
     */
    private static final int TYPE_LIST_FILE = 0;
    private static final int TYPE_LIST_FOLDER = 1;
    private static final int TYPE_GRID_FILE = 2;
    private static final int TYPE_GRID_FOLDER = 3;

    private Context mContext;
    private List<FileSection> mSections = new ArrayList<>();
    private boolean mShowAsList = true;
    /**
     * Width forced onto grid file cells when above zero; 0 leaves the cell's own width.
     */
    private int mGridItemWidth = 0;
    private FileFolderClickListener mListener;
    public boolean isSearch = false;
    public String mSearch;
    /**
     * Count shown in the search header; set from outside, never derived from the sections.
     */
    public int total_num;
    /**
     * Header icon state, changed only by ChangeFileSectionIconEvent.
     */
    private boolean mSectionIconIsList = true;
    /**
     * Tracks the EventBus registration so register and unregister each happen at most once per
     * cycle; EventBus throws if one object registers twice.
     */
    private boolean mRegistered = false;

    public SectionedFileRecyclerAdapter(Context context) {
        mContext = context;
    }

    public interface FileFolderClickListener {
        void onClickFolder(View view, JMAttachment folder);

        void onLongClickFolder(View view, JMAttachment folder);

        void onClickFile(View view, JMAttachment file);

        void onLongClickFile(View view, JMAttachment file);
    }

    public void setFileFolderClickListener(FileFolderClickListener listener) {
        mListener = listener;
    }

    public void setGridItemWidth(int width) {
        mGridItemWidth = width;
    }

    public void setData(List<FileSection> sections) {
        // Null becomes an empty list, so the count methods never see null; the given list is kept
        // by reference, not copied.
        mSections = sections != null ? sections : new ArrayList<FileSection>();
        notifyDataSetChanged();
    }

    public void clearData() {
        mSections = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setLayoutStyle(boolean list) {
        mShowAsList = list;
        // Registration happens here, not in the constructor, and only if isSearch is already true;
        // isSearch must be set before a setLayoutStyle call for the search header to react to icon
        // events.
        if (isSearch && !mRegistered) {
            EventBus.getDefault().register(this);
            mRegistered = true;
        }
        notifyDataSetChanged();
    }

    public void removeAttachment(JMAttachment attachment) {
        for (FileSection section : mSections) {
            // Removes only the first match, found through JMAttachment's equals, then stops; a
            // duplicate in a later section stays.
            if (section.items != null && section.items.remove(attachment)) {
                break;
            }
        }
        notifyDataSetChanged();
    }

    public void onDestroy() {
        if (mRegistered) {
            EventBus.getDefault().unregister(this);
            mRegistered = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(ChangeFileSectionIconEvent event) {
        mSectionIconIsList = event.isList;
        notifyDataSetChanged();
    }

    private JMAttachment getAttachment(int section, int position) {
        // No bounds check; section and position come from the counts this adapter reports.
        return mSections.get(section).items.get(position);
    }

    @Override
    public int getSectionCount() {
        return mSections.size();
    }

    @Override
    protected int getItemCountForSection(int section) {
        List<JMAttachment> items = mSections.get(section).items;
        // A section with null items counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    protected boolean hasHeaderInSection(int section) {
        // In search mode only section 0 has a header, whatever its title; otherwise a header
        // appears only for a non-empty title.
        if (isSearch) {
            return section == 0;
        }
        String title = mSections.get(section).title;
        return title != null && title.length() > 0;
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        return false;
    }

    @Override
    protected int getSectionItemViewType(int section, int position) {
        // Example: a folder in grid mode gives TYPE_GRID_FOLDER (3); a file in list mode gives
        // TYPE_LIST_FILE (0).
        boolean folder = getAttachment(section, position).getFile_type_enum() == 4;
        if (mShowAsList) {
            return folder ? TYPE_LIST_FOLDER : TYPE_LIST_FILE;
        }
        return folder ? TYPE_GRID_FOLDER : TYPE_GRID_FILE;
    }

    @Override
    protected HeaderHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.file_section, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Grid files get a holder from FileRecycViewHolder2.newInstance, which is not given the
        // parent.
        if (viewType == TYPE_GRID_FILE) {
            return FileRecycViewHolder2.newInstance(mContext);
        }
        // List folders and list files share file_list_file; only grid folders get
        // file_grid_directory.
        int layout = viewType == TYPE_GRID_FOLDER ? R.layout.file_grid_directory : R.layout.file_list_file;
        return new RowHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    protected void onBindSectionHeaderViewHolder(HeaderHolder holder, int section) {
        if (isSearch) {
            // Header text is the count plus a symbol for the icon state; for example total_num 12
            // in list state reads 12, two spaces, then ☰.
            holder.title.setText(String.valueOf(total_num) + "  " + (mSectionIconIsList ? "☰" : "▦"));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ChangeFileLayoutManagerEvent());
                }
            });
        } else {
            holder.title.setText(mSections.get(section).title);
            // Clearing the listener matters because header holders are recycled; a holder once
            // bound as a search header would otherwise keep posting layout events.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
        final JMAttachment att = getAttachment(section, position);
        final boolean folder = att.getFile_type_enum() == 4;
        // Listeners are created on each bind and capture att and folder, so a recycled holder
        // reports its current item; with no listener set, a tap does nothing.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) return;
                if (folder) {
                    mListener.onClickFolder(v, att);
                } else {
                    mListener.onClickFile(v, att);
                }
            }
        };
        View.OnLongClickListener longClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false when no listener is set, so the long press is not consumed.
                if (mListener == null) return false;
                if (folder) {
                    mListener.onLongClickFolder(v, att);
                } else {
                    mListener.onLongClickFile(v, att);
                }
                return true;
            }
        };
        if (holder instanceof FileRecycViewHolder2) {
            FileRecycViewHolder2 h = (FileRecycViewHolder2) holder;
            // Applied only when a width was set; a view without layout params gets new
            // RecyclerView params with wrap-content height.
            if (mGridItemWidth > 0) {
                ViewGroup.LayoutParams lp = h.view.getLayoutParams();
                if (lp == null) {
                    lp = new RecyclerView.LayoutParams(mGridItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                lp.width = mGridItemWidth;
                h.view.setLayoutParams(lp);
            }
            h.bindData(att, null);
            h.view.setOnClickListener(click);
            h.view.setOnLongClickListener(longClick);
            // Grid files stop here; the rest binds RowHolder views.
            return;
        }
        RowHolder h = (RowHolder) holder;
        String name = att.name;
        // Folders show their bare name; files append ext_name when present, for example notes and
        // txt give notes.txt.
        if (!folder && att.ext_name != null) {
            name = att.name + "." + att.ext_name;
        }
        h.title.setText(name);
        if (h.number != null) {
            if (folder) {
                // Folders show file_count followed by the clear_tow string; files hide this view.
                h.number.setText(att.file_count + mContext.getResources().getString(R.string.clear_tow));
                h.number.setVisibility(View.VISIBLE);
            } else {
                h.number.setVisibility(View.GONE);
            }
        }
        if (h.playVideo != null) {
            // file_type_enum 3 shows the play-video overlay; every other type hides it.
            h.playVideo.setVisibility(att.getFile_type_enum() == 3 ? View.VISIBLE : View.GONE);
        }
        if (h.icon != null) {
            if (folder) {
                h.icon.setImageResource(R.drawable.folder);
            } else {
                JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
                // The preview URL is preferred over icon; either goes through JWDataHelper with
                // default_img as fallback.
                String url = att.preview != null ? att.preview.url : att.icon;
                dataHelper.setImageToView(2, url, h.icon, R.drawable.default_img);
            }
        }
        h.itemView.setOnClickListener(click);
        h.itemView.setOnLongClickListener(longClick);
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView title;

        public HeaderHolder(View itemView) {
            super(itemView);
            // section_text holds the header text set in onBindSectionHeaderViewHolder.
            title = (TextView) itemView.findViewById(R.id.section_text);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView number;
        ImageView icon;
        ImageView playVideo;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.fileName);
            // Each of these may be null when the inflated layout lacks the id;
            // onBindItemViewHolder checks number, icon and playVideo, but not title.
            number = (TextView) itemView.findViewById(R.id.fileNumber);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            playVideo = (ImageView) itemView.findViewById(R.id.iv_play_video);
        }
    }
}
