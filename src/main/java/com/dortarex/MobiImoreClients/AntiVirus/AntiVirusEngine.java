/*
 * Keeps one process-wide AntiVirusFunction instance and a flag that scanners read to decide
 * whether CommonFunc.InitializeVirusDB must run first.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

public class AntiVirusEngine {
	
	public static AntiVirusFunction m_avFunc;
	private static boolean m_bVirusDBFlag;
	
	public AntiVirusEngine()
	{
	}
	
	public static void CreateAntiVirusEngine()
	{
		// Creates the instance only on the first call.
		if(null == m_avFunc)
		{
			m_avFunc = new AntiVirusFunction();
		}
	}
	
	public static void SetVirusDBFlag(boolean bFlag)
	{
		m_bVirusDBFlag = bFlag;
	}
	
	public static boolean GetVirusDBFlag()
	{
		return m_bVirusDBFlag;
	}
}
