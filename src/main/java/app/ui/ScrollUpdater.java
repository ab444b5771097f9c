package app.ui;

import pl.renrovel.jatrax_kt_mobile.helpers.Messages_helper;

public final class ScrollUpdater implements Runnable {
   public final AdapterHolder holder;
   public final Messages_helper.scrollMsg message;
   public final boolean repeat;

   public ScrollUpdater(AdapterHolder holder, Messages_helper.scrollMsg message, boolean repeat) {
      this.holder = holder;
      this.message = message;
      this.repeat = repeat;
   }

   @Override
   public final void run() {
      // The scroll mode is set before bind so the binding uses the new mode.
      this.holder.scrollMode = this.message;
      ChatController.forHolder(this.holder).bind(this.holder);
      if (this.repeat) {
         // With repeat set, a RefreshTask runs 250 ms later on the message list.
         this.holder.messageList.postDelayed(new RefreshTask(this.holder, 1), 250L);
      }
   }
}
