/*
 * Describes an app reference and maps its app_type string to an int JMAppType code and to a
 * localized label from resources, and maps a code back to a type string. The code is parsed on
 * first use and kept once it is above zero.
 */
package com.synetix.joywok.data;

import android.content.Context;

import com.synetix.joywok.R;

public class JMAppInfo extends JMData {

	static public final int JMAppTypeUnknown=0;
	static public final int JMAppTypeTask=1;
	static public final int JMAppTypeGroup=2;
	static public final int JMAppTypeProject=3;
	static public final int JMAppTypeFile=4;
	static public final int JMAppTypeActiveStream=5;
	static public final int JMAppTypeJoychat=6;
	static public final int JMAppTypeJoymail=7;
	static public final int JMAppTypeEvents=8;
    static public final int JMAppTypeGoods=9;
	static public final int JMAppTypePrivate=10;

	/**
	 * Indexed by JMAppType code and covering 0 through 8 only, so 5 gives "jw_app_as".
	 * getAppTypeString returns an empty string for 9, 10 or any out-of-range code.
	 */
	static private String[] mAppTypeString={"jw_app_unknown", "jw_app_task", "jw_app_group", "jw_app_project", "jw_app_file", "jw_app_as", "jw_app_joychat", "jw_app_joymail", "jw_app_events"};
	
	private static final long serialVersionUID = 1L;
	public String id;
	public int subtype;
	public String name;
	
	private String app_type;
	public String type;
	public String url;
	private int app_type_enum=0;
	/**
	 * Only a positive result is cached, so an unknown or null app_type is examined again on every
	 * call. Matching ignores case, so "JW_APP_GROUP" gives 2. A null app_type returns the stored
	 * value unchanged, which starts at 0.
	 */
	public int getApp_type_enum() {
		if (app_type_enum>0)
			return app_type_enum;

        if (null != app_type) {
            if (app_type.equalsIgnoreCase("jw_app_task"))
                app_type_enum=JMAppTypeTask;
            else if (app_type.equalsIgnoreCase("jw_app_group"))
                app_type_enum=JMAppTypeGroup;
            else if (app_type.equalsIgnoreCase("jw_app_project"))
                app_type_enum=JMAppTypeProject;
            else if (app_type.equalsIgnoreCase("jw_app_file"))
                app_type_enum=JMAppTypeFile;
            else if (app_type.equalsIgnoreCase("jw_app_as"))
                app_type_enum=JMAppTypeActiveStream;
            else if (app_type.equalsIgnoreCase("jw_app_joychat"))
                app_type_enum=JMAppTypeJoychat;
            else if (app_type.equalsIgnoreCase("jw_app_joymail"))
                app_type_enum=JMAppTypeJoymail;
            else if (app_type.equalsIgnoreCase("jw_app_events"))
                app_type_enum=JMAppTypeEvents;
            else if (app_type.equalsIgnoreCase("jw_app_goods"))
                app_type_enum=JMAppTypeGoods;
            else
                app_type_enum=JMAppTypeUnknown;
        }

		return app_type_enum;
	}
	public String getApp_type() {
		return app_type;
	}
	public String share_scope;
	/**
	 * Maps app_type, ignoring case, to the sns_app_type entry at the matching index. The
	 * exceptions are jw_app_joymail, which uses the app_mail string, and jw_app_dept, which uses
	 * index 10; any other value falls back to index 0. The array must hold at least eleven entries
	 * for the dept case, and it is reloaded on every call.
	 */
	public String getFromString(Context context) {
		String[] appType = context.getResources().getStringArray(
				R.array.sns_app_type);
		return app_type.equalsIgnoreCase("jw_app_task") ? appType[1]
				: app_type.equalsIgnoreCase("jw_app_group") ? appType[2]
						: app_type.equalsIgnoreCase("jw_app_project") ? appType[3]
								: app_type.equalsIgnoreCase("jw_app_file") ? appType[4]
										: app_type.equalsIgnoreCase("jw_app_as") ? appType[5]
												: app_type
														.equalsIgnoreCase("jw_app_joychat") ? appType[6]
														: app_type
																.equalsIgnoreCase("jw_app_joymail") ? context
																.getString(R.string.app_mail)
																: app_type
																		.equalsIgnoreCase("jw_app_events") ? appType[8]
																		: app_type
                                                                        .equalsIgnoreCase("jw_app_goods") ? appType[9]
                                                                        : app_type
                                        .equalsIgnoreCase("jw_app_dept") ? appType[10]
                                                  : appType[0];
	}

	static public String getAppTypeString(int appType) {
		if (appType<mAppTypeString.length && appType>=0)
			return mAppTypeString[appType];
		else
			return "";
	}
}
