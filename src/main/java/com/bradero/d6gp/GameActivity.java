/*
 * Runs a native game inside an activity. onCreate sets up a fullscreen window, builds the
 * expansion file name from the installed version code, starts the tracking and promotion services,
 * and stacks a GF2GLSurfaceView over a GF2EditText. PrepareGame looks for the expansion file. When
 * the file is missing, handleFileDownload picks a path by network type: it either starts
 * DownloadFile at once or posts a message code through the inherited handler. The codes posted
 * here, 1008 to 1011, are the ones showYesNoMessage handles, and its dialog buttons lead back into
 * handleFileDownload, downloadFile or terminateProcess.
 */
package com.bradero.d6gp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.bradero.crosspromotion.CrossPromotion;
import com.google.android.vending.expansion.downloader.Helpers;
import com.swrve.sdk.SwrveInstance;
import com.swrve.sdk.config.SwrveConfig;

import java.io.File;

import org.bradero.lib.GF2Activity;
import org.bradero.lib.GF2EditText;
import org.bradero.lib.GF2GLSurfaceView;
import org.bradero.lib.GF2Renderer;

public class GameActivity extends GF2Activity {
	static {
		// Runs once, when the class is first initialized and before any instance exists, so the
		// native library is loaded before any activity code can call into it.
		System.loadLibrary("d6gp");
	}

	protected FrameLayout m_MainView;
	/**
	 * Stays null unless onCreate reaches the branch where OpenGL ES is reported.
	 */
	private GF2GLSurfaceView mGLView = null;

	/**
	 * Holds the most recent DownloadFile instance; PrepareGame clears it when the expansion file
	 * is already on disk.
	 */
	private DownloadFile downloadFileTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set fullscreen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Window features must be requested before content is set, and onCreate only calls
			// setContentView at its end.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		Log.d("GameActivity", "OnCreate");
		
		base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApKCTND0sImCna91/a/Y4AhPhBbuVBkVdS/aU76rnFXoB/RDD4yZKo2SaA9SBnce2saRKlxPxcnrru7uEx45h3PRQuC0uCDezwzRC5e3mJP9gnC6C7k+8jZRr5uTvAuhMQk2O0tpUaR1cZpbSEiJ45eY/yZ034hpNdDY3hxdrSCjjJZgoOvceqoTMAzuJyPuE2KeBLKSj8r+G9tLvFcl6j6waPi0DyHtwn3t/NHAwHXHw4dtV2uYdvN7YhXwr1W0AnSjWm3/4n787yOL9YhyelsMwWOYd6zfUKMzatRIlO2J+A2mh9xXhMPJquZsJNsuJSq24FWaQqZBkHa6melD+7wIDAQAB";

		super.onCreate(savedInstanceState);
		
