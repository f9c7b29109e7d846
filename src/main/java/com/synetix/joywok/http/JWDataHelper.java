/*
 * Central app-wide helper that turns relative API paths into request URLs, runs HTTP work on a
 * small thread pool and puts images into views. A single instance is built by initDatahelper and
 * shared through shareDataHelper. It holds the signed-in user and the current domain, whose id is
 * added as domain_id to relative URLs, cache keys and posted forms. Reads use getFullUrl (host,
 * access token, domain) for the request and getDomainUrl (host, domain) as the cache key, then
 * queue an HttpGet; posts queue an HttpPost. The task queue runs the newest task first and fails
 * the oldest one when it overflows.
 */
package com.synetix.joywok.http;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.synetix.joywok.R;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMData;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.image.CircleImageView;
import com.synetix.joywok.net.Paths;
import com.synetix.joywok.support.ImageManager;
import com.synetix.joywok.util.XUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class JWDataHelper {

    /**
     * Set once by initDatahelper and null until then, so shareDataHelper returns null before
     * initialization.
     */
    private static JWDataHelper mDataHelperInstance = null;

    /**
     * Path of the "temp" folder under the cache directory; the constructor sets it and clearCache
     * sweeps it.
     */
    public static String tempDir;
    private HttpCache mCacheInstance;
    private JMUser mUser;
    /**
     * Domains left by pushDomain, restored in reverse order by popDomain.
     */
    public Stack<JMDomain> stackDomain = new Stack<JMDomain>();

    /**
     * The current domain starts with an empty id, which initUserAndDomain reads as "no domain
     * chosen yet"; the enterprise domain is the user's domain of type 0, if there is one.
     */
    private JMDomain mCurrentDomain = null, mEnterpriseDomain = null;

    /**
     * Paths starting with this prefix get only the host prepended, with no token or domain_id.
     */
    private String mPublicResourcePath = "/public/";

    /**
     * Runs every HttpGet and HttpPost passed through addAsyncTask, with a TaskQueue as its work
     * queue.
     */
    private ThreadPoolExecutor mThreadPoolGet;

    private Context mContext;
    private int poolSize;
    private final static int MAX_POOL_SIZE = 10;
    private final static int MIN_POOL_SIZE = 1;
    /**
     * Zero until the first getSampleSize call, which fills it once for all callers.
     */
    private static int sMaxImageSize; // 图片支持的最大尺寸

    private JWDataHelper(int poolSize, Context ctx) {
        mContext = ctx;
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache directory is the fallback.
        File cacheDir = ctx.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = ctx.getCacheDir();
        }
        File dir = new File(cacheDir, "temp");
        dir.mkdirs();
        tempDir = dir.toString();

        mCacheInstance = HttpCache.shareHttpCache(ctx);

        // The pool size is clamped to 1..10; for example 0 becomes 1 and 12 becomes 10.
        if (poolSize < MIN_POOL_SIZE) {
            poolSize = MIN_POOL_SIZE;
        }
        if (poolSize > MAX_POOL_SIZE) {
            poolSize = MAX_POOL_SIZE;
        }
        this.poolSize = poolSize;

        // Because core and maximum sizes are equal, the executor hands surplus tasks to this
        // queue's offer, which inserts at the head, so workers take the newest waiting task first.
        BlockingQueue<Runnable> mGetTasks = new TaskQueue<Runnable>();

        // With core and maximum sizes equal, no thread beyond the core is created, so the zero
        // keep-alive never applies.
        mThreadPoolGet = new ThreadPoolExecutor(
                poolSize, // core
                poolSize, // max
                0,        // keep alive
                TimeUnit.MILLISECONDS,
                mGetTasks
        );

        // An empty id makes initUserAndDomain choose a domain on its first call.
        mCurrentDomain = new JMDomain();
        mCurrentDomain.id = "";
    }

    public static JWDataHelper shareDataHelper() {
        return mDataHelperInstance;
    }

    /**
     * Replaces the current domain without touching the stack and returns true only when the ids
     * differ; the current domain's id must be non-null for the comparison.
     */
    public boolean setCurrentDomain(JMDomain domain) {
        boolean found = false;
        if (!mCurrentDomain.id.equals(domain.id)) {
            mCurrentDomain = domain;
            found = true;
        }
        return found;
    }

    public JMDomain getCurrentDomain() {
        return mCurrentDomain;
    }

    /**
     * Looks the id up among the user's domains, ignoring case, then pushes the old current domain
     * and switches. Returns false when no user is loaded, the id is not found, or it is already
     * current; in those cases the stack is unchanged.
     */
    public boolean pushDomain(String domainID) {
        JMDomain dm = null;
        if (mUser != null) {
            for (JMDomain d : mUser.domain) {
                if (d.id.equalsIgnoreCase(domainID)) {
                    dm = d;
                    break;
                }
            }
        } else {
            return false;
        }

        boolean found = false;
        if (dm != null) {
            if (!mCurrentDomain.id.equals(dm.id)) {
                stackDomain.push(mCurrentDomain);
                mCurrentDomain = dm;
                found = true;
            }
        }
        return found;
    }

    /**
     * Does nothing on an empty stack, so an extra pop keeps the current domain.
     */
    public void popDomain() {
        if (!stackDomain.empty()) {
            mCurrentDomain = stackDomain.pop();
        }
    }

    /**
     * Resetting the domain id to empty and the user to null makes the next getUser or
     * getEnterpriseDomain reload the last user from preferences and choose a domain again.
     */
    public void clear() {
        mCurrentDomain = new JMDomain();
        mCurrentDomain.id = "";
        mEnterpriseDomain = null;
        mUser = null;
    }

    /**
     * Only the first call builds the instance, with a pool of 3 threads; later calls and their
     * contexts are ignored.
     */
    public static void initDatahelper(Context context) {
        if (mDataHelperInstance == null)
            mDataHelperInstance = new JWDataHelper(3, context);
    }


    /**
     * Lazily restores the user from the LAST_USER preference; the result stays null when nothing
     * is stored.
     */
    public JMUser getUser() {
        if (mUser == null) {
            initUserAndDomain(null);
        }
        return mUser;
    }

    /**
     * Also triggers the lazy load, so the result is null when no user is stored or the user has no
     * domain of type 0.
     */
    public JMDomain getEnterpriseDomain() {
        if (mUser == null) {
            initUserAndDomain(null);
        }
        return mEnterpriseDomain;
    }

    /**
     * With a null argument, the user is parsed from the JSON stored under LAST_USER; an empty
     * stored string leaves everything unchanged.
     */
    public void initUserAndDomain(JMUser u) {
        if (u == null) {
            String lasUserString = Preferences.getString(Preferences.KEY.LAST_USER, "");
            if (lasUserString.length() > 0) {
                u = GsonHelper.gsonInstance().fromJson(lasUserString, JMUser.class);
            }
        }

        if (u == null) {
            return;
        }
        // A new user object without departments keeps the departments of the one it replaces, so a
        // partial refresh does not drop them.
        if (mUser != null) {
            if (mUser.depts != null && mUser.depts.length > 0) {
                if (u.depts == null || u.depts.length == 0) {
                    u.depts = mUser.depts;
                }
            }
        }
        mUser = u;
        // A domain is chosen only when none is set yet, so an already chosen domain survives a
        // user refresh.
        if (mCurrentDomain == null || StringUtils.isEmpty(mCurrentDomain.id)) {
            // The loop has no break, so if several domains have type 0, the last one wins.
            for (JMDomain d : mUser.domain) {
                // type 0 is the enterprise domain
                if (d.getType_enum() == 0) {
                    mEnterpriseDomain = d;
                    mCurrentDomain = mEnterpriseDomain;
                }
            }

            // Without an enterprise domain, the user's last external domain is used.
            if (mEnterpriseDomain == null && mUser.last_extdomain != null) {
                mCurrentDomain = mUser.last_extdomain;
            }

            // The last fallback is the first listed domain. With no domains at all, only an error
            // is logged and the current domain keeps its empty id.
            if (mCurrentDomain == null || StringUtils.isEmpty(mCurrentDomain.id)) {
                if (mUser.domain.length > 0) {
                    mCurrentDomain = mUser.domain[0];
                } else {
                    String errorDescritpion = String.format("Fatal Error!\nThe user '%s' doesn't belong any domain!", mUser.name);
                    Log.e("", errorDescritpion);
                }
            }

        }
    }

    /**
     * Picks 1, 2, 4 or 8 from the size already stored in outWidth and outHeight, comparing both
     * sides against the texture limit. For example, with a 2048 limit, 3000x1000 gives 2 and
     * 9000x100 gives 8; 8 is returned for any larger size.
     */
    public int getSampleSize(BitmapFactory.Options options) {
        if (sMaxImageSize == 0){
            // Uses the device's maximum texture size when known and 2048 otherwise; the value is
            // computed once and kept in the static field.
            int maxSize = ImageManager.getSupportMaxTextureSize();
            if (maxSize > 0) {
                sMaxImageSize = maxSize;
            } else {
                sMaxImageSize = 2048;
            }
        }
        return (options.outHeight < sMaxImageSize && options.outWidth < sMaxImageSize) ? 1 : (options.outHeight < sMaxImageSize * 2 && options.outWidth < sMaxImageSize * 2) ? 2 : (options.outHeight < sMaxImageSize * 4 && options.outWidth < sMaxImageSize * 4) ? 4 : 8;
    }

    /**
     * Passes the task to the pool; when all threads are busy, it waits in the TaskQueue, newest
     * first.
     */
    public void addAsyncTask(Runnable task) {
        mThreadPoolGet.execute(task);
    }

    /**
     * Appends name=value, preceded by '&' unless the URL ends in '?'. For example, "/a?x=1" with
     * "md5" and "abc" gives "/a?x=1&md5=abc". Name and value are inserted as given, without
     * encoding, and an empty URL returns "".
     */
    public String urlAppendingParam(String url, String name, String value) {
        String fullUrl;
        fullUrl = url;
        if (url.length() == 0) { return ""; }
        if (url.charAt(url.length() - 1) != '?') {
            fullUrl += "&";
        }
        fullUrl += name;
        fullUrl += "=";
        fullUrl += value;
        return fullUrl;
    }

    /**
     * Builds the cache key for a relative path: the host plus the path, plus domain_id unless the
     * path starts with "/public/". For example, "/api/feed?p=1" with domain "d1" gives host +
     * "/api/feed?p=1&domain_id=d1". No access token is added.
     */
    public String getDomainUrl(String oriUrl) {
        String fullURL;
        if (oriUrl == null || oriUrl.isEmpty()) {
            return "";
        }

        StringBuffer urlBuffer = new StringBuffer(Config.HOST_NAME);
        urlBuffer.append(oriUrl);
        int pos = oriUrl.indexOf(mPublicResourcePath);
        if (pos == 0) {
            fullURL = urlBuffer.toString();
        } else {
            if (oriUrl.charAt(oriUrl.length() - 1) != '?') {
                urlBuffer.append('&');
            }

            urlBuffer.append("domain_id=");
            urlBuffer.append(mCurrentDomain.id);
            fullURL = urlBuffer.toString();
        }
        return fullURL;
    }

    /**
     * Builds the URL that is actually requested. Absolute http, https, file and content URLs come
     * back unchanged, and "/public/" paths get only the host. Other paths get the host, then '?'
     * or '&', then access_token and domain_id. For example, "/api/users" with token T and domain
     * d1 gives host + "/api/users?access_token=T&domain_id=d1".
     */
    public String getFullUrl(String oriUrl) {
        String fullURL;
        if (oriUrl == null || oriUrl.length() == 0) {
            return "";
        }
        // The do/while(false) lets each case break out to the single return.
        do {

            if (isUrlSchemaValid(oriUrl)) {
                fullURL = oriUrl;
                break;
            }
            StringBuffer urlBuffer = new StringBuffer(Config.HOST_NAME);
            urlBuffer.append(oriUrl);
            int pos = oriUrl.indexOf(mPublicResourcePath);
            if (pos == 0) {
                fullURL = urlBuffer.toString();
                break;
            }
            int len = oriUrl.length();
            int lastChar = oriUrl.charAt(len - 1);
            // A trailing '?' already opens the query, so the token follows directly.
            if (lastChar != '?') { // url does not end with '?'
                if (oriUrl.contains("?")) { // the url with param
                    urlBuffer.append('&');
                } else {
                    urlBuffer.append('?');
                }
            }
            urlBuffer.append("access_token=");
            urlBuffer.append(Preferences.getString(Preferences.KEY.TOKEN, ""));
            // Here domain_id is always the last parameter, which getMD5JWDataAddNotDomainId relies
            // on to cut it off.
            urlBuffer.append("&domain_id=");
            urlBuffer.append(mCurrentDomain.id);
            fullURL = urlBuffer.toString();
        } while (false);
        return fullURL;
    }

    /**
     * Returns null for null or empty paths; otherwise looks up bytes under the getDomainUrl key.
     */
    public byte[] getCacheItem(String oriURL) {
        byte[] cacheData = null;
        String fullUrl;
        if (oriURL == null || oriURL.equalsIgnoreCase(""))
            return null;
        fullUrl = getDomainUrl(oriURL);
        cacheData = mCacheInstance.getDataFromCache(fullUrl);
        return cacheData;
    }

    /**
     * Stores bytes under the same getDomainUrl key that getCacheItem and getJWDataCache read.
     */
    public void addCacheItem(String relatedUrl, byte[] data) {
        String fullUrl = getDomainUrl(relatedUrl);
        mCacheInstance.addDataToCache(fullUrl, data);
    }

    public void addCacheItem(String relatedUrl, String filePath) {
        String path = filePath;
        if (path.indexOf("file://") == 0) {
            path = filePath.substring(7);
        }
        File f = new File(path);
        // The length is cast to int and the whole file is read in one call; on IOException the
        // stack trace is printed and nothing is cached.
        int len = (int) f.length();
        byte[] data = new byte[len];
        try {
            FileInputStream fis = new FileInputStream(path);
            fis.read(data, 0, len);
            fis.close();
            String fullUrl = getDomainUrl(relatedUrl);
            mCacheInstance.addDataToCache(fullUrl, data);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Decodes the cached bytes as UTF-8 and parses them as a JSON object into a table; returns
     * null when nothing is cached or parsing throws.
     */
    public Hashtable<String, Object> getJWDataCache(String oriUrl) {
        Hashtable<String, Object> dict = null;
        byte[] cacheData;
        String fullURL = getDomainUrl(oriUrl);
        cacheData = mCacheInstance.getDataFromCache(fullURL);
        if (cacheData != null) {
            try {
                String content = new String(cacheData, "UTF-8");
                dict = JMData.parseJsonObject(content, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dict;
    }

    /**
     * Queues a GET with caching enabled. The answer reaches the listener from the pool, and the
     * table returned here is null.
     */
    public Hashtable<String, Object> getJWData(String oriUrl, final HttpUtil.HttpUtilListener listener) {
        String fullUrl = getFullUrl(oriUrl);
        String domainUrl = getDomainUrl(oriUrl);
        boolean isUsingCache = true;
        return getJWData(fullUrl, domainUrl, listener, isUsingCache);
    }

    /**
     * Like getJWData, but the request carries the md5 of the cached answer, so that HttpGet does not
     * cache an unchanged answer again.
     */
    public Hashtable<String, Object> getMD5JWData(String oriUrl, final HttpUtil.HttpUtilListener listener) {
        return getJWData(appendCachedMD5(getFullUrl(oriUrl), oriUrl), getDomainUrl(oriUrl), listener, true);
    }

    /** getMD5JWData for a lookup that spans networks: the request carries no domain_id. */
    public Hashtable<String, Object> getMD5JWDataAddNotDomainId(String oriUrl, final HttpUtil.HttpUtilListener listener) {
        String fullUrl = getFullUrl(oriUrl);
        // Because getFullUrl puts domain_id last, cutting at its last "&domain_id=" removes only
        // that parameter; the cache key still includes the domain.
        int domainParam = fullUrl.lastIndexOf("&domain_id=");
        if (domainParam > 0) {
            fullUrl = fullUrl.substring(0, domainParam);
        }
        return getJWData(appendCachedMD5(fullUrl, oriUrl), getDomainUrl(oriUrl), listener, true);
    }

    /**
     * Reads the "JMStatus" entry of the cached answer and adds its md5 as a query parameter;
     * without a cached answer or an md5, the URL is returned unchanged.
     */
    private String appendCachedMD5(String fullUrl, String oriUrl) {
        Hashtable<String, Object> cached = getJWDataCache(oriUrl);
        JMStatus status = cached == null ? null : (JMStatus) cached.get("JMStatus");
        if (status == null || status.md5 == null) {
            return fullUrl;
        }
        return urlAppendingParam(fullUrl, "md5", status.md5);
    }

    /**
     * Same as the listener-only overload, but hands the activity to HttpGet.
     */
    public Hashtable<String, Object> getJWData(Activity activity, String oriUrl, final HttpUtil.HttpUtilListener listener) {
        String fullUrl = getFullUrl(oriUrl);
        String domainUrl = getDomainUrl(oriUrl);
        boolean isUsingCache = true;
        return getJWData(activity, fullUrl, domainUrl, listener, isUsingCache);
    }

    /**
     * Forwards with a null activity; the result arrives only through the listener.
     */
    private Hashtable<String, Object> getJWData(String fullUrl,
                                                String domainUrl,
                                                final HttpUtil.HttpUtilListener listener,
                                                boolean cacheEnabled) {
        Hashtable<String, Object> dict = null;
        getJWData(null, fullUrl, domainUrl, listener, cacheEnabled);
        return dict;
    }

    private Hashtable<String, Object> getJWData(Activity activity,
                                                String fullUrl,
                                                String domainUrl,
                                                final HttpUtil.HttpUtilListener listener,
                                                boolean cacheEnabled) {
        Hashtable<String, Object> dict = null;

        // The request goes to fullUrl, and domainUrl is passed alongside it, matching the key that
        // the cache readers use.
        HttpGet task = new HttpGet(activity,
                fullUrl,
                0, cacheEnabled, domainUrl);
        task.setListener(listener);
        addAsyncTask(task);
        return dict;
    }

    /**
     * Looks up the bitmap by the full URL with the token included, the same form of key that
     * setImageToView uses.
     */
    public Bitmap getCachedImageBitmap(String oriUrl) {
        String fullURL = getFullUrl(oriUrl);
        return ImageManager.getCachedBitmap(fullURL);
    }

    /**
     * Positive layout params win. MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to
     * the view's current size, which is 0 before layout; no params at all gives (0, 0).
     */
    public Point getLayoutSize(View view) {
        ViewGroup.LayoutParams lpm = view.getLayoutParams();
        Point size;

        if (lpm == null) {
            size = new Point(0, 0);
        } else {
            if (lpm.height > 0 && lpm.width > 0) {
                size = new Point(lpm.width, lpm.height);
            } else {
                size = new Point(view.getWidth(), view.getHeight());
            }
        }

        return size;
    }


    /**
     * Applies no filter or size and hands the full URL and default drawable straight to
     * ImageManager.
     */
    public void setImageToViewWithRelativeUrl(String oriUrl, ImageView imgView, int defaultDrawable) {
        String fullURL = getFullUrl(oriUrl);
        ImageManager.setImageToView(fullURL, imgView, defaultDrawable);
    }

    /**
     * Uses the view's layout size both for choosing the scale type and for loading.
     */
    public void setImageToView(int filterFlag, String oriUrl, ImageView imgView, int defaultDrawable) {
        Point size = getLayoutSize(imgView);
        setImageToView(filterFlag, oriUrl, imgView, defaultDrawable, size);

    }

    public void setLocalImageToView(String path, ImageView imageView, int defaultSrc) {
        if (!TextUtils.isEmpty(path)) {
            boolean valid = isUrlSchemaValid(path);
            String fullPath = valid ? path : "file://" + path;
            setImageToView(0, fullPath, imageView, defaultSrc, null);
        }
    }

    public void setLocalImageToView(int filterFlag, String path, ImageView imageView, Point size) {
        if (!TextUtils.isEmpty(path)) {
            boolean valid = isUrlSchemaValid(path);
            String fullPath = valid ? path : "file://" + path;
            setImageToView(filterFlag, fullPath, imageView, 0, size);
        }
    }

    /**
     * Builds a media store content URI from the id and loads it with flag -1, which leaves the
     * scale type unchanged and keeps loading asynchronous.
     */
    public void setThumbnailToImageView(long origId, ImageView imageView) {
        Uri uriThum = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(origId));
        if (uriThum != null) {
            String path  = uriThum.toString();
            if (!TextUtils.isEmpty(path)) {
                setImageToView(-1, path, imageView, 0, null);
            }
        }
    }

    /**
     * Only these four schemes count as absolute; anything else is treated as a server-relative
     * path.
     */
    private boolean isUrlSchemaValid(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("content://"));
    }

    /**
     * Shows a cached bitmap at once; otherwise it shows a placeholder while ImageManager loads the
     * image. An empty resolved URL shows the default drawable, but only if it is a positive
     * resource id.
     */
    public void setImageToView(int filterFlag, String oriUrl, ImageView imgView, int defaultDrawable, Point size) {
        if (imgView == null) {
            return;
        }
        do {
            // Paths starting with "/file/" are served under "/api2"; for example, "/file/42"
            // becomes "/api2/file/42" before the token is added.
            if (oriUrl != null && oriUrl.indexOf("/file/") == 0) {
                oriUrl = "/api2" + oriUrl;
            }
            String fullURL = getFullUrl(oriUrl);
            if (TextUtils.isEmpty(fullURL)) {
                if (defaultDrawable > 0) {
                    imgView.setImageResource(defaultDrawable);
                }
                break;
            }
            boolean asyncEnable = true;
            // Circle views keep their scale type and always load asynchronously.
            if (!(imgView instanceof CircleImageView)) {
                switch (filterFlag) {
                    // Flag 0 passes asyncEnable false to ImageManager. Flag 1 chooses by shape, 2
                    // crops, 4 fits inside, and other values such as -1 change nothing.
                    case 0:
                        // no filter, no scaling
                        asyncEnable = false;
                        break;
                    case 1:
                        // wide images fit inside, tall images are cropped
                        if (size != null && size.x > 0 && size.y > 0) {
                            // For example, a 300x200 size fits inside, while a 200x300 or square
                            // size is cropped; without a positive size, the scale type is left
                            // alone.
                            if (size.x > size.y) {
                                imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            } else {
                                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                        break;
                    case 2:
                        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        break;
                    case 4:
                        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        break;
                    default:
                        break;
                }
            }
            Bitmap bitmap = ImageManager.getCachedBitmap(fullURL);
            if (bitmap != null) {
                imgView.setImageBitmap(bitmap);
            } else {
                // The placeholder (default drawable or transparent) replaces whatever the view
                // showed, so a reused view does not show its old image while the new one loads.
                if (defaultDrawable > 0) {
                    imgView.setImageResource(defaultDrawable);
                } else {
                    imgView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                ImageManager.setImageToView(fullURL, imgView, defaultDrawable, size, asyncEnable);
            }
        } while (false);

    }

    /**
     * Enqueues a system download of the attachment, saved as name.ext_name in the public Downloads
     * folder.
     */
    public void getDocument(String relatedUrl, JMAttachment att) {
        String fullURL = getFullUrl(relatedUrl);

        String file_name = att.name + "." + att.ext_name;
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fullURL));

        // Saves as name.ext in the public Download directory. The URL carries the access token.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file_name);
        request.setTitle("Downloading");
        request.setDescription(file_name);

        downloadManager.enqueue(request);
    }

    /**
     * Wraps a single file field: fileName maps to its list of paths, added only when both are
     * non-null.
     */
    public void putJWData(String oriURL,
                          Hashtable<String, String> kvDict,
                          String fileName,
                          List<String> filePath,
                          HttpUtil.HttpUtilListener listener) {
        Hashtable<String, List<String>> fileList = new Hashtable<>();
        if (fileName != null && filePath != null) {
            fileList.put(fileName, filePath);
        }
        putJWData(null, oriURL, kvDict, fileList, listener);
    }

    /**
     * Adds domain_id and lang to the form, writing into the caller's table when one is given, then
     * queues an HttpPost.
     */
    private void putJWData(Activity activity,
                           String relatedURL,
                           Hashtable<String, String> kvDict,
                           Hashtable<String, List<String>> fileList,
                           HttpUtil.HttpUtilListener listener) {
        if (kvDict == null) {
            kvDict = new Hashtable<String, String>();
        }
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // For example, "zh" becomes "zh-cn", "ja" becomes "jp", and every other language becomes
        // "en".
        if ("zh".equals(lang)) {
            lang = "zh-cn";
        }else if ("ja".equals(lang)) {
            lang = "jp";
        }else {
            lang = "en";
        }
        kvDict.put("domain_id", mCurrentDomain.id);
        kvDict.put("lang", lang);

        // The path goes through Paths.urlToken instead of getFullUrl; domain_id is sent among the
        // form fields.
        HttpPost task = new HttpPost(activity,
                Paths.urlToken(relatedURL),
                kvDict,
                fileList);
        task.setListener(listener);
        addAsyncTask(task);
    }

    /**
     * Same as the single-field overload, but takes a map of field names to lists of file paths.
     */
    public void putJWData(String oriURL,
                          Hashtable<String, String> kvDict,
                          Hashtable<String, List<String>> fileList,
                          HttpUtil.HttpUtilListener listener) {
        putJWData(null, oriURL, kvDict, fileList, listener);
    }

    /**
     * Defaults to the "yyyy-MM-dd HH:mm" pattern.
     */
    public String toTimeAgo(long timestamp) {
        return toTimeAgo(timestamp, "yyyy-MM-dd HH:mm");
    }

    public String toTimeAgo(long timestamp, String template) {
        return toTimeAgo(timestamp, template, false);
    }

    /**
     * Timestamps are in milliseconds since the epoch. Within 5 hours (18000 s), and unless
     * actualTime is set, a relative phrase from string resources is returned; otherwise the date
     * is formatted with the template.
     */
    public String toTimeAgo(long timestamp, String template, boolean actualTime) {
        String description;
        long curUnix = System.currentTimeMillis();
        long agoSecond = (curUnix - timestamp) / 1000;
        long diff = 60 * 60 * 5;

        if (!actualTime && (agoSecond <= diff)) {
            Resources res = mContext.getResources();
            long minute = agoSecond / 60;
            // For example, 3 s gives the just-now string and 45 s gives 45 with the seconds-ago
            // string. 150 s gives minute 2 with the minutes-ago string, and 7200 s gives minute
            // 120, so 2 with the hours-ago string. Future timestamps give negative seconds and so
            // fall into just now.
            if (agoSecond < 5) {
                description = " " + res.getString(R.string.sns_time_just_now);
            } else if (agoSecond < 60) {
                description = agoSecond + " " + res.getString(R.string.sns_time_seconds_ago);
            } else if (agoSecond < 120) {
                description = " " + res.getString(R.string.sns_time_a_minute);
            } else if (minute < 60) {
                description = minute + " " + res.getString(R.string.sns_time_minutes_ago);
            } else if (minute < 120) {
                description = " " + res.getString(R.string.sns_time_a_hour);
            } else if (minute < 24 * 60) {
                description = (minute / 60) + " " + res.getString(R.string.sns_time_hours_ago);
            } else if (minute < 2 * 24 * 60) {
                description = " " + res.getString(R.string.sns_time_yesterday);
            } else if (minute < 7 * 24 * 60) {
                description = (minute / 60 / 24) + " " + res.getString(R.string.sns_time_days_aog);
            } else if (minute < 14 * 24 * 60) {
                description = " " + res.getString(R.string.sns_time_last_week);
            } else if (minute < 31 * 24 * 60) {
                description = (minute / 60 / 24 / 7) + " " + res.getString(R.string.sns_time_weeks_ago);
            } else if (minute < 61 * 24 * 60) {
                description = " " + res.getString(R.string.sns_time_last_month);
            } else if (minute < 365.25 * 24 * 60) {
                description = (minute / 60 / 24 / 30) + " " + res.getString(R.string.sns_time_months_ago);
            } else if (minute < 731 * 24 * 60) {
                description = " " + res.getString(R.string.sns_time_last_year);
            } else {
                description = (minute / 60 / 24 / 365) + " " + res.getString(R.string.sns_time_years_ago);
            }
        } else {

            // Each call builds a new formatter, which uses the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat(template);
            Date currentTime = new Date(timestamp);

            description = sdf.format(currentTime);
        }
        return description;
    }

    /**
     * Work queue for the pool: every insert goes to the head and the tail is dropped when the
     * queue is full, so the newest task runs first and the oldest waiting one is failed.
     */
    class TaskQueue<E> extends LinkedBlockingDeque<E> {
        private final int MAX_QUEUE_SIZE = 50;

        public boolean add(E e) {
            // The check runs before inserting, so the queue holds at most 51: at 51, one task is
            // removed and one is added.
            if (size() > MAX_QUEUE_SIZE) {
                removeTask();
            }
            super.addFirst(e);
            return true;
        }

        public boolean offer(E e) {
            if (size() > MAX_QUEUE_SIZE) {
                removeTask();
            }
            return super.offerFirst(e);
        }

        public void put(E e) throws InterruptedException {
            if (size() > MAX_QUEUE_SIZE) {
                removeTask();
            }
            super.putFirst(e);
        }

        public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
            if (size() > MAX_QUEUE_SIZE) {
                removeTask();
            }
            return super.offerFirst(e, timeout, unit);
        }

        /**
         * Removes the task that has waited longest; an HttpUtil task gets requestFail called
         * instead of running.
         */
        public void removeTask() {
            E result = super.removeLast();
            if (HttpUtil.class.isAssignableFrom(result.getClass())) {
                HttpUtil rtask = (HttpUtil) result;
                rtask.requestFail();
            }
        }
    }

    /**
     * Deletes temp files modified before the moment of the call, then clears the HttpCache, then
     * empties the app cache folder.
     */
    public void clearCache(){
        File cacheDir = new File(tempDir);
        long currentTime = System.currentTimeMillis();
        // Passing the current time as the cutoff removes every file modified before this call.
        clearCacheFolder(cacheDir, currentTime);

        mCacheInstance.clearCache();

        cleanExternalCache(mContext);
    }

    // Deletes everything under the app's cache directory
    public static void cleanExternalCache(Context context) {
        // The folder itself is kept; only its contents are deleted.
        File mApplicationContext = new File(XUtil.getCacheDir(context));
        deleteDirectory(mApplicationContext);
    }

    /**
     * Works depth first, emptying each child folder before deleting it; the top folder stays. A
     * null listing throws inside the try and is only printed.
     */
    private static void deleteDirectory(File dir){
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        try {
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                }
                child.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursively deletes entries modified before the cutoff (milliseconds) and counts successful
     * deletions, emptied folders included. A folder that still holds files survives, because
     * deleting a non-empty directory fails.
     */
    private int clearCacheFolder(File dir, long numDays) {
        int deletedFiles = 0;
        if (dir == null || !dir.isDirectory()) {
            return deletedFiles;
        }
        try {
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    deletedFiles += clearCacheFolder(child, numDays);
                }
                if (child.lastModified() < numDays) {
                    if (child.delete()) {
                        deletedFiles++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deletedFiles;
    }

    /**
     * Rounds to the nearest pixel; for example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
     */
    public int dip2px( float dpValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
