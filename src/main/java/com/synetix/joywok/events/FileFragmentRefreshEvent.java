/*
 * Data-free signal object; constructing it only calls super().
 */
package com.synetix.joywok.events;

/**
 * 刷新文件模块事件
 */
public class FileFragmentRefreshEvent {

    public FileFragmentRefreshEvent() {
        super();
    }
}
