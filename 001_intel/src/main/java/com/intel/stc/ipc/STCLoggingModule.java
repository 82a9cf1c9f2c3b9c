/*
 * Translates logging-module identifiers between tag strings and integer bit flags.
 * sdkModuleToAgentModule turns a tag string into its flag, and getModuleName turns a flag back
 * into a short display name. Each single-module flag is one distinct bit, so flags can be ORed
 * into a mask.
 */
package com.intel.stc.ipc;

/** This class is a collection of constants that are meant
 * to be used to set or get the logging module
 */
public class STCLoggingModule
{
	public final static String SDK_Application = "SDK_Application";
	public final static String SDK_Registration = "SDK_Registration";
	public final static String SDK_ProximityDiscovery = "SDK_ProximityDiscovery";
	public final static String SDK_CloudDiscovery = "SDK_CloudDiscovery";
	public final static String SDK_Invitation = "SDK_Invitation";
	public final static String SDK_DataStream = "SDK_DataStream";
	public final static String SDK_All = "SDK_All";

	public final static int LogModule_Application           = 0x0001;
	public final static int LogModule_Registration          = 0x0002;
	public final static int LogModule_ProximityDiscovery    = 0x0004;
	public final static int LogModule_CloudDiscovery        = 0x0008;
	public final static int LogModule_Invitation            = 0x0010;
	public final static int LogModule_DataStream            = 0x0020;
	/**
	 * 0x03FF sets the low ten bits, covering the six module bits 0x0001 to 0x0020 plus four
	 * unassigned ones.
	 */
	public final static int LogModule_All                   = 0x03FF;

	/**
	 * name must be non-null, since name.equals would throw NullPointerException. An unrecognized
	 * tag falls through to LogModule_All, so "Other" yields 0x03FF, the same result as SDK_All.
	 */
	public static int sdkModuleToAgentModule(String name)
	{
		int iOut;
		if (name.equals(SDK_Application))
		{
			iOut = LogModule_Application;
		}
		else if (name.equals(SDK_Registration))
		{
			iOut = LogModule_Registration;
		}
		else if (name.equals(SDK_ProximityDiscovery))
		{
			iOut = LogModule_ProximityDiscovery;
		}
		else if (name.equals(SDK_CloudDiscovery))
		{
			iOut = LogModule_CloudDiscovery;
		}
		else if (name.equals(SDK_Invitation))
		{
			iOut = LogModule_Invitation;
		}
		else if (name.equals(SDK_DataStream))
		{
			iOut = LogModule_DataStream;
		}
		else if (name.equals(SDK_All))
		{
			iOut = LogModule_All;
		}
		else
		{
			iOut = LogModule_All;
		}
		return iOut;
	}

	public static String getModuleName(int module)
	{
		// Only an exact single flag or the full 0x03FF mask matches a case. A combined mask such
		// as 0x0003 reaches the fallback and returns "Application".
		switch (module)
		{
		case LogModule_Application:
			return "Application";
		case LogModule_Registration:
			return "Registration";
		case LogModule_ProximityDiscovery:
			return "ProximityDiscovery";
		case LogModule_CloudDiscovery:
			return "CloudDiscovery";
		case LogModule_Invitation:
			return "Invitation";
		case LogModule_DataStream:
			return "DataStream";
		case LogModule_All:
			return "All";
		}
		return "Application";
	}
}
