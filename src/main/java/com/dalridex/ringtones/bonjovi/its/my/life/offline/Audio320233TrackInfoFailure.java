/*
 * Closes the owner's progress dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.widget.Toast;

final class Audio320233TrackInfoFailure implements Runnable {
    final Audio320233 owner;

    Audio320233TrackInfoFailure(Audio320233 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio320233.PROGRESS_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
