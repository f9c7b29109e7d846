/*
 * Empty adapter that puts Ion's progress, headers and completion callbacks in one object, so a
 * download caller overrides only the hooks it uses.
 */
package com.synetix.joywok.net.core;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.HeadersCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;

public class DownloadCallback implements ProgressCallback, FutureCallback<File>, HeadersCallback {
    @Override
    public void onProgress(long downloaded, long total) {

    }

    @Override
    public void onHeaders(HeadersResponse headers) {

    }

    @Override
    public void onCompleted(Exception e, File result) {

    }
}
