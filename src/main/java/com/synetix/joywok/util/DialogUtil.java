/*
 * Builds and shows dialogs from inflated layouts with AlertDialogPro, wires their buttons to an
 * optional MDialogListener, and forwards waiting-dialog calls to JWDialog. Each show method
 * inflates a layout, then fills or hides its text views. It then creates the dialog and calls
 * show, and only after that attaches click handlers that dismiss the dialog before calling the
 * listener. The resource-ID overload of showDialog turns IDs into strings and delegates to the
 * string overload, so both follow the same null-hides-the-view rules. The class has no fields, and
 * each call builds a new dialog.
 */
package com.synetix.joywok.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.util.listener.MDialogListener;

public class DialogUtil {

    /**
     * 显示自定义样式Dialog
     *
     * @param context
     * @param logo
     * @param title
     * @param content
     * @param cancelStr
     * @param doneStr
     * @param listener
     */
    public static void showDialog(Context context, int logo, String title,
                                  String content, String cancelStr, String doneStr,
                                  final MDialogListener listener) {
        // Inflated with a null root. Each findViewById below must find its ID in my_dialog, or the
        // later setText or setVisibility calls throw NullPointerException.
        View dialog = View
                .inflate(context, R.layout.my_dialog, null);
        ImageView iv_logo = (ImageView) dialog.findViewById(R.id.logo);
        TextView tv_title = (TextView) dialog.findViewById(R.id.text_title);
        TextView tv_content = (TextView) dialog.findViewById(R.id.text_content);
        ImageView close = (ImageView) dialog.findViewById(R.id.imageView_close);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);


        // A logo of 0 means no image: the view keeps whatever visibility the layout gives it, and
        // only a non-zero resource makes it visible.
        if (logo != 0) {
            iv_logo.setImageResource(logo);
            iv_logo.setVisibility(View.VISIBLE);
        }
        // Each null string hides its view with GONE so the layout collapses around it. With both
        // button strings null, the close icon is the only wired way to dismiss.
        if (title != null) {
            tv_title.setText(title);
        } else {
            tv_title.setVisibility(View.GONE);
        }

        if (content != null) {
            tv_content.setText(content);
        } else {
            tv_content.setVisibility(View.GONE);
        }
        if (cancelStr != null) {
            tv_cancel.setText(cancelStr);
        } else {
            tv_cancel.setVisibility(View.GONE);
        }
        if (doneStr != null) {
            tv_ok.setText(doneStr);
        } else {
            tv_ok.setVisibility(View.GONE);
        }

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
        final AlertDialogPro dialogPro = builder.create();
        // The custom view is set on the created dialog rather than the builder. The handlers below
        // capture dialogPro, which is why it is final.
        dialogPro.setView(dialog);

        dialogPro.show();

