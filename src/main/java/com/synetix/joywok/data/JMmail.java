/*
 * Mail record with participants, content, attachments, comments, counters and a nested list of
 * mails. toString renders only id, im_id, uid, subject, content and text as a JSON object.
 */
package com.synetix.joywok.data;

import org.json.JSONException;
import org.json.JSONObject;

public class JMmail extends JMData {

	public String id;
	public String space;
	public String subject;
	public String content;
	public String im_id;
	public String uid;
	public String share_scope;
	public String color;
	public int unread_num;
	public int email_type;//1：普通邮件    2：被投诉邮件  
	public int emails_num;
	public long created_at;
	public int read_flag;
	public int attach_flag;
	public int remove_flag;
	//snoozed_at非0 代表移至 稍后标记.
	public long snoozed_at;
	public JMUser[] sender;
	public JMUser[] recipient;
	public JMUser[] cc;
	public JMUser[] bcc;
	public JMUser[] share_objs;
	// 内容
	public String text;
	public JMAttachment[] attaches_list;

	public int follows_num;
	public int star;
	//转发数量(服务端获取)
	public int forward_num;
	public JMComment[] comments;

	public long updated_at;
	public int isParticipate;
	public int type;
	public int comments_num;
	public int attaches_num;
	public JMmail[] list;

	/**
	 * JSONObject.put with a null value removes the key, so null fields are left out of the output.
	 * If a JSONException occurs, it is printed and the fields put so far are still returned.
	 */
	public String toString(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id",id);
			jsonObject.put("im_id",im_id);
			jsonObject.put("uid",uid);
			jsonObject.put("subject",subject);
			jsonObject.put("content",content);
			jsonObject.put("text",text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

}
