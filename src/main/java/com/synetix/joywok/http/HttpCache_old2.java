/*
 * Disk-only cache of HTTP response bytes, built on DiskLruCache in the DIR_NAME directory and
 * keyed by the MD5 hex of each key. The constructor opens the cache synchronously under
 * mDiskCacheLock, so the starting flag is already false once shareHttpCache returns. The waits in
 * getDataFromCache and hasCache therefore pass straight through. clearCache deletes and reopens
 * the cache under the same lock, so other calls block rather than see a half-reset cache.
 */
package com.synetix.joywok.http;

import android.content.Context;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class HttpCache_old2 {

    private static HttpCache_old2 cacheInstance = null;
    private static final String DIR_NAME = "JoywokCache_http";
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 50;

    private Context mContext;
    private DiskLruCache mDiskLruCache;

    private final Object mDiskCacheLock = new Object();
    /**
     * Set to false after every open attempt, whether it succeeded or not. Readers then treat a
     * null mDiskLruCache as an unavailable cache.
     */
    private boolean mDiskCacheStarting = true;

    public static HttpCache_old2 shareHttpCache(Context context)
    {
        if(cacheInstance == null)
        {
            cacheInstance = new HttpCache_old2(context);
        }
        return cacheInstance;
    }

    private String convertKey(String inputKey){

        String cacheKey;

        if(inputKey == null)
        {
           cacheKey = "nullkey";
        } else {
            StringBuffer sb = new StringBuffer();
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(inputKey.getBytes());
                byte[] digest = md.digest();
                for (byte b : digest) {
                    sb.append(String.format("%02x", b & 0xff));
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            cacheKey = sb.toString();
        }
        return cacheKey;
    }

    private HttpCache_old2(Context context)
    {
        mDiskCacheStarting = true;
        if(context != null)
        {
            mContext = context;
        }

        synchronized (mDiskCacheLock)
        {
            initDiskLruCache();
        }

    }

    /**
     * Callers must hold mDiskCacheLock, because notifyAll needs the monitor; the constructor and
     * clearCache both call this inside synchronized blocks. If open throws, mDiskLruCache keeps
     * whatever it held before.
     */
    private void initDiskLruCache()
    {
        File cacheDir = getDiskCacheDir(mContext,DIR_NAME);
        try {
            mDiskLruCache = DiskLruCache.open(cacheDir,1,1,DISK_CACHE_SIZE);
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        } catch (IOException e){
            e.printStackTrace();
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    public void addDataToCache(String key,byte [] data)
    {
        try {
            String cacheKey = convertKey(key);
            synchronized (mDiskCacheLock) {
                DiskLruCache.Editor editor = null;
                OutputStream out = null;
                try {
                    // Writes straight to disk without checking mDiskCacheStarting, relying on the
                    // constructor having finished the open. edit returns null while another edit
                    // of the key is open, and the write is then skipped.
                    editor = mDiskLruCache.edit(cacheKey);
                    if(editor == null)
                    {
                        return;
                    }

                    out = new BufferedOutputStream(editor.newOutputStream(0),1024 * 4);
                    out.write(data);
                    // Closing before flush and commit pushes the buffered bytes into the entry.
                    // Any IOException aborts the editor, so no partial entry is published.
                    out.close();
                    mDiskLruCache.flush();
                    editor.commit();
                } catch (IOException e) {

                    e.printStackTrace();
                    try {
                        if(editor!=null){
                            editor.abort();
                        }
                        if(out!=null){
                            out.close();
                        }
                    }catch (IOException e1){}
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }

        // Reads the entry back under the same key after the lock is released; the returned bytes
        // are not used here.
        getDataFromCache(key);
    }

    public void removeDataFromCache(String key)
    {
        String cacheKey = convertKey(key);
        synchronized (mDiskCacheLock)
        {
            try {
                // Failures here are swallowed, including the one thrown when the cache failed to
                // open.
                mDiskLruCache.remove(cacheKey);
            } catch (Exception e){}
        }
    }

    public void clearCache()
    {
        synchronized (mDiskCacheLock)
        {
            try {
                // delete closes the cache and removes its directory. initDiskLruCache then reopens
                // an empty cache while the lock is still held.
                mDiskLruCache.delete();
            } catch (IOException e){
                e.printStackTrace();
            }
            initDiskLruCache();
        }
    }

    public byte[] getDataFromCache(String key)
    {
        String cacheKey = convertKey(key);
        byte[] data = null;
        synchronized (mDiskCacheLock)
        {
            while (mDiskCacheStarting)
            {

                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e){}
            }
            if(mDiskLruCache == null)
            {
                return null;
            }

            DiskLruCache.Snapshot snapshot = null;
            try {
                snapshot = mDiskLruCache.get(cacheKey);
                if(snapshot == null)
                {
                    return null;
                }
                InputStream in = snapshot.getInputStream(0);
                // The array is sized from the stored length and filled in a loop, since one read
                // may return fewer bytes than asked. off counts the bytes read so far: after reads
                // of 4096 and 5904, a 10000-byte entry is full and the loop stops.
                int length = (int) snapshot.getLength(0);
                data = new byte[length];
                if(in != null){
                    BufferedInputStream buffIn = new BufferedInputStream(in,1024*4);
                    int off = 0;
                    int n;
                    while (off < length && (n = buffIn.read(data, off, length - off)) != -1) {
                        off += n;
                    }
                }

            } catch (IOException e){
                 e.printStackTrace();
                 // An IOException yields null rather than a partly filled array, and finally
                 // closes the snapshot in either case.
                 data = null;
            } finally {
                if(snapshot != null)
                {
                    snapshot.close();
                }
            }
        }

        return data;
    }

    public boolean hasCache(String key)
    {
        String cacheKey = convertKey(key);
        synchronized (mDiskCacheLock)
        {
            while (mDiskCacheStarting)
            {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e){}
            }

            if(mDiskLruCache == null) {
                return false;
            }

            DiskLruCache.Snapshot snapshot = null;
            boolean result = false;
            try {
                snapshot = mDiskLruCache.get(cacheKey);

                // A non-null snapshot means the entry exists. It is closed at once, since only its
                // existence is needed.
                result = snapshot!=null?true:false;
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(snapshot != null)
                {
                    snapshot.close();
                }
            }

            return result;
        }

    }

    /**
     * Uses the external cache directory when storage is mounted and that directory exists,
     * otherwise the internal one. For example, DIR_NAME becomes <cacheDir>/JoywokCache_http.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        final String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalCacheDir()!=null) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        return new File(cachePath + File.separator + uniqueName);
    }


}
