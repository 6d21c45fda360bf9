/*
 * Mutable holder for one file found in a directory walk: its absolute path, a directory flag and
 * its length in bytes, starting as an empty path, false and 0.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

public class FileInfoItem {

	private String m_strPath;
	private boolean m_bIsDir;
	private long m_lFileLenth;
	
	public FileInfoItem()
	{
		m_strPath = "";
		m_bIsDir = false;
		m_lFileLenth = 0;
	}
	
	public String GetPath()
	{
		return m_strPath;
	}
	
	public boolean GetIsDir()
	{
		return m_bIsDir;
	}
	
	public long GetFileLenth()
	{
		return m_lFileLenth;
	}
	
	public void SetPath(String strDir) 
	{
		this.m_strPath = strDir;
	}

	public void SetIsDir(boolean bDir) 
	{
		this.m_bIsDir = bDir;
	}
	
	public void SetFileLenth(long lFileLen)
	{
		this.m_lFileLenth = lFileLen;
	}
	
}
