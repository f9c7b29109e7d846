/*
 * Draws news messages as either a single article card or a multi-article block whose first article
 * is a cover and whose others are listed below it. setItem reads the values
 * PubsubAdapter.parseJsonType stored under each key constant plus the article index. createItem
 * calls setTitle and setSubscription when it builds the view. A tap takes the article id from the
 * tapped view's tag and opens the article page in OpenWebViewActivity.
 */
package com.synetix.joywok.yochat;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.OpenWebViewActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.ReqUtil;

/**
 * itemType must be CHAT_PUB_SINGLE or CHAT_PUB_MULTI. With any other value no layout is inflated
 * and the cover lookup yields no view to size.
 */
public class PubsubItemView extends ChatItemView {
	public static final int CHAT_PUB_SINGLE = 19;
	public static final int CHAT_PUB_MULTI = 20;
	
	public static final int PUB_ITEM_TYPE_COUNT = 2;
	
	
	/**
	 * The %s is filled with the article id taken from the tapped view's tag.
	 */
	private final String mArticleLink = "/api2/subscribe/articleview?id=%s&type=1";
	/**
	 * Measured in dp; subtracted from the screen width to size the cover image.
	 */
	private final int mLayoutMarggin = 40;
	
	private TextView mTextViewName;
	private TextView mTextViewDate;
	private TextView mTextViewSummary;
	private ImageView mImageViewCover;
	private ViewGroup mLayoutContent;
	
	private LinearLayout mLayoutList;
	
	public PubsubItemView(Context context, int itemType) {
		super(context);
		mContext = context;
		mItemType = itemType;
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (itemType == CHAT_PUB_SINGLE) {
        	inflater.inflate(R.layout.chat_itempub_single, this, true);
        }

        if (itemType == CHAT_PUB_MULTI) {
        	inflater.inflate(R.layout.chat_itempub_multi, this, true);
        }

        mTextViewTimeStamp = (TextView)findViewById(R.id.textViewTimeStamp);
        
        mTextViewName = (TextView)findViewById(R.id.textViewName);
        mTextViewDate = (TextView)findViewById(R.id.textViewDate);
        mTextViewSummary = (TextView)findViewById(R.id.textViewSummary);
        mImageViewCover = (ImageView) findViewById(R.id.imageViewCover);
        mLayoutContent = (ViewGroup) findViewById(R.id.layoutContent);
        
        
        // The cover is 100 dp tall and as wide as the screen minus 40 dp. At density 2 on a
        // 1080-pixel screen that gives 200 by 1000 pixels.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mImageViewCover.getLayoutParams().height = (int) (100 * dm.density);
        mImageViewCover.getLayoutParams().width = (int) (dm.widthPixels - mLayoutMarggin * dm.density);
        
        mCheckBox1 = (CheckBox) findViewById(R.id.checkBox1);
        mLayoutList = (LinearLayout) findViewById(R.id.layoutList);
	}

	/**
	 * The three boolean and string arguments control the timestamp and identify the chat;
	 * showUserName is not read here.
	 */
	public void setItem(YoChatMessage item, boolean showTimestamp, boolean showUserName, String bareJID){
		mItem = item;
		mBareJID = bareJID;
		if (showTimestamp) {
			mTextViewTimeStamp.setVisibility(View.VISIBLE);
			mTextViewTimeStamp.setText(JWChatTool.formatDateTime(item.timestamp));	
		} else {
			mTextViewTimeStamp.setVisibility(View.GONE);
		}
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
		
		OnLongClickListener longClickListener = super.setItemCheckBox(mLayoutContent);
		if (mItemType == CHAT_PUB_SINGLE) {
			mImageViewCover.setImageResource(0);//Empty just the cover in case of the view wrong when the adapter reused.
			mTextViewName.setText((String) item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_NAME + 0));
			String imageLink = (String) item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_IMAGE_LINK + 0);
			dataHelper.setImageToView(4, imageLink, mImageViewCover, 0);
			
