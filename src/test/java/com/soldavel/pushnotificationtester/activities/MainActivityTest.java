/*
 * Drives MainActivity under Robolectric as a user would. Each test presses a button and then waits
 * for that step's checkmark, because the app does its work on its own threads and posts results
 * back to the main looper. A fresh activity comes from launch before every test, and later steps
 * are reached only by running the earlier ones in order, since each step enables the next button.
 * gcm() asks the server's GCM part directly, to check or change which IDs it holds.
 */
package com.soldavel.pushnotificationtester.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import com.soldavel.pushnotificationtester.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app's steps against stubs/PushServer.java, which the build starts beside the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Step i+1's checkmark is at index i.
	 */
	private static final int[] CHECKMARKS = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5, R.id.imageView6, R.id.imageView7 };

	private ActivityController<MainActivity> controller;

	private MainActivity activity;

	@Before
	public void launch()
	{
		// setup() creates, starts, resumes and shows the activity, so its views exist and respond
		// to clicks.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startsWithLaterStepsLockedAndNoCheckmarks()
	{
		assertTrue(button(R.id.button1).isEnabled());
		assertFalse(button(R.id.button2).isEnabled());
		assertFalse(button(R.id.button3).isEnabled());
		assertTrue(button(R.id.buttonLog).isEnabled());
		for (int checkmark : CHECKMARKS)
			assertFalse(shown(checkmark));

		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// A closed screen takes no more steps.
		controller.destroy();
		// Sent after destroy; idle() then runs anything posted to the main looper, so a late
		// handler would already have shown the checkmark.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.soldavel.pushnotificationtester.step1").putExtra("pushId", "closed"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown(R.id.imageView1));
	}

	@Test
	public void subscribeGetsAnIdThatTheServerHolds() throws Exception
	{
		String pushId = subscribe();

		assertFalse(button(R.id.button1).isEnabled());
		assertTrue(button(R.id.button2).isEnabled());
		// The server answers 404 on /messages for an ID it does not hold, so 200 means the
		// subscription reached it.
		assertEquals(200, gcm("/messages?id=" + pushId));
	}

	@Test
	public void serverConnectionTestUnlocksStep3() throws Exception
	{
		subscribe();
		press(R.id.button2, R.id.imageView2);

		assertTrue(button(R.id.button3).isEnabled());
	}

	@Test
	public void triggerNotificationAsksTheServerToPush() throws Exception
	{
		subscribe();
		press(R.id.button2, R.id.imageView2);
		press(R.id.button3, R.id.imageView3);

		assertEquals("Notification should arrive within 10 seconds", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void triggerNotificationFailsForAnIdThatGcmDropped() throws Exception
	{
		String pushId = subscribe();
		// Drops the ID only on the server side, so the app still holds it while /notification
		// finds no queue and answers "0".
		assertEquals(200, gcm("/unregister?id=" + pushId));
		press(R.id.button2, R.id.imageView2);
		// performClick rather than press, because checkmark 3 must stay hidden; the failure shows
		// only as a log line.
		button(R.id.button3).performClick();

		waitFor(() -> ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(log -> log.msg.equals("Step 3: Trigger Notification failed")));
		assertFalse(shown(R.id.imageView3));
	}

	@Test
	public void pushedNotificationAndItsTapRunSteps4To7() throws Exception
	{
		String pushId = subscribe();
		press(R.id.button2, R.id.imageView2);
		press(R.id.button3, R.id.imageView3);

		// These arrive only after the server's delay and the client's one-second polling, so this
		// relies on waitFor's long limit.
		waitFor(() -> shown(R.id.imageView4) && shown(R.id.imageView5));
		ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
		assertEquals(1, notifications.size());
		assertEquals("Push notification test", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

		// Sending the contentIntent stands for the tap: it broadcasts NOTIFICATION_TAPPED to
		// GCMReceiver, which reports step 6.
		notifications.getAllNotifications().get(0).contentIntent.send();
		// Nothing is pressed for step 7, so the app unsubscribes by itself after the tap; the 404
		// below confirms the server dropped the ID.
		waitFor(() -> shown(R.id.imageView6) && shown(R.id.imageView7));
		assertEquals(404, gcm("/messages?id=" + pushId));
	}

	@Test
	public void sendLogHandsTheAppLogToAChooserAndCloses() throws Exception
	{
		subscribe();
		button(R.id.buttonLog).performClick();

		// Waiting for isFinishing also waits until the chooser has been started.
		waitFor(activity::isFinishing);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Step 1: Subscribe start"));
	}

	/** Step 1, as the user runs it; returns the registration ID. */
	private String subscribe() throws InterruptedException
	{
		press(R.id.button1, R.id.imageView1);
		// Reads MainActivity's private pushId field, which step 1 fills in.
		return ReflectionHelpers.getField(activity, "pushId");
	}

	private void press(int buttonId, int checkmark) throws InterruptedException
	{
		assertTrue(button(buttonId).isEnabled());
		button(buttonId).performClick();
		waitFor(() -> shown(checkmark));
	}

	private Button button(int id)
	{
		return activity.findViewById(id);
	}

	private boolean shown(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Lets the main thread take what the app's threads post, for up to 15 seconds. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 150 rounds of 100 ms give the 15 seconds, and each round idles the main looper so posted
		// UI updates run before the next check.
		for (int i = 0; (i < 150) && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more so that a timeout fails the test instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	/** The status code of the GCM stand-in's answer. */
	private static int gcm(String path) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:5228" + path).openConnection();
		try
		{
			return connection.getResponseCode();
		}
		finally
		{
			// Closing in finally frees the connection even when getResponseCode throws, for
			// example when the server is not running.
			connection.disconnect();
		}
	}
}
