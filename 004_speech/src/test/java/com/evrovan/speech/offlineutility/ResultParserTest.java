/*
 * Checks parseResponse: a reply with status, message and sign gives 0 and keeps status and sign.
 * An empty or null reply gives -7. Text that is not JSON, or a reply without sign, gives -8.
 */
package com.evrovan.speech.offlineutility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultParserTest {

	@Test
	public void readsStatusAndSign() {
		ResultParser parser = new ResultParser();

		assertEquals(0, parser.parseResponse("{\"status\":1,\"message\":\"ok\",\"sign\":\"abc\"}"));
		assertEquals(1, parser.getStatus());
		assertEquals("abc", parser.getSign());
	}

	@Test
	public void emptyReplyIsMinusSevenAndBadReplyMinusEight() {
		assertEquals(-7, new ResultParser().parseResponse(""));
		assertEquals(-7, new ResultParser().parseResponse(null));
		assertEquals(-8, new ResultParser().parseResponse("refused"));
		assertEquals(-8, new ResultParser().parseResponse("{\"status\":1,\"message\":\"ok\"}"));
	}
}
