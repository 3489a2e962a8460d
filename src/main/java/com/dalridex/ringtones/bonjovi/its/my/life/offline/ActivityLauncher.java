package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the screens one screen starts from another.
 */
public class ActivityLauncher {

	public static void launch(Activity from, Intent intent) {
		from.startActivity(intent);
	}
}
