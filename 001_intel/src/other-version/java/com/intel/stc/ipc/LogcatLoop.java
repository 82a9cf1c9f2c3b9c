package com.intel.stc.ipc;

import com.intel.stc.events.StcException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Runs logcat for the SDK tags only, groups each blank-line-separated entry and forwards it to the
 * agent through controlS; appGuid and controlS must be set before the thread starts.
 */
class LogcatLoop implements Runnable
{
	/**
	 * Read only between lines and entries, so a stop request takes effect after the next line
	 * arrives or readLine returns.
	 */
	volatile boolean dieNow = false;
	public String appGuid;

	public StcControlSocket controlS;
	
	/**
	 * Maps the first letter of a logcat priority to an agent level; unknown letters fall back to 1
	 * and F maps to 7, skipping 6. An empty string throws from substring.
	 */
	int logcatLevelToAgentLevel(String level)
	{
		int iLevel = 1;
		// Verbose
		if (0 == level.substring(0,1).compareTo("V")) iLevel = 1;
		// Debug
		if (0 == level.substring(0,1).compareTo("D")) iLevel = 2;
		// Info
		if (0 == level.substring(0,1).compareTo("I")) iLevel = 3;
		// Warning
		if (0 == level.substring(0,1).compareTo("W")) iLevel = 4;
		// Error
		if (0 == level.substring(0,1).compareTo("E")) iLevel = 5;
		// Fatal
		if (0 == level.substring(0,1).compareTo("F")) iLevel = 7;
		return iLevel;
	}
	
	/**
	 * Parses the "-v long" header in lines[0] and joins the rest as the message; entries with
	 * fewer than two lines, or any header piece missing, are dropped without a write.
	 */
	private void writeLog(ArrayList<String> lines)
	{
		// 1st line preamble
		// Line starts with string of format "[ date time PID: TID priorityLetter/TagName ]"
		if (1 < lines.size())
		{
			try
			{
				// First element should be empty and second is "date"
				String[] dateFirstPass = lines.get(0).split("\\[ ", 2);
				if (2 == dateFirstPass.length)
				{
					if (dateFirstPass[0].isEmpty())
					{
						// Example header "[ 01-15 12:34:56.789  1234: 0x4d2 D/SDK_Application ]"
						// splits in turn into date, time, PID, TID, priority and tag.
						String[] dateSecondPass = dateFirstPass[1].split("[ ]+", 2);
						if (2 == dateSecondPass.length)
						{
							if (2 < dateSecondPass[0].length())
							{
								// 0 is now "date"
								String strDate = dateSecondPass[0];
								String[] dateThirdPass = dateSecondPass[1].split("[ ]+", 2);
								if (2 == dateThirdPass.length)
								{
									if (2 < dateThirdPass[0].length())
									{
										// 0 is now time
										String strTime = dateThirdPass[0];
										String[] dateFourthPass = dateThirdPass[1].split("\\:[ ]*", 2);
										if (2 == dateFourthPass.length)
										{
											if (0 < dateFourthPass[0].length())
											{
												// 0 is now PID
												String fromLogcatPID = dateFourthPass[0];
												String[] dateFifthPass = dateFourthPass[1].split("[ ]+", 2);
												if (2 == dateFifthPass.length)
												{
													if (0 < dateFifthPass[0].length())
													{
														// 0 is now "TID"
														String fromLogcatTID = dateFifthPass[0];
														String[] dateSixthPass = dateFifthPass[1].split("\\/", 2);
														if (2 == dateSixthPass.length)
														{
															// The tag piece must be longer than one character
															// because its last two characters, the space and
															// closing bracket, are removed next.
															if (0 < dateSixthPass[0].length() && 1 < dateSixthPass[1].length())
															{
																// dateSixthPass[0] now has priority letter
																String fromLogcatPriorityString = dateSixthPass[0];
																// dateSixthPass[1] now has tag
																String fromLogcatTAG = dateSixthPass[1].substring(0,dateSixthPass[1].length() - 2);
																
																// data - reassemble multiple lines into one string.
																String strData = lines.get(1);
																// Extra message lines are joined with the literal
																// marker "[newline]" so the whole entry travels as
																// one string.
																for (int i = 2; i < lines.size(); ++i)
																{
																	strData += "[newline]";
																	strData += lines.get(i);
																}

																// Now we can call writeAgentLog()
																String strTimestamp = strDate.replace('-','/');
																// NOTE: Logcat does not provide year.  Use current year.
																strTimestamp += "/" + Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
																strTimestamp += " " + strTime;
																// A non-numeric PID or TID throws
																// NumberFormatException, which the StcException
																// catch does not handle, so it ends the logging
																// thread.
																int iPID = Integer.parseInt(fromLogcatPID);
																String strTag = fromLogcatTAG.trim();
																int iModuleMask = STCLoggingModule.sdkModuleToAgentModule(strTag);
																String strTrimmedData = strData.trim();
																int iTID;
																// A TID such as "0x4d2" is hex and parses to 1234; a
																// TID with no "x" is read as decimal.
																String[] hexTID = fromLogcatTID.split("x");
																if (2 == hexTID.length)
																{
																	iTID = Integer.parseInt(hexTID[1], 16);
																}
																else
																{
																	// No hex, must be normal
																	iTID = Integer.parseInt(fromLogcatTID);
																}
																// Failures from the agent write are swallowed so one
																// bad entry does not stop the loop.
																controlS.qcCommandWriteAgentLog(appGuid,
																		iModuleMask,
																		strTag,
																		logcatLevelToAgentLevel(fromLogcatPriorityString),
																		strTrimmedData,
																		strTimestamp,
																		iPID,
																		iTID,
																		0,
																		null);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			catch (StcException e)
			{
				
			}
		}
	}

	@Override
	public void run()
	{
		BufferedReader br = null;
		Process p = null;
		
		try
		{
			// Shell run command
			String[] logcatcommand = new String[6];
			logcatcommand[0] = "logcat";
			logcatcommand[1] = "-v";
			logcatcommand[2] = "long";
			// Only the SDK tags are logged, all others are silenced
			logcatcommand[3] = STCLoggingModule.SDK_Application + ":V" + " " + STCLoggingModule.SDK_Registration + ":V" + " " + STCLoggingModule.SDK_ProximityDiscovery + ":V" + " " + STCLoggingModule.SDK_CloudDiscovery + ":V" + " " + STCLoggingModule.SDK_Invitation + ":V" + " " + STCLoggingModule.SDK_DataStream + ":V" + " *:S";
			// The pieces are joined into one command string, so the space-separated tag filters in
			// logcatcommand[3] become separate arguments when exec tokenises it.
			p = Runtime.getRuntime().exec(logcatcommand[0] + " " + logcatcommand[1] + " " + logcatcommand[2] + " " + logcatcommand[3]);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";
			do
			{
				//	Read multiple lines.  Line starts with string of format "[ date time PID: TID priorityLetter/TagName ]"
				ArrayList<String> lines = new ArrayList<String>();
				// An empty line ends an entry. At end of stream this returns an empty list each
				// pass, so the outer loop keeps spinning until dieNow is set.
				while ((line = br.readLine()) != null && 0 != line.length())
				{
					lines.add(line);
					if (dieNow) break;
				}
				// Write multiple lines.
				writeLog(lines);
			} while (!dieNow);
			// Kill logcat process.
			p.destroy();
		}
		catch (IOException e)
		{
			// Kill logcat and close its output when reading fails.
			if (p != null) p.destroy();
			try { if (br != null) br.close(); } catch (IOException closeException) {}
		}
	}

}
