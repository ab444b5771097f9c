/*
 * Applies the given scroll mode to the MessagesFragment, then restarts its loader with id 0, using
 * the fragment itself as the loader callbacks.
 */
package app.ui;

import androidx.loader.app.LoaderManager;

import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;

public final class ScrollUpdater implements Runnable {
   public final MessagesFragment holder;
   public final Messages_helper.scrollMsg message;
   public final boolean repeat;

   public ScrollUpdater(MessagesFragment holder, Messages_helper.scrollMsg message, boolean repeat) {
      this.holder = holder;
      this.message = message;
      this.repeat = repeat;
   }

   @Override
   public final void run() {
      this.holder.scrollMode = this.message;
      LoaderManager.getInstance(this.holder).restartLoader(0, null, this.holder);
      // When repeat is set, a RefreshTask is posted on the message list to run 250 ms later.
      if (this.repeat) {
         this.holder.messageList.postDelayed(new RefreshTask(this.holder, 1), 250L);
      }
   }
}
