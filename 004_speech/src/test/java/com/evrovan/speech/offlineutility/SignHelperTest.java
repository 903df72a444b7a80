/*
 * Checks that encodeCount never yields the plain decimal text, that decodeCount restores positive,
 * zero and negative counts, and that decodeCount gives -1 for empty or null input.
 */
package com.evrovan.speech.offlineutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SignHelperTest {

	@Test
	public void decodeCountUndoesEncodeCount() {
		SignHelper helper = new SignHelper();
		for (int count : new int[] {1000, 999, 7, 0, -2, 123456}) {
			String encoded = helper.encodeCount(count);
			assertNotEquals(String.valueOf(count), encoded);
			assertEquals(count, helper.decodeCount(encoded));
		}
	}

	@Test
	public void decodeCountOfNothingIsMinusOne() {
		assertEquals(-1, new SignHelper().decodeCount(""));
		assertEquals(-1, new SignHelper().decodeCount(null));
	}
}
