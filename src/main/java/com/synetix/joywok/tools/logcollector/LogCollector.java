/*
 * Collects crash logs and uploads them. init installs the CrashHandler once and keeps the context
 * that upload needs. upload checks connectivity and the Wi-Fi setting, asks LogFileStorage for the
 * pending file, reads it with readToString and posts it with device details through JWDataHelper.
 * The file is deleted only when the server answers with status code 0. setDebugMode switches
 * Constants.DEBUG and LogHelper output together.
 */
package com.synetix.joywok.tools.logcollector;

import android.content.Context;
import android.util.Log;

import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.logcollector.capture.CrashHandler;
import com.synetix.joywok.tools.logcollector.capture.LogFileStorage;
import com.synetix.joywok.tools.logcollector.utils.Constants;
import com.synetix.joywok.tools.logcollector.utils.LogCollectorUtility;
import com.synetix.joywok.tools.logcollector.utils.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

public class LogCollector {

	private static final String TAG = LogCollector.class.getName();
	private static Context mContext;
	/**
	 * Guards init so the crash handler is installed only for the first non-null context.
	 */
	private static boolean isInit = false;

	public static void init(Context ctx) {
		if (ctx == null) {
			return;
		}
		if (isInit) {
			return;
		}

		mContext = ctx;
		CrashHandler mCrashHandler = CrashHandler.getInstance(ctx);
		mCrashHandler.init();
		isInit = true;
	}

	public static void upload(boolean isWifiOnly) {
		// Every check below returns silently and leaves the log file in place for a later call.
		if (mContext == null) {
			Log.d(TAG, "please check if init() or not");
			return;
		}
		// 1. 查网络是否连接，并判断是不是wifi连接。
		if (!LogCollectorUtility.isNetworkConnected(mContext)) {
			return;
		}
		boolean isWifiMode = LogCollectorUtility.isWifiConnected(mContext);

		// 2. 如果配置中wifi only, 那么就wifi的时候才传输.
		if (isWifiOnly && !isWifiMode) {
			return;
		}

		// 3. 取得文件
		File mFile = LogFileStorage.getInstance(mContext).getUploadLogFile();
		if (mFile == null) {
			return;
		}

		String filecontent = readToString(mFile);
		if (filecontent == null) {
			return;
		}

		// 4. 取系统配置以及其他信息.
		int mMemory = (int) Runtime.getRuntime().maxMemory();
		// Converts bytes to whole megabytes; for example, 268435456 gives 256, which is sent as
		// "256M".
		mMemory = mMemory / 1024 / 1024;
		String language = Locale.getDefault().getLanguage();

		// 5. 传输到服务器端去.
		String url = "https://www.worksuite.example/api2/log/upload?";
		JWDataHelper mDataHelper = JWDataHelper.shareDataHelper();
		if(mDataHelper == null){
		    return;
		}
		
		JMUser muser = mDataHelper.getUser();
		
		Hashtable<String, String> param = new Hashtable<String, String>();
		// Hashtable rejects null values, so a missing user is sent as a literal text instead.
		param.put("user", (muser == null ? "user is null" : muser.name));
		param.put("lang", language);
		param.put("memory", mMemory + "M");
		param.put("crashlog", filecontent);
		param.put("os", "Android");
		param.put("version", LogCollectorUtility.getVerName(mContext));

		HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				JMStatus status = (JMStatus) data.get("JMStatus");
				if (status == null) {
					return;
				}
				if (status.code == 0) {
					// Because deletion happens only on code 0, a failed or rejected upload keeps
					// the file for the next attempt.
					LogFileStorage.getInstance(mContext).deleteUploadLogFile();
				}
			}

			@Override
			public void onFail() {
				super.onFail();
			}

		};

		mDataHelper.putJWData(url, param, null, null, listener);
	}

	public static String readToString(File mFile) {
		Long filelength = mFile.length();
		// The buffer is sized from the file length and filled by a single read, and the bytes are
		// decoded with the platform default charset.
		byte[] filecontent = new byte[filelength.intValue()];
		try {
			FileInputStream in = new FileInputStream(mFile);
			in.read(filecontent);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(filecontent);
	}

	public static void setDebugMode(boolean isDebug) {
		Constants.DEBUG = isDebug;
		LogHelper.enableDefaultLog = isDebug;
	}

}
