/*
 * Resolves crash log files inside a "crashlog" folder under the app's internal files directory,
 * creating the folder on demand so callers can write straight to the returned file.
 */
package com.synetix.joywok.global;

import android.content.Context;

import java.io.File;

public class FilePath {

    public static File getCrashFile(Context context, String filename) {
        File r = null;
        final File folder = getCrashFolder(context);
        if (folder != null) {
            r = new File(folder, filename);
            if (null != r && !r.getParentFile().exists()) {
                r.getParentFile().mkdirs();
            }
        }
        return r;
    }

    public static File getCrashFolder(Context context) {
        final File r = new File(context.getFilesDir(), "crashlog");
        if (null != r && !r.exists()) {
            r.mkdirs();
        }
        return r;
    }
}
