/*
 * Presents a base RecyclerView adapter's items with title rows inserted before chosen base
 * positions, translating each adapter position to either a title or a base position. setSections
 * sorts the sections and gives each one its row position in the combined list; the view type, id,
 * create and bind methods then check that position before passing the call on to the base adapter
 * with a translated index. Any base change triggers a full refresh of this adapter.
 */
package com.synetix.joywok.thirdpart;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a list adapter and puts a title row before given positions of its list. The title rows
 * are inflated from sectionResourceId and their text set in the TextView textResourceId.
 */
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type of title rows; it must differ from every type the base adapter returns, or
     * onCreateViewHolder would build a title holder for a base item.
     */
    private static final int SECTION_TYPE = 0x7f0f0001;

    private final Context mContext;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final RecyclerView.Adapter mBaseAdapter;
    private Section[] mSections = new Section[0];

    public static class Section {
        int firstPosition;
        /**
         * Filled in by setSections: firstPosition plus the number of sections before this one.
         */
        int sectionedPosition;
        CharSequence title;

        /** A title row before the base list's item at firstPosition. */
        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = (TextView) view.findViewById(textResourceId);
        }
    }

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        mContext = context;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;
        // any change in the base list shifts the title rows too
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public void setSections(Section[] sections) {
        Section[] sorted = sections == null ? new Section[0] : sections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                // Sorting lets setSections count the earlier sections with a running offset.
                return a.firstPosition - b.firstPosition;
            }
        });
        int offset = 0;
        for ( Section section : sorted ) {
            // firstPositions [3, 0] sort to [0, 3] and get rows 0 and 4: the item at base position
            // 3 is pushed down by the first title, so its own title takes row 4.
            section.sectionedPosition = section.firstPosition + offset;
            offset++;
        }
        mSections = sorted;
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        // A linear scan over the sections, run for every row bound, typed or given an id.
        for ( Section section : mSections ) {
            if ( section.sectionedPosition == position ) {
                return true;
            }
        }
        return false;
    }

    /** Position in the base list of the row at sectionedPosition, or NO_POSITION for a title. */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if ( isSectionHeaderPosition(sectionedPosition) ) {
            return RecyclerView.NO_POSITION;
        }
        int offset = 0;
        // Subtracts one for each title at or above the row. With titles at rows 0 and 4, row 5
        // gives 5 - 2 = 3 and row 1 gives 0.
        for ( Section section : mSections ) {
            if ( section.sectionedPosition > sectionedPosition ) {
                break;
            }
            offset--;
        }
        return sectionedPosition + offset;
    }

    @Override
    public int getItemCount() {
        // an emptied base list has no title rows either, until its sections are set again
        return mBaseAdapter.getItemCount() == 0 ? 0 : mBaseAdapter.getItemCount() + mSections.length;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position) ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Counts down from Integer.MAX_VALUE (row 0 gives 2147483647), so title ids are unlikely
        // to meet small base ids.
        return isSectionHeaderPosition(position) ? Integer.MAX_VALUE - position
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if ( viewType == SECTION_TYPE ) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ( isSectionHeaderPosition(position) ) {
            for ( Section section : mSections ) {
                if ( section.sectionedPosition == position ) {
                    ((SectionViewHolder) holder).title.setText(section.title);
                    break;
                }
            }
        } else {
            // The base adapter binds a holder it created itself, since non-title view types were
            // passed to its onCreateViewHolder.
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }
}
