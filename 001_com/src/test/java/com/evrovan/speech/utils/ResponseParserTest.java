/*
 * Tests how ResponseParser turns a recognition response in JSON into lists of candidate strings.
 * Object entries in content give one list each, and a plain string array gives a single list.
 * Candidates are capped at five, segments at the constructor's capacity, and a negative status
 * yields no results.
 */
package com.evrovan.speech.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

public class ResponseParserTest {

	@Test
	public void readsObjectListWithItsCandidatesCappedAtFive() throws JSONException {
		ResponseParser parser = new ResponseParser(30).parse("{\"status\":2,\"message\":\"ok\",\"amount\":2,\"content\":["
				+ "{\"num\":7,\"res\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\"],\"con\":[1,1,1,1,1,1,1]},"
				+ "{\"num\":1,\"res\":[\"h\"],\"con\":[0.5]}]}");

		// amount reports the two segments kept; the first object's seven candidates are cut to a
		// through e.
		assertEquals(2, parser.getAmount());
		assertEquals(Arrays.asList(Arrays.asList("a", "b", "c", "d", "e"), Arrays.asList("h")), parser.getResults());
	}

	@Test
	public void readsPlainStringListAsOneSegmentOfAtMostFive() throws JSONException {
		ResponseParser parser = new ResponseParser(30).parse(
				"{\"status\":3,\"message\":\"\",\"amount\":4,\"content\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"]}");

		// The JSON's amount of 4 is ignored, because a plain string list counts as one segment.
		assertEquals(1, parser.getAmount());
		assertEquals(Arrays.asList(Arrays.asList("a", "b", "c", "d", "e")), parser.getResults());
	}

	@Test
	public void keepsNoMoreSegmentsThanItsCapacity() throws JSONException {
		List<List<String>> results = new ResponseParser(1).parse("{\"status\":2,\"message\":\"\",\"amount\":2,\"content\":["
				+ "{\"num\":1,\"res\":[\"a\"],\"con\":[1]},{\"num\":1,\"res\":[\"b\"],\"con\":[1]}]}").getResults();

		// With capacity 1, only the first of the two segments is kept.
		assertEquals(Arrays.asList(Arrays.asList("a")), results);
	}

	@Test
	public void negativeStatusCarriesNoResult() throws JSONException {
		ResponseParser parser = new ResponseParser(30).parse(
				"{\"status\":-1,\"message\":\"bad\",\"amount\":1,\"content\":[\"a\"]}");

		assertEquals(-1, parser.getStatus());
		// The negative status is kept, but the content is not read into results.
		assertTrue(parser.getResults().isEmpty());
	}

	@Test
	public void resetStartsANewListAndKeepsTheOneHandedOut() throws JSONException {
		ResponseParser parser = new ResponseParser(30);
		List<List<String>> first = parser.parse("{\"status\":3,\"message\":\"\",\"amount\":1,\"content\":[\"a\"]}").getResults();

		parser.reset();
		parser.parse("{\"status\":3,\"message\":\"\",\"amount\":1,\"content\":[\"b\"]}");

		// reset leaves the list already handed out untouched, and parse fills a new one.
		assertEquals(Arrays.asList(Arrays.asList("a")), first);
		assertEquals(Arrays.asList(Arrays.asList("b")), parser.getResults());
	}
}
