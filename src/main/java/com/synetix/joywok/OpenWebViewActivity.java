/*
 * Hosts a JavaScript-bridge web view that loads a page taken from the launching intent and acts on
 * the page's requests. onCreate reads the intent extras, fills the share-sheet lists, configures
 * and loads the web view, and then hands it to OpenWebViewPresenter, which registers the bridge
 * handlers. Bridge requests that open another screen (photo pick, QR scan, location, contact pick)
 * are answered later in onActivityResult. The answer goes through callback and function-name
 * fields and carries a JSON errMsg built by the static helpers. Toolbar buttons and tabs send
 * their clicks back into the page with callHandler, and style values can recolor the toolbar, tabs
 * and status bar.
 */
package com.synetix.joywok;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocationClient;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMProxy;
import com.synetix.joywok.data.JMUrl;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.events.ServerEvent;
import com.synetix.joywok.events.WebViewEvent;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.helper.LocationHelper;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.listener.MyWebViewDownLoadListener;
import com.synetix.joywok.open.OpenWebViewClient;
import com.synetix.joywok.presenter.OpenWebViewPresenter;
import com.synetix.joywok.presenter.SelectFilePresenter;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.util.CoordtransformUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.WebViewProxy;
import com.synetix.joywok.yochat.ChatActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpenWebViewActivity extends BaseActionBarActivity {

    /**
     * Boolean intent extra key. When it is true, the first page load sends the stored token in a
     * JWT header, and the presenter is told through enableAddToken.
     */
    public static final String INTENT_EXTRA_ADD_TOKEN = "add_token";

    private boolean needAddToken = false;

    /**
     * Bridge-enabled web view. It stays null when onCreate finds no network, which is why
     * onBackPressed and onDestroy null-check it.
     */
    public BridgeWebView webview;
    public SelectFilePresenter selectFilePresenter;
    public OpenWebViewPresenter openWebViewPresenter;
    /**
     * Optional proxy from the intent. A web view proxy is set only when flag is 1 and the link has
     * "host:port" form, and the same flag makes onDestroy cancel it.
     */
    public JMProxy mProxy;
    /**
     * Optional gateway from the intent. When its flag is 1, setJmis wraps the page URL as the
     * target parameter of the gateway link.
     */
    public JMProxy mJmis;

    /**
     * Request code for the contact picker opened from the share sheet. Its result starts a chat
     * that carries the current link.
     */
    public static final int INTENT_REQ_SELECT_USER_FOR_CHAT = 1;

    public View defaultView;
    public TabLayout mTabLayout;

    /**
     * Page-load progress bar, driven by wvcc and hidden at 100 percent.
     */
    public ProgressBar
            pb;

    /**
     * Page URL from the intent. initView replaces it with the gateway-wrapped form, and share,
     * copy, refresh and open-in-browser all use that final value.
     */
    public String url;
    /**
     * Explicit title from the intent. While it is null, wvcc may adopt the page's own title.
     */
    public String stitle;
    public Toolbar mToolbar;
    public MenuItem menuLeft, menuRight;
    public static String URL = "WebViewURL";
    public static final String WEBVIEW_TITLE = "title";

    public static String JM_PROXY = "JMProxy";
    public static String JM_JMIS = "JM_JMIS";

    public static String GO_BACK = "GoBack";
    /**
     * Static flag set once a link is handed to a chat from the share sheet. Nothing in this class
     * resets it.
     */
    public static boolean isShare2Chat = false;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isGoBack = true;

    /**
     * Labels and icon ids for the share sheet, kept as parallel lists in matching order. The
     * chosen icon id comes back as the result code of request 66.
     */
    public ArrayList<String> strList = new ArrayList<>();
    public ArrayList<Integer> imgIds = new ArrayList<>();

    /**
     * Request codes handled in onActivityResult for location pick, QR scan and choosing a contact
     * for a chat.
     */
    public final static int SELECT_ADDRESS = 2;
    public final static int SCAN_QR_CODE = 3;
    public final static int START_CHAT = 4;

    /**
     * Format strings for payloads sent to the page. Type 5 becomes {"type":5} and tab 2 becomes
     * {"index":2}.
     */
    public static final String ON_NAVBTN_CLICK_JSON = "{\"type\":%d}";
    public static final String TAB_SELECT_JSON = "{\"index\":%d}";
    /**
     * Pending bridge callbacks and their function names, read by onActivityResult. The function
     * name becomes the errMsg prefix of the reply, as in "name:ok" or "name:cancel".
     */
    public CallBackFunction authCodeCallBackFunction = null;
    public String authCodeFunction;
    public String downloadFileFunction;
    public String scheme;
    public String host;


    /**
     * Location request state read by resultLocation. Without a callback, the picked location is
     * not reported.
     */
    public String locationFunction;
    public CallBackFunction locationCallBackFunction = null;

    public String uploadFileFunction;
    public String selectFileFunction;
    /**
     * Callback answered after a photo pick or camera capture, either with the local file list or
     * with a cancel.
     */
    public CallBackFunction selectFileCallBackFunction = null;

    public String scanQRCodeFunction;
    /**
     * QR scan callback. When scanQRCodeNeedResult is 1, the decoded text is added as resultStr.
     */
    public CallBackFunction scanQRCodeCallBackFunction = null;
    /**
     * Coordinate system requested by the page. Any value other than "gcj02", including null, makes
     * resultLocation convert the coordinates to WGS-84.
     */
    public String locationType;
    public int scanQRCodeNeedResult;
    /**
     * Link to share. It comes from the JMLink extra, or wvcc builds it from the first page title
     * and the URL when the extra is absent.
     */
    public JMLink link;

    public Gson gson = new Gson();

    public LocationHelper mLocationHelper = new LocationHelper();
    public AMapLocationClient locationClient;

    /**
     * True between onResume and onPause. startActivityError uses it to refuse launching another
     * screen while this activity is not in front.
     */
    public boolean isResume = false;

    /**
     * Messaging SDK handle, created and registered in onCreate and used by send2weixin.
     */
    public IWXAPI api;

    // Status bar, toolbar and tab indicator colors for red, orange, blue, green and gray
    int[][] colos = {{0xffc63928, 0xffd94334, 0xfffde0dc},
            {0xffd9ac29, 0xfff4cd48, 0xfffffae1},
            {0xff2866c6, 0xff4385f6, 0xffe7f3ff},
            {0xff019a5c, 0xff0ab670, 0xffe7fff5},
            {0xff909090, 0xfff7f7f7, 0xffdddddd}};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The SDK app is registered before anything else, so it is registered even when no page
        // gets loaded.
        String appId = getString(R.string.wx_app_id);
        api = WXAPIFactory.createWXAPI(getApplicationContext(), appId, true);
        api.registerApp(appId);

        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.open_webview_activity);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);

        // The navigation button closes the whole screen, while the back key first steps back
        // through page history in onBackPressed.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.setNavigationIcon(R.drawable.app_close);
        setTitle(R.string.webview_loading);
        // Without network, nothing is read or loaded, so webview and openWebViewPresenter stay
        // null for this instance.
        if (!NetHelper.hasNetwork(this)) {
            setTitle("");
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {
            // Order matters here. readExtraData fills url, the proxies and the token flag that
            // initView consumes, and the presenter needs the web view that initView finds.
            readExtraData();
            initData();
            initView();
            openWebViewPresenter = new OpenWebViewPresenter(webview, this);
            openWebViewPresenter.enableAddToken(needAddToken);
            openWebViewPresenter.registerHandler();
        }
    }

    /**
     * Re-reads the email preference on each change event and registers or unregisters the
     * presenter's mailto handling to match.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerEvent(ServerEvent.JMEmailEnableChange event) {
        if (Preferences.getBoolean("enable_jw_email", false)) {
            openWebViewPresenter.registerMailto();
        } else {
            openWebViewPresenter.unregisterMailto();
        }
    }

    /**
     * Answers a bridge call with only {"errMsg":"<function>:cancel"}, so a null function gives
     * "null:cancel". Exceptions while building or sending are printed and swallowed.
     */
    public static void errMsgCancel(CallBackFunction callBack, String function) {
        JSONObject result = null;
        if (result == null) {
            result = new JSONObject();
        }
        try {
            result.put("errMsg", function + ":cancel");
            callBack.onCallBack(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds errMsg "<function>:ok" to the given object, or to a new one when null, then logs it and
     * returns the JSON text. For function "scan" and {"resultStr":"x"}, the text holds both
     * resultStr and errMsg "scan:ok". It calls no callback itself and returns "" if building
     * fails.
     */
    public static String errMsgOk(JSONObject result, String function) {
        if (result == null) {
            result = new JSONObject();
        }
        String resultString = "";
        try {
            result.put("errMsg", function + ":ok");
            resultString = result.toString();
            Lg.d(resultString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }

    /**
     * Works like errMsgOk but uses the suffix ":fail" and logs at info level.
     */
    public static String errMsgFail(JSONObject result, String function) {
        if (result == null) {
            result = new JSONObject();
        }
        String resultString = "";
        try {
            result.put("errMsg", function + ":fail");
            resultString = result.toString();
            Lg.i(resultString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }

    /**
     * When NetHelper reports no network, sends errMsg "<function>:fail" with desc "Network Error"
     * and returns true, so the caller can return at once. Otherwise it sends nothing and returns
     * false.
     */
    public static boolean errorNetwork(Context context, CallBackFunction callback,
                                       String function) {
        boolean result = false;
        if (!NetHelper.checkNetwork(context, false)) {
            JSONObject res = null;
            if (res == null) {
                res = new JSONObject();
            }

            try {
                res.put("errMsg", function + ":fail");
                res.put("desc", "Network Error");
                callback.onCallBack(res.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            result = true;
        }

        return result;
    }

    /**
     * Always sends a fail result with desc "Current user not belongs here." and returns true. The
     * context argument is not read.
     */
    public static boolean errorChartInit(Context context, CallBackFunction callback,
                                         String function) {
        boolean result = false;
        JSONObject res = null;
        if (res == null) {
            res = new JSONObject();
        }

        try {
            res.put("errMsg", function + ":fail");
            res.put("desc", "Current user not belongs here.");
            callback.onCallBack(res.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        result = true;

        return result;
    }

    /**
     * Sends a fail result whose desc is the given text, or "Parameter error" when desc is null or
     * empty.
     */
    public static void errorParameter(CallBackFunction callback, String function, String desc) {
        JSONObject res = null;
        if (res == null) {
            res = new JSONObject();
        }

        try {
            res.put("errMsg", function + ":fail");
            if (StringUtils.isEmpty(desc)) {
                res.put("desc", "Parameter error");
            } else {
                res.put("desc", desc);
            }

            callback.onCallBack(res.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand that always uses the default "Parameter error" desc.
     */
    public static void errorParameter(CallBackFunction callback, String function) {
        errorParameter(callback, function, null);
    }

    /**
     * Guards screen launches. If the activity is not resumed, for instance after onPause because
     * an earlier launch covered it, it sends desc "Repeat open" and returns true. When resumed, it
     * sends nothing and returns false.
     */
    public boolean startActivityError(CallBackFunction callback, String function) {
        boolean result = false;

        if (!isResume) {
            JSONObject res = null;
            if (res == null) {
                res = new JSONObject();
            }

            try {
                res.put("errMsg", function + ":fail");
                res.put("desc", "Repeat open");
                callback.onCallBack(res.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            result = true;
        }

        return result;
    }

    /**
     * Copies launch extras into fields. The token flag keeps its false default when its extra is
     * absent.
     */
    private void readExtraData() {
        Intent comingIntent = getIntent();
        isGoBack = comingIntent.getBooleanExtra(GO_BACK, true);
        stitle = comingIntent.getStringExtra(WEBVIEW_TITLE);
        url = comingIntent.getStringExtra(URL);

        mProxy = (JMProxy) comingIntent.getSerializableExtra(JM_PROXY);
        mJmis = (JMProxy) comingIntent.getSerializableExtra(JM_JMIS);
        link = (JMLink) comingIntent.getSerializableExtra("JMLink");
        needAddToken = comingIntent.getBooleanExtra(INTENT_EXTRA_ADD_TOKEN, needAddToken);
    }

    /**
     * Finds the views, configures the web view, applies an optional proxy and gateway, loads the
     * page with extra headers and then tints the toolbar from the final URL.
     */
    public void initView() {
        webview = (BridgeWebView) findViewById(R.id.webview);
        defaultView = findViewById(R.id.default_page);
        pb = (ProgressBar) findViewById(R.id.pb);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Navigation is handled by OpenWebViewClient and downloads by MyWebViewDownLoadListener,
        // both bound to this activity.
        webview.setWebViewClient(new OpenWebViewClient(this));
        webview.setDownloadListener(new MyWebViewDownLoadListener(this));

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 开启 DOM storage API 功能如果用到 localStorage
        webSettings.setDomStorageEnabled(true);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false);//隐藏原生的缩放控件
        webSettings.setUseWideViewPort(true); //将图片调整到适合webView的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //支持内容重新布局,一共有四种方式，默认的是NARROW_COLUMNS
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        // Pages are always fetched from the network rather than from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //Android 5.0-webview 以兼容模式处理http、https混合加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Appends the app version and the current network type as extra tokens, so each request's
        // user agent carries them.
        StringBuffer ua = new StringBuffer(webSettings.getUserAgentString());
        ua.append(" ").append("Joywok/")
                .append(MyApp.getAppVerson(this))
                .append(" ")
                .append("NetType/")
                .append(NetHelper.getNetworkType(this));
        webSettings.setUserAgentString(ua.toString());
        // WebView 通过 host:port 形式的代理加载
        if (mProxy != null && mProxy.flag == 1 && mProxy.link != null) {
            // The last colon splits host from port, so a link "h:8080" gives host "h" and port
            // 8080. A link without a colon, or one starting with a colon, is skipped, and a
            // non-numeric port is logged and left at 0.
            int index = mProxy.link.lastIndexOf(":");
            if (index > 0) {
                String sPort;
                String host = mProxy.link.substring(0, index);
                sPort = mProxy.link.substring(index + 1, mProxy.link.length());
                int port = 0;
                try {
                    port = Integer.parseInt(sPort);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                WebViewProxy.setProxy(webview, host, port, MyApp.class);
                Lg.d("host:" + host + "##" + port);
            }
        }
        // Gateway wrapping happens before the load, so both the loaded url and the shared url are
        // the wrapped form.
        url = setJmis(url, mJmis);
        if (stitle != null) {
            setTitle(stitle);
        }
        webview.setWebChromeClient(wvcc);
        Lg.d("OpenWebView--->" + url);
        Map<String, String> extHeaders = new HashMap<>();
        // Accept-Language carries only the language code of the default locale, for example "en".
        extHeaders.put("Accept-Language", Locale.getDefault().getLanguage());
        // When the token flag is set, the stored token goes into a JWT header, or an empty value
        // if none is stored. These headers go with this load call only.
        if (needAddToken) {
            extHeaders.put("JWT", Preferences.getString(Preferences.KEY.TOKEN, ""));
        }
        webview.loadUrl(url, extHeaders);
        // The tint is read from the final URL, so the first "jwstyle=" anywhere in it decides,
        // whether in the gateway part or the target part.
        setToolbarColor(url);
    }

    /**
     * Takes the text after the first "jwstyle=" up to the next '&', or to the end, as a hex color,
     * so "p?jwstyle=3366cc&a=1" gives "#3366cc". A valid color turns the toolbar to it and, from
     * API 21, the status bar too, with a white close icon and title. A missing or unparseable
     * value leaves the bar unchanged, and the parse error is only logged.
     */
    public void setToolbarColor(String url) {
        if (!StringUtils.isEmpty(url)) {
            String str;
            int x = url.indexOf("jwstyle=");
            str = null;
            if (x >= 0) {
                str = url.substring(x + 8);
                x = str.indexOf("&");
                if (x > 0) {
                    str = str.substring(0, x);
                }
            }
            if (str != null) {
                String background = "#" + str;
                Integer bgcolor = null;
                try {
                    bgcolor = Color.parseColor(background);
                } catch (Exception e) {
                    e.printStackTrace();
                    Lg.d("Color string error-->" + str);
                }
                if (bgcolor != null) {
                    mToolbar.setNavigationIcon(R.drawable.white_app_close);
                    mToolbar.setBackgroundColor(bgcolor);
                    mToolbar.setTitleTextColor(0xffffffff);
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        Window window = getWindow();
                        window.setStatusBarColor(bgcolor);
                    }
                }
            }
        }
    }

    /**
     * Shows the tab bar and reports each newly selected tab to the page's onSelectTab handler as
     * {"index":n}. Reselecting the current tab sends nothing.
     */
    public void showTabs() {
        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                int position = mTabLayout.getSelectedTabPosition();

                String stringData = String.format(TAB_SELECT_JSON, position);
                webview.callHandler("onSelectTab", stringData, null);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * With an active gateway (flag 1), returns the gateway link with target=<url> appended, using
     * '&' or '?' as the separator. Every '?' in the page URL becomes '&', so "p?x=1" with link
     * "g?k=v" gives "g?k=v&target=p&x=1", and with link "g" it gives "g?target=p&x=1". Otherwise
     * the url is returned unchanged.
     */
    public String setJmis(String url, JMProxy jmis) {
        String s;
        if (jmis != null && jmis.flag == 1) {
            String s1 = url.replace("?", "&");
            StringBuffer s2 = new StringBuffer(jmis.link);
            if (jmis.link.contains("?")) {
                // No separator is added when the link already ends with '&' or '?', which avoids
                // producing "?&" or "&&".
                if (!jmis.link.endsWith("&") && !jmis.link.endsWith("?")) {
                    s2.append("&");
                }
                s2.append("target=").append(s1);
            } else {
                s2.append("?").append("target=").append(s1);
            }
            s = s2.toString();

        } else {
            s = url;
        }
        return s;
    }

    /**
     * Chrome client that fills in a default share link, chooses the screen title and drives the
     * progress bar.
     */
    WebChromeClient wvcc = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // When the intent gave no link, the first title callback creates the share link, with
            // the page title as subject and the current url.
            if (link == null) {
                link = new JMLink();
                link.subject = title;
                link.url = new JMUrl();
                link.url.url = url;
            }
            // A page title is adopted only while no title is set and only if it is longer than two
            // characters. Once it is adopted, stitle is non-null, so later title changes are
            // ignored.
            if (stitle == null && title != null && title.length() > 2) {
                stitle = title;
                OpenWebViewActivity.this.setTitle(title);
            }
            // With neither a set title nor a page title, the app name replaces the loading text.
            if (stitle == null && StringUtils.isEmpty(title)) {
                OpenWebViewActivity.this.setTitle(R.string.app_name);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            pb.setProgress(newProgress);
            // Only exactly 100 hides the bar. The refresh action in onActivityResult makes it
            // visible again.
            if (newProgress == 100) {
                pb.setVisibility(View.GONE);
            }
        }

    };

    public OpenWebViewActivity() {
        super();
    }

    /**
     * Fills the share sheet's labels and icons in the same order. The email entry is added to both
     * lists only for enterprise users, which keeps positions aligned.
     */
    public void initData() {
        Resources res = this.getResources();
        strList.add(res.getString(R.string.webview_link_send_chat));
        strList.add(res.getString(R.string.webview_link_send_sns));
        strList.add(res.getString(R.string.webview_link_send_wx_hy));
        strList.add(res.getString(R.string.webview_link_send_wx_pyq));
        if (MainActivity.hasEnterprise) {
            strList.add(res.getString(R.string.webview_link_send_email));
        }
        strList.add(res.getString(R.string.webview_link_send_safari));


        imgIds.add(R.drawable.webview_link_send_chat);
        imgIds.add(R.drawable.webview_link_send_sns);
        imgIds.add(R.drawable.webview_link_send_wx_hy);
        imgIds.add(R.drawable.webview_link_send_wx_pyq);
        if (MainActivity.hasEnterprise) {
            imgIds.add(R.drawable.webview_link_send_email);
        }
        imgIds.add(R.drawable.webview_link_send_safari);
    }

    /**
     * Handles the two menu items through the options callback. It uses the same disabled check and
     * type dispatch as the custom action views set up in initMenu.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_left:
                if (!openWebViewPresenter.leftMenuDisable) {
                    clickMenu(openWebViewPresenter.leftMenuType);
                }
                return true;
            case R.id.action_right:
                if (!openWebViewPresenter.rightMenuDisable) {
                    clickMenu(openWebViewPresenter.rightMenuType);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dispatches a menu type taken from the presenter. -1 does nothing, 1 opens the share sheet,
     * and any other value goes to the page's onNavBtnClick handler, so type 3 sends {"type":3}.
     */
    public void clickMenu(int type) {

        switch (type) {
            case -1:

                break;
            case 1:
                clickMore();
                break;
            default:
                String stringData = String.format(ON_NAVBTN_CLICK_JSON, type);
                webview.callHandler("onNavBtnClick", stringData, null);
        }
    }

    /**
     * Opens the share sheet with the current url as its title and the parallel label and icon
     * lists. The answer arrives in onActivityResult under request code 66, with the chosen icon id
     * as the result code.
     */
    public void clickMore() {
        Intent intent = new Intent(this, SelectPicActivity.class);
        intent.putExtra("requestCode", SelectPicActivity.WEB_VIEW_MOER);
        intent.putExtra("title", url);
        intent.putExtra("strList", strList);
        intent.putExtra("imgIds", imgIds);
        startActivityForResult(intent, 66);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Holds the label and icon views of one custom menu button, so they can be updated after
     * inflation.
     */
    public class ViewHolder {
        public TextView mTextView;//显示标题
        public ImageView mImageView;//显示图标
    }

    public ViewHolder leftMenuHolder, rightMenuHolder;

    /**
     * Forwards share data posted on the event bus to the page's subShareData handler. It runs on
     * the main thread, where web view calls must be made.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(WebViewEvent.ShareData data) {
        webview.callHandler("subShareData", data.data, null);
    }

    /**
     * Maps a named theme to a row of colos: red 0, orange 1, blue 2, green 3, gray 4. Any other
     * value is treated as hex digits and prefixed with '#', so the caller must pass something
     * Color.parseColor accepts. The custom path uses one color for tab bar, toolbar and status bar
     * and leaves the tab indicator unchanged.
     */
    @SuppressLint("NewApi")
    public void colorChange(String color) {
        int y = -1;
        if ("red".equals(color)) {
            y = 0;
        } else if ("orange".equals(color)) {
            y = 1;
        } else if ("blue".equals(color)) {
            y = 2;
        } else if ("green".equals(color)) {
            y = 3;
        } else if ("gray".equals(color)) {
            y = 4;
        } else {
            color = "#" + color;
        }
        // y < 4 covers both the custom case (-1) and the four bright themes, which all get white
        // title and tab text. Gray is handled separately with dark 0xff494949 text on its light
        // background.
        if (y < 4) {
            if (y != -1) {
                mTabLayout.setSelectedTabIndicatorColor(colos[y][2]);
                mTabLayout.setTabTextColors(0x80ffffff, 0xffffffff);
                mTabLayout.setBackgroundColor(colos[y][1]);
                mToolbar.setBackgroundColor(colos[y][1]);
                mToolbar.setTitleTextColor(0xffffffff);
                // Status bar color can only be set from API 21 on.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    Window window = getWindow();
                    window.setStatusBarColor(colos[y][0]);
                }
            } else {
                mTabLayout.setTabTextColors(0x80ffffff, 0xffffffff);
                mTabLayout.setBackgroundColor(Color.parseColor(color));
                mToolbar.setBackgroundColor(Color.parseColor(color));
                mToolbar.setTitleTextColor(0xffffffff);
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    Window window = getWindow();
                    window.setStatusBarColor(Color.parseColor(color));
                }

            }
        } else if (y == 4) {
            mTabLayout.setSelectedTabIndicatorColor(colos[y][2]);
            mTabLayout.setTabTextColors(0x80494949, 0xff494949);
            mTabLayout.setBackgroundColor(colos[y][1]);
            mToolbar.setBackgroundColor(colos[y][1]);
            mToolbar.setTitleTextColor(0xff494949);
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.setStatusBarColor(colos[y][0]);
            }
        }
    }

    /**
     * Inflates the two menu buttons and hands them to initMenu, which gives them custom views.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.open_webview_menu, menu);

        menuLeft = menu.findItem(R.id.action_left);
        menuRight = menu.findItem(R.id.action_right);

        initMenu();

        return true;
    }

    /**
     * Items with custom action views do not route clicks through onOptionsItemSelected. Each view
     * therefore gets its own listener with the same disabled check and clickMenu dispatch, and the
     * holders keep their text and image views.
     */
    public void initMenu() {

        leftMenuHolder = new ViewHolder();
        rightMenuHolder = new ViewHolder();

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //自定义View
        View viewLeft = inflater.inflate(R.layout.item_open_webview_menu, null);
        leftMenuHolder.mTextView = (TextView) viewLeft.findViewById(R.id.textview);
        leftMenuHolder.mImageView = (ImageView) viewLeft.findViewById(R.id.imageview);

        View viewRight = inflater.inflate(R.layout.item_open_webview_menu, null);
        rightMenuHolder.mTextView = (TextView) viewRight.findViewById(R.id.textview);
        rightMenuHolder.mImageView = (ImageView) viewRight.findViewById(R.id.imageview);

        menuLeft.setActionView(viewLeft);
        menuRight.setActionView(viewRight);

        viewLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!openWebViewPresenter.leftMenuDisable) {
                    clickMenu(openWebViewPresenter.leftMenuType);
                }
            }
        });

        viewRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!openWebViewPresenter.rightMenuDisable) {
                    clickMenu(openWebViewPresenter.rightMenuType);
                }
            }
        });
    }

    /**
     * Answers the pending location request with the picked place serialized by Gson, and modifies
     * the geography object in place. Coordinates are converted from GCJ-02 to WGS-84 unless
     * locationType is "gcj02". If the Gson text cannot be parsed, the reply holds only errMsg, and
     * with no pending callback nothing is sent.
     */
    public void resultLocation(JMGeography mShareGeo) {
        Double[] mGeo;
        if (!"gcj02".equals(locationType)) {
            mGeo = CoordtransformUtil.GCJ02ToWGS84(mShareGeo.longitude, mShareGeo.latitude);
            mShareGeo.longitude = mGeo[0];
            mShareGeo.latitude = mGeo[1];
        }
        Gson gson = new Gson();
        String json = gson.toJson(mShareGeo);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String result = OpenWebViewActivity.errMsgOk(jsonObject, locationFunction);
        if (locationCallBackFunction != null) {
            locationCallBackFunction.onCallBack(result);
        }
    }

    /**
     * Routes each returning screen by request code. Each bridge-driven branch answers its pending
     * callback with an ok or cancel result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case INTENT_REQ_SELECT_USER_FOR_CHAT:
                if (resultCode == RESULT_OK) {
                    // Only the first selected contact receives the link, and the static share flag
                    // is set.
                    List<GlobalContact> users = (ArrayList<GlobalContact>) intent.getSerializableExtra("extra_result_list");
                    if (users != null && users.size() > 0) {
                        GlobalContact user = users.get(0);
                        ChatActivity.chatWithUser(this, user.getUser(), link);
                        isShare2Chat = true;
                    }
                }
                break;
            // For the share sheet, resultCode is the icon id of the chosen entry rather than
            // RESULT_OK. Any other code, a plain cancel included, matches no case and does
            // nothing.
            case 66:
                switch (resultCode) {
                    // Opens the contact picker with data source 1, user data type, select mode 1
                    // and the current user hidden. Its answer returns under
                    // INTENT_REQ_SELECT_USER_FOR_CHAT.
                    case R.drawable.webview_link_send_chat:
                        //发送消息到聊聊
                        Intent startIntent = new Intent(this,
                                GlobalContactSelectorActivity.class);
                        startIntent.putExtra(
                                "extra_title", getResources()
                                        .getString(R.string.chat_select_user_send_file));
                        startIntent.putExtra(
                                "extra_data_source",
                                1);
                        startIntent.putExtra(
                                "extra_data_type",
                                GlobalContact.DataType.USER);
                        startIntent.putExtra(
                                "extra_select_mode",
                                1);
                        startIntent.putExtra(
                                "extra_show_myself_item", false);
                        startActivityForResult(startIntent,
                                INTENT_REQ_SELECT_USER_FOR_CHAT);
                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        break;
                    // Passes the link to the post composer with open type 11.
                    case R.drawable.webview_link_send_sns:

                        Intent sendintent = new Intent(this, SnsPostActivity.class);
                        sendintent.putExtra("OpenType", 11);
                        sendintent.putExtra("JMLink", link);
                        startActivity(sendintent);
                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        break;
                    // Lets the system pick an app to view the current url.
                    case R.drawable.webview_link_send_safari: {
                        Intent intentData = new Intent();
                        intentData.setAction(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(url);
                        intentData.setData(content_url);
                        startActivity(intentData);
                    }
                    break;
                    // Refresh and copy match icon ids that initData does not put in the list.
                    // Refresh calls loadUrl without the extra headers of the first load and shows
                    // the progress bar again.
                    case R.drawable.webview_link_refresh:
                        webview.loadUrl(url);
                        pb.setVisibility(View.VISIBLE);
                        break;
                    // Copies the current url to the clipboard as plain text labelled "data".
                    case R.drawable.webview_link_copy:
                        ClipboardManager cmb = (ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE);
                        cmb.setPrimaryClip(ClipData.newPlainText("data", url));
                        break;
                    case R.drawable.webview_link_send_wx_pyq:
                        send2weixin(true);
                        break;
                    case R.drawable.webview_link_send_wx_hy:
                        send2weixin(false);
                        break;
                    // Email uses a mailto: SENDTO intent with the url as body text.
                    case R.drawable.webview_link_send_email:
                        Intent data = new Intent(Intent.ACTION_SENDTO);
                        data.setData(Uri.parse("mailto:"));
                        data.putExtra(Intent.EXTRA_TEXT, url);
                        startActivity(data);
                        break;
                }
                break;
            // A picked location arrives as the serializable SharedLocation extra and is reported
            // through resultLocation.
            case SELECT_ADDRESS:
                if (resultCode == RESULT_OK) {
                    Bundle b = intent.getExtras();
                    String sImage = b.getString("ScreentShot");
                    JMGeography mShareGeo = (JMGeography) b.getSerializable("SharedLocation");

                    resultLocation(mShareGeo);
                }
                break;
            // Photo pick falls through to camera capture. In both cases the presenter processes
            // the result, then every stored picture is sent as {id, type}, with the MIME type
            // derived from its path.
            case SelectFilePresenter.SELECT_PHOTO:

            case SelectFilePresenter.PIC_BY_TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    selectFilePresenter.doPhoto(requestCode, intent);
                    JSONObject result = new JSONObject();

                    JSONArray localFiles = new JSONArray();
                    HashMap<String, String> picMap = selectFilePresenter.getPicList();
                    for (String key : picMap.keySet()) {
                        JSONObject localFile = new JSONObject();
                        try {
                            localFile.put("id", key);
                            localFile.put("type", FileHelper.getMimeType(picMap.get(key)));
                            localFiles.put(localFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        result.put("localFiles", localFiles);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String resultString = errMsgOk(result, selectFileFunction);

                    selectFileCallBackFunction.onCallBack(resultString);

                    // The presenter's picture list is cleared after the reply is sent, so the next
                    // request starts empty.
                    selectFilePresenter.clearData();
                } else {
                    // Any non-OK result lets the presenter undo its pending state, and the page is
                    // answered with a cancel.
                    selectFilePresenter.cancelPhoto(requestCode);
                    errMsgCancel(selectFileCallBackFunction, selectFileFunction);
                }
                break;
            case SCAN_QR_CODE:
                if (resultCode == RESULT_OK) {
                    String qrResult = intent.getStringExtra("result_text");

                    JSONObject jsonObject = new JSONObject();
                    // The decoded text is returned only when the page asked for it with flag 1.
                    // Otherwise the reply carries only errMsg.
                    if (scanQRCodeNeedResult == 1) {
                        try {
                            jsonObject.put("resultStr", qrResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String result = errMsgOk(jsonObject, scanQRCodeFunction);

                    scanQRCodeCallBackFunction.onCallBack(result);
                } else {
                    errMsgCancel(scanQRCodeCallBackFunction, scanQRCodeFunction);
                }
                break;
            // Starts a chat with the first picked contact through the presenter.
            case OpenWebViewActivity.START_CHAT:
                if (resultCode == RESULT_OK) {
                    List<GlobalContact> contacts = (ArrayList<GlobalContact>) intent.getSerializableExtra("extra_result_list");
                    if (contacts != null && contacts.size() != 0) {
                        openWebViewPresenter.startChat(contacts.get(0));
                    }
                }

                break;
        }
    }

    /**
     * Shares the current url as a web page card through the messaging SDK, to the timeline scene
     * when isTimelineCb is true and to a single session otherwise. The description is the url
     * unless a link exists, in which case it is the link's desc, or the link's url when desc is
     * null or empty. The thumbnail is the cached bitmap of the link logo, falling back to the
     * default link icon.
     */
    public void send2weixin(boolean isTimelineCb) {
        String description = url;
        Bitmap thumb = null;
        if (link != null) {
            description = link.desc;
            if (description == null || description.equals("")) {
                description = link.url.url;
            }
            if (link.logo != null) {
                thumb = JWDataHelper.shareDataHelper().getCachedImageBitmap(link.logo);
            }
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);

        msg.title = stitle;
        msg.description = description;
        if (thumb == null) {
            thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_link_icon);
        }
        msg.thumbData = Util.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;

        api.sendReq(req);
    }

    /**
     * Builds a request id from the type followed by the current time in milliseconds, so "webpage"
     * gives "webpage" plus the millisecond count. A null type gives the digits alone.
     */
    public String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 处理回退事件
     */
    @Override
    public void onBackPressed() {
        // Back first walks the page's history and closes the screen only when no history is left.
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is stopped and destroyed first, and the proxy is cancelled only when one
        // was enabled at load time.
        if (webview != null) {
            webview.stopLoading();
            webview.destroy();
        }
        if (mProxy != null && mProxy.flag == 1) {
            WebViewProxy.cancelProxy(webview, MyApp.class);
        }
        super.onDestroy();
        // The static picture map of SelectFilePresenter is reset after teardown, so a later
        // instance starts without earlier picks.
        SelectFilePresenter.dataMap = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks the screen as in front, so startActivityError lets bridge calls open screens
        // again.
        isResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared here, so bridge calls that would open another screen while this one is covered
        // are refused with "Repeat open".
        isResume = false;
    }
}
