/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info could not
 * be obtained.
 */
package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.widget.Toast;

final class Audio313811TrackInfoFailure implements Runnable
{
  final Audio313811 owner;
  
  Audio313811TrackInfoFailure(Audio313811 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
