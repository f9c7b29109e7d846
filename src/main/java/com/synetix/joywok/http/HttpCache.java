/*
 * Stores and retrieves HTTP response bytes through a process-wide FileCache, naming each entry by
 * the MD5 hex of a caller-supplied key. Callers get the single instance from shareHttpCache. They
 * must pass the same key string to addDataToCache, getDataFromCache and hasCache, since all three
 * hash it the same way.
 */
package com.synetix.joywok.http;

import android.content.Context;

import com.synetix.joywok.support.FileCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class HttpCache {

    private static HttpCache cacheInstance = null;


    private Context mContext;

    public static HttpCache shareHttpCache(Context context)
    {
        if(cacheInstance == null)
        {
            cacheInstance = new HttpCache(context);
        }
        return cacheInstance;
    }

    /**
     * Maps any key to a fixed 32-character lowercase hex name, two digits for each of the 16 MD5
     * bytes; a null key maps to a fixed literal instead. b & 0xff turns a byte such as -1 into
     * 255, printed as "ff".
     */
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

    private HttpCache(Context context)
    {
        if(context != null)
        {
            mContext = context;
        }

        FileCache.shareHttpCache(mContext);
    }

    public void addDataToCache(String key,byte [] data)
    {
        String realKey = convertKey(key);
        FileCache.shareHttpCache(mContext).saveStreamData(realKey,new ByteArrayInputStream(data));
    }

    public void clearCache()
    {
    }

    public byte[] getDataFromCache(String key)
    {
        String realKey = convertKey(key);
        // The callback copies the entry into baos in 4 KB chunks. On a read error the buffer is
        // reset, so a partly read entry is never returned.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileCache.shareHttpCache(mContext).readCachedStreamData(realKey, new FileCache.CacheReader() {
            @Override
            public void onCachedInputStreamOpen(InputStream is) {
                byte[] buf = new byte[4096];
                int len ;

                try {
                    while(( len = is.read(buf)) != -1){
                        baos.write(buf,0,len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    baos.reset();
                }
            }
        });

        // An empty buffer yields null rather than a zero-length array. This happens when the
        // callback never ran, read nothing or failed.
        byte[] ret = null;
        if(baos.size() > 0)
           ret = baos.toByteArray();

        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;

    }

    public boolean hasCache(String key) {
        String realKey = convertKey(key);
        return  FileCache.shareHttpCache(mContext).hasCacheForKey(realKey);
    }
}
