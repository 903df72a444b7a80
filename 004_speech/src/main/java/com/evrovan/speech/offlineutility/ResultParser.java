/*
 * Parses the authorization server's JSON reply into status, message and sign.
 */
package com.evrovan.speech.offlineutility;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser {
	private int status = -911;
	private String message = "";
	private String sign = "";

	public int getStatus() {
		return status;
	}

	public String getSign() {
		return sign;
	}

	/**
	 * Returns -7 for a null or empty reply, -8 when the JSON is malformed or lacks status, message
	 * or sign, and 0 otherwise. After a failure, fields read before the error keep their new
	 * values.
	 */
	public int parseResponse(String response) {
		if (response == null || response.length() == 0) {
			return -7;
		}
		try {
			JSONObject object = new JSONObject(response);
			this.status = object.getInt("status");
			this.message = object.getString("message");
			this.sign = object.getString("sign");
		} catch (JSONException e) {
			e.printStackTrace();
			return -8;
		}
		return 0;
	}
}
