/*
 * Shows one photo of this gallery, chosen from the resource list of photo file names by the
 * index_position extra (0 when absent). While the decode runs, the view's tag holds the asset
 * path, so ImageCache sets the image only if the view still waits for it.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Shows one photo of Gallery152881, the one at the "index_position" extra,
 * scaled to the screen.
 */
public class Gallery152881_Content extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_content);
		String[] photos = getResources().getStringArray(R.array.Gallery152881_photo_files);
		String photo = "Gallery152881/gallery_792606_671848_152881/" + photos[getIntent().getIntExtra("index_position", 0)];
		ImageView view = (ImageView) findViewById(R.id.photo);
		view.setTag(photo);
		BitmapDrawable image = ImageCache.getInstance(this).load(photo, new ImageRequest(view, photo));
		if (image != null) {
			view.setImageDrawable(image);
			view.setTag(null);
		}
	}
}
