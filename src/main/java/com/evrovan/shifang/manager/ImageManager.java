/*
 * Sets up the app-wide Universal Image Loader singleton: an LRU disk cache in the app's own cache
 * directory, a small memory cache, and a downloader with short timeouts. init must run once before
 * any image is loaded through ImageLoader.getInstance(). clearCahce drops only the in-memory
 * bitmaps and leaves disk files in place.
 */
package com.evrovan.shifang.manager;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageManager {
	@SuppressWarnings("deprecation")
	public static void init(Context mContext) {
		File cacheDir = StorageUtils.getOwnCacheDirectory(mContext,
				"shifang/disk_images");
		int threadNum = Runtime.getRuntime().availableProcessors();
		DiskCache diskCache = null;
		try {
			// Caps the disk cache at 100 MB and names files by the MD5 of the URI. If building the
			// cache throws, diskCache stays null and the builder keeps its own default disk cache.
			diskCache = new LruDiskCache(cacheDir, new Md5FileNameGenerator(),
					100 * 1024 * 1024);
		} catch (Throwable e) {
		}
		// Uses one download thread per CPU core and keeps one decoded size per URI in memory. LIFO
		// serves the newest request first. Connect timeout is 3000 ms and read timeout is 5000 ms.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
				mContext).memoryCacheExtraOptions(500, 500)
				.threadPoolSize(threadNum).denyCacheImageMultipleSizesInMemory()
				.memoryCacheSize(4 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new BaseImageDownloader(mContext, 3000, 5000));
		if (diskCache != null)
			builder.diskCache(diskCache);
		ImageLoaderConfiguration config = builder.build();
		ImageLoader.getInstance().init(config);
	}

	public static void clearCahce(Context mContext) {
		ImageLoader.getInstance().clearMemoryCache();
	}
}
