package com.dalridex.ringtones.bonjovi.its.my.life.offline;

/**
 * Told which photo of a grid was tapped.
 */
public interface PhotoClickListener {
	void onPhotoClick(int position);
}
