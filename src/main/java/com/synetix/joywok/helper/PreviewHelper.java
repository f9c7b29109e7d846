/*
 * Opens attachments in a viewer chosen by type. toPreviewFile sends PDFs to PDFActivity, documents
 * (file_type "jw_n_doc" or type enum 1) to WebViewActivity on the server's docviewer URL with the
 * stored access token, and txt files to WatchTxtActivity. For txt, the bytes come from HttpCache
 * or are downloaded into the txt preview folder first. Text is decoded as UTF-8 when it starts
 * with the UTF-8 BOM and as GBK otherwise. Other attachments open nothing.
 */
package com.synetix.joywok.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.activity.WatchTxtActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.http.HttpCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PDFActivity;
import com.synetix.joywok.net.FileReq;
import com.synetix.joywok.net.core.DownloadCallback;
import com.synetix.joywok.util.Lg;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件文件预览工具类
 *
 */
public class PreviewHelper {
	
	public static void toPreviewFile(Activity context, JMAttachment file) {
		// Branch order decides the viewer: a pdf goes to the PDF viewer even with type enum 1, and
		// txt is reached only for files that are not documents.
		if ("pdf".equals(file.ext_name)) {
			previewPDF(context, file);
		} else if ("jw_n_doc".equals(file.file_type) || (file.getFile_type_enum() == 1) ) {
			previewDOC(context, file);
		} else if ("txt".equals(file.ext_name)) {
			previewTXT(context, file);
		}
	}
	
	private static void previewPDF(Activity context, JMAttachment file) {
		PDFActivity.newInstance(context, file);
	}
	
	private static void previewDOC(Activity context, JMAttachment file) {
		Intent i = new Intent(context, WebViewActivity.class);
		JWDataHelper instance = JWDataHelper.shareDataHelper();
		JMDomain dom = instance.getCurrentDomain();
		// Opens nothing when there is no current domain, attachment id or stored token.
		if (dom == null) {
			return ;
		}
		String viewer = Config.HOST_NAME;
		
		String access_token = Preferences.getString(Preferences.KEY.TOKEN, null);
		if (TextUtils.isEmpty(file.id) || TextUtils.isEmpty(access_token)) {
			return;
		}
		
		// E.g. HOST_NAME + "/api2/docviewer/viewer?id=42&access_token=<token>"; the token travels
		// in the query string.
		String url = new StringBuilder().append(viewer).append("/api2/docviewer/viewer?id=").append(file.id).append("&access_token=").append(access_token).toString();
		
		// Only when the config flag is on do xls and xlsx files ask the web view to change its
		// user agent.
		if (Config.PRIVIEW_XLS_FILE_SPECIAL && ("xlsx".equals(file.ext_name) || "xls".equals(file.ext_name))) {
			i.putExtra("ChangeUserAgent", true);
		}
		
		i.putExtra(WebViewActivity.SHARE_URL, false);
		i.putExtra("JMAttachment", file);
		i.putExtra(WebViewActivity.URL, url);
		i.putExtra(WebViewActivity.GO_BACK, false);
		context.startActivity(i);
		context.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
	}
	
	/**
	 * Public overload for any URL; the title extra is added only when non-empty, and no transition
	 * animation is set.
	 */
	public static void previewDOC(Context context, String url, String title) {
		Intent i = new Intent(context, WebViewActivity.class);
		i.putExtra(WebViewActivity.SHARE_URL, false);
		i.putExtra(WebViewActivity.URL, url);
		i.putExtra(WebViewActivity.GO_BACK, false);
		if (!StringUtils.isEmpty(title)) {
			i.putExtra("title", title);
		}
		context.startActivity(i);
	}
	
	public static void previewPDF(Context context, String url, String name) {
		PDFActivity.newInstance(context, url, name);
	}
	
	private static void previewTXT(final Activity context, final JMAttachment file) {
		if (file.download == null) {
			return;
		}
		
		// The waiting dialog is shown before the cache lookup. The cache branch dismisses it
		// before decoding, and the download branch dismisses it on completion, failed or not.
		JWDialog.showDialog(context, 0, context.getResources().getString(R.string.app_waiting));
		// The cache is keyed by the attachment's download path.
		byte[] data = HttpCache.shareHttpCache(null).getDataFromCache(file.download);
		if (data != null) {
			try {
				JWDialog.dismissDialog(null);
				String ss = getFileIncode(data);
				String text = "";
				// Decoding by charset name; an unsupported charset is caught below and nothing
				// opens.
				text = new String(data, ss);
				Intent i = new Intent(context, WatchTxtActivity.class);
				i.putExtra("TextName", file.name);
				i.putExtra("TextContent", text);
				context.startActivity(i);
				context.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//get url
			String url  = JWDataHelper.shareDataHelper().getFullUrl(file.download);
			if (Config.PRINT_NET_LOG) {
				Lg.d("PreviewHelper/url/"+url);
			}
			
			DownloadCallback cb = new DownloadCallback() {
				@Override
				public void onCompleted(Exception e, File result) {
					super.onCompleted(e, result);
					JWDialog.dismissDialog(null);
					if (e == null) {
						FileInputStream in = null;
						try {
							in = new FileInputStream(result);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						
						if (in != null) {
							// The buffer is sized to the downloaded file's length cast to int.
							byte[] data = new byte[(int) result.length()];
							try {
								in.read(data);
								String ss = getFileIncode(data);
								String text = "";
								text = new String(data, ss);
								Intent i = new Intent(context, WatchTxtActivity.class);
								i.putExtra("TextName", file.name);
								i.putExtra("TextContent", text);
								context.startActivity(i);
							} catch (Exception e1) {
								e1.printStackTrace();
							} finally {
								try {
									in.close();
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}
						} 
					}
					
				}
				@Override
				public void onProgress(long downloaded, long total) {
					super.onProgress(downloaded, total);
				}
			};
			String url1 = file.download;
			// getName keeps only the last path segment, and ".txt" is always appended; e.g.
			// a/notes.txt becomes notes.txt.txt inside the txt preview folder.
			String filename = new File(file.name + ".txt").getName();
			File tmp = new File(FileHelper.getDownloadTxtFolder(), filename);
			File dfile = new File(tmp.getAbsolutePath());
			FileReq.download(context, url1, dfile, cb, true);
		}
	}
	
	private static String getFileIncode(byte[] content) {
		// GBK is the default, so UTF-8 text without a BOM is still read as GBK.
		String ss = "GBK";
		// UTF-8 BOM
		if (content.length >= 3 && content[0] == (byte) 0xef && content[1] == (byte) 0xbb && content[2] == (byte) 0xbf) {
			ss = "UTF-8";
		}
		return ss;
	}
	
}
