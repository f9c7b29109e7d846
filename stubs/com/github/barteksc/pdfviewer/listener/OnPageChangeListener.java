// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer.listener): told when the shown page changes.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
