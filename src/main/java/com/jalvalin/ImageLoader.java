/*
 * Shows url images in ImageViews, decoding them on a static pool of five daemon threads and
 * posting the result to the main thread through a main-looper Handler. display records the url
 * wanted for each view in a static weak map, serves a cache hit at once and otherwise queues a
 * PhotosLoader. The loader checks that map before downloading and again on the main thread before
 * showing, so a view reused for another url never gets a stale picture. Bitmaps go into
 * MemoryCache, whose store is static, so every ImageLoader shares it.
 */
package com.jalvalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.jalvalin.helpers.RoundImage;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from their url into ImageViews on background threads, through the shared MemoryCache.
 * A view shows the image of the last url asked for it; a url that fails leaves the view as it is.
 */
public class ImageLoader {

	MemoryCache memoryCache = new MemoryCache();
	private static Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static ExecutorService executorService = Executors.newFixedThreadPool(5, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});
	Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, ImageView imageView) {
		display(url, imageView, false);
	}

	public void DisplayImageRound(String url, ImageView imageView) {
		display(url, imageView, true);
	}

	void display(String url, ImageView imageView, boolean round) {
		// Recorded before the cache check so any earlier pending load for this view now sees it as
		// reused.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null)
			show(bitmap, imageView, round);
		else
			executorService.submit(new PhotosLoader(url, imageView, round));
	}

	void show(Bitmap bitmap, ImageView imageView, boolean round) {
		if (round)
			imageView.setImageDrawable(new RoundImage(bitmap));
		else
			imageView.setImageBitmap(bitmap);
	}

	Bitmap getBitmap(String url) {
		try {
			// Spaces become %20; any failure, such as a bad url or undecodable data, returns null
			// and the view keeps its picture.
			InputStream in = new URL(url.replaceAll(" ", "%20")).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	boolean imageViewReused(String url, ImageView imageView) {
		String tag = imageViews.get(imageView);
		// True when the latest url requested for the view is not this one.
		return tag == null ? url != null : !tag.equals(url);
	}

	class PhotosLoader implements Runnable {
		String url;
		ImageView imageView;
		boolean round;

		PhotosLoader(String url, ImageView imageView, boolean round) {
			this.url = url;
			this.imageView = imageView;
			this.round = round;
		}

		public void run() {
			if (imageViewReused(url, imageView))
				return;
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null)
				return;
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				public void run() {
					if (!imageViewReused(url, imageView))
						show(bitmap, imageView, round);
				}
			});
		}
	}

	public void clearCache() {
		memoryCache.clear();
	}
}
