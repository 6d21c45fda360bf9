/*
 * Runs a virus scan on a background ScanThread and shows its progress in a small dialog-style
 * screen. onCreate reads the scan type (0 fast, 1 full, and 1 when no extras are passed), opens
 * the database and hands it, with the package manager, to the thread. The thread reports through
 * the InterfaceAntiScan callbacks. Each callback copies its arguments and posts the matching UI
 * method with runOnUiThread, so views change only on the main thread. m_bScanRun is set when the
 * scan begins and cleared when it ends or is stopped by the stop button or the Back key; onDestroy
 * stops and joins the thread before closing the database.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;
import com.dortarex.MobiImoreClients.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityScanDialog extends Activity implements InterfaceAntiScan
{
	private DBAdapter mDbHelper;
	private ProgressBar m_probarScan;
	private TextView m_txtScanType;
	private TextView m_txtScanningFileName;
	private TextView m_txtVirusCount;
	private TextView m_txtFilesCount;
	private Button m_btnStopScan;
	private int m_iTotalScanned;
	private int m_iTotalVirus;
	int m_iScanType;
	private boolean m_bScanRun;
	/**
	 * Static and volatile, so the current thread is reachable without this instance; each onCreate
	 * replaces it with a new thread.
	 */
	public static volatile ScanThread m_threadScan;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.scandialog);
        
        mDbHelper=new DBAdapter(this);
        mDbHelper.OpenDB();
        
        m_probarScan = (ProgressBar)findViewById(R.id.progbarScan);
        m_txtScanType = (TextView)findViewById(R.id.txtScanType);
        m_txtScanningFileName = (TextView)findViewById(R.id.txtScanningFileName);
        m_txtVirusCount = (TextView)findViewById(R.id.txtVirusCount);
        m_txtFilesCount = (TextView)findViewById(R.id.txtFilesCount);
        m_btnStopScan = (Button)findViewById(R.id.btnStopScan);
        m_btnStopScan.setOnClickListener(mOnClickStopScanBtn);
        m_iTotalScanned = 0;
        m_iTotalVirus = 0;
        // This default applies only when the intent has no extras; if extras exist without a
        // ScanType key, Bundle.getInt yields 0 and the scan is fast.
        m_iScanType = 1;
        
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	m_iScanType = extras.getInt("ScanType");
        }
        // Any type other than 0 or 1 leaves the scan type label as the layout set it.
        if (0 == m_iScanType)
        	m_txtScanType.setText(R.string.FAST_SCAN);
        if (1 == m_iScanType)
        	m_txtScanType.setText(R.string.FULL_SCAN);

        PackageManager pkManager = getPackageManager();
        // The thread gets the application context, not this activity, and gets this activity as
        // its InterfaceAntiScan callback target.
        m_threadScan = new ScanThread(getApplicationContext(), this, pkManager, mDbHelper, m_iScanType);
        m_threadScan.start();
    }
   
    private View.OnClickListener mOnClickStopScanBtn = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	// The flag makes the stop happen once: repeat clicks, or a click before ScanBegin or
        	// after ScanEnd, do nothing.
        	if (m_bScanRun)
        	{
        		// Clearing the thread's flag asks it to stop, and ScanThreadEnd then posts ScanEnd
        		// so the result alert appears without waiting for the thread to finish.
        		m_threadScan.SetScanRunFlag(false);
        		ScanThreadEnd();
        		m_bScanRun = false;
        	}
        }
    };

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The scan shares mDbHelper, so it is stopped, begun or not, and waited for before the
		// database closes.
		m_threadScan.SetScanRunFlag(false);
		m_bScanRun = false;
		try
		{
			m_threadScan.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		mDbHelper.CloseDB();
	}
    
    public void ScanBegin()
    {
    	// Runs on the UI thread, posted by ScanThreadBegin. The start time, formatted with a fixed
    	// locale and an unpadded hour, is stored under the full-scan key when the type is 1 and
    	// under the fast-scan key for every other type.
    	m_bScanRun = true;
    	
    	Date curDate = new Date();
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd H:mm",Locale.SIMPLIFIED_CHINESE);
        String strLastScanTime = sdFormat.format(curDate);
    	if (1 == m_iScanType)
    		CommonFunc.SetStringPreferences(this, CommonDefine.PREF_KEY_LAST_FULL_SCAN, CommonDefine.PREF_NAME, strLastScanTime);
    	else
    		CommonFunc.SetStringPreferences(this, CommonDefine.PREF_KEY_LAST_FAST_SCAN, CommonDefine.PREF_NAME, strLastScanTime);
    }
    

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dortarex.MobiImoreClients.AntiVirus.InterfaceAntiScan#ScanThreadBegin()
	 */
	@Override
	public void ScanThreadBegin() 
	{
		runOnUiThread(new Runnable() 
	    {
	        public void run()
	        {
	        	ScanBegin();
	        }
	    });
	}
	
	private DialogInterface.OnClickListener OnClickOKBtn_HavenoVirus = new DialogInterface.OnClickListener()
	{
		
		public void onClick(DialogInterface dialog, int which) 
		{
			ActivityScanDialog.this.finish();
		}
	};
	
	private DialogInterface.OnClickListener OnClickOKBtn_HaveVirus = new DialogInterface.OnClickListener()
	{
		
		public void onClick(DialogInterface dialog, int which) 
		{
			Intent intent = new Intent(ActivityScanDialog.this, ActivityVirusLog.class);
		    startActivity(intent);
		    ActivityScanDialog.this.finish();
		}
	};
	
	public void ScanEnd()
	{
		// With zero viruses, an information alert is shown whose OK only closes this screen.
		// Otherwise a warning shows the count formatted into SCAN_TIP, and its OK opens the virus
		// log and then closes this screen.
		m_bScanRun = false;
		if (0 == m_iTotalVirus)
		{
			try 
			{
				CommonFunc.ShowSimpleAlert(ActivityScanDialog.this, getString(R.string.INFORMATION), getString(R.string.SCAN_TIP0), -1, 1, OnClickOKBtn_HavenoVirus, null);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			
		}
		else
		{
			String strTip;
			try 
			{
				strTip = String.format(getString(R.string.SCAN_TIP), m_iTotalVirus);
				CommonFunc.ShowSimpleAlert(ActivityScanDialog.this, getString(R.string.WARNING), 
						strTip, -1, 1, OnClickOKBtn_HaveVirus, null);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dortarex.MobiImoreClients.AntiVirus.InterfaceAntiScan#ScanThreadEnd()
	 */
	@Override
	public void ScanThreadEnd() 
	{
		this.runOnUiThread(new Runnable()
		{ 
            public void run()
            { 
            	ScanEnd();
            }
        });
	}
	
	public void UpdateScanStatus(String strStatus)
	{
		
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dortarex.MobiImoreClients.AntiVirus.InterfaceAntiScan#UpdateScanStatusThread(java.lang.String)
	 */
	@Override
	public void UpdateScanStatusThread(String strStatus) 
	{
	}

	public void UpdateScanFile(String strName, boolean bFoundVirus)
	{
		m_txtScanningFileName.setText(strName);
		// The counters are changed only on the UI thread, because UpdateScanFileThread posts here;
		// the shown virus total is rewritten after every file.
		m_iTotalScanned ++;
		if (bFoundVirus)
			m_iTotalVirus ++;
		m_txtVirusCount.setText("" + m_iTotalVirus);
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.dortarex.MobiImoreClients.AntiVirus.InterfaceAntiScan#UpdateScanFileThread(java.lang.String, boolean)
	 */
	@Override
	public void UpdateScanFileThread(String strName, boolean bFoundVirus) 
	{
		final String strFileName = strName;
		final boolean bFound = bFoundVirus;
		this.runOnUiThread(new Runnable() 
		{ 
            public void run() 
            { 
            	UpdateScanFile(strFileName, bFound);
            }
        });
	}

	public void UpdateScanProgress(int iTotal, int iScanned)
	{
		// The percent is an integer and truncated: 37 of 150 files gives 3700 / 150 = 24.
		int iPercent = iScanned * 100 / iTotal;
		m_probarScan.setProgress(iPercent);
		m_txtFilesCount.setText("" + iScanned);
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.dortarex.MobiImoreClients.AntiVirus.InterfaceAntiScan#UpdateProgressThread(int, int)
	 */
	@Override
	public void UpdateProgressThread(int iTotal, int iScanned)
	{
		final int iTotalFiles = iTotal;
		final int iScannedFiles = iScanned;
		this.runOnUiThread(new Runnable() 
		{
            public void run() 
            {
            	UpdateScanProgress(iTotalFiles, iScannedFiles);
            } 
        });
	}

	/**
	 * Back is always consumed and never passed to the superclass, so it does not close the screen.
	 * During a scan it stops the scan the same way the stop button does, and the screen then
	 * closes through the result alert's OK.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
            boolean isOK = false;
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
            	if (m_bScanRun)
            	{
            		m_threadScan.SetScanRunFlag(false);
            		ScanThreadEnd();
            		m_bScanRun = false;
            	}
            	
                isOK = true;
            }
            else
            {
                isOK = super.onKeyDown(keyCode, event);
            }
           
            return isOK;
    }
}
