/*
 * Reports whether the current user is barred from setting the wallpaper. Below API 17, which has
 * no user restrictions, it always answers false.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

/**
 * Tells whether the device's user may not set the wallpaper.
 */
public class DeviceCheck {

	public static boolean isRestricted() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			return false;
		UserManager users = (UserManager) AndromoApplication.getInstance().getSystemService(Context.USER_SERVICE);
		return users.hasUserRestriction(UserManager.DISALLOW_SET_WALLPAPER);
	}
}
