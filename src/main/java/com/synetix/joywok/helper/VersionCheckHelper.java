/*
 * Checks stored release info against the installed version name and, when a newer version is
 * found, shows an upgrade dialog that downloads and installs the new APK. Optional updates go
 * through the system DownloadManager; a registered broadcast receiver launches the installer once
 * the download with the saved id completes. Forced updates download through FileReq into a
 * non-cancelable progress dialog, with a handler that refreshes the progress views and a watchdog
 * that marks the download failed if no bytes arrive for 10 seconds. Both paths launch the
 * installer only for an APK whose package name and signatures match the installed app. The
 * progress fields are written by the download callback and read by the handler, and release() must
 * run to unregister the receiver.
 */
package com.synetix.joywok.helper;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.DownloadCallback;
import com.synetix.joywok.util.FileUtil;
import com.synetix.joywok.util.Lg;

import java.io.File;
import java.text.NumberFormat;
import java.util.Arrays;

public class VersionCheckHelper {
    /**
     * Read from preferences in checkVersion; the value 1 selects the forced path, and any other
     * value selects the optional path. It must be loaded before the dialog or its click handler
     * reads it.
     */
    private int forceupdate;
    private Context mContext = null;
    private File fileResult;
    private DownloadCompleteReceiver mDownloadReceiver = null;
    /**
     * Stays 0 until a DownloadManager download is enqueued, and the receiver ignores completions
     * while it is 0 or below.
     */
    private long mDownloadId = 0;
    /**
     * Fallback path for the receiver when the DownloadManager URI cannot be resolved to a file
     * path.
     */
    private File mDownloadFile = null;
    private Handler mHandler = null;
    private String newVersion;
    private String lastVersionLink;
    private String lastVersionDescription;
    /**
     * Both counts are written by the FileReq progress callback and read by the handler, the
     * watchdog and getPercent.
     */
    private long mDownloaded;
    private long mTotal;
    private TextView textViewTitle;
    private View linearLayoutSchedule;
    private TextView textViewDownloadFailed;
    private TextView textViewButton;
    private TextView percent;
    private ProgressBar progress;
    private TextView status;
    private TextView size;
    /**
     * Decides whether the dialog button retries the download or installs the file.
     */
    private boolean isDownloadFailed = false;
    /**
     * Static, so it is shared by every instance: once a forced dialog has been shown in this
     * process, later forced checks return without showing another.
     */
    public static boolean isShownForcedUpgrade = false;

    /**
     * The stored context supplies resources, the package manager and system services, while the
     * context passed to checkVersion hosts the first dialog.
     */
    public VersionCheckHelper(Context context) {
        mContext = context;
    }

    /**
     * Example: a stored "2.0" against an installed "1.9.5" compares two components and finds 2 > 1
     * at the first one, so the dialog opens; equal versions such as "2.1" and "2.1" run the loop
     * to the end without an update.
     */
    public void checkVersion(Context context) {
        newVersion = Preferences.getString("ClientVersion", "");
        lastVersionLink = Preferences.getString("LastVersionLink", "");
        lastVersionDescription = Preferences.getString("LastVersionDescription", "");
        forceupdate = Preferences.getInteger(Preferences.KEY.FORCEUPDATE, 0);

        // Without both a version and a link there is nothing to offer, so the method logs and
        // stops.
        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(lastVersionLink)) {
            Lg.e("AppSettingActivity/clientVersion or lastVersionLink can't be null");
            return;
        }
        PackageInfo packInfo = null;
        try {
            packInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The installed version cannot be read here, so the method returns silently and shows no
        // dialog.
        if (packInfo == null || TextUtils.isEmpty(packInfo.versionName)) {
            return;
        }
        String oldVersion = packInfo.versionName;

        String[] newVds = newVersion.split("\\.");
        String[] oldVds = oldVersion.split("\\.");
        boolean hasUpdate = false;
        int length;
        // The loop limit is the smaller component count, so neither array is indexed past its end.
        if (newVds.length < oldVds.length) {
            length = newVds.length;
        } else {
            length = oldVds.length;
        }

        // Only the leading components both versions share are compared, so "2.1.1" against an
        // installed "2.1" finds no update. Components compare as numbers, so "3.10" beats "3.9". A
        // non-numeric component skips the check and no dialog is shown.
        for (int i = 0; i < length; i++) {
            int n;
            int o;
            try {
                n = Integer.valueOf(newVds[i]);
                o = Integer.valueOf(oldVds[i]);
            } catch (NumberFormatException e) {
                return;
            }
            if (n > o) {
                hasUpdate = true;
                break;
            } else if (n < o) {
                break;
            }
        }

        if (hasUpdate) {
            showDialogForNewVersion(newVersion, lastVersionDescription, lastVersionLink, context);
        }
    }

