// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer): a PDF view. PDF rendering is not rebuilt: the view takes the document and its settings and renders nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

public class PDFView extends RelativeLayout {

    private ScrollBar mScrollBar;
    private Uri mUri;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollBar(ScrollBar scrollBar) {
        mScrollBar = scrollBar;
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public class Configurator {
        private final Uri mSource;
        private int mDefaultPage = 0;
        private OnPageChangeListener mOnPageChangeListener;
        private boolean mSwipeVertical = false;
        private boolean mShowMinimap = false;
        private boolean mAnnotationRendering = false;

        private Configurator(Uri uri) {
            mSource = uri;
        }

        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            mOnPageChangeListener = listener;
            return this;
        }

        public Configurator swipeVertical(boolean vertical) {
            mSwipeVertical = vertical;
            return this;
        }

        public Configurator showMinimap(boolean show) {
            mShowMinimap = show;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            mAnnotationRendering = enable;
            return this;
        }

        /**
         * Only keeps the URI. Page, listener and display settings are never used, no page is
         * drawn, and onPageChanged is never called, unlike the library, which opens and renders
         * the document here.
         */
        public void load() {
            mUri = mSource;
        }
    }
}
