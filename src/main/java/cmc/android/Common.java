/*
 * Low-level byte work for the drivers: copying and filling ranges, the XOR check byte of a frame,
 * hex text for logs, pattern search in a buffer, and packing 16- and 32-bit values into or out of
 * byte arrays. Every method works on the caller's arrays or returns a new value, and none keeps
 * state.
 */
package cmc.android;

/**
 * Byte helpers shared by the drivers. On the UHF reader's wire 16- and 32-bit fields are
 * little-endian; shortToBytes and bytesToInt follow it, intToBytes and bytesToShort take the
 * high byte first, and shortH2L, intH2L and htons swap between the two.
 */
public class Common 
{
	public static void memcpy(byte[] dst, byte[] src, int dstOffset, int srcOffset, int length)
	{
		// The argument order is dst then src, and the destination offset comes before the source
		// one, the reverse of System.arraycopy.
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}
	
	public static void memset(byte[] dst, int offset, byte value, int length)
	{
		for (int i = 0; i < length; i++)
			dst[offset + i] = value;
	}
	
	/**
	 * XOR of length bytes from offset; 0 when length is 0, so data may then be null.
	 */
	public static byte bcc(byte[] data, int offset, int length)
	{
		byte x = 0;
		for (int i = 0; i < length; i++)
			x ^= data[offset + i];
		return x;
	}
	
	public static String arrByte2String(byte[] bytes, int length)
	{
		return arrByte2String(bytes, 0, length);
	}
	
	/**
	 * Two-digit upper-case hex separated by single spaces, for example "1B 04 00".
	 */
	public static String arrByte2String(byte[] bytes, int offset, int length)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
		{
			if (i > 0) sb.append(' ');
			// Masking with 0xFF keeps negative bytes to two digits: (byte)0xDE prints DE, not
			// FFFFFFDE. A length of 0 gives the empty string.
			sb.append(String.format("%02X", bytes[offset + i] & 0xFF));
		}
		return sb.toString();
	}
	
	/**
	 * Whether the pattern stands anywhere in src from srcOffset over srcLength bytes.
	 */
	public static boolean arrByteIndexof(byte[] src, int srcOffset, int srcLength,
			byte[] pattern, int patOffset, int patLength)
	{
		// The last start tried is srcOffset + srcLength - patLength; a pattern of length 0 matches
		// at the first start, so it returns true.
		for (int i = srcOffset; i + patLength <= srcOffset + srcLength; i++)
		{
			int j = 0;
			while (j < patLength && src[i + j] == pattern[patOffset + j])
				j++;
			if (j == patLength)
				return true;
		}
		return false;
	}
	
	/** Low byte first. */
	public static void shortToBytes(short value, byte[] dst, int offset)
	{
		dst[offset] = (byte)value;
		// The value 0x1234 gives 34 12.
		dst[offset + 1] = (byte)(value >> 8);
	}
	
	/** High byte first. */
	public static void intToBytes(int value, byte[] dst, int offset)
	{
		dst[offset] = (byte)(value >> 24);
		dst[offset + 1] = (byte)(value >> 16);
		dst[offset + 2] = (byte)(value >> 8);
		dst[offset + 3] = (byte)value;
	}
	
	/** Swaps the two bytes at offset in place. */
	public static void shortH2L(byte[] arr, int offset)
	{
		byte b = arr[offset];
		arr[offset] = arr[offset + 1];
		arr[offset + 1] = b;
	}
	
	/** Reverses the four bytes at offset in place. */
	public static void intH2L(byte[] arr, int offset)
	{
		byte b = arr[offset];
		arr[offset] = arr[offset + 3];
		arr[offset + 3] = b;
		b = arr[offset + 1];
		arr[offset + 1] = arr[offset + 2];
		arr[offset + 2] = b;
	}
	
	/** High byte first: bytes 12 34 give 0x1234. */
	public static short bytesToShort(byte[] arr, int offset)
	{
		// The result is signed: bytes FF FF give -1.
		return (short)(((arr[offset] & 0xFF) << 8) | (arr[offset + 1] & 0xFF));
	}
	
	/** Low byte first: bytes 04 03 02 01 give 0x01020304. */
	public static int bytesToInt(byte[] arr, int offset)
	{
		// No final cast is needed, because the fourth byte shifted by 24 sets the sign itself.
		return (arr[offset] & 0xFF) | ((arr[offset + 1] & 0xFF) << 8)
			| ((arr[offset + 2] & 0xFF) << 16) | ((arr[offset + 3] & 0xFF) << 24);
	}
	
	/** Swaps the two bytes of a short: 0x8A02 gives 0x028A. */
	public static short htons(short value)
	{
		// value >> 8 sign-extends a negative short, so the mask keeps only the high byte: 0x8A02
		// >> 8 is 0xFFFFFF8A before masking.
		return (short)(((value & 0xFF) << 8) | ((value >> 8) & 0xFF));
	}
}
