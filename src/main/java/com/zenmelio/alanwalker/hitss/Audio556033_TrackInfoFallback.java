/*
 * Fallback for Audio556033 when no tags arrive for an item. run removes dialog 3, resets the state
 * through the activity's static helper and prepares dialog 2. It then fills title and description
 * from the item, leaves the rest blank, binds the fields and marks the info as showing before the
 * dialog opens.
 */
package com.zenmelio.alanwalker.hitss;

final class Audio556033_TrackInfoFallback implements Runnable {
   final Audio556033 activity;
   final AudioItem item;

   Audio556033_TrackInfoFallback(Audio556033 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
    * stay empty.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio556033.resetTrackInfoState(this.activity);
      // Here prepareTrackInfoDialog runs before the fields are assigned, unlike the listener path.
      Audio556033.prepareTrackInfoDialog(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio556033.bindTrackInfoFields(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
