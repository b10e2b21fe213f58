package org.bradero.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.text.TextWatcher;

/** The GL surface the native game draws on. */
public class GF2GLSurfaceView extends GLSurfaceView {
	public GF2GLSurfaceView(Context context) {
		super(context);
	}

	public void setGF2Renderer(GF2Renderer renderer) {
		// This must come before setRenderer, since GLSurfaceView rejects it once the render thread
		// exists.
		setEGLContextClientVersion(2);
		setRenderer(renderer);
	}

	/** Hands what is typed in the text field on to the native game. */
	public void setTextField(GF2EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Sends the whole text after every change, from the UI thread.
				GF2Renderer.nativeTextChanged(s.toString());
			}
		});
	}
}
