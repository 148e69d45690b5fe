/*
 * Robolectric tests of BfdActivity, from capture to ranking. Before each test, the shared Engine
 * is reset with driver 1 and the scanner reads frames from a fresh temporary folder. A local
 * BfdServer is also started, with 123456789012 in its database. Each capture click takes the next
 * frame written by frame(), in name order. Results are read from button backgrounds and enabled
 * state, rank text views, fingerData, dialogs, toasts and started intents.
 */
package com.brisaria.bfdclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brisaria.bean.FingerPosition;
import com.brisaria.fingerscan.Engine;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import bfdserver.BfdServer;
import scanner.FingerScanner;

@RunWith(RobolectricTestRunner.class)
public class BfdActivityTest {
	/**
	 * Parallel to RANKS and in FingerPosition order: index 0 is the left thumb's button here and
	 * its rank view there.
	 */
	private static final int[] FINGERS = { R.id.left_thumb, R.id.left_index, R.id.left_middle, R.id.left_ring,
			R.id.left_little, R.id.right_thumb, R.id.right_index, R.id.right_middle, R.id.right_ring, R.id.right_little };
	private static final int[] RANKS = { R.id.left_thumb_space, R.id.left_index_space, R.id.left_middle_space,
			R.id.left_ring_space, R.id.left_little_space, R.id.right_thumb_space, R.id.right_index_space,
			R.id.right_middle_space, R.id.right_ring_space, R.id.right_little_space };

	/**
	 * A new empty folder for each test, so no frame written by an earlier test is captured.
	 */
	@Rule
	public TemporaryFolder frames = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void connectScanner() throws Exception {
		System.setProperty("scanner.frames", frames.getRoot().getPath());
		// Engine is one instance for the whole process, so a device kept from an earlier test
		// would still read that test's deleted folder. Dropping it makes the next capture open the
		// new folder from its first frame.
		Engine engine = Engine.getInstance(RuntimeEnvironment.getApplication());
		engine.closeDeviceConnection();
		// Driver 1 needs no root; with driver 0, every capture would report no device.
		engine.loadDriver(1);
		startServer();
	}

	/** Starts the BFD server stand-in with 123456789012 in its database and points bfd.url at it. */
	private void startServer() throws Exception {
		// Port 0 takes a free port, which is read back into bfd.url.
		server = BfdServer.start(0, Arrays.asList("123456789012"));
		System.setProperty("bfd.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/bfd");
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("scanner.frames");
		System.clearProperty("bfd.url");
	}

