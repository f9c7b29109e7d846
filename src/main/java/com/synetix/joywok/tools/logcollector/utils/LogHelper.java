/*
 * Each of i, d, e and w forwards to the matching android.util.Log call only while enableDefaultLog
 * is on, and LogCollector.setDebugMode sets that switch.
 */
package com.synetix.joywok.tools.logcollector.utils;

import android.util.Log;

/**
 * 
 * 内部日志帮助类，由 enableDefaultLog 开关控制是否输出日志；关闭时返回 RETURN_NOLOG。
 * 
 */
public class LogHelper {

	public static boolean enableDefaultLog = false;

	private final static int RETURN_NOLOG = -1;

	public static int i(String tag, String msg) {
		// A null message becomes empty so Log is never handed null; d, e and w repeat the same
		// guard.
		if (msg == null) {
			msg = "";
		}
		return (enableDefaultLog ? Log.i(tag, msg) : RETURN_NOLOG);
	}

	public static int d(String tag, String msg) {
		if (msg == null) {
			msg = "";
		}
		return (enableDefaultLog ? Log.d(tag, msg) : RETURN_NOLOG);
	}

	public static int e(String tag, String msg) {
		if (msg == null) {
			msg = "";
		}
		return (enableDefaultLog ? Log.e(tag, msg) : RETURN_NOLOG);
	}

	public static int w(String tag, String msg) {
		if (msg == null) {
			msg = "";
		}
		return (enableDefaultLog ? Log.w(tag, msg) : RETURN_NOLOG);
	}

}
