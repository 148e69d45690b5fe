/*
 * Turns the number and each finger's position, quality values and Base64 template into one JSON
 * body, posts it, and builds a BfdRes from the JSON reply. Any exception is logged and yields
 * null, never a partial answer: a null finger position, a refused connection, an error status or a
 * malformed reply.
 */
package com.brisaria.httpclient;

import android.util.Base64;

import com.brisaria.bean.BfdBio;
import com.brisaria.bean.BfdRes;
import com.brisaria.bean.FingerPosition;
import com.brisaria.bean.Rank;
import com.brisaria.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Posts the Aadhaar number and the fingers' templates as JSON to the BFD server, whose address is
 * the system property "bfd.url", and reads its answer.
 */
public class BfdRequest {
	private static final String TAG = "BfdRequest";

	/**
	 * @return the server's answer, or null when it can't be reached or gives no readable answer
	 */
	public BfdRes bfdRequest(String uid, List<BfdBio> bios) {
		try {
			JSONArray fingers = new JSONArray();
			for (BfdBio bio : bios) {
				// NO_WRAP keeps each template's Base64 text on one line, with no line breaks
				// inside the JSON string.
				fingers.put(new JSONObject().put("pos", bio.getPos().name()).put("nfiq", bio.getNfiq())
						.put("na", bio.getNa()).put("value", Base64.encodeToString(bio.getValue(), Base64.NO_WRAP)));
			}
			byte[] body = new JSONObject().put("uid", uid).put("bios", fingers).toString().getBytes("UTF-8");

			// Without the property, the request goes to port 8080 on the loopback address.
			HttpURLConnection connection = (HttpURLConnection) new URL(
					System.getProperty("bfd.url", "http://127.0.0.1:8080/bfd")).openConnection();
			// With output enabled, writing a body makes HttpURLConnection send a POST rather than
			// a GET.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				answer.write(buffer, 0, n);
			in.close();

			JSONObject json = new JSONObject(answer.toString("UTF-8"));
			BfdRes res = new BfdRes();
			// optString gives an empty string when err is absent, so a reply with only ranks has
			// err "", not null.
			res.setErr(json.optString("err"));
			JSONArray ranks = json.optJSONArray("ranks");
			for (int i = 0; ranks != null && i < ranks.length(); i++) {
				JSONObject finger = ranks.getJSONObject(i);
				Rank rank = new Rank();
				// An unknown position name or a missing val throws, so the method returns null and
				// no ranks.
				rank.setPos(FingerPosition.valueOf(finger.getString("pos")));
				rank.setVal(finger.getInt("val"));
				res.getRanks().add(rank);
			}
			return res;
		} catch (Exception e) {
			Logger.e(TAG, "bfdRequest() : Exception = " + e.toString());
			return null;
		}
	}
}
