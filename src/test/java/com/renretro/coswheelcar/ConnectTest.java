package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvivo.eb01.MainApplication;

import org.junit.Test;

public class ConnectTest extends AppTest {
	@Test
	public void deviceListConnectsAndReadsInfo() {
		connect();
		assertEquals(device.getDevice().getAddress(), MainApplication.getInstance().getCurrentAddress());
		assertTrue(MainApplication.getInstance().getCurrentDeviceInfo().isGetInfo());
	}
}
