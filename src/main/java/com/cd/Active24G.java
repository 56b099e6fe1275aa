/*
 * Drives a serial device on a powered port at 115200 baud, using frames made of the leading byte
 * 0x1b, command, sequence, opcode, state, length, payload and one checksum byte. sendCommand
 * builds these frames in cmdBuff. checkData parses incoming bytes one at a time into the shared
 * pkg, and both readCommand and ReadThread use it. BeginInvTag starts ReadThread, which sends
 * command 0x73 once and then posts matching 0xF5 frames to a Handler until StopInvTag or
 * closePort. openPort must run first, because sendCommand does nothing while m_bInited is false.
 */
package com.cd;

import android.os.Handler;
import android.util.Log;

import cmc.android.Common;
import cmc.android.SerialJNI;

public class Active24G
{
	/**
	 * Handle returned by serial.open and passed to every send, receive and close call.
	 */
	private int m_hPort;
	private int pwrPort;
	private boolean m_bInited = false;
	/**
	 * Volatile because ReadThread reads it in its loop while StopInvTag clears it from another
	 * thread.
	 */
	private volatile boolean m_bInvRunning = false;
	private SerialJNI serial = new SerialJNI();
	/**
	 * Parser position kept between checkData calls, so one frame can span several receive chunks.
	 */
	private int headCount = 0, dataCount = 0;
	private final int TIMEOUT = 3000, HEAD_LENGTH = 6;
	
	public static final int MSG_INVTAG = 9001, MSG_FIND_RET = 9002; 
	
	private final byte LEADING_CODE = 0x1b;
	
	private final byte CMD_GET_VER 			= 0x04;
	private final byte CMD_READ_SN 			= 0x01;
	private final byte CMD_READ_BLOCK 	= 0x02;
	private final byte CMD_WRITE_BLOCK 	= 0x03;
	
	private final int ONEBLOCK_SIZE = 16;
	
	/**
	 * Running XOR of payload bytes. It is reset when the length byte arrives.
	 */
	private byte bcc = 0;
	/**
	 * Last parsed frame. Each new frame overwrites it in place.
	 */
	private class Package
	{
		public byte cmd = 0;
		public byte seq = 0;
		public byte status = 0;
		public byte opcode = 0;
		public int length = 0;
		public byte data[] = new byte[256];
		public boolean hasdata = false;
	}
	private Package pkg = new Package();
	private byte[] tmpBuff = new byte[64];
	private byte[] cmdBuff = new byte[128];
	private byte[] recvBuff = new byte[128];
	
	/**
	 * Powers the port, then opens it. m_bInited becomes true whatever handle serial.open returns.
	 */
	public void openPort(int pwr_port, int comm_port) 
	{
		pwrPort = pwr_port;
		Pwr.PowerOn(pwr_port);
		m_hPort = serial.open(comm_port, 115200);
		m_bInited = true;
	}
	
	public void closePort() 
	{
		if (m_bInited)
		{
			m_bInited = false;
			serial.close(m_hPort);
		}
		// Power goes off even when the port was never opened.
		Pwr.PowerOff(pwrPort);
	}
	
	/**
	 * Example: cmd 0x73 with payload {0x01} gives 1b 73 00 00 00 01 01 followed by the checksum
	 * that Common.bcc computes over the payload alone, which is 8 bytes in all. size must be at
	 * most 121 so that header, payload and checksum fit the 128-byte cmdBuff.
	 */
	public void sendCommand(byte cmd, int opcode, int state, byte[] data, int size)
	{
		if (!m_bInited)	return;
		
		cmdBuff[0] = LEADING_CODE;
		cmdBuff[1] = cmd; 
		cmdBuff[2] = 0x00; 
		cmdBuff[3] = (byte)opcode; 
		cmdBuff[4] = (byte)state; 
		cmdBuff[5] = (byte)size;
		if (size > 0)
			Common.memcpy(cmdBuff, data, HEAD_LENGTH, 0, size);
		cmdBuff[HEAD_LENGTH+size]= Common.bcc(data, 0, size);
		Log.i("A:: ", "send :" + Common.arrByte2String(cmdBuff, HEAD_LENGTH+size+1));
		serial.send(m_hPort, cmdBuff, HEAD_LENGTH+size+1);
		pkg.hasdata = false;
	}
	
	/**
	 * m_hWnd is set before the thread starts because the thread posts its messages to it. Always
	 * returns 0.
	 */
	public int BeginInvTag(Handler h)
	{
		m_hWnd = h;
		m_bInvRunning = true;
		m_hRead = new ReadThread();
		m_hRead.start();
		return 0;
	}
	
