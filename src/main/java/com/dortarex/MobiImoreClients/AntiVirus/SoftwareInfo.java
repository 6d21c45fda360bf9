/*
 * Holds one update description as string fields: version, download URL, English and Chinese info
 * and description texts, and a must-update value. Every field starts as an empty string and can
 * become null only if a setter is passed null.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

public class SoftwareInfo
{
	private String m_strVersion = "";
	private String m_strUrl = "";
	private String m_strInfoEn = "";
	private String m_strInfoZh = "";
	private String m_strDescEn = "";
	private String m_strDescZh = "";
	/**
	 * Kept as raw text; how it is read is left to the callers.
	 */
	private String m_strMustUpdate = "";

	public String GetVersion()
	{
		return m_strVersion;
	}
	
	public String GetUrl()
	{
		return m_strUrl;
	}
	
	public String GetInfoEn()
	{
		return m_strInfoEn;
	}
	
	public String GetInfoZh()
	{
		return m_strInfoZh;
	}
	
	public String GetDescEn()
	{
		return m_strDescEn;
	}
	
	public String GetDescZh()
	{
		return m_strDescZh;
	}
	
	public String GetMustUpdate()
	{
		return m_strMustUpdate;
	}
	
	public void SetVersion(String strVersion)
	{
		m_strVersion = strVersion;
	}
	
	public void SetUrl(String strUrl)
	{
		m_strUrl = strUrl;
	}
	
	public void SetInfoEn(String strInfoEn)
	{
		m_strInfoEn = strInfoEn;
	}
	
	public void SetInfoZh(String strInfoZh)
	{
		m_strInfoZh = strInfoZh;
	}
	
	public void SetDescEn(String strDescEn)
	{
		m_strDescEn = strDescEn;
	}
	
	public void SetDescZh(String strDescZh)
	{
		m_strDescZh = strDescZh;
	}
	
	public void SetMustUpdate(String strMustUpdate)
	{
		m_strMustUpdate = strMustUpdate;
	}
}
