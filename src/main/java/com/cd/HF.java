/*
 * Talks to a card reader on a powered serial port at 115200 baud, using the same framing as the
 * other frame-based reader. Every request goes through sendCommand and is followed by readCommand.
 * readCommand feeds received bytes to checkData until a valid frame with the expected command
 * fills pkg or the timeout passes. ReadBlock and WriteBlock first fetch the card serial and reuse
 * its 4 bytes in their payload. Results are the reply's status byte, or 0x80 when no reply
 * arrives.
 */
package com.cd;

import android.util.Log;

import cmc.android.Common;
import cmc.android.SerialJNI;

public class HF 
{
	private int m_hPort;
	private boolean m_bInited = false;
	private SerialJNI serial = new SerialJNI();
	/**
	 * Parser position kept between checkData calls, so a frame may span receive chunks.
	 */
	private int headCount = 0, dataCount = 0;
	private final int TIMEOUT = 3000, HEAD_LENGTH = 6;
	
	private final byte LEADING_CODE = 0x1b;
	
	private final byte CMD_GET_VER 			= 0x04;
	private final byte CMD_READ_SN 			= 0x01;
	private final byte CMD_READ_BLOCK 	= 0x02;
	private final byte CMD_WRITE_BLOCK 	= 0x03;
	
	private final int ONEBLOCK_SIZE = 16;
	
	private byte bcc = 0;
	
	private int pwrPort;
	/**
	 * Last parsed frame. Each new frame overwrites it, so read its fields before the next request.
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
	private ReadThread m_hRead = null;
	/**
	 * Seven bytes laid out as a frame header for command 0x01: leading code, command, then zeros
	 * for sequence, opcode, state and length, and one trailing byte.
	 */
	public final byte CMD_HF_GET_SN[] = { 0x1b, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	public void openPort(int pwr_port, int comm_port) 
	{
		pwrPort = pwr_port;
		Pwr.PowerOn(pwr_port);
		m_hPort = serial.open(comm_port, 115200);
		Log.i("A:: ", "open port :" +m_hPort+ ","+comm_port);
		m_bInited = true;
	}
	
	public void closePort() 
	{
		if (m_bInited)
		{
			m_bInited = false;
			serial.close(m_hPort);
		}
		Pwr.PowerOff(pwrPort);
	}
	
	/**
	 * Example: ReadBlock's 12-byte payload becomes a 19-byte frame of 6 header bytes, 12 payload
	 * bytes and the checksum. size must be at most 121 to fit cmdBuff.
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
		Log.i("A:: ", "send :"+ Common.arrByte2String(cmdBuff, HEAD_LENGTH+size+1));
		serial.send(m_hPort, cmdBuff, HEAD_LENGTH+size+1);
		pkg.hasdata = false;
	}
	
	/**
	 * Parses frames while m_bInited is true and only pauses 100 ms after each valid one. An
	 * interrupt during the 50 ms sleep ends it.
	 */
	public class ReadThread extends Thread 
	{
		public void run() 
		{
			int i;
			int size = 0;
			Log.d("", "ReadThread--->run");
			while (m_bInited) 
			{
				size = serial.receive(m_hPort, recvBuff, recvBuff.length);
				if (size > 0){
					Log.i("CMC168A", "receive:"+ size +"::::"+ Common.arrByte2String(recvBuff, size));
				}
				
				for (i=0; i<size; i++) 
				{
					if (checkData(recvBuff[i]))
					{
						try{
							Thread.sleep(100);
						}catch(Exception e){
						}
					}
				}
				
				try
				{
					sleep(50);
				} catch (InterruptedException e) {
					break;
				}
			} 
		}
	}
	
	/**
	 * Returns true only for a frame whose trailing byte equals the XOR of its payload. Header
	 * bytes are not checksummed. The length byte is unsigned.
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
	
	/**
	 * Polls every 50 ms, so 3000 ms allows up to 60 polls. Valid frames for other commands are
	 * discarded.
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
	
	public String GetDevVersion()
	{
		String str = null;
		sendCommand(CMD_GET_VER, 0, 0, null, 0);
		if (readCommand(CMD_GET_VER, TIMEOUT))
			str = new String(pkg.data, 0, pkg.length);
		return str;
	}
	
	/**
	 * Copies the first 4 payload bytes into sn, which must hold 4. The byte status widens with its
	 * sign, so a status of 0x81 returns -127.
	 */
	public int GetSN(byte[] sn)
	{
		int ret = 0x80;
		sendCommand(CMD_READ_SN, 0, 0, null, 0);
		if (readCommand(CMD_READ_SN, TIMEOUT))
		{
			Common.memcpy(sn, pkg.data, 0, 0, 4);
			ret = pkg.status;
		}
		return ret;
	}
	
	/**
	 * Returns the serial step's status if that is not 0. Otherwise it sends 4 serial bytes, id,
	 * keyType and 6 pwd bytes, and returns the read's status after copying 16 bytes into data. It
	 * returns 0x80 on no reply. pwd needs 6 bytes and data needs 16.
	 */
	public int ReadBlock(int id, int keyType, byte[] pwd, byte[] data)
	{
		int ret = 0x80;
		sendCommand(CMD_READ_SN, 0, 0, null, 0);
		if (readCommand(CMD_READ_SN, TIMEOUT))
		{
			ret = pkg.status;
		}
		if (ret == 0x00)
		{
			// pkg.data still holds the serial reply here, because no frame has been parsed since.
			Common.memcpy(tmpBuff, pkg.data, 0, 0, 4);
			tmpBuff[4] = (byte)id;
			tmpBuff[5] = (byte)keyType;
			Common.memcpy(tmpBuff, pwd, 6, 0, 6);
			sendCommand(CMD_READ_BLOCK, 0, 0, tmpBuff, 12);
			ret = 0x80;
			if (readCommand(CMD_READ_BLOCK, TIMEOUT))
			{
				Common.memcpy(data, pkg.data, 0, 0, ONEBLOCK_SIZE);
				ret = pkg.status;
			}
		}
		return ret;
	}
	
	/**
	 * Same 12-byte prefix as ReadBlock plus the 16 block bytes, 28 in all. Returns the serial
	 * step's status if that is not 0, else the write's status, or 0x80 when the write gets no reply.
	 */
	public int WriteBlock(int id, int keyType, byte[] pwd, byte[] data)
	{
		int ret = 0x80;
		sendCommand(CMD_READ_SN, 0, 0, null, 0);
		if (readCommand(CMD_READ_SN, TIMEOUT))
		{
			ret = pkg.status;
		}
		if (ret == 0x00)
		{
			Common.memcpy(tmpBuff, pkg.data, 0, 0, 4);
			tmpBuff[4] = (byte)id;
			tmpBuff[5] = (byte)keyType;
			Common.memcpy(tmpBuff, pwd, 6, 0, 6);
			Common.memcpy(tmpBuff, data, 12, 0, ONEBLOCK_SIZE);
			sendCommand(CMD_WRITE_BLOCK, 0, 0, tmpBuff, 12+ONEBLOCK_SIZE);
			ret = 0x80;
			if (readCommand(CMD_WRITE_BLOCK, TIMEOUT))
			{
				ret = pkg.status;
			}
		}
		return ret;
	}
	
	
}
