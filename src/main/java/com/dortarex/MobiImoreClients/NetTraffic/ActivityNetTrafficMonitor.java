/*
 * Shows today's and this month's mobile and Wi-Fi usage, the monthly mobile limit, what remains of
 * it and a status line, all read from shared preferences. Each resume clears two notifications,
 * registers for the update broadcast and starts a worker thread. That thread reads the counters
 * and formats them into the string fields, then posts message 0 so RefreshUI copies the strings
 * into the views on the UI thread. While registered, each update broadcast repeats the same
 * computation on the UI thread and calls RefreshUI directly. onPause unregisters the receiver, so
 * broadcasts are handled only between resume and pause.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.R;

public class ActivityNetTrafficMonitor extends Activity{
	private ImageButton m_Btn_Title;
	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	
	private TextView m_textTodayMobile;
	private TextView m_textMonthMobile;
	private TextView m_textLimitMonth;
	private TextView m_textRemainMobile;	
	private TextView m_textTodayWifi;
	private TextView m_textMonthWifi;
	private TextView m_textLimitStatus;
	
	/**
	 * Formatted byte sizes shared between their writers, the worker thread or the receiver, and
	 * their reader, RefreshUI; they must be filled before RefreshUI runs.
	 */
	private String m_strTodayMobile;
	private String m_strMonthMobile;
	private String m_strRemainMobile;
	private String m_strTodayWifi;
	private String m_strMonthWifi;
	
	/**
	 * Action of the broadcast that triggers a redraw; the receiver ignores intents carrying any
	 * other action.
	 */
	private static final String m_strUpdateNetTrafficData = "com.dortarex.MobiShield.NetTraffic.Update_NetTrafficData";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView; its layout is then
		// applied with setFeatureInt afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.nettrafficmonitor);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		
		getWindow().setBackgroundDrawableResource(R.color.white);
		
		//提前设置title
        m_logo_image = (ImageView) findViewById(R.id.imgLogo);
        // The shared title bar layout is reused with only the title text showing; the logo, app
        // name and button are hidden.
        m_logo_image.setVisibility(View.GONE);
        m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
        m_MobiSafe.setVisibility(View.GONE);
        m_Title = (TextView) findViewById(R.id.txtTitle);
        m_Title.setVisibility(View.VISIBLE);
        m_Title.setText(getString(R.string.TRAFFIC_MONITOR));        
        m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
        m_Btn_Title.setVisibility(View.GONE);	
        
        m_textTodayMobile = (TextView)findViewById(R.id.textTodayMobile);
        m_textMonthMobile = (TextView)findViewById(R.id.textMonthMobile);
        m_textLimitMonth = (TextView)findViewById(R.id.textLimitMonth);
        m_textRemainMobile = (TextView)findViewById(R.id.textRemainMonth);
        m_textTodayWifi = (TextView)findViewById(R.id.textTodayWIFI);
        m_textMonthWifi = (TextView)findViewById(R.id.textMonthWIFI);
        m_textLimitStatus = (TextView)findViewById(R.id.textLimitStatus);   
	}
	
	/**
	 * Built as a field while the activity is constructed on the UI thread, so handleMessage runs
	 * there. Message 0 is the worker thread's signal that the string fields are ready.
	 */
	private Handler handler = new Handler(){  
        public void handleMessage(Message msg) {  
        	switch (msg.what) {                    	
        		case 0:      
        			RefreshUI();	                    	
        			break;
				default:
					break;
        	}  
        }	  
    };
    
    private void RefreshUI()
    {
    	long lLimitMonth;  
        
    	// The limit is stored as an int count of megabytes and shown with an M suffix; 0, the
    	// default, means no limit is set.
    	lLimitMonth = CommonFunc.GetIntPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
    	
        m_textTodayMobile.setText(getString(R.string.DAY_TRAFFIC) + m_strTodayMobile);        
        m_textMonthMobile.setText(getString(R.string.MONTH_TRAFFIC) + m_strMonthMobile);
        m_textTodayWifi.setText(getString(R.string.DAY_TRAFFIC) + m_strTodayWifi);        
        m_textMonthWifi.setText(getString(R.string.MONTH_TRAFFIC) + m_strMonthWifi);
        
        m_textLimitMonth.setText(getString(R.string.LIMIT_MONTH_TRAFFIC) + lLimitMonth + "M");
        m_textRemainMobile.setText(getString(R.string.REMAIN_MONTH_TRAFFIC) + m_strRemainMobile);       
        
        //a monthly limit is set
        if(lLimitMonth > 0)
        {
        	m_textLimitMonth.setText(getString(R.string.LIMIT_MONTH_TRAFFIC) + lLimitMonth + "M");
        	//calculate the limit value           
            int iMonthWarning = CommonFunc.GetIntPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
            long lMonthLimit = CommonFunc.GetIntPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
            long lMonthMobile = CommonFunc.GetLongPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, 0);
            
            // Status is worked out only when a warning percentage is set or usage has reached the
            // limit. The limit in bytes is megabytes times 1024 twice, so 100 becomes 104857600.
            if(iMonthWarning > 0 || lMonthMobile >= (1024 * lMonthLimit) * 1024)
            {
            	// Warning threshold in bytes. Division by 100 comes first and truncates: a 100 MB
            	// limit at 90 percent gives 104857600 / 100 = 1048576, times 90 = 94371840.
            	long lMonthWarning = (1024 * lMonthLimit) * 1024 / 100 * iMonthWarning;
            	
            	// Reaching the limit takes precedence over the warning threshold; both cases show
            	// red, while usage below the threshold shows blue.
            	if(lMonthMobile >= (1024 * lMonthLimit) * 1024)
            	{
            		m_textLimitStatus.setTextColor(getResources().getColor(R.color.textred));
            		m_textLimitStatus.setText(R.string.TRAFFIC_LIMIT_RUN_OUT);
            	}
            	else
            	{
            		if(lMonthMobile >= lMonthWarning)
            		{
            			m_textLimitStatus.setTextColor(getResources().getColor(R.color.textred));
    	        		m_textLimitStatus.setText(R.string.TRAFFIC_LIMIT_RUNNING_OUT);
            		}
            		else
            		{
            			m_textLimitStatus.setTextColor(getResources().getColor(R.color.textblue));
	        			m_textLimitStatus.setText(R.string.TRAFFIC_LIMIT_ENOUGH);  			
            		}
            	}
            }
            else
            {
            	// Without a warning percentage and below the limit the remaining amount shows "-"
            	// and the status text is left as it was.
            	m_textRemainMobile.setText(getString(R.string.REMAIN_MONTH_TRAFFIC) + "-");
            }
        }
        else
        {
        	// With no limit set, the status asks for one, and both limit and remaining show
        	// placeholders, overwriting the text set above.
        	m_textLimitStatus.setTextColor(getResources().getColor(R.color.textred));
        	m_textLimitStatus.setText(R.string.PLEASE_SET_TRAFFIC_LIMIT);
        	m_textLimitMonth.setText(getString(R.string.LIMIT_MONTH_TRAFFIC) + getString(R.string.HAVNT_SETTING));
        	m_textRemainMobile.setText(getString(R.string.REMAIN_MONTH_TRAFFIC) + "-");
        } 
    }
	
    /**
     * Reads the preferences off the UI thread and fills only the string fields, leaving all view
     * updates to RefreshUI through the handler.
     */
    private class ThreadGetTrafficData extends Thread {  
        @Override  
        public void run() {
        	try
        	{
        		long lTodayMobile, lMonthMobile, lTodayWifi, lMonthWifi;
        		long lRemainMobile;
        		long lLimitMonth;
        		
        		lTodayMobile = CommonFunc.GetLongPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_TODAY_MOBILE, CommonDefine.PREF_NAME, 0);
                lTodayWifi = CommonFunc.GetLongPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_TODAY_WIFI, CommonDefine.PREF_NAME, 0);                
                
                lMonthMobile = CommonFunc.GetLongPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, 0);
                lMonthWifi = CommonFunc.GetLongPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_WIFI, CommonDefine.PREF_NAME, 0);
                
                lRemainMobile = 0;
                
                lLimitMonth = CommonFunc.GetIntPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
            	
            	if(lLimitMonth > 0)
                {
                	// Remaining bytes are the limit in bytes minus this month's mobile usage,
                	// floored at 0. For example, a 100 MB limit with 83886080 bytes used leaves
                	// 20971520, formatted as about 20 MB. With no limit the value stays 0.
                	if((1024 * lLimitMonth) * 1024 > lMonthMobile)
                	{
                		lRemainMobile = (1024 * lLimitMonth * 1024) - lMonthMobile;
                	} 
                	else
                	{
                		lRemainMobile = 0;
                	}
                }
                
                m_strTodayMobile = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lTodayMobile);
                m_strTodayWifi = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lTodayWifi);
                m_strMonthMobile = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lMonthMobile);
                m_strMonthWifi = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lMonthWifi);
                m_strRemainMobile = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lRemainMobile);       		
                
        	}catch(Exception excep) {
        		excep.printStackTrace();
        	}
        	
        	// Sent even when reading failed, so the screen is still redrawn with whatever the
        	// fields hold.
        	handler.sendEmptyMessage(0);
        }
    }
    
    private BroadcastReceiver receiverUpdateUI = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {   
            // Same computation as the worker thread, but done on the UI thread, so RefreshUI can
            // be called directly instead of through the handler.
            String strAction = intent.getAction();
            if(strAction.equals(m_strUpdateNetTrafficData))
            {
            	long lTodayMobile, lMonthMobile, lTodayWifi, lMonthWifi;
            	long lRemainMobile;
            	long lLimitMonth;
            	
            	lTodayMobile = CommonFunc.GetLongPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_TODAY_MOBILE, CommonDefine.PREF_NAME, 0);
                lTodayWifi = CommonFunc.GetLongPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_TODAY_WIFI, CommonDefine.PREF_NAME, 0);                
                
                lMonthMobile = CommonFunc.GetLongPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, 0);
                lMonthWifi = CommonFunc.GetLongPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_WIFI, CommonDefine.PREF_NAME, 0);
                
                lRemainMobile = 0;
                
                lLimitMonth = CommonFunc.GetIntPreferences(ActivityNetTrafficMonitor.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
            	
            	if(lLimitMonth > 0)
                {
                	if((1024 * lLimitMonth) * 1024 > lMonthMobile)
                	{
                		lRemainMobile = (1024 * lLimitMonth * 1024) - lMonthMobile;
                	} 
                	else
                	{
                		lRemainMobile = 0;
                	}
                }
                
                m_strTodayMobile = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lTodayMobile);
                m_strTodayWifi = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lTodayWifi);
                m_strMonthMobile = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lMonthMobile);
                m_strMonthWifi = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lMonthWifi);
                m_strRemainMobile = Formatter.formatFileSize(ActivityNetTrafficMonitor.this, lRemainMobile);   
                
                RefreshUI();
            }
        }        
    };
    
    @Override
	protected void onPause() {
		// Pairs with registration in onResume. Unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay balanced.
		unregisterReceiver(receiverUpdateUI);
		super.onPause();
	}
    
    @Override
	protected void onResume() {
    	//cancel all DortaRex NetTraffic Notification
    	NotificationManager ntfManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    	ntfManager.cancel(20001);
    	ntfManager.cancel(20002);
    	
    	registerReceiver(receiverUpdateUI, new IntentFilter(m_strUpdateNetTrafficData));
		// A new thread on every resume refreshes the figures each time the screen returns, without
		// waiting for a broadcast.
		ThreadGetTrafficData threadGetTrafficData = new ThreadGetTrafficData();  
	    threadGetTrafficData.start(); 
		
		super.onResume();
	}
}
