/*
 * Turns a pushed GCM message into a status-bar notification. onHandleIntent runs on the
 * IntentService worker thread and keeps only plain messages that carry extras. It hands their
 * "message" text to sendNotification, which wraps a HomeActivity intent in a PendingIntent and
 * posts it. Whatever the message type, the wakeful intent is completed at the end of
 * onHandleIntent, so the receiver's wake lock is released for ignored intents too.
 */
package com.valvotro.samply;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles the GCM message handed on by GCMBroadcastReceiver: its "message" text is posted as a
 * notification whose tap opens HomeActivity with the text in "extraNotificationMsg".
 */
public class GCMIntentService extends IntentService {

	/**
	 * One fixed ID, so each new push replaces the notification already shown instead of stacking a
	 * second one.
	 */
	private static final int NOTIFICATION_ID = 1;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

		// Other GCM types, such as send errors or deleted-message notices, post nothing but still
		// reach the wake-lock release below.
		if (extras != null && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			sendNotification(extras.getString("message"));
		}
		// Release the wake lock that GCMBroadcastReceiver took.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(String msg) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent i = new Intent(this, HomeActivity.class);
		i.putExtra("extraNotificationMsg", msg);
		// Request code 0 with FLAG_UPDATE_CURRENT makes the existing PendingIntent take the newest
		// message's extras, which matches the single notification ID.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		// The text goes through Html.fromHtml, so tags are rendered as styling rather than shown,
		// and "<b>New Samplys</b> near you" reads as plain words.
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Samply")
				.setContentText(Html.fromHtml(msg))
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
