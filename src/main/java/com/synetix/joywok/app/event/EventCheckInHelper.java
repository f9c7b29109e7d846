/*
 * Checks the current user in to an event. checkIn first rejects the attempt locally based on the
 * event's status and join flag, then on a missing network, and for geo-addressed events on the
 * caller's isErrorCode flag; otherwise it sends the request. The server's reply comes back through
 * signCallback, which maps errcode values to a success dialog, a typed error dialog, or the
 * retryable failure dialog. The address given to checkIn is kept in a field so the retry in
 * checkInFailed can resend the same request. Success also posts a refresh event on the default
 * EventBus.
 */
package com.synetix.joywok.app.event;

import android.content.Context;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAddress;
import com.synetix.joywok.data.JMEvent;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.EventDetailWrap;
import com.synetix.joywok.events.CheckInEvent;
import com.synetix.joywok.events.RefreshEvent;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.net.EventReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.listener.MDialogListener;

import org.greenrobot.eventbus.EventBus;

public class EventCheckInHelper {
    /**
     * Last address passed to checkIn, reused by the retry in checkInFailed; it is null until
     * checkIn has run.
     */
    private JMAddress jmAddress;
    private Context mContext;
    private JMEvent jmEvent;

    /**
     * Types passed to signInErrorDialog. checkIn picks types 2 to 5 from the event itself;
     * signCallback uses 6 to 8 for server errcodes 33017, 33019 and 33024, and checkIn also uses 8
     * for the geo case.
     */
    public static final int SIGN_ERROR_TYPE_NORIGHT = 1;
    public static final int SIGN_ERROR_TYPE_CANCEL = 2;
    public static final int SIGN_ERROR_TYPE_NO_START = 3;
    public static final int SIGN_ERROR_TYPE_IS_END = 4;
    public static final int SIGN_ERROR_TYPE_NOT_ATTENDED = 5;
    public static final int SIGN_ERROR_TYPE_33017 = 6;
    public static final int SIGN_ERROR_TYPE_33019 = 7;
    public static final int SIGN_ERROR_TYPE_33024 = 8;

    public EventCheckInHelper(Context context, JMEvent jmEvent) {
        this.mContext = context;
        this.jmEvent = jmEvent;
    }

    /**
     * isErrorCode only matters for events with a geo address. True sends the request; false shows
     * the 33024 error without contacting the server.
     */
    public void checkIn(boolean isErrorCode, JMAddress jmAddress) {
        //簽到的活动状态和用户权限
        int errorCode = 0;
        this.jmAddress = jmAddress;
        // The first matching branch wins. For example, status 4 with is_join 0 reports CANCEL, not
        // NOT_ATTENDED. Only statuses other than 1, 3 and 4 (say 2) reach the is_join test, where
        // any value but 1 gives type 5.
        if (jmEvent.status == 4) {
            errorCode = SIGN_ERROR_TYPE_CANCEL;
        } else if (jmEvent.status == 1) {
            errorCode = SIGN_ERROR_TYPE_NO_START;
        } else if (jmEvent.status == 3) {
            errorCode = SIGN_ERROR_TYPE_IS_END;
        } else if (jmEvent.is_join != 1) {
            errorCode = SIGN_ERROR_TYPE_NOT_ATTENDED;
        }
        //签到提示框
        if (errorCode != 0) {
            signInErrorDialog(errorCode);
        }
        //签到确定请求
        else if (!NetHelper.checkNetwork(mContext, false)) {
            checkInFailed();
        } else if (jmEvent.address != null && jmEvent.address.type.equals("geo")) {
            if (isErrorCode) {
                EventReq.checkIn(mContext, jmEvent.id, jmAddress, signCallback);
            } else {
                signInErrorDialog(EventCheckInHelper.SIGN_ERROR_TYPE_33024);
            }
        } else {
            EventReq.checkIn(mContext, jmEvent.id, jmAddress, signCallback);
        }
    }

    /**
     * 签到确认对话框
     */
    public void signInDialog(MDialogListener dialogListener) {
        // Only shows the confirmation; the caller's listener decides what happens when the user
        // confirms.
        DialogUtil.showDialog(mContext, R.drawable.check_in_prompt_green, R.string.event_sign_dialog_title, 0, R.string.cancel, R.string.app_done, dialogListener);
    }

    /**
     * 签到成功对话框
     */
    public void signInSucessDialog() {
        DialogUtil.showDialog(mContext, R.drawable.check_in_prompt_blue, R.string.event_sign_dialog_sucess, 0, 0, R.string.app_iknow, null);
    }

