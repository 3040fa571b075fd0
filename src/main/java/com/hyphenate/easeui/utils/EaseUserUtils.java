/*
 * Loads remote images into ImageViews through one static cache shared by all callers, starting a
 * plain thread for each uncached load.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 图片显示工具
 */
public class EaseUserUtils {
	// Images already loaded, so a redrawn list row shows its image at once.
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32);

	/**
	 * Shows defaultRes, then loads the image at url on a worker thread and shows it on the main
	 * thread, unless the view was given another url meanwhile. A failed load keeps defaultRes.
	 */
	public static void setImageView(Context context, final String url, int defaultRes, final ImageView imageView) {
		// Tagging first lets the posted result check whether the view was given a different url in
		// the meantime.
		imageView.setTag(url);
		// A null url skips the lookup, since LruCache rejects null keys.
		Bitmap cached = url == null ? null : cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(defaultRes);
		if (url == null || url.equals("")) {
			return;
		}
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					return;
				}
				// decodeStream gives null for data it cannot decode; nothing is cached then.
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Skips the result if the view now holds another url, as happens with a
						// reused list row.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}
}
