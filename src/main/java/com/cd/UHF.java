/*
 * Drives a UHF RFID reader over a serial port. The port is opened at 115200 baud after the power
 * line is switched on, and reader registers are read and written with 8-byte requests. In the
 * blocking tag read and write path, ReadTag and WriteTag program registers and then read 8-byte
 * packet headers into pkg, handing each to processCmdPackets until it sets m_bPackageCompleted. In
 * inventory mode, InvTagThread parses the byte stream with a header state machine and queues one
 * string per tag, which callers drain with getsize and getItem. The caller's methods and the
 * thread share tmpBuff, recvBuff and cmdBuff, and m_bInvRunning tells the thread when to stop.
 */
package com.cd;

import android.os.Handler;
import android.util.Log;

import cmc.android.Common;
import cmc.android.SerialJNI;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
*******************基础业务层***********************
*/
public class UHF {
	
	private final boolean ENABLED_LOG = false;
	
	private boolean m_bInited = false;
	private SerialJNI serial = new SerialJNI();
	private int m_hPort;
	/**
	 * Timeout in milliseconds that is passed to recvData.
	 */
	private final int TIMEOUT = 3000;
	/**
	 * Scratch buffer for raw serial reads, used both by the inventory thread and by the drain
	 * loops.
	 */
	private byte[] tmpBuff = new byte[64];
	private byte[] cmdBuff = new byte[128];
	private byte[] recvBuff = new byte[128];
	private byte[] dataBuff = new byte[128];
	                                       
	/**
	 * Inventory payloads that contain either of these byte patterns are never posted to the
	 * handler.
	 */
	public static final byte[] INV_ERR_EPC1 = {0x01, 0x02, 0x05, 0x00};
	public static final byte[] INV_ERR_EPC2 = {0x01, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00};
	
	/**
	 * Set by processCmdPackets. ReadTag and WriteTag keep reading packets until it turns true or a
	 * read comes back short.
	 */
	private boolean m_bPackageCompleted;
	private boolean m_bAccessSuccess;
	/**
	 * Volatile because StopInvTag writes it on the caller's thread while InvTagThread polls it.
	 */
	private volatile boolean m_bInvRunning;
	private boolean m_bAddRSSI; 

	private int m_iPort;
	private int pwrPort;
	
	Handler m_hWnd = null;
	/**
	 * Filled by InvTagThread and drained by getItem, so it is a concurrent queue.
	 */
	Queue<String> queue = new ConcurrentLinkedQueue<String>();
	private InvTagThread m_hInvTagThread = null;
	
	/**
	 * Packet header: version, flags, 16-bit type and 16-bit length in 4-byte words. bytesValue
	 * runs Common.shortH2L on the type and length offsets before reading them.
	 */
	private class Package
	{
		public byte pkt_ver;
		public byte flags;
		public short pkt_type;
		public short pkt_len;
		public short res0;		
		
		public void bytesValue(byte []arr, int offset)
		{
			pkt_ver  = arr[0+offset];
			flags    = arr[1+offset];
			Common.shortH2L(arr, 2+offset);
			Common.shortH2L(arr, 4+offset);
			pkt_type = Common.bytesToShort(arr, 2+offset);
			pkt_len  = Common.bytesToShort(arr, 4+offset);
		}
	}

	private Package pkg = new Package();
	DecimalFormat df = new DecimalFormat("0.00");
	
	int invCount = 0;
	
	/**
	 * Switches the power line on before opening the port. The returned handle is not checked, and
	 * m_bInited is set regardless.
	 */
	public void openPort(int pwr_port, int comm_port)
	{
		pwrPort = pwr_port;
		m_iPort = comm_port;
		Pwr.PowerOn(pwrPort);
		m_hPort = serial.open(m_iPort, 115200);
		m_bInited = true;
	}
	
	public void setAddRSSI(boolean b) {
		m_bAddRSSI = b;
	}
	
	public void resetPort()
	{
		if(m_bInited)
		{
			m_bInited = false;
			serial.close(m_hPort);
		}
		m_hPort = serial.open(m_iPort, 115200);
		// After reopening, register 0x0705 is written with 0x012C.
		writeMACRegister(0x0705, 0x012C);		
		m_bInited = true;
	}
	
