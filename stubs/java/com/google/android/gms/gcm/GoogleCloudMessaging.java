// Stand-in for Google Play services' GCM client (com.google.android.gms:play-services-gcm, not served
// here) and the phone's GCM service together, with only the members that GCMReceiver calls. It talks to
// the GCM part of stubs/PushServer.java on http://localhost:5228, and while registered delivers each
// message waiting for the registration ID as the broadcast com.google.android.c2dm.intent.RECEIVE,
// the message's data as extras.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GoogleCloudMessaging
{
	private static final String SERVER = "http://localhost:5228";

	/** The device's one registration for this app: a new one ends the last one's messages. */
	private static volatile String registrationId;

	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		// Each call makes a new instance in this stub, unlike the real client, whose getInstance
		// returns one singleton; the static registrationId still makes the registration shared.
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Blocks while it asks GCM for a new registration ID, then takes the messages for it.
	 */
	public String register(String... senderIds) throws IOException
	{
		// senderIds is ignored in this stub, unlike the real client, which registers for the given
		// senders; here the ID is just the first line of /register's answer.
		final String id = request("/register").get(0);
		registrationId = id;
		Thread receiver = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					while (id.equals(registrationId))
					{
						for (String message : request("/messages?id=" + URLEncoder.encode(id, "UTF-8")))
							deliver(message);
						Thread.sleep(1000);
					}
				}
				catch (Exception e)
				{
					Log.d("GoogleCloudMessaging", "Stopped taking messages for " + id, e);
				}
			}
		};
		receiver.setDaemon(true);
		receiver.start();
		return id;
	}

	/**
	 * Blocks while it tells GCM to drop this app's registration ID.
	 */
	public void unregister() throws IOException
	{
		String id = registrationId;
		if (id == null)
			throw new IOException("Not registered");
		registrationId = null;
		request("/unregister?id=" + URLEncoder.encode(id, "UTF-8"));
	}

	private void deliver(String message) throws IOException
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		for (String pair : message.split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			intent.putExtra(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		context.sendBroadcast(intent);
	}

	/**
	 * The lines of the answer; throws on any status but 200.
	 */
	private static List<String> request(String path) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
		try
		{
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("GCM answered " + connection.getResponseCode() + " to " + path);
			List<String> lines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null; )
				lines.add(line);
			return lines;
		}
		finally
		{
			connection.disconnect();
		}
	}
}
