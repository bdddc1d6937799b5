/*
 * Checks that ConfigFile stores the bonded box's name, address and area and reads them back.
 */
package com.lannovio.bluetooth.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigFileTest {

	@Test
	public void bondDeviceRoundTripsThroughTheConfigFile() {
		ConfigFile.setBondDevice("ETC-BOX", "11:22:33:44:55:66", true, 2);
		// Reset so the assertion below shows the reads set mAreaFlag to the stored area.
		BleApi.mAreaFlag = 0;

		String[] info = new String[2];
		assertTrue(ConfigFile.getBondDeviceInfo(info));
		assertArrayEquals(new String[] { "ETC-BOX", "11:22:33:44:55:66" }, info);
		assertEquals(2, ConfigFile.getBondDeviceArea());
		assertEquals(2, BleApi.mAreaFlag);
	}

	@Test
	public void unknownAreaReadsBackAsTest() {
		ConfigFile.setBondDevice("ETC-BOX", "11:22:33:44:55:66", false, 7);
		// Area 7 is not a known value and reads back as 3.
		assertEquals(3, ConfigFile.getBondDeviceArea());
	}
}
