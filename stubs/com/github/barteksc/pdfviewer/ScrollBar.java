// Stand-in for AndroidPdfViewer (com.github.barteksc.pdfviewer): the scroll bar beside a PDFView (a plain view here).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScrollBar extends View {

    public ScrollBar(Context context) {
        super(context);
    }

    public ScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
