/*
 * Renders a status row in a chat list, such as a call record: an optional timestamp, then the
 * message text with an audio or video icon at its left when the message's media call type calls
 * for one.
 */
package com.synetix.joywok.yochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.entity.db.YoChatMessage;
import com.synetix.joywok.enums.MediaCallType;

public class ChatItemStatusView extends ChatItemView {
	
	/**
	 * Inflates chat_item_status into this view itself, so the layout's root attaches here; it then
	 * caches the timestamp, text and checkbox views that setItem fills on each bind.
	 */
	public ChatItemStatusView(Context context, int type) {
		super(context);
		mContext = context;
		mItemType = type;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.chat_item_status, this, true);
		mTextViewTimeStamp = (TextView)findViewById(R.id.textViewTimeStamp);
		mTextViewChat = (TextView)findViewById(R.id.textViewChat);
		mCheckBox1 = (CheckBox) findViewById(R.id.checkBox1);
	}
	
	public void setItem(YoChatMessage item, boolean showTimestamp, boolean shouldDisplayName, String selfJID) {
		mItem = item;
		mBareJID = selfJID;
		// Other days show the full date and time, and today shows a period-of-day label plus the
		// time (see JWChatTool.formatDateTime).
		if(showTimestamp){
			mTextViewTimeStamp.setVisibility(View.VISIBLE);
			mTextViewTimeStamp.setText(JWChatTool.formatDateTime(mItem.timestamp));
		}else{
			mTextViewTimeStamp.setVisibility(View.GONE);
		} 
		// Any type other than audio or video clears all four drawables, so a view bound again to a
		// different message does not keep an old call icon.
		if(mItem.tempMessage.mediaCallType == MediaCallType.audiochat){
			mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.state_icon_audio, 0, 0, 0);
		}else if (mItem.tempMessage.mediaCallType == MediaCallType.videochat) {
			mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.state_icon_video, 0, 0, 0);
		} else{
			mTextViewChat.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		mTextViewChat.setText(item.msgBody);
		
		setItemCheckBox(mTextViewChat);
	}

	
}
