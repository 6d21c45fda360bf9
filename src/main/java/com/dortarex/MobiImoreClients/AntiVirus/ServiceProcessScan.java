/*
 * Runs one background pass over every installed application when the service is created.
 * Detections are logged to the database, and a single alert is shown if any were found. The
 * service then stops itself. If the engine reports its virus database as unloaded, it is
 * initialized first; when that fails, the database is closed and the service stops with -1.
 * Binding is not supported.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;
import com.dortarex.MobiImoreClients.R;

import java.util.List;

public class ServiceProcessScan extends Service
{
    private DBAdapter        m_dbHelper;
    
    /**
     * Keeps ProcScan off the main thread, where onCreate runs, because scanning every package
     * would block it.
     */
    private class ThreadScanProcess extends Thread
    {
        public void run()
        {
            ProcScan();
        }
    };

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        ThreadScanProcess threadScanProc = new ThreadScanProcess();
        threadScanProc.start();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
    }
    
    private int ProcScan()
    {
        // Opened on the worker thread and closed on both exit paths before stopSelf.
        m_dbHelper = new DBAdapter(this);

        m_dbHelper.OpenDB();
        
        boolean bFlag = AntiVirusEngine.GetVirusDBFlag();
        if (!bFlag)
        {
            boolean bRet = CommonFunc.InitializeVirusDB(this);
            if (!bRet)
            {
                m_dbHelper.CloseDB();
                stopSelf();
                return -1;
            }
        }
        
        PackageManager pkManager = getPackageManager();
        
        List<ApplicationInfo> listAppcations = 
            pkManager.getInstalledApplications(0);
        
        boolean bFindVirus = false;
        
        // There is no cancel flag and no progress reporting; every installed app is checked.
        for (int iIndex = 0; iIndex < listAppcations.size(); iIndex++)
        {
            String strApkPackName = listAppcations.get(iIndex).packageName;
            String strIndexSrcDir = listAppcations.get(iIndex).publicSourceDir;
            try
            {
                int iScanResult = AntiVirusEngine.m_avFunc.ScanFile("", strApkPackName + ".apk", "", 1);
                if (iScanResult >= 0)
                {
                    if (!strApkPackName.equals(""))
                    {
                        String strVirusName = AntiVirusEngine.m_avFunc.GetVirusDetails(iScanResult, 3);
                        String strVirusID =  AntiVirusEngine.m_avFunc.GetVirusDetails(iScanResult, 0);
                        Long lTime = System.currentTimeMillis();
                        String strFileName = listAppcations.get(iIndex).loadLabel(pkManager).toString();
                        m_dbHelper.createlist(strFileName, 
                                strIndexSrcDir,
                                lTime, 
                                "installpkg", 
                                0, 
                                strVirusName,
                                strApkPackName);
                        m_dbHelper.AddScanRecord(strVirusID);
                        bFindVirus = true;
                    }
                }
            }catch(Exception e1){e1.printStackTrace();}
        }
        // Shown at most once per run, however many detections there were.
        if (bFindVirus)
        {
            CommonFunc.ShowAlert(this, getString(R.string.INFORMATION), 
                    getString(R.string.STARTUP_TIP), 1, 1);
        }
        m_dbHelper.CloseDB();
        // Called from the worker thread once the scan is done, so the service lives only for one
        // pass.
        stopSelf();
        return 0;
    }
}
