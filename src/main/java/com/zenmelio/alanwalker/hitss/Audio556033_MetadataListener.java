/*
 * Handles the tags fetched for one item on the Audio556033 screen through the activity's static
 * helpers. resetTrackInfoState clears the old values, the item supplies title and description, the
 * result supplies artist, album and year, and shoutcast is left blank. Once bindTrackInfoFields
 * has pushed the values, showingTrackInfo is set, and then prepareTrackInfoDialog and
 * showDialog(2) open the dialog.
 */
package com.zenmelio.alanwalker.hitss;

final class Audio556033_MetadataListener implements TrackInfoListener {
   final Audio556033 activity;
   final AudioItem item;

   Audio556033_MetadataListener(Audio556033 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown for this item.
      this.activity.removeDialog(3);
      // The reset comes before any assignment, so values from the last track cannot remain.
      Audio556033.resetTrackInfoState(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year set to empty strings.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Binding runs only after every trackInfo value for this item has been assigned.
      Audio556033.bindTrackInfoFields(this.activity);
      this.activity.showingTrackInfo = true;
      Audio556033.prepareTrackInfoDialog(this.activity);
      this.activity.showDialog(2);
   }
}
