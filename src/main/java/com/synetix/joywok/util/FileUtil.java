/*
 * Helpers for copying, clearing, deleting and reading files, formatting byte counts, and turning a
 * Uri into a filesystem path. copyDir walks a tree recursively: it clears an existing target with
 * clearFilesInDir and copies each plain file with copyFile. saveData reuses clearFilesInDir before
 * writing a single page to external storage. copyFile and saveData print and swallow IO errors, so
 * callers get no signal that a copy or write failed, while readStream lets IOException propagate.
 */
package com.synetix.joywok.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class FileUtil {

    /**
     * An existing target loses only its plain files. Subdirectories in it are kept and merged with
     * the copied ones, so any subdirectory absent from srcDir survives the copy.
     */
    public static void copyDir(File srcDir, File tarDir) {
        if(tarDir.exists()){
            clearFilesInDir(tarDir);
        }else{
            tarDir.mkdirs();
        }

        // listFiles returns null when srcDir is not a directory or cannot be read. That case is
        // only logged, leaving the target created or cleared but not filled.
        File[] filelist = srcDir.listFiles();
        if(filelist != null){
            for (File file : filelist) {
                File tempFile = new File(tarDir, file.getName());
                if(file.isFile()){
                    copyFile(file, tempFile);
                }else {
                    copyDir(file, tempFile);
                }
            }
        }else {
            Lg.w("FileUtil/copyDir/error/" + srcDir);
        }


    }

    /**
     * Writes content as Joywok_datas/index.html under external storage, after deleting the plain
     * files already in that folder, so each call replaces the previous page.
     */
    public static void saveData(String content) {
        File dir = new File(Environment.getExternalStorageDirectory(),"Joywok_datas");

        if(dir.exists()){
            clearFilesInDir(dir);
        }else{
            dir.mkdirs();
        }

        File f = new File(dir.getAbsolutePath(),"index.html");


        BufferedWriter br = null;
        try {
            // FileWriter encodes with the platform default charset.
            br = new BufferedWriter(new FileWriter(f));
            br.write(content);
            br.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Only direct plain files are removed; subdirectories stay. dir must be an existing, readable
     * directory, because the array from listFiles is iterated without a null check.
     */
    public static void clearFilesInDir(File dir) {
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }

    }

    public static void copyFile(File src, File tar) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(tar));

            // Copies in 4 KB chunks until read returns -1 at end of stream.
            byte[] b = new byte[1024 * 4];
            int len = -1;
            while ((len = in.read(b)) > 0) {
                out.write(b, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete does not
     * remove a non-empty directory. A null or nonexistent file is a no-op.
     */
    public static void delFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isFile()) {
            file.delete();
            return;
        }

        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                delFile(f);
            }
            file.delete();

        }
    }


    /**
     * Decodes with the platform default charset in 8192-char chunks until read returns -1. Closing
     * the reader also closes is, and the finally block does this even when reading throws.
     */
    public static String readStream(InputStream is) throws IOException {
        Reader reader = null;
        try {
            reader = new InputStreamReader(is);
            char[] buf = new char[8192];
            StringBuilder sb = new StringBuilder();
            while (true) {
                int len = reader.read(buf);
                if (len < 0) {
                    break;
                }
                sb.append(buf, 0, len);
            }
            return sb.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }


    /**
     * 转合适的单位处理文件大小
     */
    public static String formatFileSize(long fileS) {//转换文件大小
        // Thresholds are powers of 1024. For example, 1536 bytes passes the KB test: 1536/1024 =
        // 1.5 formats as "   1.50", which trim turns into "1.50KB". Values under 1024 print as
        // whole bytes, such as "512B". String.format uses the default locale, so the decimal
        // separator can vary.
        double GB = 1024 * 1024 * 1024;
        float MB = 1024 * 1024;
        float KB = 1024;
        StringBuffer fileSizeString = new StringBuffer();

        if (fileS >= GB) {
            fileSizeString.append(String.format("%9.2f", Double.valueOf(fileS / GB))).append("GB");
        } else if (fileS >= MB) {
            fileSizeString.append(String.format("%7.2f", Float.valueOf(fileS / MB))).append("MB");

        } else if (fileS >= KB) {
            fileSizeString.append(String.format("%7.2f", Float.valueOf(fileS / KB))).append("KB");
        } else {
            fileSizeString.append(String.valueOf(fileS)).append("B");
        }
        return fileSizeString.toString().trim();
    }


    /**
     * A Uri with no scheme or the file scheme yields its path directly. A content Uri is resolved
     * by querying the MediaStore DATA column. Any other scheme, an empty cursor, or a missing
     * column returns null.
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        String filePath = null;
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            String projection[] = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri,
                    projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (index > -1) {
                        filePath = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return filePath;

    }
}
