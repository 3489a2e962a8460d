package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network the screens load their banner from: it shows no
 * ad and keeps the ad slot empty and hidden.
 */
public class AdManager {

	public static void loadBanner(Activity activity, LinearLayout container) {
		if (container != null)
			container.setVisibility(LinearLayout.GONE);
	}

	public static void reset() {
	}
}