    /**
     * 签到已签到
     */
    public void registeredDialog() {
        DialogUtil.showDialog(mContext, R.drawable.check_in_prompt_blue, R.string.event_sign_you_have_checked_in, 0, 0, R.string.app_iknow, null);
    }

    /**
     * Retry checks the network again. If still offline it reopens this same dialog; otherwise it
     * resends with jmEvent.id, the stored jmAddress and the shared signCallback. The loop ends
     * when the user cancels or the request goes out.
     */
    private void checkInFailed() {
        DialogUtil.showDialog(mContext, R.drawable.check_in_failed, mContext.getString(R.string.event_check_in_failed), mContext.getString(R.string.event_failed_msg), mContext.getString(R.string.cancel), mContext.getString(R.string
                        .event_retry),
                new MDialogListener() {
                    @Override
                    public void onDone() {
                        super.onDone();
                        if (!NetHelper.checkNetwork(mContext, false)) {
                            checkInFailed();
                        } else {
                            EventReq.checkIn(mContext, jmEvent.id, jmAddress, signCallback);
                        }
                    }
                });
    }

    /**
     * 签到error对话框
     */
    public void signInErrorDialog(int type) {
        // An unmatched type leaves contentRes at 0, which is passed to the dialog as the content
        // resource.
        int contentRes = 0;
        switch (type) {
            case SIGN_ERROR_TYPE_NORIGHT:
                contentRes = R.string.event_sign_dialog_error_noright;
                break;
            case SIGN_ERROR_TYPE_CANCEL:
                contentRes = R.string.event_sign_dialog_error_cancel;
                break;
            case SIGN_ERROR_TYPE_NO_START:
                contentRes = R.string.event_sign_dialog_error_no_start;
                break;
            case SIGN_ERROR_TYPE_IS_END:
                contentRes = R.string.event_sign_dialog_error_end;
                break;
            case SIGN_ERROR_TYPE_NOT_ATTENDED:
                contentRes = R.string.event_sign_dialog_error_not_attended;
                break;
            case SIGN_ERROR_TYPE_33017:
                contentRes = R.string.event_error_33017;
                break;
            case SIGN_ERROR_TYPE_33019:
                contentRes = R.string.event_error_33019;
                break;
            case SIGN_ERROR_TYPE_33024:
                contentRes = R.string.event_error_33024;
                break;
        }
        // Only this error offers retry, which posts
        // CheckInEvent.EventsCheckIn for the event rather than sending the request from here.
        if (type == SIGN_ERROR_TYPE_33024) {
            DialogUtil.showDialog(mContext, R.drawable.check_in_prompt_red, R.string.event_sign_dialog_failure, contentRes, R.string.cancel, R.string.event_retry, new MDialogListener() {
                @Override
                public void onDone() {
                    super.onDone();
                    EventBus.getDefault().post(new CheckInEvent.EventsCheckIn(jmEvent));
                }
            });
        } else {
            DialogUtil.showDialog(mContext, R.drawable.check_in_prompt_red, R.string.event_sign_dialog_failure, contentRes, 0, R.string.app_iknow, null);
        }
    }

    /**
     * One callback instance serves the first request and every retry, so every reply is handled
     * the same way.
     */
    BaseReqCallback<EventDetailWrap> signCallback = new BaseReqCallback<EventDetailWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // A null wrap produces no dialog and no refresh.
            if (wrap != null) {
                if (wrap.errcode == 0) {
                    EventDetailWrap detailWrap = (EventDetailWrap) wrap;
                    // An errcode of 0 with a nonzero jmStatus.code shows nothing and posts no
                    // refresh.
                    if (detailWrap.jmStatus.code == 0) {
                        signInSucessDialog();
                        EventBus.getDefault().post(new RefreshEvent.RefreshEventActivity());
                    }
                } else if (wrap.errcode == 33017) {
                    signInErrorDialog(EventCheckInHelper.SIGN_ERROR_TYPE_33017);
                } else if (wrap.errcode == 33018) {
                    signInSucessDialog();
                } else if (wrap.errcode == 33019) {
                    signInErrorDialog(EventCheckInHelper.SIGN_ERROR_TYPE_33019);
                } else if (wrap.errcode == 33024) {
                    signInErrorDialog(EventCheckInHelper.SIGN_ERROR_TYPE_33024);
                } else {
                    checkInFailed();
                }
            }
        }

        @Override
        public void onFailed(String msg) {
            // A failed request also opens the retryable failure dialog, so retry can resend it.
            super.onFailed(msg);
            checkInFailed();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

        @Override
        public Class getWrapClass() {
            return EventDetailWrap.class;
        }
    };
}
