package com.cd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IOTest
{
	static final int TRIGGER = 3114;

	@Test
	public void triggerPostsOneKeyDownAndOneKeyUpAnEdgeUntilStopped() throws Exception
	{
		Gpio.set(TRIGGER, 1);
		IO io = new IO();
		Recorder handler = new Recorder();
		io.BeginGetTrigger(handler);
		Thread thread = io.getKeyStatusThread;

		Gpio.set(TRIGGER, 0);
		assertEquals(Arrays.asList(IO.IO_KEYDOWN), handler.await(1, 3000));
		Thread.sleep(400);
		Gpio.set(TRIGGER, 1);
		handler.await(2, 3000);
		Thread.sleep(400);
		// await(3, 0) runs the looper once more; the list must still hold two messages, so no edge
		// was posted twice.
		assertEquals(Arrays.asList(IO.IO_KEYDOWN, IO.IO_KEYUP), handler.await(3, 0));

		io.StopGetTrigger();
		thread.join(3000);
		assertFalse(thread.isAlive());
	}
}
