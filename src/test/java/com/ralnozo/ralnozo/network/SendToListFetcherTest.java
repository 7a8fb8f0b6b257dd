/*
 * Checks that SendToListFetcher.parseString turns pipe-separated fields into name, id and
 * default-flag triples, dropping a trailing partial triple.
 */
package com.ralnozo.ralnozo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SendToListFetcherTest {

	@Test
	public void parsesWholeTriplesAndDropsTheRest() {
		SendToListFetcher.SendToItem[] items = SendToListFetcher.parseString("Office|17|false|Pool|18|TRUE|Left");
		assertEquals(2, items.length);
		assertEquals("Office", items[0].name);
		assertEquals("17", items[0].id);
		assertFalse(items[0].isDefault);
		assertEquals("Pool", items[1].name);
		assertEquals("18", items[1].id);
		// "TRUE" is expected to read as true, so the flag's case is ignored.
		assertTrue(items[1].isDefault);

		// With only two fields, null is expected rather than an empty array.
		assertNull(SendToListFetcher.parseString("Office|17"));
	}
}
