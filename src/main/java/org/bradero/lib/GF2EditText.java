package org.bradero.lib;

import android.content.Context;
import android.widget.EditText;

/** The text field whose text the GL surface hands on to the native game. */
public class GF2EditText extends EditText {
	/**
	 * Only the Context constructor exists, so it is built in code.
	 */
	public GF2EditText(Context context) {
		super(context);
	}
}
