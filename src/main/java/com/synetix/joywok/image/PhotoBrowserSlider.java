/*
 * Shows a list of attachments as swipeable full-screen pages and keeps the toolbar, bottom bar and
 * download, share and comment actions in step with whichever page is current. ViewPagerAdapter
 * builds each page from one attachment, choosing a local file, cached original, preview, type icon
 * or thumbnail, and uses the attachment itself as the page key. MyOnPageChangeListener updates
 * mPosition and the per-page controls on every swipe, while initStyle does the same for the
 * starting page. The click handlers all read mDataSourceImages.get(mPosition), so the list, start
 * position and hasOperation must be set before onCreateView. Sharing opens a chooser whose result
 * picks chat, post, mail or WeChat; type-10 images are first taken from the image cache or
 * downloaded to a local file.
 */
package com.synetix.joywok.image;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.Toast;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.contact.selector.GlobalContactSelectorActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMImageMeta;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.entity.net.wrap.FilelinkWrap;
import com.synetix.joywok.file.FileDetailActivity;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.helper.PreviewHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.net.core.DownloadCallback;
import com.synetix.joywok.net.core.RequestCallback;
import com.synetix.joywok.presenter.QRCodePresenter;
import com.synetix.joywok.presenter.SelectFilePresenter;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.sns.SnsFileComment;
import com.synetix.joywok.sns.SnsForwardActivity;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.DialogUtil;
import com.synetix.joywok.util.FileUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.PlayAudio;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 图片幻灯片式
 */
public class PhotoBrowserSlider extends Fragment {

  /**
   * Request code for the single-user contact picker; onActivityResult reads its first selected
   * contact.
   */
  public final static int INTENT_REQ_SELECT_USER = 1;//跳转到聊天通讯录中
  /**
   * Request code for the share chooser; its result code is then matched against the drawable ids
   * that were offered.
   */
  public static final int SHARED_FILE = 520;
  /**
   * The pages, in order. The adapter reads this list live, and initView and initStyle read it
   * during onCreateView, so it must be filled before the view is created.
   */
  public ArrayList<JMAttachment> mDataSourceImages = new ArrayList<>();
  public ViewPager viewPager;
  /**
   * Set in onCreateView by casting the host, so this fragment only works inside a
   * PhotoBrowserActivity.
   */
  private PhotoBrowserActivity activity;
  private TextView mImageName;
  private TextView mListView;
  private RelativeLayout mBottomBar;
  private View fileDetail;
  private ImageView mDownload, mShare, mComment, actionDetail;
  /**
   * Index of the current page. It is seeded by setPosition before view creation and then rewritten
   * by onPageSelected; every action handler reads it.
   */
  private int mPosition;
  /**
   * Registered in onCreateView and unregistered in onDestroy; the two calls must stay paired.
   */
  private CompleteReceiver completeReceiver;
  private String docName;
  private QRCodePresenter qrCodePresenter;

  /**
   * Created with the fragment so that getItemViewByAttach can be called before or after any page
   * exists; it returns null for pages not yet built.
   */
  private ViewPagerAdapter mViewPagerAdapter = new ViewPagerAdapter();
  private TextView mOriginImageTv = null;

  // 是否有操作
  private boolean hasOperation = true;
  /**
   * Attachment ids whose view has already been logged, so swiping back to a page does not log it
   * again.
   */
  private List<String> statistics = new ArrayList<>();

  /**
   * Only takes effect if called before onCreateView, since initView reads the flag once to hide
   * the title, detail strip, bottom bar and detail button.
   */
  public void setHasOperation(boolean hasOperation) {
    this.hasOperation = hasOperation;
  }

  private TextView mImageTitle;
  private ImageView mImgBack;

  /**
   * Added to the pager in setOnClickListener, before initStyle, so the first setCurrentItem call
   * can already trigger onPageSelected.
   */
  private MyOnPageChangeListener mOnPageChangeListener = new MyOnPageChangeListener();

  private Toolbar mToolbar;

