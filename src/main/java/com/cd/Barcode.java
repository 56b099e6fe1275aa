/*
 * Reads a barcode over a powered serial port at 9600 baud. GetBarcode enables the scanner through
 * Pwr, then readCommand polls the port and joins up to two reads into recvBuff, which is returned
 * as a trimmed string.
 */
package com.cd;

import cmc.android.Common;
import cmc.android.SerialJNI;

public class Barcode 
{
	private int m_hPort;
	private boolean m_bInited = false;
	private SerialJNI serial = new SerialJNI();
	
	private final int POWER_ON = 1; 
	private final int POWER_OFF= 2;
	private final int ENABLE= 3;
	
	private int pwrPort;
	private final int TIMEOUT = 3000;
	
	private byte[] tmpBuff = new byte[2*1024];
	private byte[] recvBuff = new byte[4*1024];
	
	private int recvSize;
	private boolean bHasData;
		
	public void openPort(int pwr_port, int comm_port) 
	{
		pwrPort = pwr_port;
		Pwr.PowerOn(pwr_port);
		m_hPort = serial.open(comm_port, 9600);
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
	 * Polls every 100 ms and discards a chunk whose first byte has its high bit set. After a first
	 * chunk, it waits 200 ms and appends a second read at recvSize. The caller must clear bHasData
	 * first.
	 */
	boolean readCommand(int timeout)
	{
		int tick = 0, size;
		do
		{
			try {
				Thread.sleep(100);
				tick += 100;
			} catch (InterruptedException e) {
				return false;
			} 
			recvSize = serial.receive(m_hPort, recvBuff, recvBuff.length);
			if (recvSize > 0 && recvBuff[0] < 0){
				continue;
			}
			if (recvSize > 0) 
			{
				try {
					Thread.sleep(200);
					tick += 200;
				} catch (Exception e) {
				}
				size = serial.receive(m_hPort, tmpBuff, tmpBuff.length);
				if (size > 0){
					Common.memcpy(recvBuff, tmpBuff, recvSize, 0, size);
				}
				else
				{
					size = 0;
				}
				recvSize += size; 
				bHasData = true;
			}
			if (bHasData)
				return true;
		} while (tick < timeout);
		return false;
	}
	
	/**
	 * Returns null if Pwr.EnableBarcode fails or nothing arrives within 3000 ms. In the second
	 * case Pwr.HighBarcode is called.
	 */
	public String GetBarcode()
	{
		String str= null; 
		if (!Pwr.EnableBarcode())
		{
			return null;
		}
		bHasData = false;
		if (readCommand(TIMEOUT))
			str = new String(recvBuff, 0, recvSize).trim();
		else
			Pwr.HighBarcode();
		return str;
	}	
}