	private static BfdActivity start(String aadhar) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BfdActivity.class).putExtra("Aadharid", aadhar);
		return Robolectric.buildActivity(BfdActivity.class, intent).setup().get();
	}

	/** Writes a ridge image whose direction turns; more turn gives more minutiae. */
	private void frame(String name, double turn) throws Exception {
		// One unsigned grey byte per pixel: 320 x 480 = 153600 bytes, the only length the scanner
		// accepts.
		byte[] image = new byte[FingerScanner.WIDTH * FingerScanner.HEIGHT];
		for (int i = 0; i < image.length; i++) {
			int x = i % FingerScanner.WIDTH, y = i / FingerScanner.WIDTH;
			// Example: at x = 100, y = 60 with turn 3, t = 3 * 160 / 800 = 0.6 radians. Stripes of
			// period 9 pixels vary along direction t, and t grows along the diagonal, bending the
			// ridges.
			double t = turn * (x + y) / 800;
			// Values run from 28 to 228; the cast stores those above 127 as negative bytes with
			// the same unsigned grey level.
			image[i] = (byte) (128 + 100 * Math.sin((x * Math.cos(t) + y * Math.sin(t)) * 2 * Math.PI / 9));
		}
		// The name sets the capture order, since the scanner sorts the folder's files by name.
		Files.write(new File(frames.getRoot(), name).toPath(), image);
	}

	/** Clicks the view, then waits until the dialog that the click showed is dismissed. */
	private static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		// Polls at most 3000 times at 10 ms, about 30 s. Idling the main looper lets the worker
		// thread's message reach the activity; the loop ends at once when the latest dialog is not
		// showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 3000 && dialog != null && dialog.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Captures the left thumb from a new frame, then clicks Perform BFD. */
	private BfdActivity performBfdWithOneFinger(String aadhar) throws Exception {
		BfdActivity activity = start(aadhar);
		frame("1", 3);
		click(activity, R.id.left_thumb);
		click(activity, R.id.perform_bfd);
		return activity;
	}

	private static void assertBackground(int drawable, ImageButton finger) {
		assertEquals(drawable, shadowOf(finger.getBackground()).getCreatedFromResId());
	}

	private static String rank(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTenFingersAndTheirRanks() {
		BfdActivity activity = start("123456789012");
		for (int i = 0; i < FINGERS.length; i++) {
			assertTrue(activity.findViewById(FINGERS[i]).isEnabled());
			assertEquals("", rank(activity, RANKS[i]));
		}
		assertBackground(R.drawable.left_little_finger, activity.findViewById(R.id.left_little));
		assertTrue(activity.findViewById(R.id.perform_bfd).isEnabled());
		assertTrue(activity.findViewById(R.id.adView).isShown());
	}

	@Test
	public void capturedFingerTurnsToItsSuccessImageAndAFailedCaptureAlerts() throws Exception {
		BfdActivity activity = start("123456789012");
		frame("1", 3);
		click(activity, R.id.left_ring);
		ImageButton ring = activity.findViewById(R.id.left_ring);
		assertBackground(R.drawable.left_ring_finger_success, ring);
		// A captured finger cannot be captured again, and fingerData keeps the raw image, not its
		// template.
		assertFalse(ring.isEnabled());
		assertEquals(FingerScanner.WIDTH * FingerScanner.HEIGHT, activity.fingerData.get(FingerPosition.LEFT_RING).length);

		// The folder held one frame, so this capture gets none and the failure alert shows. The
		// button stays enabled and nothing is stored.
		click(activity, R.id.right_thumb);
		assertEquals("Image capturing failed. Try again....",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(activity.findViewById(R.id.right_thumb).isEnabled());
		assertEquals(1, activity.fingerData.size());
	}

	@Test
	public void noDeviceOffersToBuyOneByMail() throws Exception {
		// With no frames folder the scanner cannot open, so the capture reports no device.
		System.clearProperty("scanner.frames");
		BfdActivity activity = start("123456789012");
		click(activity, R.id.left_index);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Device not connected. Do you want to buy a finger print device?",
				shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void leavingTheLandingScreenClosesTheDeviceAndCaptureReopensIt() throws Exception {
		ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class).setup();
		BfdActivity activity = start("123456789012");
		frame("1", 3);
		click(activity, R.id.left_thumb);
		// The scanner is open and has given its only frame; a reopened one starts again.
		landing.pause().stop();
		// Leaving the landing screen closed the device, so the reopened one gives frame 1 again.
		// Had it stayed open, this capture would fail and the button would stay enabled.
		click(activity, R.id.right_thumb);
		assertFalse(activity.findViewById(R.id.right_thumb).isEnabled());
		assertEquals(2, activity.fingerData.size());
	}

	@Test
	public void performBfdWithNoFingerToasts() throws Exception {
		BfdActivity activity = start("123456789012");
		click(activity, R.id.perform_bfd);
		assertEquals("No finger is captured", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void performBfdShowsEachFingersRank() throws Exception {
		BfdActivity activity = start("123456789012");
		// Left thumb takes frame 1 (turn 2) and right index takes frame 2 (turn 5). The server
		// ranks by minutiae count, most first, so the right index is expected at 1.
		frame("1", 2);
		frame("2", 5);
		click(activity, R.id.left_thumb);
		click(activity, R.id.right_index);
		click(activity, R.id.perform_bfd);
		assertEquals("2", rank(activity, R.id.left_thumb_space));
		assertEquals("1", rank(activity, R.id.right_index_space));
		assertEquals("", rank(activity, R.id.left_index_space));
		// After BFD every finger is disabled and the captured thumb goes back to its plain
		// drawable.
		for (int finger : FINGERS)
			assertFalse(activity.findViewById(finger).isEnabled());
		assertBackground(R.drawable.left_thumb, activity.findViewById(R.id.left_thumb));
		assertFalse(activity.findViewById(R.id.perform_bfd).isEnabled());
	}

	@Test
	public void numberNotInTheTestDatabaseOffersToRegister() throws Exception {
		// Twelve digits not in the database: the server answers err 998, which is expected to
		// bring the register alert.
		BfdActivity activity = performBfdWithOneFinger("999999999999");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Register Request Alert", shadowOf(alert).getTitle());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, form.getAction());
		assertEquals("docs.google.com", form.getData().getHost());
	}

	@Test
	public void serverErrorsAndNoServerToast() throws Exception {
		// Eleven digits and a letter fail the server's 12-digit check, so it answers err 999.
		BfdActivity activity = performBfdWithOneFinger("12345678901A");
		assertEquals("Error Code is 999", ShadowToast.getTextOfLatestToast());

		// With the server stopped the connection fails and bfdRequest returns null, which gives a
		// different toast.
		server.stop(0);
		click(activity, R.id.perform_bfd);
		assertEquals("Unable to get bfd response due to server error. Response is NULL",
				ShadowToast.getTextOfLatestToast());

		// A retry sends each finger once, so the only finger ranks first.
		startServer();
		// The new server's port is already in bfd.url; the number is set on the activity so that
		// the retry is for one in the database.
		activity.aadharNumber = "123456789012";
		click(activity, R.id.perform_bfd);
		assertEquals("1", rank(activity, R.id.left_thumb_space));
	}

	@Test
	public void createBitmapMakesAGreyImageOfTheGivenWidth() {
		// Seven bytes at width 3 give 2 rows, so the last byte has no pixel. Bytes are read as
		// unsigned grey: -1 is 255 at (1, 0), -128 is 128 at (2, 0), and the fourth byte, 64,
		// starts the second row.
		Bitmap bitmap = start("123456789012").createBitmap(new byte[] { 0, -1, -128, 64, 10, 20, 30 }, 3);
		assertEquals(3, bitmap.getWidth());
		assertEquals(2, bitmap.getHeight());
		assertEquals(Color.rgb(255, 255, 255), bitmap.getPixel(1, 0));
		assertEquals(Color.rgb(128, 128, 128), bitmap.getPixel(2, 0));
		assertEquals(Color.rgb(64, 64, 64), bitmap.getPixel(0, 1));
	}
}
