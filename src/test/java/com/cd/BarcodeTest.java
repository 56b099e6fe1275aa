/*
 * Plays a barcode scanner on channel 3 and reads the trigger line's level after each GetBarcode
 * call, to check how the call left it.
 */
package com.cd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cmc.android.ShadowSerialJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest
{
	static final int PWR = 3102, CH = 3;

	Barcode scanner = new Barcode();

	@Before
	public void open()
	{
		ShadowSerialJNI.reset();
		scanner.openPort(PWR, CH);
	}

	@After
	public void close()
	{
		scanner.closePort();
	}

	@Test
	public void getBarcodeReturnsTheTrimmedTextAndDrivesTheTriggerLow() throws Exception
	{
		// The line starts high so that the check below shows it was driven low, not left as it
		// was.
		Gpio.set(Pwr.BARCODE_TRIGGER_PIN, 1);
		ShadowSerialJNI.deviceSends(CH, " 6901234567892\r\n".getBytes());
		assertEquals("6901234567892", scanner.GetBarcode());
		assertEquals(0, Gpio.level(Pwr.BARCODE_TRIGGER_PIN));
	}

	@Test
	public void nothingScannedReturnsNullAndTheTriggerIsHighAgain() throws Exception
	{
		// The line starts low, for the opposite reason.
		Gpio.set(Pwr.BARCODE_TRIGGER_PIN, 0);
		assertNull(scanner.GetBarcode());
		assertEquals(1, Gpio.level(Pwr.BARCODE_TRIGGER_PIN));
	}

	@Test
	public void readStartingWith0x80OrMoreIsSkipped() throws Exception
	{
		// These bytes wait in the buffer before the call; the real code comes 500 ms later from
		// another thread, so GetBarcode must keep reading after skipping them.
		ShadowSerialJNI.deviceSends(CH, new byte[] {(byte)0x80, 0x39, 0x39});
		Thread later = new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			ShadowSerialJNI.deviceSends(CH, "12345".getBytes());
		});
		later.start();
		assertEquals("12345", scanner.GetBarcode());
		later.join();
	}
}
