package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.widget.ImageView;

/**
 * A view waiting for the image of an asset.
 */
public class ImageRequest {

	/**
	 * Both are final, so a request keeps the same view and asset path for its whole life.
	 */
	final ImageView view;
	final String assetPath;

	public ImageRequest(ImageView view, String assetPath) {
		this.view = view;
		this.assetPath = assetPath;
	}
}