  /**
   * Download button handler; it acts on the current page, not on the view that was clicked.
   */
  private View.OnClickListener mDownloadListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      JMAttachment
          file =
          mDataSourceImages.get(mPosition);
      // Case-sensitive match: "jpg", "jpeg", "png" or no extension counts as an image to save,
      // while anything else, including "JPG", opens the file preview instead.
      if ("jpg".equals(file.ext_name) || "jpeg".equals(file.ext_name) || "png".equals(file.ext_name)
          || file.ext_name == null) {
        downloadImageFile(file);
      } else {
        PreviewHelper.toPreviewFile(getActivity(), file);
      }
    }
  };

  /**
   * Saves an image into the download folder. Attachments with a preview are fetched from the
   * original URL if one exists, otherwise from the preview; type-10 attachments without a preview
   * are fetched from their raw url. If neither case applies, nothing happens.
   */
  private void downloadImageFile(JMAttachment file) {
    if (file.preview != null) {
      Toast.makeText(getActivity(), R.string.img_save_msg, Toast.LENGTH_SHORT).show();
      //log
      FileReq.fileLogDownload(getActivity(), file.id);
      // appendApi2 turns a relative "/file/..." path into "/api2/file/..."; the original URL, when
      // present, then overrides the preview one.
      String download = appendApi2(file.preview.url);
      if (file.original != null && !StringUtils.isEmpty(file.original.url)) {
        download = appendApi2(file.original.url);
      }
      File appDir = FileHelper.getDownloadImageFolder();
      if (file.name == null) {
        // Mutates the attachment itself, so the generated name and the "jpg" default below also
        // show on later uses of this object.
        file.name = System.currentTimeMillis() + "";
      }
      if (file.ext_name == null) {
        file.ext_name = "jpg";
      }
      String fileName = fileNameOf(file.name + "." + file.ext_name);
      File dFile = new File(appDir, fileName);
      // Avoids overwriting an earlier save: if "a.jpg" exists the target becomes "a(1).jpg",
      // "a(2).jpg" and so on.
      dFile = getImageFile(dFile, 0);
      FileReq.download(getActivity(), download, dFile, callback, true);
    } else if (file.getFile_type_enum() == 10) {
      //处理webview图片
      Toast.makeText(getActivity(), R.string.img_save_msg, Toast.LENGTH_SHORT).show();
      // Type-10 images are downloaded from their url unchanged, without the /api2 rewrite, and use
      // a different flag set on FileReq.download.
      String download = file.url;

      File appDir = FileHelper.getDownloadImageFolder();
      if (file.name == null) {
        file.name = System.currentTimeMillis() + "";
      }
      if (file.ext_name == null) {
        file.ext_name = "jpg";
      }
      String fileName = fileNameOf(file.name + "." + file.ext_name);
      File dFile = new File(appDir, fileName);
      dFile = getImageFile(dFile, 0);
      FileReq.download(getActivity(), download, dFile, callback, false, true);
    }
  }

  /**
   * Reduces a name to its last path element, so "x/../y.jpg" becomes "y.jpg" and the file cannot
   * land outside the download folder. An empty result, "." or ".." is replaced by the current time
   * in milliseconds.
   */
  private static String fileNameOf(String name) {
    String base = new File(name).getName();
    if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
      return String.valueOf(System.currentTimeMillis());
    }
    return base;
  }

  /**
   * Returns the file itself when it does not exist. Otherwise it splits at the last dot and tries
   * "name(1).ext" up to "name(99).ext", returning the first free one; if all 99 are taken it falls
   * back to the original, existing file.
   */
  private File getImageFile(File file, int num) {
    if (file.exists()) {
      String path = file.getAbsolutePath();
      int index = path.lastIndexOf(".");
      if (index > 0 && path.length() > index) {
        String first = path.substring(0, index);
        String ext = path.substring(index + 1);
        for (int i = 1; i < 100; i++) {
          String newPath = first + "(" + i + ")." + ext;
          File nFile = new File(newPath);
          if (!nFile.exists()) {
            file = nFile;
            break;
          }
        }
      }
    }
    return file;
  }

  /**
   * Completion handler shared by both image-download paths in downloadImageFile.
   */
  DownloadCallback callback = new DownloadCallback() {
    @Override
    public void onProgress(long downloaded, long total) {
      super.onProgress(downloaded, total);
    }

    @Override
    public void onCompleted(Exception e, File result) {
      super.onCompleted(e, result);
      if (e == null) {
        // The download can finish after the fragment is detached; without this check,
        // getActivity() would be null in the toast and the MediaStore call.
        if (getActivity() == null) {
          return;
        }
        Toast.makeText(getActivity(), R.string.img_save_success, Toast.LENGTH_SHORT).show();
        try {
          String path = result.getAbsolutePath();
          String name = result.getName();
          if (path != null && name != null) {
            // Copies the saved file into the MediaStore image collection, then the scan broadcast
            // below makes the file at its own path known as well; a missing file is only logged.
            MediaStore.Images.Media
                .insertImage(getActivity().getContentResolver(), path, name, null);
          }
        } catch (FileNotFoundException e1) {
          e1.printStackTrace();
        }
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
            Uri.parse("file://" + result.getAbsolutePath())));
      } else {
        Lg.d("onCompleted--->Error");
        e.printStackTrace();
      }
    }
  };

  private JWDataHelper helper = JWDataHelper.shareDataHelper();

  ViewGroup mmcontainer;
  View rootView;
  boolean isImage = false;
  boolean isShow = true;
  MyOnClickListener clickListener = new MyOnClickListener();

  // 长按识别图片中的二维码
  View.OnLongClickListener loneClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      // Assumes the long-pressed view is an ImageView holding a BitmapDrawable; any other drawable
      // fails the cast.
      ImageView imageView = (ImageView) v;
      BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
      final Bitmap bmp = bmpDrawable.getBitmap();
      // QR decoding runs off the UI thread; only the dialog is posted back to it with
      // runOnUiThread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          final String result = QRCodePresenter.parseQRcodeBitmap(bmp);
          // getActivity() is read after decoding, so it depends on the fragment still being
          // attached when the background work finishes.
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (!StringUtils.isEmpty(result)) {
                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
                String[] items = {getActivity().getString(R.string.recognition_qrcode)};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (qrCodePresenter == null) {
                      qrCodePresenter = new QRCodePresenter(getActivity());
                    }
                    qrCodePresenter.processQrString(result);
                  }
                });
                builder.show();
              }
            }
          });
        }
      }).start();
      // Returning true consumes the long press, so no normal click follows it.
      return true;
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // 通过WXAPIFactory工厂，获取IWXAPI的实例
    String wxId = getString(R.string.wx_app_id);
    // The WeChat API object is created and registered here; every later sendReq call relies on it.
    api = WXAPIFactory.createWXAPI(getActivity(), wxId, true);
    // 将应用的appId注册到微信
    api.registerApp(wxId);

    activity = (PhotoBrowserActivity) getActivity();
    rootView = inflater.inflate(R.layout.photo_browser_slider, container, false);
    viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
    viewPager.setAdapter(mViewPagerAdapter);
    viewPager.setPageTransformer(true, new DepthPageTransformer());
    // Keeps only one page on each side alive, so getItemViewByAttach finds views for the current
    // page and its neighbours only.
    viewPager.setOffscreenPageLimit(1);
    mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_actionbar);
    // Raised above the pager so the page content does not cover the toolbar.
    mToolbar.bringToFront();

    // Order matters: initView finds the views, setOnClickListener wires them and adds the page
    // listener, and initStyle then moves to mPosition and styles the controls.
    initView();
    setOnClickListener();
    initStyle();

    /** register download success broadcast **/
    completeReceiver = new CompleteReceiver();
    // Shows a success toast for each DownloadManager completion broadcast while the fragment is
    // alive.
    getActivity().registerReceiver(completeReceiver,
        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    return rootView;
  }

  /**
   * Looks up the toolbar, detail strip and bottom-bar views and attaches the download, detail and
   * original-image handlers.
   */
  private void initView() {
    mImageTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
    mImgBack = (ImageView) rootView.findViewById(R.id.img_back);
    fileDetail = rootView.findViewById(R.id.rl_file_detail);
    mImageName = (TextView) fileDetail.findViewById(R.id.tv_name);
    mListView = (TextView) fileDetail.findViewById(R.id.tv_show_imglist);
    // With zero or one page there is no list to switch to, so the list button is hidden.
    if (mDataSourceImages.size() < 2) {
      mListView.setVisibility(View.GONE);
    }
    mBottomBar = (RelativeLayout) rootView.findViewById(R.id.bottomBar);
    mBottomBar.bringToFront();
    mDownload = (ImageView) mBottomBar.findViewById(R.id.tv_download);
    mDownload.setOnClickListener(mDownloadListener);
    mShare = (ImageView) mBottomBar.findViewById(R.id.textViewShare);
    mComment = (ImageView) mBottomBar.findViewById(R.id.tv_comment);
    actionDetail = (ImageView) rootView.findViewById(R.id.action_detail);
    actionDetail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDetail(mDataSourceImages.get(viewPager.getCurrentItem()));
      }
    });

    mOriginImageTv = (TextView) mBottomBar.findViewById(R.id.original_image);
    mOriginImageTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showOriginalImage();
      }
    });

    // Sets up the original-image button for page 0; onPageSelected refreshes it on later swipes.
    if (mDataSourceImages != null && mDataSourceImages.size() > 0) {
      mOnPageChangeListener.updateShowOriginalText(0);
    }
    // Without operations, every control is hidden once here; later style code can still make some
    // of them visible again.
    if (!hasOperation) {
      mImageTitle.setVisibility(View.GONE);
      fileDetail.setVisibility(View.GONE);
      mBottomBar.setVisibility(View.GONE);
      actionDetail.setVisibility(View.GONE);

    }
  }

  /**
   * Loads the full-size original into the current page's image view, replacing the preview in
   * place.
   */
  private void showOriginalImage() {
    int index = viewPager.getCurrentItem();
    // A null list gives size -1, so any index fails the range check and only the log line runs.
    int size = mDataSourceImages != null ? mDataSourceImages.size() : -1;

    if (index >= 0 && index < size) {
      JMAttachment imageAtta = mDataSourceImages.get(index);
      View itemView = mViewPagerAdapter.getItemViewByAttach(imageAtta);
      // The page view must exist and be visible; a page destroyed by the pager gives null here and
      // is skipped.
      if (itemView != null && itemView.isShown()) {
        ImageView imageView = (ImageView) itemView.findViewById(R.id.touchview);
        ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.pb);

        if (imageAtta.original != null && !TextUtils.isEmpty(imageAtta.original.url)) {
          String oriUrl = helper.getFullUrl(appendApi2(imageAtta.original.url));
          progressBar.setVisibility(View.VISIBLE);
          ImageManager.setImageToView(oriUrl, imageView, progressBar, 0, false);
        }
      }
    } else {
      Lg.e(String.format("The List size is %d, but the index showing is %d !", size, index));
    }

    // The button is hidden even when nothing was loaded, for example when the attachment has no
    // original URL.
    mOriginImageTv.setVisibility(View.INVISIBLE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the receiver registered in onCreateView.
    getActivity().unregisterReceiver(completeReceiver);
  }

  /**
   * Opens the detail screen for the given attachment; null is ignored.
   */
  public void showDetail(JMAttachment file) {
    if (file != null) {
      Intent intent = new Intent(getActivity(), FileDetailActivity.class);
      intent.putExtra("current_file", file);
      startActivity(intent);
    }
  }

  /**
   * Must be called before onCreateView, because initStyle jumps to this index and styles that
   * page.
   */
  public void setPosition(int positon) {
    mPosition = positon;
  }

  private void setOnClickListener() {
    // Keeps mPosition and the controls in step with swipes.
    viewPager.addOnPageChangeListener(mOnPageChangeListener);
    mListView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hands control back to the activity, which switches views using the attachment last
        // recorded in oldAtt.
        activity.switchFragment(activity.oldAtt);
      }
    });
    mImgBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.back();
      }
    });

    /**
     * 图片分享
     */
    mShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Builds two parallel lists of labels and icons, one entry per share target that this
        // attachment allows; the chosen icon id comes back as the chooser's result code.
        Resources re = activity.getResources();
        String title = re.getString(R.string.email_file_share);
        ArrayList<String> strList = new ArrayList<String>();
        ArrayList<Integer> imgIds = new ArrayList<Integer>();
        // Remembers the attachment being shared, since the chooser and contact picker return
        // asynchronously.
        clickAttachment = mDataSourceImages.get(mPosition);
        if (clickAttachment.shareToJoychat
            == 1) {//是否能分享至Joychat字段
          strList.add(re.getString(R.string.share_chat_user));
          imgIds.add(R.drawable.icon_yuexin);
        }

        if (clickAttachment.allow_share == 1) {
          strList.add(re.getString(R.string.share_sns));
          imgIds.add(R.drawable.mine_sns);
        }

        if (clickAttachment.sendByEmail == 1) {//E-mail
          // Mail needs the attachment flag, the "enable_jw_email" preference and
          // MainActivity.hasEnterprise all at once.
          boolean isOpen = Preferences.getBoolean("enable_jw_email", false);
          if (isOpen && MainActivity.hasEnterprise) {
            strList.add(re.getString(R.string.share_email));
            imgIds.add(R.drawable.icon_email);
          }
        }

        // The WeChat target is offered only while the download button is visible, so attachments
        // that hide downloading cannot be sent there either.
        if (clickAttachment.sendByWechat == 1 && mDownload.getVisibility() == View.VISIBLE) {
          strList.add(re.getString(R.string.share_wx));
          imgIds.add(R.drawable.icon_weichat);
        }

        Intent intent = new Intent(activity, SelectPicActivity.class);
        intent.putExtra("requestCode", SelectPicActivity.CUSTOM_CLICK);
        intent.putExtra("title", title);
        intent.putExtra("strList", strList);
        intent.putExtra("imgIds", imgIds);
        // The answer arrives in onActivityResult under SHARED_FILE.
        startActivityForResult(intent, SHARED_FILE);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      }
    });
    /**
     * 添加评论
     */
    mComment.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the comment screen for the current page's attachment.
        JMAttachment
            attachment =
            mDataSourceImages.get(mPosition);
        Intent intent = new Intent(activity, SnsFileComment.class);
        intent.putExtra("JMAttachment", attachment);
        activity.startActivity(intent);
      }
    });

  }

  /**
   * Styles the controls for the starting page; onPageSelected does the same job for later pages.
   */
  private void initStyle() {
    mImageTitle.setText("1/" + mDataSourceImages.size());
    // When mPosition differs from the pager's page, this call already fires onPageSelected,
    // because the listener was added in setOnClickListener.
    viewPager.setCurrentItem(mPosition, false);

    if (mDataSourceImages.size() == 0) {
      return;
    }
    JMAttachment
        image =
        mDataSourceImages.get(mPosition);
    // Only the page-0 start logs the view and applies the local-edit layout here; other start
    // positions reach onPageSelected through setCurrentItem, which does both.
    if (mPosition == 0 && image.getFile_type_enum() != 10) {
      statisticsViews(image.id);
      localImage(image);
    }

    // Type-10 pages whose url uses the app's resource scheme are resolved from local data, so
    // there is nothing to download.
    if (image.getFile_type_enum() == 10 && image.url
        .startsWith("joywok://resource/")) {
      mDownload.setVisibility(View.GONE);
    }

    isShowShareButton(image);
    if ("jpeg".equals(image.ext_name) || "jpg".equals(image.ext_name) || image.ext_name == null
        || "png".equals(image.ext_name)) {
      mDownload.setImageResource(R.drawable.download);
      if (mDataSourceImages.size() > 1) {
        mListView.setVisibility(View.VISIBLE);
      }
      isImage = true;
    } else {
      mDownload.setImageResource(R.drawable.preview);
      mListView.setVisibility(View.GONE);
      if (image.getFile_type_enum() == 1
          || "jw_n_doc".equals(image.file_type)
          || image.ext_name.equals("txt")) {
        mDownload.setVisibility(View.VISIBLE);
      } else {
        mDownload.setVisibility(View.GONE);
      }
    }

    mImageName.setText(image.name);
    docName = image.name;

    //是否有下载权限
    JMUser user = helper.getUser();
    // An image that forbids downloading keeps its download button only for its own uploader,
    // compared by user id.
    if (isImage && image.allow_download == 0 && image.user != null && !image.user.id
        .equals(user.id)) {
      mDownload.setVisibility(View.GONE);
    }
    // The preview type of the host decides which controls stay visible: email previews drop the
    // bottom bar and detail strip, web-view previews drop detail, comment, action and share.
    if (activity.previewType == PhotoBrowserActivity.EMAIL_FILES_PREVIEW) {//评论之类的界面隐藏
      mBottomBar.setVisibility(View.GONE);
      fileDetail.setVisibility(View.GONE);
      if (!activity.isComeFromPubsub) {
        if (hasOperation && image.preview != null) {
          actionDetail.setVisibility(View.VISIBLE);
        } else {
          actionDetail.setVisibility(View.GONE);
        }
      }
    } else if (activity.previewType == PhotoBrowserActivity.WEBVIEW_FILES_PREVIEW) {//查看更多照片隐藏底部
      fileDetail.setVisibility(View.GONE);
      mComment.setVisibility(View.GONE);
      actionDetail.setVisibility(View.GONE);
      mShare.setVisibility(View.GONE);
    }

    // Pages from pubsub never show the detail or comment controls, whatever was set above.
    if (activity.isComeFromPubsub) {
      actionDetail.setVisibility(View.GONE);

      mComment.setVisibility(View.GONE);
    }
  }

  /**
   * For type-10 pages the share button is left as it is; otherwise it is hidden for pubsub pages
   * or when all four share flags are 0.
   */
  private void isShowShareButton(JMAttachment image) {
    if (image.getFile_type_enum() != 10) {
      if (activity.isComeFromPubsub) {
        mShare.setVisibility(View.GONE);
      } else {
        // Any single nonzero flag keeps the button, since the chooser will then have at least one
        // entry.
        if (image.allow_share == 0 && image.shareToJoychat == 0 && image.sendByEmail == 0
            && image.sendByWechat == 0) {
          //all all shareStatus are invisable, hide the share button
          mShare.setVisibility(View.GONE);
        } else {
          mShare.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Logs a view to the server at most once per attachment id for the life of this fragment.
   */
  private void statisticsViews(String id) {
    if (!statistics.contains(id)) {
      statistics.add(id);
      FileReq.fileLogView(getActivity(), id);
    }
  }

  private void localImage(JMAttachment image) {
    // Applies only in LOCAL_ADD_CLOUD_FILES_PREVIEW. A nonzero local_img_id hides every control.
    if (activity.previewType == PhotoBrowserActivity.LOCAL_ADD_CLOUD_FILES_PREVIEW) {//本地可编辑状态下的
      if (image.local_img_id != 0) {
        mBottomBar.setVisibility(View.GONE);
        actionDetail.setVisibility(View.GONE);
        fileDetail.setVisibility(View.GONE);
      } else {
        mBottomBar.setVisibility(View.VISIBLE);
        actionDetail.setVisibility(View.VISIBLE);
        fileDetail.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Listens for DownloadManager completion broadcasts and shows the save-success toast for each
   * one.
   */
  class CompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
      Toast.makeText(getActivity(), R.string.img_save_success, Toast.LENGTH_SHORT).show();
    }
  }

  //拼接api2的规则
  private String appendApi2(String url) {
    if (url.indexOf("/file/") == 0) {
      return "/api2" + url;
    }
    return url;
  }

  /**
   * Click action
   */
  private class MyOnClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      // The adapter tags each touch view with its attachment; a missing tag falls through to the
      // toggle branch.
      JMAttachment att = (JMAttachment) v.getTag();
      if (att != null && (att.getFile_type_enum() == 3
          || "jw_n_video".equals(att.file_type))) {
        String url = helper.getFullUrl(att.url);
        Intent intent = new Intent(activity, PlayVideoActivity.class);
        intent.putExtra("VideoUrl", url);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
      } else if (att != null && (att.getFile_type_enum() == 2
          || "jw_n_audio".equals(att.file_type))) {
        String path = helper.getFullUrl(att.mp3);
        PlayAudio.playAudio.play(path, att.id, (ImageView) v);
      } else {
        // Clicks on a plain image toggle the chrome: hiding slides the toolbar up and the bottom
        // bar down by their own heights, and showing slides them back.
        if (isShow) {
          Animation
              animationTopHide =
              new TranslateAnimation(0, 0, 0, -mToolbar.getHeight());
          animationTopHide.setDuration(500);
          // fillAfter keeps the bars at their end position after the animation, because their
          // visibility does not change.
          animationTopHide.setFillAfter(true);
          mToolbar.startAnimation(animationTopHide);
          // Only a visible detail strip is set to INVISIBLE, so one that was GONE for this preview
          // type stays GONE when the show animation restores INVISIBLE ones.
          if (fileDetail.getVisibility() == View.VISIBLE) {
            fileDetail.setVisibility(View.INVISIBLE);
          }
          animationTopHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              hideStatusBar();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });

          Animation
              animationBottom =
              new TranslateAnimation(0, 0, 0, mBottomBar.getHeight());
          animationBottom.setDuration(500);
          animationBottom.setFillAfter(true);
          mBottomBar.startAnimation(animationBottom);
        } else {
          showStatusBar();
          Animation
              animationTopShow =
              new TranslateAnimation(0, 0, -mToolbar.getHeight(), 0);
          animationTopShow.setDuration(500);
          animationTopShow.setFillAfter(true);
          mToolbar.startAnimation(animationTopShow);

          Animation
              animationBottomShow =
              new TranslateAnimation(0, 0, mBottomBar.getHeight(), 0);
          animationBottomShow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // Brings the detail strip back only after the bottom bar has slid into place.
              if (fileDetail.getVisibility() == View.INVISIBLE) {
                fileDetail.setVisibility(View.VISIBLE);
              }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });
          animationBottomShow.setDuration(500);
          animationBottomShow.setFillAfter(true);
          mBottomBar.startAnimation(animationBottomShow);
        }

        // Flipped at once, so a tap during an animation starts the opposite animation.
        isShow = !isShow;

      }
    }
  }

  private void hideStatusBar() {
  }

  private void showStatusBar() {
  }

  boolean isFirst = true;

  @Override
  public void onResume() {
    super.onResume();
    // Runs only on the first resume of this fragment instance.
    if (isFirst) {
      isFirst = false;
      // -1 means the activity has no saved position, so the pager jumps to activity.index;
      // otherwise the value is consumed and reset to -1 and the pager stays where initStyle put
      // it.
      if (activity.mCurrentPosition == -1) {
        viewPager.setCurrentItem(activity.index, false);
      } else {
        activity.mCurrentPosition = -1;
      }
    }

  }

  private IWXAPI api;
  /**
   * Longest thumbnail side in pixels before the extra shrinking step in the WeChat paths.
   */
  private static final int THUMB_SIZE = 150;
  /**
   * Attachment chosen for sharing; it is set before the chooser opens and set again when the
   * chooser returns.
   */
  JMAttachment clickAttachment;
  /**
   * Contact picked for a type-10 chat share, read once the image has been saved or downloaded.
   */
  private GlobalContact isContact;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Routes answers from the contact picker and the share chooser.
    switch (requestCode) {
      case INTENT_REQ_SELECT_USER:
        if (resultCode == Activity.RESULT_OK) {
          ArrayList<GlobalContact>
              userList =
              (ArrayList<GlobalContact>) data.getSerializableExtra("extra_result_list");
          // The picker runs in single mode; an empty or missing list means no choice, and nothing
          // is sent.
          if (userList == null || userList.size() == 0) {
            return;
          }
          GlobalContact contact = userList.get(0);
          // Type-10 images are sent as a local image file, not as the attachment object.
          if (clickAttachment.getFile_type_enum() == 10) {
            //处理webview图片
            shareWebViewImageToJoychat(contact);
            return;
          }
          ChatActivity.chatWithUser(activity, contact, clickAttachment);
        }
        break;
      case SHARED_FILE:
        // Reads the current page again, so the share acts on whatever page is showing when the
        // chooser returns.
        clickAttachment = mDataSourceImages.get(mPosition);
        // The result code is passed in as the selector: RESULT_OK or RESULT_CANCELED match no
        // drawable id, so they do nothing.
        onSelectSharePlatformBack(resultCode);
        break;
      default:
        break;
    }

  }

  private void selectShareToYouChat() {
    Intent intent = new Intent(activity, GlobalContactSelectorActivity.class);
    intent.putExtra("extra_title",
        getResources().getString(R.string.select_contacts));
    intent.putExtra("extra_data_source", GlobalContactSelectorActivity.DATA_SRC_ALL_DOMAIN);
    intent.putExtra("extra_data_type", GlobalContact.DataType.USER);
    intent.putExtra("extra_select_mode", GlobalContactSelectorActivity.SELECT_MODE_SIGLE);
    intent.putExtra("extra_show_myself_item", false);
    startActivityForResult(intent, INTENT_REQ_SELECT_USER);
    activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * Dispatches on the drawable id of the chosen share target, matching the imgIds built by the
   * share button.
   */
  private void onSelectSharePlatformBack(int requestCode) {
    switch (requestCode) {
      case R.drawable.icon_email:
        //joymail
        JoyMailActivity.checkMail(activity, back);
        break;
      case R.drawable.mine_sns:
        //yoshare
        if (clickAttachment != null) {

          if (clickAttachment.getFile_type_enum() == 10) {
            //处理webview图片
            shareWebViewImageToSns();
            return;
          }

          if (clickAttachment.preview != null && clickAttachment.preview.url != null
              && clickAttachment.preview.url.contains("file://")) {
            return;
          }

          Intent intent = new Intent(activity, SnsForwardActivity.class);
          intent.putExtra("JMAttachment", clickAttachment);

          activity.startActivity(intent);
        }

        break;
      case R.drawable.icon_weichat:
        // Sets the activity's flag before sending, so the host knows that a WeChat share was
        // started.
        activity.isShareWeiChat = true;
        //wechat
        if (isImage) {
          JMAttachment imageAtta = mDataSourceImages.get(mPosition);
          View itemView = mViewPagerAdapter.getItemViewByAttach(imageAtta);
          // The current page's view is read directly, so this path expects that page to be built
          // with a BitmapDrawable in its touch view.
          ImageView imageView = (ImageView) itemView.findViewById(R.id.touchview);
          BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
          Bitmap bmp = bmpDrawable.getBitmap();

          WXImageObject imgObj = new WXImageObject(bmp);

          WXMediaMessage msg = new WXMediaMessage();
          msg.mediaObject = imgObj;

          // Scales so the longer side becomes 150, then halves a result wider than 120, or uses
          // 85x85 for a square one. Example: 1200x800 gives x=8, then 150x100, then 75x50; 600x600
          // gives 150x150, then 85x85; 400x1000 gives 60x150 and stays.
          int w = bmp.getWidth();
          int h = bmp.getHeight();
          int xx = w >= h ? w : h;
          float x = xx / (float) THUMB_SIZE;
          w = (int) (w / x);
          h = (int) (h / x);
          if (w > 120) {
            if (w == h) {
              w = 85;
              h = 85;
            } else {
              w = w / 2;
              h = h / 2;
            }

          }

          // The final true asks for bitmap filtering while scaling.
          Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, w, h, true);
          try {
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
          } catch (Exception e) {
            // If encoding the thumbnail throws, the full bitmap is encoded as the thumbnail
            // instead.
            try {
              msg.thumbData = Util.bmpToByteArray(bmp, true);
            } catch (Exception ee) {
              ee.printStackTrace();
            }
            e.printStackTrace();
          }

          String buildTransaction = "" + new Date().getTime();
          SendMessageToWX.Req req = new SendMessageToWX.Req();
          req.transaction = buildTransaction(buildTransaction);
          req.message = msg;
          // Targets a chat session; the transaction string is two millisecond timestamps joined
          // together.
          req.scene = SendMessageToWX.Req.WXSceneSession;
          api.sendReq(req);
        } else {
          doShareFileToWeixin();
        }
        break;
      case R.drawable.icon_yuexin:
        //yochat
        selectShareToYouChat();
        break;
    }
  }

  /**
   * Shares a non-image file by first asking the server for a link to it, then sending that link as
   * a web page.
   */
  private void doShareFileToWeixin() {
    final JMAttachment
        image =
        mDataSourceImages.get(mPosition);

    // The waiting dialog stays up until the request's onCompleted.
    JWDialog.showDialog(getActivity(), 0, getResources().getString(R.string.app_waiting));
    RequestCallback<FilelinkWrap>
        callback =
        new BaseReqCallback<FilelinkWrap>() {
          @Override
          public void onSuccess(BaseWrap wrap) {
            super.onSuccess(wrap);
            // Only a wrap with status code 0 leads to a share; other outcomes just end with the
            // dialog dismissed.
            if (wrap != null && wrap.jmStatus != null && wrap.jmStatus.code == 0) {
              String link = ((FilelinkWrap) wrap).fileLink;
              shareFileToWeixinWithLink(image, link);
            }
          }

          @Override
          public void onCompleted() {
            super.onCompleted();
            JWDialog.dismissDialog(null);
          }

          @Override
          public Class getWrapClass() {
            return FilelinkWrap.class;
          }
        };
    FileReq.filelink(getActivity(), image.id, callback);
  }

  private void shareFileToWeixinWithLink(JMAttachment image, String link) {
    String url = link;
    // Strips double quotes from the link, then builds an absolute URL: "\"/file/x\"" becomes
    // HOST_NAME + "/api2/file/x".
    url = url.replaceAll("\"", "");

    url = Config.HOST_NAME + "/api2" + url;

    String desp = "";
    if (image.description != null && "".equals(image.description) == false) {
      desp = image.description;
    }

    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = url;
    WXMediaMessage msg = new WXMediaMessage(webpage);
    msg.title = image.name;
    msg.description = desp;

    Bitmap thumb;
    // The shown page's view; it reads R.id.imageview, the type-icon view, not the touch view.
    View view = mViewPagerAdapter.getItemViewByAttach(image);
    ImageView imageView = view == null ? null : (ImageView) view.findViewById(R.id.imageview);
    BitmapDrawable bmpDrawable = imageView != null && imageView.getDrawable() instanceof BitmapDrawable
        ? (BitmapDrawable) imageView.getDrawable() : null;
    if (bmpDrawable != null) {
      Bitmap srcBmp = bmpDrawable.getBitmap();

      // Works on a mutable copy, so scaling never touches the bitmap shown on the page.
      thumb = srcBmp.copy(srcBmp.getConfig(), true);

      int w = thumb.getWidth();
      int h = thumb.getHeight();
      int xx = w >= h ? w : h;
      float x = xx / (float) THUMB_SIZE;
      w = (int) (w / x);
      h = (int) (h / x);
      if (w > 120) {
        if (w == h) {
          w = 85;
          h = 85;
        } else {
          w = w / 2;
          h = h / 2;
        }

      }

      // Thumbnail scaling follows the same rule as the image branch: longer side to 150, then
      // halving, or 85x85 for squares.
      thumb = Bitmap.createScaledBitmap(thumb, w, h, true);
    } else {
      // Without a page bitmap, the file-type icon is decoded from resources as the thumbnail.
      int icon = getIcon(image.ext_name);
      thumb = BitmapFactory.decodeResource(getResources(), icon);
    }

    msg.thumbData = Util.bmpToByteArray(thumb, true);

    String buildTransaction = "" + new Date().getTime();
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction(buildTransaction);
    req.message = msg;
    req.scene = SendMessageToWX.Req.WXSceneSession;

    // 调用api接口发送数据到微信
    api.sendReq(req);
  }

  /**
   * Maps a file extension, ignoring case, to its type icon; null or any unlisted extension gets
   * the unknown-file icon. Example: "DOCX" gives the Word icon and "mp4" the unknown one.
   */
  public static int getIcon(String extension) {
    int resId = R.drawable.file_not_know_icon_r;
    if (extension != null) {
      if (extension.equalsIgnoreCase("pdf")) {
        resId = R.drawable.doc_pdf_r;
      } else if (extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")) {
        resId = R.drawable.doc_word_r;
      } else if (extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")) {
        resId = R.drawable.doc_ppt_r;
      } else if (extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")) {
        resId = R.drawable.doc_excel_r;
      } else if (extension.equalsIgnoreCase("one")) {
        resId = R.drawable.doc_note_r;
      } else if (extension.equalsIgnoreCase("txt")) {
        resId = R.drawable.doc_txt_r;
      } else if (extension.equalsIgnoreCase("rar")) {
        resId = R.drawable.doc_rar_r;
      } else if (extension.equalsIgnoreCase("psd")) {
        resId = R.drawable.doc_psd_r;
      } else if (extension.equalsIgnoreCase("zip")) {
        resId = R.drawable.doc_zip_r;
      } else {
        resId = R.drawable.file_not_know_icon_r;
      }
    }
    return resId;
  }

  /**
   * Prepends type to the current time in milliseconds; a null type gives the time alone.
   */
  private String buildTransaction(final String type) {
    return (type == null) ? String.valueOf(System.currentTimeMillis()) :
        type + System.currentTimeMillis();
  }

  private boolean isShareWeiChat = false;

  // 创建一个文件用本地保存分享的图片
  public File saveImage(Bitmap bmp) {
    // Writes the bitmap as a JPEG at quality 100 under the attachment's name, filling in a default
    // name and "jpg" on the attachment first.
    File appDir = FileHelper.getDownloadImageFolder();
    if (clickAttachment.name == null) {
      clickAttachment.name = "shareWebViewImage";
    }
    if (clickAttachment.ext_name == null) {
      clickAttachment.ext_name = "jpg";
    }
    String fileName = fileNameOf(clickAttachment.name + "." + clickAttachment.ext_name);

    if (!appDir.exists()) {//文件list的目录不存在
      appDir.mkdirs();
    }

    // No numbered name is chosen here, so an existing file with this name is replaced. I/O errors
    // are only printed, and the File is returned either way.
    File file = new File(appDir, fileName);
    try {
      FileOutputStream fos = new FileOutputStream(file);
      bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.flush();
      fos.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return file;
  }

  /**
   * Downloads a type-10 image to a fresh file and lets shareWebViewCallback finish the share
   * chosen by type.
   */
  private void downloadWebViewImage(final int type) {
    shareWebViewImageType = type;

    if (clickAttachment != null && clickAttachment.getFile_type_enum() == 10) {
      //处理webview图片
      String download = clickAttachment.url;

      File appDir = FileHelper.getDownloadImageFolder();
      if (clickAttachment.name == null) {
        clickAttachment.name = "shareWebViewImage";
      }
      if (clickAttachment.ext_name == null) {
        clickAttachment.ext_name = "jpg";
      }
      String fileName = fileNameOf(clickAttachment.name + "." + clickAttachment.ext_name);
      File dFile = new File(appDir, fileName);
      dFile = getImageFile(dFile, 0);
      // The mail path shows no waiting dialog; the other share types do.
      if (type != SHARE_WEBVIEW_TOJOYMAIL) {
        DialogUtil.waitingDialog(getActivity());
      }
      FileReq.download(getActivity(), download, dFile, shareWebViewCallback, false, true);
    }
  }

  DownloadCallback shareWebViewCallback = new DownloadCallback() {
    @Override
    public void onProgress(long downloaded, long total) {
      super.onProgress(downloaded, total);
    }

    @Override
    public void onCompleted(Exception e, File result) {
      super.onCompleted(e, result);

      // Dismisses the waiting dialog before anything else, including on failure.
      DialogUtil.dismissDialog();
      if (e == null) {

        String path = result.getAbsolutePath();

        switch (shareWebViewImageType) {
          case SHARE_WEBVIEW_TOJOYCHAT:
            if (isContact != null) {
              ChatActivity.chatWithUser(getActivity(), isContact, path);
            }
            break;
          case SHARE_WEBVIEW_TOYOSHARE:
            Intent information = new Intent(getActivity(), SnsPostActivity.class);
            information.putExtra("LocalImagePath", path);
            startActivity(information);
            break;
          case SHARE_WEBVIEW_TOJOYMAIL:
            // Wraps the downloaded file as a new local attachment with a fresh view id and type
            // -10 for the mail screen.
            JMAttachment file = new JMAttachment();
            file.id = Integer.toString(JWChatTool.generateViewId());
            file.name = result.getName();
            file.url = path;
            file.setFile_type_enum(-10);

            Intent intent = new Intent(activity, SendEmailActivity.class);
            intent.putExtra("JMAttachment", file);
            activity.startActivity(intent);

            break;
        }

      } else {
        Lg.d("onCompleted--->Error");
        e.printStackTrace();
      }
    }
  };

  /**
   * Share targets for type-10 images, kept in shareWebViewImageType while a download is pending.
   */
  private static final int SHARE_WEBVIEW_TOJOYCHAT = 1;
  private static final int SHARE_WEBVIEW_TOYOSHARE = 2;
  private static final int SHARE_WEBVIEW_TOJOYMAIL = 3;
  private int shareWebViewImageType = 0;

  private void shareWebViewImageToJoychat(GlobalContact contact) {
    isContact = contact;
    shareWVImg(SHARE_WEBVIEW_TOJOYCHAT);
  }

  private void shareWebViewImageToSns() {
    shareWVImg(SHARE_WEBVIEW_TOYOSHARE);
  }

  private void shareWebViewImageToJoymail() {
    shareWVImg(SHARE_WEBVIEW_TOJOYMAIL);
  }

  /**
   * Uses the image cache when it holds this url, saving and sharing at once; on a miss the image
   * is downloaded and the same three-way dispatch runs in shareWebViewCallback.
   */
  private void shareWVImg(int shareType) {
    shareWebViewImageType = shareType;
    // Keyed by the raw url, the same string the adapter loads type-10 pages from.
    Bitmap bmp = ImageManager.getCachedBitmap(clickAttachment.url);
    if (bmp != null) {

      File saveFile = saveImage(bmp);
      String path = saveFile.getAbsolutePath();
      String name = saveFile.getName();
      switch (shareWebViewImageType) {

        case SHARE_WEBVIEW_TOJOYCHAT:
          if (isContact != null) {
            ChatActivity.chatWithUser(getActivity(), isContact, path);
          }
          break;
        case SHARE_WEBVIEW_TOYOSHARE:
          Intent information = new Intent(getActivity(), SnsPostActivity.class);
          information.putExtra("LocalImagePath", path);
          startActivity(information);
          break;
        case SHARE_WEBVIEW_TOJOYMAIL:
          JMAttachment file = new JMAttachment();
          file.id = Integer.toString(JWChatTool.generateViewId());
          file.name = name;
          file.url = path;
          file.setFile_type_enum(-10);

          Intent intent = new Intent(activity, SendEmailActivity.class);
          intent.putExtra("JMAttachment", file);
          activity.startActivity(intent);

          break;
      }
    } else {
      downloadWebViewImage(shareWebViewImageType);
    }
  }

  /**
   * Restyles the controls each time a new page becomes current.
   */
  class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int position) {
      // Every action handler reads this index, so it is updated first.
      mPosition = position;
      mImageTitle.setText((position + 1) + "/" + (mDataSourceImages.size()));
      activity.oldAtt = mDataSourceImages.get(position);
      // Reset per page; it ends up true only for an image that allows download, which steers the
      // WeChat share branch.
      isImage = false;
      JMAttachment
          image =
          mDataSourceImages.get(position);
      //log
      statisticsViews(image.id);

      isShowShareButton(image);
      if ("jpeg".equals(image.ext_name) || "jpg".equals(image.ext_name) || image.ext_name == null
          || "png".equals(image.ext_name)) {
        mDownload.setImageResource(R.drawable.download);
        if (mDataSourceImages.size() > 1) {
          mListView.setVisibility(View.VISIBLE);
        }
        // Unlike initStyle, this check ignores who uploaded the image.
        if (image.allow_download == 0) {//是否有下载权限
          mDownload.setVisibility(View.GONE);
        } else {
          isImage = true;
          mDownload.setVisibility(View.VISIBLE);
        }
      } else {
        mDownload.setImageResource(R.drawable.preview);
        mListView.setVisibility(View.GONE);
        if (image.getFile_type_enum() == 1
            || "jw_n_doc".equals(image.file_type)
            || image.ext_name.equals("txt")) {
          mDownload.setVisibility(View.VISIBLE);
        } else {
          mDownload.setVisibility(View.GONE);
        }
      }

      if (image.getFile_type_enum() == 10 && image.url
          .startsWith("joywok://resource/")) {
        mDownload.setVisibility(View.GONE);
      }

      mImageName.setText(image.name);
      docName = image.name;
      // Pubsub pages keep whatever state initStyle gave the detail button.
      if (!activity.isComeFromPubsub) {
        if (hasOperation && image.preview != null) {
          actionDetail.setVisibility(View.VISIBLE);
        } else {
          actionDetail.setVisibility(View.GONE);
        }
      }
      updateShowOriginalText(position);
      localImage(image);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Shows the original-image button with the file size only for type-0 pages whose original the
     * device can render, is not yet cached, and has a positive size.
     */
    public void updateShowOriginalText(int position) {
      if (mOriginImageTv != null) {
        mOriginImageTv.setVisibility(View.INVISIBLE);

        JMAttachment imageAtta = mDataSourceImages.get(position);
        if (imageAtta.getFile_type_enum() == 0 &&
            imageAtta.original != null && !TextUtils.isEmpty(imageAtta.original.url) &&
            supportOriginalImage(imageAtta.original)) {
          String oriUrl = helper.getFullUrl(appendApi2(imageAtta.original.url));
          boolean hasCached = ImageManager.cachedImage(oriUrl);
          // A cached original is already shown by showCloudImage, and a size of 0 leaves nothing
          // to print, so the button stays hidden in both cases.
          if (!hasCached && imageAtta.file_size > 0) {
            String fileSize = FileUtil.formatFileSize(imageAtta.file_size);
            String originText = getString(R.string.original_image, fileSize);
            mOriginImageTv.setText(originText);

            mOriginImageTv.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  public class ViewPagerAdapter extends PagerAdapter {

    /**
     * Maps each live page's attachment to its view. Attachments serve as page keys, so lookups
     * rely on JMAttachment's equals and hashCode.
     */
    private Map<JMAttachment, View> attachViewMap = new HashMap<>();

    @Override
    public int getCount() {
      // A null or empty list yields 0 pages.
      return (mDataSourceImages != null && mDataSourceImages.size() > 0) ?
          mDataSourceImages.size() : 0;
    }

    @Override
    public JMAttachment instantiateItem(ViewGroup container, int position) {
      // Builds one page and returns its attachment as the key object that ViewPager hands back to
      // isViewFromObject and destroyItem.
      View
          convertView =
          View.inflate(getActivity(), R.layout.item_touch_image_view, null);
      ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.pb);
      ImageView img = (ImageView) convertView.findViewById(R.id.touchview);
      JMAttachment attach = mDataSourceImages.get(position);
      if (mmcontainer == null) {
        mmcontainer = container;
      }
      container.addView(convertView, ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);

      // Registers the view under its key; destroyItem removes it again.
      attachViewMap.put(attach, convertView);
      img.setTag(attach);
      // Type 42 shows a placeholder, type 10 loads from its url, previewable files other than
      // spreadsheets show their preview, audio shows a fixed background, and the rest show an icon
      // or a local thumbnail.
      if (attach.getFile_type_enum() == 42) {
        img.setImageResource(R.drawable.sns_missing_file);
      } else if (attach.getFile_type_enum() == 10) {

        ImageView
            imageView =
            (ImageView) convertView.findViewById(R.id.touchview);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
        progressBar.setVisibility(View.VISIBLE);

        // A resource-scheme url is looked up in SelectFilePresenter.dataMap and loaded as a local
        // file path.
        if (attach.url.startsWith("joywok://resource/") && SelectFilePresenter.dataMap != null) {
          String path = "file://" + SelectFilePresenter.dataMap.get(attach.url);
          ImageManager
              .setImageToView(path, imageView, progressBar, R.drawable.transparent, true);
        } else {
          ImageManager
              .setImageToView(attach.url, imageView, progressBar, R.drawable.transparent, true);
        }
      } else if (attach.preview != null && !"xlsx".equals(attach.ext_name)
          && !"xls".equals(attach.ext_name)) {
        String path = attach.preview.url;
        if (path.indexOf("file://") == 0) {
          path = path.substring(7);

          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true; //只取边界
          // The first pass reads only the bounds, so getSampleSize can pick a sample size before
          // the full decode.
          BitmapFactory.decodeFile(path, options);
          int sampleSize = JWDataHelper.shareDataHelper().getSampleSize(options);
          options.inSampleSize = sampleSize;
          options.inJustDecodeBounds = false;
          Bitmap decoded = BitmapFactory.decodeFile(path, options);
          img.setImageBitmap(decoded);
          pb.setVisibility(View.GONE);
        } else {
          // Remote previews go through showCloudImage, which may show a cached original instead.
          showCloudImage(attach, (ViewGroup) convertView);
        }
      } else if (attach.getFile_type_enum() == 2
          || "jw_n_audio".equals(attach.file_type)) {
        img.setImageResource(R.drawable.mp3_bg_3);
      } else {
        // With an icon set, the touch view is hidden and the type icon is drawn in R.id.imageview,
        // the view that shareFileToWeixinWithLink reads.
        if (attach.icon != null && !attach.icon.equals("")) {//没有预览图
          img.setVisibility(View.GONE);
          ImageView imgv = (ImageView) convertView.findViewById(R.id.imageview);
          int icon = getIcon(attach.ext_name);
          imgv.setImageResource(icon);
        } else {//地址压缩条
          // A nonzero local_img_id picks the MediaStore mini thumbnail; otherwise the image at url
          // is compressed and decoded, and a null result leaves the view empty.
          if (attach.local_img_id != 0) {
            Bitmap bitmap =
                MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
                    attach.local_img_id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            img.setImageBitmap(bitmap);
          } else {
            String url = SnsPostActivity.compressImage(activity, attach.url, 1000);
            if (url != null) {
              Bitmap bitmap = BitmapFactory.decodeFile(url);
              img.setImageBitmap(bitmap);
            }
          }
        }
      }
      img.setOnClickListener(clickListener);
      // Every page image gets the shared click handler that plays media or toggles the chrome.
      return attach;
    }

    /**
     * Shows a cached original if the device can render it; otherwise it loads the preview, so the
     * original is never fetched here.
     */
    private void showCloudImage(JMAttachment imageAtta, ViewGroup convertView) {

      ImageView imageView = (ImageView) convertView.findViewById(R.id.touchview);
      ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.pb);

      boolean showOriginal = false;

      if (imageAtta.original != null && !TextUtils.isEmpty(imageAtta.original.url)
          && supportOriginalImage(imageAtta.original)) {//优先先显示高清原图

        String oriUrl = helper.getFullUrl(appendApi2(imageAtta.original.url));
        boolean hasCached = ImageManager.cachedImage(oriUrl);
        // Only a cache hit counts; an uncached original is left to the original-image button.
        if (hasCached) {
          progressBar.setVisibility(View.VISIBLE);
          ImageManager
              .setImageToView(oriUrl, imageView, progressBar, R.drawable.transparent, false);
          showOriginal = true;
        }
      }

      // Reached when there is no usable original or it is not cached.
      if (!showOriginal) {//原图已有缓存时。无需重新下载预览图
        String prevUrl = helper.getFullUrl(appendApi2(imageAtta.preview.url));
        progressBar.setVisibility(View.VISIBLE);
        ImageManager
            .setImageToView(prevUrl, imageView, progressBar, R.drawable.transparent, true);
      }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

      // The key is the attachment that instantiateItem returned; an unknown key removes nothing.
      View view = attachViewMap.remove(object);
      if (view != null) {
        container.removeView(view);
      }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // The page view matches only the view stored for that attachment.
      return view == attachViewMap.get(object);
    }

    /**
     * Returns null when the page is not currently built by the pager.
     */
    public View getItemViewByAttach(JMAttachment attach) {
      return attachViewMap.get(attach);
    }
  }

  /**
   * Determine the device is support the size Texture of image
   */
  private boolean supportOriginalImage(JMImageMeta original) {
    // True only when both sides are positive and fit within a positive maximum texture size.
    // Example: with 4096, a 4000x3000 original passes and 5000x3000 fails; a width of 0 always
    // fails.
    boolean supported = false;
    if (original != null && original.width > 0 && original.height > 0) {
      int supportMaxSize = ImageManager.getSupportMaxTextureSize();
      if (supportMaxSize > 0
          && supportMaxSize >= original.width
          && supportMaxSize >= original.height) {
        supported = true;
      }
    }

    return supported;
  }

  /**
   * 普通模式
   */
  public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    /**
     * Floor for both scale and alpha while a page is in view.
     */
    private static final float MIN_SCALE = 0.8f;
    private static final float MIN_ALPHA = 0.8f;

    @Override
    public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();
      int pageHeight = view.getHeight();

      if (position < -1) { // [-Infinity,-1)
        // This page is way off-screen to the left.
        view.setAlpha(0);

      } else if (position <= 1) { // [-1,1]
        // Modify the default slide transition to shrink the page as well
        float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // Example: position 0.1 gives scale max(0.8, 0.9)=0.9 and alpha 0.8+(0.1/0.2)*0.2=0.9;
        // from position 0.2 outward both stay at 0.8.
        float vertMargin = pageHeight * (1 - scaleFactor) / 2;
        float horzMargin = pageWidth * (1 - scaleFactor) / 2;
        if (position < 0) {
          // Shifts the shrunken page back toward the centre by its horizontal margin, less half
          // the vertical margin.
          view.setTranslationX(horzMargin - vertMargin / 2);
        } else {
          view.setTranslationX(-horzMargin + vertMargin / 2);
        }

        // Scale the page down (between MIN_SCALE and 1)
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);

        // Fade the page relative to its size.
        view.setAlpha(MIN_ALPHA +
            (scaleFactor - MIN_SCALE) /
                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

      } else { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setAlpha(0);
      }
    }
  }

  /**
   * 深度模式
   */
  public static class DepthPageTransformer implements ViewPager.PageTransformer {
    /**
     * Smallest scale reached by a page lying fully to the right.
     */
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();

      if (position < -1) { // [-Infinity,-1)
        // This page is way off-screen to the left.
        view.setAlpha(0);

      } else if (position <= 0) { // [-1,0]
        // Use the default slide transition when moving to the left page
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setScaleX(1);
        view.setScaleY(1);

      } else if (position <= 1) { // (0,1]
        // Fade the page out.
        view.setAlpha(1 - position);

        // Counteract the default slide transition
        view.setTranslationX(pageWidth * -position);

        // Scale the page down (between MIN_SCALE and 1)
        float scaleFactor = MIN_SCALE
            + (1 - MIN_SCALE) * (1 - Math.abs(position));
        // Example: at position 0.5 on a 1000-pixel page, alpha is 0.5, translation -500 holds the
        // page in place, and scale is 0.75+0.25*0.5=0.875.
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);

      } else { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setAlpha(0);
      }
    }
  }

  /**
   * Runs after JoyMailActivity.checkMail: type-10 images are saved or downloaded and attached as
   * local files, while other attachments are passed to the mail screen as they are.
   */
  JoyMailActivity.CheckMailCallBack back = new JoyMailActivity.CheckMailCallBack() {
    @Override
    public void run() {
      if (clickAttachment.getFile_type_enum() == 10) {
        shareWebViewImageToJoymail();
      } else {
        Intent intent = new Intent(activity, SendEmailActivity.class);
        intent.putExtra("JMAttachment", clickAttachment);
        activity.startActivity(intent);
      }
    }
  };
}
