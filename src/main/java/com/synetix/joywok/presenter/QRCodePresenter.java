/*
 * Turns the text of a scanned QR code into an app action, and runs the desktop-device
 * authorization poll. processQrString sends strings starting with "http" to a web view. Strings
 * containing "JMQrcode" go to handJMQrcode, which parses them as JSON and picks device binding,
 * user card, web login or event sign-in from JMQrcode.type; each handled branch posts
 * CloseQRCaptureActivity on the EventBus so the scanner screen can close. For device binding,
 * processQRCodeJson must run first to fill the public device fields. Then bindOther sends the
 * authorization and polls device status once a second through handler and callback, until success
 * or a 15-second timeout clears status. parseQRcodeBitmap decodes a QR image with ZXing and uses
 * no instance state.
 */
package com.synetix.joywok.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.synetix.joywok.Toast;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.app.event.EventActivity;
import com.synetix.joywok.bind.QRCodeBindOtherPhoneActivity;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.events.CloseQRCodeBindOtherActivityEvent;
import com.synetix.joywok.events.QRCodeEvent;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.homepage.QRCodeUserInfoActivity;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.login.AuthorizeResultActivity;
import com.synetix.joywok.login.WebSweeploginActivity;
import com.synetix.joywok.net.AccountReq;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.XUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.Serializable;
import java.util.Hashtable;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class QRCodePresenter implements Serializable {
    /**
     * Device details filled by processQRCodeJson from the JMDevice object; bindOther joins them
     * into the platform string and uses id to poll device status.
     */
    public String brand;
    public String brand_ver;
    public String os;
    public String os_ver;
    public String id;
    private Context mContext;
    public String email;
    /**
     * Stays true while polling may go on; the 15-second timeout sets it false, and the next
     * unsuccessful status check then reports failure instead of scheduling another poll. Nothing
     * here sets it back to true, so one presenter supports one timed poll.
     */
    private boolean status = true;
    public QRCodePresenter(Context context){
        this.mContext = context;
    }

    /**
     * 条码
     * @param qrString
     * @return
     */
    public  boolean processQrString(String qrString) {
        // Returns true only when a branch handled the string; null or empty input and unrecognised
        // text give false.
        boolean handResult = false;
        if ( !TextUtils.isEmpty( qrString ) ) {
            // indexOf equal to 0 means the string starts with "http", so both http and https links
            // go to the web view; this test comes first, so a link that also contains JMQrcode is
            // still opened as a URL.
            if ( qrString.indexOf( "http" ) == 0 ) {
                handResult = true;
                gotoWebViewActivity( qrString );
                EventBus.getDefault().post(new QRCodeEvent.CloseQRCaptureActivity());
            } else if ( qrString.contains( "JMQrcode" ) ) {
                handResult = handJMQrcode(qrString);
            }
        }
        return handResult;
    }
    /**
     * 二维码json
     * @param qrString
     * @return
     */

    private boolean handJMQrcode(String qrString){
        JSONObject jsonObject = null;
        // A parse failure is only logged and leaves jsonObject null, which ends in false.
        try {
            jsonObject = new JSONObject(qrString);
        } catch (Exception e){
            e.printStackTrace();
        }
        if (jsonObject != null){

            JSONObject qrcodeObj = jsonObject.optJSONObject("JMQrcode");
            // A missing JMQrcode object gives a null type, which matches none of the branches
            // below; for example {"JMQrcode":{"type":"web","tmp_token":"t"}} goes to
            // sweepLoginWeb.
            String qrType = qrcodeObj == null ? null : qrcodeObj.optString("type");
            if ("deviceAuth".equals(qrType)){
                // The raw string, not the parsed object, is passed on because the bind screen
                // receives the JSON text as an intent extra.
                return gotoQRCodeBindOtherPhone(qrString);
            }
            if ("userInfo".equals(qrType)){
                return handJMQrcode_userinfo(jsonObject);
            }
            if ("web".equals(qrType)){
                return sweepLoginWeb(jsonObject);
            }
            if("sign".equals(qrType)){
                return eventSign(jsonObject);
            }
        }
        return false;
    }


    /**
     * 活动签到
     */
    private boolean eventSign(JSONObject jsonObject){
        // handJMQrcode only reaches this method after reading type from the JMQrcode object, so
        // that object exists here.
        JSONObject signObj = jsonObject.optJSONObject("JMQrcode").optJSONObject("obj");
        if (signObj == null){
            return false;
        }
        // optString gives an empty string when id is missing, and that empty value is still passed
        // to the event screen.
        String eventID=signObj.optString("id");
        Intent intent=new Intent(mContext, EventActivity.class);
        intent.putExtra("JMEventID",eventID);
        intent.putExtra("QrcodeSign",true);
        mContext.startActivity(intent);

        EventBus.getDefault().post(new QRCodeEvent.CloseQRCaptureActivity());
        return true;
    }

    /**
     * 扫码登录web
     */
    private boolean sweepLoginWeb(JSONObject jsonObject){
        JSONObject qrcodeObj = jsonObject.optJSONObject("JMQrcode");
        final String tmp_token = qrcodeObj.optString("tmp_token");
        qrcodeObj.optLong("valid_at");
        final String type = qrcodeObj.optString("type");
        // An empty or missing token returns false, so processQrString reports the scan as
        // unhandled.
        if (StringUtils.isEmpty(tmp_token)){
            return false;
        }
        // Without a network the scan still counts as handled: the scanner is closed and no request
        // is sent.
        if (!NetHelper.checkNetwork(mContext, true)){
            EventBus.getDefault().post(new QRCodeEvent.CloseQRCaptureActivity());
            return true;
        }

        DialogUtil.waitingDialog(mContext);
        // The preauth response decides only whether the code is expired; the login screen opens on
        // every success callback, with QrcodeExpired true unless the status code is 0.
        UsersReq.preauth(mContext, tmp_token, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap baseWrap) {
                super.onSuccess(baseWrap);
                boolean expired = true;
                if (baseWrap != null &&  baseWrap.jmStatus != null && baseWrap.jmStatus.code == 0) {
                    expired = false;
                }
                Intent intent = new Intent(mContext,WebSweeploginActivity.class);
                intent.putExtra("TmpToken",tmp_token);
                intent.putExtra("QrcodeExpired",expired);
                intent.putExtra("SweeploginType",type);
                mContext.startActivity(intent);
            }
            @Override
            public void onFailed(String errorString) {
                super.onFailed(errorString);
                Toast.makeText(mContext,"Failed",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                DialogUtil.dismissDialog();
                EventBus.getDefault().post(new QRCodeEvent.CloseQRCaptureActivity());
            }
        });
        // Returns true at once; the request result arrives later through the callback.
        return true;
    }
    private boolean handJMQrcode_userinfo(JSONObject jsonObject){
        // The user id comes from a top-level JMUser object, a sibling of JMQrcode rather than
        // inside it.
        JSONObject userObj = jsonObject.optJSONObject("JMUser");
        if (userObj == null){
            return false;
        }
        String userID = userObj.optString("id");
        // Scanning one's own card opens the own home page; any other id opens the scanned user's
        // card.
        if (JWDataHelper.shareDataHelper().getUser().id.equals(userID)){
            XUtil.startHomePage(mContext,userID);
        }else{
            gotoQRCodeUserInfo(userID);
        }
        EventBus.getDefault().post(new QRCodeEvent.CloseQRCaptureActivity());
        return true;
    }

    /**
     * 扫一扫 名片
     * @param userID
     */
    private void gotoQRCodeUserInfo(String userID){
        Intent intent = new Intent(mContext, QRCodeUserInfoActivity.class);
        intent.putExtra("UserID",userID);
        mContext.startActivity(intent);
    }

    /**
     * 桌面端登录
     * @param qrString
     */
    private boolean gotoQRCodeBindOtherPhone(String qrString) {
        Intent intent = new Intent(mContext, QRCodeBindOtherPhoneActivity.class);
        intent.putExtra(QRCodeBindOtherPhoneActivity.QRCODE_JSON,qrString);
        mContext.startActivity(intent);
        EventBus.getDefault().post(new QRCodeEvent.CloseQRCaptureActivity());

        return true;
    }

    /**
     * webview
     * @param url
     */
    private void gotoWebViewActivity(String url){
        Intent wintent = new Intent(mContext,WebViewActivity.class);
        wintent.putExtra(WebViewActivity.URL,url);
        mContext.startActivity(wintent);
    }

    /**
     * 设备信息
     * @param qrString
     */
    public void processQRCodeJson(String qrString){
        try {
            JSONObject jsonObject = new JSONObject(qrString);
            // getJSONObject throws when JMQrcode is missing; the catch below logs it and leaves
            // the device fields unchanged.
            String qrType = jsonObject.getJSONObject("JMQrcode").optString("type");
            if ("deviceAuth".equals(qrType)){
                // A missing JMDevice makes deviceObj null, so the first read throws and is caught
                // before any field changes.
                JSONObject deviceObj = jsonObject.optJSONObject("JMDevice");
                brand = deviceObj.optString("brand");
                brand_ver = deviceObj.optString("brand_ver");
                os = deviceObj.optString("os");
                os_ver = deviceObj.optString("os_ver");
                id = deviceObj.optString("id");
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    //允许登录桌面端
    public void bindOther(){
        // Example: brand "Dell", brand_ver "1", os "Windows", os_ver "10", id "d1" give
        // "Dell:1:Windows:10:d1"; a field never set appears as the text null.
        String platform = brand + ":" + brand_ver + ":" + os + ":" + os_ver + ":" + id;
        // The callbacks of this authorization request only call the base class; the outcome is
        // learned from the status poll started below.
        UsersReq.deviceauth(mContext, platform, new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap baseWrap) {
                super.onSuccess(baseWrap);
            }

            @Override
            public void onFailed(String errorString) {
                super.onFailed(errorString);
            }

            @Override
            public Class getWrapClass() {
                return BaseWrap.class;
            }
        });
        //轮询
        DialogUtil.waitingDialog(mContext);
        // The first status check is sent at once, alongside the authorization request; later
        // checks come from handler message 1.
        AccountReq.getDeviceStatus(mContext,id,callback);
        //15秒超时
        handler.sendEmptyMessageDelayed(0,1000* 15);
    }

    /**
     * Message 0 is the 15-second timeout: it closes the dialog and clears status, so the next
     * unsuccessful check ends polling; message 1 repeats the status request.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                DialogUtil.dismissDialog();
                status = false;
            } else if (msg.what ==1 ){
                AccountReq.getDeviceStatus(mContext,id,callback);
            }
        }
    };
    /**
     * Each status response either ends the flow or schedules another check; code 0 means the
     * device was authorized and opens the success screen with the os value.
     */
    BaseReqCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {
        @Override
        public void onSuccess(BaseWrap baseWrap) {
            super.onSuccess(baseWrap);
            if (baseWrap != null &&  baseWrap.jmStatus != null && baseWrap.jmStatus.code == 0) {
                DialogUtil.dismissDialog();

                Intent intent = new Intent(mContext,AuthorizeResultActivity.class);
                intent.putExtra("OS_String",os);
                mContext.startActivity(intent);
                EventBus.getDefault().post(new CloseQRCodeBindOtherActivityEvent());
            } else {
                // While status is true, another check is queued one second later; after the
                // timeout the result screen opens with AuthorizeSucess false.
                if (status){
                    handler.sendEmptyMessageDelayed(1,1000 * 1);
                } else {
                    Intent intent = new Intent(mContext,AuthorizeResultActivity.class);
                    intent.putExtra("AuthorizeSucess",false);
                    mContext.startActivity(intent);
                    EventBus.getDefault().post(new CloseQRCodeBindOtherActivityEvent());
                }
            }
        }
        @Override
        public void onFailed(String errorString) {
            super.onFailed(errorString);
        }

        @Override
        public Class getWrapClass() {
            return BaseWrap.class;
        }
    };

    /**
     * 二维码图片识别
     * @param bitmap
     * @return
     */

    public static String parseQRcodeBitmap(Bitmap bitmap) {
        Result result = null;
        // The hint tells ZXing to read the encoded text as UTF-8.
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        // 获得待解析的图片
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap);
        // HybridBinarizer turns the luminance values into black and white using local thresholds
        // before decoding.
        BinaryBitmap bitmap2 = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            // Any decode error, including no QR code found, is logged and leaves result null, so
            // the method returns null.
            result = reader.decode(bitmap2, hints);
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (result != null){
            return result.toString();
        }
        return null;
    }
}
