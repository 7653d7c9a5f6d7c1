/*
 * Drives a push-notification check as a row of steps, each shown passed by making one image
 * visible. Button presses start step 1 through GCMReceiver.registerAsync, step 2 on a
 * ConnectThread and step 3 on a TriggerNotificationThread. The threads report back through two
 * Handlers, while steps 1 and 4 to 7 arrive as local broadcasts. The step 1 broadcast stores the
 * push id in pushId and enables the second button, and a passing step 2 enables the third, which
 * sends that id. A separate log button dumps logcat on a background task, trims it, hands it to a
 * send chooser and then closes the activity.
 */
package com.soldavel.pushnotificationtester.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.soldavel.pushnotificationtester.R;
import com.soldavel.pushnotificationtester.broadcast.GCMReceiver;
import com.soldavel.pushnotificationtester.threads.ConnectThread;
import com.soldavel.pushnotificationtester.threads.TriggerNotificationThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MainActivity extends Activity
{
	/**
	 * Log tag also used by both worker threads, so a whole run can be filtered under one name.
	 */
	public static final String TAG = "Push Notification Tester";

	/**
	 * Appended after each logcat line and placed between the extra info and the log.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$
	
	private Button button1, button2, button3, buttonLog;
	
	private ImageView imageView1, imageView2, imageView3, imageView4, imageView5, imageView6, imageView7;
	
	/**
	 * Push id from the step 1 broadcast: empty until then, reset to empty at step 7, and handed to
	 * the trigger thread at step 3.
	 */
	private String pushId = "";
	
	@Override
	public void onBackPressed()
	{
		// Close activity
		finish();
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		button1 = findViewById(R.id.button1);
		button1.setOnClickListener(button1Listener);

		button2 = findViewById(R.id.button2);
		button2.setOnClickListener(button2Listener);

		button3 = findViewById(R.id.button3);
		button3.setOnClickListener(button3Listener);
		
		buttonLog = findViewById(R.id.buttonLog);
		buttonLog.setOnClickListener(buttonLogListener);

		imageView1 = findViewById(R.id.imageView1);
		imageView2 = findViewById(R.id.imageView2);
		imageView3 = findViewById(R.id.imageView3);
		
		imageView4 = findViewById(R.id.imageView4);
		imageView5 = findViewById(R.id.imageView5);
		imageView6 = findViewById(R.id.imageView6);
		imageView7 = findViewById(R.id.imageView7);
		
        // Only these five actions reach broadcastReceiver; steps 2 and 3 are reported through the
        // Handlers below instead.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soldavel.pushnotificationtester.step1");
        intentFilter.addAction("com.soldavel.pushnotificationtester.step4");
        intentFilter.addAction("com.soldavel.pushnotificationtester.step5");
        intentFilter.addAction("com.soldavel.pushnotificationtester.step6");
        intentFilter.addAction("com.soldavel.pushnotificationtester.step7");
        // Registered with the in-process local manager, so only broadcasts sent inside this app
        // reach the receiver; onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onDestroy()
	{
		// The manager is a singleton: a receiver left registered would keep this activity alive
		// and react again beside the one that replaces it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

    /**
     * Runs on the main thread, so it may touch the views directly. Each action reveals its step's
     * image; step 1 also saves the id and moves the enabled state from the first button to the
     * second, step 6 starts unregistering and step 7 clears the id.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
	        String action = intent.getAction();
	        
	        if (action.equals("com.soldavel.pushnotificationtester.step1"))
	        {
		        // Becomes null if the broadcast has no pushId extra; step 3 would then hand null
		        // to the trigger thread, which reports failure.
		        pushId = intent.getStringExtra("pushId");
		        imageView1.setVisibility(View.VISIBLE);
		        button1.setEnabled(false);
		        button2.setEnabled(true);
		        
		        Log.d(MainActivity.TAG, "Step 1: Subscribe end");
	        }
	        else if (action.equals("com.soldavel.pushnotificationtester.step4"))
	        {
		        imageView4.setVisibility(View.VISIBLE);
	        }
	        else if (action.equals("com.soldavel.pushnotificationtester.step5"))
	        {
		        imageView5.setVisibility(View.VISIBLE);
	        }
	        else if (action.equals("com.soldavel.pushnotificationtester.step6"))
	        {
		        imageView6.setVisibility(View.VISIBLE);
		        
		        // Step 6 is the only place in this activity that starts unregistering.
		        GCMReceiver.unregisterAsync(context);
	        }
	        else if (action.equals("com.soldavel.pushnotificationtester.step7"))
	        {
		        imageView7.setVisibility(View.VISIBLE);
		        
		        // Back to the value held before step 1, so a later step 3 would send an empty id.
		        pushId = "";
	        }
		}
    };
    
    private View.OnClickListener button1Listener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			Log.d(MainActivity.TAG, "Step 1: Subscribe start");
			
			// The application context is passed so the asynchronous registration does not hold on
			// to this activity.
			GCMReceiver.registerAsync(getApplicationContext());
		}
	};
	
	private View.OnClickListener button2Listener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			Log.d(MainActivity.TAG, "Step 2: Server Connection Test start");
			
			// The thread gets only the Handler and posts its result to it; the outcome arrives in
			// connectThreadHandler on the main thread.
			ConnectThread connectThread = new ConnectThread(connectThreadHandler);
			connectThread.start();
			
			// Disabled at once so a second press cannot start a parallel test; only a later step 1
			// broadcast enables it again, even after a failure.
			button2.setEnabled(false);
		}
	};
	
	private View.OnClickListener button3Listener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
        	Log.d(MainActivity.TAG, "Step 3: Trigger Notification start");
        	
        	// pushId is read at press time, so the thread gets whatever the last step 1 broadcast
        	// stored.
        	TriggerNotificationThread triggerNotificationThread = new TriggerNotificationThread(triggerNotificationThreadHandler, pushId);
        	triggerNotificationThread.start();
        	
        	// Only a later passing step 2 enables it again.
        	button3.setEnabled(false);
        }
    };
	
	private View.OnClickListener buttonLogListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			collectAndSendLog();
		}
	};

    /**
     * Created while the activity is built on the main thread, so this no-argument Handler delivers
     * there and may update views. what 1 means the server answered 1; any other value is only
     * logged and leaves button3 disabled.
     */
    private Handler connectThreadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
        	if (msg.what == 1)
        	{
    	        Log.d(MainActivity.TAG, "Step 2: Server Connection Test success");
    	        
		        imageView2.setVisibility(View.VISIBLE);
		        button3.setEnabled(true);
        	}
        	else
        	{
    	        Log.d(MainActivity.TAG, "Step 2: Server Connection Test failed");
        	}
        }
    };
    
    /**
     * Same contract as connectThreadHandler: what 1 shows the step 3 image and a toast, any other
     * value only logs.
     */
    private Handler triggerNotificationThreadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
        	if (msg.what == 1)
        	{
    	        Log.d(MainActivity.TAG, "Step 3: Trigger Notification success");
    	        
    	        imageView3.setVisibility(View.VISIBLE);
		        Toast.makeText(MainActivity.this, "Notification should arrive within 10 seconds", Toast.LENGTH_SHORT).show();
        	}
        	else
        	{
    	        Log.d(MainActivity.TAG, "Step 3: Trigger Notification failed");
        	}
        }
    };

    /**
     * Takes the extra logcat arguments as its one parameter, collects the dump off the main thread
     * and shows a progress dialog while it runs.
     */
    private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder>
    {
        @Override
        protected void onPreExecute()
        {
            showProgressDialog("Reading log output");
        }

        @Override
        protected StringBuilder doInBackground(ArrayList<String>... params)
        {
            StringBuilder log = new StringBuilder();
            Process process = null;
            
    		try
    		{
                ArrayList<String> commandLine = new ArrayList<String>();
                commandLine.add("logcat");
                // -d makes logcat dump the current buffer and exit, so the read loop below ends
                // instead of following new output.
                commandLine.add("-d");

                // The arguments are optional: a null or empty params array runs plain logcat -d.
                ArrayList<String> arguments = ((params != null) && (params.length > 0)) ? params[0] : null;
                if (arguments != null)
                	commandLine.addAll(arguments);

                // An argument array is run directly, without a shell, so each list entry stays one
                // argument.
                process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                // Reads until logcat closes its output; readLine strips the line end, so
                // LINE_SEPARATOR puts it back.
                while ((line = reader.readLine()) != null)
                {
                    log.append(line);
                    log.append(LINE_SEPARATOR);
                }
            }
            catch(IOException e)
            {
            	// The lines read before the failure are still returned, possibly none.
            	Log.e(MainActivity.TAG, "CollectLogTask.doInBackground failed", e);
            }
            finally
            {
            	// Ends logcat if it still runs, and closes its streams.
            	if (process != null)
            		process.destroy();
            }
            
            // Never null: an empty builder comes back when nothing could be read.
            return log;
        }
        
        @Override
        protected void onPostExecute(StringBuilder log)
        {
			if (log != null)
			{
    			int logLength = log.length();
    			// Keeps only the last 100000 characters: a 150000-char log gives start 50000 and
    			// loses its first 50000, while a 60000-char log gives 0 and stays whole.
    			int start = Math.max(logLength - 100000, 0);
    			if (start > 0)
    				log.delete(0, start);
    			
    			if (mAdditonalInfo != null)
    			{
    				// Both inserts go to index 0, so the info lands first and the result reads
    				// info, separator, log.
    				log.insert(0, LINE_SEPARATOR);
    				log.insert(0, mAdditonalInfo);
    			}
    			
    			mSendIntent = new Intent(Intent.ACTION_SEND);
    			mSendIntent.setType("text/plain");
    		    mSendIntent.putExtra(Intent.EXTRA_TEXT, log.toString());
    		    // The chooser lets the user pick which app receives the log text.
    		    startActivity(Intent.createChooser(mSendIntent, "Select an application to send the log"));
    		    
    		    // Dismissed before finish so the closing activity leaves no dialog window behind.
    		    dismissProgressDialog();
    		    finish();
			}
			else
			{
				dismissProgressDialog();
			}
        }
    }

    /**
     * Builds the logcat arguments from the option fields, adding -v and -b only for non-null
     * values and each filter spec as its own argument, then starts CollectLogTask. With every
     * option null the task runs logcat -d alone.
     */
    private void collectAndSendLog()
    {
    	ArrayList<String> commandLine = new ArrayList<String>();
    	if (mFormat != null)
    	{
	        commandLine.add("-v");
	        commandLine.add(mFormat);
    	}
        if (mBuffer != null)
        {
	        commandLine.add("-b");
	        commandLine.add(mBuffer);
        }
        if (mFilterSpecs != null)
        {
            for (String arg : mFilterSpecs)
            {
            	commandLine.add(arg);
            }
        }
        
        // The cast is needed because execute returns the AsyncTask type.
        mCollectLogTask = (CollectLogTask) new CollectLogTask().execute(commandLine);
    }

    private void showProgressDialog(String text)
    {
        // A new dialog is made on each call; dismissProgressDialog clears the field afterwards.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(text);
        mProgressDialog.show();
    }
    
    private void dismissProgressDialog()
    {
        // With no dialog, or one already hidden, the call does nothing.
        if ((mProgressDialog != null) && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Text put above the log when non-null, followed by a line separator.
     */
    private String mAdditonalInfo;
    private Intent mSendIntent;
    /**
     * Value for logcat -b when non-null.
     */
    private String mBuffer;
    /**
     * Value for logcat -v when non-null.
     */
    private String mFormat;
    /**
     * Filter specs passed to logcat, one argument each, when non-null.
     */
    private String[] mFilterSpecs;
    private CollectLogTask mCollectLogTask;
    private ProgressDialog mProgressDialog;
}
