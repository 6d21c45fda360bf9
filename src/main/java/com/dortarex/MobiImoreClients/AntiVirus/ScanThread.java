/*
 * Scans installed applications, and in full mode also APK files under external storage, with the
 * antivirus engine on a worker thread. Each detection is written to the database, and progress for
 * each item goes back through the scan interface. run() calls StartScan, which picks FastScan for
 * type 0 and FullScan otherwise; type 2 also suppresses the begin and end callbacks. Every loop
 * step checks m_bScanRun, which another thread clears through SetScanRunFlag. A cleared flag stops
 * the scan after the current item and also skips the end callback.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;

import java.util.List;
import java.util.Vector;

public class ScanThread extends Thread
{
    private InterfaceAntiScan   m_interfaceScan;
    private PackageManager      m_packageManager;
    private DBAdapter           mDbHelper;
    int m_iScanType;//进行何种类型的扫描，0为快速扫描，其他为全盘扫描；为2时不回调开始和结束。
    /**
     * Per-item scratch values, overwritten on every loop iteration of either scan.
     */
    private String strPath = "";
    private long   lTime   = 0;
    private String strFileName = "";
    private String strFileType = "";
    
    /**
     * Volatile so that a write from another thread is seen by this thread's loop checks; it starts
     * true and changes only through SetScanRunFlag or direct assignment.
     */
    public volatile boolean m_bScanRun = true;
    
	public ScanThread(Context context, InterfaceAntiScan interfaceScan, 
			   PackageManager packageManager, 
			   DBAdapter dbHelper,
			   int iScanType)
	{
	    m_interfaceScan = interfaceScan;
	    m_packageManager = packageManager;
	    mDbHelper = dbHelper;
	    m_iScanType = iScanType;
	}
	
	public void SetScanRunFlag(boolean bFlag)
	{
	    m_bScanRun = bFlag;
	}
	
	@Override
	public void run()
	{
	    // Attaches a Looper to this worker thread, which Android requires before any code running
	    // on it creates a Handler.
	    Looper.prepare();
	    
	    if (2 != m_iScanType)
	        m_interfaceScan.ScanThreadBegin();
	    
	    StartScan();
	    
	    // After a cancelled scan the end callback is not sent, so the listener must treat the
	    // cancellation as the end.
	    if (m_bScanRun)
	    {
	        if (2 != m_iScanType)
	            m_interfaceScan.ScanThreadEnd();
	    }
	}
	
	// 按扫描类型执行扫描
	private int StartScan()
	{
	    // Every value other than 0, including 2, runs the full scan, so type 2 means a full scan
	    // without begin and end callbacks.
	    if (m_iScanType == 0)
	    {
	        // 快速扫描
	        FastScan();
	    }
	    else
	    {
	        // 全盘扫描
	        FullScan();
	    }
	    
	    return 0;
	}
	
	// 执行全盘扫描
	private int FullScan()
	{
        // Progress counts installed apps first and then storage files against a single total.
        // Example: 40 apps and 100 files give a total of 140; app index 9 reports 10, and file
        // index 0 reports 41.
        boolean bHasSDCard = CommonFunc.IsHasSDCard();
        Vector<FileInfoItem> vectorFile = null;
        int iFileCount = 0;
        if (bHasSDCard)
        {
            FileContainer fileContainer = new FileContainer();
            // Resets the container's collected list and count before a new traversal.
            fileContainer.ClearVectorData();

            String strRoot = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            // With a null or empty root, vectorFile stays null and iFileCount stays 0, so the
            // total covers apps only.
            if (strRoot != null) {
                if (! strRoot.equals("")) {
                    vectorFile = fileContainer.TraversalDir(strRoot);
                    iFileCount = fileContainer.GetAllFileCount();
                }
            }
        }
        
        List<ApplicationInfo> listAppcations = 
            m_packageManager.getInstalledApplications(0);
        int iPkFileCount = listAppcations.size();
        int iTotal = iFileCount + iPkFileCount;
        int iCurProcessIndex = 0;
        // The loop ends early as soon as m_bScanRun is cleared, leaving the remaining apps
        // unscanned.
        for (int iIndex = 0; iIndex < iPkFileCount && m_bScanRun; iIndex++) 
        {
            boolean bFindVirus = false;
            String strApkPackName = listAppcations.get(iIndex).packageName;
            String strIndexSrcDir = listAppcations.get(iIndex).publicSourceDir;
            strFileName = listAppcations.get(iIndex).loadLabel(m_packageManager).toString();
            
            try
            {
                // 扫描安装包
                int iScanResult = AntiVirusEngine.m_avFunc.ScanFile(strIndexSrcDir, strApkPackName + ".apk", "", 0);
                // A result of 0 or more identifies a detection that GetVirusDetails can describe;
                // detail 3 is stored as the virus name and detail 0 as the ID added to the scan
                // record. A negative result counts as clean.
                if (iScanResult >= 0)
                {
                    bFindVirus = true;
                    String strVirusName = AntiVirusEngine.m_avFunc.GetVirusDetails(iScanResult, 3);
                    String strVirusID =  AntiVirusEngine.m_avFunc.GetVirusDetails(iScanResult, 0);
                    lTime = System.currentTimeMillis();
                    // Installed-app hits are stored with type "installpkg" and carry the package
                    // name, unlike file hits.
                    mDbHelper.createlist(strFileName, strIndexSrcDir, lTime, "installpkg", 0, strVirusName, strApkPackName);
                    mDbHelper.AddScanRecord(strVirusID);
                }
            }catch(Exception e){
                e.printStackTrace();
                // A failing item is skipped without a progress callback; the next item still
                // reports its own index, so the bar jumps over the gap.
                continue;
            }
            
            iCurProcessIndex = iIndex + 1;
            m_interfaceScan.UpdateScanFileThread(strFileName, bFindVirus);
            m_interfaceScan.UpdateProgressThread(iTotal, iCurProcessIndex);
            try
            {
                // The 50 ms pause per item throttles UI updates, so a scan of N items takes at
                // least N × 50 ms. An interrupt is only logged and the scan goes on.
                Thread.sleep(50);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        
        // Second phase: the files gathered from external storage, reached only when an SD card was
        // detected.
        if (bHasSDCard)
        {
            for (int i = 0; i < vectorFile.size() && m_bScanRun; i++)
            {
                // update status of searching item
                boolean bFindVirus = false;
                strPath = vectorFile.get(i).GetPath();
                strFileName = CommonFunc.GetFileNameFromPath(strPath);
                strFileType = CommonFunc.GetFileExtion(strPath);
                boolean bIsScanFileType = false;
                
                // Only APK files are sent to the engine; other files are still counted and
                // reported as clean so that progress advances.
                boolean bIsApkFile = CommonFunc.IsApkFile(strPath);
                if (bIsApkFile)
                {
                    bIsScanFileType = true;
                }
                
                if (bIsScanFileType)
                {
                    try
                    {
                        // 扫描文件
                        int iScanResult = AntiVirusEngine.m_avFunc.ScanFile(strPath, "", "", 0);
                        if (iScanResult >= 0)
                        {
                            bFindVirus = true;
                            String strVirusName = AntiVirusEngine.m_avFunc.GetVirusDetails(iScanResult, 3);
                            String strVirusID =  AntiVirusEngine.m_avFunc.GetVirusDetails(iScanResult, 0);
                            lTime = System.currentTimeMillis();
                            // File hits store the file extension as their type and an empty
                            // package name.
                            mDbHelper.createlist(strFileName, strPath, lTime, strFileType, 0, strVirusName, "");
                            mDbHelper.AddScanRecord(strVirusID);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        continue;
                    }
                }
                
                // Offset by the app count so that file progress continues where the app phase
                // stopped.
                iCurProcessIndex = i + iPkFileCount + 1;
                m_interfaceScan.UpdateScanFileThread(strFileName, bFindVirus);
                m_interfaceScan.UpdateProgressThread(iTotal, iCurProcessIndex);
                try
                {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } // end for
        }
	    
	    return 0;
	}
	
	// 执行快速扫描，只扫描应用程序
	private int FastScan()
	{
	    // The quick scan looks only at installed apps and asks the engine by package name with
	    // mode 1 and an empty path; the total is the app count.
	    List<ApplicationInfo> listAppcations = 
	        m_packageManager.getInstalledApplications(0);
	    int iPkFileCount = listAppcations.size();
	    int iTotal = iPkFileCount;
	    for (int iIndex = 0; iIndex < listAppcations.size() && m_bScanRun; iIndex++)
	    {
	        boolean bFindVirus = false;
	        String strApkPackName = listAppcations.get(iIndex).packageName;
	        String strIndexSrcDir = listAppcations.get(iIndex).publicSourceDir;
	        
	        strFileName = listAppcations.get(iIndex).loadLabel(m_packageManager).toString();
	        
	        try
	        {
	            int iScanResult = AntiVirusEngine.m_avFunc.ScanFile("", strApkPackName + ".apk", "", 1);
	            if (iScanResult >= 0)
	            {
	                // A hit is ignored when the package name is empty, so it is neither recorded
	                // nor reported as a virus.
	                if (!strApkPackName.equals(""))
	                {
	                    bFindVirus = true;
	                    String strVirusName = AntiVirusEngine.m_avFunc.GetVirusDetails(iScanResult, 3);
	                    String strVirusID =  AntiVirusEngine.m_avFunc.GetVirusDetails(iScanResult, 0);
	                    
	                    lTime = System.currentTimeMillis();
	                    mDbHelper.createlist(strFileName, 
	                            strIndexSrcDir,
	                            lTime, 
	                            "installpkg", 
	                            0, 
	                            strVirusName,
	                            strApkPackName);
	                    mDbHelper.AddScanRecord(strVirusID);
	                }
	            }
	        }catch(Exception e1){
	            e1.printStackTrace();
	            continue;
	        }
	        
	        int iCurProcessIndex = iIndex+1;
            m_interfaceScan.UpdateScanFileThread(strFileName, bFindVirus);
            m_interfaceScan.UpdateProgressThread(iTotal, iCurProcessIndex);
            
            try
	        {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
	    }
	    
	    return 0;
	}
}
