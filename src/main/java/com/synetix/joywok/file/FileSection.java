package com.synetix.joywok.file;

import com.synetix.joywok.data.JMAttachment;

import java.util.List;

/**
 * 文件分组: one section of the file list, a title (may be empty) and its attachments.
 */
public class FileSection {
    public String title;
    public List<JMAttachment> items;

    public FileSection(String title, List<JMAttachment> items) {
        this.title = title;
        this.items = items;
    }
}
