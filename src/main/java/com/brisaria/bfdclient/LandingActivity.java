/*
 * Start screen that takes the ID to check and lets the user pick a scanner type, which loads the
 * matching driver in the Engine; BfdActivity is then opened with the ID. The device connection is
 * closed whenever this screen stops.
 */
package com.brisaria.bfdclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brisaria.fingerscan.Engine;

public class LandingActivity extends Activity {
	EditText userIdEditText;
	private final String TAG = "LandingActivity";
	private Spinner spinner;
	
	private Engine engine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
		userIdEditText = (EditText) findViewById(R.id.aadharedittextview);
		engine = Engine.getInstance(LandingActivity.this);
		spinner = (Spinner)findViewById(R.id.spinner);
	    // Looking for the View (Add Ad)
		AdView mAdView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    // Below API level 12 no listener is set, so picking a scanner loads no driver.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					String selectedDevice = parent.getItemAtPosition(position).toString();
					// Labels match ignoring case. One label loads driver 1 and two others share
					// driver 2; only a driver 2 failure is reported, and any other label does
					// nothing.
					if (selectedDevice.equalsIgnoreCase("Futronics")) {
						engine.loadDriver(1);
					} else if (selectedDevice.equalsIgnoreCase("ET-500") || selectedDevice.equalsIgnoreCase("ET-700")) {
						if (!engine.loadDriver(2))
							Toast.makeText(LandingActivity.this, "Your device is not rooted", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
	}
    
	@Override
	protected void onStop() {
		// onStop also runs once BfdActivity fully covers this screen, so the connection is closed
		// at that point too.
		if ( engine != null ) {
			engine.closeDeviceConnection();
		}
		super.onStop();
	}
	

	public void performBfd(View v) {
		String userId = userIdEditText.getText().toString().trim();
		// Only the trimmed length is checked, not the characters: twelve letters pass, while "1234
		// 5678 9012" is 14 characters long and is rejected.
		if (userId.length() != 12) {
			Toast.makeText(LandingActivity.this, "Please enter valid Aadhar number", Toast.LENGTH_LONG).show();
		} else {

			Intent intent = new Intent(LandingActivity.this, BfdActivity.class);
			intent.putExtra("Aadharid", userId);
			startActivity(intent);
		}
	}
	
}
