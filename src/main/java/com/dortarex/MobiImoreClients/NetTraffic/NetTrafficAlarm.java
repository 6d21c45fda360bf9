/*
 * Schedules a repeating broadcast to a given receiver class, either every 30 seconds from now or
 * once an hour on the wall clock, and remembers which rate is active. The constructor builds the
 * one PendingIntent that every registration and the cancel share, so registering a new rate
 * replaces the earlier alarm. RegisterAlarm does nothing when the requested state is already
 * active. UnRegisterAlarm cancels the alarm and clears the state, so the next RegisterAlarm
 * schedules again.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

public class NetTrafficAlarm {

	enum State
	{
		REFRESH_LOW, 	// 每1个小时刷新一次
		REFRESH_HIGH,	// 每30秒刷新一次
	};
	
	private final AlarmManager m_alarmManager;
	private final PendingIntent m_pendingIntent;
	/**
	 * Null means this object has no alarm registered.
	 */
	private State m_currentState = null;
	
	// 定义不同状态的时间间隔
	private static final long m_lHighRefresh = 30 * 1000;
	private static final long m_lLowRefresh = 60 * 60 * 1000;
	
	public NetTrafficAlarm(Service service, Class<? extends BroadcastReceiver> clazz)
	{
		m_alarmManager = (AlarmManager)service.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(service, clazz);
		intent.setAction("com.dortarex.MobiShield.NetTraffic");
		// FLAG_CANCEL_CURRENT cancels any matching existing PendingIntent before this one is
		// created.
		m_pendingIntent = PendingIntent.getBroadcast(service, 0, intent, 
						PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	public boolean RegisterAlarm(State state)
	{
        // Returns true only when the requested state differs from the current one and an alarm was
        // scheduled.
        boolean registered = false;

        // the current state is different from new state, need to register
        // a new alarm.
        if (m_currentState != state) {
            switch (state) {
            case REFRESH_LOW:
                RegisterLowRefreshAlarm();
                break;

            case REFRESH_HIGH:
                RegisterHighRefreshAlarm();
                break;
            }

            // change the current state
            m_currentState = state;

            registered = true;
        }

        return registered;
		
	}
	
	private void RegisterHighRefreshAlarm()
	{
		/*
		 * Register a higher refresh alarm, SystemClock.elapsedRealtime()
		 * will get the current time since boot, the alarm will starts
		 * immediately in this refresh scope.
		 */
		long lCurrentTime = SystemClock.elapsedRealtime();
		// ELAPSED_REALTIME does not wake a sleeping device. The first trigger is now, then every
		// 30 seconds.
		m_alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, 
				lCurrentTime, m_lHighRefresh, m_pendingIntent);
	}
	
	private void RegisterLowRefreshAlarm()
	{
		Calendar calendar = Calendar.getInstance();
		// Moves the start to minute 59, second 0 of the current hour. At 10:20 it starts at
		// 10:59:00. At 10:59:30 the start is already past, so the alarm fires at once and then
		// hourly. Milliseconds are left as they were.
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 0);
		long lStartTime = calendar.getTimeInMillis();
		// RTC_WAKEUP uses wall-clock time and wakes the device for each hourly trigger.
		m_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
				lStartTime, m_lLowRefresh, m_pendingIntent);
	}
	
	public void UnRegisterAlarm()
	{
		m_alarmManager.cancel(m_pendingIntent);
		// Clearing the state lets a later RegisterAlarm with the same state schedule again.
		m_currentState = null;
	}
}
