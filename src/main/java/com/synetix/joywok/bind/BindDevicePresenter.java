/*
 * Drives a wristband binding flow through a chain of dialogs and server requests. Prompt methods
 * show a dialog whose listener either calls bindDevice or sends UsersReq.opdevice with one of the
 * TYPE_ codes. bindCallBack and unbindCallBack then read the status code: 0 leads to the success
 * path, and any other code leads to a failure dialog or toast. Success paths record DEVICE_STATUS
 * in Preferences, flip the optional switch and post a BindDeviceEvent. A JWDialog progress dialog
 * is opened before each bind or unbind request and closed in that callback's onCompleted.
 */
package com.synetix.joywok.bind;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.BindDeviceWrap;
import com.synetix.joywok.events.BindDeviceEvent;
import com.synetix.joywok.login.QRCodeLoginActivity;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.listener.MDialogListener;

import org.greenrobot.eventbus.EventBus;

/**
 * 绑定手环的逻辑控制。
 */

public class BindDevicePresenter {

    /**
     * Used for resources, dialogs and as the request context, and read by every method here, so it
     * must be supplied through the constructor.
     */
    private Context mContext;
    /**
     * May be null, in which case the success handlers skip updating it and also skip posting
     * BindDeviceEvent.
     */
    private SwitchCompat mSwitchCompat;

    /**
     * Operation codes passed as the type argument of UsersReq.opdevice.
     */
    public static int TYPE_UNBIND = 0;
    public static int TYPE_BIND = 1;
    public static int TYPE_NOT_BIND = 2;
    public static int TYPE_LOSS = 3;


    public BindDevicePresenter(Context context, SwitchCompat compat) {
        mContext = context;
        mSwitchCompat = compat;
    }


    /**
     * Offers two ways on: onDone opens QRCodeLoginActivity, and onCancel, behind the help button,
     * chains into bindOtherexpLanation.
     */
    public void bindOtherDialog() {
        String content = mContext.getResources().getString(R.string.app_bind_device_other_msg);
        String left = mContext.getResources().getString(R.string.app_help);
        String right = mContext.getResources().getString(R.string.app_bind_device_other_next);

        DialogUtil.showDialog(mContext, R.drawable.bind_dialog_other_icon
                , null, content, left, right, new MDialogListener() {
                    @Override
                    public void onDone() {
                        Intent QRCodeLoginIntent = new Intent(mContext, QRCodeLoginActivity.class);
                        mContext.startActivity(QRCodeLoginIntent);
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        bindOtherexpLanation();
                    }
                });

    }

    /**
     * Single-button dialog whose callbacks add nothing beyond the base behaviour, so dismissing it
     * ends this branch of the flow.
     */
    public void bindOtherexpLanation() {
        String content = mContext.getResources().getString(R.string.app_bind_device_other_description);
        String right = mContext.getResources().getString(R.string.app_iknow);

        DialogUtil.showDialog(mContext, R.drawable.bind_device_help_material,
                null, content, null, right, new MDialogListener() {

                    @Override
                    public void onDone() {
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                    }
                });

    }

    /**
     * Cancel does nothing more, while the confirm button starts the bind request through
     * isBindDeviceListener.
     */
    public void promptBindDevice() {
        String title = mContext.getResources().getString(R.string.app_bind_device_prompt_bind);
        String content = mContext.getResources().getString(R.string.app_bind_device_prompt_bind_content);
        String left = mContext.getResources().getString(R.string.cancel);
        String right = mContext.getResources().getString(R.string.app_bind_device_msg);

        DialogUtil.showDialog(mContext, R.drawable.bind_dialog_ing_icon
                , title, content, left, right, isBindDeviceListener);
    }

