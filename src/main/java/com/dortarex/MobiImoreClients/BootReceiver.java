package com.dortarex.MobiImoreClients;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortarex.MobiImoreClients.AntiVirus.ServiceProcessScan;
import com.dortarex.MobiImoreClients.AntiVirus.ServiceRealTimeMonitor;
import com.dortarex.MobiImoreClients.AntiVirus.ServiceUpdateVirusDB;
import com.dortarex.MobiImoreClients.NetTraffic.ServiceNetTraffic;

//添加接收开机自启广播
public class BootReceiver extends BroadcastReceiver {

	/**
	 * Each service below is started once the boot broadcast arrives.
	 */
	static final String m_strAction = "android.intent.action.BOOT_COMPLETED";
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(m_strAction))
		{
			// The real-time monitor and traffic services depend on flags stored in
			// "DortaRex_MobiImoreClient". Both flags default to true when never saved. The virus
			// database update and process scan services always start.
			boolean bEnableMonitor = CommonFunc.GetBooleanPreferences(context, CommonDefine.PREF_KEY_ENABLE_MONITOR, 
					CommonDefine.PREF_NAME, true);
			if(bEnableMonitor)
			{
				//启动实时监控服务
				Intent intentServiceMonitor = new Intent(context, ServiceRealTimeMonitor.class);
				context.startService(intentServiceMonitor);
			}
			
			//启动病毒库更新服务
			Intent intentServiceUpdate = new Intent(context, ServiceUpdateVirusDB.class);
			context.startService(intentServiceUpdate);
			
			//启动进程危险度检测服务
			Intent intentServiceProcScan = new Intent(context, ServiceProcessScan.class);
			context.startService(intentServiceProcScan);
			
			boolean bEnableTrafficMonitor = CommonFunc.GetBooleanPreferences(context, CommonDefine.PREF_KEY_ENABLE_TRAFFIC_MONITOR, 
					CommonDefine.PREF_NAME, true);
			if(bEnableTrafficMonitor)
			{
				//启动流量监控服务
				Intent serviceNetTraffic = new Intent(context, ServiceNetTraffic.class);
				context.startService(serviceNetTraffic);
			}
		}
	}

}
