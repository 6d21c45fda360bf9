/*
 * Plain mutable record for one installed application in cloud scanning. It holds the app's
 * identity, version, process, location, size, permissions and MD5, the result of its last scan,
 * and whether it still has to be sent to the server. A new item starts with the defaults set in
 * the constructor. Each field is read and written only through its matching getter and setter,
 * which store and return values as given, without any checks.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

public class CloudScanDataItem {
	
	private String	m_strSoftID;			//软件ID
	private String	m_strSoftVer;			//软件的版本号
	private String	m_strSoftProcess;		//软件的进程ID
	private String	m_strSoftName;			//软件名称
	private String	m_strSoftDir;			//软件在手机中的位置
	private long	m_lSoftSize;			//软件的大小
	private String	m_strSoftPermission;	//软件获得的权限
	private String	m_strSoftMD5;			//软件的MD5校验码
	
	private long	m_lScanTime; 			//最后一次扫描的时间，初始化为0	
	private String	m_strLastScanResult;	//上次扫描的结果，初始化为w-白名单
	private int		m_iLastScanVirusIndex; 	//最后一次扫描病毒的索引号
	private int		m_iReserved1;			// 预留1
	private int		m_iReserved2;			// 预留2
	private String	m_strReserved1;			// 预留1
	private String	m_strReserved2;			// 预留2	
	/**
	 * Starts true, so a fresh item counts as needing an upload until a caller clears it with
	 * SetNeedUpdate(false).
	 */
	private boolean	m_bNeedUpdate;			//是否需要更新到服务器
	
	/**
	 * Strings start empty rather than null, so a new item's getters return usable strings unless a
	 * setter later stores null.
	 */
	public CloudScanDataItem()
	{
		m_strSoftID				= "";
		m_strSoftVer			= "";
		m_strSoftProcess		= "";
		m_strSoftName			= "";
		m_strSoftDir			= "";
		m_lSoftSize				= 0;
		m_strSoftPermission		= "";
		m_strSoftMD5			= "";
		
		m_lScanTime				= 0;
		m_strLastScanResult		= "w";
		// -1 lies below the range the scanner reports for finds (zero or more), so it means no
		// virus has been recorded.
		m_iLastScanVirusIndex	= -1;
		m_iReserved1			= 0;
		m_iReserved2			= 0;
		m_strReserved1			= "";
		m_strReserved2			= "";
		m_bNeedUpdate			= true;
	}
	
	// Get
	public String GetSoftID()
	{
		return m_strSoftID;
	}
	public String GetSoftVer()
	{
		return m_strSoftVer;
	}
	public String GetSoftProcess()
	{
		return m_strSoftProcess;
	}
	public String GetSoftName()
	{
		return m_strSoftName;
	}
	public String GetSoftDir()
	{
		return m_strSoftDir;
	}
	public long GetSoftSize()
	{
		return m_lSoftSize;
	}
	public String GetSoftPermission()
	{
		return m_strSoftPermission;
	}
	public String GetSoftMD5()
	{
		return m_strSoftMD5;
	}
	
	public long GetScanTime()
	{
		return m_lScanTime;
	}
	public String GetLastScanResult()
	{
		return m_strLastScanResult;
	}
	public int GetLastScanVirusIndex()
	{
		return m_iLastScanVirusIndex;
	}
	public int GetReserved1()
	{
		return m_iReserved1;
	}
	public int GetReserved2()
	{
		return m_iReserved2;
	}
	public String GetReservedStr1()
	{
		return m_strReserved1;
	}
	public String GetReservedStr2()
	{
		return m_strReserved2;
	}
	public boolean GetNeedUpdate()
	{
		return m_bNeedUpdate;
	}
	
	//Set
	public void SetSoftID(String strSoftID)
	{
		m_strSoftID = strSoftID;
	}
	public void SetSoftVer(String strSoftVer)
	{
		m_strSoftVer = strSoftVer;
	}
	public void SetSoftProcess(String strSoftProcess)
	{
		m_strSoftProcess = strSoftProcess;
	}
	public void SetSoftName(String strSoftName)
	{
		m_strSoftName = strSoftName;
	}
	public void SetSoftDir(String strSoftDir)
	{
		m_strSoftDir = strSoftDir;
	}
	public void SetSoftSize(long lSoftSize)
	{
		m_lSoftSize = lSoftSize;
	}
	public void SetSoftPermission(String strSoftPermission)
	{
		m_strSoftPermission = strSoftPermission;
	}
	public void SetSoftMD5(String strSoftMD5)
	{
		m_strSoftMD5 = strSoftMD5;
	}
	
	public void SetScanTime(long lScanTime)
	{
		m_lScanTime = lScanTime;
	}
	public void SetLastScanResult(String strLastScanResult)
	{
		// Stores the code as given; the constructor's "w" is the only value this class itself
		// sets.
		m_strLastScanResult = strLastScanResult;
	}
	public void SetLastScanVirusIndex(int iIndex)
	{
		m_iLastScanVirusIndex = iIndex;
	}
	public void SetReserved1(int iReserved1)
	{
		m_iReserved1 = iReserved1;
	}
	public void SetReserved2(int iReserved2)
	{
		m_iReserved2 = iReserved2;
	}
	public void SetReservedStr1(String strReserved1)
	{
		m_strReserved1 = strReserved1;
	}
	public void SetReservedStr2(String strReserved2)
	{
		m_strReserved2 = strReserved2;
	}
	
	public void SetNeedUpdate(boolean bNeedUpdate)
	{
		m_bNeedUpdate = bNeedUpdate;
	}

}
