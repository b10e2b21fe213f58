/*
 * Drives the native game on the GL thread: frames do nothing until the activity's downloadingDone
 * is set, the first ready frame starts the game once, and each later frame renders it.
 */
package org.bradero.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Runs the native game on the GL thread once the activity's game data is ready. */
public class GF2Renderer implements GLSurfaceView.Renderer {
	private final GF2Activity mActivity;
	private boolean mGameStarted = false;

	public GF2Renderer(GF2Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		nativeResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// downloadingDone is written on the UI thread when the download ends and is read here on
		// the GL thread.
		if (!mActivity.downloadingDone) {
			return;
		}
		if (mGameStarted) {
			nativeRender();
			return;
		}
		mGameStarted = true;
		nativeInit();
		// Purchase setup is handed to the UI thread through ndkGameInitialized.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.ndkGameInitialized();
			}
		});
	}

	private static native void nativeInit();

	private static native void nativeRender();

	private static native void nativeResize(int width, int height);

	static native void nativeTextChanged(String text);
}
