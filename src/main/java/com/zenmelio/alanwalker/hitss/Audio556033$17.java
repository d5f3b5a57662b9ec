package com.zenmelio.alanwalker.hitss;

final class Audio556033$17 implements TrackInfoListener {
   final Audio556033 this$0;
   final AudioItem val$item;

   Audio556033$17(Audio556033 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onMetadata(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown for this item.
      this.this$0.removeDialog(3);
      Audio556033.resetTrackInfoState(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null info still opens the dialog, with artist, album and year set to empty strings.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // Binding runs only after every trackInfo value for this item has been assigned.
      Audio556033.bindTrackInfoFields(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio556033.prepareTrackInfoDialog(this.this$0);
      this.this$0.showDialog(2);
   }
}
