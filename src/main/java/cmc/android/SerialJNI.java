/*
 * Declares native serial-port open, close, send and receive calls, and loads the Serial library
 * when the class is first initialised.
 */
package cmc.android;

public class SerialJNI 
{
	static
	{
		System.loadLibrary("Serial");
	}
	
	public native int open(int ch, int baud);
	public native int close(int ch);
	public native int send(int ch, byte[] sbuff, int size);
	public native int receive(int ch, byte[] sbuff, int size);

}
