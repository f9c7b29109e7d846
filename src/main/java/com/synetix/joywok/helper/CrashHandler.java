/*
 * Records every uncaught exception in the process to a crash file, and later sends those files to
 * the server. init installs a single shared instance as the default handler and keeps the handler
 * it replaced. On a crash, uncaughtException formats a report of time, user, memory, app and
 * device details plus the stack trace, writes it to a file named by timestamp, passes the crash to
 * the previous handler, then kills the process. uploadCrashLogs works only after init; it uploads
 * one file per background pass and deletes it on success.
 */
package com.synetix.joywok.helper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.synetix.joywok.MyApp;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.net.wrap.BaseWrap;
import com.synetix.joywok.global.FilePath;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.net.LogReq;
import com.synetix.joywok.net.core.BaseReqCallback;
import com.synetix.joywok.util.FileUtil;
import com.synetix.joywok.util.TimeUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.FileUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Shared instance set by init; while it is null, uploadCrashLogs does nothing.
	 */
	private static CrashHandler mInstance = null;
	/**
	 * The handler that was the default before init, called after the report is written so its
	 * behaviour still runs.
	 */
	private Thread.UncaughtExceptionHandler mPreviousCrashHandler = null;
	
	private Context mContext = null;
    private String appVerName = null;
    private String OsVer = null;
    private String vendor = null;
    private String model = null;
	
	/**
	 * The device and version lines do not change while the process runs, so each is built once
	 * here as a "key:value" string.
	 */
	private CrashHandler(Context context) {
		mContext = context;
		appVerName = "appVerName:"+MyApp.getAppVerson(mContext);
		OsVer = "OsVer:"+Build.VERSION.RELEASE;
		vendor = "vendor:"+Build.MANUFACTURER;
		model = "model:"+Build.MODEL;
	}
	
	/**
	 * Each call with a non-null context installs a new instance; a second call makes the earlier
	 * instance its previous handler, so both would handle a crash.
	 */
	public static void init(Context context) {
		if(context != null) {
			mInstance = new CrashHandler(context);
			// The old default must be read before setDefaultUncaughtExceptionHandler; read
			// afterwards it would be this instance, and uncaughtException would call itself
			// forever.
			mInstance.mPreviousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(mInstance);
		}
	}
	
	public static void uploadCrashLogs() {
		if(mInstance != null) {
			mInstance.asyncUploadCrashFiles();
		}
	}
	
	//应用中无捕获到的异常时的处理
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
        StatisticsHelper.exceptionStop();
        
		// Renders the full stack trace, including causes, into a string for the report.
		Writer w = new StringWriter();
		PrintWriter printWriter = new PrintWriter(w);
		ex.printStackTrace(printWriter);
		String exTrace = w.toString();
		// The same millisecond timestamp is the report's logTime and the key for its file name.
		String time = TimeUtil.fromatMillisecond("yyyyMMddHHmmssSSS", System.currentTimeMillis());
		
		// getMessage() may be null; fomatCrashInfo checks for empty before using it.
		writeExToFile(time, ex.getMessage(), exTrace);
		
		// The report is already on disk here, so it survives even if the previous handler ends the
		// process.
		if(mPreviousCrashHandler != null) {
			mPreviousCrashHandler.uncaughtException(thread, ex);
		}
		
		// Ends the process even when there is no previous handler or it returns.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	private void asyncUploadCrashFiles() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				doUploadCrashFiles();	
			}	
		};
		Thread thread = new Thread(runnable);
		// Priority 3 is below Thread.NORM_PRIORITY (5), so the upload yields to normal work.
		thread.setPriority(3);
		thread.start();
	}
	
	/**
	 * Each pass uploads only the first entry of the folder listing. After a successful upload the
	 * file is deleted, and if more files were listed a new pass lists the folder again. With 3
	 * files: upload and delete one, pass on 2, then on 1, which starts no further pass. If the
	 * first entry is not a file, its content is empty, or the upload fails, the chain stops and
	 * the files wait for the next uploadCrashLogs.
	 */
	private void doUploadCrashFiles() {
		File folder = FilePath.getCrashFolder(mContext);
		if(folder != null) {
			File[] files = folder.listFiles();
			if(files != null && files.length > 0) {
				final File file = files[0];
				if(file.isFile()) {
					final File[] f_files = files;
					String log = FileUtils.readFile(file);
					if(!TextUtils.isEmpty(log)) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("crashlog", log);
						LogReq.upload(mContext, params, new BaseReqCallback<BaseWrap>() {
							@Override
							public void onSuccess(BaseWrap wrap) {
								super.onSuccess(wrap);
								FileUtil.delFile(file);
								// f_files was listed before the delete, so a length above 1 means
								// at least one other file was present.
								if(f_files != null && f_files.length > 1) {
									asyncUploadCrashFiles();
								}
							}
						});	
					}
				}
			}
		}
	}
	
	/**
	 * Picks the first crash file just as doUploadCrashFiles does, but sends it through
	 * MobclickAgent.reportError and does not delete it.
	 */
	private void doUploadCrashFiles_toUM(){
		File folder = FilePath.getCrashFolder(mContext);
		if(folder != null) {
			File[] files = folder.listFiles();
			if(files != null && files.length > 0) {
				final File file = files[0];
				if(file.isFile()) {
					String log = FileUtils.readFile(file);
					if(!TextUtils.isEmpty(log)) {
						MobclickAgent.reportError(mContext, log);
					}
				}
			}
		}
	}
	
	//将异常信息写入文件
	private void writeExToFile(String time, String exHeader, String exTrace) {
		String exinfo = fomatCrashInfo(time, exHeader, exTrace);
		if(!TextUtils.isEmpty(exinfo)) {
			// The file path comes from the crash folder and the timestamp; a null path means
			// nothing is written.
			File file = FilePath.getCrashFile(mContext, time);
			if(file != null) {
				FileUtils.writeFile(file, exinfo);
			}
		}
	}
	
	/**
	 * Report layout, each line ended by CRLF: a leading CRLF, a plus-sign line, logTime, optional
	 * user line, optional memory line, app version, OS version, vendor, model, the trace in
	 * braces, then a closing minus-sign line with no CRLF after it.
	 */
	private String fomatCrashInfo(String time, String exHeader, String exTrace) {
		String lineSeparator = "\r\n";
		StringBuilder sb = new StringBuilder(lineSeparator);
		
		String logTime = "logTime:"+time;
		String crashDump = "crashDump:{"+exTrace+"}";
		
		String userinfo = null;
		JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
		if(dataHelper != null) {
			JMUser user = dataHelper.getUser();
			if(user != null) {
				StringBuffer usb = new StringBuffer();
				usb.append("uname=")
				   .append(user.name)
				   .append(";uid=")
				   .append(user.id);
				userinfo = usb.toString();
			}
		}
		
		StringBuffer memInfo = null;
		// Memory figures are added only when the message contains "memory" in any case; for
		// example, "Out of memory" matches after lowercasing.
		if(!TextUtils.isEmpty(exHeader) && exHeader.toLowerCase().contains("memory")) {
			memInfo = new StringBuffer();
			Runtime runtime = Runtime.getRuntime();
			int totalMem = (int)runtime.totalMemory();
			int maxMem = (int)runtime.maxMemory();
			memInfo.append("totalMem=")
				   .append(totalMem)
				   .append(";maxMem=")
				   .append(maxMem);
		}
		
		sb.append("++++++++++++++++++++++++++++").append(lineSeparator);		
		sb.append(logTime).append(lineSeparator);
		if(userinfo != null) {
			sb.append(userinfo).append(lineSeparator);
		}
		if(memInfo != null) {
			sb.append(memInfo.toString()).append(lineSeparator);
		}
		sb.append(appVerName).append(lineSeparator);
		sb.append(OsVer).append(lineSeparator);
		sb.append(vendor).append(lineSeparator);
		sb.append(model).append(lineSeparator);
		sb.append(crashDump).append(lineSeparator);
		sb.append("---------------------------");
		return sb.toString();
	}
}
