/*
 * Checks XData's cent and yuan formatting, its URL and JSON key lookups, and its random digit
 * generators.
 */
package etc.obu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XDataTest {

	@Test
	public void moneyConvertsBetweenCentAndYuan() {
		assertEquals("12.34", XData.stringMoneyCentToYuan(1234));
		assertEquals("0.05", XData.stringMoneyCentToYuan("5"));
		// Non-numeric text formats as 0.00 rather than failing.
		assertEquals("0.00", XData.stringMoneyCentToYuan("abc"));
		assertEquals(1999, XData.stringMoneyYuanToCent("19.99"));
		assertEquals("3.10", XData.stringMoneyFormatYuan("3.1"));
	}

	@Test
	public void urlAndJsonLookupFindTheKey() {
		assertEquals("88", XData.urlFindValueByKey("http://host/load?a_cid=1&a_pt=88", "a_pt"));
		// A missing key gives an empty string, not null.
		assertEquals("", XData.urlFindValueByKey("http://host/load?a_cid=1", "a_m1"));
		assertEquals("bc", XData.jsonFindValueByKey("{\"a\":2,\"c\":\"bc\"}", "c"));
		assertEquals("", XData.jsonFindValueByKey("{\"a\":2}", "z"));
	}

	@Test
	public void randomBytesAndStringsAreVaryingDigits() {
		String bytes = new String(XData.getRadomBytes(32)), string = XData.getRadomString(32);
		for (String s : new String[] { bytes, string }) {
			assertTrue(s, s.matches("[0-9]{32}"));
			// At least two distinct digits are required, so a string of one repeated digit fails.
			assertTrue(s, s.chars().distinct().count() > 1);
		}
	}
}
