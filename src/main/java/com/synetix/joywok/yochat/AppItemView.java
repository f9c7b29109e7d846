/*
 * Renders one app or subscription message row in a chat list and opens its link in a web view when
 * tapped. The constructor inflates the layout and caches the child views. setItem fills title,
 * date, summary and avatar from the message's tempMessage, stores the link and attaches the click
 * listener. setSubscription supplies the optional logo, proxy and jmis values, which setItem and
 * the click handler read later.
 */
package com.synetix.joywok.yochat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.support.ImageManager;

import org.apache.commons.lang3.StringUtils;

public class AppItemView extends ChatItemView {
    /**
     * View-type id for this row, passed to the constructor and compared in setItem; only this type
     * inflates a layout.
     */
    public static final int CHAT_APP_ITEM = 21;
    public static final int APP_ITEM_TYPE_COUNT = 1;
    private TextView mTextViewTitle;
    private TextView mTextViewDate;
    private TextView mTextViewSummary;
    private ImageView mImageViewAvatar;
    private CheckBox mCheckBox1;

    private String mAppLink;

    private JMSubscription mSubscription;

    /**
     * The views are looked up after inflation; for any other itemViewType nothing is inflated into
     * this view.
     */
    public AppItemView(Context context, int itemViewType) {
        super(context);
        this.mContext = context;
        this.mItemType = itemViewType;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (itemViewType == CHAT_APP_ITEM) {
            inflater.inflate(R.layout.chat_app_item, this, true);
        }
        mTextViewTimeStamp = (TextView) findViewById(R.id.textViewTimeStamp);
        mTextViewTitle = (TextView) findViewById(R.id.textViewTitle);
        mTextViewDate = (TextView) findViewById(R.id.textViewTime);
        mTextViewSummary = (TextView) findViewById(R.id.textViewSummary);
        mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
        mCheckBox1 = (CheckBox) findViewById(R.id.checkBox1);


    }

    /**
     * The avatar choice reads mSubscription, so setSubscription has to be called before setItem
     * for the subscription logo to be used.
     */
    public void setItem(YoChatMessage message, boolean showTimeStamp,
                        boolean showUserName, String bareJID) {
        mItem = message;
        this.mBareJID = bareJID;

        // The timestamp header is hidden with GONE rather than INVISIBLE, so it takes no space
        // when consecutive messages share a time block.
        if (showTimeStamp) {
            mTextViewTimeStamp.setVisibility(VISIBLE);
            mTextViewTimeStamp.setText(JWChatTool.formatDateTime(message.timestamp));
        } else {
            mTextViewTimeStamp.setVisibility(GONE);
        }

        JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

        if (mItemType == CHAT_APP_ITEM) {
            mTextViewTitle.setText(message.tempMessage.chatPubName);
            String imageURL = message.tempMessage.chatPubImageLink;

            int resId2 = R.drawable.appaccount;

            if (message.tempMessage.chatType == CHAT_TODO) {
                resId2 = R.drawable.appaccount;
            }

            // Prefer the subscription logo, otherwise load the message's own image
            if (mSubscription == null || StringUtils.isEmpty(mSubscription.logo)) {
                dataHelper.setImageToView(2, imageURL, mImageViewAvatar, resId2);
            } else {
                // The subscription logo is turned into a full URL first, and it uses a different
                // placeholder than the message image.
                ImageManager.setImageToView(dataHelper.getFullUrl(mSubscription.logo), mImageViewAvatar, R.drawable.default_gray_back);
            }

            mTextViewDate.setText(JWChatTool.formatDateTime(message.tempMessage.chatPubUpdatedDate));
            mTextViewSummary.setText(message.tempMessage.chatPubSummary);

            // The link is stored on the view so the shared click listener reads the current row's
            // value when the row is recycled.
            mAppLink = message.tempMessage.chatAppLink;
            this.setOnClickListener(onClickListener);
        }
    }


    OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A null, empty or whitespace-only link makes a tap do nothing; no activity is
            // started.
            if (mAppLink == null || mAppLink.trim().equals("")) {
                return;
            }
            JWDataHelper.shareDataHelper();

            Intent it = new Intent(mContext, OpenWebViewActivity.class);
            // The title extra is read from the title view, so it is whatever setItem last
            // displayed.
            it.putExtra("title", mTextViewTitle.getText().toString());

            StringBuffer sb = new StringBuffer(mAppLink);

            String link = sb.toString();

            it.putExtra(WebViewActivity.URL, link);
            // Proxy and jmis extras are added only when a subscription was set and the field is
            // non-null; otherwise the web view gets just the title and URL.
            if (mSubscription != null && mSubscription.proxy != null) {
                it.putExtra(OpenWebViewActivity.JM_PROXY, mSubscription.proxy);
            }
            if (mSubscription != null && mSubscription.jmis != null) {
                it.putExtra(OpenWebViewActivity.JM_JMIS, mSubscription.jmis);
            }

            mContext.startActivity(it);
        }
    };

    /**
     * Stores the subscription used by later setItem calls and clicks; it does not refresh a row
     * that is already displayed.
     */
    public void setSubscription(JMSubscription subscription) {
        this.mSubscription = subscription;
    }
}
