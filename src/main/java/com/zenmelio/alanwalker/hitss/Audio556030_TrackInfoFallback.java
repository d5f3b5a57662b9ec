/*
 * Runs when no tags are fetched for the item. It clears the activity's fields and prepares dialog
 * 2, then fills the fields and pushes them to the views before showingTrackInfo is set and the
 * dialog is shown.
 */
package com.zenmelio.alanwalker.hitss;

/**
 * Fallback that opens dialog 2 with only the item's title and description; the other fields are
 * blank.
 */
final class Audio556030_TrackInfoFallback
  implements Runnable
{
  private final Audio556030 activity;
  private final AudioItem item;
  
  Audio556030_TrackInfoFallback(Audio556030 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // Unlike the metadata listener, this path prepares the dialog before the fields are filled;
    // updateTrackInfoFields then puts this item's values in.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
