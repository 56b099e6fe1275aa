/*
 * Each method masks one field out of a packet's flags byte; bit 0 serves both the inventory CRC
 * tests and the tag-access MAC error.
 */
package com.cd;

/**
 * Tests on the flags byte of the UHF reader chip's (R2000) packets.
 */
public class UHF_DEF 
{
	public static boolean RFID_18K6C_INV_CRC_IS_VALID(int flags)
	{
		return (flags & 0x01) == 0;
	}
	
	public static boolean RFID_18K6C_INVENTORY_CRC_IS_INVALID(int flags)
	{
		return (flags & 0x01) != 0;
	}
	
	public static boolean RFID_18K6C_TAG_ACCESS_MAC_ERROR(int flags)
	{
		return (flags & 0x01) != 0;
	}
	
	public static boolean RFID_18K6C_TAG_ACCESS_BACKSCATTER_ERROR(int flags)
	{
		return (flags & 0x02) != 0;
	}
	
	/** Padding bytes at the end of the tag-access data, from the flags' top two bits. */
	public static int RFID_18K6C_TAG_ACCESS_PADDING_BYTES(int flags)
	{
		// Flags 0x82 give 2, and 0xC1 gives 3.
		return (flags >> 6) & 0x03;
	}
}
