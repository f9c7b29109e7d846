/*
 * Connects JavaScript calls from a JsBridge web view to native screens and views of the hosting
 * OpenWebViewActivity. registerHandler binds each bridge function name to a handler and records
 * the name in functions, and checkJsApi later reports that list back to the page. Each handler
 * parses its JSON argument and acts on the activity: toolbar, tabs, menu buttons, new web views,
 * maps, chat, file and QR screens. It then answers through the bridge CallBackFunction using the
 * activity's errMsgOk, errMsgFail and errorParameter helpers. Requests answered later (QR scan,
 * location, auth code, file choice) park their callback on activity fields, and the menu button
 * state kept here is drawn by funcType and updateMenuStatus.
 */
package com.synetix.joywok.presenter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.QRCaptureActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.contact.selector.JssdkObjChat;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.dao.YoChatContactDao;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.net.wrap.AuthCodeWrap;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.UserListWrap;
import com.synetix.joywok.entity.openwv.ChoseFile;
import com.synetix.joywok.events.WebViewEvent;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.PreviewHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.net.AuthCodeReq;
import com.synetix.joywok.net.Paths;
import com.synetix.joywok.net.ReqUtil;
import com.synetix.joywok.net.UsersReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.MapSelectActivity;
import com.synetix.joywok.yochat.MapShowActivity;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenWebViewPresenter {

    /**
     * Names of the bridge functions bound so far. checkJsApi answers whether each name the page
     * asks about is in this list. registerMailto and unregisterMailto add and remove "mailto" to
     * match the handler they bind or unbind.
     */
    public ArrayList<String> functions = new ArrayList<String>();
    private BridgeWebView webview;
    private OpenWebViewActivity mActivity;
    private JWDataHelper jwDataHelper = JWDataHelper.shareDataHelper();

    /**
     * Each name is used both to register a handler and to label that handler's answer, so the page
     * gets back the same name it called.
     */
    private String setBarBgFunction = "setBarBg";
    private String previewDocFunction = "previewDoc";
    private String chartInitFunction = "chartInit";
    private String chartSingleFunction = "chartSingle";
    private String getUsersFunction = "getUsers";
    private String shareDataFunction = "shareData";
    /**
     * File transfer helper shared by uploadFile and downloadFile. It is reused while a request's
     * code equals appFileCode; a request with a different code replaces both the helper and the
     * stored code.
     */
    private AppFilePresenter appFilePresenter;
    private String appFileCode;
    /**
     * Becomes true once setBarBg has applied a page color. funcType then picks the white variant
     * of every menu icon so the icons stay visible on the recolored bar.
     */
    private boolean isChangeBarBackgroundColor = false;

    public OpenWebViewPresenter(BridgeWebView webView, OpenWebViewActivity activity) {
        this.webview = webView;
        this.mActivity = activity;
    }

    /**
     * Binds every bridge function and adds each name to functions next to its registration, so
     * checkJsApi reports exactly what is bound. It ends by sending a greeting to the page.
     */
    public void registerHandler() {

        functions.add("setTitle");
        webview.registerHandler("setTitle", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("setTitle, " + data + "###" + function);
                // setTitleJson only posts the toolbar change to the main handler. The success
                // answer below can therefore reach the page before the title actually changes.
                setTitleJson(data);
                function.onCallBack(mActivity.errMsgOk(null, "setTitle"));
            }
        });

        functions.add("checkJsApi");
        webview.registerHandler("checkJsApi", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("checkJsApi, " + data + "###" + function);
                JSONObject para = checkJsApi(data);
                function.onCallBack(mActivity.errMsgOk(para, "checkJsApi"));
            }
        });

        functions.add("pushWebView");
        webview.registerHandler("pushWebView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("pushWebView, " + data + "###" + function);

                // startActivityError returns true after it has already answered the page with an
                // error. Only when it returns false is the new web view opened and success sent.
                if (!mActivity.startActivityError(function, "pushWebView")) {
                    pushWebView(data);
                    function.onCallBack(mActivity.errMsgOk(null, "pushWebView"));
                }
            }
        });

        functions.add("newWebView");
        webview.registerHandler("newWebView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("newWebView, " + data + "###" + function);

                if (!mActivity.startActivityError(function, "newWebView")) {
                    newWebView(data);
                    function.onCallBack(mActivity.errMsgOk(null, "newWebView"));
                }
            }
        });

        functions.add("closeWebView");
        webview.registerHandler("closeWebView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("closeWebView, " + data + "###" + function);
                // Success is sent before finish, so the page receives its answer while the
                // activity is still alive.
                function.onCallBack(mActivity.errMsgOk(null, "closeWebView"));
                closeWebView();
            }
        });

        // mailto is bound only when the enable_jw_email preference is on. registerMailto and
        // unregisterMailto can change this later without rebuilding the other handlers.
        if (Preferences.getBoolean("enable_jw_email", false)) {
            registerMailto();
        }

        functions.add("showTabs");
        webview.registerHandler("showTabs", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("showTabs, " + data + "###" + function);

                showTabs(data);
                function.onCallBack(mActivity.errMsgOk(null, "showTabs"));
            }
        });

        functions.add("hideTabs");
        webview.registerHandler("hideTabs", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("hideTabs, " + data + "###" + function);

                hideTabs();
                function.onCallBack(mActivity.errMsgOk(null, "hideTabs"));
            }
        });

        functions.add("back");
        webview.registerHandler("back", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("back, " + data + "###" + function);

                back();
                function.onCallBack(mActivity.errMsgOk(null, "back"));
            }
        });

        functions.add("setFuncBtns");
        webview.registerHandler("setFuncBtns", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("setFuncBtns, " + data + "###" + function);
                setFuncBtns(data);
                function.onCallBack(mActivity.errMsgOk(null, "setFuncBtns"));
            }
        });

        functions.add("setFuncBtnStatus");
        webview.registerHandler("setFuncBtnStatus", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("setFuncBtnStatus, " + data + "###" + function);
                setFuncBtnStatus(data);
                function.onCallBack(mActivity.errMsgOk(null, "setFuncBtnStatus"));
            }
        });

        functions.add("getInfo");
        webview.registerHandler("getInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Answers at once: userInfo reads the signed-in user from JWDataHelper and makes
                // no request, so no network check is done first.
                userInfo(function, "getInfo");
            }
        });

        // The name is also stored on the activity because the shared auth-code callback labels its
        // answer with mActivity.authCodeFunction.
        mActivity.authCodeFunction = "AuthCode";
        functions.add(mActivity.authCodeFunction);
        webview.registerHandler(mActivity.authCodeFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("AuthCode--->" + data);

                // errorNetwork returns true after it has answered with a network error.
                // getAuthCode therefore runs, and a request is made, only when it returned false.
                if (!OpenWebViewActivity.errorNetwork(mActivity.getApplicationContext(), function, "AuthCode")) {
                    getAuthCode(data, function);
                }

            }
        });

        //获取位置信息
        mActivity.locationFunction = "getLocation";
        // The name kept on the activity labels the error that getLocation reports when the map
        // picker cannot be opened.
        functions.add(mActivity.locationFunction);
        webview.registerHandler(mActivity.locationFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("getLocation--->" + data);

                // Same network guard as AuthCode: a failed check is answered by errorNetwork and
                // getLocation never runs.
                if (!OpenWebViewActivity.errorNetwork(mActivity.getApplicationContext(), function, "getLocation")) {
                    getLocation(data, function);

                }
            }
        });

        //在地图中打开某个位置
        functions.add("openLocation");
        webview.registerHandler("openLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("openLocation--->" + data);

                if (!OpenWebViewActivity.errorNetwork(mActivity.getApplicationContext(), function, "openLocation")) {
                    // openLocation gets the function name passed in and uses it for both its
                    // success answer and its errors.
                    openLocation("openLocation", data, function);
                }
            }
        });

        //预览图片
        functions.add("previewImages");
        webview.registerHandler("previewImages", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("previewImages--->" + data);

                if (!OpenWebViewActivity.errorNetwork(mActivity.getApplicationContext(), function, "previewImages")) {
                    // previewImages is guarded by the network check because the images are loaded
                    // from the page's URLs.
                    previewImages("previewImages", data, function);
                }
            }
        });

        //选择文件
        functions.add("choseFile");
        // selectFile sends no answer itself. The callback is kept on the activity in
        // selectFileCallBackFunction together with this name.
        mActivity.selectFileFunction = "choseFile";
        webview.registerHandler(mActivity.selectFileFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("choseFile--->" + data);
                selectFile(data, function);
            }
        });

        functions.add("scanQRCode");
        mActivity.scanQRCodeFunction = "scanQRCode";
        // scanQRCode answers nothing directly. It leaves its callback and this name on the
        // activity for the scan result.
        webview.registerHandler(mActivity.scanQRCodeFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("scanQRCode--->" + data);
                scanQRCode(data, function);
            }
        });

        mActivity.uploadFileFunction = "uploadFile";
        functions.add(mActivity.uploadFileFunction);
        webview.registerHandler(mActivity.uploadFileFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("uploadFile--->" + data);
                // errorNetwork answers the page and stops here, before AppFilePresenter is created
                // or reused.
                if (!OpenWebViewActivity.errorNetwork(mActivity.getApplicationContext(), function, "uploadFile")) {
                    uploadFile(data, function);
                }

            }
        });

        mActivity.downloadFileFunction = "downloadFile";
        functions.add(mActivity.downloadFileFunction);
        webview.registerHandler(mActivity.downloadFileFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d("downloadFile--->" + data);
                // Downloads get the same guard as uploads; only a passing check reaches
                // downloadFile.
                if (!OpenWebViewActivity.errorNetwork(mActivity.getApplicationContext(), function, "downloadFile")) {
                    downloadFile(data, function);
                }

            }
        });

        //改变原生导航栏颜色
        functions.add(setBarBgFunction);
        webview.registerHandler(setBarBgFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d(setBarBgFunction + "--->" + data);
                // setBarBg answers only when the color parses. A bad color produces no reply at
                // all.
                setBarBg(data, function);
            }
        });

        //公共接口，用于预览文件
        functions.add(previewDocFunction);
        webview.registerHandler(previewDocFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d(previewDocFunction + "--->" + data);
                previewDoc(data, function);
            }
        });

        //群聊
        functions.add(chartInitFunction);
        webview.registerHandler(chartInitFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d(chartInitFunction + "--->" + data);
                // A short toast showing the function name appears before the chat setup request is
                // sent.
                Toast.makeText(mActivity, chartInitFunction, Toast.LENGTH_SHORT).show();
                chartInit(data, function);
            }
        });

        //单聊 用户详情
        functions.add(chartSingleFunction);
        webview.registerHandler(chartSingleFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d(chartSingleFunction + "--->" + data);
                // singleChat looks up one user and opens a one-to-one chat with them.
                singleChat(data, function);
            }
        });

        //获取用户对象
        functions.add(getUsersFunction);
        webview.registerHandler(getUsersFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d(getUsersFunction + "--->" + data);
                // getUsers answers asynchronously once the user request finishes.
                getUsers(data, function);
            }
        });

        //共享数据的接口
        functions.add(shareDataFunction);
        webview.registerHandler(shareDataFunction, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.d(shareDataFunction + "--->" + data);
                // shareData forwards the raw text without parsing it.
                shareData(data, function);
            }
        });


        // Sent after every handler is bound, so a page that reacts to this greeting can already
        // call any of them.
        webview.send("Hello");
    }

    /**
     * Posts the raw JSON text as a WebViewEvent.ShareData on the activity's event bus and answers
     * success at once. The data is neither parsed nor checked here.
     */
    private void shareData(String data, CallBackFunction function) {
        mActivity.mBus.post(new WebViewEvent.ShareData(data));
        function.onCallBack(mActivity.errMsgOk(null, shareDataFunction));
    }


    /**
     * Fetches user records for a comma-separated id list and answers with each user's id, name and
     * avatar URLs in an array under "data". Both type and users must be non-empty. When either is
     * empty, or data is not JSON, errorParameter answers and no request is made.
     */
    public void getUsers(String data, CallBackFunction function) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String type = "";
        String users = "";

        if (jsonObject != null) {
            type = jsonObject.optString("type");
            users = jsonObject.optString("users");
        }

        if (StringUtils.isEmpty(users) || StringUtils.isEmpty(type)) {
            mActivity.errorParameter(function, getUsersFunction);
            return;
        }
        // Turns the comma list into a JSON array string with each id quoted. For example, "a,b"
        // becomes ["a","b"] and a single "a" becomes ["a"].
        String uids = "[\"" + users.replaceAll(",", "\",\"") + "\"]";
        // The waiting dialog shown here is closed in this callback's onCompleted below.
        DialogUtil.waitingDialog(mActivity);
        UsersReq.getUsers(mActivity, uids, type, new BaseReqCallback<UserListWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                // A null wrap sends no answer to the page. Only the dialog is closed, by
                // onCompleted.
                if (wrap != null) {
                    UserListWrap userListWrap = (UserListWrap) wrap;
                    JSONArray jsonArray = new JSONArray();
                    for (GlobalContact contact : userListWrap.jmUsers) {
                        JSONObject contactJsonObject = new JSONObject();
                        try {
                            contactJsonObject.put("id", contact.id);
                            contactJsonObject.put("name", contact.name);
                            JSONObject avatarJson = new JSONObject();
                            // Paths.url turns the stored avatar paths into URLs. If a
                            // JSONException interrupts one contact, that partly filled entry is
                            // still added to the array.
                            avatarJson.put("avatar_s", Paths.url(contact.avatar.avatar_s));
                            avatarJson.put("avatar_l", Paths.url(contact.avatar.avatar_l));
                            contactJsonObject.put("avatar", avatarJson);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                        }
                        jsonArray.put(contactJsonObject);
                    }
                    JSONObject dataJsonObject = new JSONObject();
                    try {
                        dataJsonObject.put("data", jsonArray);
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                    function.onCallBack(mActivity.errMsgOk(dataJsonObject, getUsersFunction));

                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                // A request failure gets the same errorParameter answer as a bad argument.
                mActivity.errorParameter(function, getUsersFunction);
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                DialogUtil.dismissDialog();
            }

            @Override
            public Class getWrapClass() {
                return UserListWrap.class;
            }
        });

    }

    /**
     * 获取某个用户聊天详情
     *
     * @param data
     * @param function
     */
    public void singleChat(String data, CallBackFunction function) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the single id in "user" is used. It is wrapped as ["id"] without splitting on
        // commas.
        if (jsonObject != null) {
            String type = jsonObject.optString("type");
            String user = jsonObject.optString("user");
            String uids = "[\"" + user + "\"]";
            DialogUtil.waitingDialog(mActivity);
            UsersReq.getUsers(mActivity, uids, type, new BaseReqCallback<UserListWrap>() {
                @Override
                public void onSuccess(BaseWrap wrap) {
                    super.onSuccess(wrap);
                    if (wrap != null) {
                        UserListWrap userListWrap = (UserListWrap) wrap;
                        // The chat opens only when the server returns exactly one user; zero or
                        // several users answer failure and open nothing. Success is sent before
                        // ChatActivity starts.
                        if (userListWrap.jmUsers != null && userListWrap.jmUsers.size() == 1) {
                            function.onCallBack(mActivity.errMsgOk(null, chartSingleFunction));
                            ChatActivity.chatWithUser(mActivity, userListWrap.jmUsers.get(0));
                        } else {
                            function.onCallBack(mActivity.errMsgFail(null, chartSingleFunction));
                        }

                    } else {
                        function.onCallBack(mActivity.errMsgFail(null, chartSingleFunction));
                    }
                }

                @Override
                public void onFailed(String msg) {
                    super.onFailed(msg);
                    function.onCallBack(mActivity.errMsgFail(null, chartSingleFunction));

                }

                @Override
                public void onCompleted() {
                    super.onCompleted();
                    DialogUtil.dismissDialog();
                }

                @Override
                public Class getWrapClass() {
                    return UserListWrap.class;
                }
            });

        } else {
            // Data that is not JSON answers failure at once, without a request.
            function.onCallBack(mActivity.errMsgFail(null, chartSingleFunction));
        }

    }

    /**
     * 群Chat 聊天初始化
     *
     * @param data
     * @param function
     */
    public void chartInit(String data, CallBackFunction function) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String type = "";
        String uids = "";
        // Data that is not JSON answers errorParameter, and no request or dialog follows.
        if (jsonObject == null) {
            mActivity.errorParameter(function, chartInitFunction);
            return;
        }
        String name = jsonObject.optString("name");
        String app_id = jsonObject.optString("verifyAppId");
        String oid = jsonObject.optString("id");

        if (jsonObject != null) {
            type = jsonObject.optString("type");
            uids = jsonObject.optString("users");
            // Uses the same quoting as getUsers: "u1,u2" becomes ["u1","u2"], and an empty users
            // field becomes [""].
            uids = "[\"" + uids.replaceAll(",", "\",\"") + "\"]";
        }

        // This callback's onCompleted does nothing. Every branch below closes the waiting dialog
        // itself before answering or launching the selector.
        DialogUtil.waitingDialog(mActivity);
        UsersReq.getUsers(mActivity, uids, type, new BaseReqCallback<UserListWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                if (wrap != null) {
                    UserListWrap userListWrap = (UserListWrap) wrap;
                    // sb collects every returned id, including the current user's, into a JSON
                    // array string for the chat screen. userList keeps everyone except the current
                    // user as the selectable candidates.
                    StringBuilder sb = new StringBuilder("[");
                    boolean isError = true;
                    ArrayList<GlobalContact> userList = new ArrayList<>();
                    for (GlobalContact contact : userListWrap.jmUsers) {
                        // Each contact's title becomes the messageBody of the matching
                        // YoChatContact, or the fixed "not started chatting" string when there is
                        // none. pinyin is blanked.
                        YoChatContact yoChatContact = YoChatContactDao.getInstance().getContactLikeBareJid(contact.id);
                        if (yoChatContact != null) {
                            contact.title = yoChatContact.messageBody;
                        } else {
                            contact.title = mActivity.getString(R.string.app_did_not_start_chatting);
                        }
                        contact.pinyin = "";
                        sb.append("\"" + contact.id + "\",");
                        // isError starts true and is cleared only when the signed-in user's id is
                        // among the returned contacts. Without the current user, the setup is
                        // refused through errorChartInit.
                        if (!JWDataHelper.shareDataHelper().getUser().id.equals(contact.id)) {
                            userList.add(contact);
                        } else {
                            // 当前用户在列表中才允许发起
                            isError = false;
                        }
                    }

                    if (isError) {
                        DialogUtil.dismissDialog();
                        OpenWebViewActivity.errorChartInit(mActivity, function, chartInitFunction);

                    } else {

                        function.onCallBack(mActivity.errMsgOk(null, chartInitFunction));

                        //选好后需要的数据
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append("]");
                        String uids = sb.toString();
                        if (userList != null && userList.size() > 0) {
                            // The candidates reach the selector through the static ObjCache, not
                            // the intent. When the current user is the only contact, the cache
                            // keeps whatever it held before.
                            ObjCache.sCachedCandidateContacts = new ArrayList<>(userList);
                        }

                        Intent intent = new Intent(mActivity, JssdkObjChat.class);
                        intent.putExtra("extra_title", mActivity.getString(R.string.app_object_chat));
                        intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_EXT_INPUT);
                        intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
                        intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE);
                        intent.putExtra("extra_show_myself_item", false);
                        // 不显示索引
                        intent.putExtra("extra_show_indexer_bar", false);
                        intent.putExtra("ExtName", name);
                        intent.putExtra("ExtAppId", app_id);
                        intent.putExtra("ExtOid", oid);
                        intent.putExtra("ExtUids", uids);
                        DialogUtil.dismissDialog();
                        // The selector opens in single-select mode with request code START_CHAT.
                        // The chat name, app id, object id and full id list travel as Ext extras.
                        mActivity.startActivityForResult(intent, OpenWebViewActivity.START_CHAT);
                    }

                } else {
                    DialogUtil.dismissDialog();
                    function.onCallBack(mActivity.errMsgFail(null, chartInitFunction));
                }
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                DialogUtil.dismissDialog();
                function.onCallBack(mActivity.errMsgFail(null, chartInitFunction));
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
            }

            @Override
            public Class getWrapClass() {
                return UserListWrap.class;
            }
        });

    }

    /**
     * Opens a one-to-one chat with the given contact through ChatActivity. No bridge answer is
     * sent from here.
     */
    public void startChat(GlobalContact globalContact) {
        ChatActivity.chatWithUser(mActivity, globalContact);
    }

    /**
     * 公共接口，用于预览文件
     *
     * @param data
     * @param function
     */
    public void previewDoc(String data, CallBackFunction function) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Data that is not JSON sends no answer to the page.
        if (jsonObject != null) {
            String url = jsonObject.optString("url");
            String name = jsonObject.optString("name");
            String type = jsonObject.optString("type");
            // Any type containing "pdf" is shown from the original url; every other type goes
            // through the server document viewer path.
            if (type.contains("pdf")) {
                PreviewHelper.previewPDF(mActivity, url, name);

            } else {
                try {
                    // The url is percent-encoded because it becomes a query parameter of the
                    // viewer path. If encoding throws, the raw url is kept.
                    url = URLEncoder.encode(url, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String token = Preferences.getString(Preferences.KEY.TOKEN, null);
                String path = "/api2/docviewer/tpviewer?access_token=" + token + "&url=" + url + "&type=" + type;
                // The viewer path carries the saved access token, the encoded url and the type.
                // Paths.url then makes the path absolute before previewDOC opens it.
                path = Paths.url(path);
                PreviewHelper.previewDOC(mActivity, path, name);
            }

            function.onCallBack(mActivity.errMsgOk(null, previewDocFunction));

        }

    }

    /**
     * 改变原生导航栏颜色
     *
     * @param data
     * @param function
     */
    public void setBarBg(String data, CallBackFunction function) {
        JSONObject jsonObject = null;
        // background holds the hex color without "#"; for example, "1E88E5" becomes "#1E88E5"
        // before Color.parseColor. Any exception leaves isColorParsed false, and then the bar is
        // unchanged and nothing is sent to the page.
        int backgound = -1;
        boolean isColorParsed = false;
        try {
            jsonObject = new JSONObject(data);
            String colorStr = "#" + jsonObject.optString("background");
            backgound = Color.parseColor(colorStr);
            isColorParsed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null && isColorParsed) {
            mActivity.mToolbar.setBackgroundColor(backgound);
            mActivity.mToolbar.setTitleTextColor(Color.WHITE);

            // Window.setStatusBarColor exists from API 21, so older devices get only the toolbar
            // recolored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = mActivity.getWindow();
                // update the color
                window.setStatusBarColor(backgound);
            }
            // Set before funcType runs so the redraw picks the white icons. The close icon is also
            // switched to a white drawable below.
            isChangeBarBackgroundColor = true;


            function.onCallBack(mActivity.errMsgOk(null, setBarBgFunction));
            mActivity.mToolbar.setNavigationIcon(R.drawable.white_app_close);
            // Null names leave the labels of text buttons unchanged. This call only redraws the
            // icons and visibility for the current menu types.
            funcType(null, null);

        }

    }

    public void downloadFile(String data, CallBackFunction function) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Data that is not JSON sends nothing. An empty serverId is answered with errorParameter
        // before any helper is touched.
        if (jsonObject != null) {
            String serverId = jsonObject.optString("serverId");
            if (StringUtils.isEmpty(serverId)) {
                mActivity.errorParameter(function, mActivity.downloadFileFunction);
                return;
            }

            // optInt gives 0 when isShowProgressTips is absent.
            int isShowProgressTips = jsonObject.optInt("isShowProgressTips");

            String code = jsonObject.optString("code");

            // A missing code reads as "". Requests without a code therefore share one helper until
            // a request with a code replaces it.
            if (appFilePresenter == null || !code.equals(appFileCode)) {
                appFilePresenter = new AppFilePresenter(mActivity, code);
                appFileCode = code;
            }

            // Tells the helper which bridge name to use when it later answers through function.
            appFilePresenter.downloadFunction = mActivity.downloadFileFunction;
            appFilePresenter.downloadAppFile(serverId, isShowProgressTips, function);
        }


    }

    public void uploadFile(String data, CallBackFunction function) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same flow as downloadFile, keyed by localId instead of serverId. An empty localId is
        // answered with errorParameter.
        if (jsonObject != null) {
            String localId = jsonObject.optString("localId");
            if (StringUtils.isEmpty(localId)) {
                mActivity.errorParameter(function, mActivity.uploadFileFunction);
                return;
            }
            int isShowProgressTips = jsonObject.optInt("isShowProgressTips");
            String code = jsonObject.optString("code");
            if (appFilePresenter == null || !code.equals(appFileCode)) {
                appFilePresenter = new AppFilePresenter(mActivity, code);
                appFileCode = code;
            }
            appFilePresenter.uploadFunction = mActivity.uploadFileFunction;
            appFilePresenter.uploadAppFile(localId, isShowProgressTips, function);
        }

    }

    public void scanQRCode(String data, CallBackFunction function) {

        // The callback and needResult are stored on the activity before parsing. They are set even
        // when data is not JSON, in which case needResult falls back to 0.
        mActivity.scanQRCodeCallBackFunction = function;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mActivity.scanQRCodeNeedResult = jsonObject != null ? jsonObject.optInt("needResult") : 0;

        Intent intent = new Intent(mActivity, QRCaptureActivity.class);
        // allow_intercept is true exactly when needResult is absent or 0.
        intent.putExtra("allow_intercept",mActivity.scanQRCodeNeedResult == 0);

        // No success is sent from here. The stored callback waits on the activity for the
        // SCAN_QR_CODE result.
        if (!mActivity.startActivityError(function, mActivity.scanQRCodeFunction)) {
            mActivity.startActivityForResult(intent, OpenWebViewActivity.SCAN_QR_CODE);
        }

    }

    public void selectFile(String data, CallBackFunction function) {
        // The picker helper is created on the activity the first time and reused after that. The
        // callback and the count are stored there before any picker opens.
        if (mActivity.selectFilePresenter == null) {
            mActivity.selectFilePresenter = new SelectFilePresenter(mActivity);
        }
        mActivity.selectFileCallBackFunction = function;
        ChoseFile choseFile = mActivity.gson.fromJson(data, ChoseFile.class);
        mActivity.selectFilePresenter.count = choseFile.count;
        if (choseFile.sourceType != null) {
            // A sourceType containing both album and camera opens selectImage, only album opens
            // pickPhoto, and only camera opens takePhoto. Neither, or a null sourceType, opens
            // nothing and sends no answer.
            if (choseFile.sourceType.contains("album") && choseFile.sourceType.contains("camera")) {
                mActivity.selectFilePresenter.selectImage();
            } else if (choseFile.sourceType.contains("album")) {
                mActivity.selectFilePresenter.pickPhoto();
            } else if (choseFile.sourceType.contains("camera")) {
                mActivity.selectFilePresenter.takePhoto();
            }
        }
    }

    public void previewImages(String functionName, String data, CallBackFunction function) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            String current = jsonObject.optString("current");
            JSONArray jsonArray = jsonObject.optJSONArray("urls");
            ArrayList<String> tempurlList = new ArrayList<String>();
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                tempurlList.add(jsonArray.optString(i));
            }
            // Success is sent as soon as the JSON parses, before the attachment list is built or
            // the browser opened.
            function.onCallBack(mActivity.errMsgOk(null, functionName));


            int position = 0;
            ArrayList<JMAttachment> picList = new ArrayList<JMAttachment>();


            if (tempurlList != null && tempurlList.size() > 0) {

                // position is the index of current within urls, or -1 when current is not in the
                // list. For example, urls [a,b,c] with current b gives 1.
                position = tempurlList.indexOf(current);

                // Each url becomes an image attachment whose id is its index as text, with the
                // same fixed file type settings as the single-image case below.
                for (int x = 0; x < tempurlList.size(); x++) {
                    JMAttachment image = new JMAttachment();
                    image.file_type = "jw_n_image";
                    image.id = "" + x;
                    image.url = tempurlList.get(x);
                    image.setFile_type_enum(10);

                    picList.add(image);
                }
            } else {
                // With no urls, current alone is shown as a one-item list with id "0" at position
                // 0.
                JMAttachment image = new JMAttachment();
                image.file_type = "jw_n_image";
                image.id = "" + position;
                image.url = current;
                image.setFile_type_enum(10);

                picList.add(image);
            }

            Intent pintent = new Intent(mActivity, PhotoBrowserActivity.class);
            pintent.putExtra("AttachmentList", picList);
            pintent.putExtra("PhotoPreviewType", PhotoBrowserActivity.WEBVIEW_FILES_PREVIEW);
            pintent.putExtra("ImagePosition", position);
            String s = mActivity.getResources().getString(R.string.chat_photo_list_title);
            pintent.putExtra("PhotoListTitle", s);
            if (!mActivity.startActivityError(function, functionName)) {
                mActivity.startActivity(pintent);
            }

        }
    }

    public void openLocation(String functionName, String data, CallBackFunction function) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Data that is not JSON sends no answer and opens nothing.
        if (jsonObject != null) {
            Double latitude = jsonObject.optDouble("latitude");
            Double longitude = jsonObject.optDouble("longitude");

            //判断这两个值是否是正确的
            if (latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180) {
                // Latitude outside -90..90 or longitude outside -180..180 is refused before any
                // answer or screen.
                mActivity.errorParameter(function, functionName);
                return;
            }

            String name = jsonObject.optString("name");
            String address = jsonObject.optString("address");
            // optInt gives 0 when scale is absent, and that value is stored on the geography as
            // is.
            int scale = jsonObject.optInt("scale");

            // Success is sent before the map screen is built and started.
            function.onCallBack(mActivity.errMsgOk(null, functionName));

            JMGeography geo = new JMGeography();
            geo.latitude = latitude;
            geo.longitude = longitude;
            geo.name = name;
            geo.address = address;
            geo.scale = scale;

            Intent intent = new Intent(mActivity, MapShowActivity.class);
            // MapShowActivity receives the whole JMGeography as the SharedLocation extra.
            intent.putExtra("SharedLocation", geo);

            if (!mActivity.startActivityError(function, functionName)) {
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * 获取位置坐标
     */
    public void getLocation(String data, CallBackFunction function) {

        // The callback is stored on the activity first. A fix from locationListener is handed to
        // mActivity.resultLocation, and the map picker returns through the SELECT_ADDRESS result.
        mActivity.locationCallBackFunction = function;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            // locationType is kept on the activity as given. A missing type reads as "".
            mActivity.locationType = jsonObject.optString("type");
            int showMap = jsonObject.optInt("showMap");
            // showMap 1 opens the map picker. Any other value, including absent, starts
            // positioning with locationListener and keeps the client in mActivity.locationClient,
            // which the listener checks.
            if (showMap == 1) {
                Intent intent = new Intent(mActivity, MapSelectActivity.class);
                if (!mActivity.startActivityError(function, mActivity.locationFunction)) {
                    mActivity.startActivityForResult(intent, OpenWebViewActivity.SELECT_ADDRESS);
                }

            } else {
                mActivity.locationClient = mActivity.mLocationHelper.positioning(mActivity.getApplicationContext(), locationListener, true);
            }
        }

    }

    /**
     * Acts only when the error code is 0 and a client is still held. After one fix it stops and
     * destroys the client and clears the field, so later updates are ignored and each getLocation
     * gives at most one result. Failures are only logged; the page gets no answer from here.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0 && mActivity.locationClient != null) {
                    //可在其中解析amapLocation获取相应内容。
                    //定位类型     获取当前定位结果来源，如网络定位结果，详见定位类型表
                    int type = aMapLocation.getLocationType();
                    //获取纬度        获取纬度
                    double latitude = aMapLocation.getLatitude();
                    //获取经度        获取经度
                    double longitude = aMapLocation.getLongitude();
                    //地址             获取地址信息
                    String address = aMapLocation.getAddress();
                    //poi名称     获取当前POI名称
                    String name = aMapLocation.getPoiName();
                    //aoi名称     获取当前AOI名称
                    String aoi = aMapLocation.getAoiName();
                    //获取定位精度
                    float accuracy = aMapLocation.getAccuracy();


                    JMGeography mShareGeo = new JMGeography();
                    mShareGeo.latitude = latitude;
                    mShareGeo.longitude = longitude;
                    mShareGeo.address = address;
                    mShareGeo.name = name;
                    mShareGeo.accuracy = accuracy;

                    mActivity.resultLocation(mShareGeo);

                    //关闭定位服务
                    mActivity.locationClient.stopLocation();
                    mActivity.locationClient.onDestroy();
                    mActivity.locationClient = null;

                } else {
                    //定位失败
                    Lg.d("AmapError--->location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }
        }
    };

    /**
     * One callback shared by all auth-code requests. It answers through
     * mActivity.authCodeCallBackFunction, which getAuthCode sets before each request, so
     * overlapping requests are answered on the most recently stored function.
     */
    BaseReqCallback<AuthCodeWrap> callback = new BaseReqCallback<AuthCodeWrap>() {
        @Override
        public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            if (wrap != null) {
                AuthCodeWrap authCodeWrap = (AuthCodeWrap) wrap;
                // A non-empty code is returned as {"code": ...}. Otherwise, when jmStatus exists,
                // its code and errmemo joined by ":" become the errorParameter message.
                if (!StringUtils.isEmpty(authCodeWrap.code)) {
                    String code = authCodeWrap.code;
                    Lg.d("authCodeCallBackFunction--->" + code);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", authCodeWrap.code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mActivity.authCodeCallBackFunction.onCallBack(mActivity.errMsgOk(jsonObject, mActivity.authCodeFunction));
                } else {
                    //服务端 参数不存在问题
                    String msg = null;
                    if (authCodeWrap.jmStatus != null) {
                        msg = authCodeWrap.jmStatus.code + ":" + authCodeWrap.jmStatus.errmemo;
                    }
                    mActivity.errorParameter(mActivity.authCodeCallBackFunction, mActivity.authCodeFunction, msg);
                }
            }

        }

        @Override
        public void onFailed(String msg) {
            super.onFailed(msg);
            // Request failures answer errMsgFail with no data, labelled with the stored auth-code
            // function name.
            mActivity.authCodeCallBackFunction.onCallBack(mActivity.errMsgFail(null, mActivity.authCodeFunction));
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
        }

        @Override
        public Class getWrapClass() {
            return AuthCodeWrap.class;
        }
    };

    /**
     * Reads the verification fields and forwards them with the shared callback to AuthCodeReq. The
     * JSON key "appId" feeds verifyAppId. Data that is not JSON makes no request and sends no
     * answer.
     */
    public void getAuthCode(String data, CallBackFunction function) {
        mActivity.authCodeCallBackFunction = function;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            String verifyCorpid = jsonObject.optString("verifyCorpid");
            String verifyAppId = jsonObject.optString("appId");
            String verifySignature = jsonObject.optString("verifySignature");
            String verifyTimestamp = jsonObject.optString("verifyTimestamp");
            String verifyNonceStr = jsonObject.optString("verifyNonceStr");
            String webUrl = jsonObject.optString("url");
            AuthCodeReq.getAuthCode(mActivity, verifyCorpid, verifyAppId, verifySignature, verifyTimestamp,
                    verifyNonceStr, webUrl, callback);
        }

    }

    /**
     * Answers with {"info":{id, name, avatar{avatar_s, avatar_l}, email, title, bindmobile}} for
     * the signed-in user, with avatars made absolute by Paths.url. If a JSONException interrupts
     * the building, "info" is left out but success is still sent.
     */
    public void userInfo(CallBackFunction function, String functionName) {
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject infoObject = new JSONObject();
            String id = user.id;
            infoObject.put("id", id);
            String name = user.name;
            infoObject.put("name", name);
            String avatar_s = Paths.url(user.avatar.avatar_s);
            String avatar_l = Paths.url(user.avatar.avatar_l);
            JSONObject avatarJsonObject = new JSONObject();
            avatarJsonObject.put("avatar_s", avatar_s);
            avatarJsonObject.put("avatar_l", avatar_l);
            infoObject.put("avatar", avatarJsonObject);
            String email = user.email;
            infoObject.put("email", email);
            String title = user.title;
            infoObject.put("title", title);
            String bindmobile = user.bindmobile;
            infoObject.put("bindmobile", bindmobile);
            jsonObject.put("info", infoObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        function.onCallBack(mActivity.errMsgOk(jsonObject, functionName));
    }

    /**
     * Binds mailto and adds its name to the functions list reached through the activity. The
     * handler opens SendEmailActivity only when startActivityError reports no error.
     */
    public void registerMailto() {
        mActivity.openWebViewPresenter.functions.add("mailto");
        webview.registerHandler("mailto", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Lg.i("mailto, " + data + "###" + function);

                if (!mActivity.startActivityError(function, "mailto")) {
                    mailTo(data);
                    function.onCallBack(mActivity.errMsgOk(null, "mailto"));
                }
            }
        });
    }

    public void unregisterMailto() {
        // Only an existing entry is removed, keeping the functions list and the bound handlers in
        // step.
        if (mActivity.openWebViewPresenter.functions.contains("mailto")) {
            mActivity.openWebViewPresenter.functions.remove("mailto");
            webview.unregisterHandler("mailto");
        }
    }

    /**
     * An empty or missing title leaves the toolbar unchanged. The update is posted through
     * mainHandler so it runs on that handler's thread.
     */
    public void setTitleJson(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            final String title = jsonObject.optString("title");
            if (title != null && !title.isEmpty()) {
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mActivity.mToolbar.setTitle(title);
                    }
                };
                mActivity.mainHandler.post(myRunnable);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens another OpenWebViewActivity for url, passing the proxy and jmis extras when the
     * current activity has them. Unlike pushWebView, it sends no add_token flag and keeps the
     * default transition.
     */
    public void newWebView(String data) {
        String url = "";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            url = jsonObject.optString("url");
            // An empty url shows an error toast and opens nothing.
            if (url == null || url.isEmpty()) {
                Toast.makeText(mActivity, "ErrorUrl:" + url, Toast.LENGTH_SHORT).show();
                return;
            }
            // url passes through ReqUtil.urlAppendUid. When data is not JSON, url stays "" and
            // checkHost turns it into the current page's scheme and host.
            url = ReqUtil.urlAppendUid(url);
        }
        url = checkHost(url);
        Intent intent = new Intent(mActivity, OpenWebViewActivity.class);
        intent.putExtra(OpenWebViewActivity.URL, url);
        if (mActivity.mProxy != null) {
            intent.putExtra(OpenWebViewActivity.JM_PROXY, mActivity.mProxy);
        }
        if (mActivity.mJmis != null) {
            intent.putExtra(OpenWebViewActivity.JM_JMIS, mActivity.mJmis);
        }
        mActivity.startActivity(intent);
    }

    /**
     * Sent as the add_token extra, but only by pushWebView. enableAddToken sets it.
     */
    private boolean needAddToken = false;

    public void enableAddToken(boolean enable) {
        needAddToken = enable;
    }

    /**
     * Same url handling as newWebView, plus the add_token extra and a slide-in transition after
     * the start.
     */
    public void pushWebView(String data) {
        String url = "";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            url = jsonObject.optString("url");
            if (url == null || url.isEmpty()) {
                Toast.makeText(mActivity, "ErrorUrl:" + url, Toast.LENGTH_SHORT).show();
                return;
            }

            url = ReqUtil.urlAppendUid(url);
        }
        url = checkHost(url);
        Intent intent = new Intent(mActivity, OpenWebViewActivity.class);
        intent.putExtra(OpenWebViewActivity.URL, url);
        intent.putExtra("add_token", needAddToken);
        if (mActivity.mProxy != null) {
            intent.putExtra(OpenWebViewActivity.JM_PROXY, mActivity.mProxy);
        }
        if (mActivity.mJmis != null) {
            intent.putExtra(OpenWebViewActivity.JM_JMIS, mActivity.mJmis);
        }
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * Returns url unchanged when it parses with a host. Otherwise, including when parsing fails,
     * it prefixes the scheme, "://", host and port of the web view's current URL, with the scheme
     * defaulting to http. For example, "/a" on a page with scheme https, host h and port 8443
     * becomes "https" + "://" + "h:8443" + "/a".
     */
    private String checkHost(String url) {
        try {
            URI uriObj = new URI(url);
            String host = uriObj.getHost();
            if (host != null && !host.isEmpty()) {
                return url;
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        String path = mActivity.webview.getUrl();
        String host = "";
        String scheme = "";
        try {
            URI uriObj = new URI(path);
            scheme = uriObj.getScheme();
            if (scheme == null || scheme.equalsIgnoreCase("")) {
                scheme = "http";
            }
            host = uriObj.getHost();
            // getPort returns -1 when the current URL has no explicit port. In that case no
            // ":port" is added.
            if (uriObj.getPort() != -1) {
                host = host + ":" + uriObj.getPort();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (scheme != null) {
            host = scheme + "://" + host;
        }

        url = host + url;
        Lg.d("AppendHost--->" + host);
        Lg.d("AppendHostUrl--->" + url);
        return url;
    }

    public void closeWebView() {
        mActivity.finish();
    }

    /**
     * An empty email does nothing. Data that is not JSON is caught and logged.
     */
    public void mailTo(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String email = jsonObject.optString("email");
            if (!email.isEmpty()) {
                Intent intent = new Intent(mActivity, SendEmailActivity.class);
                intent.putExtra("MailAddress", email);
                mActivity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Types of the left and right menu buttons set by setFuncBtns; -1 hides the item in funcType.
     * The disable flags are switched by setFuncBtnStatus and drawn by updateMenuStatus.
     */
    public int leftMenuType = -1;
    public int rightMenuType = -1;
    public boolean leftMenuDisable = false;
    public boolean rightMenuDisable = false;

    public void setFuncBtnStatus(String data) {
        JSONObject jb = null;
        int type = -1;
        String status = "";
        try {
            jb = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (jb != null) {
            // optInt gives 0 and optString gives "" for missing keys. Data that is not JSON leaves
            // type at -1.
            type = jb.optInt("type");
            status = jb.optString("status");
        }

        // The status "disable" disables a button; any other status, including missing, enables it.
        // type is matched against the left type first, so when both sides share a type only the
        // left changes, and an unmatched type changes nothing but still repaints.
        if ("disable".equals(status)) {
            if (type == leftMenuType) {
                leftMenuDisable = true;
            } else if (type == rightMenuType) {
                rightMenuDisable = true;
            }
        } else {
            if (type == leftMenuType) {
                leftMenuDisable = false;
            } else if (type == rightMenuType) {
                rightMenuDisable = false;
            }
        }

        updateMenuStatus();
    }

    /**
     * Colors the text of each existing menu holder: the fixed disabled color when its flag is set,
     * white otherwise. A null holder is skipped.
     */
    public void updateMenuStatus() {
        Lg.d(leftMenuDisable + "##" + rightMenuDisable);
        if (null != mActivity.leftMenuHolder) {
            if (leftMenuDisable) {
                mActivity.leftMenuHolder.mTextView.setTextColor(0xff7d0000);
            } else {
                mActivity.leftMenuHolder.mTextView.setTextColor(Color.WHITE);
            }
        }

        if (null != mActivity.rightMenuHolder) {
            if (rightMenuDisable) {
                mActivity.rightMenuHolder.mTextView.setTextColor(0xff7d0000);
            } else {
                mActivity.rightMenuHolder.mTextView.setTextColor(Color.WHITE);
            }
        }

    }


    /**
     * Reads "buttons" to pick the menu types and labels, shows both menu items and every icon and
     * text view, lets funcType hide what does not apply, then clears both disable flags and
     * repaints.
     */
    public void setFuncBtns(String data) {
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        try {
            jsonObject = new JSONObject(data);
            if (jsonObject != null) {
                jsonArray = jsonObject.optJSONArray("buttons");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        String name1 = "";
        String name2 = "";

        if (jsonArray != null) {
            // A single button goes to the left. With one button, rightMenuType keeps its earlier
            // value, which is -1 and hidden on a first call.
            if (jsonArray.length() == 1) {
                JSONObject jsonObject2 = jsonArray.optJSONObject(0);
                leftMenuType = jsonObject2.optInt("type");
                name1 = jsonObject2.optString("name");
            } else if (jsonArray.length() > 1) {
                JSONObject jsonObject3 = jsonArray.optJSONObject(0);
                JSONObject jsonObject4 = jsonArray.optJSONObject(1);

                // With two or more buttons, the second goes left and the first goes right, and the
                // rest are ignored. For example, [{type:3},{type:0}] gives a plus icon on the
                // right and a filter icon on the left.
                leftMenuType = jsonObject4.optInt("type");
                rightMenuType = jsonObject3.optInt("type");

                name1 = jsonObject4.optString("name");
                name2 = jsonObject3.optString("name");
            }
        }
        mActivity.menuLeft.setVisible(true);
        mActivity.menuRight.setVisible(true);

        mActivity.leftMenuHolder.mImageView.setVisibility(View.VISIBLE);
        mActivity.leftMenuHolder.mTextView.setVisibility(View.VISIBLE);
        mActivity.rightMenuHolder.mImageView.setVisibility(View.VISIBLE);
        mActivity.rightMenuHolder.mTextView.setVisibility(View.VISIBLE);

        funcType(name1, name2);
        leftMenuDisable = false;
        rightMenuDisable = false;
        updateMenuStatus();
    }

    /**
     * Runs once for the left item (i 0) and once for the right (i 1). Types 0 to 4 show an icon,
     * white when isChangeBarBackgroundColor is set, and hide the text; types 1 and 2 share an
     * icon.
     */
    private void funcType(String name1, String name2) {
        int menuType = leftMenuType;

        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                menuType = leftMenuType;
            } else {
                menuType = rightMenuType;
            }

            int drawable = 0;
            switch (menuType) {
                // -1 hides the whole menu item instead of clearing its views.
                case -1:
                    if (i == 0) {
                        mActivity.menuLeft.setVisible(false);
                    } else if (i == 1) {
                        mActivity.menuRight.setVisible(false);
                    }

                    break;
                case 0:
                    drawable = R.drawable.filter;
                    if (isChangeBarBackgroundColor) {
                        drawable = R.drawable.white_filter;
                    }

                    if (i == 0) {
                        mActivity.leftMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.leftMenuHolder.mTextView.setVisibility(View.GONE);
                    } else if (i == 1) {
                        mActivity.rightMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.rightMenuHolder.mTextView.setVisibility(View.GONE);
                    }

                    break;

                case 1:
                    drawable = R.drawable.action_more;
                    if (isChangeBarBackgroundColor) {
                        drawable = R.drawable.white_right_more_icon;
                    }
                    if (i == 0) {
                        mActivity.leftMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.leftMenuHolder.mTextView.setVisibility(View.GONE);
                    } else if (i == 1) {
                        mActivity.rightMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.rightMenuHolder.mTextView.setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    drawable = R.drawable.action_more;

                    if (isChangeBarBackgroundColor) {
                        drawable = R.drawable.white_right_more_icon;
                    }
                    if (i == 0) {
                        mActivity.leftMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.leftMenuHolder.mTextView.setVisibility(View.GONE);
                    } else if (i == 1) {
                        mActivity.rightMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.rightMenuHolder.mTextView.setVisibility(View.GONE);
                    }
                    break;

                case 3:
                    drawable = R.drawable.right_plus_icon;
                    if (isChangeBarBackgroundColor) {
                        drawable = R.drawable.white_right_plus_icon;
                    }
                    if (i == 0) {
                        mActivity.leftMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.leftMenuHolder.mTextView.setVisibility(View.GONE);
                    } else if (i == 1) {
                        mActivity.rightMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.rightMenuHolder.mTextView.setVisibility(View.GONE);
                    }

                    break;


                case 4:
                    drawable = R.drawable.menu_group_chat_icon;
                    if (isChangeBarBackgroundColor) {
                        drawable = R.drawable.white_menu_group_chat_icon;
                    }
                    if (i == 0) {
                        mActivity.leftMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.leftMenuHolder.mTextView.setVisibility(View.GONE);
                    } else if (i == 1) {
                        mActivity.rightMenuHolder.mImageView.setImageResource(drawable);
                        mActivity.rightMenuHolder.mTextView.setVisibility(View.GONE);
                    }
                    break;


                // Type 10 leaves the item exactly as setFuncBtns or an earlier call left it.
                case 10:

                    break;
                // Any other type is a text button: its icon is hidden and its name shown, but only
                // when that name is not null.
                default:
                    if (i == 0 && name1 != null) {
                        mActivity.leftMenuHolder.mImageView.setVisibility(View.GONE);
                        mActivity.leftMenuHolder.mTextView.setText(name1);
                    } else if (i == 1 && name2 != null) {
                        mActivity.rightMenuHolder.mImageView.setVisibility(View.GONE);
                        mActivity.rightMenuHolder.mTextView.setText(name2);
                    }
                    break;
            }
        }
    }

    /**
     * Builds {"checkResult":[{name:true|false}, ...]} in request order, one single-key object per
     * asked name. A missing jsApiList or data that is not JSON returns null, which the handler
     * still passes to errMsgOk.
     */
    public JSONObject checkJsApi(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.optJSONArray("jsApiList");

            JSONArray parmArr = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                String api = jsonArray.optString(i);
                JSONObject kv = new JSONObject();
                boolean boo = mActivity.openWebViewPresenter.functions.contains(api);
                kv.put(api, boo);
                parmArr.put(i, kv);
            }
            JSONObject object = new JSONObject();
            object.put("checkResult", parmArr);
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }


    public void showTabs(String data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.optJSONArray("tabs");
            String style = jsonObject.optString("style");

            // When the tab layout exists, its tabs are replaced by one tab per string in "tabs"; a
            // missing array leaves it with no tabs. style goes to colorChange either way.
            if (mActivity.mTabLayout != null) {
                mActivity.mTabLayout.removeAllTabs();
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    String str = jsonArray.optString(i);
                    mActivity.mTabLayout.addTab(mActivity.mTabLayout.newTab().setText(str));
                }
            }
            mActivity.colorChange(style);
        }
        // Called even when data is not JSON, so the tabs are shown with their earlier content.
        mActivity.showTabs();
    }

    /**
     * Hides the tab layout directly. mTabLayout must exist here, unlike in showTabs, which checks
     * it.
     */
    public void hideTabs() {
        mActivity.mTabLayout.setVisibility(View.GONE);
    }

    public void back() {
        // Goes back in the web history only when the activity allows it through isGoBack and there
        // is history; otherwise the activity finishes.
        if (mActivity.isGoBack && webview.canGoBack()) {
            webview.goBack();
        } else {
            mActivity.finish();
        }
    }

}
