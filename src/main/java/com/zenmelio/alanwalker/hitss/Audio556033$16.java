package com.zenmelio.alanwalker.hitss;

final class Audio556033$16 implements DownloadListener.Callback {
   final Audio556033 this$0;
   final AudioItem val$item;

   Audio556033$16(Audio556033 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      this.this$0.showTrackInfo(this.val$item, details);
   }

   @Override
   public final void onPathResult(String message, int code) {
      // Only codes -3 and -1 keep the message in lastErrorHtml; every other error code is dropped
      // without effect.
      if(code == -3 || code == -1) {
         this.this$0.lastErrorHtml = message;
      }

   }
}
