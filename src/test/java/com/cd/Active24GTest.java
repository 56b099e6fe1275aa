/*
 * Drives an Active24G over channel 2 with replies built by HFTest.frame. The tests cover version
 * text, long frames, an inventory run on its read thread until StopInvTag, and the exact bytes
 * findTag sends.
 */
package com.cd;

import static com.cd.HFTest.concat;
import static com.cd.HFTest.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cmc.android.ShadowSerialJNI;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Active24GTest
{
	static final int PWR = 3101, CH = 2;
	static final byte[] TAG = {0x0A, 0x0B, 0x0C, 0x0D};

	Active24G reader = new Active24G();

	@Before
	public void open()
	{
		ShadowSerialJNI.reset();
		reader.openPort(PWR, CH);
	}

	@After
	public void close()
	{
		reader.closePort();
	}

	@Test
	public void getDevVersionReturnsTheVersionText()
	{
		ShadowSerialJNI.answer(CH, sent -> frame(0x04, 0, "2.4G V3".getBytes()));
		assertEquals("2.4G V3", reader.GetDevVersion());
	}

	@Test
	public void noReplyGivesNullVersion()
	{
		assertNull(reader.GetDevVersion());
	}

	@Test
	public void framesOver100BytesAreRead()
	{
		// 0x90 also sets the sign bit of the length byte, so the length must be read as unsigned
		// for both lengths to pass.
		for (int length : new int[] {120, 0x90})
		{
			String text = "V".repeat(length);
			ShadowSerialJNI.answer(CH, sent -> frame(0x04, 0, text.getBytes()));
			assertEquals(text, reader.GetDevVersion());
		}
	}

	@Test
	public void inventoryPostsTagFramesUntilStopInvTag() throws Exception
	{
		// An F5 frame whose first byte has high nibble 9: byte 4 of 1 is a tag, 0x92 a find result.
		ShadowSerialJNI.answer(CH, sent -> sent[1] == 0x73 ? concat(
				frame(0xF5, 0, new byte[] {(byte)0x91, 1, 2, 3, 1, 0}),
				frame(0xF5, 0, new byte[] {(byte)0x91, 1, 2, 3, (byte)0x92, 0})) : null);
		Recorder handler = new Recorder();
		assertEquals(0, reader.BeginInvTag(handler));
		// Both F5 frames come back in one reply to the 0x73 command, so the test requires them to
		// be split into two messages, in order.
		assertEquals(Arrays.asList(Active24G.MSG_INVTAG, Active24G.MSG_FIND_RET), handler.await(2, 3000));
		assertEquals(1, ((byte[])handler.objs.get(0))[4]);
		// Exactly one request frame, command 0x73 with payload 01, may have been sent by this
		// point.
		assertArrayEquals(frame(0x73, 0, (byte)1), ShadowSerialJNI.sent(CH));

		// The thread is looked up after the messages arrived, while it still runs; StopInvTag must
		// then end it within 2 s.
		Thread thread = Recorder.thread(Active24G.ReadThread.class);
		reader.StopInvTag();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void findTagSendsItsPayloadWithTheSequenceCountingUp()
	{
		reader.findTag(TAG);
		reader.findTag(TAG);
		// The byte after 0x12 goes 0 and then 1, so the test requires a sequence number kept
		// across calls on the same reader.
		assertArrayEquals(concat(
				frame(0x75, 0, concat(TAG, new byte[] {0x12, 0, 0, 0, 0, 0, 5})),
				frame(0x75, 0, concat(TAG, new byte[] {0x12, 1, 0, 0, 0, 0, 5}))),
				ShadowSerialJNI.sent(CH));
	}
}
