/*
 * Each test scripts channel 1 through ShadowSerialJNI.answer, mostly keyed on the command byte at
 * index 1 of the chunk sent, then checks what an HF returns and the exact bytes it sent. frame and
 * concat build those bytes and are shared with Active24GTest.
 */
package com.cd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cmc.android.ShadowSerialJNI;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HFTest
{
	static final int PWR = 3100, CH = 1;
	static final byte[] SN = {0x11, 0x22, 0x33, 0x44};
	static final byte[] KEY = {1, 2, 3, 4, 5, 6};
	static final byte[] BLOCK = "0123456789ABCDEF".getBytes();

	HF hf = new HF();

	/** A frame: leading code, cmd, 0, status, 0, length, payload, XOR of the payload. */
	static byte[] frame(int cmd, int status, byte... payload)
	{
		// frame(0x04, 0) gives 1B 04 00 00 00 00 00, since an empty payload leaves the check byte
		// 0. The length byte is cast, so a 0x90-byte payload gives 90, which is negative as a Java
		// byte.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte bcc = 0;
		for (byte b : payload)
			bcc ^= b;
		out.write(new byte[] {0x1b, (byte)cmd, 0, (byte)status, 0, (byte)payload.length}, 0, 6);
		out.write(payload, 0, payload.length);
		out.write(bcc);
		return out.toByteArray();
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** The block request's payload: serial, block id 8, key type 0x60, key. */
	static byte[] blockPrefix()
	{
		// 4 + 2 + 6 = 12 bytes; with the 16-byte BLOCK added, the write payload is 28.
		return concat(SN, new byte[] {8, 0x60}, KEY);
	}

	@Before
	public void open()
	{
		ShadowSerialJNI.reset();
		hf.openPort(PWR, CH);
	}

	@After
	public void close()
	{
		hf.closePort();
	}

	@Test
	public void getDevVersionReturnsTheVersionText()
	{
		ShadowSerialJNI.answer(CH, sent -> frame(0x04, 0, "HF V1.2".getBytes()));
		assertEquals("HF V1.2", hf.GetDevVersion());
		assertArrayEquals(frame(0x04, 0), ShadowSerialJNI.sent(CH));
	}

	@Test
	public void getSNFillsTheSerialAndReturnsTheCardStatus()
	{
		ShadowSerialJNI.answer(CH, sent -> frame(0x01, 0, SN));
		byte[] sn = new byte[4];
		assertEquals(0, hf.GetSN(sn));
		assertArrayEquals(SN, sn);
		assertArrayEquals(frame(0x01, 0), ShadowSerialJNI.sent(CH));
	}

	@Test
	public void readBlockSendsSerialThenBlockRequestAndReturnsTheBlock()
	{
		// The serial request, command 01, is answered with SN and any other command with BLOCK;
		// the expected sent bytes require the serial request first.
		ShadowSerialJNI.answer(CH, sent -> sent[1] == 0x01 ? frame(0x01, 0, SN) : frame(0x02, 0, BLOCK));
		byte[] data = new byte[16];
		assertEquals(0, hf.ReadBlock(8, 0x60, KEY, data));
		assertArrayEquals(BLOCK, data);
		assertArrayEquals(concat(frame(0x01, 0), frame(0x02, 0, blockPrefix())), ShadowSerialJNI.sent(CH));
	}

	@Test
	public void writeBlockSendsThe28BytePayloadAndReturnsTheWriteStatus()
	{
		// The write reply carries status 5 and no payload, and the test expects that status as the
		// result.
		ShadowSerialJNI.answer(CH, sent -> sent[1] == 0x01 ? frame(0x01, 0, SN) : frame(0x03, 5));
		assertEquals(5, hf.WriteBlock(8, 0x60, KEY, BLOCK));
		assertArrayEquals(concat(frame(0x01, 0), frame(0x03, 0, concat(blockPrefix(), BLOCK))),
				ShadowSerialJNI.sent(CH));
	}

	@Test
	public void openPortPowersTheModuleOnAndClosePortOff() throws Exception
	{
		// Level 1 here comes from openPort in open(), which runs before the test.
		assertEquals(1, Gpio.level(PWR));
		hf.closePort();
		assertEquals(0, Gpio.level(PWR));
	}

	@Test
	public void noReplyReturns0x80()
	{
		assertEquals(0x80, hf.GetSN(new byte[4]));
	}

	@Test
	public void frameWithWrongChecksumIsIgnored()
	{
		byte[] bad = frame(0x04, 0, "OLD".getBytes());
		bad[bad.length - 1] ^= 0x55;
		// Both frames arrive in one reply and the bad one comes first, so only skipping it yields
		// NEW.
		ShadowSerialJNI.answer(CH, sent -> concat(bad, frame(0x04, 0, "NEW".getBytes())));
		assertEquals("NEW", hf.GetDevVersion());
	}

	@Test
	public void blockStepWithoutReplyReturns0x80()
	{
		ShadowSerialJNI.answer(CH, sent -> sent[1] == 0x01 ? frame(0x01, 0, SN) : null);
		assertEquals(0x80, hf.ReadBlock(8, 0x60, KEY, new byte[16]));
		assertEquals(0x80, hf.WriteBlock(8, 0x60, KEY, BLOCK));
	}

	@Test
	public void frameLongerThan127BytesIsRead()
	{
		// 0x90 is 144, more than a signed length byte can hold.
		String text = "V".repeat(0x90);
		ShadowSerialJNI.answer(CH, sent -> frame(0x04, 0, text.getBytes()));
		assertEquals(text, hf.GetDevVersion());
	}

	@Test
	public void cardStatusOtherThanZeroStopsReadBlockBeforeItsBlockRequest()
	{
		// Every reply echoes the command with status 2, and only the serial request may be sent.
		ShadowSerialJNI.answer(CH, sent -> frame(sent[1], 2, SN));
		assertEquals(2, hf.ReadBlock(8, 0x60, KEY, new byte[16]));
		assertArrayEquals(frame(0x01, 0), ShadowSerialJNI.sent(CH));
	}
}
