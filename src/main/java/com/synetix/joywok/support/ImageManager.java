/*
 * Configures the shared Universal Image Loader instance and wraps it with helpers that load URLs
 * into ImageViews, check its disk cache and load bitmaps synchronously. init must run first: it
 * builds the configuration, including a disk-cache file-name generator that drops per-session
 * query arguments and sorts the rest before hashing, so one image keeps one cache file whatever
 * its token. The display helpers take their options from getDisplayImageOptionsBuilder, and most
 * entry points call checkIfInit and quietly do nothing before init.
 */
package com.synetix.joywok.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageManager {
	private static Context sContext = null;
	private static ImageLoader sImageLoader = null;
	private static ImageLoaderConfiguration sConfiguration = null;
	
	private static int sSupportMaxTextureSize = 0;
	
	private static FileNameGenerator sImageFileNameGenerator = new Md5FileNameGenerator() {
		@Override
		public String generate(String imageUri) {
			//去掉access_token
			int indexWenhao = imageUri.indexOf("?");
			StringBuffer fixUrlBuffer = new StringBuffer();
			
			if (indexWenhao > 0 && imageUri.length() > indexWenhao + 1) {
				fixUrlBuffer.append(imageUri.substring(0,indexWenhao + 1));
				
				String argStr = imageUri.substring(indexWenhao + 1);
				if (!TextUtils.isEmpty(argStr)) {
					String[] args = argStr.split("&");
					List<String> validArgs = new ArrayList<String>();
					for (String arg : args) {
						if (arg.startsWith("access_token=")) continue;
						if (arg.startsWith("domain_id=")) continue;
						if (arg.startsWith("lang=")) continue;
						
						validArgs.add(arg);
					}
					
					int validSize = validArgs.size();
					if (validSize > 0) {
						//按字母排序
						Collections.sort(validArgs);
						// Because the arguments are sorted before they are joined with '&',
						// "a=1&b=2" and "b=2&a=1" map to the same cache file.
						for (int i=0;i<validSize;++i) {
							String arg = validArgs.get(i);
							if (i != 0) fixUrlBuffer.append("&");
							fixUrlBuffer.append(arg);
						}
					}
				}
			}
			
			return super.generate(fixUrlBuffer.length() > 0 ? fixUrlBuffer.toString() : imageUri);
		}
	};
	
	/**
	 * getCachedBitmap and cachedImage look up disk files through sImageFileNameGenerator, so they
	 * still find an entry that was saved under a URL with a different token, domain_id or lang.
	 */
	public static void init(Context context) {
		sContext = context;
		
		// Priority NORM_PRIORITY - 2 gives 3. Only one size per URI is kept in memory, and LIFO
		// loads the most recently requested images first.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
        .threadPriority(Thread.NORM_PRIORITY - 2)
		.denyCacheImageMultipleSizesInMemory()
        .memoryCacheSize(5 * 1024 * 1024)//默认内存缓存
        .diskCacheFileNameGenerator(sImageFileNameGenerator)
        .diskCacheSize(50 * 1024 * 1024)//默认磁盘缓存
        .tasksProcessingOrder(QueueProcessingType.LIFO);
		if (Config.PRINT_IMAGE_LOADER_LOG) builder.writeDebugLogs();
		sConfiguration = builder.build();
		ImageLoader.getInstance().init(sConfiguration);
		sImageLoader = ImageLoader.getInstance();
	}
	
	public static void release() {
		if (sImageLoader != null) sImageLoader.destroy();
	}
	
	public static void cleanAllCache() {
		Lg.i("ImageManager/cleanAllCache...");
		if (sImageLoader != null) {
			sImageLoader.clearMemoryCache();
			sImageLoader.clearDiskCache();
		}
	}
	
	/**
	 * Memory caching is off here. With a progressBar, the listener shows it when loading starts
	 * and hides it on failure, completion or cancel; a null progressBar means no listener.
	 */
	public static void setImageToView(String fullUrl, final ImageView imageView
			,final View progressBar,int default_img,boolean canScale) {
		
		if (!checkIfInit()) return;
		
		final DisplayImageOptions.Builder builder = getDisplayImageOptionsBuilder(canScale,default_img,false);
		DisplayImageOptions options = builder.build();
		
		ImageLoadingListener loadingListener = null;
		
		if (progressBar != null) {
			loadingListener = new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					progressBar.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					progressBar.setVisibility(View.GONE);
				}
			};
		}
		
		ImageLoader.getInstance().displayImage(fullUrl, imageView, options,loadingListener);
	}
	
	/**
	 * Always allows scaling and lets the caller choose memory caching; no listener is attached.
	 */
	public static void setImageToView(String fullUrl,ImageView imageView,int default_img,boolean cacheInMemory) {
		if (!checkIfInit()) return;
		
		final DisplayImageOptions.Builder builder = getDisplayImageOptionsBuilder(true,default_img,cacheInMemory);
		DisplayImageOptions options = builder.build();
		
		ImageLoadingListener loadingListener = null;
		ImageLoader.getInstance().displayImage(fullUrl, imageView, options,loadingListener);
	}
	
	/**
	 * Same as the five-argument overload with no progress bar and scaling allowed.
	 */
	public static void setImageToView(String fullUrl, final ImageView imageView, int default_img) {
		setImageToView(fullUrl, imageView, null, default_img,true);
	}
	
	/**
	 * size 为 view 的 w h ，如果size为 null 使用默认 ImageLoader 中的计算
	 */
	public static void setImageToView(String fullUrl,ImageView imageView,int default_img,Point size,boolean canScale) {
		// On a disk-cache hit, the file is decoded and set on the calling thread, bypassing the
		// loader and ignoring size. On a miss, the loader gets a target size only when both sides
		// are positive; for example, (0, 200) passes null.
		if (!checkIfInit()) return;
		
		final Bitmap cachedBm = getCachedBitmap(fullUrl);
		if (cachedBm != null) {
			imageView.setImageBitmap(cachedBm);
		} else {
			ImageSize targetImageSize = null;
	
			if (size != null && size.x > 0 && size.y > 0) {
				targetImageSize = new ImageSize(size.x,size.y);
			}
			
			final DisplayImageOptions.Builder builder = getDisplayImageOptionsBuilder(canScale,default_img,false);
			DisplayImageOptions options = builder.build();
			
			ImageLoader.getInstance().displayImage(fullUrl, new ImageViewAware(imageView),
					options, targetImageSize,null,null);
		}
	}
	
	/**
	 * Decodes the cached file at full resolution without sampling. Returns null before init, on a
	 * cache miss, or when decoding fails.
	 */
	public static Bitmap getCachedBitmap(String fullUrl) {
		if (!checkIfInit()) return null;
		
		Bitmap result = null;
		final DiskCache diskCache = sImageLoader.getDiskCache();
		if (diskCache != null) {
			File imagefile = diskCache.get(fullUrl);
			if (imagefile != null && imagefile.exists()) {
				try {
					result = BitmapFactory.decodeFile(imagefile.toString());
				} catch (Exception e) {
					Lg.w("Has found cached bitmap file,but can't decode ! /" + fullUrl);
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Blocks until the bitmap is loaded, with canScale false, no placeholder and no memory
	 * caching.
	 */
	public static Bitmap syncLoadBitmap(String fullUrl) {
		final DisplayImageOptions.Builder builder = getDisplayImageOptionsBuilder(false,0,false);
		DisplayImageOptions options = builder.build();
		return ImageLoader.getInstance().loadImageSync(fullUrl, options);
	}
	
	/**
	 * Uses the loader's default display options, with the given width and height as the target
	 * size.
	 */
	public static Bitmap syncLoadBitmapWithWH(String fullUrl,int maxWidth, int maxHeight) {
		return ImageLoader.getInstance().loadImageSync(fullUrl, new ImageSize(maxWidth,maxHeight));
	}
	
	/**
	 * 判断图片有无缓存
	 */
	public static boolean cachedImage(String imageuri){
		// Only checks that the disk-cache file exists; it does not decode it.
		if (!checkIfInit()) return false;
		
		final DiskCache diskCache = sImageLoader.getDiskCache();
		if (diskCache != null) {
			File imagefile = diskCache.get(imageuri);
			if (imagefile != null && imagefile.exists()) {
				return true;
			} 
		}
		return false;
	}
	
	private static boolean checkIfInit() {
		boolean result = (sContext != null && sImageLoader != null);
		if (!result) Lg.e("ImageManager/ImageLoader/not init yet !");
		
		return result;
	}
	
	/**
	 * RGB_565 stores two bytes per pixel instead of the four of ARGB_8888 but drops transparency.
	 * Disk caching is always on, and a defaultImgRes of 0 or less sets no image for loading, an
	 * empty URI or failure.
	 */
	private static DisplayImageOptions.Builder getDisplayImageOptionsBuilder(boolean canScale,int defaultImgRes,boolean cacheInMemory) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
		.cacheInMemory(cacheInMemory)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565);
		
		if (!canScale) builder.imageScaleType(ImageScaleType.NONE_SAFE);
		
		if (defaultImgRes > 0) {
			builder.showImageOnLoading(defaultImgRes).showImageForEmptyUri(defaultImgRes)
			.showImageOnFail(defaultImgRes);
		}
		return builder;
	}
	
	/**
	 * Example: origId 42 loads EXTERNAL_CONTENT_URI with "/42" appended. The default resource is
	 * set first, and 0 is passed on so the loader adds no placeholder of its own.
	 */
	public static void setThumbnailToImageView(long origId,ImageView imageView,int defaultRes) {
		if (imageView != null && defaultRes > 0) {
			imageView.setImageResource(defaultRes);
		}
		
		final Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(origId));
		
		if (imageUri != null) {
			final String strUri = imageUri.toString();
			if (!TextUtils.isEmpty(strUri)) {
				ImageManager.setImageToView(strUri, imageView, null, 0, true);
			}
		}
	}
	
	/**
	 * Returns the maximum texture size supported by the device, cached after the first query;
	 * falls back to 2048 when it can't be determined.
	 */
	public static int getSupportMaxTextureSize() {
		// A zero from DeviceUtil leaves the field at 0, so the next call queries again. A negative
		// value is kept and maps to 2048 on every call.
		if (sSupportMaxTextureSize == 0) {
			sSupportMaxTextureSize = DeviceUtil.getSupportMaxTextureSize();
		}
		
		return sSupportMaxTextureSize > 0 ? sSupportMaxTextureSize : 2048;
	}
}
