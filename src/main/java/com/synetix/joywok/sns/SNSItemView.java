/*
 * Renders one activity-stream post, either as a list row or as the header of a detail screen, and
 * handles the row's like, favorite, forward, pin, delete and media taps. The (Context, boolean)
 * constructor inflates the layout for the chosen mode and binds the child views. setSnsItem then
 * resets those views and refills them from a JMActiveStream: the source header, the text, any
 * forwarded original, the location, the attachment strip and at most one link-style card. Like and
 * favorite change the item's flag and count at once, send the request through AsReq, and undo the
 * change when the request fails or the server returns an error status. mItem and item refer to the
 * same bound post, which every listener reads and changes. RefreshCallBack and SnsItemListener let
 * the owner react to pin changes, text taps and deletions.
 */
package com.synetix.joywok.sns;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.app.event.EventActivity;
import com.synetix.joywok.app.event.EventScopeActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMAppInfo;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMComment;
import com.synetix.joywok.data.JMDepartment;
import com.synetix.joywok.data.JMDynamic;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMSocialobj;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.helper.DateTimeHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.image.PhotoBrowserSlider;
import com.synetix.joywok.joymail.MailActivity;
import com.synetix.joywok.net.AsReq;
import com.synetix.joywok.net.Paths;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.task.batch.BatchTaskDetailActivity;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.yochat.MapShowActivity;
import com.synetix.joywok.yochat.PlayAudio;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SNSItemView extends RelativeLayout {

    /**
     * Optional spacer at the top of the row, looked up by id in the constructor. It may be absent
     * from a layout, so setTopPaddingViewVisiable checks it for null.
     */
    private View mTopPaddingView = null;

    /**
     * Fixed by the constructor. It picks the detail or list layout, decides whether the list-only
     * listeners are attached, and switches the counters between the detail labels and the compact
     * list numbers.
     */
    private boolean mIsDetailView = false;

    /**
     * Set by the owning screen and never assigned here. Values 8 and 1 hide the app label in
     * setSnsItem. Value 8 stops the event card from opening EventActivity, and value 1 stops task
     * cards from opening task detail.
     */
    public int app_type;

    /**
     * The same object as item after setSnsItem. Both names are used throughout, so a change
     * through one is seen through the other.
     */
    public JMActiveStream mItem;

    /**
     * Zero, so mLayoutWidth ends up equal to the full screen width in pixels.
     */
    private final int LAYOUT_MARGIN = 0;

    /**
     * These four sizes are given in dp and converted to pixels once in the constructor. At density
     * 3, ICON_SIZE becomes 240, SINGLE_IMAGE_HEIGHT 1200, MULTI_IMAGE_HEIGHT 600 and
     * LOCATION_IMAGE_HEIGHT 750.
     */
    private int ICON_SIZE = 80;
    private int SINGLE_IMAGE_HEIGHT = 400;
    private int MULTI_IMAGE_HEIGHT = 200;
    private int LOCATION_IMAGE_HEIGHT = 250;

    JMActiveStream item;

    /**
     * Passed to AsReq.setSticky by sticky(). It stays null when the short setSnsItem overloads are
     * used.
     */
    String app_id;
    /**
     * Picks the target-name string placed into the pin confirmation message. The short overloads
     * leave it at -1, where no case matches.
     */
    int sticky_to_type;

    /**
     * Notified only after a pin or unpin request succeeds, so the owner can reload its list.
     */
    private RefreshCallBack mCallBack;
    /**
     * When true, the "more" button is visible even for other users' posts, and its menu offers pin
     * or unpin.
     */
    boolean isSticky;

    /**
     * Implemented by the owner and registered through setRefreshCallBack.
     */
    interface RefreshCallBack {
        public void refresh();
    }

    /**
     * Shared helper used for the current user, full URLs, image loading, dp conversion and
     * time-ago text.
     */
    JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Binds a post with no pin support, no app id and a pin target type of -1.
     */
    public void setSnsItem(JMActiveStream asItem, int excludeAppType) {
        setSnsItem(asItem, excludeAppType, false);
    }

    /**
     * Binds a post with the given pin flag but without an app id or pin target type.
     */
    private void setSnsItem(JMActiveStream asItem, int excludeAppType, boolean sticky) {
        setSnsItem(asItem, excludeAppType, sticky, null, -1);
    }

    /**
     * Main binder, called every time this view shows a post. Because one view can show different
     * posts over time, each call first resets the event card, the dynamic text list, the label
     * drawable and the label listener before filling in new values. excludeAppType suppresses the
     * "from app" label when the post's app type equals it. id and type are kept only for pinning.
     */
    public void setSnsItem(JMActiveStream asItem, int excludeAppType, boolean sticky, String id, int type) {
        item = asItem;

        mItem = asItem;

        isSticky = sticky;

        this.sticky_to_type = type;

        this.app_id = id;

        mImageViewAppIcon.setVisibility(View.VISIBLE);

        mLayoutEventSns.setVisibility(View.GONE);

        mLinearLayout.removeAllViews();
        mLayoutList.setVisibility(View.GONE);

        mTextViewAppType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mTextViewAppType.setOnClickListener(null);

        // The header has four cases, checked in order: a private-message label, the source app
        // label, a list of push targets, or nothing at all.
        if (item.pm_flag == 1) {
            mTextViewAppType.setText(mContext.getResources().getString(R.string.sns_private_message));
            mTextViewAppName.setText("");
            // The level set on the app icon's drawable follows the label: 10 for private messages,
            // and the app type enum for app posts.
            mImageViewAppDrawable.setLevel(10);
            mLayoutApp.setVisibility(View.VISIBLE);
        } else if (item.appinfo != null && excludeAppType != item.appinfo.getApp_type_enum()) {
            String s = mContext.getResources().getString(R.string.sns_from_app) + " " + item.appinfo.getFromString(mContext);
            mTextViewAppType.setText(s);
            mTextViewAppName.setText(item.appinfo.name);
            mImageViewAppDrawable.setLevel(item.appinfo.getApp_type_enum());
            mLayoutApp.setVisibility(View.VISIBLE);
            // Even when the post names an app, owners with app_type 8 or 1 hide the label.
            if (app_type == 8) {
                mLayoutApp.setVisibility(View.GONE);
            } else if (app_type == 1) {
                mLayoutApp.setVisibility(View.GONE);
            }
        } else if (item.pushto != null && item.pushto.length > 0) {
            // Join the non-empty push target names with ", ", placing the separator only between
            // names. x counts every entry, empty ones included. For names A and B the result is
            // "A, B".
            int x = 0;
            StringBuilder sb = new StringBuilder();
            for (JMAppInfo info : item.pushto) {
                if (!StringUtils.isEmpty(info.name)) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(info.name);
                }
                x++;
            }
            if (sb.length() > 0) {
                mTextViewAppType.setText("");
                // Push targets show an icon drawable in place of the type text. The app icon
                // becomes INVISIBLE rather than GONE, so the label keeps its position.
                mTextViewAppType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pushto_icon, 0, 0, 0);
                mTextViewAppName.setText(sb.toString());
                mImageViewAppIcon.setVisibility(View.INVISIBLE);
                mLayoutApp.setVisibility(View.VISIBLE);
            } else {
                // Push targets that all have empty names leave nothing to show, so the header is
                // hidden.
                mLayoutApp.setVisibility(View.GONE);
            }
        } else {
            mLayoutApp.setVisibility(View.GONE);
        }

        // The avatar's tag stores the author id, which showPersonalInfo reads back on tap.
        // item.user and its avatar must not be null here.
        String avatarURL = item.user.avatar.avatar_l;
        mImageViewAvatar.setTag(item.user.id);
        helper.setImageToView(2, avatarURL, mImageViewAvatar, R.drawable.default_avatar);

        mTextViewUserName.setText(item.user.name);

        // The subtitle is built as optional public label, optional space name, time-ago text and
        // optional client, joined by ", ". For a public post in space S from client C it reads:
        // public label, S, time-ago text, C.
        String str = "";
        if (item.getShare_enum() == 0) {
            str = mContext.getResources().getString(R.string.share_public) + ", ";
            // Public posts also hide the share-range icon.
            mImageViewAppIcon.setVisibility(View.INVISIBLE);
        }
        if (item.space != null && !item.space.isEmpty()) {
            str = str + item.space + ", ";
        }

        str = str + helper.toTimeAgo(item.getCreated_at());

        // item.client must not be null, because its length is read directly.
        if (item.client.length() > 0) {
            str = str + ", " + item.client;
        }

        // The text binding is wrapped so that a failure here is printed and the rest of the row is
        // still bound.
        try {
            mTextViewCreatedAt.setText(str);
            mTextViewContent.setText(item.content);

            // scanLinkInfo receives the post's contain_info, which SnsTextView uses for the text's
            // link handling.
            mTextViewContent.scanLinkInfo(item.contain_info);
            // prevent_copy is 1 for posts whose text must not be copied; any other value allows
            // copying.
            mTextViewContent.prevent_copy = item.prevent_copy == 1 ? true : false;

            // In list mode, isShowMoreText on the item restores the expanded or collapsed state
            // when the row is bound again: 200 lines when expanded, 10 when collapsed.
            if (!mIsDetailView) {
                if (mItem.isShowMoreText) {
                    mTextViewContent.setMaxLines(200);
                    showDetail.setText(R.string.sns_close_detail);
                } else {
                    mTextViewContent.setMaxLines(10);
                    showDetail.setText(R.string.sns_show_detail);
                }
            }

            // A reused TextView can keep the scroll offset of a previous post, so it is reset to
            // the top.
            int scrollY = mTextViewContent.getScrollY();
            if (scrollY != 0) {
                mTextViewContent.scrollTo(0, 0);
            }
            // The show-more toggle starts hidden. The posted layout check below reveals it only
            // for text longer than 10 lines, for example 12 lines shows it and 8 lines keeps it
            // hidden.
            if (showDetail != null) {
                showDetail.setVisibility(View.INVISIBLE);
            }
            if (!mIsDetailView) {
                // The line count is only known once the text has been laid out
                mTextViewContent.post(new Runnable() {
                    @Override
                    public void run() {
                        Layout l = mTextViewContent.getLayout();
                        if (l != null) {
                            // The line count is stored in lines, which moreClick uses to choose
                            // between expanding in place and opening the detail screen when the
                            // count exceeds 200.
                            lines = l.getLineCount();
                            if (lines > 10) {
                                if (showDetail != null) {
                                    showDetail.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // These three calls refresh the favorite icon, the like icon and the counters from the new
        // item's flags and counts.
        favoriteChangeIcon();

        likeChangeIcon();

        setCommentInfo();

        if (!mIsDetailView) {
            // The overflow button appears for the current user's own posts (ids compared ignoring
            // case) or when pinning is enabled. Otherwise it is INVISIBLE, so the layout does not
            // shift.
            if (helper.getUser().id.equalsIgnoreCase(item.user.id) || isSticky) {
                mImageViewMore.setVisibility(View.VISIBLE);
            } else {
                mImageViewMore.setVisibility(View.INVISIBLE);
            }
            // The list row previews only the first comment. Audio comments show a fixed
            // placeholder in place of their text.
            if (item.comments != null && item.comments.length > 0 && !mIsDetailView) {
                mLayoutComment.setVisibility(VISIBLE);
                JMComment comment = item.comments[0];
                mTextViewCommentUser.setText(comment.user.name);
                if (comment.audio == null) {
                    mTextViewCommentContent.setText(comment.content);
                    mTextViewCommentContent.scanLinkInfo(comment.contain_info);
                } else {
                    mTextViewCommentContent.setText(mContext.getResources().getString(R.string.sns_audio_comment));
                }
            } else {
                mLayoutComment.setVisibility(GONE);
            }
        }

        // For forwarded posts the attachments, location and link come from the original post
        JMActiveStream mStream = item;
        // post_type 2 is handled as a forward and post_type 3 as a file share; every other value
        // hides the original block.
        if (mStream.post_type == 2) {
            // A forward whose original is gone shows the deleted-post message and returns. The
            // file list and link card below are not touched for this item, and the pin icon is
            // hidden.
            if (mStream.forward_as == null || mStream.forward_as.id == null) {
                mLayoutOriginal.setVisibility(View.VISIBLE);
                mLayoutLocation.setVisibility(View.GONE);
                mTextViewFileCount.setVisibility(View.GONE);
                mScrollViewFiles.setVisibility(View.GONE);
                mLayoutLink.setVisibility(View.GONE);

                mTextViewPostBy.setText(R.string.sns_deletede_msg);
                mTextViewOriginal.setText("");
                if (mImageTop != null) {
                    mImageTop.setVisibility(GONE);
                }
                return;
            }
            // From here on mStream is the forwarded original. The attachments, location, link card
            // and pin icon below are taken from it, while the header above stays with the
            // forwarding post.
            mStream = mStream.forward_as;
            String s = mContext.getResources().getString(R.string.sns_original_post);
            mTextViewPostBy.setText(String.format(s, new Object[]{mStream.user.name}));
            mTextViewOriginal.setText(mStream.content);
            mTextViewOriginal.scanLinkInfo(mStream.contain_info);
            mLayoutOriginal.setVisibility(View.VISIBLE);
        } else if (mStream.post_type == 3 && mStream.files != null && mStream.files.length > 0) {
            JMAttachment file = mStream.files[0];
            String s = mContext.getResources().getString(R.string.sns_original_file);
            if (file.user != null) {
                mTextViewPostBy.setText(String.format(s, new Object[]{file.user.name}));
            } else {
                mTextViewPostBy.setText(file.error);
            }
            mTextViewOriginal.setText(null);
            mLayoutOriginal.setVisibility(View.VISIBLE);
        } else {
            mLayoutOriginal.setVisibility(View.GONE);
        }

        // The location card shows the share_geo address. The map preview is shown only when there
        // are no attachments, so the two do not stack. A failed preview load is caught and printed
        // so binding continues.
        if (mStream.location != null) {
            mLayoutLocation.setVisibility(View.VISIBLE);
            if (mStream.files == null || mStream.files.length == 0) {
                mImageViewLocation.setVisibility(View.VISIBLE);
            } else {
                mImageViewLocation.setVisibility(View.GONE);
            }
            if (mStream.share_geo != null) {
                mTextViewLocation.setText(mStream.share_geo.address);
            }
            try {
                ImageManager.setImageToView(helper.getFullUrl(mStream.location.preview.url), mImageViewLocation, R.drawable.default_gray_back);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mLayoutLocation.setVisibility(View.GONE);
        }

        // imageSpace is a 3dp gap between tiles and imageMinSize a 40dp floor. At density 3 these
        // are 9px and 120px.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int imageSpace = (int)(3 * dm.density);
        int fileCount = mStream.files == null ? 0 : mStream.files.length;
        int fileWidth = 0;
        int fileHeight = 0;
        // scaleType is passed to helper.setImageToView for video previews: 2 for two or three
        // files, 1 for a single file and 5 for more than three. It is also compared with 1 to
        // choose the crop mode for a single file.
        int scaleType = 2;

        int imageMinSize = (int) (40 * dm.density);

        // The strip is emptied and the file count hidden before rebuilding, so a reused row never
        // shows the previous post's tiles.
        mLayoutFileList.removeAllViews();
        mTextViewFileCount.setVisibility(View.GONE);
        mScrollViewFiles.setVisibility(View.VISIBLE);

        // More than three files makes a horizontally scrolling row of fixed height with a file
        // count label. Each tile's width then comes from its own preview in the loop below.
        if (fileCount > 3) {
            fileHeight = MULTI_IMAGE_HEIGHT;
            String s = mContext.getResources().getString(R.string.sns_files_count);
            mTextViewFileCount.setText(String.format(s, new Object[]{mStream.files.length}));
            mTextViewFileCount.setVisibility(View.VISIBLE);
            scaleType = 5;
        } else if (fileCount == 3) {
            // Three tiles share the width minus two gaps. At 1080px wide with a 9px gap this gives
            // (1080 - 18) / 3 = 354px square tiles.
            fileWidth = (mLayoutWidth - imageSpace * 2) / 3;
            fileHeight = fileWidth;
        } else if (fileCount == 2) {
            // Two tiles share the width minus one gap: (1080 - 9) / 2 = 535px square tiles at that
            // width.
            fileWidth = (mLayoutWidth - imageSpace) / 2;
            fileHeight = fileWidth;
        } else if (fileCount == 1) {
            // A single file takes the full width. Files with no preview, and spreadsheets, get
            // icon height. Otherwise the preview height is clamped between imageMinSize and
            // SINGLE_IMAGE_HEIGHT; at density 3, a height of 50 becomes 120 and 2000 becomes 1200.
            scaleType = 1;
            JMAttachment file = mStream.files[0];
            fileWidth = mLayoutWidth;
            if (file.preview == null || "xlsx".equals(file.ext_name) || "xls".equals(file.ext_name)) {
                fileHeight = ICON_SIZE;
            } else {
                if (file.preview.height > imageMinSize) {
                    fileHeight = (int) file.preview.height;
                } else {
                    fileHeight = imageMinSize;
                }
                if (fileHeight > SINGLE_IMAGE_HEIGHT) {
                    fileHeight = SINGLE_IMAGE_HEIGHT;
                }
            }
        } else {
            // With no files the strip is hidden. maxFileHeight then stays 0, and the strip height
            // is set to 0 below.
            mScrollViewFiles.setVisibility(View.GONE);
        }

        // For rows of more than three files this tracks the tallest preview, with each preview
        // counted as at least imageMinSize. For three or fewer it equals the fixed tile height. It
        // becomes the strip's height after the loop.
        float maxFileHeight = 0;

        for (int i = 0; i < fileCount; i++) {
            JMAttachment file = mStream.files[i];
            int w = fileWidth;
            if (fileCount > 3) {
                // Scale each preview down to the row height, keeping its aspect ratio
                float preWidth = 0;
                float preHeight = 0;
                if (file.preview != null) {
                    preWidth = (int) file.preview.width;
                    preHeight = (int) file.preview.height;
                }
                if (!(preWidth > imageMinSize)) {
                    preWidth = imageMinSize;
                }
                if (!(preHeight > imageMinSize)) {
                    preHeight = imageMinSize;
                }

                // Keeps the maximum preview height seen so far, since the condition is true
                // whenever preHeight is at least the current value.
                if (!(maxFileHeight > preHeight)) {
                    maxFileHeight = preHeight;
                }

                // Float division against the row height, capped at 1 so small previews are never
                // enlarged. At a row height of 600, a 300x900 preview gives rate 0.667 and width
                // 200. A 400x200 preview gives rate 3, capped to 1, so width 400.
                float rate = fileHeight / preHeight;
                if (rate > 1) {
                    rate = 1;
                }
                w = (int) (preWidth * rate);
                if (w < imageMinSize) {
                    w = imageMinSize;
                }
            } else {
                maxFileHeight = fileHeight;
            }

            // Video files, recognised by type enum 3 or file_type jw_n_video, get the video tile
            // layout. The tile is tagged with its attachment for playVideoListener.
            if (file.getFile_type_enum() == 3
                    || "jw_n_video".equals(file.file_type)) {

                View view = View.inflate(mContext, R.layout.item_sns_video, null);
                ImageView imageView_photo = (ImageView) view.findViewById(R.id.image_view);
                view.setBackgroundColor(0xfff5f5f5);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
                // The right margin is added after every tile except the last, so gaps appear only
                // between tiles.
                if (i < fileCount - 1) {
                    params.rightMargin = imageSpace;
                }

                view.setLayoutParams(params);
                view.setTag(file);
                view.setOnClickListener(playVideoListener);

                mLayoutFileList.addView(view);

                // Without a preview the file icon is loaded. A single preview wider than 320 is
                // center-cropped; anything else is centered.
                if (file.preview == null) {
                    helper.setImageToView(scaleType, file.icon, imageView_photo, 0, new Point(w, fileHeight));
                } else {
                    if (scaleType == 1 && file.preview.width > 320) {
                        imageView_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        imageView_photo.setScaleType(ImageView.ScaleType.CENTER);
                    }
                    helper.setImageToView(scaleType, file.preview.url, imageView_photo, 0, new Point(w, fileHeight));
                }
            } else if (file.getFile_type_enum() == 2
                    || "jw_n_audio".equals(file.file_type)) {
                // Audio files, recognised by type enum 2 or file_type jw_n_audio, show a fixed
                // audio drawable and are tagged with their attachment for playMp3Listener.
                ImageView imageView_photo = new ImageView(mContext);
                imageView_photo.setScaleType(ImageView.ScaleType.CENTER);
                imageView_photo.setBackgroundColor(0xfff5f5f5);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
                if (i < fileCount - 1) {
                    params.rightMargin = imageSpace;
                }
                imageView_photo.setLayoutParams(params);
                imageView_photo.setTag(file);
                imageView_photo.setOnClickListener(playMp3Listener);

                mLayoutFileList.addView(imageView_photo);

                imageView_photo.setImageResource(R.drawable.mp3_bg_3);

                // If this file is the one PlayAudio is currently playing, its image reference is
                // pointed at this new tile, replacing whatever view it held before the rebind.
                if (PlayAudio.playAudio.isPlaying && PlayAudio.playAudio.id.equals(file.id)) {
                    PlayAudio.playAudio.image = imageView_photo;
                }
            } else {
                // Every other file becomes an image tile tagged with its loop index, which
                // showPhotoBrowser maps back to the files array. Because audio and video tiles
                // also advance i, the index is a position among all files.
                ImageView imageView_photo = new ImageView(mContext);
                imageView_photo.setScaleType(ImageView.ScaleType.CENTER);
                imageView_photo.setBackgroundColor(0xfff5f5f5);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
                if (i < fileCount - 1) {
                    params.rightMargin = imageSpace;
                }
                imageView_photo.setLayoutParams(params);

                imageView_photo.setTag(i);
                imageView_photo.setOnClickListener(showPhotoBrowser);

                mLayoutFileList.addView(imageView_photo);

                // Files with type enum 42 show the sns_missing_file drawable in place of any
                // preview.
                if (file.getFile_type_enum() == 42) {
                    imageView_photo.setImageResource(R.drawable.sns_missing_file);
                } else if (file.preview == null || "xlsx".equals(file.ext_name) || "xls".equals(file.ext_name)) {
                    params = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (fileCount > 3) {
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    }
                    if (i < fileCount - 1) {
                        params.rightMargin = imageSpace;
                    }
                    imageView_photo.setLayoutParams(params);
                    imageView_photo.setPadding(helper.dip2px(15), 0, helper.dip2px(15), 0);
                    int icon = PhotoBrowserSlider.getIcon(file.ext_name);
                    imageView_photo.setImageResource(icon);
                    if (scaleType == 1) {
                        imageView_photo.setScaleType(ImageView.ScaleType.CENTER);
                    }
                } else {
                    // Previews load through ImageManager with the full URL. As for video, a single
                    // preview wider than 320 is center-cropped.
                    if (scaleType == 1 && file.preview.width > 320) {
                        imageView_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        imageView_photo.setScaleType(ImageView.ScaleType.CENTER);
                    }
                    ImageManager.setImageToView(helper.getFullUrl(file.preview.url), imageView_photo, 0);
                }
            }

        }

        // The strip is never taller than the row height chosen above. For example, a 900px preview
        // in a 600px row leaves the strip at 600.
        if (maxFileHeight > fileHeight) {
            maxFileHeight = fileHeight;
        }

        mLayoutFileList.getLayoutParams().height = (int) (maxFileHeight);

        // The link card is hidden first. Then at most one of link, app dynamic, recommended user
        // or social objects is shown, in that priority, all read from mStream.
        mLayoutLink.setVisibility(View.GONE);
        if (mStream.link != null) {
            showLink(mStream.link);
        } else if (mStream.dynamic != null) {
            showAppDynamic(mStream.op_key, mStream.dynamic, mStream.appinfo);
        } else if (mStream.recommand != null) {
            showRecommand(mStream.recommand);
        } else if (mStream.socialobjs != null) {
            showSocialobjs(mStream.socialobjs);
        }

        // The pin marker follows mStream.sticky, so for a forward it reflects the original post.
        if (mImageTop != null) {
            mImageTop.setVisibility(GONE);
            if (mStream.sticky == 1) {
                mImageTop.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Lets the owner hide the source header after binding, overriding what setSnsItem decided.
     */
    public void goneView() {
        mLayoutApp.setVisibility(GONE);
    }

    /**
     * Context passed to the constructor, used for inflation, resources, dialogs and starting
     * activities.
     */
    private Context mContext;

    /**
     * The only constructor that inflates a layout and binds the child views, so setSnsItem and the
     * listeners need a view built this way. isDetail picks sns_item_detail or sns_item.
     */
    public SNSItemView(Context context, boolean isDetail) {
        super(context);
        mContext = context;
        mIsDetailView = isDetail;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mIsDetailView) {
            inflater.inflate(R.layout.sns_item_detail, this, true);
        } else {
            inflater.inflate(R.layout.sns_item, this, true);
            // The show-more toggle exists only in the list layout. In detail mode showDetail stays
            // null, which the null checks in setSnsItem allow for.
            showDetail = (TextView) findViewById(R.id.tv_show_detail);
            showDetail.setOnClickListener(moreClick);
        }

        mTopPaddingView = findViewById(R.id.top_paddiing_view);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The dp fields are converted to pixels once, here. At density 2, an ICON_SIZE of 80
        // becomes 160.
        ICON_SIZE = (int) (ICON_SIZE * dm.density);
        SINGLE_IMAGE_HEIGHT = (int) (SINGLE_IMAGE_HEIGHT * dm.density);
        MULTI_IMAGE_HEIGHT = (int) (MULTI_IMAGE_HEIGHT * dm.density);
        LOCATION_IMAGE_HEIGHT = (int) (LOCATION_IMAGE_HEIGHT * dm.density);

        // The event card and its children are looked up inside mLayoutEventSns, so both layouts
        // must contain layout_event_sns.
        mLayoutEventSns = (RelativeLayout) findViewById(R.id.layout_event_sns);
        mImageViewEventTheme = (ImageView) mLayoutEventSns.findViewById(R.id.imageView_theme);
        mTextViewEventName = (TextView) mLayoutEventSns.findViewById(R.id.textView_name);
        mTextViewDate = (TextView) mLayoutEventSns.findViewById(R.id.textView_date);
        mTextViewAddress = (TextView) mLayoutEventSns.findViewById(R.id.textView_address);
        textViewEventDateValue = (TextView) mLayoutEventSns.findViewById(R.id.textView_event_date_value);
        textViewEventDateValue2 = (TextView) mLayoutEventSns.findViewById(R.id.textView_event_date_value2);

        mLayoutList = (LinearLayout) findViewById(R.id.layout_list);
        mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout);

        // With LAYOUT_MARGIN at 0 this is the screen width in pixels. All tile and card widths are
        // derived from it.
        mLayoutWidth = (int) (dm.widthPixels - LAYOUT_MARGIN * dm.density);

        mLayoutApp = findViewById(R.id.layoutApp);
        mLayoutContent = findViewById(R.id.layoutContent);
        mLayoutOriginal = findViewById(R.id.layoutOriginal);
        mScrollViewFiles = findViewById(R.id.scrollViewFiles);
        mLayoutLink = findViewById(R.id.layoutLink);
        mLayoutLocation = findViewById(R.id.layoutLocation);
        mLayoutOperation = findViewById(R.id.layoutOperation);

        mLayoutComment = findViewById(R.id.layoutComment);
        mActionFavorite = findViewById(R.id.action_favorite);
        mActionForward = findViewById(R.id.action_forward);
        mActionLike = findViewById(R.id.action_like);

        mTextCollectNum = (TextView) findViewById(R.id.tv_collect_num);
        mTextLikeNum = (TextView) findViewById(R.id.tv_like_num);
        mForwordNum = (TextView) findViewById(R.id.tv_forward_num);

        if (mIsDetailView) {
            mTextViewForwards = (TextView) findViewById(R.id.textViewForwards);
            mTextViewComments = (TextView) findViewById(R.id.textViewComments);
            mTextViewLikes = (TextView) findViewById(R.id.textViewLikes);
            mTextViewFavorites = (TextView) findViewById(R.id.textViewFavorites);
        }

        mTextViewAppType = (TextView) findViewById(R.id.textViewAppType);
        mTextViewAppName = (TextView) findViewById(R.id.textViewAppName);
        mImageViewAppIcon = (ImageView) findViewById(R.id.imageViewAppIcon);
        // The app icon's drawable is kept so setSnsItem can change its level without looking it up
        // again.
        mImageViewAppDrawable = mImageViewAppIcon.getDrawable();
        mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
        mTextViewUserName = (TextView) findViewById(R.id.textViewUserName);
        mTextViewCreatedAt = (TextView) findViewById(R.id.textViewCreatedAt);
        mImageViewMore = (ImageView) findViewById(R.id.imageViewMore);
        mTextViewContent = (SnsTextView) findViewById(R.id.textViewContent);

        mTextViewPostBy = (TextView) findViewById(R.id.textViewPostBy);
        mTextViewOriginal = (SnsTextView) findViewById(R.id.textViewOriginal);

        mLayoutFileList = (LinearLayout) findViewById(R.id.layoutFileList);
        mTextViewFileCount = (TextView) findViewById(R.id.textViewFileCount);

        mImageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
        // The link text width is the screen width minus the icon width plus 20dp. With a 150px
        // icon at density 3 on a 1080px screen, the text gets 1080 - (150 + 60) = 870px.
        int linkMargin = (int) (mImageViewIcon.getLayoutParams().width + 20 * dm.density);

        mImageViewBackground = (ImageView) findViewById(R.id.imageViewBackground);
        // The link background image is half the row width and as tall as the link card's layout
        // height at this point.
        mImageViewBackground.getLayoutParams().width = mLayoutWidth / 2;
        mImageViewBackground.getLayoutParams().height = mLayoutLink.getLayoutParams().height;

        mTextViewSubject = (TextView) findViewById(R.id.textViewSubject);
        mTextViewSubject.getLayoutParams().width = mLayoutWidth - linkMargin;
        mTextViewLink1 = (TextView) findViewById(R.id.textViewLink1);
        mTextViewLink1.getLayoutParams().width = mLayoutWidth - linkMargin;
        mTextViewLink2 = (TextView) findViewById(R.id.textViewLink2);
        mTextViewLink2.getLayoutParams().width = mLayoutWidth - linkMargin;

        mViewCover = findViewById(R.id.viewCover);

        mTextViewLocation = (TextView) findViewById(R.id.textViewLocation);
        mImageViewLocation = (ImageView) findViewById(R.id.imageViewLocation);
        // The location preview uses the full row width and the converted LOCATION_IMAGE_HEIGHT.
        mImageViewLocation.getLayoutParams().height = LOCATION_IMAGE_HEIGHT;
        mImageViewLocation.getLayoutParams().width = mLayoutWidth;

        mImageViewForward = (ImageView) findViewById(R.id.imageViewForward);
        mImageViewFavorite = (ImageView) findViewById(R.id.imageViewFavorite);
        mImageViewLike = (ImageView) findViewById(R.id.imageViewLike);

        mTextViewComment = (TextView) findViewById(R.id.textViewComment);

        mLayoutLike = findViewById(R.id.layout_like);
        mLikeIcon = (ImageView) findViewById(R.id.like_icon);
        mTvLikes = (TextView) findViewById(R.id.tv_likes);

        mImageTop = (ImageView) findViewById(R.id.image_top);

        mTextViewCommentUser = (TextView) findViewById(R.id.textViewCommentUser);
        mTextViewCommentContent = (SnsTextView) findViewById(R.id.textViewCommentContent);

        mImageViewAppIcon.setOnClickListener(showShareRange);
        mImageViewAvatar.setOnClickListener(showPersonalInfo);
        mLayoutLocation.setOnClickListener(showLocation);

        // In detail mode, the overflow menu, comment, favorite, forward and like buttons and the
        // text taps are left without these listeners.
        if (!isDetail) {
            mImageViewMore.setOnClickListener(moreOperation);

            mTextViewComment.setOnClickListener(doComment);
            mTextViewCommentContent.setOnTextClick(snsClick);
            mTextViewContent.setOnTextClick(snsClick);
            mTextViewOriginal.setOnTextClick(snsClick);

            mActionFavorite.setOnClickListener(doFavorite);
            mActionForward.setOnClickListener(doForward);
            mActionLike.setOnClickListener(likeClickListener);
        }
        // Tapping the event card opens the event whose id setEventData stored in eventsID, except
        // when app_type is 8.
        mLayoutEventSns.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (app_type != 8) {
                    Intent intent = new Intent(mContext, EventActivity.class);
                    intent.putExtra("JMEventID", eventsID);
                    mContext.startActivity(intent);
                }

            }
        });
    }

    /**
     * Id of the event shown on the event card. setEventData writes it and the event card click
     * reads it.
     */
    private String eventsID;

    /**
     * Shows or collapses the top spacer. It has no effect when the layout has no spacer.
     */
    public void setTopPaddingViewVisiable(boolean visiable) {
        if (mTopPaddingView != null)
            mTopPaddingView.setVisibility(visiable ? VISIBLE : GONE);
    }

    /**
     * Detail mode writes the four counter labels from string templates. List mode writes the
     * comment label with its count and the forward count, which is left blank at 0.
     */
    public void setCommentInfo() {
        if (mIsDetailView) {
            Resources r = mContext.getResources();
            if (r != null) {
                String forward = r.getString(R.string.comment_forwards);
                String cooment = r.getString(R.string.comment_comments);
                String strlike = r.getString(R.string.comment_str_likes);
                String favorite = r.getString(R.string.comment_favorites);

                // Because && binds tighter than ||, a count of 0 always strips every "s" from the
                // template, while a count of 1 strips only when the template contains one. A count
                // of 2 or more keeps the template as is.
                if (mItem.forward_num == 0 || mItem.forward_num == 1 && forward.contains("s"))
                    forward = forward.replace("s", "");

                if (mItem.comments_num == 0 || mItem.comments_num == 1 && cooment.contains("s"))
                    cooment = cooment.replace("s", "");

                if (mItem.like_num == 0 || mItem.like_num == 1 && strlike.contains("s"))
                    strlike = strlike.replace("s", "");

                if (mItem.favorite_num == 0 || mItem.favorite_num == 1 && favorite.contains("s"))
                    favorite = favorite.replace("s", "");

                mTextViewForwards.setText(String.format(forward, mItem.forward_num));
                mTextViewComments.setText(String.format(cooment, mItem.comments_num));
                mTextViewLikes.setText(String.format(strlike, mItem.like_num));
                mTextViewFavorites.setText(String.format(favorite, mItem.favorite_num));
            }
        } else {
            // A count of 0 shows just the comment label; a count of 3 shows the label followed by
            // " 3".
            String s = getResources().getString(R.string.sns_comment);
            if (mItem.comments_num > 0)
                s = getResources().getString(R.string.sns_comment) + " " + mItem.comments_num;
            mTextViewComment.setText(s);

            if (mItem.forward_num > 0)
                mForwordNum.setText(mItem.forward_num + "");
            else
                mForwordNum.setText("");
        }
    }

    /**
     * Detail mode swaps the favorite icon and rewrites every counter through setCommentInfo. List
     * mode also colors the count blue when favorited and grey otherwise, and leaves the count
     * empty at 0.
     */
    private void favoriteChangeIcon() {
        if (mIsDetailView) {
            if (mItem.favorite_flag != 0) {
                mImageViewFavorite.setImageResource(R.drawable.sns_favorited_box);
            } else {
                mImageViewFavorite.setImageResource(R.drawable.sns_favorites_box);
            }

            setCommentInfo();
        } else {
            if (mItem.favorite_flag != 0) {
                mImageViewFavorite.setImageResource(R.drawable.sns_favorited_box);
                mTextCollectNum.setTextColor(0XFF157EFB);
            } else {
                mImageViewFavorite.setImageResource(R.drawable.sns_favorites_box);
                mTextCollectNum.setTextColor(0XFFAAAAAA);
            }

            if (mItem.favorite_num > 0)
                mTextCollectNum.setText(mItem.favorite_num + "");
            else
                mTextCollectNum.setText("");

        }
    }

    /**
     * In list mode the like icon and count follow like_flag, with the count blank at 0. In both
     * modes the liker names are listed below the post.
     */
    private void likeChangeIcon() {
        if (mIsDetailView) {
            setCommentInfo();
        } else {
            if (mItem.like_flag == 0) {
                mImageViewLike.setImageResource(R.drawable.like_gray_big);
                mTextLikeNum.setTextColor(0XFFAAAAAA);
            } else {
                mImageViewLike.setImageResource(R.drawable.like_blue_big);
                mTextLikeNum.setTextColor(0XFF157EFB);
            }

            if (mItem.like_num > 0)
                mTextLikeNum.setText(mItem.like_num + "");
            else
                mTextLikeNum.setText("");

        }
        if (mItem.like_users != null && mItem.like_users.size() > 0) {
            mLayoutLike.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (JMUser user : mItem.like_users) {
                // Names are joined with a full-width comma, and the trailing one is removed, so
                // users A and B give "A，B".
                sb.append(user.name + "，");
            }
            if (sb.length() > 0) {
                sb = sb.deleteCharAt(sb.length() - 1);
            }
            mTvLikes.setText(sb.toString());
        } else {
            mLayoutLike.setVisibility(View.GONE);
        }
    }

    private RelativeLayout mLayoutEventSns;
    private ImageView mImageViewEventTheme;
    private TextView mTextViewEventName;
    private TextView mTextViewDate;
    private TextView mTextViewAddress;
    private TextView textViewEventDateValue;
    private TextView textViewEventDateValue2;

    private LinearLayout mLayoutList;
    private LinearLayout mLinearLayout;

    private int mLayoutWidth;

    private View mLayoutApp;
    private View mLayoutContent;
    private View mLayoutOriginal;
    private View mScrollViewFiles;
    private View mLayoutLink;
    private View mLayoutLocation;
    private View mLayoutOperation;

    private View mLayoutComment;
    private View mActionFavorite;
    private View mActionForward;
    private View mActionLike;

    private TextView mTextCollectNum;
    private TextView mTextLikeNum;
    private TextView mForwordNum;
    private TextView showDetail;

    private TextView mTextViewForwards;
    private TextView mTextViewComments;
    private TextView mTextViewLikes;
    private TextView mTextViewFavorites;

    private TextView mTextViewAppType;
    private TextView mTextViewAppName;
    private ImageView mImageViewAppIcon;
    private Drawable mImageViewAppDrawable;
    private ImageView mImageViewAvatar;
    private TextView mTextViewUserName;
    private TextView mTextViewCreatedAt;
    private ImageView mImageViewMore;
    private SnsTextView mTextViewContent;

    private TextView mTextViewPostBy;
    private SnsTextView mTextViewOriginal;

    private LinearLayout mLayoutFileList;
    private TextView mTextViewFileCount;

    private ImageView mImageViewIcon;
    private ImageView mImageViewBackground;
    private TextView mTextViewSubject;
    private TextView mTextViewLink1;
    private TextView mTextViewLink2;
    private View mViewCover;

    private TextView mTextViewLocation;
    private ImageView mImageViewLocation;

    private ImageView mImageViewForward;
    private ImageView mImageViewFavorite;
    private ImageView mImageViewLike;

    private TextView mTextViewComment;

    private View mLayoutLike;
    private ImageView mLikeIcon;
    private TextView mTvLikes;

    private ImageView mImageTop;

    private TextView mTextViewCommentUser;
    private SnsTextView mTextViewCommentContent;

    /**
     * Delayed messages from the favorite and like animations: what 0 refreshes the like view and
     * what 1 the favorite view.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                likeChangeIcon();
            } else if (msg.what == 1) {
                favoriteChangeIcon();
            }
        }
    };

    OnClickListener likeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            likeAction();

        }
    };
    private int lines;
    /**
     * Text of more than 200 lines opens the detail screen instead of expanding. Otherwise the row
     * toggles between 10 and 200 lines, and the state is stored on the item so a rebind keeps it.
     */
    OnClickListener moreClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (lines > 200) {
                startDetailActivity(false);
            } else {
                if (mItem.isShowMoreText) {
                    mTextViewContent.setMaxLines(10);
                    showDetail.setText(R.string.sns_show_detail);
                } else {
                    mTextViewContent.setMaxLines(200);
                    showDetail.setText(R.string.sns_close_detail);
                }
                mItem.isShowMoreText = !mItem.isShowMoreText;
            }
        }
    };

    /**
     * These two constructors call only super. They neither inflate a layout nor bind child views.
     */
    public SNSItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SNSItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For posts from an events app, the share-range icon opens the event scope screen for that app
     * id. Any other post opens SnsScopeView with the whole item.
     */
    OnClickListener showShareRange = new OnClickListener() {
        public void onClick(View v) {
            if (item.appinfo != null && "jw_app_events".equals(item.appinfo.getApp_type())) {
                Intent intent = new Intent(mContext, EventScopeActivity.class);
                intent.putExtra("JMEventID", item.appinfo.id);
                mContext.startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, SnsScopeView.class);
                intent.putExtra("JMActiveStream", mItem);
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Reads the author id that setSnsItem stored in the avatar's tag.
     */
    OnClickListener showPersonalInfo = new OnClickListener() {
        public void onClick(View v) {
            String id = (String) v.getTag();
            XUtil.startHomePage(mContext, id);
        }
    };


    /**
     * Reads the JMLink that showLink stored in the link card's tag, and opens its URL with sharing
     * enabled.
     */
    OnClickListener linkListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, WebViewActivity.class);
            JMLink link = (JMLink) mLayoutLink.getTag();
            intent.putExtra(WebViewActivity.URL, link.url.url);
            intent.putExtra(WebViewActivity.SHARE_URL, true);
            intent.putExtra("JMLink", link);

            mContext.startActivity(intent);
        }
    };
    /**
     * Builds the menu from the pin or unpin entry (only when isSticky is set) and the delete entry
     * (only for the current user's own posts). The tapped entry is matched by its text.
     */
    OnClickListener moreOperation = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
            final ArrayList<String> list = new ArrayList<String>();
            final String sticky;
            String s = "";
            if (isSticky) {
                if (item.sticky == 0) {
                    s = getResources().getString(R.string.app_sns_sticky);
                } else if (item.sticky == 1) {
                    s = getResources().getString(R.string.app_sns_cancel_sticky);
                }
                list.add(s);
            }
            // sticky is copied into a final variable so the dialog callback can compare against
            // it. It stays "" when pinning is disabled.
            sticky = s;
            final String deleteSns = getResources().getString(R.string.delete_sns);
            if (helper.getUser().id.equalsIgnoreCase(item.user.id)) {
                list.add(deleteSns);
            }
            Lg.i("SNS_ITEM--->" + helper.getUser().id + "&&&" + item.user.id);
            Lg.i("SNS_ITEM--->" + list + "&&" + list.size());
            final int size = list.size();
            String[] items = list.toArray(new String[size]);
            builder.setItems(items,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (deleteSns.equals(list.get(which))) {
                                delete();
                            }
                            if (sticky.equals(list.get(which))) {
                                stickyAction();
                            }
                        }
                    });
            builder.show();
        }
    };

    /**
     * Opens the forward screen for this post.
     */
    OnClickListener doForward = new OnClickListener() {
        public void onClick(View v) {
            forward();
        }
    };

    OnClickListener doFavorite = new OnClickListener() {
        public void onClick(View v) {
            favorite();
        }
    };

    /**
     * The comment button opens the detail screen with Comment set to true.
     */
    OnClickListener doComment = new OnClickListener() {
        public void onClick(View v) {
            startDetailActivity(true);
        }
    };

    OnClickListener showLocation = new OnClickListener() {
        public void onClick(View v) {
            // A fresh geography object carries only latitude, longitude and name to the map
            // screen.
            JMGeography geo = new JMGeography();
            // The card shows the forwarded original's location for a forward.
            JMGeography shown = (mItem.post_type == 2 && mItem.forward_as != null ? mItem.forward_as : mItem).share_geo;
            // A post without share_geo opens no map.
            if (shown == null) return;
            geo.latitude = shown.latitude;
            geo.longitude = shown.longitude;
            geo.name = shown.name;

            Intent intent = new Intent(mContext, MapShowActivity.class);
            intent.putExtra("SharedLocation", geo);
            mContext.startActivity(intent);
        }
    };

    /**
     * Gathers the files whose error_code is 0 from the forwarded original (post_type 2) or from
     * the post itself, stamping each with its post's creation time. It then opens the photo
     * browser at the tapped file's position among them.
     */
    OnClickListener showPhotoBrowser = new OnClickListener() {
        public void onClick(View v) {
            Integer index = (Integer) v.getTag();

            Intent intent = new Intent(mContext, PhotoBrowserActivity.class);

            ArrayList<JMAttachment> fileList = new ArrayList<JMAttachment>();

            JMAttachment clickFile;
            // For post_type 2 this reads mItem.forward_as.files, which setSnsItem has already used
            // to build the tapped tile.
            if (mItem.post_type == 2) {
                for (int i = 0; i < mItem.forward_as.files.length; i++) {
                    JMAttachment file = mItem.forward_as.files[i];
                    if (file.error_code == 0) {
                        file.setCreated_at(mItem.forward_as.getCreated_at());
                        fileList.add(file);
                    }
                }
                clickFile = mItem.forward_as.files[index];
            } else {
                for (int i = 0; i < mItem.files.length; i++) {
                    JMAttachment file = mItem.files[i];
                    if (file.error_code == 0) {
                        file.setCreated_at(mItem.getCreated_at());
                        fileList.add(file);
                    }
                }
                clickFile = mItem.files[index];
            }

            // A tapped file with a non-zero error_code opens nothing.
            if (clickFile.error_code == 0) {
                // Map the tapped index onto its position among the valid files
                int x = 0;
                for (JMAttachment f : fileList) {
                    if (f.id.equals(clickFile.id)) {
                        // If ids repeat, the last match wins. For files [A ok, B error, C ok],
                        // tapping C at index 2 gives the list [A, C] and position 1.
                        index = x;
                    }
                    x++;
                }
                intent.putExtra("AttachmentList", fileList);
                intent.putExtra("ImagePosition", index);

                mContext.startActivity(intent);
            }
        }
    };

    /**
     * Plays the attachment's mp3 from its full URL, passing the file id and the tapped tile to
     * PlayAudio.
     */
    OnClickListener playMp3Listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView image = (ImageView) v;
            JMAttachment file = (JMAttachment) v.getTag();
            String path = helper.getFullUrl(file.mp3);

            PlayAudio.playAudio.play(path, file.id, image);
        }
    };

    /**
     * Opens the video player with the attachment's full URL.
     */
    OnClickListener playVideoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            JMAttachment file = (JMAttachment) v.getTag();
            String url = helper.getFullUrl(file.url);

            Intent intent = new Intent(getContext(), PlayVideoActivity.class);
            intent.putExtra("VideoUrl", url);
            getContext().startActivity(intent);
        }
    };

    /**
     * Opens the detail screen with the bound item. isComment is true from the comment button and
     * false when moreClick finds more than 200 lines.
     */
    public void startDetailActivity(boolean isComment) {
        Intent intent = new Intent(mContext, SnsDetailActivity.class);
        intent.putExtra("SnsItem", mItem);
        intent.putExtra("Comment", isComment);
        mContext.startActivity(intent);
    }

    public void forward() {
        Intent intent = new Intent(mContext, SnsForwardActivity.class);
        intent.putExtra("JMActiveStream", mItem);
        mContext.startActivity(intent);
    }

    /**
     * Changes the favorite state before the server answers. The callback's success and failure
     * paths later confirm the change or undo it.
     */
    public void favorite() {
        BaseReqCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                onFavoriteSuccess(wrap != null ? wrap.jmStatus : null);
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                onFavoriteFail();
            }
        };
        // The flag and count are flipped right after the request is sent. From 0 with 4 favorites
        // the item becomes 1 with 5, and the reverse from 1.
        if (mItem.favorite_flag == 0) {
            AsReq.favorite(mContext, mItem.id, callback);
            mItem.favorite_flag = 1;
            mItem.favorite_num++;
        } else {
            AsReq.unfavorite(mContext, mItem.id, callback);
            mItem.favorite_flag = 0;
            mItem.favorite_num--;
        }

        if (!mIsDetailView) {
            // In list mode the icon refresh is posted as handler message 1, 200 ms after the
            // animation starts. Detail mode runs no animation here.
            final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dianzan_anim);
            mImageViewFavorite.startAnimation(animation);

            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    Lg.i("AnimationStart");
                    handler.sendEmptyMessageDelayed(1, 200);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                    Lg.i("AnimationRepeat");

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    Lg.i("AnimationEnd");

                }
            });
        }
    }

    /**
     * On success in detail mode, status code 0 shows a toast matching the new flag. Any other code
     * shows an error toast, flips the flag and count back, and redraws. A null status in detail
     * mode does nothing.
     */
    private void onFavoriteSuccess(JMStatus status) {
        if (mIsDetailView) {
            if (status != null) {
                if (status.code == 0) {
                    if (mItem.favorite_flag == 0) {
                        Toast.makeText(mContext, R.string.unsubscribe, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, R.string.collect, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (status.code == 10001) {//post doesn't exist.
                        Toast.makeText(mContext, R.string.app_sns_is_deleted, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, R.string.collect_error, Toast.LENGTH_SHORT).show();
                    }
                    if (mItem.favorite_flag == 0) {
                        mItem.favorite_flag = 1;
                        mItem.favorite_num++;
                    } else {
                        mItem.favorite_flag = 0;
                        mItem.favorite_num--;
                    }
                    favoriteChangeIcon();
                }
            }
        } else {
            // In list mode, a null status is handled like an error: the state is reverted, and a
            // toast is shown that depends on the flag before reverting.
            if (status == null || status.code != 0) {
                if (status != null && status.code == 10001) {
                    Toast.makeText(mContext, R.string.app_sns_is_deleted, Toast.LENGTH_SHORT).show();
                } else {
                    if (mItem.favorite_flag == 0) {
                        Toast.makeText(mContext, R.string.unsubscribe_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, R.string.collect_error, Toast.LENGTH_SHORT).show();
                    }
                }
                if (mItem.favorite_flag == 0) {
                    mItem.favorite_flag = 1;
                    mItem.favorite_num++;
                } else {
                    mItem.favorite_flag = 0;
                    mItem.favorite_num--;
                }
                favoriteChangeIcon();
            }
        }
    }

    /**
     * A failed request shows an error toast matching the current flag. Flag 0 means the failed
     * call was an unfavorite. The flag and count are then reverted and the view redrawn.
     */
    private void onFavoriteFail() {
        if (mItem.favorite_flag == 0) {
            Toast.makeText(mContext, R.string.unsubscribe_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, R.string.collect_error, Toast.LENGTH_SHORT).show();
        }

        if (mItem.favorite_flag == 0) {
            mItem.favorite_flag = 1;
            mItem.favorite_num++;
        } else {
            mItem.favorite_flag = 0;
            mItem.favorite_num--;
        }
        favoriteChangeIcon();
    }

    /**
     * Flips item.sticky first. When the result is pinned, it sets sticky back to 0 and asks for
     * confirmation, and only the confirm button sets 1 and sends the request. Unpinning goes to
     * the server immediately with 0.
     */
    public void stickyAction() {
        if (item.sticky == 0) {
            item.sticky = 1;
        } else if (item.sticky == 1) {
            item.sticky = 0;

        }
        // Pinning asks for confirmation first; unpinning is sent right away
        if (item.sticky == 1) {
            item.sticky = 0;
            // The confirmation text is a template with one placeholder, filled from
            // sticky_to_type; values 0 to 3 choose the string.
            String s = getResources().getString(
                    R.string.sns_top_msg_content);
            if (sticky_to_type == 0) {
                s = String.format(s, getResources().getString(R.string.action_group));
            } else if (sticky_to_type == 1) {
                s = String.format(s, getResources().getString(R.string.group_team_str));
            } else if (sticky_to_type == 2) {
                s = String.format(s, getResources().getString(R.string.app_task));
            }

            switch (sticky_to_type) {
                case 0:
                    s = String.format(s, getResources().getString(R.string.action_group));
                    break;
                case 1:
                    s = String.format(s, getResources().getString(R.string.group_team_str));
                    break;
                case 2:
                    s = String.format(s, getResources().getString(R.string.app_task));
                    break;
                case 3:
                    s = String.format(s, getResources().getString(R.string.app_event_title));
                    break;
            }

            new AlertDialogPro.Builder(mContext)
                    .setTitle(
                            R.string.sns_top_msg_title)
                    .setMessage(s)
                    .setPositiveButton(
                            R.string.sns_top_msg_pin,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    item.sticky = 1;
                                    sticky();
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(
                                    R.string.cancel), null)
                    .show();
        } else {
            sticky();
        }

    }

    /**
     * Shows a waiting dialog and sends item.sticky for this post in app_id. onCompleted dismisses
     * the dialog after either outcome.
     */
    public void sticky() {
        JWDialog.showDialog(mContext, 0,
                mContext.getResources().getString(R.string.app_waiting));
        AsReq.setSticky(mContext, app_id,
                mItem.id, item.sticky, new BaseReqCallback<BaseWrap>() {

                    @Override
                    public void onSuccess(BaseWrap wrap) {
                        super.onSuccess(wrap);

                        // The success toast reflects the state just sent. After it, the owner's
                        // refresh callback runs if one is registered.
                        if (item.sticky == 0) {
                            Toast.makeText(
                                    mContext,
                                    R.string.sns_top_cancel_success,
                                    Toast.LENGTH_SHORT).show();
                        } else if (item.sticky == 1) {
                            Toast.makeText(
                                    mContext,
                                    R.string.sns_top_success,
                                    Toast.LENGTH_SHORT).show();
                        }

                        if (mCallBack != null)
                            mCallBack.refresh();
                    }

                    @Override
                    public void onFailed(String msg) {
                        super.onFailed(msg);
                        // On failure the local sticky value is flipped back to the state before
                        // the request.
                        if (item.sticky == 0) {
                            item.sticky = 1;
                        } else if (item.sticky == 1) {
                            item.sticky = 0;
                        }
                    }

                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        JWDialog.dismissDialog(null);
                    }
                });
    }

    public void setRefreshCallBack(RefreshCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Updates the like state before the request: liking adds the current user to like_users
     * (creating the list if needed) and unliking removes them. In list mode the view refreshes
     * through handler message 0, 200 ms after the animation starts.
     */
    public void likeAction() {
        if (mItem.like_flag == 0) {
            mItem.like_flag = 1;
            mItem.like_num++;
            if (mItem.like_users == null) {
                mItem.like_users = new ArrayList<>();
            }
            mItem.like_users.add(helper.getUser());
        } else {
            mItem.like_flag = 0;
            mItem.like_users.remove(helper.getUser());
            mItem.like_num--;
        }

        if (!mIsDetailView) {
            final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dianzan_anim);
            mImageViewLike.startAnimation(animation);

            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    Lg.i("AnimationStart");
                    handler.sendEmptyMessageDelayed(0, 200);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                    Lg.i("AnimationRepeat");

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    Lg.i("AnimationEnd");

                }
            });
        }
        BaseReqCallback<BaseWrap> callback = new BaseReqCallback<BaseWrap>() {
            @Override
            public void onSuccess(BaseWrap wrap) {
                super.onSuccess(wrap);
                onReqLikeSuccess(wrap != null ? wrap.jmStatus : null);
            }

            @Override
            public void onFailed(String msg) {
                super.onFailed(msg);
                onReqLikeFail();
            }
        };
        // The request carries the new flag, so 1 asks the server to like and 0 to unlike.
        AsReq.setLike(mContext, mItem.id, mItem.like_flag, callback);
    }

    /**
     * A null or non-zero status undoes the optimistic change, including the like_users entry, then
     * redraws and shows the deleted-post toast or a generic error. On success only detail mode
     * shows a toast and redraws, since list mode already redrew through the handler.
     */
    private void onReqLikeSuccess(JMStatus status) {
        if (status == null || status.code != 0) {
            if (mItem.like_flag == 0) {
                mItem.like_flag = 1;
                mItem.like_num++;
                mItem.like_users.add(helper.getUser());
            } else {
                mItem.like_flag = 0;
                mItem.like_users.remove(helper.getUser());
                mItem.like_num--;
            }
            likeChangeIcon();

            if (status != null && status.code == 10001) {//post doesn't exist.
                Toast.makeText(mContext, R.string.app_sns_is_deleted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, "Error", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (mIsDetailView) {
                if (mItem.like_flag == 1) {
                    Toast.makeText(mContext, R.string.like_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.cancel_like_success, Toast.LENGTH_SHORT).show();
                }
                likeChangeIcon();
            }
        }
    }

    /**
     * Request failure reverts the flag, count and liker list in the same way, redraws and shows a
     * generic failure toast.
     */
    private void onReqLikeFail() {
        if (mItem.like_flag == 0) {
            mItem.like_flag = 1;
            mItem.like_num++;
            mItem.like_users.add(helper.getUser());
        } else {
            mItem.like_flag = 0;
            mItem.like_users.remove(helper.getUser());
            mItem.like_num--;
        }
        likeChangeIcon();
        Toast.makeText(mContext, R.string.common_operation_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lays out the card as a full-width 105dp web link. A background image with a cover, the logo
     * on the right, white text, and the URL on the second line. The link is stored in the tag for
     * linkListener.
     */
    private void showLink(JMLink link) {
        mLayoutLink.setVisibility(View.VISIBLE);
        mLayoutLink.setOnClickListener(linkListener);
        mLayoutLink.setTag(link);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).leftMargin = 0;
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).rightMargin = 0;
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).height = (int) (105 * dm.density);

        mImageViewBackground.setVisibility(View.VISIBLE);
        mViewCover.setVisibility(View.VISIBLE);

        mTextViewLink1.setVisibility(View.GONE);
        mTextViewLink2.setVisibility(View.VISIBLE);
        ((RelativeLayout.LayoutParams) mTextViewSubject.getLayoutParams()).leftMargin = (int) (10 * dm.density);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageViewIcon.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mTextViewLink1.setTextColor(0xffffffff);
        mTextViewLink2.setTextColor(0xffffffff);
        mTextViewSubject.setTextColor(0xffffffff);

        // Both images are cleared before loading, so a reused card never shows the previous post's
        // logo while the new one loads.
        mImageViewBackground.setImageBitmap(null);
        mImageViewIcon.setImageBitmap(null);

        helper.setImageToView(4, link.logo, mImageViewBackground, 0);
        helper.setImageToView(4, link.logo, mImageViewIcon, 0);

        mTextViewSubject.setText(link.subject);
        mTextViewLink2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_link, 0, 0, 0);
        mTextViewLink2.setText(link.url.url);
    }


    /**
     * There are three paths, chosen by op_key. Event posts list the dynamic's edit lines and fill
     * the event card. Goods posts build a mall product card. All others build an app card whose
     * click target depends on the app type. dynamic must not be null, which the caller checks.
     */
    private void showAppDynamic(String op_key, final JMDynamic dynamic, final JMAppInfo appinfo) {
        if (op_key.startsWith("jw_events")) {
            mLayoutLink.setVisibility(View.GONE);
            // Each edit line is inflated as its own text row into mLinearLayout, which setSnsItem
            // empties on every bind.
            if (dynamic.editinfo != null && dynamic.editinfo.length > 0) {
                for (String s : dynamic.editinfo) {
                    View view = View.inflate(mContext, R.layout.item_sns_textview, null);
                    TextView tv = (TextView) view.findViewById(R.id.textView);
                    tv.setText(s);
                    mLinearLayout.addView(view);
                }
                mLayoutList.setVisibility(View.VISIBLE);
            }

            if (dynamic.info != null && !StringUtils.isEmpty(dynamic.info.id)) {
                setEventData(dynamic);
            }

        } else if (dynamic != null && op_key.startsWith("jw_goods")) {
            mLayoutLink.setVisibility(View.VISIBLE);
            mLayoutLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the mall page for the goods id in a web view, with add_token set.
                    String url = Paths.urlId("/api2/launch/mall#/goods/%s", dynamic.info.id);
                    Intent intent = new Intent(getContext(), OpenWebViewActivity.class);
                    intent.putExtra(OpenWebViewActivity.URL, url);
                    intent.putExtra("add_token", true);
                    getContext().startActivity(intent);
                }
            });
            // For goods posts the app name is cleared and the type label given an empty listener.
            mTextViewAppName.setText("");

            // Consume clicks on the app label so goods posts open nothing from there
            mTextViewAppType.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            goods(dynamic);
        } else {

            mLayoutLink.setVisibility(View.VISIBLE);
            if (appinfo != null && "jw_app_joymail".equals(appinfo.getApp_type())) {
                mLayoutLink.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), MailActivity.class);
                        intent.putExtra("app_id", appinfo.id);
                        getContext().startActivity(intent);
                    }
                });
            } else if (appinfo != null && "jw_app_group".equals(appinfo.getApp_type())) {
                mLayoutLink.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), GroupDetailActivity3.class);
                        intent.putExtra("app_id", appinfo.id);
                        getContext().startActivity(intent);
                    }
                });
            } else if (appinfo != null && "jw_app_task".equals(appinfo.getApp_type())) {
                mLayoutLink.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Task cards open nothing when app_type is 1. Otherwise subtype 3 opens
                        // the batch task screen and any other subtype the single task screen.
                        if (app_type != 1) {
                            Intent intent;
                            if (appinfo.subtype == 3) {
                                intent = new Intent(getContext(), BatchTaskDetailActivity.class);
                            } else {
                                intent = new Intent(getContext(), TaskDetailActivity.class);
                            }

                            intent.putExtra("app_id", appinfo.id);
                            getContext().startActivity(intent);
                        }
                    }
                });
            } else {
                // Cards from any other app type are not clickable.
                mLayoutLink.setOnClickListener(null);
            }


            // An app card without a name is hidden and nothing further is set.
            if (dynamic.name == null) {
                mLayoutLink.setVisibility(View.GONE);
            } else {
                DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).leftMargin = (int) (15 * dm.density);
                ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).rightMargin = (int) (15 * dm.density);
                ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).height = (int) (80 * dm.density);

                mImageViewBackground.setVisibility(View.GONE);
                mViewCover.setVisibility(View.GONE);

                mTextViewLink1.setVisibility(View.VISIBLE);
                mTextViewLink1.setTextColor(0xff999999);
                mTextViewLink2.setTextColor(0xff999999);
                mTextViewSubject.setTextColor(0xff494949);
                ((RelativeLayout.LayoutParams) mTextViewSubject.getLayoutParams()).leftMargin = (int) (90 * dm.density);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageViewIcon.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                mTextViewSubject.setText(dynamic.name);

                // The first line uses the first non-empty value: time info, then description, then
                // error_code. The error case shows a not-exist message picked from mItem.op_key's
                // group or task prefix, and other prefixes leave no text.
                String link1Str = null;
                int link1DrawableId = 0;
                if (!TextUtils.isEmpty(dynamic.time_info)) {
                    link1Str = dynamic.time_info;
                    link1DrawableId = R.drawable.sns_dyna_time;
                } else if (!TextUtils.isEmpty(dynamic.desc)) {
                    link1Str = dynamic.desc;
                    // When appinfo is present, share_scope must not be null, because
                    // equalsIgnoreCase is called on it directly.
                    if (appinfo != null && appinfo.share_scope.equalsIgnoreCase("private")) {
                        link1DrawableId = R.drawable.sns_dyna_private;
                    } else {
                        link1DrawableId = R.drawable.sns_dyna_public;
                    }
                } else if (!TextUtils.isEmpty(dynamic.error_code)) {
                    if (mItem.op_key.startsWith("jw_group")) {
                        link1Str = getContext().getResources().getString(R.string.not_exist_group);
                        link1DrawableId = R.drawable.sns_dyna_public;
                    } else if (mItem.op_key.startsWith("jw_task")) {
                        link1Str = getContext().getResources().getString(R.string.not_exist_task);
                        link1DrawableId = R.drawable.sns_dyna_time;
                    }
                }

                if (link1Str != null) {
                    mTextViewLink1.setVisibility(View.VISIBLE);
                    mTextViewLink1.setText(link1Str);
                    mTextViewLink1.setCompoundDrawablesWithIntrinsicBounds(link1DrawableId, 0, 0, 0);
                } else {
                    // INVISIBLE rather than GONE keeps the card's line positions the same when the
                    // first line is empty.
                    mTextViewLink1.setVisibility(View.INVISIBLE);
                }

                if (dynamic.user_info == null || dynamic.user_info.equalsIgnoreCase("")) {
                    mTextViewLink2.setVisibility(View.INVISIBLE);
                } else {
                    mTextViewLink2.setVisibility(View.VISIBLE);
                    mTextViewLink2.setText(dynamic.user_info);
                    mTextViewLink2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_dyna_observer, 0, 0, 0);
                }
                helper.setImageToView(2, dynamic.logo, mImageViewIcon, 0);
            }
        }
    }

    /**
     * Uses the compact card layout for a goods item: its name as the subject, its workpoints with
     * the integral icon on the first line, no second line, and its thumbnail as the icon.
     */
    private void goods(JMDynamic dynamic) {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).leftMargin = (int) (15 * dm.density);
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).rightMargin = (int) (15 * dm.density);
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).height = (int) (80 * dm.density);

        mImageViewBackground.setVisibility(View.GONE);
        mViewCover.setVisibility(View.GONE);

        mTextViewLink1.setVisibility(View.VISIBLE);
        mTextViewLink1.setTextColor(0xff999999);
        mTextViewLink2.setTextColor(0xff999999);
        mTextViewSubject.setTextColor(0xff494949);
        ((RelativeLayout.LayoutParams) mTextViewSubject.getLayoutParams()).leftMargin = (int) (90 * dm.density);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageViewIcon.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        mTextViewSubject.setText(dynamic.info.name);


        String link1Str = "" + dynamic.info.workpoints;
        int link1DrawableId = R.drawable.sns_integral;

        if (link1Str != null) {
            mTextViewLink1.setVisibility(View.VISIBLE);
            mTextViewLink1.setText(link1Str);
            mTextViewLink1.setCompoundDrawablesWithIntrinsicBounds(link1DrawableId, 0, 0, 0);
        } else {
            mTextViewLink1.setVisibility(View.INVISIBLE);
        }
        mTextViewLink2.setVisibility(View.INVISIBLE);
        helper.setImageToView(2, dynamic.info.thumb, mImageViewIcon, 0);
    }

    /**
     * Fills the event card from a social object and stores its id in eventsID for the card's
     * click. A public share type also hides the share-range icon.
     */
    private void setEventData(JMSocialobj socialobj) {
        eventsID = socialobj.id;
        mLayoutEventSns.setVisibility(View.VISIBLE);
        ImageManager.setImageToView(helper.getFullUrl(socialobj.logo), mImageViewEventTheme, R.drawable.default_gray_back);
        mTextViewEventName.setText(socialobj.name);

        if ("public".equals(socialobj.share_type)) {
            mImageViewAppIcon.setVisibility(View.INVISIBLE);
        }

        // start_at and end_at are multiplied by 1000 with a long literal, so the product is a long
        // in milliseconds.
        long startTime = socialobj.start_at * 1000l;

        long endTime = socialobj.end_at * 1000l;

        String start_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", startTime);

        String start_stime = TimeUtil.fromatMillisecond("HH:mm", startTime);

        String end_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", endTime);

        String end_time = TimeUtil.fromatMillisecond("HH:mm", endTime);

        String str;
        // A same-day event shows its date once with the two times joined by "~". An event spanning
        // days shows both date and time on each side of "~".
        if (start_date.equals(end_date)) {
            str = start_date + " " + start_stime + "~" + end_time;
        } else {
            str = start_date + " " + start_stime + "~" + end_date + " " + end_time;
        }

        // The first date line is a description of the event's timing relative to the current time.
        String des = DateTimeHelper.getTimeDescription(mContext, System.currentTimeMillis(), startTime, endTime);

        textViewEventDateValue.setText(des);
        textViewEventDateValue2.setText(str);

        if (socialobj.address != null && !StringUtils.isEmpty(socialobj.address.address)) {
            mTextViewAddress.setText(socialobj.address.address);
        } else {
            mTextViewAddress.setText("");
        }
    }

    /**
     * Same as the social-object version, but it reads the event from dynamic.info, which must not
     * be null for the first line to run.
     */
    private void setEventData(JMDynamic dynamic) {
        eventsID = dynamic.info.id;
        mLayoutEventSns.setVisibility(View.VISIBLE);
        ImageManager.setImageToView(helper.getFullUrl(dynamic.info.logo), mImageViewEventTheme, R.drawable.default_gray_back);
        mTextViewEventName.setText(dynamic.info.name);
        if ("public".equals(dynamic.info.share_type)) {
            mImageViewAppIcon.setVisibility(View.INVISIBLE);
        }
        long startTime = dynamic.info.start_at * 1000l;

        long endTime = dynamic.info.end_at * 1000l;

        String start_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", startTime);

        String start_stime = TimeUtil.fromatMillisecond("HH:mm", startTime);

        String end_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", endTime);

        String end_time = TimeUtil.fromatMillisecond("HH:mm", endTime);

        String str;
        if (start_date.equals(end_date)) {
            str = start_date + " " + start_stime + "~" + end_time;
        } else {
            str = start_date + " " + start_stime + "~" + end_date + " " + end_time;
        }

        String des = DateTimeHelper.getTimeDescription(mContext, System.currentTimeMillis(), startTime, endTime);

        textViewEventDateValue.setText(des);
        textViewEventDateValue2.setText(str);
        if (dynamic.info != null && dynamic.info.address != null && !StringUtils.isEmpty(dynamic.info.address.address)) {
            mTextViewAddress.setText(dynamic.info.address.address);
        } else {
            mTextViewAddress.setText("");
        }
    }

    /**
     * Shows only the first social object, and only when it belongs to the events app. An empty
     * list shows nothing.
     */
    public void showSocialobjs(ArrayList<JMSocialobj> socialobjs) {
        if (socialobjs.size() > 0) {
            JMSocialobj obj = socialobjs.get(0);
            if ("jw_n_events".equals(obj.app_type)) {
                setEventData(obj);
            }
        }
    }

    /**
     * Reuses the compact card for a recommended user: avatar on the left, name in blue. The card's
     * tag and click listener are cleared so linkListener cannot fire for this card, and only the
     * avatar opens the user's home page.
     */
    public void showRecommand(final JMUser user) {
        mLayoutLink.setVisibility(View.VISIBLE);
        mLayoutLink.setOnClickListener(null);
        mLayoutLink.setTag(null);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).leftMargin = (int) (15 * dm.density);
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).rightMargin = (int) (15 * dm.density);
        ((LinearLayout.LayoutParams) mLayoutLink.getLayoutParams()).height = (int) (80 * dm.density);

        mImageViewBackground.setVisibility(View.GONE);
        mViewCover.setVisibility(View.GONE);

        mTextViewLink1.setVisibility(View.VISIBLE);
        mTextViewLink1.setTextColor(0xff999999);
        mTextViewLink2.setTextColor(0xff999999);
        mTextViewSubject.setTextColor(0xff4174d9);
        ((RelativeLayout.LayoutParams) mTextViewSubject.getLayoutParams()).leftMargin = (int) (90 * dm.density);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageViewIcon.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        helper.setImageToView(2, user.avatar.avatar_l, mImageViewIcon, 0);
        mTextViewSubject.setText(user.name);

        // With a title, the title goes on the first line and the departments on the second.
        // Without one, the departments move up to the first line and the second is hidden.
        // Departments X and Y are joined as "X,Y".
        if (user.title != null) {
            mTextViewLink1.setVisibility(View.VISIBLE);
            mTextViewLink1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mTextViewLink1.setText(user.title);
            mTextViewLink2.setVisibility(View.INVISIBLE);

            StringBuilder sb = new StringBuilder();
            if (user.depts != null) {
                for (JMDepartment dep : user.depts) {
                    sb.append(dep.name + ",");
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    mTextViewLink2.setVisibility(View.VISIBLE);
                    mTextViewLink2.setText(sb.toString());
                    mTextViewLink2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        } else {

            StringBuilder sb = new StringBuilder();
            if (user.depts != null) {
                for (JMDepartment dep : user.depts) {
                    sb.append(dep.name + ",");
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    mTextViewLink1.setVisibility(View.VISIBLE);
                    mTextViewLink1.setText(sb.toString());
                    mTextViewLink1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            mTextViewLink2.setVisibility(View.INVISIBLE);
        }
        mImageViewIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                XUtil.startHomePage(mContext, user.id);
            }
        });
    }

    /**
     * Registers the owner's listener for text taps and deletions. Without one, both events are
     * ignored.
     */
    public void setItemListener(SnsItemListener snsItemListener) {
        mListener = snsItemListener;
    }

    /**
     * Both methods do nothing by default, so the owner overrides only what it needs.
     */
    public static class SnsItemListener {
        public void onClick(JMActiveStream item) {
        }

        public void onDelete(JMActiveStream item) {
        }
    }

    /**
     * Forwards taps on the post, original and comment text to the listener with the bound item.
     */
    private SnsTextView.SnsTextViewClick snsClick = new SnsTextView.SnsTextViewClick() {
        @Override
        public void onClick() {
            if (mListener != null) {
                mListener.onClick(mItem);
            }
        }
    };

    SnsItemListener mListener;

    /**
     * Asks for confirmation first. On confirm, the listener's onDelete runs before the request is
     * sent, so the owner can remove the row straight away. The request result is reported only by
     * a toast.
     */
    public void delete() {
        new AlertDialogPro.Builder(mContext)
                .setTitle(R.string.sns_delete)
                .setMessage(R.string.sns_delete_affirm)
                .setPositiveButton(
                        getResources().getString(
                                R.string.chat_delete_item),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (mListener != null) {
                                    mListener.onDelete(mItem);
                                }
                                AsReq.delete(mContext,
                                        mItem.id,
                                        new BaseReqCallback<BaseWrap>() {
                                            @Override
                                            public void onSuccess(
                                                    BaseWrap wrap) {
                                                super.onSuccess(wrap);
                                                Toast.makeText(mContext,
                                                        R.string.deleted,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }

                                            @Override
                                            public void onFailed(String msg) {
                                                super.onFailed(msg);
                                                Toast.makeText(mContext,
                                                        R.string.delete_error,
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                        });
                            }
                        })
                .setNegativeButton(
                        getResources().getString(
                                R.string.cancel), null)
                .show();
    }
}
