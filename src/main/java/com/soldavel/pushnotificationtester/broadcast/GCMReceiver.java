/*
 * Posts a notification for each GCM message and reports each step to the app as a local broadcast,
 * whose action is the package prefix plus the step name. registerAsync and unregisterAsync run the
 * blocking GCM client calls on short-lived threads. They report steps 1 and 7 only when the call
 * returns, and failures go only to the log. onReceive uses the action to tell a tap from a
 * message, so a tap never posts a second notification.
 */
package com.soldavel.pushnotificationtester.broadcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.soldavel.pushnotificationtester.R;
import com.soldavel.pushnotificationtester.activities.MainActivity;

/**
 * Subscribes to and unsubscribes from GCM, and takes GCM's messages (steps 4 and 5) and the tap on
 * the notification that shows one (step 6). Each step is reported to MainActivity as a local
 * broadcast.
 */
public class GCMReceiver extends BroadcastReceiver
{
	/**
	 * The tap intent below names this class, so Android delivers this action here whatever the
	 * receiver's filters are.
	 */
	public static final String NOTIFICATION_TAPPED = "com.soldavel.pushnotificationtester.notificationTapped";

	private static final String SENDER_ID = "push-server.example";

	private static final String CHANNEL_ID = "push";

	/**
	 * Registers off the UI thread, as the GCM call blocks, then sends step1 with the ID as "pushId".
	 */
	public static void registerAsync(final Context context)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String pushId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					// Step 1 is the only step that carries an extra, and it carries the
					// registration ID.
					step(context, "step1", pushId);
				}
				catch (Exception e)
				{
					// After a failed register no step1 is sent, so the screen never moves on to
					// step 2.
					Log.e(MainActivity.TAG, "Step 1: Subscribe failed", e);
				}
			}
		}.start();
	}

	/**
	 * Unregisters off the UI thread, then sends step7.
	 */
	public static void unregisterAsync(final Context context)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					GoogleCloudMessaging.getInstance(context).unregister();
					// Step 7 is sent only after unregister returns; a throw skips it.
					step(context, "step7", null);
				}
				catch (Exception e)
				{
					Log.e(MainActivity.TAG, "Step 7: Unsubscribe failed", e);
				}
			}
		}.start();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (NOTIFICATION_TAPPED.equals(intent.getAction()))
		{
			step(context, "step6", null);
			return;
		}

		// Step 4 is sent before the notification exists and step 5 after notify returns, so step 5
		// means the notification was posted.
		step(context, "step4", null);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel with the same ID on every message makes no second channel.
		notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		// Request code 0 and an equal intent make every notification share one PendingIntent, and
		// FLAG_IMMUTABLE leaves nothing in it to fill in.
		Intent tap = new Intent(NOTIFICATION_TAPPED).setClass(context, GCMReceiver.class);
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.checkmark)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(PendingIntent.getBroadcast(context, 0, tap, PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true)
				.build();
		// With the fixed ID 1, a newer message replaces the one shown instead of adding another.
		notificationManager.notify(1, notification);

		step(context, "step5", null);
	}

	private static void step(Context context, String step, String pushId)
	{
		// For example, step4 becomes com.soldavel.pushnotificationtester.step4, and only receivers
		// registered in this process get it.
		Intent intent = new Intent("com.soldavel.pushnotificationtester." + step);
		if (pushId != null)
			intent.putExtra("pushId", pushId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
