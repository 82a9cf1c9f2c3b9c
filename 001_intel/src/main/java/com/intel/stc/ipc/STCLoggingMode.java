package com.intel.stc.ipc;

/** This class is a collection of constants that are meant
 * to be used to set or get the logging mode
 */
public class STCLoggingMode
{
	/**
	 * Bit flags; LogMode_Both is the OR of Offline and Live.
	 */
	public final static int LogMode_Offline = 0x01;
	public final static int LogMode_Live = 0x02;
	public final static int LogMode_Both = 0x03;
}
