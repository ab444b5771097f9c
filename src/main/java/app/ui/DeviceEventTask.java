/*
 * Handles one pick from a device list: eventType indexes devices, the item's label becomes the
 * fragment's default trailer name, and its payload is connected to as a BluetoothDevice. The
 * dialog is then dismissed and the result reported.
 */
package app.ui;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

public final class DeviceEventTask implements Runnable {
   public final DialogHelper callback;
   public final ParentRef controller;
   public final ArrayList devices;
   public final int eventType;

   public DeviceEventTask(ParentRef controller, ArrayList devices, int eventType, DialogHelper callback) {
      this.controller = controller;
      this.devices = devices;
      this.eventType = eventType;
      this.callback = callback;
   }

   @Override
   public final void run() {
      ParentRef controller = this.controller;
      ArrayList devices = this.devices;
      int eventType = this.eventType;
      DialogHelper callback = this.callback;
      controller.fragment.defaultTrailerName = ((ItemListAdapter.ListItem)devices.get(eventType)).label;
      int result = BtLockFragment.connectToDevice(controller.fragment, (BluetoothDevice)((ItemListAdapter.ListItem)devices.get(eventType)).payload);
      callback.dismiss();
      // Results 0 and 1 show nothing; 2 shows the blocked message, and any other value, such as 3
      // or -1, shows the failure message.
      if (result != 0 && result != 1) {
         BtLockFragment timer = controller.fragment;
         if (result == 2) {
            BtLockFragment.showConnectionBlocked(timer);
         } else {
            BtLockFragment.showConnectionFailed(timer);
         }
      }
   }
}
