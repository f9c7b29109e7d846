/*
 * Shows a chat screen for a subscription or app account on top of ChatActivity. It puts a
 * PubsubMenuFragment at the bottom and installs PubsubAdapter, which turns incoming "pubsub" and
 * "app" JSON payloads into row types and values for PubsubItemView and AppItemView. The JID domain
 * drives every branch: it picks the menu type, which subscription lookup runs, and so what the
 * menu, rows and detail screen receive. onCreate dereferences mPubMenu after super.onCreate, so
 * addBottomFragment must already have run by then. The detail screen can send back a replacement
 * message list and a position to scroll to.
 */
package com.synetix.joywok.yochat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.synetix.joywok.R;
import com.synetix.joywok.contact.SubAccountDetailActivity;
import com.synetix.joywok.dao.GlobalContactDao;
import com.synetix.joywok.data.JMAppMessage;
import com.synetix.joywok.data.JMArticle;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.entity.db.YoChatContact;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.helper.GsonHelper;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Chat screen for a subscription or app account. The domain of mCurrentJID decides which kind:
 * "pubsub.app.<domain>" is a subscription, "app.app.<domain>" is an app.
 */
public class PubsubActivity extends ChatActivity {
	public static final String CHAT_PUB_NAME 			= "ChatPubName";
	public static final String CHAT_PUB_IAMGE_WIDTH 	= "ChatPubImageWidth";
	public static final String CHAT_PUB_IMAGE_HEIGHT    = "ChatPubImageHeight";
	public static final String CHAT_PUB_IMAGE_LINK 		= "ChatPubImageLink";
	public static final String CHAT_PUB_UPDATED_DATE	= "ChatPubUpdatedDate";
	public static final String CHAT_PUB_SUMMARY 		= "ChatPubSummary";
	public static final String CHAT_PUB_ARTICLE_ID		= "ChatPubArticleID";
	
	/**
	 * Holds the number of articles in a news message; it is stored on tempMessage.chatPubCount
	 * rather than in the values map.
	 */
	public static final String CHAT_PUB_COUNT			= "ChatPubCount";
	
	public static final String CHAT_APP_LINK			= "ChatAppLink";
	
	public static final String SUB_IMAGE_PREFIX			= "/api2";

	public static final int INTENT_REQ_CODE_DETAIL		= 11;

	JMSubscription mSubscription;
	PubsubMenuFragment mPubMenu;
	
	/**
	 * Set to 1 for a "pubsub.app." domain and 0 for any other domain in addBottomFragment, then
	 * handed to the menu fragment.
	 */
	private int mPubAppType = 1;
	
	public static void pubsubWithItem(Context context, JMSubscription item, String domainStr) {
		Intent intent = new Intent(context, PubsubActivity.class);
		
		YoChatContact contact = new YoChatContact();
		contact.bareJID = item.id + "@" + domainStr;
		contact.name = item.name;
		contact.avatar = item.logo;
		
		intent.putExtra("ChatContact", contact);
		
		context.startActivity(intent);
	}
	
	@Override
	public void addBottomFragment() {
		mPubMenu = new PubsubMenuFragment();
		// The domain comparison ignores case, so any casing of "pubsub.app.<domain>" selects the
		// subscription menu.
		if (JWChatTool.getDomainFromJID(this.mCurrentJID).equalsIgnoreCase("pubsub.app." + JWChatTool.DOMAIN)) {
			mPubAppType = 1;
		} else {
			mPubAppType = 0;
		}
		mPubMenu.setType(mPubAppType);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.layoutBottom, mPubMenu).commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The user part is lowercased before the lookup, so the ids that JWChatTool is searched
		// with are lowercase.
		String pubIDStr = JWChatTool.getUserFromJID(this.mCurrentJID).toLowerCase();
		String pubAppStr = JWChatTool.getDomainFromJID(this.mCurrentJID);
		if (pubAppStr.equalsIgnoreCase("pubsub.app." + JWChatTool.DOMAIN)) {
			mSubscription = JWChatTool.getPubSubscriptionById(pubIDStr);
		} else if (pubAppStr.equalsIgnoreCase("app.app." + JWChatTool.DOMAIN)) {
			mSubscription = JWChatTool.getAppSubscriptionById(pubIDStr);
		}
		
