/*
 * Asks the server to trigger a notification for the given push id, off the main thread, and
 * reports the answer through the Handler given at construction. run sends one HTTPS GET with the
 * id in the query, reads the first line of the gzip body, and posts what 1 when that line is
 * exactly 1 and what 0 otherwise, including on any exception.
 */
package com.soldavel.pushnotificationtester.threads;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.soldavel.pushnotificationtester.activities.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class TriggerNotificationThread extends Thread
{
	private Handler handler = null;
	/**
	 * The constructor always replaces this empty default, even with null.
	 */
	private String pushId = "";
	
	public TriggerNotificationThread(Handler handler, String pushId)
	{
		this.handler = handler;
		this.pushId = pushId;
	}
	
	@Override
	public void run()
	{
		HttpsURLConnection connection = null;
		try
		{
            // The id is URL-encoded so characters such as + or / survive in the query; a null id
            // makes encode throw, which is reported as failure.
            URL url = new URL("https://push-server.example/notification?delay=5&pushId=" + URLEncoder.encode(pushId, "UTF-8"));
            // NO_PROXY sends the request straight to the server even when the device has a proxy
            // set.
            connection = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
            // With Accept-Encoding set by hand the stream is not decoded automatically, hence the
            // GZIPInputStream below; a body without a gzip header throws there and counts as
            // failure.
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
            // Null Build fields become empty, so a null model gives Maker//Release/Level/1.0,
            // gzip.
            connection.setRequestProperty("User-Agent", checkString(Build.MANUFACTURER) + "/" + checkString(Build.MODEL) + "/" + checkString(Build.VERSION.RELEASE) + "/" + Build.VERSION.SDK_INT + "/1.0, gzip"); // Manufacturer/Model/OSVersion/OSApiLevel/AppVersion, gzip
            connection.setRequestProperty("Connection", "close");
            InputStreamReader inputStreamReader = new InputStreamReader(new GZIPInputStream(connection.getInputStream()), "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // Only the first line counts; the rest of the body is never read.
            String line = bufferedReader.readLine();
            inputStreamReader.close();
            connection.disconnect();

            // readLine gives null on an empty body, which counts as failure.
            if ((line != null) && line.equals("1"))
            {
            	handler.sendEmptyMessage(1); // trigger notification success
            }
            else
            {
            	handler.sendEmptyMessage(0); // trigger notification failed
            }
		}
		catch (Exception e)
		{
	        Log.d(MainActivity.TAG, "Step 3: Trigger Notification Exception");
			e.printStackTrace();
			// Closes the response stream and the socket that the failed read left open.
			if (connection != null)
				connection.disconnect();
			
            handler.sendEmptyMessage(0); // trigger notification failed
		}
	}
	
    private String checkString(String s)
    {
    	// Keeps a null Build field from turning into the text null inside the User-Agent.
    	return s == null ? "" : s;
    }
}
