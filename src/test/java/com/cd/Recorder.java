/*
 * Collects the messages that driver threads post, which run on the main looper only when the test
 * lets it idle. It also finds driver threads by class so that tests can join them.
 */
package com.cd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/** A Handler on the main looper that keeps the what and obj of each message a driver posts to it. */
class Recorder extends Handler
{
	final List<Integer> whats = new ArrayList<>();
	final List<Object> objs = new ArrayList<>();

	Recorder()
	{
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg)
	{
		whats.add(msg.what);
		objs.add(msg.obj);
	}

	/** Runs the main looper until n messages have come or ms pass, and returns them. */
	List<Integer> await(int n, int ms) throws InterruptedException
	{
		// Polls every 20 ms: ms 3000 allows up to 151 rounds, and ms 0 still allows one. The
		// returned list is the live one, not a copy.
		for (int t = 0; t <= ms && whats.size() < n; t += 20)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return whats;
	}

	/** The running thread of the given class, for a test to join once the driver stops it. */
	static Thread thread(Class<?> type)
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (type.isInstance(t))
				return t;
		return null;
	}
}
