/*
 * Event carrying the list-or-grid state; SectionedFileRecyclerAdapter subscribes to it and copies
 * isList into its search header icon.
 */
package com.synetix.joywok.events;

/**
 * 切换文件分组图标事件, isList 为当前是否以列表显示
 */
public class ChangeFileSectionIconEvent {

    public boolean isList;

    public ChangeFileSectionIconEvent() {
        super();
    }
}
