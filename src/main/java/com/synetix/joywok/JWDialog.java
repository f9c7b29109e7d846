/*
 * Keeps at most one progress dialog on screen through a single static AlertDialogPro reference
 * that every method shares. The show methods build a dialog with an inflated text layout only when
 * isShowing reports none visible, so a call made while one is already up is ignored. dismissDialog
 * posts the dismissal, then an optional follow-up task, to the main thread. isShowing also drops
 * the reference once its owner activity is finishing or destroyed.
 */
package com.synetix.joywok;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;

public class JWDialog {
    public static final int STYLE_PROGRESS_INFO = 0;

    /**
     * Null when no dialog is tracked; replaced on each successful show call and cleared by
     * dismissDialog or isShowing.
     */
    private static AlertDialogPro mDialog;

    public static void showDialog(Context context, int style, String info) {
        showDialog(context, style, info, true);
    }

    public static void showDialog(Context context, int style, String info, boolean cancelable) {
        if (!JWDialog.isShowing()) {
            mDialog = new AlertDialogPro.Builder(context).create();
            if (context instanceof Activity) {
                mDialog.setOwnerActivity((Activity) context);
            }
            mDialog.setCanceledOnTouchOutside(false);


            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Only STYLE_PROGRESS_INFO has a case, so any other style shows a dialog with no
            // custom view.
            switch (style) {
                case STYLE_PROGRESS_INFO:
                    ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.dialog_progress_info, null);
                    TextView tv = (TextView)vg.findViewById(R.id.textView1);
                    tv.setText(info);
                    mDialog.setView(vg);
                    break;
            }

            // With cancelable false, the back key cannot close the dialog, and touch-outside is
            // already off, so only dismissDialog removes it.
            mDialog.setCancelable(cancelable);
            mDialog.show();
        }
    }

    public static void showDialog(final Activity activity, String info) {
        if (!JWDialog.isShowing()) {
            final int style = STYLE_PROGRESS_INFO;
            mDialog = new AlertDialogPro.Builder(activity).create();
            mDialog.setOwnerActivity(activity);
            mDialog.setCanceledOnTouchOutside(false);
            // Cancelling here, by the back key since touch-outside is off, also finishes the
            // owning activity.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            });
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (style) {
                case STYLE_PROGRESS_INFO:
                    ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.dialog_progress_info, null);
                    TextView tv = (TextView)vg.findViewById(R.id.textView1);
                    tv.setText(info);
                    mDialog.setView(vg);
                    break;
            }

            mDialog.show();
        }
    }

    public static void dismissDialog(final Runnable postTask) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    mDialog = null;
                }
            }
        };
        // Both runnables go to the same main-thread queue in order, so postTask runs only after
        // the dialog is dismissed and mDialog is cleared.
        mainHandler.post(myRunnable);

        if (postTask != null){
            mainHandler.post(postTask);
        }
    }

    public static boolean isShowing(){
        if (mDialog != null) {
            Activity owner = mDialog.getOwnerActivity();
            // isDestroyed exists only from API 17, so older devices check isFinishing alone;
            // clearing a stale reference lets a later activity show its own dialog.
            if (owner != null && (owner.isFinishing()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && owner.isDestroyed()))) {
                mDialog = null;
            }
        }
        if (mDialog != null && mDialog.isShowing()) {
            return true;
        }
        return false;
    }
}
