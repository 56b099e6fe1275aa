/*
 * Runs gpiocfg directly, with one argument to read a pin and two to set it, and waits for each run
 * to end.
 */
package com.cd;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Reads and sets pin levels with the gpiocfg stand-in in /system/bin. */
class Gpio
{
	static int level(int pin) throws Exception
	{
		Process p = new ProcessBuilder("/system/bin/gpiocfg", "" + pin).start();
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		p.waitFor();
		// Takes the text after the last space, minus the line's final character.
		return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1, line.length() - 1));
	}

	static void set(int pin, int level) throws Exception
	{
		new ProcessBuilder("/system/bin/gpiocfg", "" + pin, "" + level).start().waitFor();
	}
}
