/*
 * Hosts one web page inside the activity: it picks up the start URL and the options from the
 * launch intent, configures the WebView, and sends the first request with extra headers. Page
 * titles and load progress come back through the chrome client, which also builds a share link
 * when the caller supplied none. Menu items open a chooser activity, and onActivityResult routes
 * the picked entry to chat, the feed, the WX SDK, email, the clipboard or the browser, or to the
 * file-share presenter. When JavaScript bridging is enabled, page script can open new pages,
 * retitle the screen and set the toolbar action. The scheme, host, js and menu-item fields are
 * shared between these callbacks.
 */
package com.synetix.joywok;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMProxy;
import com.synetix.joywok.data.JMUrl;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.listener.MyWebViewDownLoadListener;
import com.synetix.joywok.presenter.ShareFilePresenter;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.ChatActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Each page opened through the JavaScript bridge starts a new instance of this activity, so every
 * instance keeps its own start URL, scheme, host and bridge state.
 */
public class WebViewActivity extends BaseActionBarActivity
{
    /**
     * Created from the layout in onCreate and destroyed in onDestroy, so no other member may use
     * it after the activity is gone.
     */
    WebView webview;
    public static String URL = "WebViewURL";
    public static String ENABLE_JAVA = "WebViewEnableJava";
    public static String JOYWOK_MOBILE_APP = "JoywokMobileApp";
    public static String SHARE_URL = "ShareUrl";
    public static String JM_PROXY = "JMProxy";
    public static String GO_BACK = "GoBack";

    /**
     * Read from the SHARE_URL extra; when false, the more item stays hidden until page script
     * shows it through setRightItem.
     */
    private boolean isShareUrl = false;
    /**
     * Read from the GO_BACK extra with a default of true; onKeyDown uses it to decide whether Back
     * walks the page history or leaves the activity.
     */
    private boolean isGoBack = true;
    /**
     * When the CHANGE_USER_AGENT extra is set, the fixed userAgent string replaces the WebView
     * default before the app token is appended.
     */
    private boolean cUserAgent = false;
    View defaultView;
    private boolean enableJava;
    /**
     * The scheme and host of the most recent URL, set in onCreate and shouldOverrideUrlLoading;
     * the bridge uses them to turn host-less links into absolute ones.
     */
    private String scheme;
    private String host;
    private MenuItem more, filter;
    /**
     * Holds a javascript: URL that page script registers through setRightItem; when it is set, the
     * more and filter menu items run it instead of opening the chooser.
     */
    private String js;
    private JMProxy mProxy;
    private String url;
    public static final String WEBVIEW_TITLE = "title";
    /**
     * The screen title; once it is non-null, later page titles no longer replace it, so a title
     * passed in the intent wins over the page's own title.
     */
    private String stitle;

    /**
     * Taken from the JMLink extra or built from the first page title; it is what chat, the feed
     * and the WX share send.
     */
    private JMLink link;
    private IWXAPI api;

