/*
 * Runs on its own thread, blocks in WaitForConnectionFragment.waitForConnection, and once that
 * returns true, reads the latitude and longitude of the given point.
 */
package app.ui;

public final class LogThread extends Thread {
   public final MapNavigator.GeoPoint config;
   public final WaitForConnectionFragment logger;

   public LogThread(WaitForConnectionFragment logger, MapNavigator.GeoPoint config) {
      this.logger = logger;
      this.config = config;
   }

   @Override
   public final void run() {
      if (WaitForConnectionFragment.waitForConnection(this.logger, true)) {
         double latitude = this.config.latitude;
         double longitude = this.config.longitude;
      }
   }
}
