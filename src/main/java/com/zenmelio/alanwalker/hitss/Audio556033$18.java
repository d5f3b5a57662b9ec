package com.zenmelio.alanwalker.hitss;

final class Audio556033$18 implements Runnable {
   final Audio556033 this$0;
   final AudioItem val$item;

   Audio556033$18(Audio556033 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
    * stay empty.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio556033.resetTrackInfoState(this.this$0);
      // Here prepareTrackInfoDialog runs before the fields are assigned, unlike the listener path.
      Audio556033.prepareTrackInfoDialog(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio556033.bindTrackInfoFields(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
