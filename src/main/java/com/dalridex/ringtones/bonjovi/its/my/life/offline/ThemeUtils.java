package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
public class ThemeUtils {

	/** The resource id an attribute of the theme points at, or 0. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context dressed in the given theme. */
	public static Context getThemeStyle(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getTextColorPrimary(Context context) {
		return getTextColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	public static int getTextColorSecondary(Context context, int fallback) {
		return getTextColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getTextColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}

	/** The colour an attribute of the theme holds, or 0. */
	public static int getAttrColor(Context context, int attr) {
		return getTextColor(context, attr, 0);
	}
}
