package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the decoded images of assets. A miss is decoded off the UI thread and
 * set on the request's view if the view still waits for it (its tag names it).
 */
public class ImageCache {

	private static ImageCache instance;

	private final Resources resources;
	private final LruCache<String, BitmapDrawable> images;

	private ImageCache(Context context) {
		resources = context.getApplicationContext().getResources();
		images = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				return value.getBitmap().getByteCount();
			}
		};
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null)
			instance = new ImageCache(context);
		return instance;
	}

	/** The cached image of the asset, or null while it is being decoded for the request. */
	public BitmapDrawable load(final String assetPath, final ImageRequest request) {
		BitmapDrawable image = images.get(assetPath);
		if (image != null)
			return image;
		new AsyncTask<Void, Void, BitmapDrawable>() {
			@Override
			protected BitmapDrawable doInBackground(Void... none) {
				try {
					InputStream in = resources.getAssets().open(assetPath);
					try {
						return new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
					} finally {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(BitmapDrawable decoded) {
				if (decoded == null)
					return;
				images.put(assetPath, decoded);
				if (assetPath.equals(request.view.getTag())) {
					request.view.setImageDrawable(decoded);
					request.view.setTag(null);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}
}
