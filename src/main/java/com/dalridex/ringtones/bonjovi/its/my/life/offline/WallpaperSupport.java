package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.Activity;
import android.content.Intent;

/**
 * The device's ways of setting a wallpaper when no app takes the photo.
 */
public class WallpaperSupport {

	private static final Intent PICK_WALLPAPER = new Intent(Intent.ACTION_SET_WALLPAPER);

	/** True when the device can't take a wallpaper at all. */
	public static boolean isUnsupported() {
		return DeviceCheck.isRestricted();
	}

	/** True when an app of the device picks and crops wallpapers. */
	public static boolean canOpenCropper() {
		return AndromoApplication.getInstance().getPackageManager().resolveActivity(PICK_WALLPAPER, 0) != null;
	}

	public static void openCropper(Activity activity) {
		activity.startActivity(PICK_WALLPAPER);
	}
}