	public void closePort()
	{
		// Stops inventory and joins the thread first, so its serial reads finish before the handle
		// is closed.
		if(m_bInvRunning)
		{
			StopInvTag();
			try {
				m_hInvTagThread.join();
			}catch (InterruptedException e) {}
		}
		
		if(m_bInited)
		{
			m_bInited = false;
			serial.close(m_hPort);
		}
		
		Pwr.PowerOff(pwrPort);
	}
	
	public int recvData(byte[] dest, int count, int timeout)
	{
		int tick = 0;
		int size = 0;
		int total_size = 0;
		// Polls every 100 ms until count bytes arrive or timeout ms pass; returns the bytes read,
		// which may be fewer than count. A count outside 0 to dest.length returns 0.
		if (count < 0 || count > dest.length)
		{
			return 0;
		}
		try{
		do
		{
			Thread.sleep(100);
			tick += 100;
			// Asks only for the bytes still missing, capped at tmpBuff's 64. With count 12 and 5
			// bytes already received, it requests 7.
			size = serial.receive(m_hPort, tmpBuff, Math.min(count-total_size, tmpBuff.length));
			if (size > 0)
			{
				Common.memcpy(dest, tmpBuff, total_size, 0, size);
				total_size += size;
			}
		}while (total_size != count && tick < timeout);
		}catch(InterruptedException e){}		
		return total_size;
	}
	
	/**
	 * send request
	 */
	public int sendRequest(int flag, int addr, int value)
	{
		// Request layout: bytes 0-1 hold the flag (0 to read, 1 to write), bytes 2-3 the register
		// address, and bytes 4-7 the value after intH2L.
		Common.shortToBytes((short)flag, cmdBuff, 0);
		Common.shortToBytes((short)addr, cmdBuff, 2);
		Common.intToBytes(value, cmdBuff, 4);
		Common.intH2L(cmdBuff, 4);
		
		return serial.send(m_hPort, cmdBuff, 8);
	}
	
	public int readMACRegister(int  registerAddress)
	{
		int result = 0;
		sendRequest(0, registerAddress, 0);
		
		// The reply carries the value at offset 4. A short reply yields 0, which cannot be told
		// apart from a register holding 0.
		if(recvData(recvBuff, 8, TIMEOUT) == 8)
		{
			result = Common.bytesToInt(recvBuff, 4);
		}
		
		return result;
	}
	
