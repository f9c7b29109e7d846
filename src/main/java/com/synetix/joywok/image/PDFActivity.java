/*
 * Displays a PDF that comes either from a JMAttachment or from a URL and a name, passed in the
 * intent by the two newInstance methods. onCreate reads the extras and any saved page, and then
 * loadData picks a cache path from the MD5 of the download URL. It either opens the cached file at
 * once or downloads it behind a progress bar and calls setData when the download is done. setData
 * renders the file from pageNumber, and onPageChanged keeps pageNumber and the menu's page label
 * current, so a recreated activity reopens on the same page.
 */
package com.synetix.joywok.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.DownloadCallback;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.XUtil;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.ScrollBar;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;

/**
 * PDF viewer
 */
public class PDFActivity extends BaseActionBarActivity implements OnPageChangeListener {
    private PDFView pdfView;
    private JMAttachment mFilePdf;
    private TextView mSchedule;

    /**
     * Subfolder of the app cache directory that holds the downloaded PDFs, each named by the MD5
     * of its URL.
     */
    private static final String PDF_FOLDER = "/Joywok_PDF/";

    private ProgressBar pb;
    private String filePath;

    /**
     * Page to open at; it is restored from saved state and updated on every page change.
     */
    private int pageNumber = 0;
    public static final String PAGE_NUMBER = "PageNumber";

    public static final String PATH_URI = "PathUri";

    public static final String FILE_NAME = "FileName";

    private static final String FILE_PDF = "FilePDF";

    private static final String FILE_URL = "FileUrl";
    private String downloadUrl;
    private ScrollBar scrollBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        // The saved page is read before loading, so defaultPage starts the view there.
        if (savedInstanceState != null) {
            pageNumber = savedInstanceState.getInt(PAGE_NUMBER);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFilePdf = (JMAttachment) getIntent().getSerializableExtra(FILE_PDF);
        // An attachment supplies the title and the URL; otherwise the URL and name extras from the
        // second newInstance are used.
        if ( mFilePdf != null ) {
            setTitle(mFilePdf.name);
        } else {
            downloadUrl = getIntent().getStringExtra(FILE_URL);
            String name = getIntent().getStringExtra(FILE_NAME);
            setTitle(name);
        }

        pb = (ProgressBar) findViewById(R.id.pb);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        scrollBar = (ScrollBar) findViewById(R.id.scrollBar);
        pdfView.setScrollBar(scrollBar);
        loadData();
    }

    private void loadData() {
        String download = mFilePdf != null ? mFilePdf.download : downloadUrl;
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onCompleted(Exception e, File result) {
                super.onCompleted(e, result);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pb.setVisibility(View.GONE);
                    }
                });
                if (e == null) {
                    setData();
                } else {
                    Lg.d("onCompleted--->Error");
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PDFActivity.this, R.string.common_load_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onProgress(long downloaded, long total) {
                super.onProgress(downloaded, total);
                // Percent is computed as a float and then truncated: 512 of 2048 bytes gives 25.
                int process = (int) ((downloaded * 1.0f / total) * 100);
                pb.setProgress(process);
                // Exactly 100 hides the bar here; onCompleted hides it in any case. runOnUiThread
                // keeps the visibility change on the main thread.
                if (process == 100) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pb.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };

        // The same URL always maps to the same cache file, so opening it again reuses that file.
        String md5 = XUtil.getMD5(download);
        //获取附件对应MD5存储的文件路径
        filePath = XUtil.getCacheDir(this) + PDF_FOLDER + md5 + ".pdf";
        Lg.d(filePath);
        File dFile = new File(filePath);
        // && binds tighter than ||, so the file is reused if it exists and either it is an
        // attachment whose length equals file_size, or there is no attachment size to check. For
        // example, a 1000-byte leftover for a 2048-byte attachment is downloaded again.
        if (dFile.exists() && (mFilePdf != null && dFile.length() == mFilePdf.file_size || mFilePdf == null)) {//判断是否已经下载过 该文件
            pb.setVisibility(View.GONE);
            setData();
        } else {
            if ( mFilePdf != null ) {
                FileReq.download(this, download, dFile, callback, true);
            } else {
                FileReq.download(this, download, dFile, callback, false, true);
            }

        }
    }

    private void setData() {
        // filePath is a plain path with no scheme, so it is turned into a file:// uri.
        Uri uri = Uri.fromFile(new java.io.File(filePath));
        PDFView.Configurator pdfUri = pdfView.fromUri(uri)
                .defaultPage(pageNumber)
                .onPageChange(PDFActivity.this)
                .swipeVertical(true)
                .showMinimap(false)
                .enableAnnotationRendering(true);

        pdfUri.load();
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        pageNumber = page;
        // mSchedule is created in onCreateOptionsMenu, which may run after the first page
        // callbacks, so it can still be null here.
        if (mSchedule != null) {
            mSchedule.setText(String.format("%s / %s", page, pageCount));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(PAGE_NUMBER, pageNumber);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pageNumber = savedInstanceState.getInt(PAGE_NUMBER);
    }

    /**
     * Opens the viewer for an attachment, whose name becomes the title and whose download URL and
     * file_size decide the caching.
     */
    public static void newInstance(Context context, JMAttachment file) {
        Intent intent = new Intent(context, PDFActivity.class);
        intent.putExtra(FILE_PDF, file);
        context.startActivity(intent);
    }

    /**
     * Opens the viewer for a bare URL; a cached copy of it is reused without any size check.
     */
    public static void newInstance(Context context, String url, String name) {
        Intent intent = new Intent(context, PDFActivity.class);
        intent.putExtra(FILE_URL, url);
        intent.putExtra(FILE_NAME, name);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        MenuItem rightItem = menu.findItem(R.id.action_app_setting);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The menu item's action view is a button layout whose text view serves as the page label;
        // it starts empty until the first page change.
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        rightItem.setActionView(v);
        mSchedule = (TextView) v.findViewById(R.id.buttonOK);
        mSchedule.setTextColor(Color.WHITE);
        mSchedule.setText("");
        return true;
    }
}
