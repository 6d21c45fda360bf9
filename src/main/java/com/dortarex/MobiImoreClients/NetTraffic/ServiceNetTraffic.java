/*
 * Keeps a traffic alarm registered for as long as the service lives. Each start command and each
 * WiFi state change broadcast asks NetTrafficAlarm to register at REFRESH_HIGH, and destroying the
 * service removes both the broadcast receiver and the alarm. onBind returns null, so the service
 * can only be started, never bound.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.IBinder;

public class ServiceNetTraffic extends Service
{
    private NetTrafficAlarm m_trafficAlarm;

    private final BroadcastReceiver WIFIStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            RegisterAlarm();
        }
    };

    private void RegisterAlarm()
    {
        m_trafficAlarm.RegisterAlarm( NetTrafficAlarm.State.REFRESH_HIGH );
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before the receiver is registered, so a broadcast that arrives right away never
        // sees a null alarm.
        m_trafficAlarm = new NetTrafficAlarm( this, NetTrafficAlarmReceiver.class );

        IntentFilter intentFilter = new IntentFilter( WifiManager.WIFI_STATE_CHANGED_ACTION );
        registerReceiver( WIFIStateReceiver, intentFilter );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Undoes the registerReceiver call in onCreate; without it the receiver would stay
        // registered after the service is gone.
        unregisterReceiver( WIFIStateReceiver );

        m_trafficAlarm.UnRegisterAlarm();
    }

    @Override
    public void onStart( Intent intent, int startId )
    {
        super.onStart( intent, startId );

        RegisterAlarm();
    }
}
