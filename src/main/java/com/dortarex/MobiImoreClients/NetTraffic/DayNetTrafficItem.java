/*
 * Holds one day's traffic record: an id, a date stored as a long, and received and sent byte
 * counts split between mobile and Wi-Fi, each read and written through plain Get/Set pairs.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

public class DayNetTrafficItem {

	private int m_id = 0;
	private long m_lDateTime = 0;
	/**
	 * The four counters are kept separately. No combined mobile-plus-Wi-Fi or receive-plus-send
	 * total is stored in this item.
	 */
	private long m_lMobileRxBytes = 0;
	private long m_lMobileTxBytes = 0;
	private long m_lWifiRxBytes = 0;
	private long m_lWifiTxBytes = 0;
		
	/**
	 * Every field keeps its zero default, so an item that was never set reads as zero traffic with
	 * a date value of 0.
	 */
	public DayNetTrafficItem()
	{
		
	}
	
	/*
	 * 一天数据的ID
	 */
	public int GetID()
	{
		return m_id;
	}
	
	/*
	 * 一天数据的日期
	 */
	public long GetDateTime()
	{
		return m_lDateTime;
	}
	
	/*
	 * 移动网络的接受流量
	 */
	public long GetMobileRxBytes()
	{
		return m_lMobileRxBytes;
	}
	
	/*
	 * 移动网络的发送流量
	 */
	public long GetMobileTxBytes()
	{
		return m_lMobileTxBytes;
	}
	
	/*
	 * Wifi网络的接受流量
	 */
	public long GetWifiRxBytes()
	{
		return m_lWifiRxBytes;
	}
	
	/*
	 * Wifi网络的发送流量
	 */
	public long GetWifiTxBytes()
	{
		return m_lWifiTxBytes;
	}
	
	public void SetID(int iID)
	{
		m_id = iID;
	}
	
	public void SetDateTime(long lDateTime)
	{
		m_lDateTime = lDateTime;
	}
	
	public void SetMobileRxBytes(long lMobileRxBytes)
	{
		m_lMobileRxBytes = lMobileRxBytes;
	}
	
	public void SetMobileTxBytes(long lMobileTxBytes)
	{
		m_lMobileTxBytes = lMobileTxBytes;
	}
	
	public void SetWifiRxBytes(long lWifiRxBytes)
	{
		m_lWifiRxBytes = lWifiRxBytes;
	}
	
	public void SetWifiTxBytes(long lWifiTxBytes)
	{
		m_lWifiTxBytes = lWifiTxBytes;
	}
}
