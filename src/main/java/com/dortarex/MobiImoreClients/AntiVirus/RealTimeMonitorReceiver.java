/*
 * Scans each newly installed package as soon as the system announces it. onReceive starts a thread
 * for a package-added broadcast. That thread looks up the package's APK path, loads the virus
 * database if the engine flag says it is not loaded, and scans the APK. A detection is written
 * through DBAdapter and shown in ActivityMonitorPrompt, started as a new task. A clean result
 * posts a notification that opens ActivityMobiShield.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;
import com.dortarex.MobiImoreClients.R;

public class RealTimeMonitorReceiver extends BroadcastReceiver{
	
	private static final String m_strPkgAdded = "android.intent.action.PACKAGE_ADDED";
	
	private DBAdapter m_dbHelper;
	private long m_lTime;
	private String m_strFileName;
		
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String strAction = intent.getAction();
		// For package broadcasts the data URI has the form package:<name>, so the scheme-specific
		// part is the package name.
		String strPackage = intent.getData().getSchemeSpecificPart();
		
		if(strAction.equals(m_strPkgAdded))//监听安装状态
		{
			// The scan runs on its own thread so that onReceive returns quickly.
			ThreadScanPackage threadScan = new ThreadScanPackage(context, strPackage);
			threadScan.start();
		}
	}
	
	private int ScanPackage(Context context,String strPkgName)
	{
		// A fresh DBAdapter is opened for each scan and closed at the end of the method; after a
		// NameNotFoundException the catch falls through to CloseDB as well.
		m_dbHelper = new DBAdapter(context);
		m_dbHelper.OpenDB();
		PackageManager pkgManager = context.getPackageManager();
		try 
		{
			PackageInfo pkgInfo = pkgManager.getPackageInfo(strPkgName, 0);			
			// publicSourceDir is the APK path that other apps can read, and it is the path passed
			// to the native scanner.
			String strPkDir = pkgInfo.applicationInfo.publicSourceDir;
			boolean bFlag = AntiVirusEngine.GetVirusDBFlag();
        	if(!bFlag)
        	{
        		CommonFunc.InitializeVirusDB(context);
        	}
			// Scan mode 0, with the package name plus ".apk" as the second argument; a result of
			// zero or more is the index of the matched virus.
			int iVirusIndex = AntiVirusEngine.m_avFunc.ScanFile(strPkDir, strPkgName + ".apk", "", 0);
			if(iVirusIndex >= 0) 
			{
				// Detail type 3 gives the virus name and type 0 its ID, the same pair
				// SDCardListener uses.
				String strVirusName = AntiVirusEngine.m_avFunc.GetVirusDetails(iVirusIndex, 3);
				String strVirusID = AntiVirusEngine.m_avFunc.GetVirusDetails(iVirusIndex, 0);
				m_lTime=System.currentTimeMillis();
				m_strFileName = pkgInfo.applicationInfo.loadLabel(pkgManager).toString();
				// The returned row ID goes to the prompt so it can refer to this record;
				// "installpkg" marks the source as an install, where SDCardListener stores the
				// file extension.
				long lRowID = m_dbHelper.createlist(m_strFileName,strPkDir,m_lTime,"installpkg",0,strVirusName,strPkgName);
				m_dbHelper.AddScanRecord(strVirusID);
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				intent.setClass(context, ActivityMonitorPrompt.class);
				// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
				// is not an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				bundle.putLong("Mobi_VirusRowID", lRowID);
				bundle.putString("Mobi_pakgname", strPkgName);
				bundle.putString("Mobi_filename", m_strFileName);
				bundle.putString("Mobi_filepath", strPkDir);
				bundle.putString("Mobi_virusname", strVirusName);			
				intent.putExtras(bundle);
				context.startActivity(intent);				
			}
			else
			{
				String strAppName = pkgInfo.applicationInfo.loadLabel(pkgManager).toString();
				String strTitle = context.getString(R.string.MobiShield);
				// APP_IS_SAFE is a format string that takes the app label as its argument.
				String strContent = String.format(context.getString(R.string.APP_IS_SAFE), strAppName);
				NotificationManager ntfManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification ntf = new Notification(R.drawable.mobiimore, strTitle, System.currentTimeMillis());
				Intent contentIntent = new Intent(context, ActivityMobiShield.class);
				// SINGLE_TOP reuses an ActivityMobiShield already at the top of the stack instead
				// of adding another.
				contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, 0);
						
				ntf.setLatestEventInfo(context, strTitle, strContent, pendingIntent);
				// The fixed id 20000 makes each clean result replace the previous notification
				// instead of stacking.
				ntfManager.notify(20000, ntf);
				
			}
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		m_dbHelper.CloseDB();
		// Returns 0 on every path; the outcome shows only through the database, the prompt or the
		// notification.
		return 0;
	}
	
	/**
	 * Carries the context and package name into the worker thread.
	 */
	private 	class 		ThreadScanPackage		extends Thread
	{
		private Context m_context;
		private String 	m_strPackage;
		
		public ThreadScanPackage(Context context, String strPkg)
		{
			m_context = context;
			m_strPackage = strPkg;
		}
		
		public void run()
		{
			ScanPackage(m_context, m_strPackage);
		}
	}
}
