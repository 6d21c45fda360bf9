/*
 * Schedules a repeating wake-up alarm that broadcasts the update action to AlarmReceiver, and
 * cancels that alarm when the service is destroyed.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public class ServiceUpdateVirusDB extends Service
{
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent i = new Intent(this, AlarmReceiver.class);
		i.setAction("com.dortarex.MobiShield.UpdateVirusDB");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

		// 开机计时的30秒后首次触发，之后每8小时一次
		long lFirstTime = SystemClock.elapsedRealtime() + 30 * 1000;
		// INTERVAL_DAY / 3 is 8 hours; ELAPSED_REALTIME_WAKEUP counts time since boot, including
		// sleep, and wakes the device to deliver.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				lFirstTime, 
				AlarmManager.INTERVAL_DAY / 3, 
				sender);
	}
	
	@Override
	public void onDestroy()
	{
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent i = new Intent(this, AlarmReceiver.class);
		i.setAction("com.dortarex.MobiShield.UpdateVirusDB");
		PendingIntent pi = PendingIntent.getBroadcast(this, 
				0, 
				i, 
				PendingIntent.FLAG_CANCEL_CURRENT);
		// Cancelling matches the scheduled alarm because the intent has the same component, action
		// and request code 0.
		am.cancel(pi);
		
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int arg1) 
	{
		super.onStart(intent, arg1);
	}

}
