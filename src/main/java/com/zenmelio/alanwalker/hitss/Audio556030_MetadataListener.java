/*
 * Receives the fetched tags for one item and fills the activity's track-info fields. Title and
 * description always come from the item, artist, album and year come from the result, and
 * shoutcast stays blank. The fields are pushed to the views before showingTrackInfo is set and
 * dialog 2 is prepared and shown, so the dialog opens with this item's values.
 */
package com.zenmelio.alanwalker.hitss;

/**
 * Shows the track info dialog (2) once metadata arrives, replacing dialog 3.
 */
final class Audio556030_MetadataListener
  implements TrackInfoListener
{
  private final Audio556030 activity;
  private final AudioItem item;
  
  Audio556030_MetadataListener(Audio556030 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    // Dialog 3 goes away first, whatever the result holds.
    this.activity.removeDialog(3);
    // Fields are cleared first so values from a previous track never show through.
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with empty artist, album and year.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