        // The dialog is dismissed before onCancel runs, and a null listener is allowed.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPro.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPro.dismiss();
                if (listener != null) {
                    listener.onDone();
                }
            }
        });
        // The close icon only dismisses. Unlike the two buttons, it calls neither onCancel nor
        // onDone, and this dialog has no dismiss listener, so the caller gets no callback.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPro.dismiss();
            }
        });

    }

    /**
     * Unlike showDialog, resource IDs are tested with > 0 rather than != 0. A non-positive infoRes
     * leaves whatever text the layout defines, and a non-positive button ID hides that button.
     */
    public static void showSimpleInfoDialog(Context context, int infoRes, int cancelRes, int doneRes, MDialogListener listener, boolean cancelOnTouchOutside) {
        View view = View
                .inflate(context, R.layout.dialog_simple_info, null);
        TextView tv_info = (TextView) view.findViewById(R.id.tv_info);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_ok = (TextView) view.findViewById(R.id.tv_ok);


        if (infoRes > 0) {
            tv_info.setText(infoRes);
        }
        if (cancelRes > 0) {
            tv_cancel.setText(cancelRes);
        } else {
            tv_cancel.setVisibility(View.GONE);
        }
        if (doneRes > 0) {
            tv_ok.setText(doneRes);
        } else {
            tv_ok.setVisibility(View.GONE);
        }

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
        final AlertDialogPro dialogPro = builder.create();
        dialogPro.setView(view);

        dialogPro.show();
        // Decides whether tapping outside the dialog dismisses it; it is set after show.
        dialogPro.setCanceledOnTouchOutside(cancelOnTouchOutside);

        // onDismiss fires whenever the dialog closes, including through the button handlers below.
        // A button tap therefore reaches the listener as both onDismiss and onCancel or onDone.
        dialogPro.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPro.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogPro.dismiss();
                if (listener != null) {
                    listener.onDone();
                }
            }
        });

    }

    /**
     * 显示最后一个参与者的提示
     *
     * @param context
     */
    public static void showLastParticipantDialog(Context context) {

        // Only the close icon gets a handler; the rest of the_last_tip_dialog is static content.
        View dialog = View
                .inflate(context, R.layout.the_last_tip_dialog, null);
        ImageView close = (ImageView) dialog.findViewById(R.id.imageView_close);


        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
        final AlertDialogPro dialogPro = builder.create();
        dialogPro.setView(dialog);

        dialogPro.show();


        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPro.dismiss();
            }
        });

    }

    /**
     * 提示分享不能切换
     * @param context
     */
    public static void showSharingCanNotBeSwitched(Context context){
        // Same pattern as showLastParticipantDialog with a different layout: the close icon is the
        // only view given a handler.
        View dialog = View
                .inflate(context, R.layout.dialog_sharing_can_not_be_switched, null);
        ImageView close = (ImageView) dialog.findViewById(R.id.imageView_close);

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
        final AlertDialogPro dialogPro = builder.create();
        dialogPro.setView(dialog);

        dialogPro.show();


        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogPro.dismiss();
            }
        });
    }

    /**
     * 根据资源ID显示自定义样式Dialog
     *
     * @param context
     * @param logo
     * @param title
     * @param content
     * @param cancelStr
     * @param doneStr
     * @param listener
     */
    public static void showDialog(Context context, int logo, int title,
                                  int content, int cancelStr, int doneStr,
                                  final MDialogListener listener) {
        // Each ID of 0 stays null, which the string overload turns into a hidden view. For
        // example, title=0 with a valid content ID shows just the content text. The logo passes
        // through unchanged because that overload already treats 0 as no image.
        String sTitle = null;
        String sContent = null;
        String sCancelStr = null;
        String sDoneStr = null;
        if (title != 0) {
            sTitle = context.getResources().getString(title);
        }
        if (content != 0) {
            sContent = context.getResources().getString(content);
        }
        if (cancelStr != 0) {
            sCancelStr = context.getResources().getString(cancelStr);
        }
        if (doneStr != 0) {
            sDoneStr = context.getResources().getString(doneStr);
        }


        showDialog(context, logo, sTitle, sContent, sCancelStr, sDoneStr, listener);

    }

    /**
     * Uses the shared app_waiting text as the message. The three-argument overload below lets the
     * caller choose the text and cancelability.
     */
    public static void waitingDialog(Context context) {

        JWDialog.showDialog(context, 0, context.getResources().getString(R.string.app_waiting));

    }

    public static void waitingDialog(Context context, String str, boolean cancelable) {

        JWDialog.showDialog(context, 0, str, cancelable);

    }

    /**
     * Passes null to JWDialog.dismissDialog; what that closes is decided there.
     */
    public static void dismissDialog() {
        JWDialog.dismissDialog(null);
    }

    /**
     * 显示信息提醒的Dialog
     *
     * @param context
     */
    public static void showLoginReportTheLossDialog(Context context) {
        // Uses the builder's standard title, message and positive button instead of a custom
        // layout. The button gets no click listener of its own.
        new AlertDialogPro.Builder(context)
                .setTitle(R.string.login_report_the_loss_title)
                .setMessage(R.string.login_report_the_loss_message)
                .setPositiveButton(R.string.app_iknow, null)
                .show();
    }

    /**
     * A title resource of 0 or less is skipped. dialogListener is called with the tapped item's
     * position as its which argument.
     */
    public static void showMenuDialog(Context context, int title, String[] items, DialogInterface.OnClickListener dialogListener) {
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
        if (title > 0) {
            builder.setTitle(title);
        }
        builder.setItems(items, dialogListener);
        builder.show();
    }
}
