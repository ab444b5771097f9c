/*
 * Wraps one context to create the two notification channels, promote a service to the foreground
 * and post message notifications. Both notification kinds share openAppIntent, which picks the
 * target activity when the notification is built and uses the notification id as request code.
 * Channels are created again before every post, so no separate setup call is needed.
 */
package app.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Splash_Activity;

/**
 * The service's notifications: the ongoing foreground-service notification, and one notification
 * per new chat message or order event. A tap opens Main_Activity when it is alive (otherwise the
 * app from Splash_Activity); the intent carries {@link #extraNotificationId} and "messageType"
 * ("messageChat" opens the messages screen).
 */
public final class ServiceNotifications {
    /** Intent extra holding the id of the tapped notification. */
    public static final String extraNotificationId = "extraNotificationId";
    public static final String CHANNEL_SERVICE = "service";
    public static final String CHANNEL_MESSAGES = "messages";
    /**
     * Fixed id for the ongoing notification; startForeground and its tap intent both use it.
     */
    public static final int SERVICE_NOTIFICATION_ID = 1;

    public final Context context;

    public ServiceNotifications(Context context) {
        this.context = context;
    }

    /** Puts the service in the foreground with its ongoing notification; true when that worked. */
    public boolean showServiceNotification(Service service) {
        try {
            createChannels();
            Notification notification = new NotificationCompat.Builder(context, CHANNEL_SERVICE)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setOngoing(true)
                    .setContentIntent(openAppIntent(SERVICE_NOTIFICATION_ID, null))
                    .build();
            // The three-argument startForeground exists from Android Q;
            // FOREGROUND_SERVICE_TYPE_MANIFEST applies the service types the manifest declares.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                service.startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
            } else {
                service.startForeground(SERVICE_NOTIFICATION_ID, notification);
            }
            return true;
        } catch (RuntimeException e) {
            LogFiles.logMessage("(showServiceNotification) ", e);
            return false;
        }
    }

    /**
     * Shows one notification per entry that has a text (a new message);
     * messageType is "messageChat" for chat messages. The sound is
     * played by the service's FeedbackPlayer, so the notifications are silent.
     */
    public void showMessageNotifications(List<Message2> entries, String messageType) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        createChannels();
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        for (Message2 entry : entries) {
            // Entries without text are skipped, so a list holding only empty entries posts
            // nothing.
            if (entry.msg == null || entry.msg.isEmpty()) {
                continue;
            }
            // The id is derived from type and entry id, so the same entry posted again replaces
            // its own notification, while equal entry ids under different message types get
            // different keys.
            int id = (messageType + ":" + entry.id).hashCode();
            Notification notification = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(entry.msg)
                    .setAutoCancel(true)
                    .setSilent(true)
                    .setContentIntent(openAppIntent(id, messageType))
                    .build();
            // notify with a new id adds a notification; with an id already shown it updates that
            // one.
            manager.notify(id, notification);
        }
    }

    private void createChannels() {
        // Channels exist only from Android O; on earlier versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                return;
            }
            String name = context.getString(R.string.app_name);
            // Creating a channel whose id already exists is allowed and keeps the user's settings
            // for it, so this can run before every post.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE, name, NotificationManager.IMPORTANCE_LOW));
            NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES, name, NotificationManager.IMPORTANCE_DEFAULT);
            // The channel sound is cleared so message notifications stay quiet even where the
            // channel, not setSilent, decides.
            messages.setSound(null, null);
            manager.createNotificationChannel(messages);
        }
    }

    private PendingIntent openAppIntent(int notificationId, String messageType) {
        // The target is chosen when the notification is built: Main_Activity if it is registered
        // and not finishing, otherwise Splash_Activity.
        Activity main = AtraxKT.activities.get(Main_Activity.class.toString());
        Intent intent = new Intent(context, main == null || main.isFinishing() ? Splash_Activity.class : Main_Activity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP hands the intent to an existing Main_Activity instead of stacking another
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(extraNotificationId, notificationId);
        if (messageType != null) {
            intent.putExtra("messageType", messageType);
        }
        // Using the notification id as request code keeps one PendingIntent per notification,
        // since with a shared code FLAG_UPDATE_CURRENT would overwrite the extras of earlier ones;
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        return PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
