/*
 * Holds one app's network traffic record: an id, icon, display name, package name, user ID and
 * byte counts for total, upload and download. Each value is read and written through a matching
 * Get/Set pair with no checks or conversions, so an item only reflects what a caller has set.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.graphics.drawable.Drawable;

public class AppNetTrafficItem {

	private int m_id = 0;
	/**
	 * Stays null until SetAppIcon is called, so a reader must handle a missing icon.
	 */
	private Drawable m_drawableAppIcon = null;
	private String m_strAppName = "";
	private String m_strPkgName = "";
	private int m_iUID = 0;
	/**
	 * The total is stored on its own. It is not computed from upload plus download, so GetTotal
	 * returns only what SetTotal last stored, or 0.
	 */
	private long m_lTotal = 0;
	private long m_lUpload = 0;
	private long m_lDownload = 0;
	
	/*
	 * 应用程序的ID 
	 */
	public int GetID()
	{
		return m_id;
	}
	
	/*
	 * 应用程序的图标
	 */
	public Drawable GetAppIcon()
	{
		return m_drawableAppIcon;
	}
	
	/*
	 * 应用程序的名称 
	 */
	public String GetAppName()
	{
		return m_strAppName;
	}
	
	/*
	 * 应用程序的包名称 
	 */
	public String GetPkgName()
	{
		return m_strPkgName;
	}
	
	/*
	 * 应用程序的用户ID 
	 */
	public int GetUID()
	{
		return m_iUID;
	}
	
	/*
	 * 数据流量的总量
	 */
	public long GetTotal()
	{
		return m_lTotal;
	}
	
	/*
	 * 数据上传流量的总量 
	 */
	public long GetUpload()
	{
		return m_lUpload;
	}
	
	/*
	 * 数据下载流量的总量
	 */
	public long GetDownload()
	{
		return m_lDownload;
	}
	
	public void SetID(int iID)
	{
		m_id = iID;
	}
	
	public void SetAppIcon(Drawable drawableAppIcon)
	{
		m_drawableAppIcon = drawableAppIcon;
	}
	
	public void SetAppName(String strAppName)
	{
		m_strAppName = strAppName;
	}
	
	public void SetPkgName(String strPkgName)
	{
		m_strPkgName = strPkgName;
	}
	
	public void SetUID(int iUID)
	{
		m_iUID = iUID;
	}
	
	public void SetTotal(long lTotal)
	{
		m_lTotal = lTotal;
	}
	
	public void SetUpload(long lUpload)
	{
		m_lUpload = lUpload;
	}
	
	public void SetDownload(long lDownload)
	{
		m_lDownload = lDownload;
	}
	
}
