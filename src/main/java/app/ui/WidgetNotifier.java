/*
 * Opens the app when a notification card is clicked and asks before hiding the window.
 * openFromNotification aims a launcher intent at Main_Activity when a live instance is registered
 * in AtraxKT.activities, otherwise at Splash_Activity. It adds a menu extra chosen by the clicked
 * card id and sends the intent through a one-shot PendingIntent. The inner listeners pass card
 * clicks to it with the service as context, or show a yes/no dialog through DialogHelper.
 */
package app.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;
import pl.renrovel.jatrax_kt_mobile.activities.Splash_Activity;
import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

public final class WidgetNotifier {
	public final Foreground_Service service;
	
	public WidgetNotifier(Foreground_Service service) {
		this.service = service;
	}
	
	
	public static void openFromNotification(Context context, int notificationID) {
		Intent intent;
		// The registry key is the Class.toString() form, which prefixes "class " to the full name,
		// not getName().
		String className = Main_Activity.class.toString();
		Activity activity = AtraxKT.activities.get(className);
		
		if (activity == null || activity.isFinishing())
			intent = new Intent(context, Splash_Activity.class);
		else 
			intent = new Intent(context, Main_Activity.class);
		
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// SINGLE_TOP with CLEAR_TOP reuses an existing instance and removes activities above it
		// instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		switch (notificationID) {
			case R.id.widget_messageNotifyCard:
				intent.putExtra("MENU_ID_MESSAGES", true);
				break;
			
			case R.id.widget_orderNotifyCard:
				intent.putExtra("MENU_ID_ORDERS", true);
				break;
			
			default:
				// Any other view id returns without starting anything.
				return;
		}
		
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		
		// A cancelled PendingIntent is ignored, so the click then does nothing.
		try {
			pendingIntent.send(context, 0, intent);
		} catch (PendingIntent.CanceledException e) {
		}
	};
	
	public final class NotificationClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			openFromNotification(service, view.getId());
		}
	}
	
	public final class ExitDialogClickListener implements View.OnClickListener {
		public final WidgetNotifier outer = WidgetNotifier.this;

		@Override
		public final void onClick(View v) {
			DialogHelper dialogHelper = new DialogHelper();
			dialogHelper.showTwoButtonDialog(service, null, service.getString(R.string.hideWindowQuestion),
					1, service.getString(R.string.btnYES_upperCase),
					service.getString(R.string.btnNO_upperCase), new SignatureClickListener(this, dialogHelper, 10), null, null);
		}
	}
}
