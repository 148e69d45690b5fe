/*
 * Robolectric tests of LandingActivity: its scanner model list and ad view, choosing the ET-500
 * model, and the twelve-character check that gates starting BfdActivity.
 */
package com.brisaria.bfdclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

	@Test
	public void opensWithScannerModelsAndAd() {
		LandingActivity activity = Robolectric.setupActivity(LandingActivity.class);
		Spinner spinner = activity.findViewById(R.id.spinner);
		// Three models, in the order Futronics, ET-500, ET-700; index 1, ET-500, is used below.
		assertEquals(3, spinner.getCount());
		assertEquals("Futronics", spinner.getItemAtPosition(0).toString());
		assertEquals("ET-700", spinner.getItemAtPosition(2).toString());
		assertNotNull(activity.findViewById(R.id.adView));
	}

	@Test
	public void choosingEt500LoadsTheRootDriverWhereSuRuns() {
		LandingActivity activity = Robolectric.setupActivity(LandingActivity.class);
		Spinner spinner = activity.findViewById(R.id.spinner);
		spinner.setSelection(1);
		// Idling runs the selection callback that the spinner posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ET-500", spinner.getSelectedItem().toString());
		// No toast is expected here; Engine.loadDriver(2) succeeds only where su -c true exits
		// with 0.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void goesOnOnlyWithTwelveCharacters() {
		LandingActivity activity = Robolectric.setupActivity(LandingActivity.class);
		EditText aadhar = activity.findViewById(R.id.aadharedittextview);
		// The go-on button is taken as the third child of the number field's parent, so this
		// depends on the layout's child order.
		ViewGroup screen = (ViewGroup) aadhar.getParent();

		// Trimmed, this is 11 digits, so it is rejected with a toast and no activity is started.
		aadhar.setText(" 12345678901 ");
		screen.getChildAt(2).performClick();
		assertEquals("Please enter valid Aadhar number", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Trimmed to 12 digits it passes, and the extra carries the number without the spaces.
		aadhar.setText(" 123456789012 ");
		screen.getChildAt(2).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BfdActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("123456789012", started.getStringExtra("Aadharid"));
	}
}
