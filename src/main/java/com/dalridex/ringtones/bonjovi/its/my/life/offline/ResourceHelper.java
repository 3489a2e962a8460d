package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.Context;

/**
 * Resources the screens fall back on.
 */
public class ResourceHelper {

	/** The string resource that names the app. */
	public static int getAppLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of a label resource, or the app's label when there is none. */
	public static String getAppLabel(Context context, int labelRes) {
		if (labelRes <= 0)
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		return context.getString(labelRes);
	}

	/** The id of the screen's ad slot. */
	public static int getAdSlotId(Context context) {
		return R.id.contentAdLayout;
	}
}