	public int StopInvTag()
	{
		// Only clears the flag. The thread finishes its current receive chunk and 50 ms sleep
		// before it sees the change.
		m_bInvRunning = false;
		return 0;
	}
	private ReadThread m_hRead 	= null;
	public class ReadThread extends Thread 
	{
		public void run() 
		{
			int i, size = 0;
			Log.d("", "ReadThread--->run");
			tmpBuff[0] = 0x01;
			sendCommand((byte)0x73, 0, 0, tmpBuff, 1);
			while (m_bInited && m_bInvRunning) 
			{
				size = serial.receive(m_hPort, recvBuff, recvBuff.length);
				if (size > 0){
					Log.i("CMC168A", "receive:"+ size +"::::"+ Common.arrByte2String(recvBuff, size));
				}
				
				for (i=0; i<size; i++) 
				{
					if (checkData(recvBuff[i]))
					{
						// Example: data[0] = 0x9A gives 0x90 >> 4 = 9, so the frame passes. 0x8A
						// gives 8 and is skipped.
						if (pkg.cmd == (byte)0xF5)
						{
							int highNibble= pkg.data[0] & 0xf0;
							highNibble >>=4;
							if (highNibble==9)
							{
								if (pkg.data[0]==-1) continue;
								// The next test reads the byte unsigned, so only 0 to 6 pass.
								if (pkg.data[4]==(byte)0x92) 
								{
									// The message carries a copy of pkg.data, which the next frame
									// overwrites in place.
									m_hWnd.obtainMessage(MSG_FIND_RET, pkg.length, 0, pkg.data.clone()).sendToTarget();
								}
								else
								if ((pkg.data[4] & 0xff)<=6)
									m_hWnd.obtainMessage(MSG_INVTAG, pkg.length, 0, pkg.data.clone()).sendToTarget();
							}
						}
						// Waits 100 ms after each valid frame before it parses the rest of the
						// chunk.
						try{
							Thread.sleep(100);
						}catch(Exception e){
						}
					}
				}
				
				try
				{
					// Interrupting the thread during this sleep ends the loop.
					sleep(50);
				} catch (InterruptedException e) {
					break;
				}
			} 
		}
	};
	/**
	 * Sequence byte for findTag. It increments on each call and wraps within the byte range.
	 */
	private byte mFindSeq;
	
	/**
	 * Returns true only when the trailing byte equals the XOR of the payload. While headCount is
	 * 0, bytes other than 0x1b are skipped, which lets the parser resync.
	 */
	boolean checkData(byte b)
	{
		if (headCount < HEAD_LENGTH)
		{
			switch (headCount)
			{
			case 0:
				if (b == LEADING_CODE)
					headCount++;
				break;
			case 1:
				pkg.cmd = b;
				headCount++;
				break;
			case 2:
				pkg.seq = b;
				headCount++;
				break;
			case 3:
				pkg.status = b;
				headCount++;
				break;
			case 4:
				pkg.opcode = b;
				headCount++;
				break;
			case 5:
				// Unsigned, so pkg.data's 256 bytes hold any length.
				pkg.length = b & 0xff;
				headCount++;
				bcc = 0;
				break;
			}
		}
		else if (dataCount < pkg.length)
		{
			pkg.data[dataCount] = b;
			dataCount++;
			bcc ^= b;
		}
		else if (dataCount == pkg.length)
		{
			dataCount = headCount = 0;
			if (bcc == b)
			{
				pkg.hasdata = true;
				return true;
			}
		}
		return false;
	}
	
	private Handler m_hWnd 		= null; 
	/**
	 * Sends command 0x75 with an 11-byte payload: 4 tag-id bytes, 0x12, the sequence, four zeros
	 * and 5. tagid needs at least 4 bytes. Always returns true without waiting for a reply.
	 */
	public boolean findTag(byte[] tagid)
	{
		Common.memcpy(tmpBuff, tagid, 0, 0, 4);
		tmpBuff[4] = 0x12;
		tmpBuff[5] = mFindSeq++;
		tmpBuff[6] = 0;
		tmpBuff[7] = 0;
		tmpBuff[8] = 0;
		tmpBuff[9] = 0;
		tmpBuff[10] = 5;
		sendCommand((byte)0x75, 0, 0, tmpBuff, 11);
		return true;
	}
	
	/**
	 * Polls every 50 ms. With timeout 3000 it makes up to 60 polls. Valid frames with another
	 * command are discarded. Bytes left in the chunk after a match stay unparsed.
	 */
	boolean readCommand(byte cmd, int timeout)
	{
		int tick = 0, size, i;
		while(true)
		{
			try {
				Thread.sleep(50);
				tick += 50;
			} catch (InterruptedException e) {
				return false;
			}
			
			size = serial.receive(m_hPort, recvBuff, recvBuff.length);
			if (size > 0){
				Log.i("CMC168A", "receive:"+ size +"::::"+ Common.arrByte2String(recvBuff, size));
			}
			for (i=0; i<size; i++) 
			{
				if (checkData(recvBuff[i]))
					if (pkg.hasdata)
						if (pkg.cmd == cmd)
						{
							return true;
						}
			}
			if (tick >= timeout) return false;
		}
	}
	
	/**
	 * Returns the reply payload decoded with the default charset, or null when no reply arrives in
	 * time.
	 */
	public String GetDevVersion()
	{
		String str = null;
		sendCommand(CMD_GET_VER, 0, 0, null, 0);
		if (readCommand(CMD_GET_VER, TIMEOUT))
			str = new String(pkg.data, 0, pkg.length);
		return str;
	}
}
