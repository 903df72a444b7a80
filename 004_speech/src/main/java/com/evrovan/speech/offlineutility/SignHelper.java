/*
 * Two helpers for CoreControl's licensing. generateSign derives a sign locally from appId, appKey
 * and package name, for comparison with the stored token. encodeCount and decodeCount scramble the
 * remaining-use count reversibly for storage in preferences. They apply Base64, swaps and
 * reversals in mirror order, so decodeCount(encodeCount(n)) returns n.
 */
package com.evrovan.speech.offlineutility;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignHelper {
	// Derives a 10-character sign from characters 6..15 of the MD5 hex digest.
	public String generateSign(String appId, String appKey, String packageName) {
		// Any null or empty input gives null, which authorize treats as a mismatch.
		String sourceString = null;
		if (appId == null || appKey == null || packageName == null || appId.length() == 0
				|| appKey.length() == 0 || packageName.length() == 0) {
			return sourceString;
		}
		sourceString = appId + appKey + packageName;
		MessageDigest messageDigest;
		StringBuffer stringBuffer;
		String resultString = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(sourceString.getBytes("UTF-8"));
			byte[] digestResult = messageDigest.digest();
			stringBuffer = new StringBuffer();
			// Each digest byte becomes two lowercase hex digits, giving 32 characters. Adding 256
			// turns a signed byte such as -1 into 255, written "ff".
			for (int i = 0; i < digestResult.length; i++) {
				int current = digestResult[i];
				if (current < 0) {
					current += 256;
				}
				if (current < 16) {
					stringBuffer.append("0");
				}
				stringBuffer.append(Integer.toHexString(current));
			}
			resultString = stringBuffer.toString();
			byte[] resultByte = resultString.getBytes();
			final int startIndex = 6;
			final int stopIndex = 16;
			final int byteLen = 10;
			byte[] tmpByte = new byte[byteLen];
			for (int i = startIndex; i < stopIndex; i++) {
				final int decValue = 32;
				final int incValue = 4;
				final int decNumber = 22;
				final int incNumber = 4;
				byte upperLimit;
				byte midLimit;
				byte downLimit;
				upperLimit = 'a';
				midLimit = 'z';
				downLimit = '0';
				final byte decByte = 54;
				final byte decBy2 = 6;
				// Integer.toHexString emits lowercase, so hex digest characters never take this
				// branch.
				if (resultByte[i] >= 'A' && resultByte[i] <= 'Z') {
					resultByte[i] += decValue;
				}
				// The else-if chain shifts each character once: a to f move up 4 to e to j, 0 to 5
				// move up 4 to 4 to 9, and 6 to 9 move down 6 to 0 to 3. For example "09af"
				// becomes "43ej".
				if (resultByte[i] >= upperLimit && resultByte[i] <= (midLimit - incValue)) {
					resultByte[i] += incValue;
				} else if (resultByte[i] >= (midLimit - incValue + 1) && resultByte[i] <= midLimit) {
					resultByte[i] -= decNumber;
				} else if (resultByte[i] >= downLimit && resultByte[i] <= (downLimit + incNumber + 1)) {
					resultByte[i] += incNumber;
				} else if (resultByte[i] >= decByte && resultByte[i] <= (downLimit + 10 - 1)) {
					resultByte[i] -= decBy2;
				}
				tmpByte[i - 6] = resultByte[i];
			}
			// The shifted characters are reversed, so hex index 15 becomes the first character of
			// the sign.
			resultString = new StringBuffer(new String(tmpByte)).reverse().toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return resultString;
	}

	// Scrambles the count: Base64, byte swaps and reversals; decodeCount undoes it.
	public String encodeCount(int count) {
		String resultString = null;
		byte[] sourceByte = null;
		byte[] resultByte = null;
		String sourceString = String.valueOf(count);
		sourceByte = sourceString.getBytes();
		// The first Base64 text is at least 4 characters and the second at least 8, so indices 2,
		// 4 and 6 always exist. For 1000 the first stage turns "MTAwMA==" into "ATMwMA==" by
		// swapping, then reverses it to "==AMwMTA".
		resultByte = Base64.encode(sourceByte, Base64.NO_WRAP);
		byte tmpByte;
		tmpByte = resultByte[0];
		final int p0 = 0;
		final int p1 = 2;
		final int p2 = 4;
		final int p3 = 6;
		resultByte[p0] = resultByte[p1];
		resultByte[p1] = tmpByte;
		resultString = new String(resultByte);
		resultString = new StringBuffer(resultString).reverse().toString();
		resultByte = resultString.getBytes();
		resultByte = Base64.encode(resultByte, Base64.NO_WRAP);
		tmpByte = resultByte[p0];
		resultByte[p0] = resultByte[p2];
		resultByte[p2] = tmpByte;
		tmpByte = resultByte[1];
		resultByte[1] = resultByte[p3];
		resultByte[p3] = tmpByte;
		resultString = new String(resultByte);
		resultString = new StringBuffer(resultString).reverse().toString();
		return resultString;
	}

	/**
	 * Returns -1 for null or empty input, or when the decoded text is not an integer.
	 */
	public int decodeCount(String string) {
		int retCount = -1;
		if (string == null || string.length() == 0) {
			return retCount;
		}
		byte[] sourceByte = null;
		// Each step undoes the matching step of encodeCount in reverse order: reverse, swap 1 and
		// 6, swap 0 and 4, decode, reverse, swap 0 and 2, decode.
		sourceByte = new StringBuffer(string).reverse().toString().getBytes();
		byte tmpByte;
		final int p0 = 0;
		final int p1 = 2;
		final int p2 = 4;
		final int p3 = 6;
		tmpByte = sourceByte[p0];
		sourceByte[p0] = sourceByte[p2];
		sourceByte[p2] = tmpByte;
		tmpByte = sourceByte[1];
		sourceByte[1] = sourceByte[p3];
		sourceByte[p3] = tmpByte;
		sourceByte = Base64.decode(sourceByte, Base64.NO_WRAP);
		sourceByte = new StringBuffer(new String(sourceByte)).reverse().toString().getBytes();
		tmpByte = sourceByte[p0];
		sourceByte[p0] = sourceByte[p1];
		sourceByte[p1] = tmpByte;
		sourceByte = Base64.decode(sourceByte, Base64.NO_WRAP);
		String finalString = new String(sourceByte);
		try {
			retCount = Integer.parseInt(finalString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retCount;
	}
}
