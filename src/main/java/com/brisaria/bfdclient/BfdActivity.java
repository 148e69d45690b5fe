/*
 * Runs the finger-capture and matching screen. Each finger button asks the Engine to scan that
 * finger, and the result comes back as a Message to uiHandler, which stores the image in
 * fingerData and marks the button as done. The perform button starts a Progress task. Off the UI
 * thread, that task turns each stored image into an encoded template, rebuilds bios from them and
 * sends them with the ID through BfdRequest. Back on the UI thread, the response is shown as an
 * error code, a registration prompt or per-finger values. The non-cancelable alertDialog stays up
 * from the start of a capture until uiHandler receives a message.
 */
package com.brisaria.bfdclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brisaria.bean.BfdBio;
import com.brisaria.bean.BfdRes;
import com.brisaria.bean.FingerPosition;
import com.brisaria.bean.Rank;
import com.brisaria.fingerscan.Engine;
import com.brisaria.httpclient.BfdRequest;
import com.brisaria.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BfdActivity extends Activity implements View.OnClickListener
{

	private final String TAG = "BfdActivity";
	ImageButton rightIndex, rightThumb, rightMiddle, rightRing, rightLittle;
	ImageButton leftIndex, leftThumb, leftMiddle, leftRing, leftLittle;
	Button performBfdBtn;
	ImageView right_hand, left_hand;
	String aadharNumber;
	/**
	 * One wait dialog reused by all ten capture buttons: onClick retitles and shows it, and
	 * uiHandler dismisses it. Because it is not cancelable, only a handler message closes it.
	 */
	private AlertDialog alertDialog;
	final RadioButton[] leftHandRadio = new RadioButton[5];
	private Engine engine;
	String[] array_spinner;
	/**
	 * Filled only by showBfdResult, each with the rank value returned for its finger.
	 */
	private TextView rightThumbTxtView, rightIndexTxtView, rightMiddleTxtView, rightRingTxtView, rightLittleTxtView,
			leftThumbTxtView, leftIndexTxtView, leftMiddleTxtView, leftRingTxtView, leftLittleTxtView;
	/**
	 * Emptied and filled by addFingerToBfdBio each time Progress runs. Progress and BfdRequest
	 * receive this same list object, not a copy.
	 */
	List<BfdBio> bios = new ArrayList<BfdBio>();
	/**
	 * Holds one image per finger position. A capture may add one while Progress reads the map, so it
	 * is concurrent. Iteration order is unspecified, so templates reach bios in no particular order.
	 */
	Map<FingerPosition, byte[]> fingerData = new ConcurrentHashMap<FingerPosition, byte[]>();
	/**
	 * Created in onCreate on the main thread, so capture messages are handled on the UI thread,
	 * where views may be changed.
	 */
	private Handler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hand_image);

		rightThumbTxtView = (TextView) findViewById(R.id.right_thumb_space);
		rightIndexTxtView = (TextView) findViewById(R.id.right_index_space);
		rightMiddleTxtView = (TextView) findViewById(R.id.right_middle_space);
		rightRingTxtView = (TextView) findViewById(R.id.right_ring_space);
		rightLittleTxtView = (TextView) findViewById(R.id.right_little_space);

		leftThumbTxtView = (TextView) findViewById(R.id.left_thumb_space);
		leftIndexTxtView = (TextView) findViewById(R.id.left_index_space);
		leftMiddleTxtView = (TextView) findViewById(R.id.left_middle_space);
		leftRingTxtView = (TextView) findViewById(R.id.left_ring_space);
		leftLittleTxtView = (TextView) findViewById(R.id.left_little_space);

		// Looking for the View (Add Ad)
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		leftLittle = (ImageButton) findViewById(R.id.left_little);
		leftLittle.setOnClickListener(this);
		leftRing = (ImageButton) findViewById(R.id.left_ring);
		leftRing.setOnClickListener(this);
		leftMiddle = (ImageButton) findViewById(R.id.left_middle);
		leftMiddle.setOnClickListener(this);
		leftIndex = (ImageButton) findViewById(R.id.left_index);
		leftIndex.setOnClickListener(this);
		leftThumb = (ImageButton) findViewById(R.id.left_thumb);
		leftThumb.setOnClickListener(this);
		rightLittle = (ImageButton) findViewById(R.id.right_little);
		rightLittle.setOnClickListener(this);
		rightRing = (ImageButton) findViewById(R.id.right_ring);
		rightRing.setOnClickListener(this);
		rightMiddle = (ImageButton) findViewById(R.id.right_middle);
		rightMiddle.setOnClickListener(this);
		rightIndex = (ImageButton) findViewById(R.id.right_index);
		rightIndex.setOnClickListener(this);
		rightThumb = (ImageButton) findViewById(R.id.right_thumb);
		rightThumb.setOnClickListener(this);
		performBfdBtn = (Button) findViewById(R.id.perform_bfd);
		performBfdBtn.setOnClickListener(this);

		// Requires the launching intent to carry the "Aadharid" extra, which LandingActivity sets
		// only when the trimmed text is exactly 12 characters long.
		aadharNumber = getIntent().getExtras().getString("Aadharid");

		engine = Engine.getInstance(BfdActivity.this);
		alertDialog = new AlertDialog.Builder(BfdActivity.this).create();
		alertDialog.setCancelable(false);

		// Whatever the message code, including codes not handled below, the shared wait dialog is
		// dismissed after the switch.
		uiHandler = new Handler() {
			@Override
			 public void handleMessage(Message msg) {
				// A new dialog per message, used only by the failure case; its OK button closes
				// just this dialog.
				final AlertDialog alert = new AlertDialog.Builder(BfdActivity.this).create();

				switch (msg.what)
				{
				    // image capture failed
				    case 6: {
				        alert.setTitle("Image capturing failed. Try again....");
				        alert.setButton("OK", new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				                alert.dismiss();
				            }
				        });
				        alert.show();
				        break;
				    }
					// image captured; msg.arg1 holds the finger button id
					case 5: {
						try
						{
					        // If the cast or lookup throws, the catch only logs it. The button
					        // then stays enabled, so the user can scan that finger again.
					        byte[] byteArray = (byte[]) msg.obj;
							switch (msg.arg1)
							{
								case R.id.left_little:
									// Keyed by position, so a repeat capture of the same finger
									// would replace the earlier image; disabling the button blocks
									// that from the UI.
									fingerData.put(FingerPosition.LEFT_LITTLE, byteArray);
									leftLittle.setBackgroundResource(R.drawable.left_little_finger_success);
									leftLittle.setEnabled(false);
									break;
								case R.id.left_ring:
									fingerData.put(FingerPosition.LEFT_RING, byteArray);
									leftRing.setBackgroundResource(R.drawable.left_ring_finger_success);
									leftRing.setEnabled(false);
									break;
								case R.id.left_middle:
									fingerData.put(FingerPosition.LEFT_MIDDLE, byteArray);
									leftMiddle.setBackgroundResource(R.drawable.left_middle_finger_success);
									leftMiddle.setEnabled(false);
									break;
								case R.id.left_index:
									fingerData.put(FingerPosition.LEFT_INDEX, byteArray);
									leftIndex.setBackgroundResource(R.drawable.left_index_finger_success);
									leftIndex.setEnabled(false);
									break;
								case R.id.left_thumb:
									fingerData.put(FingerPosition.LEFT_THUMB, byteArray);
									leftThumb.setBackgroundResource(R.drawable.left_thumb_success);
									leftThumb.setEnabled(false);
									break;
								case R.id.right_thumb:
									fingerData.put(FingerPosition.RIGHT_THUMB, byteArray);
									rightThumb.setBackgroundResource(R.drawable.right_thumb_success);
									rightThumb.setEnabled(false);
									break;
								case R.id.right_index:
									fingerData.put(FingerPosition.RIGHT_INDEX, byteArray);
									rightIndex.setBackgroundResource(R.drawable.right_index_finger_success);
									rightIndex.setEnabled(false);
									break;
								case R.id.right_middle:
									fingerData.put(FingerPosition.RIGHT_MIDDLE, byteArray);
									rightMiddle.setBackgroundResource(R.drawable.right_middle_finger_success);
									rightMiddle.setEnabled(false);
									break;
								case R.id.right_ring:
									fingerData.put(FingerPosition.RIGHT_RING, byteArray);
									rightRing.setBackgroundResource(R.drawable.right_ring_finger_success);
									rightRing.setEnabled(false);
									break;
								case R.id.right_little:
									fingerData.put(FingerPosition.RIGHT_LITTLE, byteArray);
									rightLittle.setBackgroundResource(R.drawable.right_little_finger_success);
									rightLittle.setEnabled(false);
									break;
							}
						}
						catch (Exception e)
						{
							Logger.e(TAG, "onCreate().Handler.handleMessage() : Exception = " + e.toString());
						}
						break;
					}
					// device not connected
					case 4:
						// Dismissed here and again after the switch; dismissing a dialog that is
						// already closed has no effect.
						alertDialog.dismiss();
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE: {
									dialog.dismiss();
									// Builds a send intent with recipients, subject and body
									// already filled in, then offers it through the system
									// chooser; the message/rfc822 type asks for apps that handle
									// email.
									Intent i = new Intent(android.content.Intent.ACTION_SEND);
									i.setType("message/rfc822");
									i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"sales@fingerprint-vendor.example"});
									i.putExtra(android.content.Intent.EXTRA_BCC, "app-support@fingerprint-vendor.example");
									i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Aadhar Bfd Client:purchase order for finger print device");
									i.putExtra(android.content.Intent.EXTRA_TEXT, "Hi, Please send me price quotes for available finger print devices.");
									try {
										startActivity(Intent.createChooser(i, "Send mail..."));
									}
									catch (ActivityNotFoundException ex) {
										Toast.makeText(BfdActivity.this,
										"There are no email clients installed.", Toast.LENGTH_SHORT).show();
									}
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									dialog.dismiss();
									break;
								}
								}
							}
						};

					AlertDialog.Builder builder = new AlertDialog.Builder(BfdActivity.this);
					builder.setMessage("Device not connected. Do you want to buy a finger print device?").setPositiveButton("Yes", dialogClickListener)
							.setNegativeButton("No", dialogClickListener).show();
					break;
				}
				alertDialog.dismiss();
			}
		};

	}

	@Override
	public void onClick(View view)
	{
		// HONEYCOMB_MR1 is API level 12. On older systems every button, including perform, only
		// shows this toast.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			Toast.makeText(this, "Your OS version must be 3.1 and above to support fingerprint scan", Toast.LENGTH_LONG)
					.show();
		}
		else
		{
			int currId = view.getId();
			switch (currId)
			{
				case R.id.left_little:
					alertDialog.setTitle("Your left little finger is being processed by device");
					// The button's own view id is what uiHandler's image branch receives in arg1,
					// so the ids used here and there must match for the image to reach the right
					// finger.
					engine.captureImage(R.id.left_little, uiHandler);
					alertDialog.show();
					break;
				case R.id.left_ring:
					alertDialog.setTitle("Your left ring finger is being processed by device");
					engine.captureImage(R.id.left_ring, uiHandler);
					alertDialog.show();
					break;
				case R.id.left_middle:
					alertDialog.setTitle("Your left middle finger is being processed by device");
					engine.captureImage(R.id.left_middle, uiHandler);
					alertDialog.show();
					break;
				case R.id.left_index:
					alertDialog.setTitle("Your left index finger is being processed by device");
					engine.captureImage(R.id.left_index, uiHandler);
					alertDialog.show();
					break;
				case R.id.left_thumb:
					alertDialog.setTitle("Your left thumb is being processed by device");
					engine.captureImage(R.id.left_thumb, uiHandler);
					alertDialog.show();
					break;
				case R.id.right_index:
					alertDialog.setTitle("Your right index finger is being processed by device");
					engine.captureImage(R.id.right_index, uiHandler);
					alertDialog.show();
					break;
				case R.id.right_middle:
					alertDialog.setTitle("Your right middle finger is being processed by device");
					engine.captureImage(R.id.right_middle, uiHandler);
					alertDialog.show();
					break;
				case R.id.right_ring:
					alertDialog.setTitle("Your right ring finger is being processed by device");
					engine.captureImage(R.id.right_ring, uiHandler);
					alertDialog.show();
					break;
				case R.id.right_little:
					alertDialog.setTitle("Your right little finger is being processed by device");
					engine.captureImage(R.id.right_little, uiHandler);
					alertDialog.show();
					break;
				case R.id.right_thumb:
					alertDialog.setTitle("Your right thumb is being processed by device");
					engine.captureImage(R.id.right_thumb, uiHandler);
					alertDialog.show();
					break;
				case R.id.perform_bfd:
					// size() is never negative, so this is the empty-map check: with nothing
					// captured, no task is started.
					if (fingerData.size() <= 0)
					{
						Toast.makeText(this, "No finger is captured", Toast.LENGTH_LONG).show();
					}
					else
					{
						// Passes the shared bios list, which doInBackground clears and refills. A
						// new task object is needed per click because an AsyncTask can be executed
						// only once.
						new Progress(aadharNumber, bios).execute();
					}
					break;
			}
		}
	}

	/**
	 * Adds a finger entry to the BFD bio list
	 * 
	 * @param nfiq
	 * @param na
	 * @param pos
	 * @param rawImage
	 */
	private void addFingerToBfdBio(int nfiq, int na, FingerPosition pos, byte[] rawImage)
	{
		// Appends to the activity's bios field, the same list object Progress holds, so entries
		// pile up until doInBackground clears it.
		BfdBio bio = new BfdBio();
		bio.setNfiq(nfiq);
		bio.setNa(na);
		bio.setPos(pos);
		bio.setValue(rawImage);
		bios.add(bio);
	}

	/**
	 * bfdRes is written in doInBackground on the worker thread and read in onPostExecute on the UI
	 * thread; AsyncTask makes that write visible there.
	 */
	class Progress extends AsyncTask<String, Void, Void>
	{

		ProgressDialog dialog;
		BfdRes bfdRes;
		String userId;
		List<BfdBio> bios;

		public Progress(String user_id, List<BfdBio> bio)
		{
			this.userId = user_id;
			this.bios = bio;
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable by the back key. Cancelling only closes the dialog; the
			// task keeps running and onPostExecute still dismisses it.
			dialog = ProgressDialog.show(BfdActivity.this, "Bfd Client", "    Please wait...    ", true, true);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// With an empty map, nothing is sent, bfdRes stays null and onPostExecute shows the
			// null-response toast.
			if (fingerData.size() > 0)
			{
				// Each run sends the fingers captured so far once, not appended to an earlier run's.
				bios.clear();
				Iterator<Map.Entry<FingerPosition, byte[]>> it = fingerData.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<FingerPosition, byte[]> entry = it.next();
					// Encoding runs here on the worker thread, and a null template drops that
					// finger. Example: three fingers captured and one fails to encode, so two
					// entries are sent; if all three fail, no request is made.
					byte[] template = engine.getEncodedISoTemplate(entry.getValue());
					if (template != null) {
						// The same fixed values go in as nfiq and na for every finger, whatever
						// the image.
						addFingerToBfdBio(2, 2, entry.getKey(), template );
					}
				}

				if (bios != null && bios.size() > 0 )
				{
					Logger.d(TAG, "Progress.doInBackground() : Number of fingers for BFD is " + bios.size());
					// Reads the activity's aadharNumber rather than this task's userId; both hold
					// the same value, because onClick passes aadharNumber in.
					bfdRes = performBFD(aadharNumber, bios);
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			// Null when no template was encoded, when the ID was null, or when BfdRequest returned
			// null.
			if (bfdRes != null)
			{
				Logger.d(TAG, "Progress.onPostExecute() : bfdRes is not null" );
				String bfdErr = bfdRes.getErr();
				// A null or empty err means success. Any other err is shown as its code, except
				// 998, which opens the registration prompt.
				if (bfdErr != null && !bfdErr.equalsIgnoreCase("") )
				{
					// 998: Aadhaar number not registered
					if ( bfdRes.getErr().equalsIgnoreCase("998") )
						requestAlert();
					else
						Toast.makeText(BfdActivity.this, "Error Code is " + bfdErr, Toast.LENGTH_LONG).show();
				}else{
					showBfdResult(bfdRes);
				}
			} else {
				Toast.makeText(BfdActivity.this, "Unable to get bfd response due to server error. Response is NULL", Toast.LENGTH_LONG).show();
			}
			// Reached on every path, after the result has been rendered.
			dialog.dismiss();
		}
	}

	/**
	 * Sends the BFD request for the given Aadhaar number
	 * 
	 * @param uid
	 * @param bio
	 * @return BfdRes object
	 */

	private BfdRes performBFD(String uid, List<BfdBio> bio)
	{
		BfdRes res;

		if (uid != null)
		{
			// Called only from doInBackground, so the BfdRequest call runs on the worker thread.
			// It passes the activity's bios field.
			res = new BfdRequest().bfdRequest(uid, bios);
		}
		else
		{
			Logger.e(TAG, "performBFD() : Aadhar number is null");
			res = null;
		}
		return res;
	}

	/**
	 * Receives a json response(BfdRes object) from server, shows the output on UI
	 * 
	 * @param bfdRes
	 */
	private void showBfdResult(BfdRes bfdRes)
	{
		List<Rank> ranks = bfdRes.getRanks();

		// The perform button is disabled only when at least one rank came back. With an empty
		// result the user can send again, but the same stored fingers are resent, since every
		// finger button is disabled below.
		if (ranks.size() > 0)
			performBfdBtn.setEnabled(false);

		// Success drawables go back to the plain ones, and every finger button is disabled, so no
		// new capture can be made once a result is shown.
		leftLittle.setBackgroundResource(R.drawable.left_little_finger);
		leftRing.setBackgroundResource(R.drawable.left_ring_finger);
		leftMiddle.setBackgroundResource(R.drawable.left_middle_finger);
		leftIndex.setBackgroundResource(R.drawable.left_index_finger);
		leftThumb.setBackgroundResource(R.drawable.left_thumb);
		rightThumb.setBackgroundResource(R.drawable.right_thumb);
		rightIndex.setBackgroundResource(R.drawable.right_index_finger);
		rightMiddle.setBackgroundResource(R.drawable.right_middle_finger);
		rightRing.setBackgroundResource(R.drawable.right_ring_finger);
		rightLittle.setBackgroundResource(R.drawable.right_little_finger);

		leftLittle.setEnabled(false);
		leftRing.setEnabled(false);
		leftMiddle.setEnabled(false);
		leftIndex.setEnabled(false);
		leftThumb.setEnabled(false);
		rightThumb.setEnabled(false);
		rightIndex.setEnabled(false);
		rightMiddle.setEnabled(false);
		rightRing.setEnabled(false);
		rightLittle.setEnabled(false);

		// Each rank writes its value into the text view for its position. A position listed twice
		// keeps the last value, and fingers with no rank keep their earlier text.
		for (int count = 0; count < ranks.size(); count++)
		{
			Rank aRank = ranks.get(count);

			if (aRank.getPos() == FingerPosition.LEFT_INDEX)
			{
				leftIndexTxtView.setText((aRank.getVal().toString()));
			}
			else if (aRank.getPos() == FingerPosition.LEFT_LITTLE)
			{
				leftLittleTxtView.setText((aRank.getVal().toString()));
			}
			else if (aRank.getPos() == FingerPosition.LEFT_MIDDLE)
			{
				leftMiddleTxtView.setText((aRank.getVal().toString()));
			}
			else if (aRank.getPos() == FingerPosition.LEFT_RING)
			{
				leftRingTxtView.setText((aRank.getVal().toString()));
			}
			else if (aRank.getPos() == FingerPosition.LEFT_THUMB)
			{
				leftThumbTxtView.setText((aRank.getVal().toString()));
			}
			else if (aRank.getPos() == FingerPosition.RIGHT_INDEX)
			{
				rightIndexTxtView.setText((aRank.getVal().toString()));
			}
			else if (aRank.getPos() == FingerPosition.RIGHT_LITTLE)
			{
				rightLittleTxtView.setText((aRank.getVal().toString()));
			}
			else if (aRank.getPos() == FingerPosition.RIGHT_MIDDLE)
			{
				rightMiddleTxtView.setText((aRank.getVal().toString()));
			}
			else if (aRank.getPos() == FingerPosition.RIGHT_RING)
			{
				rightRingTxtView.setText((aRank.getVal().toString()));
			}
			else if (aRank.getPos() == FingerPosition.RIGHT_THUMB)
			{
				rightThumbTxtView.setText((aRank.getVal().toString()));
			}
		}
	}

	/**
	 * Create bitmap image(byte[])
	 * 
	 * @param aImageData
	 * @param iWidth
	 * @return bitmap
	 */

	public Bitmap createBitmap(byte[] aImageData, int iWidth)
	{
		int[] data;
		int iColor;
		int iHeight;
		int iLength;
		// Each byte becomes one grey pixel, filled row by row, iWidth pixels per row.
		iLength = aImageData.length;
		data = new int[iLength];
		// Integer division: 12 bytes at width 4 give height 3. So do 14 bytes, and the 2 extra
		// pixels are not drawn.
		iHeight = iLength / iWidth;
		for (int i = 0; i < iLength; i++)
		{
			iColor = aImageData[i];
			if (iColor < 0)
			{
				// Java bytes are signed, so -128..-1 are shifted to 128..255; for example, -1
				// becomes 255, which is white.
				iColor += 256;
			}

			// Equal red, green and blue give a grey with full alpha.
			data[i] = Color.rgb(iColor, iColor, iColor);
		}

		return Bitmap.createBitmap(data, iWidth, iHeight, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Offers registration when the Aadhaar number is not in the test database
	 */
	private void requestAlert()
	{
		// Yes opens the registration web form through ACTION_VIEW, and No only closes the dialog.
		DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://docs.google.com/spreadsheet/viewform?formkey=FORM_KEY_PLACEHOLDER&theme=THEME_PLACEHOLDER&ifq"));
						BfdActivity.this.startActivity(intent);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					{
						dialog.dismiss();
						break;
					}
				}

			}

		};
		AlertDialog.Builder builder = new AlertDialog.Builder(BfdActivity.this);
		builder.setTitle("Register Request Alert");
		builder.setMessage("Your Aadhaar Number is not registered in Test Database. Do you want to register?")
				.setPositiveButton("Yes", onclicklistener).setNegativeButton("No", onclicklistener).show();
	}
}
