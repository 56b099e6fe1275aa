/*
 * Watches a hardware trigger from a background thread that runs su every 100 ms, sends it "gpiocfg
 * 3114", and reads its output. A line ending in "0." posts IO_KEYDOWN and one ending in "1." posts
 * IO_KEYUP, but only on a change of state. StopGetTrigger interrupts the thread, which ends at its
 * next sleep.
 */
package com.cd;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class IO {

	/**
	 * These share the values 9001 and 9002 with Active24G's messages, so one handler serving both
	 * must tell them apart another way.
	 */
	public static final int IO_KEYDOWN=9001;
	public static final int IO_KEYUP=9002;
	
	GetKeyStatusThread getKeyStatusThread=null;
	boolean isCanGetKey=false;
	Handler handler=null;
	/**
	 * The handler is set before the thread starts. Each call starts another thread.
	 */
	public void BeginGetTrigger(Handler h){
		handler=h;
		getKeyStatusThread=new GetKeyStatusThread();
		getKeyStatusThread.start();
	}
	public void StopGetTrigger(){
		if(getKeyStatusThread!=null){
			getKeyStatusThread.interrupt();
			getKeyStatusThread=null;
		}
	}
	class GetKeyStatusThread extends Thread 
	{
		Process proc = null;
		BufferedReader in;
		PrintWriter out;

		@Override
	    public void run() 
	    {
			isCanGetKey=true;
			// Edge state kept across polls. For example, lines ending "0.", "0." and "1." post one
			// down and then one up.
			boolean isBusy=false;
			while(true){
				if(isCanGetKey){
					try {
						// Starts a new su process on each poll.
						proc = Runtime.getRuntime().exec("/system/bin/su", null, new File("/system/bin"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(proc!=null){
						in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
						out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())), true);
						out.println("gpiocfg 3114");
						out.println("exit");
						try {
							String line;
					      	while ((line = in.readLine()) != null) {
					      		if(line.endsWith("0.")){
					      			if(!isBusy){
					      				isBusy=true;
					      				Message message = new Message();
					      				message.what = IO_KEYDOWN;
					      				handler.sendMessage(message);
					      			}
					        	}else if(line.endsWith("1.")){
					        		if(isBusy){
					        			isBusy=false;
					        			Message message = new Message();
					      				message.what = IO_KEYUP;
					      				handler.sendMessage(message);
					        		}
					        	}
					        }
					     	in.close();
					      	out.close();
					    } catch (Exception e) {
					    	e.printStackTrace();
					    }
						// Ends the process once its output is fully read or reading fails.
						proc.destroy();
					}
				}
				try {
					// The interrupt from StopGetTrigger lands here, or is already pending when
					// sleep starts, and breaks the loop.
					sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
	    }
	}
}