    /**
     * For a forced update, the static flag is set before the dialog is built, so a second call
     * returns at once. A "later" button is added only for optional updates, and the dialog cannot
     * be cancelled.
     */
    private void showDialogForNewVersion(String newVersion, String vDesp, String vLink, Context context) {
        if (forceupdate == 1) {
            if (isShownForcedUpgrade) {
                return;
            }
        }
        if (forceupdate == 1) {
            isShownForcedUpgrade = true;
        }

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);

        String s = mContext.getResources().getString(R.string.find_news);
        String sNewVersion = s + "  " + newVersion;
        builder.setTitle(sNewVersion).setMessage(vDesp).setPositiveButton(mContext.getResources()
                        .getString(R.string.upgrade),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Both download paths write under the external storage directory, so the
                        // download starts only when that storage is mounted; otherwise a toast is
                        // shown.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                            // A forced update uses the in-app download with its own progress
                            // dialog; an optional update is handed to the system DownloadManager.
                            if (forceupdate == 1) {
                                doIonDownloadFile(vLink);
                            } else {
                                doDownloadFile(vLink);
                                if (mDownloadId > 0) {
                                }
                            }

                        } else {
                            Toast.makeText(mContext.getApplicationContext(), R.string.sd_not_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        if (forceupdate != 1) {
            builder.setNegativeButton(R.string.later, null);
        }
        builder.setCancelable(false);
        builder.show();
        MainActivity.upgradeTips = true;
    }


    /**
     * Only logs the percentage reported by mProgressQueryTask.
     */
    private void onPregressBack(int percent) {
        Lg.d("更新下载:" + percent + "%");
    }

    /**
     * An empty link does nothing. Any earlier receiver is unregistered first, so only one is
     * registered at a time. The receiver is registered before the download is enqueued so it is
     * already listening when the completion broadcast arrives.
     */
    public void doDownloadFile(String link) {
        if (!TextUtils.isEmpty(link)) {
            if (mDownloadReceiver != null) {
                release();
            }

            mDownloadReceiver = new DownloadCompleteReceiver();

            mContext.registerReceiver(mDownloadReceiver // register broadcast receiver
                    , new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            DownloadManager.Request down = new DownloadManager.Request(
                    Uri.parse(link));
            down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            // The file is kept so the receiver can fall back to its path; newVersionFile empties
            // the APK directory first.
            mDownloadFile = newVersionFile();
            down.setDestinationUri(Uri.fromFile(mDownloadFile));

            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);// download service
            // The returned id is what the receiver matches against the id in each completion
            // broadcast.
            mDownloadId = manager.enqueue(down);

        }
    }

    /**
     * The progress dialog is shown before the download starts because the callbacks write into its
     * views. The first watchdog check is scheduled for 10 seconds later.
     */
    public void doIonDownloadFile(String link) {
        NetHelper.checkNetwork(mContext,true);


        showDownloadingDialog();
        handler.sendEmptyMessageDelayed(1, 10000);
        FileReq.download(mContext, link, newVersionFile(), new DownloadCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                super.onProgress(downloaded, total);
                mDownloaded = downloaded;
                mTotal = total;
                // The callback only stores the counts; the views are updated in handleMessage on
                // the handler's thread.
                handler.sendEmptyMessage(0);


            }

            @Override
            public void onCompleted(Exception e, File result) {
                super.onCompleted(e, result);

                if (e != null) {
                    downloadFailed();
                } else {
                    // Completion without an exception still goes through the signature check
                    // inside downloadSucess.
                    downloadSucess(result);

                }

            }

        }, false, true);


    }

    /**
     * Inflates the progress layout and keeps its views in fields that downloadFailed,
     * downloadSucess and the handler later update, so it must run before any download callback.
     * The title is formatted with newVersion, which checkVersion sets.
     */
    public void showDownloadingDialog() {


        View dialog = View.inflate(mContext, R.layout.dialog_downloading_item, null);

        textViewTitle = dialog.findViewById(R.id.textView_title);
        linearLayoutSchedule = dialog.findViewById(R.id.linearLayout_schedule);
        textViewDownloadFailed = dialog.findViewById(R.id.textView_download_failed);
        textViewButton = dialog.findViewById(R.id.textView_button);

        percent = dialog.findViewById(R.id.percent);
        progress= dialog.findViewById(R.id.progress);

        status = dialog.findViewById(R.id.status);
        size = dialog.findViewById(R.id.size);

        String title = mContext.getString(R.string.upgrade_download_title);
        title = String.format(title, newVersion);
        textViewTitle.setText(title);


        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
        final AlertDialogPro dialogPro = builder.create();
        dialogPro.setView(dialog);
        dialogPro.setCancelable(false);

        builder.setPositiveButton(mContext.getResources()
                        .getString(R.string.upgrade),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });


        dialogPro.show();

        // After a failure, a tap closes this dialog and starts a new download with a new dialog.
        // Otherwise a tap installs the finished file, and taps during the download do nothing.
        textViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDownloadFailed) {
                    dialogPro.dismiss();
                    retry();
                    isDownloadFailed = false;
                } else {
                    if (fileResult != null) {
                        installApp(mContext, fileResult);
                    }
                }
            }
        });
    }

    /**
     * Downloads again from the link read from preferences in checkVersion.
     */
    private void retry() {
        doIonDownloadFile(lastVersionLink);
    }

    /**
     * Clearing the result and both counters and setting the failure flag makes neither watchdog
     * branch match, so the 10-second checks stop. The view then shows the failure text and a retry
     * button in place of the progress area.
     */
    private void downloadFailed() {
        fileResult = null;
        lastDownloaded = 0;
        mDownloaded = 0;
        isDownloadFailed = true;
        textViewDownloadFailed.setVisibility(View.VISIBLE);
        linearLayoutSchedule.setVisibility(View.GONE);
        textViewButton.setText(R.string.upgrade_download_retry);
    }

    /**
     * An APK that fails the signature check is treated as a failed download, so the user gets a
     * retry. A good file is stored, the button changes to install, and the installer opens at
     * once; the button can open it again later.
     */
    private void downloadSucess(File result) {
        if (result == null || !hasSameSignature(result.getPath())) {
            downloadFailed();
            return;
        }
        fileResult = result;
        textViewButton.setText(R.string.upgrade_download_install);
        installApp(mContext, result);
    }


    /**
     * Creates the main-looper handler lazily and starts polling the DownloadManager once per
     * second.
     */
    private void startQueryProgress() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.postDelayed(mProgressQueryTask, 1000);
    }

    /**
     * Message 0 refreshes the percent text, bar and size. For example, 524288 of 2097152 bytes
     * gives 524288*100/2097152 = 25, multiplying first so integer division keeps the precision.
     * Message 1 is the watchdog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                percent.setText(getPercent());

                int pro = mTotal == 0 ? 0 : (int) (mDownloaded * 100 / mTotal);
                progress.setProgress(pro);

                String sz = FileUtil.formatFileSize(mDownloaded) + "/" + FileUtil.formatFileSize(mTotal);
                size.setText(sz);
            } else if (msg.what == 1) {
                // If bytes arrived since the last check, the new count is stored and the check is
                // re-armed for 10 seconds. With no growth and no result, the download is failed.
                // Once the download has failed or a file exists, neither branch runs and the chain
                // stops.
                if (isDownloadFailed == false && mDownloaded > lastDownloaded && fileResult == null ) {
                    lastDownloaded = mDownloaded;
                    handler.sendEmptyMessageDelayed(1, 10000);
                } else if (isDownloadFailed == false && mDownloaded == lastDownloaded && fileResult == null) {
                    lastDownloaded = 0;
                    downloadFailed();
                }
            }
        }
    };

    /**
     * Byte count seen at the previous watchdog check; 0 after a failure, so the next run starts
     * comparing from zero.
     */
    private long lastDownloaded;


    /**
     * Builds <external storage>/<package>/apk/joywok_<current millis cast to int>.apk. An existing
     * directory is emptied so only the newest download remains, and a missing one is created.
     */
    private File newVersionFile() {
        String pkgname = mContext.getPackageName();
        String filename = String.format("/%s/apk/joywok_%d.apk", pkgname, (int) System.currentTimeMillis());
        File file = new File(Environment.getExternalStorageDirectory(), filename);
        File path = file.getParentFile();
        if (path.exists()) {
            FileUtil.clearFilesInDir(path);
        } else {
            path.mkdirs();
        }
        return file;
    }

    /**
     * Unregisters the receiver if one is registered and clears the field, so a second call does
     * nothing.
     */
    public void release() {

        if (mDownloadReceiver != null) {
            mContext.unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
    }

    /**
     * Acts only on the completion broadcast whose id equals mDownloadId. The signature check uses
     * the resolved file path or, failing that, mDownloadFile. A mismatch or missing path
     * unregisters the receiver without installing.
     */
    public class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // The guard also stops a broadcast with no id extra (defaulting to 0) from
                // matching when nothing was enqueued.
                if (mDownloadId <= 0) {
                    return;
                }
                long myDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (mDownloadId == myDownloadID) {
                    DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri file = manager.getUriForDownloadedFile(mDownloadId);

                    Intent intent2 = new Intent();
                    intent2.setAction("android.intent.action.VIEW");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    String type = "application/vnd.android.package-archive";

                    String path = FileUtil.getFilePathByUri(mContext, file);
                    String checkPath = !TextUtils.isEmpty(path) ? path
                            : (mDownloadFile != null ? mDownloadFile.getPath() : null);
                    if (checkPath == null || !hasSameSignature(checkPath)) {
                        release();
                        return;
                    }
                    // With no file path, the installer is given the content URI from
                    // DownloadManager; otherwise it gets a file URI for the path.
                    if (TextUtils.isEmpty(path)) {
                        intent2.setDataAndType(file, type);
                    } else {
                        intent2.setDataAndType(Uri.fromFile(new File(path)), type);
                    }

                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //需要处理异常
                    try {
                        context.startActivity(intent2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the install attempt whether or not startActivity threw, so the
                    // receiver handles at most one matching completion.
                    release();
                }
            }
        }
    }


    /**
     * Returns false when the archive cannot be parsed, names another package or has no signatures.
     * Arrays.equals then requires the same number of signatures, equal element by element and in
     * the same order as the installed app's.
     */
    private boolean hasSameSignature(String apkPath) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && installed.signatures != null
                    && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Repeats the signature check so every caller launches the installer only for a matching APK.
     * NEW_TASK is set because the context need not be an activity. Unlike the receiver, this
     * method lets a startActivity exception propagate.
     */
    public void installApp(Context context, File file) {
        if (file == null || !hasSameSignature(file.getPath())) {
            return;
        }
        Intent intent2 = new Intent();
        intent2.setAction("android.intent.action.VIEW");
        intent2.addCategory("android.intent.category.DEFAULT");
        String type = "application/vnd.android.package-archive";

        intent2.setDataAndType(Uri.fromFile(file), type);

        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent2);
    }

    /**
     * Caches the DownloadManager and reads the row for mDownloadId. It reschedules itself each
     * second while the percentage is at most 100, for example 300 of 1200 bytes gives 25. Polling
     * stops when no row is found or a query throws, and the cursor is always closed in finally.
     */
    private Runnable mProgressQueryTask = new Runnable() {

        DownloadManager manager = null;

        @Override
        public void run() {
            if (manager == null) {
                manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            }
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(mDownloadId);

            Cursor cursor = null;
            try {
                cursor = manager.query(query);

                if (cursor != null && cursor.moveToFirst()) {
                    long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int pregress = (int) (soFar * 100.0 / total);
                    if (pregress <= 100) {
                        mHandler.postDelayed(mProgressQueryTask, 1000);
                        onPregressBack(pregress);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {

                    cursor.close();
                }
            }
        }
    };

    /**
     * Formats the downloaded fraction with the locale's percent format. Raising the minimum
     * fraction digits to 2 also raises the maximum, so 1 of 3 bytes gives "33.33%" in an English
     * locale. A zero total gives 0.
     */
    public String getPercent() {
        Double result;
        if (mTotal == 0) {
            result = 0.0;
        } else {
            result = mDownloaded * 1.0 / mTotal;
        }
        NumberFormat nf = NumberFormat.getPercentInstance();
        nf.setMinimumFractionDigits(2);
        String percent = nf.format(result.doubleValue()); // 百分比
        return percent;
    }

}
