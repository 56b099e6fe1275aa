/*
 * Plays the UHF reader on channel 4 with 8-byte register frames and typed packets built here, then
 * checks both what a UHF returns and the exact frames it wrote. Inventory runs on UHF.InvTagThread
 * and fills a queue read through getsize and getItem. ReadTag and WriteTag are answered with a
 * command-begin, tag-access, command-end sequence, and their failures are expected as 128.
 */
package com.cd;

import static com.cd.HFTest.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmc.android.Common;
import cmc.android.ShadowSerialJNI;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UHFTest
{
	static final int PWR = 3104, CH = 4;
	static final byte[] VERSION_REPLY = {0, 0, 0, 0, 0x04, 0x03, 0x02, 0x01};
	/**
	 * Each START frame equals write(0xF000, n): START_INVENTORY is write(0xF000, 0x0F), and read
	 * and write use 0x10 and 0x11.
	 */
	static final byte[] START_INVENTORY = {0x01, 0x00, 0x00, (byte)0xF0, 0x0F, 0, 0, 0};
	static final byte[] START_READ = {0x01, 0x00, 0x00, (byte)0xF0, 0x10, 0, 0, 0};
	static final byte[] START_WRITE = {0x01, 0x00, 0x00, (byte)0xF0, 0x11, 0, 0, 0};
	static final byte[] ABORT = {0x40, 0x01, 0, 0, 0, 0, 0, 0};
	static final byte[] WORDS = {0x12, 0x34, 0x56, 0x78};
	static final String PC_EPC = "30 00 E2 00 00 17 22 0A 02 45 18 90 5A 7B";

	UHF uhf = new UHF();

	/** A register write as the reader takes it: 01 00, the address and the value low byte first. */
	static byte[] write(int address, int value)
	{
		// write(0x0706, 250) gives 01 00 06 07 FA 00 00 00.
		return new byte[] {1, 0, (byte)address, (byte)(address >> 8),
				(byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24)};
	}

	/** A packet: version 1, flags, type and word length low byte first, 2 reserved bytes, body. */
	static byte[] packet(int flags, int type, byte... body)
	{
		// The length counts whole 4-byte words, so a 28-byte body gives 7; the high bytes of the
		// type and the length are always 0.
		int words = body.length / 4;
		return concat(new byte[] {1, (byte)flags, (byte)type, 0, (byte)words, 0, 0, 0}, body);
	}

	/** An inventory packet: 12 bytes with the RSSI 8A 02 at 8, then PC and EPC, then the CRC. */
	static byte[] inventory(int flags)
	{
		byte[] body = new byte[28];
		body[8] = (byte)0x8A;
		body[9] = 0x02;
		// i * 3 steps over each hex pair and its space. The 14 bytes fill body 12 to 25, which
		// leaves 26 and 27 as a zero CRC.
		for (int i = 0; i < 14; i++)
			body[12 + i] = (byte)Integer.parseInt(PC_EPC.substring(i * 3, i * 3 + 2), 16);
		return packet(flags, 0x0005, body);
	}

	/** Command-begin, a tag access with the given flags, command and data, then command-end. */
	static byte[] access(int flags, int command, byte... data)
	{
		// A tag access with nonzero flags gets a 16-byte head instead of 12, so its data starts 4
		// bytes later.
		byte[] head = new byte[flags != 0 ? 16 : 12];
		head[4] = (byte)command;
		return concat(packet(0, 0x0000, new byte[8]), packet(flags, 0x0006, concat(head, data)),
				packet(0, 0x0001, new byte[8]));
	}

	static boolean sentContains(byte[] frame)
	{
		byte[] sent = ShadowSerialJNI.sent(CH);
		return Common.arrByteIndexof(sent, 0, sent.length, frame, 0, frame.length);
	}

	@Before
	public void open()
	{
		ShadowSerialJNI.reset();
		uhf.openPort(PWR, CH);
	}

	@After
	public void close()
	{
		uhf.closePort();
	}

	@Test
	public void getDevVersionReadsRegisterZero()
	{
		ShadowSerialJNI.answer(CH, sent -> VERSION_REPLY);
		assertEquals("1.2.3.4", uhf.GetDevVersion());
		assertArrayEquals(new byte[8], ShadowSerialJNI.sent(CH));
	}

	@Test
	public void setPowerSendsTheLiteralFramesThenThePowerInTenths()
	{
		uhf.SetPower(25);
		uhf.SetPower(31);
		byte[] step1 = {0x01, 0x00, 0x01, 0x07, 0, 0, 0, 0};
		byte[] step2 = {0x01, 0x00, 0x02, 0x07, 1, 0, 0, 0};
		// Power goes in tenths, so 25 is sent as 250; 31 is expected as 280, not 310.
		assertArrayEquals(concat(step1, step2, write(0x0706, 250), step1, step2, write(0x0706, 280)),
				ShadowSerialJNI.sent(CH));
	}

	/** Starts an inventory whose start command the reader answers with the given packets. */
	Thread inventory(byte[] reply) throws InterruptedException
	{
		// Only the exact START_INVENTORY frame is answered, and the loop waits up to 3 s for the
		// first queued item.
		ShadowSerialJNI.answer(CH, sent -> Arrays.equals(sent, START_INVENTORY) ? reply : null);
		uhf.BeginInvTag(new Recorder());
		for (int t = 0; t < 3000 && uhf.getsize() == 0; t += 20)
			Thread.sleep(20);
		return Recorder.thread(UHF.InvTagThread.class);
	}

	@Test
	public void inventoryQueuesEpcStringsUntilStopInvTag() throws Exception
	{
		Thread thread = inventory(inventory(0x02));
		assertEquals(PC_EPC, uhf.getItem());
		uhf.StopInvTag();
		thread.join(2000);
		assertFalse(thread.isAlive());
		// The abort is searched for rather than matched whole, since other frames come before it.
		assertTrue(sentContains(ABORT));
	}

	@Test
	public void inventoryAddsTheRssiWhenAsked() throws Exception
	{
		uhf.setAddRSSI(true);
		inventory(inventory(0x82));
		assertEquals(PC_EPC + ",65.00", uhf.getItem());
	}

	@Test
	public void inventoryPacketWhoseFlagsAreNeither0x02Nor0x82IsNotQueued() throws Exception
	{
		byte[] bad = inventory(0x01);
		// Offset 33 is the 8 header bytes plus body byte 25, the last PC/EPC byte, so a queued bad
		// item could not equal PC_EPC.
		bad[12 + 8 + 13] = 0x55;
		inventory(concat(bad, inventory(0x02)));
		assertEquals(PC_EPC, uhf.getItem());
	}

	@Test
	public void readTagCopiesTheWordsReadAndReturnsZero()
	{
		ShadowSerialJNI.answer(CH, sent -> Arrays.equals(sent, START_READ) ? access(0, 0xC2, WORDS) : null);
		byte[] data = new byte[4];
		assertEquals(0, uhf.ReadTag(3, 2, 2, 0x11223344, data));
		assertArrayEquals(WORDS, data);
		assertArrayEquals(concat(write(0x0A02, 3), write(0x0A03, 2), write(0x0A04, 2),
				write(0x0A06, 0x11223344), START_READ), ShadowSerialJNI.sent(CH));
	}

	@Test
	public void writeTagWritesOneRegisterPerWordAndReturnsZero()
	{
		ShadowSerialJNI.answer(CH, sent -> Arrays.equals(sent, START_WRITE) ? access(0, 0xC3) : null);
		assertEquals(0, uhf.WriteTag(3, 2, 2, 0, WORDS));
		// Each word register holds the word offset in its upper half and the word, high byte
		// first, in its lower half: offset 2 with 12 34 gives 0x00021234.
		assertArrayEquals(concat(write(0x0911, 0), write(0x0A03, 0), write(0x0A02, 3), write(0x0A04, 2),
				write(0x0A08, 0), write(0x0A09, 0x00021234), write(0x0A0A, 0x00035678), write(0x0A06, 0),
				START_WRITE), ShadowSerialJNI.sent(CH));
	}

	@Test
	public void clearErrorSendsItsCommandAndTakesTheReply()
	{
		// ClearError must consume its own 9 9 9 9 reply, or GetDevVersion would read that reply
		// instead of VERSION_REPLY.
		ShadowSerialJNI.answer(CH, sent -> sent[2] == 0x05 ? new byte[] {0, 0, 5, 0, 9, 9, 9, 9} : VERSION_REPLY);
		uhf.ClearError();
		assertEquals("1.2.3.4", uhf.GetDevVersion());
		assertArrayEquals(concat(new byte[] {0, 0, 5, 0, 0, 0, 0, 0}, new byte[8]), ShadowSerialJNI.sent(CH));
	}

	@Test
	public void resetPortReopensAndWritesRegister0x0705()
	{
		uhf.resetPort();
		assertArrayEquals(write(0x0705, 0x012C), ShadowSerialJNI.sent(CH));
	}

	@Test
	public void readTagWithoutReplyReturns128()
	{
		assertEquals(128, uhf.ReadTag(3, 0, 2, 0, new byte[4]));
	}

	@Test
	public void tagAccessWithTheMacErrorFlagFailsReadTag()
	{
		// Flags 0x01 is the bit that UHF_DEF reads as a MAC error, and it also makes the head 16
		// bytes.
		ShadowSerialJNI.answer(CH, sent -> Arrays.equals(sent, START_READ) ? access(0x01, 0xC2) : null);
		assertEquals(128, uhf.ReadTag(3, 0, 2, 0, new byte[4]));
	}

	@Test
	public void readTagWhoseDataArrivesShortReturns128()
	{
		// The reply is cut to 38 bytes: command-begin 16, tag-access header 8, head 12 and 2 of
		// the 4 data bytes, with command-end dropped.
		byte[] reply = Arrays.copyOf(access(0, 0xC2, WORDS), 16 + 8 + 12 + 2);
		ShadowSerialJNI.answer(CH, sent -> Arrays.equals(sent, START_READ) ? reply : null);
		assertEquals(128, uhf.ReadTag(3, 0, 2, 0, new byte[4]));
	}
}
