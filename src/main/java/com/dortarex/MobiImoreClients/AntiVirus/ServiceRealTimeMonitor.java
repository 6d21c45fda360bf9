/*
 * Stays alive to watch for new and replaced packages through a broadcast receiver, and watches the
 * external storage root through an SDCardListener. The listener shares the database opened here.
 * onDestroy releases the receiver, the watcher and then the database.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;

import com.dortarex.MobiImoreClients.DBAdapter;

public class ServiceRealTimeMonitor extends Service
{
    private static final String m_strPkgAdded = 
    	"android.intent.action.PACKAGE_ADDED";
    private static final String m_strPkgReplaced =
    	"android.intent.action.PACKAGE_REPLACED";
    private RealTimeMonitorReceiver m_receiver;
    private DBAdapter m_dbHelper;
    private SDCardListener m_sdListener;

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		m_receiver = new RealTimeMonitorReceiver();
		
		// Both filters need the "package" data scheme because these broadcasts carry a package
		// URI; without a scheme they would never match.
		IntentFilter filterPkgAdd = new IntentFilter();
		filterPkgAdd.addAction(m_strPkgAdded);
		filterPkgAdd.addDataScheme("package");
		registerReceiver(m_receiver, filterPkgAdd);
		
		IntentFilter filterPkgRep = new IntentFilter();
		filterPkgRep.addAction(m_strPkgReplaced);
		filterPkgRep.addDataScheme("package");
		registerReceiver(m_receiver, filterPkgRep);
		
		m_dbHelper = new DBAdapter(this);
		// Stays open for the listener's whole life and is closed only in onDestroy.
		m_dbHelper.OpenDB();
		m_sdListener = new SDCardListener(Environment.getExternalStorageDirectory().getAbsolutePath(), m_dbHelper, this);
		m_sdListener.startWatching();
	}
	
	@Override
	public void onDestroy()
	{
		// Receiver and watcher are stopped before the database closes, so that no late callback
		// writes to a closed database.
		unregisterReceiver(m_receiver);
		m_sdListener.stopWatching();
		m_dbHelper.CloseDB();
		
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
	      return super.onUnbind(intent);
	}
}