    /**
     * 跳到绑定流程。
     */
    public void promptBindDeviceForMainActivity() {
        // Same content and confirm button as promptBindDevice, but the left button reports a
        // not-bind choice through isBindDeviceListenerForMainActivity.
        String title = mContext.getResources().getString(R.string.app_bind_device_prompt_bind_main_activity);
        String content = mContext.getResources().getString(R.string.app_bind_device_prompt_bind_content);
        String left = mContext.getResources().getString(R.string.app_bind_device_not_bound_msg);
        String right = mContext.getResources().getString(R.string.app_bind_device_msg);

        DialogUtil.showDialog(mContext, R.drawable.bind_dialog_ing_icon
                , title, content, left, right, isBindDeviceListenerForMainActivity);
    }

    /**
     * 提示没有绑定的弹出框。
     */
    public void notBoundDialog() {
        String title = mContext.getResources().getString(R.string.app_bind_device_not_bound_title);
        String content = mContext.getResources().getString(R.string.app_bind_device_not_bount_content);
        String right = mContext.getResources().getString(R.string.app_iknow);
        // Passes a null listener, so nothing follows the acknowledgement.
        DialogUtil.showDialog(mContext, R.drawable.unbind_icon, title,
                content, null, right, null);
    }


    /**
     * 绑定成功
     */
    public void bindSucessDialog() {
        // Stores 1 for bound, and unbindSucess stores 0 under the same key, so the saved value
        // mirrors the last successful request.
        Preferences.saveInteger(Preferences.KEY.DEVICE_STATUS, 1);
        // The switch update and the event post are tied together: with no switch, subscribers are
        // not told about the bind either.
        if (mSwitchCompat != null) {
            mSwitchCompat.setChecked(true);
            BindDeviceEvent bindDeviceEvent = new BindDeviceEvent();
            bindDeviceEvent.isBind = true;
            EventBus.getDefault().post(bindDeviceEvent);
        }

        String title = mContext.getResources().getString(R.string.app_bind_device_sucess_title);
        String content = mContext.getResources().getString(R.string.app_bind_device_sucess_content);
        String right = mContext.getResources().getString(R.string.app_iknow);
        DialogUtil.showDialog(mContext, R.drawable.unbind_icon, title,
                content, null, right, null);
    }

    /**
     * 绑定失败
     */
    public void bindFailDialog() {
        String title = mContext.getResources().getString(R.string.app_bind_device_fail_title);
        String content = mContext.getResources().getString(R.string.app_bind_device_fail_content);
        String left = mContext.getResources().getString(R.string.cancel);
        String right = mContext.getResources().getString(R.string.app_bind_device_fail_retry);
        // The retry button calls bindDevice again, so a user can cycle through request, failure
        // and retry any number of times.
        DialogUtil.showDialog(mContext, R.drawable.bind_dialog_fail_icon, title,
                content, left, right, new MDialogListener() {
                    @Override
                    public void onCancel() {
                        super.onCancel();
                    }

                    @Override
                    public void onDone() {
                        super.onDone();
                        bindDevice();
                    }
                });
    }


    public void unbindSucess() {
        // Mirror of bindSucessDialog, with state 0 and isBind false.
        Preferences.saveInteger(Preferences.KEY.DEVICE_STATUS, 0);
        if (mSwitchCompat != null) {
            mSwitchCompat.setChecked(false);
            BindDeviceEvent bindDeviceEvent = new BindDeviceEvent();
            bindDeviceEvent.isBind = false;
            EventBus.getDefault().post(bindDeviceEvent);
        }
        String title = mContext.getResources().getString(R.string.app_bind_device_unbind_sucess_msg);
        String right = mContext.getResources().getString(R.string.app_iknow);
        DialogUtil.showDialog(mContext, R.drawable.bind_dialog_sucess_icon, title,
                null, null, right, null);
    }


    public void promptUnbindDevice() {
        String title = mContext.getResources().getString(R.string.app_bind_device_unbind_title);
        String content = mContext.getResources().getString(R.string.app_bind_device_unbind_content);
        String left = mContext.getResources().getString(R.string.cancel);
        String right = mContext.getResources().getString(R.string.app_bind_device_unbind_msg);

        DialogUtil.showDialog(mContext, R.drawable.unbind_icon
                , title, content, left, right, isUnbindDeviceListener);
    }


