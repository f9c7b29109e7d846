package com.synetix.joywok.view.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * RecyclerView adapter made of sections; each section has an optional header (H), its items
 * (VH) and an optional footer (F). Subclasses describe the sections; this class maps adapter
 * positions to (section, position in section). The map is rebuilt from getSectionCount() and
 * getItemCountForSection() each time the item count is asked for.
 */
public abstract class SectionedRecyclerViewAdapter_jw<H extends RecyclerView.ViewHolder,
        VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected static final int TYPE_SECTION_HEADER = -1;
    protected static final int TYPE_SECTION_FOOTER = -2;
    protected static final int TYPE_ITEM = -3;

    // per adapter position: section, index within section (-1 header, -2 footer)
    private int[] mSectionForPosition = new int[0];
    private int[] mPositionWithinSection = new int[0];
    private int mCount = 0;
    private Context mContext;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mContext = recyclerView.getContext();
    }

    protected Context getContext() {
        return mContext;
    }

    private void setupIndices() {
        int sections = getSectionCount();
        int count = 0;
        for ( int s = 0; s < sections; s++ ) {
            count += getItemCountForSection(s) + (hasHeaderInSection(s) ? 1 : 0) + (hasFooterInSection(s) ? 1 : 0);
        }
        mSectionForPosition = new int[count];
        mPositionWithinSection = new int[count];
        int p = 0;
        for ( int s = 0; s < sections; s++ ) {
            if ( hasHeaderInSection(s) ) {
                mSectionForPosition[p] = s;
                mPositionWithinSection[p] = -1;
                p++;
            }
            int items = getItemCountForSection(s);
            for ( int i = 0; i < items; i++ ) {
                mSectionForPosition[p] = s;
                mPositionWithinSection[p] = i;
                p++;
            }
            if ( hasFooterInSection(s) ) {
                mSectionForPosition[p] = s;
                mPositionWithinSection[p] = -2;
                p++;
            }
        }
        mCount = count;
    }

    @Override
    public int getItemCount() {
        setupIndices();
        return mCount;
    }

    private boolean inRange(int position) {
        return position >= 0 && position < mCount;
    }

    public boolean isSectionHeaderPosition(int position) {
        return inRange(position) && mPositionWithinSection[position] == -1;
    }

    public boolean isSectionFooterPosition(int position) {
        return inRange(position) && mPositionWithinSection[position] == -2;
    }

    /** Adapter position where the section starts (its header, or its first row), -1 if none. */
    public int getSectionPositionInAll(int section) {
        if ( mCount == 0 ) {
            setupIndices();
        }
        for ( int p = 0; p < mCount; p++ ) {
            if ( mSectionForPosition[p] == section ) {
                return p;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        int section = mSectionForPosition[position];
        int index = mPositionWithinSection[position];
        if ( index == -1 ) {
            return getSectionHeaderViewType(section);
        } else if ( index == -2 ) {
            return getSectionFooterViewType(section);
        }
        return getSectionItemViewType(section, index);
    }

    protected int getSectionHeaderViewType(int section) {
        return TYPE_SECTION_HEADER;
    }

    protected int getSectionFooterViewType(int section) {
        return TYPE_SECTION_FOOTER;
    }

    protected int getSectionItemViewType(int section, int position) {
        return TYPE_ITEM;
    }

    protected boolean isSectionHeaderViewType(int viewType) {
        return viewType == TYPE_SECTION_HEADER;
    }

    protected boolean isSectionFooterViewType(int viewType) {
        return viewType == TYPE_SECTION_FOOTER;
    }

    /** Grid columns taken by an item of this view type (headers and footers take the row). */
    protected int getItemSpanSizeForViewType(int viewType) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if ( mContext == null ) {
            mContext = parent.getContext();
        }
        if ( isSectionHeaderViewType(viewType) ) {
            return onCreateSectionHeaderViewHolder(parent, viewType);
        } else if ( isSectionFooterViewType(viewType) ) {
            return onCreateSectionFooterViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int section = mSectionForPosition[position];
        int index = mPositionWithinSection[position];
        if ( index == -1 ) {
            onBindSectionHeaderViewHolder((H) holder, section);
        } else if ( index == -2 ) {
            onBindSectionFooterViewHolder((F) holder, section);
        } else {
            onBindItemViewHolder((VH) holder, section, index);
        }
    }

    protected abstract int getSectionCount();

    protected abstract int getItemCountForSection(int section);

    protected abstract boolean hasHeaderInSection(int section);

    protected abstract boolean hasFooterInSection(int section);

    protected abstract H onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract F onCreateSectionFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindSectionHeaderViewHolder(H holder, int section);

    protected abstract void onBindSectionFooterViewHolder(F holder, int section);

    protected abstract void onBindItemViewHolder(VH holder, int section, int position);

    /**
     * Span sizes for a GridLayoutManager: headers and footers take the whole row, items what
     * getItemSpanSizeForViewType says.
     */
    public static class SectionedSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        protected SectionedRecyclerViewAdapter_jw<?, ?, ?> adapter;
        protected GridLayoutManager layoutManager;

        public SectionedSpanSizeLookup(SectionedRecyclerViewAdapter_jw<?, ?, ?> adapter, GridLayoutManager layoutManager) {
            this.adapter = adapter;
            this.layoutManager = layoutManager;
        }

        @Override
        public int getSpanSize(int position) {
            if ( adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position) ) {
                return layoutManager.getSpanCount();
            }
            return adapter.getItemSpanSizeForViewType(adapter.getItemViewType(position));
        }
    }
}
