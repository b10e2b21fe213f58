package org.bradero.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.android.vending.billing.BillingStore;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * Base activity of the game framework: prepares the game data before play, shows the dialogs the
 * game asks for through handler, and restores in-app purchases once the native game is up.
 */
public abstract class GF2Activity extends Activity {
	/**
	 * Written on the UI thread and read on the GL thread by GF2Renderer, hence volatile.
	 */
	protected static final String TAG = "GF2Activity";

	protected String base64EncodedPublicKey;
	protected String m_DataFileName;
	protected volatile boolean downloadingDone = false;
	protected ProgressDialog progressDialog = null;
	protected BillingStore billingStore;

	/** Shows the dialog of each message it gets, by its what. */
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			showYesNoMessage(msg.what);
		}
	};

	/** Makes sure the game data is there, setting downloadingDone once it is. */
	protected abstract void PrepareGame();

	protected abstract void showYesNoMessage(int msg_id);

	/** Hands the package name to the native game. */
	protected native void setPackageName(String packageName);

	private static native void nativePurchased(String productId);

	@Override
	protected void onResume() {
		super.onResume();
		PrepareGame();
	}

	/**
	 * GF2Renderer posts this to the UI thread after nativeInit, so purchases reach a native game
	 * that has started.
	 */
	protected void ndkGameInitialized() {
		purchaseSetup();
	}

	public void purchaseSetup() {
		// Each call replaces the previous store connection.
		billingStore = BillingStore.connect(this);
		purchaseRefreshInventory();
	}

	/** Hands each purchase the store holds to the native game, once its signature verifies. */
	public void purchaseRefreshInventory() {
		for (String[] purchase : billingStore.getPurchases(getPackageName())) {
			// A bad key, bad base64, bad JSON or a missing productId all land in the catch, and
			// the purchase is dropped like an unverified one.
			try {
				Signature signature = Signature.getInstance("SHA1withRSA");
				signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
						new X509EncodedKeySpec(Base64.decode(base64EncodedPublicKey, Base64.DEFAULT))));
				signature.update(purchase[0].getBytes("UTF-8"));
				if (signature.verify(Base64.decode(purchase[1], Base64.DEFAULT))) {
					nativePurchased(new JSONObject(purchase[0]).getString("productId"));
					continue;
				}
			} catch (Exception e) {
				Log.w(TAG, e);
			}
			Log.w(TAG, "Purchase not verified, dropped: " + purchase[0]);
		}
	}

	protected void terminateProcess() {
		finish();
		Process.killProcess(Process.myPid());
	}

	/** Fetches m_DataFileName from the data server to its expansion file path, showing the progress. */
	public class DownloadFile extends AsyncTask<String, Integer, Integer> {
		/**
		 * Both are fixed when the task is built, so m_DataFileName must be set before.
		 */
		private final File file = new File(Helpers.generateSaveFileName(GF2Activity.this, m_DataFileName));
		private final String url = getString(R.string.data_url) + m_DataFileName;

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "Downloading " + url);
			progressDialog = new ProgressDialog(GF2Activity.this);
			progressDialog.setMessage(getString(R.string.text_downloading, m_DataFileName));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/** Returns the message to send: none when done, 1010 for too little space, 1008 for a failed connection. */
		@Override
		protected Integer doInBackground(String... params) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				// This is -1 when the server sends no length; the space check then passes.
				long length = connection.getContentLengthLong();
				// The folder must exist first, as getUsableSpace gives 0 for a path that doesn't.
				file.getParentFile().mkdirs();
				if (length > file.getParentFile().getUsableSpace()) {
					connection.disconnect();
					return 1010;
				}
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					long total = 0;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						total += count;
						// Dividing by the larger of length and total keeps this at most 100. For
						// example, 250 of 1000 bytes gives 25, and with no length it shows 100.
						publishProgress((int) (100 * total / Math.max(length, total)));
					}
				}
				return null;
			} catch (IOException e) {
				Log.w(TAG, "Download failed: " + e);
				// No partial file is left behind.
				file.delete();
				return 1008;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... percent) {
			progressDialog.setProgress(percent[0]);
		}

		@Override
		protected void onPostExecute(Integer msg_id) {
			progressDialog.dismiss();
			// Null tells the test helpers no download is under way.
			progressDialog = null;
			if (msg_id != null) {
				// The handler shows the dialog for this id, and downloadingDone stays false.
				handler.sendEmptyMessage(msg_id);
				return;
			}
			Log.d(TAG, "downloadingDone, the game data is at " + file);
			downloadingDone = true;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
