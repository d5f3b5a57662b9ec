/*
 * Failure path of the track-info request on Audio556033. It runs as a Runnable and changes neither
 * the track-info fields nor the showingTrackInfo flag.
 */
package com.zenmelio.alanwalker.hitss;

import android.widget.Toast;

final class Audio556033_TrackInfoError implements Runnable {
   final Audio556033 activity;

   Audio556033_TrackInfoError(Audio556033 activity) {
      this.activity = activity;
   }

   /**
    * Drops dialog 3 and shows a long toast when track info cannot be fetched.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
