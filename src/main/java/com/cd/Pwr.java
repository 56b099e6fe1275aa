package com.cd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Module power and the barcode scanner's trigger, driven as GPIO lines through the root shell's
 * gpiocfg command, the way IO reads the trigger key.
 */
public class Pwr 
{
	/** GPIO line of the barcode scanner's trigger: low while scanning, high at rest. */
	public static final int BARCODE_TRIGGER_PIN = 3113;
	
	public static void PowerOn(int pwr_port)
	{
		setGpio(pwr_port, 1);
	}
	
	public static void PowerOff(int pwr_port)
	{
		setGpio(pwr_port, 0);
	}
	
	/**
	 * Drives the trigger low. Returns false when the root shell cannot be run.
	 */
	public static boolean EnableBarcode()
	{
		return setGpio(BARCODE_TRIGGER_PIN, 0);
	}
	
	public static void HighBarcode()
	{
		setGpio(BARCODE_TRIGGER_PIN, 1);
	}
	
	/**
	 * Runs "gpiocfg pin level" in a root shell and waits for the shell to end.
	 */
	static boolean setGpio(int pin, int level)
	{
		try {
			// The shell runs in /system/bin and inherits this process's environment, since envp is
			// null.
			Process proc = Runtime.getRuntime().exec("/system/bin/su", null, new File("/system/bin"));
			PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())), true);
			out.println("gpiocfg " + pin + " " + level);
			// Sending exit and then closing stdin lets the shell end, so waitFor returns; its exit
			// status is not checked, so true means only that the shell ran.
			out.println("exit");
			out.close();
			proc.waitFor();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
