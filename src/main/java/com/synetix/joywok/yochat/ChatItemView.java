/*
 * Renders one chat message row as a RelativeLayout whose layout and click wiring are fixed at
 * construction by an item type code, then refilled for each message by setItem. Left type codes
 * inflate the left layout and set isLeft; right codes inflate the right one. setItem stores the
 * message in mItem, and the link, event, video, file, status and menu handlers read it later, so
 * they act on whichever message was bound last. A long press on the bubble opens a menu whose
 * actions call back into ChatActivity, the context type this view casts mContext to. Audio rows
 * build a playback queue for AudioPlayService, and startPlayAudioAnim and stopPlayAudioAnim swap
 * the bubble icon between an animation and a static picture.
 */
package com.synetix.joywok.yochat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.app.event.EventActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.dao.YoChatMessageDao;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMUrl;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.enums.JsonExtType;
import com.synetix.joywok.enums.MediaCallType;
import com.synetix.joywok.events.MUCAitEvent;
import com.synetix.joywok.events.OpenActivityEvent;
import com.synetix.joywok.global.ObjCache;
import com.synetix.joywok.helper.DateTimeHelper;
import com.synetix.joywok.http.HttpCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.service.AudioPlayService;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.PopupWindowUtil;
import com.synetix.joywok.util.TimeUtil;
import com.synetix.joywok.util.XUtil;
import com.synetix.joywok.view.MenuDialog;
import com.synetix.joywok.xmpp.exts.StatusExtension;
import com.synetix.joywok.xmpp.exts.jwjson.JsonExtension;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONObject;

/**
 * One instance serves one item type for its whole life, because the constructor inflates a layout
 * and attaches listeners by type and nothing changes them afterwards; only the bound message
 * varies.
 */
public class ChatItemView extends RelativeLayout {

	//const int
    public final static int CHAT_TODO  = 100 ;
	/**
	 * Odd codes from 1 to 17 select the left layout and even codes from 2 to 18 the right one;
	 * CHAT_STATUS matches no case in the constructor's switch, so no layout is inflated for it.
	 */
	public final static int CHAT_STATUS  = 0 ;
	public final static int CHAT_TEXT_LEFT  = 1 ;
	public final static int CHAT_TEXT_RIGHT  = 2 ;
	public final static int CHAT_IMAGE_LEFT  = 3 ;
	public final static int CHAT_IMAGE_RIGHT  = 4 ;
	public final static int CHAT_AUDIO_LEFT  = 5 ;
	public final static int CHAT_AUDIO_RIGHT  = 6 ;
	public final static int CHAT_FILE_LEFT  = 7 ;
	public final static int CHAT_FILE_RIGHT  = 8 ;
	public final static int CHAT_LOCATION_LEFT  = 9 ;
	public final static int CHAT_LOCATION_RIGHT  = 10 ;
    public final static int CHAT_VIDEO_LEFT  = 11 ;
    public final static int CHAT_VIDEO_RIGHT  = 12 ;
    public final static int CHAT_LINK_LEFT = 13;
    public final static int CHAT_LINK_RIGHT = 14;
    public final static int CHAT_VIDEO_FILE_LEFT = 15;
    public final static int CHAT_VIDEO_FILE_RIGHT = 16;
    public final static int CHAT_EVENTS_LEFT = 17;
    public final static int CHAT_EVENTS_RIGHT = 18;
    /**
     * Equals the highest item code plus one, so the codes 0 to 18 each fall below it.
     */
    public final static int CHAT_ITEM_TYPE_COUNT = 19;


	//UI
	protected TextView mTextViewTimeStamp ;

	/**
	 * Sized explicitly in setItem for picture, location, event, file and audio rows, so the bubble
	 * stretches to fit the content drawn over it.
	 */
	protected TextView mTextViewChat ;
	private TextView mTextViewUserName ;
	private ImageView mImageViewAvatar ;
	private ImageView mImageViewBubble;
	private ImageView mImageViewChat;
    private View mVideoLayout;
    private ImageView mVideoImageViewChat;
    private View mLinkLayout;
    private TextView mLinkTitle;
    private ImageView mLinkLogo;
    private TextView mLinkUrl;

	/**
	 * Shown only in multi-select mode; setItemCheckBox sets its checked state from the activity's
	 * selection.
	 */
	protected CheckBox mCheckBox1;
	private TextView mFileTextName;

    private TextView mTextViewAudioTime;
    private View mViewUnplay;

	/**
	 * Looked up by id and may be null for layouts without it; setStatus and the click listener
	 * check for null before use.
	 */
	private TextView mTextViewChatStatus;

    private View mEventsViewChat;
    private ImageView mImageViewEventTheme;
    private TextView mTextViewEventName;
    private TextView mTextViewDate;
    private TextView mTextViewAddress;
    private TextView textViewEventDateValue;
    private TextView textViewEventDateValue2;

	/**
	 * May be null for layouts without a failure icon, so each use in this class checks for null
	 * first.
	 */
	private ImageView mImageFail;

	//Data
	YoChatMessage mItem ;
	/**
	 * Set only by the constructor for left type codes; setItem reads it to colour detected text
	 * links white.
	 */
	boolean isLeft;
	/**
	 * Conversation JID from the last setItem call; the file and avatar listeners test it by
	 * substring to pick behaviour for pubsub and app conversations.
	 */
	String mBareJID;
	/**
	 * Guards the play animation so startPlayAudioAnim runs once per playback and stopPlayAudioAnim
	 * only restores the icon after a start; setItem clears it for each audio message.
	 */
	private boolean mAudioStarted;
    private String linkUrl;
    /** 消息状态 详情*/
    private boolean isShowReceiptDetail;

