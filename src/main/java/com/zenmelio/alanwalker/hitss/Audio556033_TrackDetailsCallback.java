/*
 * Carries a download's outcome back to one Audio556033 screen: track details go with the bound
 * item to showTrackInfo, and onPathResult may store the message in lastErrorHtml.
 */
package com.zenmelio.alanwalker.hitss;

final class Audio556033_TrackDetailsCallback implements DownloadListener.Callback {
   final Audio556033 activity;
   final AudioItem item;

   Audio556033_TrackDetailsCallback(Audio556033 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackDetails details) {
      // The item comes from construction, not from the details.
      this.activity.showTrackInfo(this.item, details);
   }

   @Override
   public final void onPathResult(String message, int code) {
      // Only codes -3 and -1 keep the message in lastErrorHtml; every other error code is dropped
      // without effect.
      if(code == -3 || code == -1) {
         this.activity.lastErrorHtml = message;
      }

   }
}
