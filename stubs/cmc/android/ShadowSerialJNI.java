/*
 * Keeps every channel in one static map guarded by the class lock, so lines last across drivers
 * until reset. send records the chunk under that lock but calls answer outside it, and a reply is
 * queued whole for later receive calls.
 */
package cmc.android;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the handheld's native "Serial" library and the serial lines behind it: a
 * Robolectric shadow of SerialJNI (named in robolectric.properties). Each channel is a line whose
 * device end a test or the example plays: bytes the device sends unprompted, an answer called
 * with each chunk the driver sends (its result is sent back), and what the driver has sent.
 */
@Implements(SerialJNI.class)
@DoNotInstrument
public class ShadowSerialJNI
{
	private static class Line
	{
		final ByteArrayOutputStream toDriver = new ByteArrayOutputStream();
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		UnaryOperator<byte[]> answer;
	}
	
	private static final Map<Integer, Line> lines = new HashMap<>();
	
	private static Line line(int ch)
	{
		return lines.computeIfAbsent(ch, k -> new Line());
	}
	
	/** No native library to load. */
	@Implementation
	protected static void __staticInitializer__()
	{
	}
	
	@Implementation
	protected int open(int ch, int baud)
	{
		return ch;
	}
	
	@Implementation
	protected int close(int ch)
	{
		return 0;
	}
	
	@Implementation
	protected int send(int ch, byte[] sbuff, int size)
	{
		byte[] chunk = Arrays.copyOf(sbuff, size);
		UnaryOperator<byte[]> answer;
		synchronized (ShadowSerialJNI.class)
		{
			line(ch).sent.write(chunk, 0, size);
			answer = line(ch).answer;
		}
		byte[] reply = answer == null ? null : answer.apply(chunk);
		if (reply != null)
			deviceSends(ch, reply);
		return size;
	}
	
	/** Copies up to size bytes that the device has sent; 0 when there are none. */
	@Implementation
	protected int receive(int ch, byte[] sbuff, int size)
	{
		synchronized (ShadowSerialJNI.class)
		{
			ByteArrayOutputStream toDriver = line(ch).toDriver;
			byte[] pending = toDriver.toByteArray();
			int n = Math.min(size, pending.length);
			System.arraycopy(pending, 0, sbuff, 0, n);
			toDriver.reset();
			toDriver.write(pending, n, pending.length - n);
			return n;
		}
	}
	
	/** The device sends these bytes on channel ch. */
	public static synchronized void deviceSends(int ch, byte... bytes)
	{
		line(ch).toDriver.write(bytes, 0, bytes.length);
	}
	
	/** The device answers each chunk sent on ch with the bytes answer returns (null for none). */
	public static synchronized void answer(int ch, UnaryOperator<byte[]> answer)
	{
		line(ch).answer = answer;
	}
	
	/** All that the driver has sent on ch. */
	public static synchronized byte[] sent(int ch)
	{
		return line(ch).sent.toByteArray();
	}
	
	/** Forgets every line. */
	public static synchronized void reset()
	{
		lines.clear();
	}
}