	public boolean writeMACRegister(int registerAddress, int value)
	{
		// True only means send returned a positive count. No acknowledgement is read.
		if(sendRequest(1, registerAddress, value) > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
		
	}
	
	public String GetDevVersion()
	{
		String str = null;
		int value = readMACRegister(0);
		if(value != 0)
		{			
			str = String.format("%d.%d.%d.%d", 
				(value>>24)&0xFF, (value>>16)&0xFF, (value>>8)&0xFF, value&0xFF);
		}
		
		return str;		
	}
	
	
	/**
	 * Reads the body of the packet whose header is in pkg. It returns true only for a read reply
	 * with data or for a write reply; callers rely on m_bPackageCompleted and m_bAccessSuccess
	 * instead.
	 */
	boolean processCmdPackets()
	{
		int dwRead;
		int data_len;
		
		switch (pkg.pkt_type)
		{
		case 0x0000:
			// Type 0 bodies are consumed without ending the wait.
			data_len = 8;
			dwRead = recvData(recvBuff, data_len, TIMEOUT);
			break;
		case 0x0001:
			// Type 1 ends the caller's wait loop once its 8-byte body has arrived.
			data_len = 8;
			if( data_len == recvData(recvBuff, data_len, TIMEOUT)) {
				m_bPackageCompleted = true;
			}
			break;
		case 0x0005: //标签盘存请求
			data_len = 12;
			dwRead = recvData(recvBuff, data_len, TIMEOUT);
			if( data_len == dwRead)
			{
				// Payload size after the 12 fixed bytes. A pkt_len of 8 gives (8-3)*4 = 20.
				data_len = (pkg.pkt_len - 3) * 4;
				
				//处理异常盘存的情况
				if( data_len <= 2 || data_len > 20 )
				{
					Log.i("UHF", "INV Size ERR:" + data_len);
					do{
						dwRead = serial.receive(m_hPort, tmpBuff, 64);
					}while(dwRead > 0);					
					m_bPackageCompleted = true; //返回上一级
					break;
				}
				
				if( data_len == recvData(recvBuff, data_len, TIMEOUT) //长度正常
					&& data_len > 8 //最小包长度
					&& UHF_DEF.RFID_18K6C_INV_CRC_IS_VALID(pkg.flags) ) //并且CRC校验正确
				{
					invCount++;
					
					if (m_hWnd != null)
					{
						if (!Common.arrByteIndexof(recvBuff, 0, data_len,
								INV_ERR_EPC1, 0, INV_ERR_EPC1.length)) 
						{
							if (!Common.arrByteIndexof(recvBuff, 0, data_len,
									INV_ERR_EPC2, 0, INV_ERR_EPC2.length)) {

								// Posts a copy of dataBuff with arg1 two bytes shorter than what was
								// read, so 20 bytes read are reported as 18.
								Common.memcpy(dataBuff, recvBuff, 0, 0, data_len);
								
								//去掉最后两个字节
								data_len = data_len - 2;
								
								//发送数据
								m_hWnd.obtainMessage(1, data_len, 0, dataBuff.clone()).sendToTarget();
							}
						}
					}
				}
			}
			break;			
		case 0x0006: //标签访问请求
			int pkt_len;
		    // Nonzero flags mean a 16-byte fixed part; otherwise it is 12 bytes.
		    if (pkg.flags != 0)
            {
                pkt_len = 16;
            }
            else
            {
                pkt_len = 12;
            }		        
		    dwRead = recvData(recvBuff, pkt_len, TIMEOUT);
		    int errcode = 0;
		    // These error branches break without setting m_bPackageCompleted, so the caller keeps
		    // reading headers until a type 1 packet arrives or a read times out.
		    if (UHF_DEF.RFID_18K6C_TAG_ACCESS_MAC_ERROR(pkg.flags)) //有错误
		    {
                if (UHF_DEF.RFID_18K6C_TAG_ACCESS_BACKSCATTER_ERROR(pkg.flags)) //有错误码
				{
					    //有错误码，错误信息放在第六个字节
					    errcode = recvBuff[5];
						break;
				}
				if (UHF_DEF.RFID_18K6C_INVENTORY_CRC_IS_INVALID(pkg.flags))
				{
					    //没找到标签
					    errcode = -9975;
					    break;
                }
                // 有错误码，错误信息放在后四个字节
                errcode = Common.bytesToInt(recvBuff, 12);
				break;
			}
			// Byte 4 separates a read reply (0xC2) from a write reply (0xC3).
			if ((byte)0xC2 == recvBuff[4] ) //读取返回数据
			{
				// With pkt_len 5 and no padding, the size is 5*4-16+4-0 = 8 bytes of tag data.
				data_len = pkg.pkt_len * 4 - 16 + 4 - UHF_DEF.RFID_18K6C_TAG_ACCESS_PADDING_BYTES(pkg.flags);
				if( data_len < 0 || data_len > recvBuff.length || data_len > dataBuff.length )
				{
					m_bPackageCompleted = true;
					break;
				}
				// A zero-length read reply breaks without ending the wait.
				if( data_len != 0 )
				{
					dwRead = recvData(recvBuff, data_len, TIMEOUT);
					if( data_len == dwRead )
					{
						Common.memcpy(dataBuff, recvBuff, 0, 0, dwRead);
						m_bAccessSuccess = true;
					}
					m_bPackageCompleted = true;
					return true;
				}
				break;
			}
			else if ((byte)0xC3 == recvBuff[4])//写入返回数据
			{
				m_bAccessSuccess = true;
				m_bPackageCompleted = true;
				return true;
			}
			break;
		default:
		    break;
		}	
		
		return false;
	}
	
	public int getsize() {
		int size = queue.size();
		
		// Once more than 1000 strings pile up, all of them are dropped and 0 is reported.
		if(size>1000) {
			queue.clear();
			return 0;
		}
		
		return size;
	}
	
	/**
	 * Returns null when the queue is empty.
	 */
	public String getItem() {
		String tmp = null;
		
		try {
			tmp = queue.poll();
		}catch(Exception e) {
			queue.clear();
		}
		return tmp;
	}
	
	/**
	 * Reads raw serial bytes and feeds them one at a time to checkData. Each complete tag record
	 * is queued as a string when m_hWnd is set.
	 */
	public class InvTagThread extends Thread
	{
	
		/**
		 * headCount 0-7 tracks the header byte being expected, and 8 and above means payload.
		 * dataCount counts payload bytes stored in the outer recvBuff.
		 */
		int headCount = 0;
		int dataCount = 0;
		
		class Package {
			byte  version = 0;
			byte  flag = 0;
			int   type = 0;
			int   length = 0;
			long   reserve = 0;
		}
		
		Package pkg = new Package();

		private void resetPackage() {
			pkg.version = 0;
			pkg.flag = 0;
			pkg.type = 0;
			pkg.length = 0;
			pkg.reserve = 0;
		}
		
		/**
		 * Header state machine. It expects version 0x01, flags 0x02 or 0x82, type 5 low byte then
		 * 0 high byte, a two-byte length in words and two reserve bytes. A mismatch restarts at
		 * state 0 without rechecking that byte as a version.
		 */
		void checkData(byte buf) {
			switch (headCount)
			{
			case 0: // ver
				if (buf == 0x01)
				{
					pkg.version = buf;
					headCount++;
				}
				break;
			case 1: // flag
				if (buf == 2 || buf == (byte) 0x82) // CRC校验
				{
					pkg.flag = buf;
					headCount++;
				} else {
					headCount = 0;
				}
				break;
			case 2: //type Low
				if (buf == 5) {
					pkg.type = buf;
					headCount++;
				}
				else {
					headCount = 0;
				}
				break;
			case 3: //type High
				if ( buf != 0)
				{
					headCount = 0;
				}
				else {
					pkg.type = (pkg.type + (buf << 8));
					headCount++;
				}
				break;
			case 4:
				pkg.length = buf;
				headCount++;
				break;
			case 5:
				pkg.length = (pkg.length + (buf << 8));
				if (pkg.length < 0) {
					headCount = 0;
					System.out.println("length < 0");
					break;
				}
				// Rejects lengths whose payload would not fit recvBuff, meaning more than 32
				// words.
				if (pkg.length * 4 > recvBuff.length) {
					resetPackage();
					headCount = 0;
					break;
				}
				headCount++;
				break;
			case 6:
				pkg.reserve = buf;
				headCount++;
				break;
			case 7:
				pkg.reserve = (pkg.reserve + (buf << 8));
				headCount++;
				break;
			default: //数据位
				if (dataCount < pkg.length * 4)
				{
					recvBuff[dataCount++] = buf;
				}

				if (dataCount >= pkg.length * 4)
				{
					// Subtracts the 12 fixed bytes plus 4 more. A length of 8 gives (8-3)*4-4 =
					// 16, inside the accepted 5 to 69.
					int data_len = (pkg.length - 3) * 4;
					data_len = data_len - 4;
					if(data_len<5 || data_len>69){

						resetPackage();
						headCount = 0;
						dataCount = 0;
						break;		
					}
					
					if (data_len>12) {
						Log.i("UHF","INV2:" + data_len +"::::"+ Common.arrByte2String(recvBuff,data_len));
					}
					// 	EPC Tag
					if (m_hWnd != null)
					{
						// The tag string covers data_len+2 bytes starting at offset 12.
						String str = Common.arrByte2String(recvBuff, 12, data_len + 2);
						
						if (m_bAddRSSI) { //add RSSI
							// RSSI comes from bytes 8-9 after htons and is divided by 10 with two
							// decimals, so a raw 655 becomes "65.50".
							str = str + "," + df.format(Common.htons(Common.bytesToShort(recvBuff, 8)) / 10.0F);
						}
						queue.offer(str);//收集数据
					}

					resetPackage();
					headCount = 0;
					dataCount = 0;
				}
				break;
			}
		}
		
		public void run3() {
			final SimpleDateFormat sdf = new SimpleDateFormat("ss");
			
			while (m_bInvRunning)
			{
				// Queues a fixed string ending in the current seconds every 50 ms while inventory
				// runs.
				queue.offer("00 00 00 05 00 01 " + sdf.format(new Date()));
				try {
					sleep(50);
				}catch (InterruptedException e) {}
			}
		}

		@Override
		public void run() 
		{
			// Starts above 3 so the first pass sends the inventory command.
			int iCmd = 100;
			int dwRead;
			
			//首先消空接收错误				
			try {
				// Waits briefly, then drains stale bytes before parsing starts.
				sleep(80);
			}catch (InterruptedException e) {}
	        do
			{
				dwRead = serial.receive(m_hPort, tmpBuff, 64);
			}while(dwRead > 0);
	        
			while (m_bInvRunning)
			{
				// iCmd rises once per pass, so the command is resent after four passes, each
				// ending in a 100 ms sleep.
				if (iCmd > 3) //超过3次循环后重新发送盘存指令
				{
					writeMACRegister(0x0700, 0x01);
					writeMACRegister(0xF000, 0x0F);
					iCmd = 0;
				}
				//处理盘存命令				
				while (m_bInvRunning)
				{
	                // Reads until receive returns nothing, then sleeps.
	                dwRead = serial.receive(m_hPort, tmpBuff, 64);
	                if( dwRead <= 0 ) {
	                	break;
	                }
	                
	                for (int i = 0; i < dwRead; i++)
					{
						checkData(tmpBuff[i]);
					}
				}
		        try {
					sleep(100);
				}catch (InterruptedException e) {}

				iCmd++;
			}	    
		}
	}
	
	public int BeginInvTag(Handler h)
	{
		// The flag is set before start so the thread's loop does not exit immediately.
		m_bInvRunning = true;
		m_hWnd = h;

		m_hInvTagThread = new InvTagThread();
		m_hInvTagThread.start();
		
		return 0;
	}
	
	public int StopInvTag2()
	{
		int dwRead;
		// Sends the 8-byte stop request beginning 0x40 0x01, waits 500 ms and drains late bytes.
		// It does not join the thread.
		m_bInvRunning = false;
		
		Common.memset(cmdBuff, 0, (byte)0, 8); //清空发送缓存
		cmdBuff[0] = 0x40;
		cmdBuff[1] = 0x01;
		serial.send(m_hPort, cmdBuff, 8);
		
		try{
			Thread.sleep(500);
		    }catch(InterruptedException e) {}					    
		
		do
		{
			dwRead = serial.receive(m_hPort, tmpBuff, 64);
		}while(dwRead > 0);
		
		m_hWnd = null;
		return 0;
	}	
	
	public int StopInvTag()
	{
		// Same stop request as StopInvTag2, but without waiting, draining or clearing the handler.
		m_bInvRunning = false;
		Common.memset(cmdBuff, 0, (byte)0, 8);
		cmdBuff[0] = 0x40;
		cmdBuff[1] = 0x01;
		serial.send(m_hPort, cmdBuff, 8);
		return 0;
	}
	
	int htonl(int in)
	{
    	// Reverses byte order, so 0x11223344 becomes 0x44332211.
    	return ((in & 0xFF) << 24) | ((in & 0xFF00) << 8)		
		  | ((in & 0xFF0000) >> 8) | ((in & ~0xFFFFFF) >>> 24);
	}
	
	public void ClearError() {
		byte[] CMD_CLEAR = {0x00, 0x00, 0x05, 0x00, 
				0x00, 0x00, 0x00, 0x00 };
		// Sends an 8-byte request and reads at most 8 bytes of reply once.
		serial.send(m_hPort, CMD_CLEAR, CMD_CLEAR.length);
		serial.receive(m_hPort, tmpBuff, CMD_CLEAR.length);
	}
	
	public int SetPower(int pwr) {
		final byte[]  CMD_R500_STEP1 = {		   //Set start command
				0x01, 0x00, 0x01, 0x07, 
		  		0x00, 0x00, 0x00, 0x00};
		              	                                         						
		final byte[]  CMD_R500_STEP2 = {
				0x01, 0x00, 0x02, 0x07, 
				0x01, 0x00, 0x00, 0x00};
		
		// Power outside 1 to 30 falls back to 28, then is scaled by 10, so 20 writes 200 to
		// register 0x0706.
		if (pwr < 1 || pwr > 30)
			pwr = 28;
		pwr *= 10;
		
		serial.send(m_hPort, CMD_R500_STEP1, CMD_R500_STEP1.length);
		serial.send(m_hPort, CMD_R500_STEP2, CMD_R500_STEP2.length);
		
		writeMACRegister(0x0706, pwr);			
		
		return 0;
	}
	
	public int ReadTag(int bank, int offset, int count, int pwd, byte[] data) {
	
		int dwRead;
		int ret = 0;
		
		// Drains leftovers, programs bank, offset, count and password, then issues command 0x10.
		do
		{
			dwRead = serial.receive(m_hPort, tmpBuff, 64); 
		}while(dwRead > 0);
		
		writeMACRegister(0x0A02, bank);
	    writeMACRegister(0x0A03, offset);
	    writeMACRegister(0x0A04, count);
	    writeMACRegister(0x0A06, pwd);
	    writeMACRegister(0xF000, 0x10);  // TAG_READ
	    
	    m_bAccessSuccess = false;
	    
	    ret = 0;
	    
	    int pktSize = 8;
	    
	    m_bPackageCompleted = false;
	    
        while (!m_bPackageCompleted)
        {
        	dwRead = recvData(recvBuff, pktSize, TIMEOUT);
        	
            if (pktSize == dwRead) {
            	pkg.bytesValue(recvBuff, 0);
            	processCmdPackets();
            }
            else{
            	// A short header read gives up with 128.
            	ret = 128;
            	break;
            }            	
        }	  
	    
        if (m_bAccessSuccess) {
        	// count is in 16-bit words, so data must hold count*2 bytes. The return is 0 on
        	// success and 128 otherwise.
        	Common.memcpy(data, dataBuff, 0, 0, count*2);
        	ret = 0; //success
        }
        else
        	ret = 128; //failed

		return ret;
	}
	
	public int WriteTag(int bank, int offset, int count, int pwd, byte[] data) {

		int dwRead;
		int ret = 0;
		
		do
		{
			dwRead = serial.receive(m_hPort, tmpBuff, 64);			
		}while(dwRead > 0);
		
		writeMACRegister(0x0911, 0);
	    writeMACRegister(0x0A03, 0);
	    writeMACRegister(0x0A02, bank);
	    writeMACRegister(0x0A04, count);
	    writeMACRegister(0x0A08, 0);
	    
	    // 每个寄存器：高16位为字地址，低16位为数据
	    for (int i = 0; i < count; i++)
	    {
	        short x = Common.bytesToShort(data,i*2);
	        // For offset 2, i 1 and word 0xABCD, the register value is 0x0003ABCD.
	        int regValue = x & 0xffff;
	        regValue |= ((offset + i) << 16);
	        
	        writeMACRegister((0x0A09+i), regValue);
	    }
	    
	    writeMACRegister(0x0A06, pwd);
	    writeMACRegister(0xF000, 0x11); // TAG_WRITE
	    
	    int pktSize = 8;
	    
	    m_bPackageCompleted = false;
	    m_bAccessSuccess = false;
	    
        while (!m_bPackageCompleted)
        {     
        	dwRead = recvData(recvBuff, pktSize, TIMEOUT);
        	
        	if(pktSize == dwRead) {
            	pkg.bytesValue(recvBuff, 0);
        		processCmdPackets();
            }
            else
            {
            	ret = 128;
            	break;
            }
        }
        
        if (m_bAccessSuccess) {
        	// After a successful write, trailing bytes are drained so the next command starts
        	// clean.
        	do{
        		dwRead = serial.receive(m_hPort, tmpBuff, 64);
        	}while(dwRead > 0);
        	ret = 0; //success
        } else {
        	ret = 128; //failed
        }
        
		return ret;
	}
}
