/*
 * Robolectric tests of what reaches the native game once it starts. The shadows replace
 * GF2Renderer's and GF2Activity's native methods with recorders that append to the static engine
 * list, so each test asserts the calls and their order. The activity is launched as a field,
 * before the @Before method clears engine, so calls made during launch are not counted.
 */
package org.bradero.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.ViewGroup;

import com.bradero.d6gp.GameActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GameStartTest.ShadowGF2Renderer.class, GameStartTest.ShadowGF2Activity.class })
public class GameStartTest {
	/** What reached the native game, in order. */
	static final List<String> engine = new ArrayList<String>();

	@Implements(GF2Renderer.class)
	public static class ShadowGF2Renderer {
		@Implementation
		protected static void nativeInit() {
			engine.add("init");
		}

		@Implementation
		protected static void nativeRender() {
			engine.add("render");
		}

		@Implementation
		protected static void nativeTextChanged(String text) {
			engine.add("text " + text);
		}
	}

	@Implements(GF2Activity.class)
	public static class ShadowGF2Activity extends ShadowActivity {
		@Implementation
		protected static void nativePurchased(String productId) {
			engine.add("purchased " + productId);
		}
	}

	private final GameActivity activity = GameActivityTest.launch();

	@Before
	public void clearEngine() {
		engine.clear();
	}

	@Test
	public void gameStartsOnceWhenTheDataIsReady() {
		GF2Renderer renderer = new GF2Renderer(activity);
		renderer.onDrawFrame(null);
		assertTrue(engine.isEmpty());

		// Of the three ready frames, the first starts the game and the other two render.
		activity.downloadingDone = true;
		for (int frame = 0; frame < 3; frame++) {
			renderer.onDrawFrame(null);
		}
		assertEquals(Arrays.asList("init", "render", "render"), engine);
		// A single "Starting setup." log shows that the work posted to the UI thread on the first
		// ready frame ran once.
		assertEquals(1, ShadowLog.getLogsForTag(GF2Activity.TAG).stream().filter(log -> log.msg.equals("Starting setup.")).count());
	}

	@Test
	public void onlyVerifiedPurchasesReachTheGame() {
		activity.purchaseSetup();
		// The signature was not made with the app's key, so the purchase is logged and dropped
		// instead of reaching nativePurchased.
		activity.billingStore.addPurchase("{\"productId\":\"full_game\"}", Base64.encodeToString(new byte[256], Base64.DEFAULT));
		activity.purchaseRefreshInventory();
		assertTrue(engine.isEmpty());
	}

	@Test
	public void typedTextReachesTheGame() {
		// Child 0 is the text field; one setText yields one afterTextChanged and so one recorded
		// text.
		GF2EditText textField = (GF2EditText) ((ViewGroup) shadowOf(activity).getContentView()).getChildAt(0);
		textField.setText("hero");
		assertEquals(Arrays.asList("text hero"), engine);
	}
}
