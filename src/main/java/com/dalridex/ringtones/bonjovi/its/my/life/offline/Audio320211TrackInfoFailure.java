/*
 * Runnable that closes the owner's metadata progress dialog and shows a long toast saying track
 * info could not be obtained.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.widget.Toast;

final class Audio320211TrackInfoFailure implements Runnable {
    final Audio320211 owner;

    Audio320211TrackInfoFailure(Audio320211 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio320211.DIALOG_METADATA_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
