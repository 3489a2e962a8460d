package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.Context;

/**
 * The audio screens' player settings.
 */
public class PodcastPreferences {

	/** The way tracks are played; this app streams them. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
