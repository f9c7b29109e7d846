/*
 * Sends messages to Android's log under one fixed tag and drops null messages. Debug output is
 * gated by Config.PRINT_NORMAL_DEBUG_LOG, while info, warning and error always print.
 */
package com.synetix.joywok.util;

import android.util.Log;

import com.synetix.joywok.cfg.Config;

public class Lg {
	private static final String TAG = "joywok_log";
	
	public static void d(String msg){
		if(msg == null) {
			return ;
		}
		if(Config.PRINT_NORMAL_DEBUG_LOG){
			Log.d(TAG, msg);
		}
	}
	
	public static void i(String msg){
		if(msg==null){
			return;
		}
		Log.i(TAG, msg);
	}
	
	public static void w(String msg){
		if(msg==null){
			return;
		}
		Log.w(TAG, msg);
	}
	
	public static void e(String msg){
		if(msg==null){
			return;
		}
		Log.e(TAG, msg);
	}
}
