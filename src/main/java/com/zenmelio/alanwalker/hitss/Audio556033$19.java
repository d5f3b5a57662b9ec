package com.zenmelio.alanwalker.hitss;

import android.widget.Toast;

final class Audio556033$19 implements Runnable {
   final Audio556033 this$0;

   Audio556033$19(Audio556033 audio) {
      this.this$0 = audio;
   }

   /**
    * Drops dialog 3 and shows a long toast when track info cannot be fetched.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