	/**
	 * Opens the receipt detail screen only when setStatus flagged the bound message as a group
	 * message with unread members; in every other case the tap does nothing.
	 */
	View.OnClickListener chatStatusClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isShowReceiptDetail) {
                EventBus.getDefault().post(new OpenActivityEvent.OpenReceiptDetailActivity(mItem));
            }
		}
	};
	/**
	 * Starts the event screen with the event id carried in the bound message.
	 */
	View.OnClickListener eventClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses mContext, which only the two-argument constructor sets.
			Intent intent = new Intent(mContext, EventActivity.class);
			intent.putExtra("JMEventID", mItem.tempMessage.eventsID);
			mContext.startActivity(intent);
		}
	};

	/**
	 * Rebuilds a JMLink from the bound message's logo, subject and URL so the web view can both
	 * load the page and offer it for sharing.
	 */
	View.OnClickListener linkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String logo = mItem.tempMessage.chatLinkLogo;
			String subject = mItem.tempMessage.chatLinkSubject;
			String url = mItem.tempMessage.chatLinkUrl;

			JMLink link = new JMLink();
			link.logo = logo;
			link.subject = subject;
			link.url = new JMUrl();
			link.url.url = url;

			Intent intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra(WebViewActivity.URL, link.url.url);
			intent.putExtra(JMLink.class.getSimpleName(),link);
			intent.putExtra(WebViewActivity.SHARE_URL,true);
			getContext().startActivity(intent);
		}
	};

    /**
     * The stored video path may be relative, so it is expanded to a full URL before the player
     * starts.
     */
    View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 播放动作
            String videoUrl = mItem.tempMessage.chatVideoFileUrl;
            videoUrl = JWDataHelper.shareDataHelper().getFullUrl(videoUrl);
            Intent intent = new Intent(getContext(), PlayVideoActivity.class);
            intent.putExtra("VideoUrl", videoUrl);
            getContext().startActivity(intent);
        }
    };
	/**
	 * Static, so every row shares one flag. The bubble's touch listener clears it on each
	 * ACTION_DOWN and showOperatorMenu2 sets it after opening the menu; MyURLSpan reads it so a
	 * long press that opened the menu does not also follow a link.
	 */
	private static boolean isLongClick = false;
    /**
     * Consumes the long press by returning true; status rows get no menu.
     */
    private View.OnLongClickListener operatorClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
            if (mItemType != CHAT_STATUS) {
				showOperatorMenu2();
            }
			return true;
		}
	};

	/**
	 * Reads the message from the bubble's tag rather than mItem; setItem tags location bubbles
	 * with their message for this.
	 */
	private OnClickListener locationClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			JMGeography geo = new JMGeography();
			YoChatMessage c = (YoChatMessage)v.getTag();
			geo.latitude = c.tempMessage.chatLocationLatitude;
			geo.longitude = c.tempMessage.chatLocationLongitude;
			geo.name = c.tempMessage.chatLocationName;

			Intent intent = new Intent(mContext, MapShowActivity.class);
			intent.putExtra("SharedLocation", geo);
			mContext.startActivity(intent);
		}
	};

	/**
	 * Used by both file and picture rows. getFileList fills files with the conversation's
	 * attachments and returns this message's index in that list, or -1, which is taken to mean the
	 * type cannot be previewed.
	 */
	private OnClickListener fileClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayList<JMAttachment> files = new ArrayList<>();
			int index = JWDBHelper.shareDBHelper().getFileList(mBareJID, files , mItem.geneId) ;
			// On -1 a toast joins the file extension and the "no preview" text, for example "psd"
			// followed by a space and that text.
			if (index == -1) {
				String fileExt = mItem.tempMessage.chatFileExt;
				String s = fileExt +" "+ getResources().getString(R.string.file_preview_do_not);
				Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(mContext, PhotoBrowserActivity.class) ;
				intent.putExtra("AttachmentList", files );
				intent.putExtra("ImagePosition", index );
				String s = getResources().getString(R.string.chat_photo_list_title);
				intent.putExtra("PhotoListTitle", s);
				// Conversations whose JID contains either pubsub or app domain suffix are flagged
				// so the browser opens in its pubsub mode.
				if (mBareJID.contains("@pubsub.app.joywok.com") || mBareJID.contains("@app.app.joywok.com")) {
					intent.putExtra("ComeFromPubsub",true);
				}
				mContext.startActivity(intent);
			}
		}
	};
	private OnClickListener audioClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ChatItemView.this.playAudioMessage2();
		}
	};
	/**
	 * Fixed by the constructor and compared throughout setItem, the menu and the audio methods to
	 * pick per-type behaviour.
	 */
	int mItemType;
	Context mContext;
	/**
	 * Number of group members, set from outside; setStatus needs at least 2 and derives unread
	 * counts from it, so it must be set before setItem binds an outgoing group message.
	 */
	public int groupNum;

	/**
	 * Toggles rather than sets, so each call flips the row's check mark.
	 */
	public void setSelected() {
		mCheckBox1.setChecked(!mCheckBox1.isChecked());
	}
	public boolean getSelected() {
		return mCheckBox1.isChecked();
	}

	/**
	 * In multi-select mode (not status rows) it shows the checkbox, disables each direct child,
	 * blocks focus for descendants and removes the long-press menu from the given view. Otherwise
	 * it hides the checkbox, restores descendant focus and attaches operatorClick. Returns
	 * operatorClick in the normal case and null in multi-select mode; setItem ignores the value.
	 */
	protected View.OnLongClickListener setItemCheckBox(View operatorListener) {
		View.OnLongClickListener listener = null;

		// Requires the hosting context to be a ChatActivity; any other context throws
		// ClassCastException here.
		ChatActivity chatAct = (ChatActivity)mContext;
		boolean showCheckBox = chatAct.getMultiSelectMode();

		if (showCheckBox && mItemType != CHAT_STATUS) {
			mCheckBox1.setVisibility(VISIBLE);
			mCheckBox1.setChecked(chatAct.isSelected(mItem));

			int count = getChildCount();
			for(int i = 0; i < count; i ++){
				View v = getChildAt(i);
				v.setEnabled(false);
			}

			setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			operatorListener.setOnLongClickListener(null);
		} else {
			mCheckBox1.setVisibility(GONE);
			setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			operatorListener.setOnLongClickListener(operatorClick);
			listener = operatorClick;
		}

		return listener;
	}

	/**
	 * Converts dp to pixels rounding to the nearest pixel: 10 dp at density 1.5 gives 15 + 0.5 =
	 * 15.5, truncated to 15; at density 3.0 it gives 30.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return  (int) (dpValue * scale + 0.5f);
	}

    /**
     * Rebinds this reused row: it resets every piece of per-message state (name, margins, failure
     * icon, unplayed dot, event panel, timestamp), fills the type-specific content, then attaches
     * avatar listeners and applies multi-select state last. Synchronized with the animation
     * methods so they do not see a half-bound message.
     */
    public synchronized void setItem(YoChatMessage message, boolean timeVisiblity,boolean userNameVisiblity, String bareJID,String authorUid) {
        // mItem is replaced before stopPlayAudioAnim runs, so the stop check looks at the newly
        // bound message's type.
        mItem = message;

        //clear data
        stopPlayAudioAnim();

        //do set
        final JWDataHelper dh = JWDataHelper.shareDataHelper() ;

        String name = "";
        String avatarLink = "";
        mBareJID = bareJID;

        // Clears the previous message's picture so a reused row does not show it while the new
        // image is being set.
        if (mImageViewChat != null) {
            mImageViewChat.setImageResource(0);
        }

        boolean outMessage = message.isOutgoing;

        // The sender name shows only for incoming messages when the caller asks for it, and the
        // text view then moves 15 dp down to sit below the name.
        if (!outMessage && userNameVisiblity) {
            mTextViewUserName.setVisibility(VISIBLE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextViewChat.getLayoutParams();
            params.setMargins(dip2px(10), dip2px(15), 0, 0);
        } else {
            mTextViewUserName.setVisibility(GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTextViewChat.getLayoutParams();
            params.setMargins(dip2px(5), 0, 0, 0);
        }

        // Hidden for every type here; only the event branch below shows it again.
        mEventsViewChat.setVisibility(View.GONE);

        // Looked up by id and may be null for layouts without the unplayed dot.
        if (mViewUnplay != null)
        {
            mViewUnplay.setVisibility(View.GONE);
        }

        if (outMessage) {
            // Either failed state shows the failure icon. The long-press menu offers resend exactly
            // when this icon is visible.
            if (message.state == YoChatMessage.MESSAGE_STATE_FAILED || message.state == YoChatMessage.MESSAGE_STATE_SEND_OBJ_FAILED) {
                if (mImageFail != null) {
                    mImageFail.setVisibility(View.VISIBLE);
                }
            } else {
                if (mImageFail != null) {
                    mImageFail.setVisibility(View.GONE);
                }
            }

            // Outgoing rows always show the signed-in user's name and large avatar, and also get a
            // read-receipt line from setStatus.
            JMUser user = JWDataHelper.shareDataHelper().getUser();
            name = user.name;
            avatarLink = user.avatar.avatar_l;

            setStatus(message);
        } else {
            // For group chats the sender comes from the message's fromJID; the contact lookup may
            // return null, in which case name and avatar stay empty strings.
            if (JWChatTool.isGroupChatJID(bareJID)) {  //群消息
                String fromJID = message.fromJID;
                String uid = JWChatTool.getIdFromJID(fromJID);
                GlobalContact user = GlobalContactDao.getInstance().queryOrReqUserById(getContext(), uid);
                if (user != null) {
                    name = user.name;
                    avatarLink = user.avatar.avatar_l;
                }
            } else {
                // In one-to-one chats the name and avatar travel inside the message itself.
                name = message.tempMessage.chatName;
                avatarLink = message.tempMessage.chatAvatar;
            }
        }

        if (timeVisiblity) {
            mTextViewTimeStamp.setVisibility(View.VISIBLE);

            mTextViewTimeStamp.setText(JWChatTool.formatDateTime(message.timestamp));
        } else {
            mTextViewTimeStamp.setVisibility(View.GONE);
        }

        //设置消息图片
        String fileLink = message.tempMessage.chatFileLink;
        if (fileLink == null) {
            fileLink = "";
        }

        if (mItemType == CHAT_IMAGE_LEFT || mItemType == CHAT_IMAGE_RIGHT) {
            // getDisplaySize scales the source picture into the screen's bounds; the same size is
            // applied to the bubble text view and passed to the loader.
            Point displaySize = getDisplaySize(message.tempMessage.chatImageWidth, message.tempMessage.chatImageHeight);
            mTextViewChat.setWidth(displaySize.x);
            mTextViewChat.setHeight(displaySize.y);

            int img = R.drawable.default_img;
            if (mItemType == CHAT_IMAGE_LEFT)
                img = R.drawable.default_img_right;

            if (fileLink.indexOf("file://") == 0) {
                fileLink = fileLink.substring("file://".length());
                dh.setLocalImageToView(2, fileLink, mImageViewChat, displaySize);
            } else {
                dh.setImageToView(2, fileLink, mImageViewChat, img, displaySize);
            }
        } else if (mItemType == CHAT_FILE_LEFT || mItemType == CHAT_FILE_RIGHT) {
            mImageViewBubble.setTag(fileLink);
            mFileTextName.setText(message.tempMessage.chatFileName);

            String fileExt = message.tempMessage.chatFileExt;
            boolean isDoc = message.tempMessage.chatFileDoc;
            setFileIcon(isDoc,(mItemType == CHAT_FILE_LEFT),fileExt);

        } else if (mItemType == CHAT_EVENTS_LEFT || mItemType == CHAT_EVENTS_RIGHT) {
            // Event cards use a fixed 260 by 230 dp bubble regardless of content.
            mEventsViewChat.setVisibility(View.VISIBLE);
            Point displaySize = new Point(XUtil.dip2px(mContext, 260), XUtil.dip2px(mContext, 230));
            mTextViewChat.setWidth(displaySize.x);
            mTextViewChat.setHeight(displaySize.y);
            setEventData(message);
        } else if (mItemType == CHAT_LOCATION_LEFT || mItemType == CHAT_LOCATION_RIGHT) {
            // The tag is what locationClick reads to build the map location.
            mImageViewBubble.setTag(message);
            Point displaySize = getDisplaySize(message.tempMessage.chatImageWidth, message.tempMessage.chatImageHeight);

            // The bubble is resized only when the message carries a positive map image width;
            // otherwise the layout keeps its current size.
            if (message.tempMessage.chatImageWidth > 0) {
                mTextViewChat.setWidth(displaySize.x);
                mTextViewChat.setHeight(displaySize.y);
            }

            if (fileLink != null && fileLink.indexOf("file://") == 0) { //this is used by local image.
                fileLink = fileLink.substring("file://".length());

                dh.setLocalImageToView(4,
                        fileLink, mImageViewChat, displaySize);

            } else {
                dh.setImageToView(4,
                        fileLink, mImageViewChat, 0, displaySize);
            }

            mFileTextName.setText(message.tempMessage.chatLocationName);
        } else if (mItemType == CHAT_AUDIO_LEFT || mItemType == CHAT_AUDIO_RIGHT) {
			// The unplayed dot appears for incoming audio with readState 0 or 1, the same states
			// for which playAudioMessage2 queues the following unplayed messages.
			if (mItemType == CHAT_AUDIO_LEFT) {
				if (mItem.readState == 0
						|| mItem.readState == 1) {
					mViewUnplay.setVisibility(View.VISIBLE);
				}
				mImageViewChat.setImageResource(R.drawable.volume_disable);
			} else {
				mImageViewChat.setImageResource(R.drawable.volume_right_disable);
			}

            int duration = message.tempMessage.chatAudioLength;
            // Width grows with duration through getWidthOfAudioBar, and the label shows seconds
            // followed by a double quote, for example 12".
            mTextViewChat.setWidth(getWidthOfAudioBar(duration));
            mTextViewAudioTime.setText(String.format("%d\"", duration));

            mAudioFileID = message.tempMessage.chatAudioID;

            mAudioStarted = false;
            // Saved for getMyAudioUriPath, which resolves it when the bubble is tapped.
            mAudioPath = message.tempMessage.chatFileLink;
        } else if (mItemType == CHAT_VIDEO_FILE_LEFT || mItemType == CHAT_VIDEO_FILE_RIGHT) {
            // 视频缩略图
            Point displaySize = getDisplaySize(message.tempMessage.chatImageWidth, message.tempMessage.chatImageHeight);

            mTextViewChat.setWidth(displaySize.x);
            mTextViewChat.setHeight(displaySize.y);
            int img = R.drawable.default_img;
            if (mItemType == CHAT_VIDEO_FILE_LEFT) {
                img = R.drawable.default_img_right;
            }

            if (fileLink.indexOf("file://") == 0) {
                fileLink = fileLink.substring("file://".length());
                dh.setLocalImageToView(4, fileLink, mVideoImageViewChat, displaySize);
            } else {
                dh.setImageToView(4, fileLink, mVideoImageViewChat, img, displaySize);
            }
        } else if (mItemType == CHAT_VIDEO_LEFT || mItemType == CHAT_VIDEO_RIGHT) {
			// Call records pick a video or voice icon from mediaCallType; left rows put it before
			// the text and right rows after it.
			boolean isVideo = false;
			if (message.tempMessage.mediaCallType == MediaCallType.videochat) {
				isVideo = true;
			}
            if (mItemType == CHAT_VIDEO_LEFT) {
				if (isVideo) {
					mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_video_left, 0, 0, 0);
				} else {
					mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_voice_left, 0, 0, 0);
				}
			} else {
				if (isVideo) {
					mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chat_video_right, 0);
				} else {
					mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chat_voice_right, 0);
				}
			}
			mTextViewChat.setText(message.msgBody);
        } else if (mItemType == CHAT_LINK_LEFT || mItemType == CHAT_LINK_RIGHT) {
            // 链接
            String title = message.tempMessage.chatLinkSubject;
            String logo = message.tempMessage.chatLinkLogo;
            String url = message.tempMessage.chatLinkUrl;
            if (url != null) {
				linkUrl = url;
				url = url.replace("http://", "");
			}
            if (title != null) {
                mLinkTitle.setText(title);
            }
            if (url != null) {
                mLinkUrl.setText(url);
            }

            // The logo loads only when present; otherwise the view keeps whatever image it held.
            if (logo != null) {
                dh.setImageToView(2, logo, mLinkLogo, R.drawable.default_link_icon, dh.getLayoutSize(mLinkLogo));
            }
        } else {
            // Plain text and any type not handled above end here and show the message body.
            mTextViewChat.setText(message.msgBody);
            if (isLeft) {
            	//修改超链接文字颜色
            	mTextViewChat.setLinkTextColor(0xFFFFFFFF);
            }
            // getUrls returns whatever URLSpans the TextView attached to the body; each is
            // replaced below with a MyURLSpan over the same characters.
            URLSpan[] urls = mTextViewChat.getUrls();
            if (urls.length > 0) {
                //正则识别出来的url，有的跟页面上显示的字段不符合，它会多出http://前缀，所以需要去掉
                SpannableString spannableString = new SpannableString(message.msgBody);

                for (URLSpan url : urls) {
                    int length = url.getURL().length();
                    int start = mTextViewChat.getText().toString().indexOf(url.getURL());
                    if (start == -1) {
                        start = mTextViewChat.getText().toString().indexOf(url.getURL().substring("http://".length()));
                        length = url.getURL().substring("http://".length()).length();
                    }
                    int end = start + length;
                    spannableString.setSpan(new MyURLSpan(url.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // LinkLinkMovementMethod is needed for the ClickableSpan to receive taps.
                    mTextViewChat.setMovementMethod(LinkMovementMethod.getInstance());
                    mTextViewChat.setText(spannableString);
                }
            }
        }

        //设置用户头像图片

        dh.setImageToView(2, avatarLink
                , mImageViewAvatar, R.drawable.default_avatar, dh.getLayoutSize(mImageViewAvatar));

        // Opens the author's home page except in pubsub conversations, where the avatar tap does
        // nothing.
        mImageViewAvatar.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!mBareJID.contains("@pubsub.app.joywok.com")) {
                        XUtil.startHomePage(mContext,authorUid);
                    }
                }
            });

        mImageViewAvatar.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// In a conference-domain chat, long-pressing an incoming message's avatar posts a
				// mention event for its author; the long press is consumed in every case.
				if (mBareJID.contains("@conference.joywok.com") && !message.isOutgoing) {
					// 长按群聊头像@
					GlobalContact user = GlobalContactDao.getInstance().queryOrReqUserById(getContext(), authorUid);
					EventBus.getDefault().post(new MUCAitEvent(user));
				}
				return true;
			}
		});
        mTextViewUserName.setText(name);
        // Runs last so multi-select mode overrides the bubble's long-press listener after the
        // content is set.
        setItemCheckBox(mImageViewBubble);
    }

    /**
     * Fills the event card: theme image, name, a relative description of the event's time span
     * from DateTimeHelper, a formatted date range and the address.
     */
    private void setEventData(YoChatMessage message) {
		final JWDataHelper dh = JWDataHelper.shareDataHelper();

        ImageManager.setImageToView(dh.getFullUrl(message.tempMessage.eventsLogo), mImageViewEventTheme, R.drawable.default_gray_back);
        mTextViewEventName.setText(message.tempMessage.eventsName);

        // 事件列表，日期统一使用接口返回的时间戳来处理,统一使用YYYY/MM/DD的格式显示。
        long startTime = message.tempMessage.events_start_at*1000L;
		// Event times arrive in seconds.
		long endTime = message.tempMessage.events_end_at*1000L;

		// Seconds were converted to milliseconds above, as TimeUtil and DateTimeHelper receive
		// millisecond values.
		String start_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", startTime);
		String start_stime = TimeUtil.fromatMillisecond("HH:mm",startTime);
		String end_date = TimeUtil.fromatMillisecond("yyyy/MM/dd", endTime);
		String end_time = TimeUtil.fromatMillisecond("HH:mm",endTime);
		String str;
		// A same-day event prints "yyyy/MM/dd HH:mm~HH:mm"; otherwise the end date is repeated, as
		// in "yyyy/MM/dd HH:mm~yyyy/MM/dd HH:mm".
		if (start_date.equals(end_date)) {
			str = start_date +" "+ start_stime +"~"+ end_time;
		} else {
			str = start_date +" "+ start_stime +"~"+ end_date +" "+ end_time;
		}
		String des= DateTimeHelper.getTimeDescription(mContext,System.currentTimeMillis(),startTime,endTime);
		textViewEventDateValue.setText(des);
		textViewEventDateValue2.setText(str);

        mTextViewAddress.setText(message.tempMessage.eventsAddress);
    }

    /**
     * 群聊回执状态
     */
    private void setStatus(YoChatMessage message) {
        isShowReceiptDetail = false;
        if (mTextViewChatStatus != null) {
			// For group chats the line starts hidden. With groupNum below 2 only an error is
			// logged. A readReceipt from 0 to groupNum - 2 shows the unread count groupNum -
			// readReceipt - 1 and enables the detail click: with 5 members and 1 reader, 5 - 1 - 1
			// = 3. A readReceipt of -2 or at least groupNum - 1 shows "all read"; other negative
			// values leave it hidden.
			if (message.bareJID.contains("@conference.joywok.com")) {
				mTextViewChatStatus.setVisibility(View.GONE);
				int unreadCount;
				if (groupNum < 2) {
					Lg.e("Group chat number error:"+ groupNum);
				} else if (message.readReceipt >= 0 && message.readReceipt < groupNum - 1) {
					isShowReceiptDetail = true;

					mTextViewChatStatus.setVisibility(View.VISIBLE);
					mTextViewChatStatus.setTextColor(getResources().getColor(R.color.text_color_09));
					String s = mContext.getString(R.string.chat_group_unread);
					unreadCount = groupNum - message.readReceipt - 1;
					s = String.format(s, unreadCount);

					mTextViewChatStatus.setText(s);
					mTextViewChatStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.small_receipt_blue_icon, 0, 0, 0);
				} else if (message.readReceipt == -2
						|| message.readReceipt >= groupNum - 1) {
					mTextViewChatStatus.setVisibility(View.VISIBLE);
					mTextViewChatStatus.setTextColor(getResources().getColor(R.color.text_color_05));
					mTextViewChatStatus.setText(R.string.chat_group_have_read);
					mTextViewChatStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.small_receipt_gray_icon, 0, 0, 0);
				}
			} else if (message.bareJID.contains("@joywok.com")) {
				mTextViewChatStatus.setVisibility(View.GONE);
				if (message.readReceipt == 1) {
					//私聊已读
					mTextViewChatStatus.setVisibility(View.VISIBLE);
					mTextViewChatStatus.setTextColor(getResources().getColor(R.color.text_color_05));
					mTextViewChatStatus.setText(R.string.chat_have_read);
				}
            }
        }
    }

    private void firstDialog() {

        if (Preferences.getBoolean(Preferences.KEY.FIRST_SEND_GROUP_RECEIPT, true)) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PopupWindowUtil.showFistSendGroupReceiptTip(mContext, mTextViewChatStatus, handler);
                }
            }, 1000);//代表1000ms
            Preferences.saveBoolean(Preferences.KEY.FIRST_SEND_GROUP_RECEIPT, false);
        }
    }

    /**
     * Doc files pick an office-style icon and other files an archive or text icon, matching the
     * extension case-insensitively; unknown extensions fall back to the generic icon. mIsLeft only
     * chooses the left or right variant of the same icon.
     */
    private void setFileIcon(boolean isDoc, boolean mIsLeft, String fileExt) {
        int fileIcon;
        if (isDoc) {
            if (fileExt.equalsIgnoreCase("pdf")) {
                fileIcon = mIsLeft ? R.drawable.doc_pdf_l : R.drawable.doc_pdf_r;
            } else if (fileExt.equalsIgnoreCase("doc") || fileExt.equalsIgnoreCase("docx")) {
                fileIcon = mIsLeft ? R.drawable.doc_word_l : R.drawable.doc_word_r;
            } else if (fileExt.equalsIgnoreCase("ppt") || fileExt.equalsIgnoreCase("pptx")) {
                fileIcon = mIsLeft ? R.drawable.doc_ppt_l : R.drawable.doc_ppt_r;
            } else if (fileExt.equalsIgnoreCase("xls") || fileExt.equalsIgnoreCase("xlsx")) {
                fileIcon = mIsLeft ? R.drawable.doc_excel_l : R.drawable.doc_excel_r;
            } else if (fileExt.equalsIgnoreCase("one")) {
                fileIcon = mIsLeft ? R.drawable.doc_note_l :  R.drawable.doc_note_r;
            } else {
                fileIcon = mIsLeft ? R.drawable.file_not_know_icon_l : R.drawable.file_not_know_icon_r;
            }
        } else {
            if (fileExt != null) {
                if (fileExt.equalsIgnoreCase("txt")) {
                    fileIcon = mIsLeft ? R.drawable.doc_txt_l : R.drawable.doc_txt_r;
                } else if (fileExt.equalsIgnoreCase("rar")) {
                    fileIcon = mIsLeft ? R.drawable.doc_rar_l : R.drawable.doc_rar_r;
                } else if (fileExt.equalsIgnoreCase("psd")) {
                    fileIcon = mIsLeft ? R.drawable.doc_psd_l : R.drawable.doc_psd_r;
                } else if (fileExt.equalsIgnoreCase("zip")) {
                    fileIcon = mIsLeft ? R.drawable.doc_zip_l : R.drawable.doc_zip_r;
                } else {
                    fileIcon = mIsLeft ? R.drawable.file_not_know_icon_l : R.drawable.file_not_know_icon_r;
                }
            } else {
                fileIcon = mIsLeft ? R.drawable.file_not_know_icon_l : R.drawable.file_not_know_icon_r;
            }
        }
        mImageViewChat.setImageResource(fileIcon);
    }

	/**
	 * Caps the longer side at half the screen width, scaling the other side in proportion with
	 * integer division, then raises each side to at least 40 dp. With a 1080 px wide screen at
	 * density 3 the limits are 540 and 120: 2000x1000 becomes 540x270, while 100x50 is not capped
	 * and becomes 120x120, so small images lose their aspect ratio. Equal sides take the height
	 * branch; 0x0 gives 120x120.
	 */
	private Point getDisplaySize(int width, int height) {
		DisplayMetrics dm = getResources().getDisplayMetrics();

		int minSize = (int)(dm.density * 40);
		int maxSize = dm.widthPixels / 2;

		if (width > height) {
			if (width > maxSize) {
				height = maxSize * height / width;
				width = maxSize;
			}
		} else {
			if (height > maxSize) {
				width = maxSize * width / height;
				height = maxSize;
			}
		}

		if (width < minSize) width = minSize;
		if (height < minSize) height = minSize;
		return new Point(width, height);
	}

	//cons
	public ChatItemView(Context context) {
		super(context);
	}
	/**
	 * Inflates the side's layout into this view, looks up every child once, and attaches the
	 * type's click listener to the bubble, so the item type must be final for this instance.
	 */
	public ChatItemView(Context context, int itemType) {
		super(context);

		mContext = context;
		mItemType = itemType;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch(itemType){
		case CHAT_TEXT_LEFT :
		case CHAT_IMAGE_LEFT :
		case CHAT_AUDIO_LEFT :
		case CHAT_FILE_LEFT :
		case CHAT_LOCATION_LEFT :
        case CHAT_VIDEO_LEFT :
		case CHAT_VIDEO_FILE_LEFT:
        case CHAT_LINK_LEFT:
        case CHAT_EVENTS_LEFT:
        {
			inflater.inflate(R.layout.chat_item_left, this, true);
			isLeft = true;
			break;
        }
		case CHAT_TEXT_RIGHT :
		case CHAT_IMAGE_RIGHT :
		case CHAT_AUDIO_RIGHT :
		case CHAT_FILE_RIGHT :
		case CHAT_LOCATION_RIGHT :
        case CHAT_VIDEO_RIGHT :
		case CHAT_VIDEO_FILE_RIGHT:
        case CHAT_LINK_RIGHT:
        case CHAT_EVENTS_RIGHT:
        {
			inflater.inflate(R.layout.chat_item_right, this, true);
			break;
        }
		}

		mTextViewTimeStamp = (TextView) findViewById(R.id.textViewTimeStamp);
		mTextViewChat = (TextView) findViewById(R.id.textViewChat);
		mTextViewUserName = (TextView) findViewById(R.id.textViewUserName);
		mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		mImageViewBubble = (ImageView) findViewById(R.id.imageViewBubble);

		// Clears the shared long-click flag at the start of each touch and forwards every event to
		// the text view and video layout so their links and press states react while the bubble
		// covers them. Returning false lets the bubble's own click and long-press listeners still
		// run.
		mImageViewBubble.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					isLongClick = false;
				}
				mTextViewChat.dispatchTouchEvent(event);
                mVideoLayout.dispatchTouchEvent(event);
				return false;
			}
		});
		mImageViewChat = (ImageView) findViewById(R.id.imageViewChat);
        mVideoLayout = findViewById(R.id.videoViewChat);
        mVideoImageViewChat = (ImageView) findViewById(R.id.videoimageViewChat);

        mLinkLayout = findViewById(R.id.linkViewChat);
        mLinkTitle = (TextView) findViewById(R.id.tv_link_title);
        mLinkLogo = (ImageView) findViewById(R.id.iv_link_logo);
        mLinkUrl = (TextView) findViewById(R.id.tv_link_url);

		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox1);

        mTextViewAudioTime = (TextView) findViewById(R.id.textViewAudioTime);
        mViewUnplay = findViewById(R.id.v_unplay_audio);

		mTextViewChatStatus = (TextView) findViewById(R.id.textViewChatStatus);
		if (mTextViewChatStatus != null) {
			mTextViewChatStatus.setOnClickListener(chatStatusClickListener);
		}

		mEventsViewChat = findViewById(R.id.eventsViewChat);
        // The event card's children are looked up inside the events panel rather than the whole
        // row.
        mImageViewEventTheme = (ImageView) mEventsViewChat.findViewById(R.id.imageView_theme);
        mTextViewEventName = (TextView) mEventsViewChat.findViewById(R.id.textView_name);
        mTextViewDate = (TextView) mEventsViewChat.findViewById(R.id.textView_date);
        mTextViewAddress = (TextView) mEventsViewChat.findViewById(R.id.textView_address);
		textViewEventDateValue = (TextView) mEventsViewChat.findViewById(R.id.textView_event_date_value);
		textViewEventDateValue2 = (TextView) mEventsViewChat.findViewById(R.id.textView_event_date_value2);

		// Visible by default; the final else below hides it for types that draw no image.
		mImageViewChat.setVisibility(View.VISIBLE);
		mTextViewChat.setText("");

		mImageFail = (ImageView) findViewById(R.id.imageViewFail);//初始化

		// Passing 0 to addRule removes the alignment rule so the margin can place the 60 px icon
		// inside the bubble, on the left for left rows and on the right for right rows.
		if (itemType == CHAT_AUDIO_LEFT || itemType == CHAT_AUDIO_RIGHT) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageViewChat.getLayoutParams();
			if (itemType == CHAT_AUDIO_LEFT) {
                params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                params.leftMargin = 60;//当前位置向左边缩60步
			} else {
                params.addRule(RelativeLayout.ALIGN_LEFT, 0);
                params.rightMargin = 60;//右边缩60步
			}
            params.width = 60;
            params.height = 60;
			mImageViewChat.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            mTextViewAudioTime.setVisibility(View.VISIBLE);
			mTextViewChat.setText("");
            // Audio rows play on tap and show the duration label.
            mImageViewBubble.setOnClickListener(audioClick);
		} else if (mItemType == CHAT_FILE_LEFT || mItemType == CHAT_FILE_RIGHT) {
			// File rows use a fixed 150 by 100 dp bubble, with the icon padded inside it and the
			// file name shown below.
			DisplayMetrics dm = getResources().getDisplayMetrics();

			mTextViewChat.setWidth((int)(dm.density * 150));
			mTextViewChat.setHeight((int)(dm.density * 100));
			mImageViewChat.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageViewChat.setPadding((int)(dm.density * 40), (int)(dm.density * 10), (int)(dm.density * 40), (int)(dm.density * 30));
			mFileTextName = (TextView)findViewById(R.id.textViewFileName);
			mFileTextName.setVisibility(View.VISIBLE);

			mImageViewBubble.setOnClickListener(fileClick);
		} else if (mItemType == CHAT_LOCATION_LEFT || mItemType == CHAT_LOCATION_RIGHT) {
			//for location style
			mFileTextName = (TextView)findViewById(R.id.textViewFileName);
			// Location names sit on a half-transparent black strip in white text over the map
			// image.
			mFileTextName.setBackgroundColor(0x80000000);
			mFileTextName.setTextColor(0xFFFFFFFF);
			mFileTextName.setVisibility(View.VISIBLE);

			mImageViewBubble.setOnClickListener(locationClick);
		}  else if (mItemType == CHAT_IMAGE_LEFT || mItemType == CHAT_IMAGE_RIGHT) {
			// Pictures use the same attachment browser as files.
			mImageViewBubble.setOnClickListener(fileClick);
        } else if (mItemType == CHAT_VIDEO_LEFT || mItemType == CHAT_VIDEO_RIGHT) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Adds 10 dp between the call icon and the call text.
			mTextViewChat.setCompoundDrawablePadding((int) (dm.density * 10));
        } else if (mItemType == CHAT_VIDEO_FILE_LEFT || mItemType == CHAT_VIDEO_FILE_RIGHT) {
            mVideoLayout.setVisibility(VISIBLE);
            mVideoLayout.setOnClickListener(videoClickListener);
        } else if (mItemType == CHAT_LINK_LEFT || mItemType == CHAT_LINK_RIGHT) {
            //链接
            JWDataHelper dh = JWDataHelper.shareDataHelper();
            // Link rows use a fixed 230 by 120 dp bubble holding the title, logo and URL.
            mTextViewChat.setWidth(dh.dip2px(230f));
            mTextViewChat.setHeight(dh.dip2px(120f));
            mLinkLayout.setVisibility(VISIBLE);
            mImageViewBubble.setOnClickListener(linkClickListener);
            if (mItemType == CHAT_LINK_LEFT) {
                int white = 0xFFFFFFFF;
                mLinkTitle.setTextColor(white);
                mLinkUrl.setTextColor(white);
            }
        } else if (mItemType == CHAT_EVENTS_LEFT || mItemType == CHAT_EVENTS_RIGHT) {
            mImageViewBubble.setOnClickListener(eventClickListener);
        } else {
            // Text rows and any other type not listed above draw no image.
            mImageViewChat.setVisibility(View.GONE);//隐藏无用的对象
        }
    }


    /**
     * Builds the long-press menu in a fixed order: withdraw, resend, copy, forward, then delete
     * and multi-select, which always appear. Each action captures mItem when run, and isLongClick
     * is set once the menu is shown.
     */
    private void showOperatorMenu2() {
    	final ChatActivity chatAct = (ChatActivity)mContext;
		MenuDialog dialog = new MenuDialog(mContext);
		dialog.setTitle(chatAct.getTitle());

		if (canWithdraw()) {
            String name = getResources().getString(R.string.chat_withdraw_item);
            Runnable clickAction = new Runnable() {
                @Override
                public void run() {
                    chatAct.doClickWithdrawMessage(mItem);
                }
            };
			dialog.addItem(new MenuDialog.MenuItem(name, clickAction));
		}
		// Resend is offered based on the failure icon's current visibility, so it follows the
		// state setItem last rendered.
		if (mImageFail != null && mImageFail.getVisibility() == View.VISIBLE) {
            String name = getResources().getString(R.string.chat_resend);
            Runnable clickAction = new Runnable() {
                @Override
                public void run()  {
					chatAct.resendMessage(mItem);
				}
            };
			dialog.addItem(new MenuDialog.MenuItem(name, clickAction));
		}

		// Copy is offered only for text rows and copies the shown text, including any spans.
		if (mItemType == CHAT_TEXT_LEFT || mItemType == CHAT_TEXT_RIGHT) {
            String name = getResources().getString(R.string.chat_copy);
            Runnable clickAction = new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("From Joywok", mTextViewChat.getText());
                    clipboard.setPrimaryClip(clip);
                }
            };
			dialog.addItem(new MenuDialog.MenuItem(name, clickAction));
		}

		// Forward is left out for audio and call rows and for messages in the send-object-failed
		// state.
		if (mItemType != ChatItemView.CHAT_AUDIO_LEFT
			&& mItemType != ChatItemView.CHAT_VIDEO_LEFT
			&& mItemType != ChatItemView.CHAT_VIDEO_RIGHT
			&& mItemType != ChatItemView.CHAT_AUDIO_RIGHT
			&& mItemType != ChatItemView.CHAT_ITEM_TYPE_COUNT
			&& mItem.state != YoChatMessage.MESSAGE_STATE_SEND_OBJ_FAILED) {
			String name = getResources().getString(R.string.chat_forward_item);
            Runnable clickAction = new Runnable() {
                @Override
                public void run() {
                    // Text, link, event and location messages are forwarded as messages; other
                    // types are forwarded as the attachment stored for this message, and nothing
                    // happens when none is found.
                    Integer chatType = mItem.tempMessage.chatType;
                    if (chatType == ChatItemView.CHAT_TEXT_LEFT || chatType == ChatItemView.CHAT_TEXT_RIGHT
                            || chatType == ChatItemView.CHAT_LINK_LEFT || chatType == ChatItemView.CHAT_LINK_RIGHT
                            || chatType == ChatItemView.CHAT_EVENTS_LEFT || chatType == ChatItemView.CHAT_EVENTS_RIGHT
                            || chatType == ChatItemView.CHAT_LOCATION_LEFT || chatType == ChatItemView.CHAT_LOCATION_RIGHT) {
                        chatAct.forward(mItem);
                    }
                    else
                    {
                        JMAttachment file = JWDBHelper.shareDBHelper().getFileFromYoChatMessage(mItem) ;
                        if (file != null) {
                            chatAct.forward(file);
                        }
                    }
                }
            };
			dialog.addItem(new MenuDialog.MenuItem(name, clickAction));
		}
		String name = getResources().getString(R.string.chat_delete_item);
        Runnable clickAction = new Runnable() {
            @Override
            public void run()
            {
                // Deletion goes through the database helper; the menu itself does not refresh the
                // list.
                JWDBHelper.shareDBHelper().deleteMessage(mItem);
            }
        };
		dialog.addItem(new MenuDialog.MenuItem(name, clickAction));

		name = getResources().getString(R.string.chat_more);
        clickAction = new Runnable() {
            @Override
            public void run() {
                // Switches the activity into multi-select mode with this message as its first
                // selection.
                chatAct.setMultiSelectMode(true, mItem);
            }
        };
		dialog.addItem(new MenuDialog.MenuItem(name, clickAction));

        dialog.show();
		isLongClick = true;
    }

	/**
	 * Withdraw is offered only for outgoing messages younger than 120000 ms (two minutes), with
	 * a successful state and type text, file, audio, location or link, and only when the packet
	 * is not a status message.
	 */
	private boolean canWithdraw() {
    	// 判断发出消息是否超过两分钟
		boolean canWithdraw = (mItem.isOutgoing
				&& System.currentTimeMillis() - mItem.timestamp < 120000L
				&& mItem.state == YoChatMessage.MESSAGE_STATE_SUCCESS
				&& (mItem.type == YoChatMessage.MESSAGE_TYPE_TEXT || mItem.type == YoChatMessage.MESSAGE_TYPE_FILE || mItem.type == YoChatMessage.MESSAGE_TYPE_AUDIO || mItem.type == YoChatMessage.MESSAGE_TYPE_LOCATION || mItem.type == YoChatMessage.MESSAGE_TYPE_LINK)
				&& !isStatusMessage());

		return canWithdraw;
	}

	/**
	 * Parses the stored XML packet and treats it as a status message when it carries the status
	 * extension, or a JSON extension whose type is status. An empty packet or a parse failure
	 * gives false.
	 */
	private boolean isStatusMessage() {
		boolean result = false;

		String packet = mItem.msgPacket;
		if (!TextUtils.isEmpty(packet)) {
			try {
				Message message = (Message)PacketParserUtils.parseStanza(packet);
				if (message != null) {
					StatusExtension sExtension = (StatusExtension)message.getExtension("http://joywok.synetix.com/status");
					if (sExtension != null) {
						result = true;
					} else {
						JsonExtension jExtension = (JsonExtension)message.getExtension("urn:xmpp:json:0");
						if (jExtension != null && jExtension.getJwType() == JsonExtType.status) {
							result = true;
						} else {
							result = false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

    /**
     * Outgoing messages and incoming ones with readState 2 play alone; incoming ones with
     * readState 0 or 1 queue this and later unplayed audio from the conversation. Any other
     * readState, or an empty queue, starts nothing.
     */
    private void playAudioMessage2() {
		ArrayList<AudioPlayService.AudioInfo> datas = null;
		if (mItem.isOutgoing) {
			datas = new ArrayList<AudioPlayService.AudioInfo>();
			AudioPlayService.AudioInfo info = getThisAudioInfo();
			if (info != null) {
				datas.add(info);
			}
		} else {
			if (mItem.readState == 2) {
				datas = new ArrayList<AudioPlayService.AudioInfo>();
				AudioPlayService.AudioInfo info = getThisAudioInfo();
				if (info != null) {
					datas.add(info);
				}
			} else if (mItem.readState == 0 || mItem.readState == 1) {
				datas = getUnplayedAudiosAfterThis();
			}
		}

		if (datas != null && datas.size() > 0) {
			AudioPlayService.startPlay(mContext, datas);
		}
	}

	/**
	 * Returns null when no playable path can be resolved; the id and key let the player identify
	 * the message it is playing.
	 */
	private AudioPlayService.AudioInfo getThisAudioInfo() {
    	AudioPlayService.AudioInfo info = null;

		String uriPath = getMyAudioUriPath();
		if (!TextUtils.isEmpty(uriPath)) {
			info = new AudioPlayService.AudioInfo();
			info.id = mItem.geneId;
			info.key = mItem.stanzaId;
			info.uri = uriPath;
		}

		return info;
	}

	/**
	 * For incoming messages it asks the DAO for unplayed incoming audio of this conversation by
	 * this message's timestamp, parses each stored packet and keeps those that yield a playable
	 * aac URL. A packet that fails to parse is skipped without stopping the loop.
	 */
	private ArrayList<AudioPlayService.AudioInfo> getUnplayedAudiosAfterThis() {
		ArrayList<AudioPlayService.AudioInfo> datas = new ArrayList<AudioPlayService.AudioInfo>();

		if (mItem.isOutgoing) {
			String uriPath = getMyAudioUriPath();
			if (TextUtils.isEmpty(uriPath)) {
				datas = null;
			} else {
				AudioPlayService.AudioInfo info = new AudioPlayService.AudioInfo();
				info.id = mItem.geneId;
				info.uri = uriPath;
				info.key = mItem.stanzaId;
			}
		} else {
			List<YoChatMessage> msgs = YoChatMessageDao.getInstance().queryUnplayedIncomingAudioMessage(mItem.bareJID, mItem.timestamp);
			if (msgs != null && msgs.size() > 0) {

				for (YoChatMessage msg : msgs) {
					try {
						Message message = (Message)PacketParserUtils.parseStanza(msg.msgPacket);
						if (message != null) {
							AudioPlayService.AudioInfo audioInfo = getAudioInfoFromMessage(msg.geneId, message);
							if (audioInfo != null) {
								datas.add(audioInfo);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return datas;
	}

	/** 仅当消息为带aac地址的音频文件时返回播放信息, 否则返回null; */
	private AudioPlayService.AudioInfo getAudioInfoFromMessage(long geneId, Message message) {
		AudioPlayService.AudioInfo info = null;

		String stanzaId = message.getStanzaId();

		if (!TextUtils.isEmpty(stanzaId)) {
			JsonExtension jExtension = (JsonExtension)message.getExtension("urn:xmpp:json:0");
			if (jExtension != null) {
				String jsonString = jExtension.getJson();

				try {
					JSONObject jsonObj = new JSONObject(jsonString);

					String type = jsonObj.optString("type");
					if ("file".equals(type)) {
						String fileJsonStr = jsonObj.optString("file");
						JMAttachment file = ObjCache.GLOBAL_GSON.fromJson(JMAttachment.replaseJson(fileJsonStr), JMAttachment.class);
						if (file != null && file.getFile_type_enum() == JMAttachment.JMFileTypeAudio) {
							if (!TextUtils.isEmpty(file.aac)) {
								info = new AudioPlayService.AudioInfo();
								info.id = geneId;
								info.uri = JWDataHelper.shareDataHelper().getFullUrl(file.aac);
								info.key = stanzaId;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return info;
	}

	/**
	 * Runs only for an audio message that is not already animating. It swaps in the side's
	 * animation drawable and starts it; the cast expects that drawable to be an AnimationDrawable.
	 */
	public synchronized void startPlayAudioAnim() {
		if (mItem != null && mItem.type == YoChatMessage.MESSAGE_TYPE_AUDIO && !mAudioStarted) {
			mAudioStarted = true;

			if (mItemType == CHAT_AUDIO_LEFT) {
				mImageViewChat.setImageResource(R.drawable.audio_anim_left);
			}
			if (mItemType == CHAT_AUDIO_RIGHT) {
				mImageViewChat.setImageResource(R.drawable.audio_anim_right);
			}
            AnimationDrawable ad = (AnimationDrawable) mImageViewChat.getDrawable();
            ad.start();
		}
	}

	/**
	 * Restores the static speaker icon only after a start, so calling it twice, or for a non-audio
	 * message, changes nothing.
	 */
	public synchronized void stopPlayAudioAnim() {
		if (mItem != null && mItem.type == YoChatMessage.MESSAGE_TYPE_AUDIO) {
			if (mAudioStarted) {
				mAudioStarted = false;

				if (mItemType == CHAT_AUDIO_LEFT) {
					mImageViewChat.setImageResource(R.drawable.volume_disable);
				}
				if (mItemType == CHAT_AUDIO_RIGHT) {
					mImageViewChat.setImageResource(R.drawable.volume_right_disable);
				}
			}
		}
	}

	private String getMyAudioUriPath() {
		String uriPath;

		if (mAudioPath.indexOf("file://") == 0) {
			uriPath = mAudioPath.substring("file://".length());
		} else {
			byte[] data = HttpCache.shareHttpCache(null).getDataFromCache(mAudioPath) ;
			if (data == null){
				String url = JWDataHelper.shareDataHelper().getFullUrl(mAudioPath);
				uriPath = url;
			} else {
		        // Every cached clip is written to the same file name, so each playback from the
		        // cache overwrites the previous one.
		        String fileName = JWDataHelper.tempDir + "/JoywokAudioCache.aac";
		        BufferedOutputStream out = null;
		        try {
			        out = new BufferedOutputStream(new FileOutputStream(fileName));
					out.write(data);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// The path is returned even if writing failed.
				uriPath = fileName;
			}
		}

		return uriPath;
	}

	private String mAudioFileID;
	private String mAudioPath;
	private Timer mAudioTimer ;

	/**
	 * Width in dp is 85 + 115 * atan(0.3 * (duration - 1)) / 1.57, then scaled by density. A 1 s
	 * clip gives 85 dp; 11 s gives atan(3) = 1.249, 115 * 0.796 = 91.5, so about 176 dp; long
	 * clips approach 200 dp. Because of Math.abs, a 0 s clip gets about 106 dp.
	 */
	private int getWidthOfAudioBar(int duration) {
		double angle;
		int delta = 115;
		final double k = 0.30;
		final double PI = 1.57;
		angle = Math.abs(Math.atan(k * (duration - 1))); //for 1s,长度85
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double result = (85.0 + delta * (angle / PI)) * dm.density;
		return (int) result;
	}

	/**
	 * 自定义URLSpan
	 */
	public static class MyURLSpan extends ClickableSpan {

		private String mURL;

		public MyURLSpan(String url) {
			mURL = url;
		}

		@Override
		public void onClick(View widget) {
			// Skips the tap when the same touch already opened the long-press menu.
			if (!isLongClick) {
				Intent intent = new Intent(widget.getContext(), WebViewActivity.class);
				intent.putExtra(WebViewActivity.URL, mURL);
				intent.putExtra(WebViewActivity.SHARE_URL, true);
				widget.getContext().startActivity(intent);
			}
		}
	}

}
