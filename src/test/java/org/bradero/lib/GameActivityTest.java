/*
 * Robolectric tests of how GameActivity readies its game data on launch. Each test sets the
 * storage state and network, may start a local HTTP data server, launches the activity and idles
 * the main looper until no download dialog is left. It then presses buttons of the dialog it
 * expects, found by message string, and checks the data file, downloadingDone, the window flags or
 * whether the process was killed.
 */
package org.bradero.lib;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bradero.d6gp.GameActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private static final byte[] DATA = "game data".getBytes();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is where Helpers.generateSaveFileName puts the file name the activity sets for the
	 * package com.bradero.d6gp, so tests can read or pre-write the data there.
	 */
	private final File dataFile = new File(Environment.getExternalStorageDirectory(),
			"Android/obb/com.bradero.d6gp/main.7.com.bradero.d6gp.obb");
	private HttpServer server;

	/** Launches GameActivity on a device with OpenGL ES 2.0. */
	static GameActivity launch() {
		// The device configuration must be in place before setup; deviceWithoutOpenGlFinishes
		// leaves it out. setup also runs onResume, so PrepareGame already runs inside launch.
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** The data server: sends the given length and, when it is the data's, the data. */
	private void serve(long length) throws Exception {
		// The port is fixed, and stopServer frees it after each test so the next test can bind it
		// again.
		server = HttpServer.create(new InetSocketAddress("localhost", 8087), 0);
		server.createContext("/", exchange -> {
			// The header declares length bytes, but only the data, or nothing, follows. With
			// Long.MAX_VALUE / 2 the declared length exceeds the usable space, so the activity
			// stops before reading the body.
			exchange.sendResponseHeaders(200, length);
			exchange.getResponseBody().write(length == DATA.length ? DATA : new byte[0]);
			exchange.close();
		});
		server.start();
	}

	/** Robolectric's device starts with mobile data connected and Wi-Fi not. */
	private void connect(int type, boolean connected) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, connected));
	}

	/** Runs the main looper until no download is under way. */
	private static void idle(GF2Activity activity) throws InterruptedException {
		// The download runs on an AsyncTask thread, so the looper is idled again and again to
		// deliver progress and onPostExecute. After 500 rounds of 10 ms, about five seconds, the
		// method returns silently and leaves the later asserts to fail.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.progressDialog == null) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/** Presses a button of the last dialog, which must show the given string. */
	private void press(int messageId, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the message first makes a wrong dialog fail the test instead of being clicked.
		assertEquals(app.getString(messageId), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertDownloaded(GF2Activity activity) throws Exception {
		idle(activity);
		assertArrayEquals(DATA, Files.readAllBytes(dataFile.toPath()));
		assertTrue(activity.downloadingDone);
		// onPostExecute clears the keep-screen-on flag only after a successful download.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void launchShowsTheGameViewsFullScreen() {
		GameActivity activity = launch();
		FrameLayout mainView = (FrameLayout) shadowOf(activity).getContentView();
		assertTrue(mainView.getChildAt(0) instanceof GF2EditText);
		assertTrue(mainView.getChildAt(1) instanceof GF2GLSurfaceView);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("main.7.com.bradero.d6gp.obb", activity.m_DataFileName);
	}

	@Test
	public void deviceWithoutOpenGlFinishes() {
		// Without the OpenGL ES 2.0 configuration from launch, create alone makes the activity
		// finish with no content view.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getContentView());
	}

	@Test
	public void dataAlreadyThereIsNotFetched() throws Exception {
		// With the file already present no server is started; a fetch would fail and raise a
		// dialog, which the last assert rules out.
		dataFile.getParentFile().mkdirs();
		Files.write(dataFile.toPath(), DATA);
		connect(TYPE_WIFI, true);
		GameActivity activity = launch();
		idle(activity);
		assertTrue(activity.downloadingDone);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void wifiDownloadsTheDataBeforePlay() throws Exception {
		serve(DATA.length);
		connect(TYPE_WIFI, true);
		assertDownloaded(launch());
	}

	@Test
	public void mobileDataAsksFirst() throws Exception {
		// No connect call is made, so the default mobile connection applies. The activity asks
		// before downloading, and the negative button kills the process. On a second launch the
		// positive button starts the download.
		serve(DATA.length);
		idle(launch());
		press(R.string.text_no_wifi, BUTTON_NEGATIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		GameActivity activity = launch();
		idle(activity);
		press(R.string.text_no_wifi, BUTTON_POSITIVE);
		assertDownloaded(activity);
	}

	@Test
	public void noNetworkOffersQuitOrRetry() throws Exception {
		// With neither network connected the positive button quits. The server and Wi-Fi are set
		// up before the negative button, so the retry succeeds.
		connect(TYPE_MOBILE, false);
		idle(launch());
		press(R.string.text_no_connection, BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		GameActivity activity = launch();
		idle(activity);
		serve(DATA.length);
		connect(TYPE_WIFI, true);
		press(R.string.text_no_connection, BUTTON_NEGATIVE);
		assertDownloaded(activity);
	}

	@Test
	public void storageNotMountedOnlyQuits() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		connect(TYPE_WIFI, true);
		idle(launch());
		press(R.string.text_not_mounted, BUTTON_NEUTRAL);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void failedDownloadsLeaveNoFile() throws Exception {
		// No server runs yet, so the download fails to connect, leaves no file and raises the
		// no-connection dialog.
		connect(TYPE_WIFI, true);
		GameActivity activity = launch();
		idle(activity);
		assertFalse(dataFile.exists());

		// A retry against a server that declares Long.MAX_VALUE / 2 bytes reaches the
		// not-enough-space dialog, with no file written and downloadingDone still false.
		serve(Long.MAX_VALUE / 2);
		press(R.string.text_no_connection, BUTTON_NEGATIVE);
		idle(activity);
		assertFalse(dataFile.exists());
		press(R.string.text_not_enough_space, BUTTON_NEGATIVE);
		assertFalse(activity.downloadingDone);
	}
}