		// Falls back to 1 if the package lookup fails, which would make the expected name
		// main.1.<package>.obb instead of the real version.
		int currentVersion = 1;
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("NameNotFoundException", "versionCode");
		}

		// The expansion file name follows the version code, so version 7 of this package expects
		// main.7.com.bradero.d6gp.obb.
		m_DataFileName = "main." + currentVersion + "." + getPackageName() + ".obb";

		// The tracking, promotion and messaging services start on every create and before the
		// OpenGL check, so they run even when the activity then finishes.
		AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.sendTracking(getApplicationContext());
		

		CrossPromotion.initialize(this, "YOUR_CROSSPROMOTION_APP_ID");
		CrossPromotion.instance().startRequestingInterstitials(this);	

		SwrveInstance.getInstance().onCreate(this, 2812, "YOUR_SWRVE_API_KEY" ,
				SwrveConfig.withPush("YOUR_GCM_SENDER_ID"));

		// Fullscreen is applied again through the window attributes on every API level, including
		// the older branch above that only removed the title.
		WindowManager.LayoutParams winParams = getWindow().getAttributes();
		winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(winParams);

		// The view tree is built only when the device reports an OpenGL ES version; otherwise the
		// activity finishes without any content.
		if (detectOpenGLESSupport()) {
			super.setPackageName(getApplication().getPackageName());

			m_MainView = new FrameLayout(this);
			m_MainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			GF2EditText editText = new GF2EditText(this);
			editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// A FrameLayout draws later children over earlier ones, so the GL surface added next
			// sits on top of this edit text.
			m_MainView.addView(editText);

			mGLView = new GF2GLSurfaceView(this);
			m_MainView.addView(mGLView);

			mGLView.setGF2Renderer(new GF2Renderer(this));
			mGLView.setTextField(editText);
			setContentView(m_MainView);
		} else {
			Log.d("activity", "don't support opengles");
			finish();
		}
	}
	
	@Override
	public void onStart()
	{
		Log.d("GameActivity", "onStart");
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop()
	{
		Log.d("GameActivity", "onStop");
		super.onStop();
		// Ends the session that onStart opened, so each start has a matching end.
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void ndkGameInitialized() {
	   super.ndkGameInitialized();
	   Log.d(TAG, "Starting setup.");
	}
	

	@Override
	public void purchaseSetup() {
		 super.purchaseSetup();
		 Log.d(TAG, "purchaseSetup() called.");
    }

	@Override
	public void purchaseRefreshInventory() {
		 super.purchaseRefreshInventory();
		 Log.d(TAG, "purchaseRefreshInventory() called.");
	}
	
	@Override
	protected void PrepareGame() {
		// Reset on every call and set true here only when the file already exists; otherwise it
		// stays false.
		downloadingDone = false;
		
		// While progressDialog is non-null, nothing is checked and downloadingDone remains false.
		if (progressDialog == null) {
			// Check if expansion files are available before going any further
			File f = new File(Helpers.generateSaveFileName(this, m_DataFileName));
			if (!f.exists()) {
				handleFileDownload(m_DataFileName);
			} else {
				downloadFileTask = null;
				downloadingDone = true;
			}
		}
	}

	private void handleFileDownload(String dataFileName) {
		// keep screen on during the download
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Check for network connection	
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Wi-Fi is checked first and downloads without asking. A connected mobile network posts
        // 1009 to ask the user, and having neither posts 1008. A null NetworkInfo, as on a device
        // without that radio, counts as not connected.
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
        	// connected on wifi start the download
        	downloadFile(dataFileName);
        } else {
        	NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        	if (mobile != null && mobile.isConnected()) {
        		// connected on mobile network ask the user
            	Message msg = Message.obtain(handler, 1009, 0, 0, null);
            	handler.sendMessage(msg);
        	} else {
        		// no connection show and fail option
            	Message msg = Message.obtain(handler, 1008, 0, 0, null);
            	handler.sendMessage(msg);
        	}
        }
	}
	
	@Override
	protected void showYesNoMessage(int msg_id) {
    	// Each listener reacts only to the buttons its builder sets, so any other button value is
    	// ignored by the switch.
    	if (msg_id == 1008) {
    		// show dialog for no network
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) {
    		        switch (which){
    		        case DialogInterface.BUTTON_POSITIVE:
    		        	// stop the activity
    		            terminateProcess();
    		            break;

    		        case DialogInterface.BUTTON_NEGATIVE:
    		        	// dismiss the dialog and try to start download again
    		            dialog.dismiss();
    		            // Retry runs the whole network check again, so a connection that came up
    		            // while the dialog was open is picked up.
    		            handleFileDownload(m_DataFileName);
    		            break;
    		        }
    		    }
    		};

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(this.getString(R.string.text_no_connection))
    		    .setPositiveButton(this.getString(R.string.text_quit), dialogClickListener)
    		    .setNegativeButton(this.getString(R.string.text_retry), dialogClickListener);
    		builder.show();
    	} else if (msg_id == 1009) {
    		// show dialog for mobile network
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) {
    		        switch (which){
    		        case DialogInterface.BUTTON_POSITIVE:
    		        	// dismiss the dialog and start download
    		        	dialog.dismiss();
    		            // The user agreed to download over mobile data, so the network check is
    		            // skipped and storage is checked next.
    		            downloadFile(m_DataFileName);
    		            break;

    		        case DialogInterface.BUTTON_NEGATIVE:
    		        	// no wifi selected stop the activity
    		        	terminateProcess();
    		            break;
    		        }
    		    }
    		};

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(this.getString(R.string.text_no_wifi))
    		    .setPositiveButton(this.getString(R.string.text_yes), dialogClickListener)
    		    .setNegativeButton(this.getString(R.string.text_no), dialogClickListener);
    		builder.show();
    	} else if (msg_id == 1011) {
    		// show dialog for no SD card
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) {
    		        switch (which){
    		        // The not-mounted dialog has only this one button, so quitting is the only way
    		        // out of it.
    		        case DialogInterface.BUTTON_NEUTRAL:
    		        	// stop the activity
    		            terminateProcess();
    		            break;
    		        }
    		    }
    		};

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(this.getString(R.string.text_not_mounted))
    		    .setNeutralButton(this.getString(R.string.text_quit), dialogClickListener);
    		builder.show();
    	}else if (msg_id == 1010) {
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    		    @Override
    		    public void onClick(DialogInterface dialog, int which) {
    		        switch (which){
    		        // Retry after a space failure calls downloadFile directly. It skips the
    		        // network check but still checks storage.
    		        case DialogInterface.BUTTON_POSITIVE:
    		        	// dismiss the dialog and start download
    		        	dialog.dismiss();
    		            downloadFile(m_DataFileName);
    		            break;

    		        case DialogInterface.BUTTON_NEGATIVE:
    		        	// no space selected, stop the activity
    		        	terminateProcess();
    		            break;
    		        }
    		    }
    		};

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(this.getString(R.string.text_not_enough_space))
    		    .setPositiveButton(this.getString(R.string.text_retry), dialogClickListener)
    		    .setNegativeButton(this.getString(R.string.text_quit), dialogClickListener);
    		builder.show();
    	}
	}
	
	private void downloadFile(String dataFileName) {

        if (!sdCardAvailable()) {
           	// If storage is not writable, no task starts, and code 1011 leads to the quit-only
           	// dialog.
           	Message msg = Message.obtain(handler, 1011, 0, 0, null);
           	handler.sendMessage(msg);
        } else {

		 	// Each call replaces downloadFileTask with a fresh instance rather than reusing an
		 	// earlier one.
		 	downloadFileTask = new DownloadFile();
		    downloadFileTask.execute("");
        }
	}

	private boolean sdCardAvailable() {
		// Only MEDIA_MOUNTED counts. Read-only media returns false as well, because the download
		// has to write the file.
		String state = Environment.getExternalStorageState();
		
		boolean externalStorageAvailable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    externalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    externalStorageAvailable = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    externalStorageAvailable = false;
		}	
		return externalStorageAvailable;
	}
	

	@Override
	protected void onPause() {
		Log.d("GameActivity", "onPause");
		super.onPause();
		// Forwarded after the superclass call, so the GL view pauses and resumes with the
		// activity.
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("GameActivity", "onResume");
		super.onResume();
		mGLView.onResume();
	}

	// When we start up, before we do anything we want to make sure we have the required OpenGL ES version
	private boolean detectOpenGLESSupport() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the high 16 bits, so any nonzero value passes.
		// For example, 0x20000 for ES 2.0 passes, and so does version 1.0.
		if (info.reqGlEsVersion > 0) { // Make sure the OpenGL ES is supported
			return true;
		}
		return false;
	}
}
