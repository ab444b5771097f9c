/*
 * Registers as a notification listener but adds no behaviour: posting, removal, bind and unbind
 * all defer to NotificationListenerService, and connect and disconnect events are ignored.
 */
package pl.renrovel.jatrax_kt_mobile.services;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationListener extends NotificationListenerService {
	
    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
    }
 
    @Override
    public final IBinder onBind(Intent intent) {
        // Returns the base class binder, through which the system delivers the notification
        // callbacks.
        return super.onBind(intent);
    }
 
    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
 
    @Override
    public final void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }
 
    @Override
    public final void onListenerConnected() {}
 
    @Override
    public final void onListenerDisconnected() {}
}
