/*
 * Stores and reads arbitrary byte streams on disk under string keys, using one DiskLruCache capped
 * at 50MB in the directory chosen by getDiskCacheDir. shareHttpCache hands out one shared
 * instance, built on first use and rebuilt whenever the previous open failed. Writers pass an
 * InputStream to saveStreamData, readers get the value's stream through a CacheReader callback,
 * and hasCacheForKey only probes. The public methods are synchronized, so calls on the shared
 * instance never overlap.
 */
package com.synetix.joywok.support;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.synetix.joywok.util.Lg;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {
	private DiskLruCache mDiskLruCache;
	
	private Context mContext = null;
	
	private static final String DIR_NAME = "JoywokCache_file";
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 50;//50MB
	
	/**
	 * Receives the cached value's stream, which is closed once the callback returns, so it must be
	 * read fully inside the callback.
	 */
	public static interface CacheReader {
		public void onCachedInputStreamOpen(InputStream is);
	}
	
	private static FileCache cacheInstance = null;
	/**
	 * Once an instance exists, later calls ignore their context, unless mDiskLruCache is null
	 * after a failed open or reopen; then the next call builds a new instance and tries opening
	 * again.
	 */
	public static synchronized FileCache shareHttpCache(Context context){
		if (cacheInstance == null || cacheInstance.mDiskLruCache == null) {
			cacheInstance = new FileCache(context);
		}
		return cacheInstance;
	}
	
	private FileCache(Context context) {
		if (context == null) throw new RuntimeException("Context needed !!!");
		
		mContext = context.getApplicationContext();
		initCache();
	}
	
	private void initCache() {
		final File diskCacheDir = getDiskCacheDir(mContext,DIR_NAME);
		try {
			// Uses app version 1 and one value per entry, so index 0 is the only stream. If this
			// throws, mDiskLruCache is left null and every access method returns false.
			mDiskLruCache = DiskLruCache.open(diskCacheDir,1,1,DISK_CACHE_SIZE);
		} catch (IOException e) {
			mDiskLruCache = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * DiskLruCache.delete closes the cache and removes its files, so initCache must follow to
	 * reopen an empty cache; without it, later calls would use a closed cache.
	 */
	public synchronized void clearCache() {
		if (mDiskLruCache != null) {
			try {
				mDiskLruCache.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		initCache();
	}
	
	/**
	 * The finally block closes the caller's stream whenever the try is reached, so the caller
	 * gives up ownership of it. The method returns false for an empty key, a null stream, an
	 * unopened cache or any IOException, and in the IOException case it aborts the edit.
	 */
	public synchronized boolean saveStreamData(String key,InputStream is) {
		boolean result = false;
		if (TextUtils.isEmpty(key)) return result;
		if (is == null) return result;
		
		if (mDiskLruCache == null) {
			Lg.e("FileCache/the DiskLruCache is invalid...");
			return result;
		}
		
		DiskLruCache.Editor editor = null;
		OutputStream os = null;
		InputStream inputSteam = is;
		try {
			editor = mDiskLruCache.edit(key);
			// edit returns null while another edit of the same key is still open.
			if (editor == null) {
				Lg.e("FileCache/Can't open a deitor with a key/" + key);
				return result;
			}
			
			final byte[] byteArray = new byte[1024 * 512];
			os = editor.newOutputStream(0);
			int readLen = 0;
			// read returns -1 at end of stream, which ends the loop; each pass copies up to 512KB.
			while((readLen = inputSteam.read(byteArray)) > 0) {
				os.write(byteArray,0,readLen);
				os.flush();
			}
			
			mDiskLruCache.flush();
			// Only after commit does get(key) return a snapshot for the new value.
			editor.commit();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			if (editor != null) {
				try {
					editor.abort();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			try {
				inputSteam.close();
				os.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns true only after the callback has run on the value's stream, and false for an empty
	 * key, a null reader, an unopened cache, a missing key or an IOException.
	 */
	public synchronized boolean readCachedStreamData(String key,CacheReader cacheReader) {
		boolean result = false;
		if (TextUtils.isEmpty(key)) return result;
		if (cacheReader == null) return result;
		if (mDiskLruCache == null) {
			Lg.e("FileCache/the DiskLruCache is invalid...");
			return result;
		}
		
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskLruCache.get(key);
			if (snapshot == null) {
				Lg.e("FileCache/Can't get a snapshot with a key/" + key);
				return result;
			}
			
			final InputStream is = snapshot.getInputStream(0);
			cacheReader.onCachedInputStreamOpen(is);
			
			result = true;
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return result;
	}
	
	/**
	 * Opens and immediately closes a snapshot just to learn whether a committed value exists for
	 * key.
	 */
	public synchronized boolean hasCacheForKey(String key) {
		boolean result = false;
		if (TextUtils.isEmpty(key)) return result;
		if (mDiskLruCache == null) {
			Lg.e("FileCache/the DiskLruCache is invalid...");
			return result;
		}
		
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskLruCache.get(key);
			if (snapshot == null) {
				Lg.e("FileCache/Can't get a snapshot with a key/" + key);
				return result;
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return result;
	}
	
	/**
	 * Uses the external cache directory when storage is mounted and that directory is available,
	 * otherwise the internal cache directory, and appends uniqueName as a subdirectory.
	 */
	private static File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalCacheDir() != null) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }
}
