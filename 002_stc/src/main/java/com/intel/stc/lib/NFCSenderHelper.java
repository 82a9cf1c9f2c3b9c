/*
 * Writes big-endian 16-bit fields and type-length-value blocks into the NFC payload buffer.
 */
package com.intel.stc.lib;

public class NFCSenderHelper
{
	
	private static final String TAG = "NFCSenderHelper";
	
	/**
	 * Keeps only the low 16 bits, high byte first: 8193 becomes {0x20, 0x01}, and larger values
	 * lose their top bits.
	 */
	public static byte[] intToByteArray(int value)
	{
		return new byte[]{ (byte)(value>>> 8),(byte)value};
	}

	/**
	 * Writes 4 + length bytes from payloadLength and returns the next free index. The buffer must
	 * have room, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	protected static int addToPayload(byte[] payload, int payloadLength, int type, int length, byte[] valueByte) 
	{
		int payloadIterator = payloadLength;
		int localIterator =0;
		
		//push type of the block
		byte[] typeByte = NFCSenderHelper.intToByteArray(type);
		for(localIterator=0; localIterator<2; localIterator++)
		{
			payload[payloadIterator++] = typeByte[localIterator];			
		}
		
		//Push value length of the block
		byte[] lengthByte = intToByteArray(length);
		for(localIterator = 0; localIterator < 2; localIterator++)
		{
			payload[payloadIterator++] = lengthByte[localIterator];
		}
		
		//push value of the block
		for(localIterator =0; localIterator<length; localIterator++)
		{
			payload[payloadIterator++] = valueByte[localIterator];
		}
		
		return payloadIterator;
	}
	
	/**
	 * Copies raw bytes with no type or length header.
	 */
	protected static int addToPayload(byte[] payload, int payloadLength, byte[] valueByte) 
	{
		int payloadIterator = payloadLength;
		int localIterator =0;
		
		//push value of the block
		for(localIterator =0; localIterator<valueByte.length; localIterator++)
		{
			payload[payloadIterator++] = valueByte[localIterator];
		}
		
		return payloadIterator;
	}
}
