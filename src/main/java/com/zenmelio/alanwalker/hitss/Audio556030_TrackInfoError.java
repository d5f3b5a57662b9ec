/*
 * Error path of the track-info request: run drops dialog 3 and shows the unable_to_get_track_info
 * toast, leaving every track-info field untouched.
 */
package com.zenmelio.alanwalker.hitss;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio556030_TrackInfoError
  implements Runnable
{
  private final Audio556030 activity;
  
  Audio556030_TrackInfoError(Audio556030 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
