/*
 * Tests RecognizeResult on the same response format. Content may be objects or plain strings, and
 * candidates are capped at five. A negative status gives no results, and reset starts a fresh list
 * without touching the one already returned.
 */
package com.evrovan.speech.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

public class RecognizeResultTest {

	@Test
	public void readsObjectListWithItsCandidatesCappedAtFive() throws JSONException {
		RecognizeResult result = new RecognizeResult().parse("{\"status\":2,\"message\":\"ok\",\"amount\":2,\"content\":["
				+ "{\"num\":6,\"res\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"],\"con\":[1,1,1,1,1,1]},"
				+ "{\"num\":1,\"res\":[\"g\"],\"con\":[0.5]}]}");

		// Two object entries give two segments; the six candidates of the first are cut to five.
		assertEquals(2, result.getAmount());
		assertEquals(Arrays.asList(Arrays.asList("a", "b", "c", "d", "e"), Arrays.asList("g")), result.getResults());
	}

	@Test
	public void readsPlainStringListAsOneSegmentOfAtMostFive() throws JSONException {
		RecognizeResult result = new RecognizeResult().parse(
				"{\"status\":3,\"message\":\"\",\"amount\":3,\"content\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"],\"confidence\":[0.9]}");

		// Neither the confidence array nor the amount of 3 changes the count of one segment.
		assertEquals(1, result.getAmount());
		assertEquals(Arrays.asList(Arrays.asList("a", "b", "c", "d", "e")), result.getResults());
	}

	@Test
	public void negativeStatusCarriesNoResult() throws JSONException {
		RecognizeResult result = new RecognizeResult().parse(
				"{\"status\":-2,\"message\":\"bad\",\"amount\":1,\"content\":[\"a\"]}");

		assertEquals(-2, result.getStatus());
		// Status -2 is reported as it is, while the results stay empty.
		assertTrue(result.getResults().isEmpty());
	}

	@Test
	public void resetStartsANewListAndKeepsTheOneHandedOut() throws JSONException {
		RecognizeResult result = new RecognizeResult();
		List<List<String>> first = result.parse("{\"status\":3,\"message\":\"\",\"amount\":1,\"content\":[\"a\"]}").getResults();

		result.reset();
		result.parse("{\"status\":3,\"message\":\"\",\"amount\":1,\"content\":[\"b\"]}");

		// The list obtained before reset still holds "a" after the second parse.
		assertEquals(Arrays.asList(Arrays.asList("a")), first);
		assertEquals(Arrays.asList(Arrays.asList("b")), result.getResults());
	}
}
