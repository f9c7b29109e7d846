/*
 * Manages the app's working folders under external storage and prepares local files and images for
 * upload or display. Each folder getter builds its path on getExternalStorage and creates the
 * folder on first use, so the clear methods and compressImage can call them at any time. After a
 * clear deletes a folder, the next getter call creates it again. compressImage decodes a picture
 * at full size. When either side reaches 2160 pixels, it scales the picture to about two thirds
 * and writes a JPEG copy into the temporary folder, then returns the path to use. The other static
 * methods are lookups: MIME type, a free numbered filename, whether an attachment exists locally,
 * and an icon resource for an extension.
 */
package com.synetix.joywok.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.FileNameMap;
import java.net.URLConnection;

public class FileHelper {
	
	
	/**
	 * The result of mkdirs is not checked, so the returned File may name a folder that still does
	 * not exist.
	 */
	public static File getDownloadImageFolder() {
		File dir = new File(getExternalStorage(), "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	public static File getTemporaryFolder() {
		File dir = new File(getExternalStorage(), "temporary_file");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getDownloadTxtFolder() {
		File dir = new File(getExternalStorage(), "txt_preview");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Built by string concatenation with no trailing separator; the getters add their child folder
	 * names through the File constructor.
	 */
	public static String getExternalStorage() {
        return Environment.getExternalStorageDirectory() + "/Joywok";
    }
	
	public static void clearTemporaryFile() {
		FileUtil.delFile(getTemporaryFolder());
	}
	
	/**
	 * Each getter creates its folder just before FileUtil deletes it, and the next getter call
	 * creates it again.
	 */
	public static void clearAllJoywokFile() {
		FileUtil.delFile(getTemporaryFolder());
		FileUtil.delFile(getDownloadImageFolder());
		FileUtil.delFile(getDownloadTxtFolder());
	}
	
	/**
	 * Looks the name's extension up in the JDK's built-in file name map; returns null for an
	 * extension the map does not know.
	 */
	public static String getMimeType(String filename) {
        
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        
        String type = fileNameMap.getContentTypeFor(filename);
        
        return type;
    }
	
	/**
	 * check file  exists. if file is exists, create a (n) file.
	 * n = 1,2,3.... 
	 * @param file
	 * @return
	 */
	public static File getExistsFile(File file) {
		// A file that does not exist is returned unchanged. An existing one is given a numbered
		// sibling name instead.
		if (file.exists()) {
			String filename = file.getAbsolutePath();
			int lastdot = filename.lastIndexOf(".");
			String before = filename;
			String ext = "";
			// A dot counts as the extension separator only when it comes after the last path
			// separator, so for /a.b/c the whole path is kept as the base with no extension.
			if (lastdot > filename.lastIndexOf(File.separator) && filename.length() > lastdot) {
				before = filename.substring(0,lastdot);
				ext = "." + filename.substring(lastdot+1);
			}
			// Tries suffixes 1 to 99 in order; e.g. an existing /x/report.pdf gives
			// /x/report(1).pdf, or /x/report(2).pdf if (1) is taken. If all 99 exist, the original
			// file is returned.
			for (int i = 1; i < 100; i++) {
				String newname = before + "("+i+")" + ext;
				File newfile = new File(newname);
				if (!newfile.exists()) {
					file = newfile;
					break;
				} 
			}
		}
		return file;
	}
	public static boolean isLocalFile(JMAttachment file) {
		boolean b = false;
		// Attachments whose type enum is 4 never count as local; any other attachment counts as
		// local only when url names an existing file.
		if (file.getFile_type_enum() != 4) {
			if (!TextUtils.isEmpty(file.url))  {
				File img = new File(file.url) ;
				b = img.exists();
			} 
		}
		return b;
	}
	

	public static String compressImage(String filePath)
	{
		if (filePath.indexOf("file://") == 0) {
			filePath = filePath.substring(7);
		}
		String string = null;
		File dir = getTemporaryFolder();
		// The copy's name is the current millis, "_" and the last path segment, e.g.
		// <millis>_photo.png. The original extension is kept even though JPEG data is written.
		String filename = System.currentTimeMillis() + "_" +filePath.substring(filePath.lastIndexOf("/")+1);
		File file = new File(dir, filename);
		string = file.getAbsolutePath();
		Bitmap bitmap = getimage(filePath);    
		if (bitmap == null) {
			return filePath;
		}
		// Images under 2160 on both sides are not copied; their original path is returned.
		if(bitmap.getHeight() >=2160||bitmap.getWidth() >= 2160)
		{
			bitmap = reduce(bitmap);
			if (bitmap == null) {
				// A null from reduce makes the method return null.
				filePath = null;
			} else {
				try {
					FileOutputStream out = new FileOutputStream(string);
					// Always JPEG at quality 50, whatever the source format.
					boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
					out.close();
					
					bitmap.recycle();
					System.gc();
					// If compress reports failure or an IOException occurs, the original path is
					// returned, though the output file may already have been created.
					if (written) {
						filePath = string;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return filePath;
	}

	/*
	 * 采样率压缩
	 */
	private static Bitmap getimage(String srcPath) {
		// The bounds-only pass returns no bitmap; the second decode at sample size 1 loads the
		// full resolution and yields null for a file it cannot decode.
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;// 只读边,不读内容
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

		newOpts.inJustDecodeBounds = false;
		newOpts.inSampleSize = 1;// 设置采样率

		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return bitmap;
	}

	/*
	 * 按比例缩小尺寸
	 */
	public static Bitmap reduce(Bitmap bitmap) {
		// Scales both sides by 0.666 with filtering; e.g. 3000x2160 becomes about 1998x1439, one
		// step below the 2160 threshold.
		Matrix matrix = new Matrix(); 
		matrix.postScale(0.666f,0.666f); //长和宽放大缩小的比例
		bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
		return bitmap;
	}
	
	/**
	 * An instance method, unlike the rest of this class. It returns the input untouched only when
	 * both sides are strictly smaller than the target.
	 */
	public Bitmap reduce2(Bitmap btp, int width, int height, boolean canbigged)
	{
		if (btp.getWidth() < width && btp.getHeight() < height) {
			return btp;
		}
		float srcRatio = 1.0f;
		float dstRatio = 1.0f;
		
		BigDecimal dsrc_w = new BigDecimal(width);
		BigDecimal dsrc_h = new BigDecimal(height);
		BigDecimal sbtp_w = new BigDecimal(btp.getWidth());
		BigDecimal sbtp_h = new BigDecimal(btp.getHeight());
		// Each ratio is target over actual, truncated to four decimals; e.g. a target of 1000
		// against a width of 3000 gives 0.3333.
		srcRatio = dsrc_w.divide(sbtp_w,4,BigDecimal.ROUND_DOWN).floatValue();
		dstRatio = dsrc_h.divide(sbtp_h,4,BigDecimal.ROUND_DOWN).floatValue();
		// With canbigged true both axes take the smaller ratio and keep the aspect. Otherwise each
		// axis is stretched to its own ratio. Example: 2000x1000 into 1000x800 gives ratios 0.5
		// and 0.8, so 1000x500 with canbigged and 1000x800 without.
		if (canbigged) {
			if (srcRatio < dstRatio) {
				dstRatio = srcRatio;
			} else {
				srcRatio = dstRatio;
			}
		} 
		
		Matrix matrix = new Matrix(); 
		matrix.postScale(srcRatio, dstRatio); //长和宽放大缩小的比例
		btp = Bitmap.createBitmap(btp, 0, 0, btp.getWidth(), btp.getHeight(), matrix, true);
		return btp;
	}
	
	public static int getFileIcon(String ext) {
		
		// Falls back to the unknown-file icon. Matching is case-sensitive on a bare lowercase
		// extension, and ext must be non-null because later branches call ext.equals.
		int res = R.drawable.file_not_know_icon_r;
		if ("ai".equals(ext)) {
			res = R.drawable.file_ai_icon;
		} else if (ext.equals("doc")) {
			res = R.drawable.file_doc_icon;
		} else if (ext.equals("docx")) {
			res = R.drawable.file_doc_icon;
		} else if ("gif".equals(ext)) {
			res = R.drawable.file_gif_icon;
		} else if ("mp3".equals(ext)) {
			res = R.drawable.file_mp3_icon;
		} else if ("pdf".equals(ext)) {
			res = R.drawable.file_pdf_icon;
		} else if (ext.equals("ppt")) {
			res = R.drawable.file_ppt_icon;
		} else if (ext.equals("pptx")) {
			res = R.drawable.file_ppt_icon;
		} else if ("psd".equals(ext)) {
			res = R.drawable.file_psd_icon;
		} else if (ext.equals("xls")) {
			res = R.drawable.file_xls_icon;
		} else if (ext.equals("xlsx")) {
			res = R.drawable.file_xls_icon;
		} else if ("zip".equals(ext)) {
			res = R.drawable.file_zip_icon;
		} else if ("mp4".equals(ext)) {
			res = R.drawable.file_mp4_icon;
		}
		
		return res;
	}
	
	
}
