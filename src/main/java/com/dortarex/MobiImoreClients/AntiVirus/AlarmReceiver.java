/*
 * Runs a background virus-database update when a broadcast with the update action arrives, and
 * reports the outcome back through a Handler. onReceive checks the shared update flag in
 * UpdateManager, sets it and starts a worker thread. The thread asks UpdateManager whether an
 * update is needed, runs UpdateVirusDB when only the virus database needs updating, posts a result
 * code to the handler and clears the flag. The handler rebroadcasts a database-updated action on
 * success and shows alerts for the must-update and new-version codes; other codes reach it but
 * take no branch.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.R;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Result codes the worker thread posts to the handler as Message.what.
	 */
	private static final int UPDATE_FINISHED 	= 0;
	private static final int CONNECT_ERROR 		= 1;
	private static final int HAVE_NO_UPDATE 	= 2;
	private static final int UPDATE_FAILED 		= 3;	
	private static final int MUST_UPDATE_ASK 	= 4;
	private static final int UPDATE_ASK 		= 5;
	
	private static final String m_strActionUpdateVirusDB 	 = "com.dortarex.MobileShield.UPDATE_VIRUSDB";
	
	/**
	 * Static so the handler and the worker thread, which run after onReceive returns, can still
	 * reach a context; each new broadcast overwrites it.
	 */
	private static Context m_Context = null;
	
	/**
	 * A no-argument Handler binds to the Looper of the thread that creates the receiver, so
	 * results posted by the worker are handled there instead of on the worker thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Intent intent;		
			switch (msg.what)
			{
				case AlarmReceiver.UPDATE_FINISHED:
					intent = new Intent(AlarmReceiver.m_strActionUpdateVirusDB);
					m_Context.sendBroadcast(intent);
					break;
					
				case AlarmReceiver.MUST_UPDATE_ASK:
					CommonFunc.ShowAlert(m_Context, m_Context.getString(R.string.INFORMATION), m_Context.getString(R.string.MUST_UPDATE), 2,2);
					break;
					
				case AlarmReceiver.UPDATE_ASK:
					CommonFunc.ShowAlert(m_Context, m_Context.getString(R.string.INFORMATION), m_Context.getString(R.string.FIND_NEW_VERSION), 2,2);
					break;
			}
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		m_Context = context;
		String strAction = intent.getAction();
		if(strAction.equals("com.dortarex.MobiShield.UpdateVirusDB"))
		{
			// The flag keeps a second update thread from starting while one is running; it is set
			// before start() so another broadcast arriving meanwhile already sees it as true.
			boolean bFlagUpdateVirusDB = UpdateManager.GetUpdateFlag();
			if(!bFlagUpdateVirusDB)
			{
				ThreadUpdateVirusDB threadUpdateVirusDB = new ThreadUpdateVirusDB();
				UpdateManager.SetUpdateFlag(true);
				threadUpdateVirusDB.start();
			}
		}		
	}
	
	private class ThreadUpdateVirusDB extends Thread
	{
		public void run()
		{
			UpdateManager.SetUpdateFlag(true);
			int iNeedUpdate = UpdateManager.IsNeedUpdate(m_Context);
			switch(iNeedUpdate)
			{
				// A return of -1 from IsNeedUpdate is treated as a connection failure.
				case -1:
					handler.sendEmptyMessage(CONNECT_ERROR);
					break;
					
				case UpdateManager.NOT_NEED_UPDATE:
					handler.sendEmptyMessage(HAVE_NO_UPDATE);
					break;
					
				case UpdateManager.ONLY_VIRUSDB_NEED_UPDATE:
					int iUpdateVirusDB = UpdateManager.UpdateVirusDB(m_Context);
					// -1 from UpdateVirusDB counts as failure; any other value counts as finished
					// and leads to the database-updated broadcast.
					if(-1 == iUpdateVirusDB)
					{
						handler.sendEmptyMessage(UPDATE_FAILED);
					}
					else
					{
						handler.sendEmptyMessage(UPDATE_FINISHED);
					}
					break;
					
				// Any other return value posts no message.
				default:
					break;
			}
			// Cleared after every branch of the switch, the default case included, so the next
			// alarm can start a new update.
			UpdateManager.SetUpdateFlag(false);
		}
	}
}
