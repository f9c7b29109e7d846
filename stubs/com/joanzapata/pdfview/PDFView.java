// Stand-in for the joanzapata android-pdfview (com.joanzapata.pdfview): a PDF view. PDF rendering is not rebuilt: the view takes the file and its settings and renders nothing.
package com.joanzapata.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class PDFView extends View {

    private File mFile;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File mSource;
        private int mDefaultPage = 1;

        private Configurator(File file) {
            mSource = file;
        }

        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public void load() {
            mFile = mSource;
        }
    }
}
