/*
 * Java binding to the native AntiVirus library, which is loaded once when the class initialises;
 * every method here runs native code.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

public class AntiVirusFunction{
	static{
        System.loadLibrary("AntiVirus");
     }
	
	public native int LoadVirusDB(String strDBPath);	
	/**
	 * Callers treat a result of zero or more as the index of a detected virus, which they pass to
	 * GetVirusDetails with type 3 for the name and 0 for the ID.
	 */
	public native int ScanFile(String strFilePath, String strPkgName, String strReserved, int iScanMode);	
	public native String GetVirusDetails(int iVirusIndex, int iDetailType);	
	public native String GetDBVersion();
	public native String GetDBVersionToCmpWithServer();
	public native void ReleaseVirusDB();
	
}
