package app.ui;

public final class LogThread extends Thread {
   public final ActivityHolder.ItemCallback config;
   public final WaitForConnectionFragment logger;

   public LogThread(WaitForConnectionFragment logger, ActivityHolder.ItemCallback config) {
      this.logger = logger;
      this.config = config;
   }

   @Override
   public final void run() {
      // The coordinates are read only when markStarted returns true for this logger.
      if (WaitForConnectionFragment.markStarted(this.logger, true)) {
         double latitude = this.config.latitude;
         double longitude = this.config.longitude;
      }
   }
}
