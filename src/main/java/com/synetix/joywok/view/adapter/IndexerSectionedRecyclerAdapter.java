/*
 * Groups a pre-sorted list of raw items into contiguous sections that share a header character,
 * and maps the base adapter's section and position calls onto that list. getSectionCount rebuilds
 * the section table from getSortedRawDatas each time it runs, and every other override reads that
 * table, so it must be called first. Item binds are turned back into raw-list indices and passed
 * to onBindItemViewHolderWithRawPosition, which subclasses override to bind their data.
 */
package com.synetix.joywok.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class IndexerSectionedRecyclerAdapter<O, VH extends RecyclerView.ViewHolder, F extends RecyclerView.ViewHolder>
        extends SectionedRecyclerViewAdapter_jw<IndexerHeaderHolder, VH, F> {

    /**
     * Section table read by every override; it stays null until getSectionCount has seen a
     * non-null data list.
     */
    private List<IndexSection> mSections = null;

    @Override
    protected int getSectionCount() {
        List<O> rawDatas = getSortedRawDatas();
        int sectionCount = 0;
        // A null list gives zero sections and leaves the previous table in place.
        if (rawDatas != null) {
            mSections = findShowSections(rawDatas);
            sectionCount = mSections.size();
        }
        return sectionCount;
    }

    @Override
    protected int getItemCountForSection(int section) {
        IndexSection is = mSections.get(section);
        // toIndex is exclusive, so a section with fromIndex 2 and toIndex 5 holds 3 items.
        return is.toIndex - is.fromIndex;
    }

    @Override
    protected boolean hasHeaderInSection(int section) {
        // A section whose header char equals the NO_HEAD marker is shown without a header row.
        return mSections.get(section).headChar != IndexSection.NO_HEAD;
    }

    @Override
    protected IndexerHeaderHolder onCreateSectionHeaderViewHolder(ViewGroup parent,
            int viewType) {
        return IndexerHeaderHolder.newInstance(getContext());
    }

    @Override
    protected void onBindSectionHeaderViewHolder(IndexerHeaderHolder holder, int section) {
        holder.onBind(mSections.get(section).headChar);
    }

    @Override
    protected void onBindItemViewHolder(VH holder, int section,
            int position) {
        onBindItemViewHolderWithRawPosition(holder, getRawDataPosition(section, position));
    }

    protected void onBindItemViewHolderWithRawPosition(VH holder, int rawPosition) {
    }

    // 通过页面中的数据位置获取初始数据中的该数据位置
    private int getRawDataPosition(int section, int indexInSection) {
        // Example: if section 1 starts at raw index 2, its item 1 is raw index 3.
        return mSections.get(section).fromIndex + indexInSection;
    }

    // 通过页面中的标题得到position
    public int getSectionPositionInAllWithIndex(char c) {
        // Returns -1 when no section has header char c; otherwise the first matching section's
        // position from the base class's getSectionPositionInAll.
        int position = -1;
        int size = mSections.size();
        for (int i = 0; i < size; i++) {
            if (mSections.get(i).headChar == c) {
                position = getSectionPositionInAll(i);
                break;
            }
        }
        return position;
    }

    /**
     * 分析出需要显示的组
     */
    private List<IndexSection> findShowSections(List list) {
        List<IndexSection> oList = new ArrayList<>();
        char curChar = 0;
        IndexSection curSection = null;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            O item = (O) list.get(i);
            char ichar = getItemHeaderChar(item);
            // Relies on the ascending sort: a new section opens at each change of header char, so
            // equal chars that are not adjacent would give two sections. Example: A, A, B gives A
            // covering [0,2) and B covering [2,3).
            if (ichar != curChar) {
                IndexSection newSection = new IndexSection();
                oList.add(newSection);
                newSection.headChar = ichar;
                newSection.fromIndex = i;

                if (curSection != null) {
                    curSection.toIndex = i;
                }
                curChar = ichar;
                curSection = newSection;
            }
            // The last open section is closed at size; an empty list produces no sections.
            if (i == (size - 1)) {
                if (curSection != null) {
                    curSection.toIndex = size;
                }
            }
        }
        return oList;
    }

    // 数据段, 此数据段用于记录该段的索引起始坐标
    class IndexSection {
        public static final char NO_HEAD = '\u00FA';
        private char headChar = NO_HEAD;
        private int fromIndex = 0;
        private int toIndex = 0;
    }

    /**
     * 返回所有需要分类的数据的集合
     * <br> 注意:
     * <br> 集合必须已经按照元素的header char升序排列完成
     *
     * @return (null for nothing)
     */
    public abstract List<O> getSortedRawDatas();

    /**
     * 获取一个Item的header char
     */
    public abstract char getItemHeaderChar(O item);

    /**
     * 获取Context
     */
    public abstract Context getContext();

}