		// If the domain matches neither prefix, or the lookup finds nothing, mSubscription stays
		// null. The menu then gets no subscription and article rows fall back to the contact's
		// name as their title.
		if (mSubscription != null) {
			mPubMenu.setSubscription(mSubscription);
		}
	}

	public class PubsubAdapter extends ChatAdapter {

		public PubsubAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@Override
		public int getViewTypeCount() {
			// getItemViewType results must stay in the range 0 to 21, including PubsubItemView's
			// 19 and 20, or the list rejects them.
			return 22;
		}
	
		@Override
		public ChatItemView createItem(int index) {
			// Picks the view class from the row type: app rows and the single- and multi-article
			// rows get their specialised views, and every other type gets a plain ChatItemView.
			ChatItemView chatItemView;
			int type = getItemViewType(index);
			if (type == AppItemView.CHAT_APP_ITEM) {
				chatItemView = new AppItemView(getContext(), type);
				((AppItemView)chatItemView).setSubscription(mSubscription);
			} else if (type == PubsubItemView.CHAT_PUB_SINGLE  || type == PubsubItemView.CHAT_PUB_MULTI) {
				chatItemView = new PubsubItemView(getContext(), type);
				((PubsubItemView)chatItemView).setTitle(mSubscription != null ? mSubscription.name : mContact.name);
				((PubsubItemView)chatItemView).setSubscription(mSubscription);
			} else {
				chatItemView = new ChatItemView(getContext(), type);
			}
			return chatItemView;
		}//end createItem
		
		@Override
		public int parseJsonType(YoChatMessage chatMessage, JSONObject jObj, String elementNameStr, boolean isMine) {
			//Add pubsub header for incoming message
			if (! isMine) {
				// The subscription logo is set as the avatar before the base parser runs, once the
				// subscription is known (it is looked up asynchronously).
				if (mSubscription != null) chatMessage.tempMessage.chatAvatar = mSubscription.logo;
			}
			
			// The base parser runs first, and this method only looks at pubsub or app content when
			// the base parser returns a negative type.
			int chatType = super.parseJsonType(chatMessage, jObj, elementNameStr, isMine);
			if (chatType < 0) {
				JSONObject pubJObj = null;
				if (elementNameStr.equalsIgnoreCase("pubsub")) {
					pubJObj = jObj.optJSONObject("pubsub");
				}
				if (elementNameStr.equalsIgnoreCase("app")) {
					pubJObj = jObj.optJSONObject("app");
				}
				// The payload sits under a key with the same name as the element ("pubsub" or
				// "app"). If that key is missing, the negative type from the base parser is
				// returned unchanged.
				if (pubJObj != null) {
					String pubType = pubJObj.optString("type");
					
					if (pubType == null) {
						chatType = -1;
					} else {
						if (pubType.equalsIgnoreCase("text")) {
							chatType = ChatItemView.CHAT_TEXT_LEFT;
						}
						
						Gson gson = GsonHelper.gsonInstance();
						
						if (pubType.equalsIgnoreCase("file")) {
							JSONObject fileJObj = pubJObj.optJSONObject("file");
							if (fileJObj != null) {
								try {
									JMAttachment attachment = gson.fromJson(JMAttachment.replaseJson(fileJObj.toString()), JMAttachment.class);
									// A failed validation throws into the catch below, so chatType
									// keeps its earlier value and no file fields are set.
									if (! attachment.validateMember()) {
										throw new Exception("Invalid JMAttachment data.");
									}
									
									// Only audio and image files are handled. Other file types
									// leave chatType unchanged.
									if (attachment.getFile_type_enum() == JMAttachment.JMFileTypeAudio) {
										chatType = ChatItemView.CHAT_AUDIO_LEFT;

										chatMessage.tempMessage.chatFileLink = attachment.aac;
										chatMessage.tempMessage.chatAudioLength = (int) attachment.audio_time;
										chatMessage.tempMessage.chatAudioID = attachment.id;
									}
									
									if (attachment.getFile_type_enum() == JMAttachment.JMFileTypeImage) {
										chatType = ChatItemView.CHAT_IMAGE_LEFT;

										chatMessage.tempMessage.chatFileLink =  attachment.preview.url;
										chatMessage.tempMessage.chatImageWidth = attachment.preview.width;
										chatMessage.tempMessage.chatImageHeight = attachment.preview.height;
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}//endif file 
						
						// Each article i is stored in the values map under the key constant plus
						// i. With three articles the result is CHAT_PUB_MULTI, a count of 3, and
						// keys ChatPubName0 through ChatPubName2. An empty article array leaves
						// chatType as it was but still sets the count to 0. If an article has no
						// attachment, the loop aborts into the catch, leaving earlier articles
						// stored.
						if (pubType.equalsIgnoreCase("news")) {
							JSONObject subscriptionJObj = pubJObj.optJSONObject("news");
							if (subscriptionJObj != null) {
								try {
									JMSubscription subscription = gson.fromJson(subscriptionJObj.toString(), JMSubscription.class);
									JMArticle[] pubArticles = subscription.articles;
									if (pubArticles != null) {
										if (pubArticles.length > 0) {
											chatType = PubsubItemView.CHAT_PUB_SINGLE;
										} 
										if (pubArticles.length > 1) {
											chatType = PubsubItemView.CHAT_PUB_MULTI;
										} 
										
										chatMessage.tempMessage.chatPubCount = pubArticles.length;
										for (int i = 0; i < pubArticles.length; i++) {
											JMArticle article = pubArticles[i];

											chatMessage.tempMessage.mValuesMap.put(PubsubActivity.CHAT_PUB_NAME + i , article.name);
											String encodeURL = article.attachment.preview.url;
											chatMessage.tempMessage.mValuesMap.put(PubsubActivity.CHAT_PUB_IAMGE_WIDTH + i , article.attachment.preview.width);
											chatMessage.tempMessage.mValuesMap.put(PubsubActivity.CHAT_PUB_IMAGE_HEIGHT + i , article.attachment.preview.height);
											chatMessage.tempMessage.mValuesMap.put(PubsubActivity.CHAT_PUB_IMAGE_LINK + i , encodeURL);
											chatMessage.tempMessage.mValuesMap.put(PubsubActivity.CHAT_PUB_UPDATED_DATE + i , article.getUpdated_at());
											chatMessage.tempMessage.mValuesMap.put(PubsubActivity.CHAT_PUB_SUMMARY + i , article.summary);
											chatMessage.tempMessage.mValuesMap.put(PubsubActivity.CHAT_PUB_ARTICLE_ID + i , article.id);
										}
									} //endif pubArticles != null
								} catch (Exception e) {
									e.printStackTrace();
								}
							}//endif subscriptionJSONObj
						}//endif news
						
						if (pubType.equalsIgnoreCase("todo")) {
							JSONObject msgJObj = pubJObj.optJSONObject("todo");
							if (msgJObj != null) {
								// chatType is set before parsing, so the row is still an app item
								// even if the Gson parse below fails and leaves its fields empty.
								chatType = AppItemView.CHAT_APP_ITEM;
								try {
									JMAppMessage msg = gson.fromJson(msgJObj.toString(), JMAppMessage.class);
									
									chatMessage.tempMessage.chatPubName = msg.name;
									
									GlobalContact creator = getAppMsgCreator(msg);
									if (creator != null) {
										// The creator's large avatar is XML-unescaped before use;
										// if no creator is found, the image link stays unset.
										chatMessage.tempMessage.chatPubImageLink = StringEscapeUtils.unescapeXml(creator.avatar_l);
									}
									chatMessage.tempMessage.chatPubUpdatedDate = msg.getCreated_at();
									chatMessage.tempMessage.chatPubSummary = msg.description;
									chatMessage.tempMessage.chatAppLink = msg.url;
									chatMessage.tempMessage.chatType = ChatItemView.CHAT_TODO;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} 
						if (pubType.equalsIgnoreCase("notice")) {
							JSONObject msgJObj = pubJObj.optJSONObject("notice");
							if (msgJObj != null) {
								chatType = AppItemView.CHAT_APP_ITEM;
								
								try {
									JMAppMessage msg = gson.fromJson(msgJObj.toString(), JMAppMessage.class);
									
									chatMessage.tempMessage.chatPubName = msg.name;
									GlobalContact creator = getAppMsgCreator(msg);
									if (creator != null) {
										chatMessage.tempMessage.chatPubImageLink = StringEscapeUtils.unescapeXml(creator.avatar_l);
									}
									chatMessage.tempMessage.chatPubUpdatedDate = msg.getCreated_at();
									chatMessage.tempMessage.chatPubSummary = msg.description;
									chatMessage.tempMessage.chatAppLink = msg.url;
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}//end if pubType not null
				}//end if pubJSONObj
			}//end if chatType < 0
			return chatType;
		}//end parseJsonType
	}//end class
	
	@Override
	public void setChatAdapter() {
		// Reuses whatever adapter the list already has and creates a PubsubAdapter only when none
		// is set.
		mAdapter = (ChatAdapter) mChatList.getAdapter();
		if (mAdapter == null) {
			mAdapter = new PubsubAdapter(this, android.R.layout.simple_list_item_multiple_choice);
			mChatList.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Returns null without a lookup when the message has no creator id; otherwise the result comes
	 * from GlobalContactDao and may itself be null.
	 */
	private GlobalContact getAppMsgCreator(JMAppMessage msg) {
		if (TextUtils.isEmpty(msg.creator_id)) {
			return null;
		} else {
			return GlobalContactDao.getInstance().queryOrReqUserById(JWChatTool.mContext,msg.creator_id);
		}
	}

	//----------Begin the methods of ActionBar Menu--------------// 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat_detail, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Handle item selection
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.detail) {
			Intent intent = new Intent(getApplicationContext(), SubAccountDetailActivity.class);
			intent.putExtra("JMSubscription", mSubscription);
			intent.putExtra("BareJID", mCurrentJID);
			// The subscription and current JID go to the detail screen, and INTENT_REQ_CODE_DETAIL
			// lets onActivityResult recognise its reply.
			startActivityForResult(intent, INTENT_REQ_CODE_DETAIL);
		} else {
			// Returning false leaves unhandled items to the framework.
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the detail screen's reply with result code 21 is handled.
		if (requestCode == INTENT_REQ_CODE_DETAIL && resultCode == 21) {
			int position = data.getIntExtra("position", -1);
			ArrayList<YoChatMessage> mList = (ArrayList<YoChatMessage>) data.getSerializableExtra("MessageList");
			// A position of -1, the default when the extra is absent, skips both the list
			// replacement and the scroll.
			if (position > -1) {
				// A null or empty list keeps the current rows, but the scroll to the position
				// still runs.
				if (mList != null && mList.size() >0) {
					mAdapter.clear();
					mAdapter.addAll(mList);
				}
				
				mAdapter.setNotifyOnChange(true);
				// The selection runs 500 ms later, after the adapter has been refilled, rather
				// than immediately.
				mChatList.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mChatList.setSelection(position);
						hideUnreadFloatLayout();
					}
				}, 500);
			}
		}
	}
}
