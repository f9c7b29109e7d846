/*
 * Two-level cache of HTTP response bytes: an in-memory LruCache sized from the heap, backed by a
 * DiskLruCache opened on a background task. Until InitDiskCacheTask finishes, mDiskCacheStarting
 * stays true, so disk reads and writes wait on mDiskCacheLock until the task notifies them. Reads
 * try memory, then disk, and copy disk hits back into memory. Writes go to memory first, then to
 * disk, under the MD5 key from convertKey.
 */
package com.synetix.joywok.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.synetix.joywok.util.Lg;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class HttpCache_old {

    private static HttpCache_old cacheInstance = null;
    /**
     * 50 MB disk budget: 1024 * 1024 * 50 = 52,428,800 bytes.
     */
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 50;
    private static final int MEMORY_CACHE_SIZE = 1024 * 20;

    private Context mContext;
    private DiskLruCache mDiskLruCache;
    private LruCache<String,byte[]> mMemoryCache;
    private final Object mDiskCacheLock = new Object();
    /**
     * Guarded by mDiskCacheLock and true while the disk cache is being opened, so callers must
     * wait before touching mDiskLruCache.
     */
    private boolean mDiskCacheStarting = true;

    public static HttpCache_old shareHttpCache(Context context)
    {
        if(cacheInstance == null)
        {
            cacheInstance = new HttpCache_old(context);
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

    public HttpCache_old(Context context)
    {
        mDiskCacheStarting = true;
        if(context != null)
        {
            mContext = context;
        }


        // The memory budget is counted in kilobytes: one eighth of the maximum heap. For example,
        // a 64 MB heap gives 65536 / 8 = 8192 KB, and a 2500-byte entry weighs 2500 / 1024 + 1 = 3
        // against it.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String,byte[]>(cacheSize){
            @Override
            protected int sizeOf(String key, byte[] data) {
                // This must use the same unit as cacheSize; every entry weighs at least 1 KB
                // against the limit.
                return data.length  / 1024 + 1;
            }
        };

        new InitDiskCacheTask().execute();

    }

    public void addDataToCache(String key,byte [] data)
    {
        try {
            String cacheKey = convertKey(key);

            // The memory copy is stored before waiting on the disk lock, so getDataFromCache can
            // return it even while the disk cache is still opening.
            mMemoryCache.put(cacheKey,data);
            synchronized (mDiskCacheLock){
                while (mDiskCacheStarting)
                {
                    try {
                        mDiskCacheLock.wait();
                    } catch (InterruptedException e){}
                }
                // A failed open leaves mDiskLruCache null, and the data then lives only in memory.
                if(mDiskLruCache == null)
                {
                    return;
                }
                DiskLruCache.Editor editor = null;
                OutputStream out = null;
                try {
                    editor = mDiskLruCache.edit(cacheKey);
                    // edit returns null while another edit of this key is open, and the disk write
                    // is then skipped.
                    if(editor == null)
                    {
                        return;
                    }

                    // The stream is closed before commit so the buffered bytes reach the entry
                    // file. On an IOException the editor is aborted instead, so no half-written
                    // entry is kept.
                    out = new BufferedOutputStream(editor.newOutputStream(0),1024 * 4);
                    out.write(data);
                    out.close();
                    mDiskLruCache.flush();
                    editor.commit();
                } catch (IOException e) {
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

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void removeDataFromCache(String key)
    {
        String cacheKey = convertKey(key);
        // Removes the key from both levels. Any failure on the disk side is ignored.
        synchronized (mDiskCacheLock)
        {
            mMemoryCache.remove(cacheKey);
            try {
                mDiskLruCache.remove(cacheKey);
            } catch (Exception e){}
        }
    }

    public void clearCache()
    {
        // delete closes the cache and removes its directory. mDiskCacheStarting is set back to
        // true inside the lock, so later reads and writes wait until the new InitDiskCacheTask
        // reopens it.
        synchronized (mDiskCacheLock)
        {
            mMemoryCache.evictAll();
            try {
                mDiskLruCache.delete();
            } catch (IOException e){}
            mDiskCacheStarting = true;
        }
        new InitDiskCacheTask().execute();
    }

    public byte[] getDataFromCache(String key)
    {
        String cacheMemoryKey = convertKey(key);
        byte[] data = mMemoryCache.get(cacheMemoryKey);
        if(data != null)
        {
            // A memory hit returns the cached array itself, so the caller shares it with the
            // cache.
            return data;

        } else {
            String cacheKey = cacheMemoryKey;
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
                    // The stored length sizes the array. The loop keeps reading until the array is
                    // full or the stream ends, because one read may return fewer bytes than asked.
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
                     data = null;
                } finally {
                    if(snapshot != null)
                    {
                        snapshot.close();
                    }
                }
            }
            if(data != null)
            {
                // Disk hits are copied into memory so the next lookup skips the disk lock.
                mMemoryCache.put(cacheMemoryKey,data);
            }
            return data;
        }
    }

    /**
     * Opens the disk cache off the calling thread. Whether opening succeeds or throws, finally
     * clears the starting flag and wakes all waiters, which then find either a ready cache or
     * null.
     */
    class InitDiskCacheTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            synchronized (mDiskCacheLock)
            {
                File cacheDir = getDiskCacheDir(mContext,"JoywokCache");
                Lg.d("HttpCache/InitDiskCacheTask/doInBackground/cacheDir/"+cacheDir);
                try {
                    mDiskLruCache = DiskLruCache.open(cacheDir,1,1,DISK_CACHE_SIZE);
                } catch (IOException e){
                    mDiskLruCache = null;
                    e.printStackTrace();
                } finally {
                    mDiskCacheStarting = false;
                    mDiskCacheLock.notifyAll();
                }
            }
            return null;
        }
    }

    /**
     * Uses the external cache directory when storage is mounted and that directory exists,
     * otherwise the internal one. For example, "JoywokCache" becomes <cacheDir>/JoywokCache.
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
