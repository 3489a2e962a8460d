/*
 * Runnable that closes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.widget.Toast;

final class Audio313810TrackInfoFailure implements Runnable {

	Audio313810TrackInfoFailure(Audio313810 audio) {
		this.owner = audio;
	}

	final Audio313810 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
