/*
 * Models a stream post with its author, content, attachments, comments, likes, share settings and
 * an optional forwarded post. The share string becomes a JMShare code either lazily in
 * getShare_enum or in validateMember, which also screens nested files, pushto entries and comments
 * before deferring to the JMData check.
 */
package com.synetix.joywok.data;

import android.util.Log;

import com.synetix.joywok.entity.db.GlobalContact;

import java.util.ArrayList;

public class JMActiveStream extends JMData {

	static public final int JMShareUndefine=-1;
	static public final int JMSharePublic=0;
	static public final int JMSharePrivate=1;
	static public final int JMShareCustom=2;

	static public final int JMPostTypeOriginal=0;
	static public final int JMPostTypeForward=2;
	static public final int JMPostTypeShare=3;
    static public final int JMPostTypeShareEvents=4;
    static public final int JMASTypeManual=0;
	static public final int JMASTypeDynamic=1;
	static public final int JMASTypeAudio=2;	

	private static final long serialVersionUID = 1L;

	public String id;
	public String app_id;
	public String op_key;
	public JMDynamic dynamic;
	public JMUser user;
	public String content;
	public JMLink link;
	public JMAttachment location;
	public JMGeography location_geo;
	public int pm_flag;

	
	public JMAppInfo[] pushto;
	public JMContainInfo[] contain_info;
	public JMEvent jmEvent;

	public JMAppInfo appinfo;
	
	public String share;
	public GlobalContact[] share_objs;

	public JMUser recommand;
	public JMGeography share_geo;	
	
	public JMAttachment[] files;
	
	public int sticky;

	public String client;
	public String space;
	private long created_at;
	public int comments_num;
	
	public ArrayList<JMUser> like_users;
	public ArrayList<JMSocialobj> socialobjs;
	public JMComment[] comments;
	
	public int like_num;
	public int forward_num;
	public int favorite_num;
	
	public int like_flag;
	public int allow_download = 1;
	public int prevent_copy = 0;
	public int allow_share = 1;
	public int favorite_flag;
	public JMActiveStream forward_as;
	
	public int post_type;
	public int as_type;
	
	private int share_enum=-1;
	
	/**
	 * Parses share lazily and caches the code. A null or unrecognised share leaves -1
	 * (JMShareUndefine) and is parsed again on the next call. Matching ignores case, so "PUBLIC"
	 * gives JMSharePublic.
	 */
	public int getShare_enum() {
		if (share_enum==-1 && share!=null) {
			if (share.equalsIgnoreCase("public"))
				share_enum=JMSharePublic;
			else if (share.equalsIgnoreCase("private"))
				share_enum=JMSharePrivate;
			else if (share.equalsIgnoreCase("custom"))
				share_enum=JMShareCustom;
		}
		return share_enum;
	}

	/**
	 * Passes the stored value through the inherited getTimeMilliSeconds and writes the result
	 * back, so the field holds the converted value from then on.
	 */
	public long getCreated_at() {
        created_at= getTimeMilliSeconds(created_at);
		return created_at;
	}

    public boolean isShowMoreText=false;

	@Override
	public boolean validateMember() {
		
		// Requires share to be set. A missing or unrecognised value rejects the whole entry.
		if ("public".equalsIgnoreCase(share))
			share_enum=JMSharePublic;
		else if ("private".equalsIgnoreCase(share))
			share_enum=JMSharePrivate;
		else if ("custom".equalsIgnoreCase(share))
			share_enum=JMShareCustom;
		else {
			Log.v("", String.format("JM Validation: Invalid 'share' field value '%s' in class %s.", share, this.getClass().getName()));
			return false;
		}
		
		// One index serves all three checks; after each loop, an i below the array length means
		// that loop broke on an invalid element.
		int i=0;
		if (files!=null) {
			for (i=0; i<files.length; i++) {
				JMAttachment c=files[i];
				if (!c.validateMember())
					break;
			}
			// A single bad entry drops the whole array, not just that entry. With three files
			// whose second fails, the loop stops at i=1 and files becomes null. This does not
			// reject the post.
			if (i<files.length)
				files=null;
		}
		
		
		if (pushto!=null) {
			for (i=0; i<pushto.length; i++) {
				JMAppInfo c=pushto[i];
				if (!c.validateMember())
					break;
			}
			if (i<pushto.length)
				pushto=null;
		}
		
		if (comments!=null) {
			for (i=0; i<comments.length; i++) {
				JMComment c=comments[i];
				if (!c.validateMember())
					break;
			}
			if (i<comments.length)
				comments=null;
		}
		
		return super.validateMember();
	}
}