    String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_0) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.56 Safari/535.11";
    public static final String CHANGE_USER_AGENT = "ChangeUserAgent";

    //分享到好友的布局
    private ArrayList<String> strList = new ArrayList<>();
    /**
     * Must stay in the same order as strList, because the chooser pairs label i with icon i, and
     * each entry's id is matched later in onActivityResult.
     */
    private ArrayList<Integer> imgIds = new ArrayList<>();

    private static final int INTENT_REQ_SELECT_USER_FOR_CHAT = 1;//聊天时，选择用户
    public static final String INTENT_EXTRA_ADD_TOKEN = "add_token";
    /**
     * Decides whether the start request carries the token header and whether pushWebView passes
     * the token on to same-host pages.
     */
    private boolean needAddToken = false;

    public static final int SHARE_FILE = 5;

    /**
     * When its is_tmp is 1, the share menu replaces the web menu and a ShareFilePresenter is
     * created to handle the share results.
     */
    private JMAttachment clickAttachment;
    private ShareFilePresenter shareFilePresenter;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // The WX API object is registered before anything else, so send2weixin can use it as soon
        // as a menu result arrives.
        String wxId = getString( R.string.wx_app_id );
        api = WXAPIFactory.createWXAPI( getApplicationContext(), wxId, true );
        api.registerApp( wxId );

        // Window features have to be requested before super.onCreate and setContentView add
        // content; after that, the request throws.
        requestWindowFeature( Window.FEATURE_PROGRESS );
        super.onCreate( savedInstanceState );
        setContentView( R.layout.webview_activity );
        webview = (WebView) findViewById( R.id.webview );
        defaultView = findViewById( R.id.default_page );
        Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar_actionbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        //分享到好友的布局数据
        Resources res = getResources();
        // Both share-entry lists are filled in the same order and under the same email condition,
        // so labels and icons stay paired index by index.
        strList.add( res.getString( R.string.webview_link_send_chat ) );
        strList.add( res.getString( R.string.webview_link_send_sns ) );
        strList.add( res.getString( R.string.webview_link_send_wx_hy ) );
        strList.add( res.getString( R.string.webview_link_send_wx_pyq ) );
        // The email entry is offered only when MainActivity.hasEnterprise and the enable_jw_email
        // preference are both true; otherwise neither list gets it.
        boolean enableJWEmail = Preferences.getBoolean(
                "enable_jw_email", false );
        if ( MainActivity.hasEnterprise && enableJWEmail ) {
            strList.add( res.getString( R.string.webview_link_send_email ) );
        }
        strList.add( res.getString( R.string.webview_link_send_safari ) );

        imgIds.add( R.drawable.webview_link_send_chat );
        imgIds.add( R.drawable.webview_link_send_sns );
        imgIds.add( R.drawable.webview_link_send_wx_hy );
        imgIds.add( R.drawable.webview_link_send_wx_pyq );
        if ( MainActivity.hasEnterprise && enableJWEmail ) {
            imgIds.add( R.drawable.webview_link_send_email );
        }
        imgIds.add( R.drawable.webview_link_send_safari );

        //分享文件的布局数据
        strList2.add( res.getString( R.string.app_sns ) );
        // These labels and imgIds2 use the same email condition, so the file-share chooser's label
        // i always goes with icon i.
        strList2.add( res.getString( R.string.yochat_title ) );
        if ( MainActivity.hasEnterprise && enableJWEmail ) {
            strList2.add( res.getString( R.string.app_mail ) );
        }
        strList2.add( res.getString( R.string.webview_link_send_wx_hy ) );

        imgIds2.add( R.drawable.webview_link_send_sns );
        imgIds2.add( R.drawable.webview_link_send_chat );
        if ( MainActivity.hasEnterprise && enableJWEmail ) {
            imgIds2.add( R.drawable.webview_share_to_email );
        }
        imgIds2.add( R.drawable.webview_link_send_wx_hy );

        //进度条
        pb = (ProgressBar) findViewById( R.id.pb );
        // With no network, none of the WebView setup runs and no page loads: an empty title, the
        // default page and a toast are shown instead.
        if ( NetHelper.hasNetwork( this ) ) {
            cUserAgent = getIntent().getBooleanExtra( CHANGE_USER_AGENT, false );
            WebSettings webSettings = webview.getSettings();
            //设置是否可以加载Javascript
            webSettings.setJavaScriptEnabled( true );
            //设置可以使用localStorage
            webSettings.setDomStorageEnabled( true );
            // The fixed desktop-style string replaces the default here, so the app token below is
            // appended to whichever agent is in effect.
            if ( cUserAgent ) {
                webSettings.setUserAgentString( userAgent );
            }

            //设置支持缩放
            webSettings.setSupportZoom( true );
            //启用内置的缩放功能
            webSettings.setBuiltInZoomControls( true );
            //不显示缩放控件
            webSettings.setDisplayZoomControls( false );
            //设置WebView的显示模式
            webSettings.setUseWideViewPort( true );
            //单列布局
            webSettings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.SINGLE_COLUMN );
            webSettings.setLoadWithOverviewMode( true );
            if ( Build.VERSION.SDK_INT >= 21 ) {
                //在android L及以上 默认是不允许http和https同时访问的，设置为0，允许混合内容
                webSettings.setMixedContentMode( 0 );
            }

            // Appends the app version and network type after a space, giving the pattern "<base
            // agent> Joywok/<version> NetType/<type>".
            StringBuffer sb = new StringBuffer( webSettings.getUserAgentString() );
            sb.append( " " ).append( "Joywok/" ).append( MyApp.getAppVerson( this ) ).
                    append( " " ).append( "NetType/" ).append( NetHelper.getNetworkType( this ) );
            webSettings.setUserAgentString( sb.toString() );

            //读取启动参数
            isShareUrl = getIntent().getBooleanExtra( SHARE_URL, false );
            enableJava = getIntent().getBooleanExtra( ENABLE_JAVA, false );
            isGoBack = getIntent().getBooleanExtra( GO_BACK, true );
            // The proxy is read and stored, but none of the methods here reads mProxy.
            mProxy = (JMProxy) getIntent().getSerializableExtra( JM_PROXY );
            // The bridge object is exposed to page script under the JOYWOK_MOBILE_APP name only
            // when the ENABLE_JAVA extra is true; pages opened through the bridge always set it.
            if ( enableJava ) {
                webview.addJavascriptInterface( new WebAppInterface(), JOYWOK_MOBILE_APP );
            }
            stitle = getIntent().getStringExtra( WEBVIEW_TITLE );
            if ( stitle != null ) {
                setTitle( stitle );
            }
            // Falls back to the field's current value, false, when the extra is absent.
            needAddToken = getIntent().getBooleanExtra( INTENT_EXTRA_ADD_TOKEN, needAddToken );
            link = (JMLink) getIntent().getSerializableExtra( "JMLink" );

            //更新标题和进度条的WebChromeClient
            WebChromeClient wvcc = new WebChromeClient() {
                // The first title received creates the share link when the intent carried none;
                // that link uses the activity's start url, not the URL of the page that produced
                // the title.
                @Override
                public void onReceivedTitle( WebView view, String title ) {
                    super.onReceivedTitle( view, title );
                    if ( link == null ) {
                        link = new JMLink();
                        link.subject = title;
                        link.url = new JMUrl();
                        link.url.url = url;
                    }
                    // The title is only adopted while stitle is still null, so the first non-empty
                    // page title sticks and later navigations do not rename the screen.
                    if ( stitle == null && !StringUtils.isEmpty( title ) ) {
                        stitle = title;
                        setTitle( title );
                    }
                }

                @Override
                public void onProgressChanged( WebView view, int newProgress ) {
                    // The bar is hidden at 100 percent; shouldOverrideUrlLoading and the refresh
                    // entry make it visible again for the next load.
                    pb.setProgress( newProgress );
                    if ( newProgress == 100 ) {
                        pb.setVisibility( View.GONE );
                    }
                }
            };
            webview.setWebChromeClient( wvcc );
            webview.setDownloadListener( new MyWebViewDownLoadListener( this ) );
            //覆盖WebView默认通过第三方或系统浏览器打开网页的行为，使网页用WebView打开
            WebViewClient wvc = new WebViewClient() {

                // Each navigation is loaded inside this WebView and true is returned, so no
                // external browser is started.
                @Override
                public boolean shouldOverrideUrlLoading( WebView view, String url ) {

                    // Dial links are handed to the dialer only when the bridge is enabled;
                    // otherwise a tel: URL is loaded in the WebView like any other link.
                    if ( enableJava ) {
                        int x = url.indexOf( "tel:" );
                        if ( x == 0 ) {
                            Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse( url ) );
                            startActivity( intent );
                            return true;
                        }
                    }
                    // Only the scheme and host fields are updated here; the URL itself is loaded
                    // unchanged, even when it has no scheme.
                    try {
                        URI uri = new URI( url );
                        scheme = uri.getScheme();
                        if ( scheme == null || scheme.equalsIgnoreCase( "" ) ) {
                            scheme = "http";
                        }
                        host = uri.getHost();
                    } catch ( URISyntaxException e ) {
                        e.printStackTrace();
                    }
                    Lg.i( "WebView--->" + url );
                    // No extra headers are passed here, so the Accept-Language and token headers
                    // go only with the start request.
                    webview.loadUrl( url );
                    pb.setVisibility( View.VISIBLE );
                    return true;
                }

                @Override
                public void onLoadResource( WebView view, String url ) {
                    super.onLoadResource( view, url );
                    Lg.d( "WebViewActivity/onLoadResource/" + url );
                }

                // Every certificate error cancels the request, so a page with a bad certificate
                // does not load at all.
                @Override
                public void onReceivedSslError( WebView view, SslErrorHandler
                        handler, SslError error ) {
                    handler.cancel();  //拒绝无效证书
                }
            };
            webview.setWebViewClient( wvc );
            //从intent中取出需要显示的URL，如果URL不完整，则补全
            url = getIntent().getStringExtra( URL );
            try {
                URI uri = new URI( url );
                scheme = uri.getScheme();
                if ( scheme == null || scheme.equalsIgnoreCase( "" ) ) {
                    url = "http://" + url;
                    uri = new URI( url );
                }
                host = uri.getHost();
                scheme = uri.getScheme();
            } catch ( URISyntaxException e ) {
                e.printStackTrace();
            }
            Lg.d( url );

            // Accept-Language carries only the language code of the default locale, for example
            // "en".
            Map<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put( "Accept-Language", Locale.getDefault().getLanguage() );
            // The token is read from Preferences and falls back to an empty string when none is
            // stored.
            if ( needAddToken ) {
                extraHeaders.put( "JWT", Preferences.getString( Preferences.KEY.TOKEN, "" ) );
            }

            webview.loadUrl( url, extraHeaders );

            clickAttachment = (JMAttachment) getIntent().getSerializableExtra( "JMAttachment" );

            // An attachment counts as temporary only when is_tmp is 1; for any other value the
            // presenter stays null and the normal web menu is used.
            if ( clickAttachment != null ) {
                if ( clickAttachment.is_tmp == 1 ) { //临时区的文件
                    shareFilePresenter = new ShareFilePresenter( this, clickAttachment );
                }
            }

        } else {
            setTitle( "" );
            defaultView.setVisibility( View.VISIBLE );
            Toast.makeText( getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT ).show();
        }



    }

    /**
     * Home finishes the activity; the more and filter items either run the script registered by
     * the page or open the chooser.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean ret = true;
        switch ( item.getItemId() ) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_more: {

                // A registered script takes precedence, so once a page calls setRightItem with a
                // script, the share chooser can no longer be reached from this item.
                if ( js != null ) {
                    webview.loadUrl( js );
                } else {
                    // The chooser gets the share labels and icons, and the fixed request code 66
                    // is the one that onActivityResult switches on.
                    Intent intent = new Intent( this, SelectPicActivity.class );
                    intent.putExtra( "requestCode", SelectPicActivity.WEB_VIEW_MOER );
                    intent.putExtra( "title", url );
                    intent.putExtra( "strList", strList );
                    intent.putExtra( "imgIds", imgIds );
                    startActivityForResult( intent, 66 );
                    overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
                }
                break;
            }
            case R.id.action_share:
                share();
                break;
            case R.id.action_filter:
                if ( js != null ) {
                    webview.loadUrl( js );
                }
                break;
            default:
                ret = super.onOptionsItemSelected( item );
                break;
        }
        return ret;
    }

    /**
     * Opens the same chooser with the file-share lists; SHARE_FILE is the request code under which
     * onActivityResult routes the result to the presenter.
     */
    private void share() {
        Intent intent = new Intent( this, SelectPicActivity.class );
        intent.putExtra( "requestCode", SelectPicActivity.SHARE_FILE );
        intent.putExtra( "title", getString( R.string.task_batch_share_file ) );
        intent.putExtra( "strList", strList2 );
        intent.putExtra( "imgIds", imgIds2 );
        startActivityForResult( intent, SHARE_FILE );
        overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
    }


    /**
     * A temporary attachment gets the share menu; any other page gets the web menu, with filter
     * hidden and more shown only for share URLs.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // The more and filter fields are assigned only in the else branch, so in share-menu mode
        // they stay null and setRightItem's null checks skip them.
        if ( clickAttachment != null && clickAttachment.is_tmp == 1 ) {
            getMenuInflater().inflate( R.menu.menu_share, menu );
        } else {
            getMenuInflater().inflate( R.menu.webview, menu );
            more = menu.findItem( R.id.action_more );
            filter = menu.findItem( R.id.action_filter );
            filter.setVisible( false );
            if ( !isShareUrl ) {
                more.setVisible( false );
            }
        }

        return true;
    }

    /**
     * Dispatches on the request code first; for the two choosers, the result code is compared with
     * drawable ids, so the chooser is expected to return the picked entry's icon id.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        switch ( requestCode ) {
            case 66:
                switch ( resultCode ) {
                    // Entries that are not in either list, such as copy and refresh, are still
                    // handled if the chooser returns their ids.
                    case R.drawable.webview_link_copy:
                        ClipboardManager cmb = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
                        cmb.setPrimaryClip( ClipData.newPlainText( "data", url ) );
                        break;
                    case R.drawable.webview_link_send_chat:
                        Intent intent1 = new Intent( this, GlobalContactSelectorActivity.class );
                        intent1.putExtra( "extra_title",
                                getResources().getString( R.string.chat_select_user_send_file ) );
                        intent1.putExtra( "extra_data_source", GlobalContactSelectorActivity.DATA_SRC_ALL_DOMAIN );
                        intent1.putExtra( "extra_data_type", GlobalContact.DataType.USER );
                        intent1.putExtra( "extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE );
                        intent1.putExtra( "extra_show_myself_item", false );
                        startActivityForResult( intent1, INTENT_REQ_SELECT_USER_FOR_CHAT );
                        overridePendingTransition( R.anim.fade_in, android.R.anim.fade_out );
                        break;

                    case R.drawable.webview_link_refresh:
                        webview.loadUrl( url );
                        pb.setVisibility( View.VISIBLE );
                        break;
                    case R.drawable.webview_link_send_wx_hy:
                        send2weixin( false );
                        break;
                    case R.drawable.webview_link_send_wx_pyq:
                        send2weixin( true );
                        break;
                    case R.drawable.webview_link_send_sns:
                        Intent intent2 = new Intent( this, SnsPostActivity.class );
                        intent2.putExtra( "OpenType", 11 );
                        intent2.putExtra( "JMLink", link );
                        startActivity( intent2 );
                        overridePendingTransition( R.anim.fade_in, android.R.anim.fade_out );
                        break;
                    case R.drawable.webview_link_send_safari:
                        Intent intent3 = new Intent();
                        intent3.setAction( "android.intent.action.VIEW" );
                        Uri content_url = Uri.parse( url );
                        intent3.setData( content_url );
                        startActivity( intent3 );
                        break;

                    case R.drawable.webview_link_send_email:
                        Intent intent4 = new Intent( Intent.ACTION_SENDTO );
                        intent4.setData( Uri.parse( "mailto:" ) );
                        intent4.putExtra( Intent.EXTRA_TEXT, url );
                        startActivity( intent4 );
                        break;
                }
                break;
            // Single-select mode is requested, so only the first contact in the result list is
            // used; a null or empty list does nothing.
            case INTENT_REQ_SELECT_USER_FOR_CHAT:
                if ( resultCode == Activity.RESULT_OK ) {
                    List<GlobalContact> selectedUsers = (ArrayList<GlobalContact>) data.getSerializableExtra( "extra_result_list" );
                    if ( selectedUsers != null && selectedUsers.size() > 0 ) {
                        GlobalContact u = selectedUsers.get( 0 );
                        ChatActivity.chatWithUser( this, u.getUser(), link );
                        // Static, so the flag is visible to other classes and stays set after this
                        // activity ends.
                        isShare2Chat = true;
                    }
                }
                break;
            // These cases call shareFilePresenter, which onCreate creates only for a temporary
            // attachment, the only case in which onCreateOptionsMenu shows the share item that
            // opens this chooser.
            case SHARE_FILE://分享文件;
                switch ( resultCode ) {
                    case R.drawable.webview_link_send_chat:  //分享给悦聊好友
                        shareFilePresenter.shareToYouChat();
                        Lg.d( "悦信" );
                        break;
                    case R.drawable.webview_link_send_wx_hy:  //分享给微信好友
                        shareFilePresenter.shareToWeiXin();
                        Lg.d( "分享给微信好友" );
                        break;
                    case R.drawable.webview_link_send_sns:  //分到信息流
                        shareFilePresenter.shareToSns();
                        Lg.d( "分享到信息流" );
                        break;
                    case R.drawable.save_to_cloud_file:  //保存到云文件
                        shareFilePresenter.saveToCloudFile();
                        Lg.d( "保存到云文件" );
                        break;
                    case R.drawable.webview_share_to_email: //分享到悦邮
                        shareFilePresenter.shareToJoyMail();
                        break;
                    default:
                        break;
                }
                break;
            case ShareFilePresenter.SELECT_USER:
                if ( resultCode == Activity.RESULT_OK ) {
                    shareFilePresenter.resultShareToYouChat( data );
                }
                break;
            // Folder selection comes back only with RESULT_OK and a non-null folder; otherwise
            // nothing is passed on.
            case ShareFilePresenter.SELECT_COLOUD_FOLDER:
                if ( resultCode == Activity.RESULT_OK ) {
                    JMAttachment selectFolder = (JMAttachment) data.getSerializableExtra( "select_folder" );
                    if ( selectFolder != null ) {
                        // The root folder's "my_root_folder" id is replaced with an empty id
                        // before the folder goes to the presenter.
                        if ( "my_root_folder".equals( selectFolder.id ) ) {
                            selectFolder.id = "";
                        }
                        shareFilePresenter.resultSelectCouldFolder( selectFolder );
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Found in onCreate before the network check, so the chrome client and the refresh entry can
     * always reach it.
     */
    private ProgressBar pb;
    private ArrayList<String> strList2 = new ArrayList<>();
    private ArrayList<Integer> imgIds2 = new ArrayList<>();

    /**
     * Shares the start url as a web page; isTimelineCb chooses the timeline scene when true and
     * the session scene when false.
     */
    public void send2weixin( boolean isTimelineCb ) {
        String description = url;
        Bitmap thumb = null;
        // The description falls back in steps: start with url, use link.desc when a link exists,
        // and use link.url.url when desc is null or empty.
        if ( link != null ) {
            description = link.desc;
            if ( description == null || description.equals( "" ) ) {
                description = link.url.url;
            }

            if ( link.logo != null ) {
                thumb = JWDataHelper.shareDataHelper().
                        getCachedImageBitmap( link.logo );
            }
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage( webpage );
        msg.title = stitle;
        msg.description = description;

        // When no cached logo bitmap is found, the bundled default link icon is used, so the
        // message always has a thumbnail.
        if ( thumb == null ) {
            thumb = BitmapFactory.decodeResource( getResources(), R.drawable.default_link_icon );
        }

        msg.thumbData = Util.bmpToByteArray( thumb, true );

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A transaction string such as "webpage" followed by the current milliseconds tells one
        // request from another.
        req.transaction = buildTransaction( "webpage" );
        req.message = msg;
        req.scene = ( ( isTimelineCb ) ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession );
        api.sendReq( req );
    }


    /**
     * Page script calls these methods through the name given in onCreate; they run off the main
     * thread, so the ones that touch views post their work to the UI thread.
     */
    class WebAppInterface {
        WebAppInterface() {
        }

        @JavascriptInterface
        public void closeWebView() {
            finish();
        }

        @JavascriptInterface
        public void newWebView( String link ) {
            try {
                URI uri = null;
                try {
                    uri = new URI( link );
                } catch ( URISyntaxException e ) {
                    e.printStackTrace();
                }
                if ( uri == null || uri.getHost() == null || uri.getHost().equalsIgnoreCase( "" ) ) {
                    link = host + link;
                    link = scheme + "://" + link;
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            // Unlike pushWebView, this passes no token flag and no slide transition, so the new
            // page never gets the token header.
            Intent intent = new Intent( WebViewActivity.this, WebViewActivity.class );
            intent.putExtra( WebViewActivity.URL, link );
            intent.putExtra( WebViewActivity.ENABLE_JAVA, true );
            startActivity( intent );
        }

        /**
         * Builds absolute links the same way as newWebView, then opens them with a slide
         * transition.
         */
        @JavascriptInterface
        public void pushWebView( String link ) {
            try {
                URI uri = null;
                try {
                    uri = new URI( link );
                } catch ( URISyntaxException e ) {
                    e.printStackTrace();
                }
                if ( uri == null || uri.getHost() == null || uri.getHost().equalsIgnoreCase( "" ) ) {
                    link = host + link;
                    link = scheme + "://" + link;
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            Intent intent = new Intent( WebViewActivity.this, WebViewActivity.class );
            intent.putExtra( WebViewActivity.URL, link );
            // The token is passed on only when this page had one and the link's host matches the
            // start URL's host, so other hosts never receive it.
            intent.putExtra( INTENT_EXTRA_ADD_TOKEN, needAddToken && isSameHostAsStartUrl( link ) );
            intent.putExtra( WebViewActivity.ENABLE_JAVA, true );
            startActivity( intent );
            overridePendingTransition( R.anim.slide_right_in, R.anim.slide_left_out );
        }

        @JavascriptInterface
        public void setTitle( final String title ) {
            // The posted Runnable runs on the main looper, since the activity title can only be
            // changed from the UI thread.
            Handler mainHandler = new Handler( Looper.getMainLooper() );
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.setTitle( title );
                }
            };
            mainHandler.post( myRunnable );
        }

        /**
         * Type 0 hides both items, 1 shows only more, 2 shows only filter, and any other value
         * leaves them unchanged; a non-null script is stored either way.
         */
        @JavascriptInterface
        public void setRightItem( int type, String js ) {
            // The null checks cover a call that arrives before onCreateOptionsMenu has set the
            // items, or in share-menu mode, where they are never set.
            if ( type == 0 ) {// no button
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if ( more != null ) {
                            more.setVisible( false );
                        }

                        if ( filter != null ) {
                            filter.setVisible( false );
                        }
                    }
                } );
            } else if ( type == 1 ) {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if ( filter != null ) {
                            filter.setVisible( false );
                        }

                        if ( more != null ) {
                            more.setVisible( true );
                        }
                    }
                } );
            } else if ( type == 2 ) {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if ( more != null ) {
                            more.setVisible( false );
                        }

                        if ( filter != null ) {
                            filter.setVisible( true );
                        }
                    }
                } );
            }

            // A null script keeps the previously stored one, so clearing the buttons does not
            // clear the action that more and filter run.
            if ( js != null ) {
                WebViewActivity.this.js = "javascript:" + js;
            }
            Lg.d( type + "##" + WebViewActivity.this.js );

        }

        @JavascriptInterface
        public void joymailTo( final String mailAddress ) {
            // Does nothing unless the enable_jw_email preference is true; otherwise, the compose
            // screen opens only after checkMail calls back.
            boolean enableJWEmail = Preferences.getBoolean(
                    "enable_jw_email", false );
            if ( !enableJWEmail ) {
                return;
            }
            JoyMailActivity.checkMail( WebViewActivity.this, new JoyMailActivity.CheckMailCallBack() {
                @Override
                public void run() {
                    Intent intent = new Intent( WebViewActivity.this, SendEmailActivity.class );
                    intent.putExtra( "MailAddress", mailAddress );
                    startActivity( intent );
                }
            } );
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // Back walks the WebView history only when isGoBack is true and there is a page to return
        // to; otherwise the default handling closes the activity.
        if ( isGoBack && ( keyCode == KeyEvent.KEYCODE_BACK ) && webview.canGoBack() ) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped and the WebView destroyed before super.onDestroy, so the view's
        // resources are released while the activity is still there.
        webview.stopLoading();
        webview.destroy();
        super.onDestroy();
    }

    private boolean isSameHostAsStartUrl( String link ) {
        if ( url == null || link == null ) {
            return false;
        }
        try {
            String startHost = new URI( url ).getHost();
            String linkHost = new URI( link ).getHost();
            return startHost != null && startHost.equalsIgnoreCase( linkHost );
        } catch ( URISyntaxException e ) {
            return false;
        }
    }

    /**
     * A null type gives only the milliseconds; otherwise the type is used as the prefix.
     */
    private String buildTransaction( final String type ) {
        return ( type == null ) ? String.valueOf( System.currentTimeMillis() ) : type + System.currentTimeMillis();
    }

    /**
     * Set after a link is sent to a chat contact; no code in this class reads it or resets it.
     */
    public static boolean isShare2Chat = false;
}
