package com.synetix.joywok.net;

import android.text.TextUtils;

import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.entity.db.GlobalContact;
import com.synetix.joywok.helper.FileHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReqUtil {

	/**
	 * Puts access_token and the current domain's id into the map only when both exist. If the
	 * stored token is empty or no domain is current, it returns false and leaves the map
	 * unchanged.
	 */
	public static boolean appendTokenDomainParams(Map<String, String> contentValues) {
		boolean flag = false;

		String token = Preferences.getString(Preferences.KEY.TOKEN, null);
		if(TextUtils.isEmpty(token)) {
			Lg.w("ReqUtil/token/params error.");
			return flag;
		}

		JMDomain curDomain = JWDataHelper.shareDataHelper().getCurrentDomain();
		if(curDomain == null) {
			Lg.w("ReqUtil/domain/params error.");
			return flag;
		}

		contentValues.put("access_token", token);
		contentValues.put("domain_id", curDomain.id);
		flag = true;
		return flag;
	}

	/**
	 * Same as above but without the domain; it returns false when no token is stored.
	 */
	public static boolean appendTokenParams(Map<String, String> contentValues) {
		boolean flag = false;

		String token = Preferences.getString(Preferences.KEY.TOKEN, null);
		if(TextUtils.isEmpty(token)) {
			Lg.w("ReqUtil/token/params error.");
			return flag;
		}

		contentValues.put("access_token", token);
		flag = true;

		return flag;
	}

	/**
	 * Adds "uid=" for the current user, joining with "&" unless the URL has no "?" (then it uses
	 * "?") or already ends in "&". For example, "/a?x=1" becomes "/a?x=1&uid=5". getUser() must
	 * return a user.
	 */
	public static String urlAppendUid(String url) {
		StringBuffer urlBuf = new StringBuffer(url);
		final JMUser user = JWDataHelper.shareDataHelper().getUser();

		if (url.contains("?")) {
			if (!url.endsWith("&")) {
				urlBuf.append("&");
			}

			urlBuf.append("uid=").append(user.id);
		} else {
			urlBuf.append("?uid=").append(user.id);
		}

		return urlBuf.toString();
	}

	public static String gbEncoding(final String gbString) {
		char[] utfBytes = gbString.toCharArray();
		String unicodeBytes = "";

		for (int charIndex = 0; charIndex < utfBytes.length; charIndex++) {
			String hexB = Integer.toHexString(utfBytes[charIndex]);

			// \\u 转义需要 4 位十六进制
			while (hexB.length() < 4) {
				hexB = "0" + hexB;
			}

			unicodeBytes = unicodeBytes + "\\u" + hexB;
		}

		return unicodeBytes;
	}

	/**
	 * Puts each local file's url into localFileContainer and returns JSON for the cloud files.
	 * Files whose type enum is -10 are logged and dropped. A null argument yields "".
	 */
	public static String divideAttachmentsForUpload(final List<JMAttachment> files,
													final List<String> localFileContainer) {
		String jwfilesJson = "";

		if(localFileContainer == null) {
			Lg.e("ReqUtil/divideAttachmentsForUpload/localFileContainer conn't be null !");
			return jwfilesJson;
		}

		if(files == null) {
			return jwfilesJson;
		}

		List<JMAttachment> cloudFiles = new ArrayList<>();
		for(JMAttachment file : files) {
			if(FileHelper.isLocalFile(file)) {
				localFileContainer.add(file.url);
			} else if(file.getFile_type_enum() != -10) { // -10: 无效文件类型
				cloudFiles.add(file);
			} else{
				Lg.e("ReqUtil/divideAttachmentsForUpload/invalid file/" + file.name);
			}
		}

		jwfilesJson = formatCloudAttachmentsForUpload(cloudFiles);

		return jwfilesJson;
	}

	/**
	 * Produces [{"type":"…","id":"…"},…]. A null or empty list gives "[]".
	 */
	public static String formatCloudAttachmentsForUpload(final List<JMAttachment> files) {
		StringBuffer result = new StringBuffer("[");

		if(files != null && files.size() > 0) {
			int size = files.size();
			JMAttachment file;
			for(int i = 0; i < size; i++) {
				file = files.get(i);
				result.append("{");

				result.append("\"type\":").append("\"").append(file.file_type).append("\",");
				result.append("\"id\":").append("\"").append(file.id).append("\"");


				result.append("}");

				if(i < size - 1) {
					result.append(",");
				}
			}
		}

		result.append("]");

		return result.toString();
	}

	/**
	 * Quotes each contact id into a JSON-style array, so an empty list gives "[]". users must be
	 * non-null.
	 */
	public static String spellIDsFromUserList(List<GlobalContact> users) {
		StringBuffer buf = new StringBuffer("[");

		int size = users.size();
		for(int i = 0; i < size; i++) {
			buf.append("\"").append(users.get(i).id).append("\"");

			if(i < size - 1) {
				buf.append(",");
			}
		}

		buf.append("]");

		return buf.toString();
	}

}
