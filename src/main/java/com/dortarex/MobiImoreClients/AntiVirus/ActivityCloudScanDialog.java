/*
 * Runs a cloud scan of installed apps behind a progress dialog. onCreate opens the database and
 * starts a worker thread that runs Scan. Scan builds one request string from an OS tag, a user ID
 * and records for non-system apps under /data/app/ or /data/app-private/, sends it encrypted to a
 * server, matches the verdicts to the collected items, writes results to the database and uploads
 * classes.dex for apps the server marks. The worker reports each stage by message to a handler on
 * the UI thread, which moves the progress bar and shows the final alert. The volatile m_bScanRun
 * flag ends the pipeline between steps and loop passes; the stop button, a network error or
 * onDestroy clears it.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;
import com.dortarex.MobiImoreClients.HttpManager;
import com.dortarex.MobiImoreClients.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityCloudScanDialog extends Activity {
	/**
	 * Worker thread running Scan; onDestroy joins it before closing the database.
	 */
	Thread m_threadScan = null;
	/*
	 * UI configuration
	 */
	private ProgressBar m_probarScan;
	private TextView m_txtScanType;
	private TextView m_txtScanningFile;
	private TextView m_txtScanningFileName;
	private TextView m_txtFindVirus;
	private TextView m_txtVirusCount;
	private TextView m_txtScanFiles;
	private TextView m_txtFilesCount;
	private Button m_btnStop;
	
	/**
	 * Shared stop flag: set true before the worker starts and checked by the worker before every
	 * step and loop pass. It is volatile so that a clear from the UI thread is seen by the worker.
	 */
	private volatile boolean m_bScanRun = false;
	
	/**
	 * Every non-system app checked in this run, whether reused from the database cache or newly
	 * built for upload; later steps match server verdicts against it and persist from it.
	 */
	private List<CloudScanDataItem> m_listCloudScanData;
	/**
	 * Items whose server verdict was "dex"; UploadDexFile sends their classes.dex.
	 */
	private List<CloudScanDataItem> m_listNeedDex;
	private DBAdapter m_dbHelper;
	/**
	 * Request body, built in order: "os=android;", then "imei=<id>;", then new app records joined
	 * by "|".
	 */
	private StringBuilder m_strBuilder;
	
	/**
	 * Message codes the worker sends to handler; each maps to a fixed progress value or a dialog
	 * there.
	 */
	private final int GET_OSINFO = 0;
	private final int GET_USERID = 1;
	private final int GET_PKGINFO = 2;
	private final int GET_PKGINFO_FINISHED = 3;
	private final int UPLOAD_DATA = 4;
	private final int ANALYZE_DATA = 5;
	private final int WRITETO_DB = 6;
	private final int UPLOAD_DEX = 7;
	private final int NET_ERROR = 8;
	private final int SCAN_END = 9;
	/**
	 * Progress value used on the UI thread: set to 10 at GET_USERID, then raised by m_iPerStep per
	 * package, up to 60.
	 */
	private int m_iCurProgress = 0;
	/**
	 * Per-package progress increment, set in GetPackageInfo from the package count.
	 */
	private int m_iPerStep = 0;
	/**
	 * Totals for the final alert: m_iVirusCount counts "v" verdicts and m_iThreat counts "b"
	 * verdicts, including "dex" verdicts turned into "b".
	 */
	private int m_iVirusCount = 0;
	private int m_iThreat = 0;
	/**
	 * Label of the package being examined, written by the worker and shown by handler on each
	 * GET_PKGINFO.
	 */
	private String m_strAppName = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        setContentView(R.layout.scandialog);
        
        
        m_probarScan = (ProgressBar) findViewById(R.id.progbarScan);
        m_txtScanType = (TextView) findViewById(R.id.txtScanType);
        m_txtScanningFile = (TextView) findViewById(R.id.txtScanningFile);
        m_txtScanningFileName = (TextView) findViewById(R.id.txtScanningFileName);
        m_txtFindVirus = (TextView) findViewById(R.id.txtFindVirus);
        m_txtVirusCount = (TextView) findViewById(R.id.txtVirusCount);
        m_txtScanFiles = (TextView) findViewById(R.id.txtScanFiles);
        m_txtFilesCount = (TextView) findViewById(R.id.txtFilesCount);
        m_btnStop = (Button) findViewById(R.id.btnStopScan);
        
        // At start only the scan title and status line show; the count and file name fields are
        // hidden.
        m_txtScanType.setText(R.string.CLOUD_SCAN);
        m_txtScanningFile.setText(R.string.PREPARING_DATA);
        m_txtScanningFileName.setVisibility(View.GONE);
        m_txtFindVirus.setVisibility(View.GONE);
        m_txtVirusCount.setVisibility(View.GONE);
        m_txtFilesCount.setVisibility(View.GONE);
        m_txtScanFiles.setText(m_strAppName);
        m_btnStop.setOnClickListener(mOnClickStopBtn);
        m_strBuilder = new StringBuilder();
        m_listCloudScanData = new ArrayList<CloudScanDataItem>();
        m_listNeedDex = new ArrayList<CloudScanDataItem>();
        m_dbHelper = new DBAdapter(this);
        // The database is opened before the worker starts, because GetPackageInfo queries it for
        // cached results.
        m_dbHelper.OpenDB();
        
        m_threadScan = new Thread(new CloudScan());
        // The flag is set before start so the worker's first check sees it true.
        m_bScanRun = true;
        m_threadScan.start();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The scan thread uses the database and the lists: it is stopped and waited for first.
		m_bScanRun = false;
		try {
			// join blocks until the worker notices the cleared flag; a step already running, such
			// as the upload, finishes first.
			m_threadScan.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_dbHelper.CloseDB();
		m_listCloudScanData.clear();
		m_listCloudScanData = null;
		m_listNeedDex.clear();
		m_listNeedDex = null;
		m_strBuilder = null;
	}
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
    
    private class CloudScan implements Runnable{
		@Override
		public void run(){
			Scan();
		}
    }
    
    /**
     * Runs the pipeline on the worker thread. Each stage runs only while m_bScanRun is true, and a
     * 50 ms sleep after each message spaces out the UI updates. Any exception ends the scan with
     * no message.
     */
    protected void Scan()
    {
    	try 
    	{
    		// 获取当前时间
    		Date curDate = new Date();
    		SimpleDateFormat sdFormat = new SimpleDateFormat( "yyyy-MM-dd H:mm", Locale.SIMPLIFIED_CHINESE);
    		// The time is stored before any work, so it is recorded even when the scan is stopped
    		// or fails.
    		String strLastScanTime = sdFormat.format(curDate);
    		// 写入到配置文件
    		CommonFunc.SetStringPreferences(this, CommonDefine.PREF_KEY_LAST_CLOUD_SCAN, CommonDefine.PREF_NAME, strLastScanTime);
    		
    		// 获取操作系统信息
    		String strOsInfo = "";
    		if(m_bScanRun)
    		{
    			strOsInfo = GetOsInfo();
    			handler.sendEmptyMessage( GET_OSINFO );
    			Thread.sleep(50);
    		}
    		
    		// 获取用户信息
    		String strUserID = "";
    		if(m_bScanRun)
    		{
    			strUserID = GetUniqueUserID();
    			handler.sendEmptyMessage( GET_USERID );
    			Thread.sleep(50);
    		}
    		
    		// 获取已安装的软件信息
    		if(m_bScanRun)
    		{
    			GetPackageInfo();
    		}
    		// GET_PKGINFO_FINISHED is sent even if the scan was stopped; it only changes the
    		// status text.
    		Thread.sleep(50);
    		handler.sendEmptyMessage(GET_PKGINFO_FINISHED);
    		
    		// 提交收集的信息进行云查杀
    		String strScanResult = "";
    		if(m_bScanRun)
    		{
    			// On network failure this returns an empty string and clears the flag, so the
    			// remaining steps are skipped.
    			strScanResult = UploadCloudScanData();
    			// 完成信息提交
    			handler.sendEmptyMessage(UPLOAD_DATA);
    			Thread.sleep(50);
    		}
    		
    		// 解析已获得的查杀结果
    		if(m_bScanRun)
    		{
    			AnalyzeScanResult(strScanResult);
    			// 完成解析查杀结果
    			handler.sendEmptyMessage(ANALYZE_DATA);
    			Thread.sleep(50);
    		}
    		
    		// 将查杀结果写入数据库
    		if(m_bScanRun)
    		{
    			AddScanResultIntoDB();
    			// 完成数据库操作
    			handler.sendEmptyMessage(WRITETO_DB);
    			Thread.sleep(50);
    		}
    		
    		// 上传可疑文件
    		if(m_bScanRun)
    		{
    			// The OS tag and user ID are passed again because each dex upload builds its own
    			// header.
    			UploadDexFile(strOsInfo, strUserID);
    			handler.sendEmptyMessage(UPLOAD_DEX);
    			Thread.sleep(50);
    		}
    		
    		// SCAN_END is sent only if nothing stopped the scan, so a stopped or failed scan shows
    		// no result alert.
    		if(m_bScanRun)
    			handler.sendEmptyMessage(SCAN_END);
    		
    		m_bScanRun = false;
    	} 
    	catch (Exception e) 
    	{
		}
    }
    
    
    /**
     * Adds the fixed OS tag as the first field of the request body and returns it for the dex
     * headers.
     */
    protected String GetOsInfo()
    {
    	String strOsInfo = "os=android;";
    	m_strBuilder.append(strOsInfo);
		return strOsInfo;
    }
    
    /**
     * Appends the unique ID returned by CommonFunc under the key imei.
     */
    protected String GetUniqueUserID()
    {
    	String strUniUserID = CommonFunc.GetUniqueUserID(this);
    	m_strBuilder.append("imei=").append(strUniUserID).append(";");
		return strUniUserID;
    }
    
    /**
     * Walks every installed package and keeps non-system apps installed under /data/app/ or
     * /data/app-private/ that have a non-empty file and a computed MD5. For each kept app it
     * either reuses a cached database record matching package, version and MD5, or builds a new
     * item and appends its record to the request body.
     */
    protected void GetPackageInfo()
    {
    	// 初始化包管理解析器
		PackageManager pkgManager = getPackageManager();
		// 列出所有已安装的程序
		List<PackageInfo> listPackage = pkgManager.getInstalledPackages(0);
		
		int iPkgsCount = listPackage.size();
		int iNeedScanPkgs = 0;
		
		// Spreads about 50 progress points over the packages. With 120 packages 50/120 is 0, so
		// the step becomes 1; with 20 packages it is 50/20 = 2. The handler caps the total at 60.
		if(listPackage.size() > 50)
		{
			m_iPerStep = (50 / listPackage.size()) + 1;
		}
		else
		{
			m_iPerStep = 50 / listPackage.size();
		}

		for(int i = 0; i < iPkgsCount && m_bScanRun; i++)
		{
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// One progress message per package, sent before the package is filtered, so system
			// apps also move the bar.
			handler.sendEmptyMessage(GET_PKGINFO);
			/*
			 * 获取软件信息
			 */
			// 获取指定位置的PackageInfo对象
			PackageInfo pkgInfo = listPackage.get(i);
			// 获取应用程序名称
			m_strAppName = pkgInfo.applicationInfo.loadLabel(pkgManager).toString();
			// Flags==1，表示是系统应用程序
			if((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
			{
				// 获取应用程序的唯一软件包名称
				String strPkName = pkgInfo.applicationInfo.packageName;
				
				String strProcess = pkgInfo.applicationInfo.processName;
				// 获取应用程序版本信息
				String strVersion = pkgInfo.versionName;
				// 获取应用程序公共源码路径
				String strPkDir = pkgInfo.applicationInfo.publicSourceDir;
				// 获取应用程序源代码路径
				String strAppDir = pkgInfo.applicationInfo.sourceDir;
				// 获取应用程序所在路径
				int iIndex = strAppDir.lastIndexOf("/");
				// Keeps the directory with its trailing slash, lower-cased:
				// "/data/app/com.a-1.apk" gives "/data/app/", which matches the check below.
				String strAppPath = strAppDir.substring(0, iIndex+1).toLowerCase();
				boolean bRiskPath = true;
				// 判断文件是否存在于/data/下
				if(strAppPath.equals("/data/app/")
						|| strAppPath.equals("/data/app-private/"))
				{
					bRiskPath = true;
				}
				else
				{
					bRiskPath = false;
				}
				
				// 相应应用程序存在于/data/下时
				if(bRiskPath)
				{
					// 获取应用程序文件信息
					File fileApp = new File(strAppDir);
					// 获取文件大小
					long lFileSize = fileApp.length();
					if(lFileSize>=1)
					{
						// 获取整个文件的MD5
						byte[] bFileMD5 = CommonFunc.FileMD5(strAppDir);
						if(bFileMD5 != null)
						{
							// 将二进制MD5转换为16进制MD5
							String strSoftMD5 = CommonFunc.byteArrayToHexString(bFileMD5).toUpperCase();							
							// 获取当前系统时间
							long lCurTime = Calendar.getInstance().getTimeInMillis();
							// 在数据库中查找相应的扫描数据
							CloudScanDataItem scanDataItem = m_dbHelper.GetSoftCloudScanData(strPkName, strVersion, strSoftMD5);
							// A cached match is reused without upload. Setting need-update to
							// false makes AnalyzeScanResult count its stored verdict and makes
							// AddScanResultIntoDB skip saving it again.
							if( scanDataItem != null )
							{
								scanDataItem.SetNeedUpdate(false);
								m_listCloudScanData.add( scanDataItem );
							}
							else
							{
								// 添加信息到扫描列表
								CloudScanDataItem scanData = new CloudScanDataItem();
								scanData.SetSoftID(strPkName);
								scanData.SetSoftVer(strVersion);
								scanData.SetSoftProcess(strProcess);
								scanData.SetSoftName(m_strAppName);
								scanData.SetSoftDir(strPkDir);
								scanData.SetSoftSize(lFileSize);
								// The permission field is a fixed string here, both in the item
								// and in the request.
								scanData.SetSoftPermission("1-2-3");
								scanData.SetSoftMD5(strSoftMD5);
								scanData.SetScanTime(lCurTime);
								m_listCloudScanData.add(scanData);
								
								// 进行信息组装
								if(iNeedScanPkgs > 0)
									m_strBuilder.append("|");
								m_strBuilder.append("id=").append(strPkName);
								m_strBuilder.append("&proc=").append(strProcess);
								m_strBuilder.append("&name=").append(m_strAppName);
								m_strBuilder.append("&ver=").append(strVersion);
								m_strBuilder.append("&size=").append(lFileSize);
								m_strBuilder.append("&per=").append("1-2-3");
								m_strBuilder.append("&md5=").append(strSoftMD5);
								
								iNeedScanPkgs++;
							}
						}
					}
				}
			}
		}
    }
    
    /**
     * Clears the flag and closes the activity; onDestroy then waits for the worker.
     */
    private View.OnClickListener mOnClickStopBtn = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			m_bScanRun = false;
			ActivityCloudScanDialog.this.finish();
		}
	};
	
	/**
	 * Built in a field initializer, so it is bound to the thread that creates the activity, the
	 * main thread, and it runs every UI update the worker sends.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage( Message msg )
		{
			switch(msg.what)
			{
			case GET_OSINFO:
				m_probarScan.setProgress(5);
				break;
			case GET_USERID:
				m_probarScan.setProgress(10);
				m_iCurProgress = 10;
				break;
			case GET_PKGINFO:
			{
				// Adds the per-package step, clamped at 60, so listing the packages fills the band
				// from 10 to 60.
				m_iCurProgress += m_iPerStep;
				if(m_iCurProgress > 60)
					m_iCurProgress = 60;
				m_probarScan.setProgress(m_iCurProgress);
				m_txtScanFiles.setText(m_strAppName);
				break;
			}
			case GET_PKGINFO_FINISHED:
				m_txtScanningFile.setText(R.string.RUNNING_CLOUD_SCAN);
				break;
			case UPLOAD_DATA:
				m_probarScan.setProgress(75);
				break;
			case ANALYZE_DATA:
				m_probarScan.setProgress(80);
				break;
			case WRITETO_DB:
				m_probarScan.setProgress(95);
				break;
			case UPLOAD_DEX:
				m_probarScan.setProgress(100);
				break;
			case NET_ERROR:
			{
				CommonFunc.ShowSimpleAlert(
						ActivityCloudScanDialog.this, 
						getString(R.string.WARNING), 
						getString(R.string.NETWORK_ERROR),
						-1, 
						1, 
						OnClickOKBtn, 
						null);
				break;
			}
			case SCAN_END:
				{
					// With no virus and no threat, an information alert closes the activity on OK;
					// returning here skips the warning.
					if( m_iVirusCount == 0 && m_iThreat == 0 )
					{
						CommonFunc.ShowSimpleAlert(
								ActivityCloudScanDialog.this, 
								getString(R.string.INFORMATION), 
								getString(R.string.SCAN_TIP0),
								-1, 
								1, 
								OnClickOKBtn, 
								null);
						return;
					}
					
					String strResult = getString(R.string.CLOUD_SCAN_END);
					// The resource string takes the virus count, then the threat count, as format
					// arguments.
					strResult = String.format(strResult, m_iVirusCount, m_iThreat);
					
					CommonFunc.ShowSimpleAlert(
							ActivityCloudScanDialog.this, 
							getString(R.string.WARNING), 
							strResult,
							-1, 
							1, 
							OnClickOKBtn_ScanEnd, 
							null);
					break;
				}
			default:
				break;
			}
		}
	};
	
	private DialogInterface.OnClickListener OnClickOKBtn = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityCloudScanDialog.this.finish();
		}
	};
	
	/**
	 * Opens the virus log only if something was found, then closes this activity in both cases.
	 */
	private DialogInterface.OnClickListener OnClickOKBtn_ScanEnd = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if( m_iVirusCount != 0 || m_iThreat != 0 )
			{
				Intent intent = new Intent(ActivityCloudScanDialog.this, ActivityVirusLog.class);
				startActivity(intent);
				ActivityCloudScanDialog.this.finish();
			}
			else
			{
				ActivityCloudScanDialog.this.finish();
			}
		}
	};
	
	
	/**
	 * Encrypts the request body with RC4, keyed by the MD5 digest of the key string,
	 * Base64-encodes it, posts it and returns the server's reply. An IOException sends NET_ERROR,
	 * clears the flag and returns the empty string.
	 */
	private String UploadCloudScanData()
	{
		String strScanResult = "";
		try 
		{
			// RC4数据加密
			// 构造密匙
			String strKey = "RC4_KEY_PLACEHOLDER";
			byte[] byteKey = CommonFunc.b2bMD5(strKey.getBytes());
			// 进行RC4数据加密
			byte[] byteUploadData = CommonFunc.RC4( byteKey, m_strBuilder.toString().getBytes() );
			// Base64编码
			String strUploadData = CommonFunc.encBase64(byteUploadData);
			
			// 提交数据并获取查杀结果
			strScanResult = HttpManager.UploadDataReturnString( 
					"https://cloudscan.example/antivirus/vir_cloud.php", 
					strUploadData );
		}
		catch (IOException e) 
		{
			handler.sendEmptyMessage(NET_ERROR);
			m_bScanRun = false;
			e.printStackTrace();
		}
		return strScanResult;
	}
	
	/**
	 * For each app marked "dex", extracts its APK into the files directory and builds the header
	 * "os=android;imei=<id>;id=<pkg>;ver=<ver>;dex=" followed by the raw classes.dex bytes. The
	 * result is encrypted and encoded the same way as the request body, then uploaded. An
	 * exception for one app skips that app and the loop goes on.
	 */
	private void UploadDexFile( String strOsInfo ,String strUserID )
	{
		for( int i=0; i < m_listNeedDex.size() && m_bScanRun; i++ )
		{
			CloudScanDataItem scanData = m_listNeedDex.get(i);
			// 构造上传数据头
			String strHeader = strOsInfo + "imei=" + strUserID + ";";
			strHeader += "id=" + scanData.GetSoftID() + ";ver=" + scanData.GetSoftVer() + ";dex=";
			// 构造上传数据体
			try 
			{
				PackageManager pkgManager = getPackageManager();
				PackageInfo pkgInfo = pkgManager.getPackageInfo( scanData.GetSoftID(), 0 );
				// 取得软件安装目录（包含文件名）
		    	String strSoftPath = pkgInfo.applicationInfo.publicSourceDir;
		    	// 获取应用程序的files路径（绝对路径）
				String strUnZipPath = getFilesDir().toString();
				// 解压缩APK文件
				CommonFunc.UnZipAPKFile( strUnZipPath, strSoftPath );
				// 进行数据合并
				String strDexFilePath = strUnZipPath + File.separator + "classes.dex";
				
				// 先获取classes.dex文件
		    	File fileDex = new File( strDexFilePath );
		    	// 取出数据包头长度
		    	int iHeaderLen = strHeader.getBytes().length;
		    	// 然后读取classes.dex文件
		    	int iDexFileLen = (int)fileDex.length();
		    	int iReadLen = 0;
		    	// The buffer holds the header, then the dex data starting at offset iHeaderLen: a
		    	// 40-byte header and a 1000-byte dex make a 1040-byte upload.
		    	byte[] byteUpload = new byte[ iHeaderLen + iDexFileLen ];
		    	FileInputStream fileStream = new FileInputStream(strDexFilePath);
		    	byte[] byteDexBuf = new byte[ iDexFileLen ];
		    	iReadLen = fileStream.read(byteDexBuf);
		    	fileStream.close();
		    	// 构造要上传的数据
		    	System.arraycopy(strHeader.getBytes(), 0, byteUpload, 0, iHeaderLen);
		    	System.arraycopy(byteDexBuf, 0, byteUpload, iHeaderLen, iReadLen);
				
		    	
		    	// 对要上传的数据进行加密
				// RC4数据加密
				// 构造密匙
				String strKey = "RC4_KEY_PLACEHOLDER";
				byte[] byteKey = CommonFunc.b2bMD5(strKey.getBytes());
				// 进行RC4数据加密
				byte[] byteUploadData = CommonFunc.RC4( byteKey, byteUpload );
				// Base64编码
				String strUploadData = CommonFunc.encBase64(byteUploadData);
				
				// 开始传文件到服务器
				HttpManager.UploadFileByEnc( 
						"https://cloudscan.example/antivirus/vir_dex.php", 
						strUploadData.getBytes() );
				// 释放resource
				byteUpload = null;
				byteDexBuf = null;
				byteUploadData = null;
				
				// 将临时文件删除
				fileDex.delete();
			}
			catch (IOException e) 
			{
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	
	/**
	 * Writes a virus log row for each item with verdict "v", naming the virus by the index the
	 * server gave. It also saves the cloud record of each item marked for update, so cached items
	 * are not saved again.
	 */
	private void AddScanResultIntoDB()
	{
		for( int i = 0; i < m_listCloudScanData.size() && m_bScanRun; i++ )
		{
			CloudScanDataItem scanData = m_listCloudScanData.get(i);
			if( scanData.GetLastScanResult().equals("v") )
			{
				int iVirusIndex = scanData.GetLastScanVirusIndex();
				String strVirusName = AntiVirusEngine.m_avFunc.GetVirusDetails( iVirusIndex, 3 );
				long lTime = System.currentTimeMillis();
				String strPkgName = scanData.GetSoftID();
				String strPkgDir = scanData.GetSoftDir();
				String strFileName = scanData.GetSoftName();
				m_dbHelper.createlist( 
						strFileName, 
						strPkgDir, 
						lTime,  
						"installpkg", 
						0, 
						strVirusName, 
						strPkgName );
			}
			
			if( scanData.GetNeedUpdate() )
			{
				m_dbHelper.AddCloudScanRecord(scanData);
			}
		}
	}
	
	/**
	 * Counts verdicts in two passes: first cached items by their stored verdict, then the server
	 * reply. Reply entries are separated by "&" and fields by ";"; field 0 is the package ID,
	 * field 2 the verdict and, for "v", field 3 the virus ID.
	 */
	private void AnalyzeScanResult( String strScanResult )
	{
		try 
		{
			// 沿用数据库中结果的软件，每个只统计一次
			for ( int j = 0; j < m_listCloudScanData.size() && m_bScanRun; j++ )
			{
				CloudScanDataItem scanData = m_listCloudScanData.get(j);
				String strResult = scanData.GetLastScanResult();
				if( !scanData.GetNeedUpdate() && strResult.equals("b") )
				{
					m_iThreat ++;
				}
				else if( !scanData.GetNeedUpdate() && strResult.equals("v") )
				{
					m_iVirusCount ++;
				}
			}
			//a1;n1;v|b;virus name&a2;n2;v|b;bhvlist&
			if( strScanResult == null || strScanResult.equals( "" ) )
				return;
			String[] strAllResultArr = strScanResult.split("&");
			if( strAllResultArr != null && strAllResultArr.length >= 1 )
			{
				for ( int i = 0; i < strAllResultArr.length && m_bScanRun; i++ )
				{
					String[] strSingleResultArr = strAllResultArr[i].split(";");
					// Entries with fewer than three fields are skipped.
					if( strSingleResultArr != null && strSingleResultArr.length >= 3 )
					{
						for ( int j = 0; j < m_listCloudScanData.size() && m_bScanRun; j++ )
						{
							CloudScanDataItem scanData = m_listCloudScanData.get(j);
							// Only items built for upload take server verdicts; cached items were
							// counted in the first pass.
							if( scanData.GetNeedUpdate() ) 
							{
								// 需要更新数据库
								if( scanData.GetSoftID().equals( strSingleResultArr[0] ) )
								{
									// 进行结果写入
									scanData.SetLastScanResult(strSingleResultArr[2]);
									// A "dex" verdict queues the item for dex upload, and the item
									// is stored and counted as a threat "b".
									if( strSingleResultArr[2].equals("dex") )
									{
										// 需要进行dex文件提交
										m_listNeedDex.add(scanData);
										scanData.SetLastScanResult("b");
									}
									m_listCloudScanData.set( j, scanData );
									// 统计扫描结果
									String strResult = scanData.GetLastScanResult();
									if( strResult.equals("b") )
									{
										m_iThreat ++;
									}
									else if( strResult.equals("v") )
									{
										int iVirusIndex = -1;
										// 获得病毒编号
										String strVirusID = strSingleResultArr[3];
										if( strVirusID.startsWith("A") )
										{
											// Virus IDs of the form A<n> map to the zero-based
											// index n-1, so "A12" gives 11; other IDs keep -1.
											iVirusIndex = Integer.parseInt( strVirusID.substring(1) ) -1;
										}
										scanData.SetLastScanVirusIndex(iVirusIndex);
										m_iVirusCount ++;
									}
									// Stops at the first item with the matching package ID, so
									// each entry updates one item.
									break;
								}
							}
						}
					}
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
}