			// The updated date must have been stored as a Long, matching what parseJsonType put
			// under CHAT_PUB_UPDATED_DATE.
			mTextViewDate.setText(JWChatTool.formatDateTime(((Long) item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_UPDATED_DATE + 0))));
			mTextViewSummary.setText((String) item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_SUMMARY + 0));

			// The article id is kept as the view's tag so onClickListener can build the article
			// URL from it.
			mLayoutContent.setTag((String)item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_ARTICLE_ID + 0));
			mLayoutContent.setOnClickListener(onClickListener);
		}

		if (mItemType == CHAT_PUB_MULTI) {
			mTextViewName.setText((String) item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_NAME + 0));
			String imageLink = (String) item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_IMAGE_LINK + 0);
			dataHelper.setImageToView(4, imageLink, mImageViewCover, 0);
			mImageViewCover.setTag(item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_ARTICLE_ID + 0));
			mImageViewCover.setOnClickListener(onClickListener);
			mImageViewCover.setOnLongClickListener(longClickListener);
			
			// Index 0 is already shown as the cover, so the loop lists indexes 1 up to count minus
			// 1. A count of 3 adds two rows, for indexes 1 and 2.
			int layoutCount = item.tempMessage.chatPubCount;
			
			mLayoutList.removeAllViews();//Have be clear before reuse
			
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for (int i = 1; i < layoutCount; i++) {
				View v = inflater.inflate(R.layout.chat_pub_article, mLayoutList, false);
				
				TextView textView = (TextView)v.findViewById(R.id.textView1);
				ImageView imageView = (ImageView)v.findViewById(R.id.imageView1);
				
				textView.setText((String) item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_NAME + i));
				String imageLink1 = (String) item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_IMAGE_LINK + i);
				// The extra size argument from getLayoutSize is passed so the row thumbnail image
				// is loaded for that view's layout size.
				dataHelper.setImageToView(4, imageLink1, imageView, 0,dataHelper.getLayoutSize(imageView));
				
				v.setTag(item.tempMessage.mValuesMap.get(PubsubActivity.CHAT_PUB_ARTICLE_ID + i));
				
				v.setOnClickListener(onClickListener);
				
				v.setOnLongClickListener(longClickListener);
				
				mLayoutList.addView(v);
			}//end for
		}//end if CHAT_PUB_MULTI
	}//end setItem

	OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
			
			// Builds the article URL from the id, the saved token (empty if none) and the current
			// domain id. If there is no current domain, the tap does nothing.
			String articleID = (String)v.getTag();
			String urlStr = String.format(mArticleLink, articleID);
			String token = Preferences.getString(Preferences.KEY.TOKEN, "");
			urlStr = urlStr + "&access_token=" + token;
			JMDomain jmDomain = dataHelper.getCurrentDomain();
			if(jmDomain!=null)
			{
				urlStr = urlStr +"&domain_id=" + jmDomain.id;
			
				Intent intent = new Intent(mContext, OpenWebViewActivity.class);
				String host = Config.HOST_NAME;
				
				// For domain type 0, the "www" in the configured host name is replaced by the
				// domain name, and the path follows directly. For other types, the host uses the
				// enterprise domain instead and the domain name is inserted as a path segment
				// before the path.
				if(jmDomain.getType_enum() == 0)
				{
					host = host.replace("www", jmDomain.domain);
					urlStr = host+urlStr;
				}
				else {
					host = host.replace("www", jmDomain.entdomain.domain);
					urlStr = host + "/" + jmDomain.domain + urlStr;
				}
				
				urlStr = ReqUtil.urlAppendUid(urlStr);
			
				intent.putExtra(OpenWebViewActivity.URL, urlStr);
				intent.putExtra("title", title);
				// The proxy and jmis settings are passed only when a subscription was set and has
				// those values.
				if(mSubscription!=null&&mSubscription.proxy!=null)
				{
					intent.putExtra(OpenWebViewActivity.JM_PROXY, mSubscription.proxy);
				}
				if(mSubscription!=null&&mSubscription.jmis!=null)
				{
					intent.putExtra(OpenWebViewActivity.JM_JMIS, mSubscription.jmis);
				}
				mContext.startActivity(intent);
			}
		}
	};
	
	private String title;
	/**
	 * Title passed to the web view; createItem sets it to the subscription or contact name.
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}
	private JMSubscription mSubscription;
	
	public void setSubscription(JMSubscription subscription)
	{
		mSubscription = subscription;
	}
}//end class
