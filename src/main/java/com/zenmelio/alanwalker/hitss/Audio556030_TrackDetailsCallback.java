/*
 * Routes a download's results back to one screen: onTrackInfo hands the details, together with the
 * bound item, to showTrackInfo, and onPathResult may keep the returned html in lastBadHtml.
 */
package com.zenmelio.alanwalker.hitss;

/**
 * Download callback bound to one activity and one item.
 */
final class Audio556030_TrackDetailsCallback
  implements DownloadListener.Callback
{
  private final Audio556030 activity;
  private final AudioItem item;
  
  Audio556030_TrackDetailsCallback(Audio556030 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    this.activity.showTrackInfo(this.item, details);
  }
  
  @Override
  public final void onPathResult(String html, int code)
  {
    // Only result codes -3 and -1 keep the html in lastBadHtml. All other codes are ignored.
    if (code != -3 && code != -1) {
      return;
    }
    // A later call with a matching code overwrites the html stored earlier.
    this.activity.lastBadHtml = html;
  }
}
