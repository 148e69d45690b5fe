package com.brisaria.fingerscan;

import android.content.Context;
import android.os.Handler;

import com.brisaria.logger.Logger;
import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintTemplate;

import scanner.FingerScanner;

/**
 * One engine for the app: loads the scanner driver, captures finger images from the device and
 * turns them into ISO templates. Capture results reach the caller's handler as message 5 (arg1 =
 * the id that was passed in, obj = the raw image), 6 (no usable image) or 4 (no driver loaded or no
 * device connected).
 */
public class Engine {
	private static final String TAG = "Engine";
	private static Engine instance;

	/** 0 until a driver is loaded, then 1 (Futronics) or 2 (ET-500 / ET-700). */
	private int driver;
	private FingerScanner device;

	public static synchronized Engine getInstance(Context context) {
		if (instance == null)
			instance = new Engine();
		return instance;
	}

	/**
	 * Loads driver 1 or 2. Driver 2 needs root, and false is returned where su can't run.
	 */
	public synchronized boolean loadDriver(int type) {
		driver = (type == 1 || (type == 2 && isRooted())) ? type : 0;
		return driver != 0;
	}

	private static boolean isRooted() {
		try {
			return Runtime.getRuntime().exec(new String[] { "su", "-c", "true" }).waitFor() == 0;
		} catch (Exception e) {
			Logger.e(TAG, "isRooted() : Exception = " + e.toString());
			return false;
		}
	}

	/**
	 * Captures one image on a worker thread, opening the device connection when it is closed.
	 */
	public void captureImage(final int id, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] image = null;
				int what;
				synchronized (Engine.this) {
					if (device == null && driver != 0)
						device = FingerScanner.open();
					if (device == null) {
						what = 4;
					} else {
						image = device.capture();
						what = image == null ? 6 : 5;
					}
				}
				handler.obtainMessage(what, id, 0, image).sendToTarget();
			}
		}).start();
	}

	/**
	 * The ISO/IEC 19794-2:2005 template of a raw image from the scanner, or null when none can be
	 * made.
	 */
	public byte[] getEncodedISoTemplate(byte[] rawImage) {
		try {
			FingerprintImage image = new FingerprintImage(FingerScanner.WIDTH, FingerScanner.HEIGHT, rawImage,
					new FingerprintImageOptions().dpi(FingerScanner.DPI));
			return FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005,
					new FingerprintTemplate(image));
		} catch (Exception e) {
			Logger.e(TAG, "getEncodedISoTemplate() : Exception = " + e.toString());
			return null;
		}
	}

	public synchronized void closeDeviceConnection() {
		device = null;
	}
}
