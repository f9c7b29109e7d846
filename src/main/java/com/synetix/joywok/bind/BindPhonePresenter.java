/*
 * Shows a prompt offering to bind a phone number and opens BindPhoneActivity from the continue
 * button; cancelling adds nothing beyond the base handling.
 */
package com.synetix.joywok.bind;

import android.content.Context;
import android.content.Intent;

import com.synetix.joywok.R;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.listener.MDialogListener;

/**
 * 绑定手机的逻辑控制。
 */

public class BindPhonePresenter {

    /**
     * Used both for string lookup and to start BindPhoneActivity.
     */
    private Context mContext;
    public BindPhonePresenter(Context context) {
        mContext = context;
    }


    public void bindPhoneDialog() {
        String content = mContext.getResources().getString(R.string.bind_phone_dialog_msg);
        String left = mContext.getResources().getString(R.string.cancel);
        String right = mContext.getResources().getString(R.string.bind_phone_continue);

        DialogUtil.showDialog(mContext, R.drawable.bind_phone_icon
                , null, content, left, right, new MDialogListener() {
                    @Override
                    public void onDone() {
                        // No intent flags are added, so mContext should be an Activity context for
                        // startActivity to work.
                        Intent bindPhoneIntent = new Intent(mContext, BindPhoneActivity.class);
                        mContext.startActivity(bindPhoneIntent);
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                    }
                });
    }

}