    /**
     * This field and the listeners and callbacks below read mContext and one another only when a
     * button or reply fires, so their textual order does not matter.
     */
    MDialogListener isUnbindDeviceListener = new MDialogListener() {
        @Override
        public void onCancel() {
            super.onCancel();
            JWDialog.dismissDialog(null);
        }

        @Override
        public void onDone() {
            // The progress dialog opened here is closed by unbindCallBack.onCompleted.
            JWDialog.showDialog(mContext, 0, mContext.getResources().getString(R.string.app_bind_device_unbinding));
            UsersReq.opdevice(mContext, TYPE_UNBIND, unbindCallBack);
        }
    };

    /**
     * 取消时上报不绑定并提示，确定时开始绑定。
     */
    MDialogListener isBindDeviceListenerForMainActivity = new MDialogListener() {
        @Override
        public void onCancel() {
            // Fire-and-forget report: the callback ignores the result, and notBoundDialog below is
            // shown at once rather than after the reply.
            UsersReq.opdevice(mContext, TYPE_NOT_BIND, new BaseReqCallback<BindDeviceWrap>() {
                @Override
                public void onSuccess(BaseWrap result) {
                    super.onSuccess(result);
                }

                @Override
                public Class getWrapClass() {
                    return BindDeviceWrap.class;
                }
            });
            notBoundDialog();
        }

        @Override
        public void onDone() {
            bindDevice();
        }
    };

    MDialogListener isBindDeviceListener = new MDialogListener() {
        @Override
        public void onCancel() {
            super.onCancel();
        }

        @Override
        public void onDone() {
            bindDevice();
        }
    };

    /**
     *绑定
     */
    private void bindDevice() {
        // Shared by both bind listeners and by the retry in bindFailDialog, and
        // bindCallBack.onCompleted closes the progress dialog opened here.
        JWDialog.showDialog(mContext, 0, mContext.getResources().getString(R.string.app_bind_device_binding));
        UsersReq.opdevice(mContext, TYPE_BIND, bindCallBack);
    }


    RequestCallback unbindCallBack = new BaseReqCallback<BindDeviceWrap>() {
        @Override
        public void onSuccess(BaseWrap result) {
            super.onSuccess(result);
            // The cast depends on getWrapClass returning BindDeviceWrap.class. A jmStatus code of
            // 0 counts as success, and any other code shows the failure toast.
            BindDeviceWrap bindDeviceWrap = (BindDeviceWrap) result;
            if (bindDeviceWrap.jmStatus.code == 0) {
                unbindSucess();
            } else {
                Toast.makeText(mContext, R.string.app_bind_device_unbind_fail_msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            JWDialog.dismissDialog(null);
        }

        @Override
        public void onFailed(String back) {
            super.onFailed(back);
            Toast.makeText(mContext, R.string.app_bind_device_unbind_fail_msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public Class getWrapClass() {
            return BindDeviceWrap.class;
        }
    };

    RequestCallback bindCallBack = new BaseReqCallback<BindDeviceWrap>() {
        @Override
        public void onSuccess(BaseWrap result) {
            super.onSuccess(result);
            BindDeviceWrap bindDeviceWrap = (BindDeviceWrap) result;
            // Status 0 records the bound state and shows the success dialog. Any other code, like
            // onFailed below, opens bindFailDialog with its retry button.
            if (bindDeviceWrap.jmStatus.code == 0) {
                bindSucessDialog();
            } else {
                bindFailDialog();
            }
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            JWDialog.dismissDialog(null);
        }

        @Override
        public void onFailed(String back) {
            super.onFailed(back);
            bindFailDialog();
        }

        @Override
        public Class getWrapClass() {
            return BindDeviceWrap.class;
        }
    };
}
