/*
 * Home-screen widget provider that lays out an SOS button for each widget instance and wires its
 * tap to a broadcast to PanicButtonReceiver. onUpdate builds the PendingIntent and RemoteViews for
 * each id and pushes them to AppWidgetManager; onReceive also reruns onUpdate for every placed
 * instance of this provider when an update broadcast arrives.
 */
package pl.renrovel.jatrax_kt_mobile.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.receivers.PanicButtonReceiver;

public class PanicButtonProvider extends AppWidgetProvider {
	
	 @Override
	    public final void onEnabled(Context context) {
	        super.onEnabled(context);
	    }
		 

	    @Override
	    public final void onDisabled(Context context) {
	        super.onDisabled(context);

	    }
	 
		 
	    @Override
	    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	        super.onUpdate(context, appWidgetManager, appWidgetIds);
	        String LOG_TAG = this.getClass().toString();
	        
	        int[] allWidgetIds = appWidgetIds;
	        for (int widgetId : allWidgetIds) {
	            	String WIDGET_TAG = PanicButtonProvider.class.toString();
	            	//Прикрепить intent к кнопке
	            	Intent intent = new Intent(context, PanicButtonReceiver.class);
	                PendingIntent actionPendingIntent;
	                
	            	
	                // If a matching broadcast is still waiting for delivery, this one replaces it
	                // rather than queueing a second.
	                intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
	                
	                // These extras let the receiver recognise a widget tap and find the widget id,
	                // provider class and the full id set.
	                intent.putExtra("EXTRA_WIDGET", true);
	                intent.putExtra("EXTRA_WIDGET_ID", widgetId);
	                intent.putExtra("EXTRA_WIDGET_CLASS", WIDGET_TAG);
	               
	                intent.setAction("ACTION_WIDGET_BUTTON");
	                intent.setData(Uri.withAppendedPath(Uri.parse("abcd://widget/id/"), PanicButtonProvider.class.toString()));
	                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	                		
	                // PendingIntents match on action, data, component and request code but not
	                // extras, and all of these are the same on every pass, so all widgets share
	                // one PendingIntent and FLAG_UPDATE_CURRENT leaves it holding the extras of
	                // the last widgetId in the loop.
	                actionPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	                
	                
	                
	                
	                // Get the layout for the App Widget and attach an on-click listener to the button
	                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_panic_button);
	                views.setOnClickPendingIntent(R.id.widget_button, actionPendingIntent);
	                
	                views.setTextViewText(R.id.widget_topic, context.getString(R.string.reportToTheSpeditor));
                  
	                views.setTextViewText(R.id.widget_button, context.getString(R.string.sos_upperCase));

	                // Tell the AppWidgetManager to perform an update on the current app widget
	                appWidgetManager.updateAppWidget(widgetId, views);
	        }
	    }
	    
	    @Override
	    public final void onReceive(Context context, Intent intent) {
	        super.onReceive(context, intent);
	        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
	            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	            // getAppWidgetIds returns every instance of this provider on screen; with none,
	            // the loop in onUpdate does nothing.
	            final ComponentName cn = new ComponentName(context.getPackageName(), getClass().getName());
	            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
	        }
	    }

}
