/*
 * Watches one directory through FileObserver and scans files as they are created or modified.
 * onEvent records the full path and, for CREATE and MODIFY, starts a thread that loads the virus
 * database if needed. That thread then scans the file unless CommonFunc classes it as an APK. A
 * detection is stored through the DBAdapter passed in and shown in ActivityMonitorPrompt.
 * FileObserver does not follow subdirectories, so only direct children of the watched path produce
 * events.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.Log;

import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;

public class SDCardListener extends FileObserver {

    private   long m_lTime =0;
    private   String m_strFileName = "";
    private   String m_strFilePath = "";
    private   String m_strFileType = "";
    private   DBAdapter m_dbHelper;
    private   Context m_context;
    private   String m_strDir;
    
    public SDCardListener(String strPath, DBAdapter dbHelper, Context context) 
    {
    	super(strPath);
    	m_strDir = strPath;
    	m_dbHelper = dbHelper;
    	m_context = context;
    }

	@Override
	public void onEvent(int iEvent, String strPath)
	{
		// strPath is relative to the watched directory; the scan and a later delete need the full path.
		this.m_strFilePath = m_strDir + "/" + strPath;
		switch(iEvent)
		{
			case FileObserver.CREATE:
				Log.e("SDCardListener", "CREATE path:" + strPath);
				StartScanFile();
				break;
				
			case FileObserver.DELETE:
				Log.e("SDCardListener", "DELETE path:" + strPath);
				break;
				
			case FileObserver.MODIFY://修改过事件
				Log.e("SDCardListener", "MODIFY path:" + strPath);
				
				StartScanFile();
				break;
				
			default:
				break;
		}
	}

	/**
	 * Each call starts a new thread, so a file modified several times can be scanned once per
	 * MODIFY event.
	 */
	private void StartScanFile()
	{
		Thread thread=new Thread()
		{
			@Override
			public void run()
			{
				boolean bFlag = AntiVirusEngine.GetVirusDBFlag();
	        	if(!bFlag)
	        	{
	        		CommonFunc.InitializeVirusDB(m_context);
	        	}
				boolean bIsApk = CommonFunc.IsApkFile(m_strFilePath);
				// Files classed as APKs are skipped here; only other files reach the scanner.
				if(!bIsApk)
				{
					int iVirusIndex = AntiVirusEngine.m_avFunc.ScanFile(m_strFilePath, "", "", 0);//扫描该文件
					
					// Index 0 is the first entry of the database, so it counts as a find like everywhere else.
					if(iVirusIndex >= 0)//发现病毒
					{
						String strVirusName = AntiVirusEngine.m_avFunc.GetVirusDetails(iVirusIndex, 3);	//病毒名
						String strVirusID = AntiVirusEngine.m_avFunc.GetVirusDetails(iVirusIndex, 0);			//病毒的ID
						m_lTime=System.currentTimeMillis();		
						m_strFileName = CommonFunc.GetFileNameFromPath(m_strFilePath);
						m_strFileType = CommonFunc.GetFileExtion(m_strFilePath);//判断是什么类型，直接拿后缀来判断
						// The extension fills the column where RealTimeMonitorReceiver stores
						// "installpkg", and the empty last argument stands where that receiver
						// passes a package name.
						m_dbHelper.createlist(m_strFileName,m_strFilePath,m_lTime,m_strFileType,0,strVirusName,"");				
						m_dbHelper.AddScanRecord(strVirusID);							
				
						Bundle bundle = new Bundle();
						Intent intent = new Intent();
						intent.setClass(m_context, ActivityMonitorPrompt.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Empty because this is a file on storage rather than an installed
						// package; unlike the install scan, no row ID is put in the bundle.
						bundle.putString("Mobi_pakgname","");
						bundle.putString("Mobi_filepath", m_strFilePath);
						bundle.putString("Mobi_filename", m_strFileName);
						bundle.putString("Mobi_virusname", strVirusName);
						intent.putExtras(bundle);
						m_context.startActivity(intent);							
					}
				}
			}
		};
		thread.start();
	}
    
}
