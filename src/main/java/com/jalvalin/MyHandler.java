/*
 * Turns incoming push payloads into system notifications. onReceive keeps the context and reads
 * the "alert" text and the "type" field from the bundle, then passes them to sendNotification.
 * sendNotification builds a grouped, auto-cancelling notification whose tap opens Home. Each
 * notification gets a random id, so a new one usually appears beside earlier ones rather than
 * replacing them.
 */
package com.jalvalin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.util.Random;

public class MyHandler extends NotificationsHandler {

	public static final int NOTIFICATION_ID = 1;

	Context ctx;

	public Alert_Dialog_Manager alertMng;

	NotificationCompat.Builder builder;

	private NotificationManager mNotificationManager;


	@Override
	public void onReceive(Context context, Bundle bundle) {
		// sendNotification relies on ctx for the intent, the system service and the resources, so
		// it must be stored first.
		ctx = context;
		String nhMessage = bundle.getString("alert");
		String nhtype = bundle.getString("type");

		// The sound argument is passed empty; the notification uses the default notification
		// ringtone instead.
		sendNotification(nhMessage, "", nhtype);
	}

	private void sendNotification(String msg, String sound,String type) {

		Intent intent;

		//Notificiaciones of GPS for Invitaciones.
		if(type=="inv")
		{
			// Both branches target Home with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing
			// Home to the front and clears the activities above it.
			intent = new Intent(ctx, Home.class);//Notificaction type & screen to lunch.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else
		{
			intent = new Intent(ctx, Home.class);//Notificaction type & screen to lunch.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}

		mNotificationManager =(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
		// PendingIntent and updates it, rather than creating a new one.
		final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Grupo de notificaciones:
		String GROUP_KEY_EMAILS = "JALVALIN"; 

		BitmapFactory.decodeResource(ctx.getResources(),
                R.mipmap.ic_launcher);
		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// BigTextStyle shows the whole message when the notification is expanded, and the shared
		// group key bundles the notifications together.
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle("JALVALIN")
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(msg))
				.setSound(defaultSoundUri)
				.setGroup(GROUP_KEY_EMAILS)
				.setAutoCancel(true)
				.setContentText(msg);


		// Creating different ID for notifications.  
		Random random = new Random();
		// nextInt(1500) gives 0 to 1499; if two draws match, the later notification replaces the
		// earlier one.
		int notificationId = random.nextInt(1500);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(notificationId, mBuilder.build());
	}		


}
