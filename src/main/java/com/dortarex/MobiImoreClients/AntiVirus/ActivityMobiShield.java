/*
 * Runs the antivirus main screen: a six-row list whose row position picks the action (full scan,
 * fast scan, monitor toggle, cloud scan, log, manual update). On create it loads the virus
 * database if the engine reports it unloaded, and starts the update service and, if the preference
 * allows, the monitor service. Each resume re-reads a reload preference, clears a status-bar
 * notification and registers a broadcast receiver; each pause unregisters it. A manual update runs
 * on a worker thread that reports its outcome as message codes to a main-thread Handler, which
 * refreshes the list and shows alerts. The monitor on/off state lives in one field shared by the
 * click handler and the adapter, and is persisted to preferences.
 */
package com.dortarex.MobiImoreClients.AntiVirus;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.HttpManager;
import com.dortarex.MobiImoreClients.R;

//手机卫士主界面
public class ActivityMobiShield extends Activity
{
	//扫描类型
	private static final int SCAN_TYPE_FAST				=	0;
	/**
	 * Sent as the "ScanType" int extra to ActivityScanDialog, which tells the two scan rows apart
	 * by it.
	 */
	private static final int SCAN_TYPE_FULL				=	1;
	
	//升级结果消息码
	private static final int UPDATE_FINISHED			=	0;
	/**
	 * These codes travel as msg.what from ThreadUpdateVirusDB to handler, so each must stay
	 * distinct for the handler's switch to pick the right alert.
	 */
	private static final int CONNECT_ERROR				=	1;
	private static final int HAVE_NO_UPDATE				=	2;
	private static final int GET_SERVERIP_FAILED		=	3;
	private static final int UPDATE_FAILED				=	4;
	private static final int MUST_UPDATE_ASK			=	5;
	private static final int UPDATE_ASK					=	6;
	
	private ListView 		m_listMobiShield;
	private ListMainAdapter	m_listAdapter;
	/**
	 * In-memory copy of the PREF_KEY_ENABLE_MONITOR preference: read in onCreate, flipped by
	 * ClickMonitor, and read by the adapter to caption row 2.
	 */
	private boolean 		m_bMonitorEnabled;
	
	/**
	 * The receiver is registered with a filter for exactly this action, so only these broadcasts
	 * refresh the list (and with it the database version shown in row 5).
	 */
	private static final String m_strActionUpdateVirusDB = "com.dortarex.MobileShield.UPDATE_VIRUSDB";

	//广播接收者
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
    	public void onReceive(Context context, Intent intent)
	    {
			// The refresh goes through runOnUiThread so the adapter is only touched on the UI
			// thread.
			if(intent.getAction().equals(m_strActionUpdateVirusDB))
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						m_listAdapter.notifyDataSetChanged();
					}
				});
			}
	    }
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlist_havenoad);
     
        //首先判断实时监控是否设置为自动开启
        m_bMonitorEnabled = CommonFunc.GetBooleanPreferences(this, 
        		CommonDefine.PREF_KEY_ENABLE_MONITOR, 
        		CommonDefine.PREF_NAME, 
        		true);	//默认实时监控为开启状态
        
        //处理主界面列表
        m_listMobiShield = (ListView)findViewById(R.id.listMobiShield);
        m_listAdapter = new ListMainAdapter();
        m_listMobiShield.setAdapter(m_listAdapter);
        // Click positions are handled by onListClickedListener, which must follow the same row
        // order as the adapter's arrays.
        m_listMobiShield.setOnItemClickListener(onListClickedListener);

        //主程序加载时判断病毒库是否加载成功
        boolean bFlag = AntiVirusEngine.GetVirusDBFlag();
        // The load is attempted only when the engine flag says the database is not loaded, so a
        // loaded database is not loaded twice.
        if(!bFlag)
        {
			//如果病毒库未加载成功，则进行一次加载
			boolean bRet = CommonFunc.InitializeVirusDB(this);
			if(!bRet)
				Toast.makeText(this, R.string.INIT_VIRUSDB_FAILED, Toast.LENGTH_SHORT).show();
        }
        
        //主界面创建时启动后台服务-实时监控服务和病毒库自动升级服务
        if(m_bMonitorEnabled)
        {
        	//如果设置为自动启动，则在后台运行实时监控服务
	        Intent intentServiceMonitor = new Intent(this, ServiceRealTimeMonitor.class);
	        // The monitor preference defaults to true, so on a first run with no stored value the
	        // monitor service is started.
	        startService(intentServiceMonitor);
        }
        
        //在后台运行病毒库自动升级服务
        Intent intent = new Intent(this, ServiceUpdateVirusDB.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The update service starts on every onCreate, whatever the monitor setting.
        startService(intent);
    }	
	
	@Override
	protected void onPause() 
	{	        
		// Paired with registerReceiver in onResume, so every registration is undone before the
		// next resume registers again.
		unregisterReceiver(receiver);
		super.onPause();
	}
	
	@Override
    protected void onResume() 
    {
		super.onResume();
		
		//每次resume判断是否重新加载病毒库
		boolean bReloadVirusDB = CommonFunc.GetBooleanPreferences(this, 
				CommonDefine.PREF_KEY_RELOAD_VIRUSDB, 
				CommonDefine.PREF_NAME, 
				false);
		// The reload preference defaults to false, so nothing is reloaded unless it was stored as
		// true.
		if(bReloadVirusDB)
		{
			//如果需要重新加载，则进行一次加载
			boolean bRet = CommonFunc.InitializeVirusDB(this);
			if(!bRet)
				Toast.makeText(this, R.string.INIT_VIRUSDB_FAILED, Toast.LENGTH_SHORT).show();
		}
		
		/**
		 * 如果是在通知栏进入该界面，则把状态栏上的通知图标取消掉
		 */
		NotificationManager mNotification = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    // cancel has no effect if no notification with this id is showing, so this is harmless
	    // when the screen was opened another way.
	    mNotification.cancel(20000);
	    
		//注册监听
		IntentFilter filter = new IntentFilter(m_strActionUpdateVirusDB);
        registerReceiver(receiver, filter);
        
	    // Rebuilds the rows so scan times and the database version changed while another activity
	    // was in front are shown.
	    m_listAdapter.notifyDataSetChanged();
    }
	
	@Override
	protected void onDestroy() 
	{
		//判断病毒库是否加载成功
		boolean bFlag = AntiVirusEngine.GetVirusDBFlag();
		
		//如果在病毒库加载成功的情况下，则释放病毒库
		if(bFlag) CommonFunc.ReleaseVirusDB();
		
		//销毁ActivityMobiShield主Activity
		this.finish();
		
		super.onDestroy();
	}
    
	//点击全盘杀毒
	private void ClickFullScan()
	{
		Intent intent = new Intent(this, ActivityScanDialog.class);
		Bundle bundle = new Bundle();
		bundle.putInt("ScanType", SCAN_TYPE_FULL);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	//点击快速杀毒
	private void ClickFastScan()
	{
		Intent intent = new Intent(this, ActivityScanDialog.class);
		Bundle bundle = new Bundle();
		bundle.putInt("ScanType", SCAN_TYPE_FAST);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	//开启实时监控
	private void ClickMonitor()
	{
		// Flips the state, stops or starts the monitor service to match, and shows the new state
		// in a toast.
		if(m_bMonitorEnabled)
		{
			//更新设置
			m_bMonitorEnabled = false;
			
			Intent intent = new Intent(this, ServiceRealTimeMonitor.class);
			stopService(intent);
			
			Toast.makeText(getBaseContext(), R.string.MONITOR_DISABLED, Toast.LENGTH_SHORT).show();
		}
		else
		{
			//更新设置
			m_bMonitorEnabled = true;
			
			Intent intent = new Intent(this, ServiceRealTimeMonitor.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent);

			Toast.makeText(getBaseContext(), R.string.MONITOR_ENABLED, Toast.LENGTH_SHORT).show();
		}
		
		// Saved after either branch, so the next onCreate starts or skips the monitor to match the
		// last choice.
		CommonFunc.SetBooleanPreferences(this, 
				CommonDefine.PREF_KEY_ENABLE_MONITOR, 
				CommonDefine.PREF_NAME, 
				m_bMonitorEnabled);
		
		// Redraws row 2 so its caption shows the new monitor state.
		m_listAdapter.notifyDataSetChanged();
	}
	
	//开启云查杀
	private void ClickCloudScan()
	{
		boolean bNetStatus = HttpManager.GetNetStatus(this);
		// With no network only an alert is shown and the cloud scan screen is not opened.
		if(!bNetStatus)
		{
			CommonFunc.ShowSimpleAlert(this, 
				getString(R.string.WARNING), 
				getString(R.string.NETWORK_ERROR),
				-1, 
				1, 
				null, 
				null);				
		}
		else
		{
			Intent intent = new Intent(this, ActivityCloudScanDialog.class);
			startActivity(intent);
		}		
	}
	
	//查看日志
	private void ClickViewLog()
	{
		Intent intent = new Intent(this, ActivityVirusLog.class);
		startActivity(intent);
	}
	
	//手动更新病毒库
	private void ClickUpdateVirusDB()
	{
		//首先判断升级线程是否已启动
		boolean bFlag = UpdateManager.GetUpdateFlag();
		// While the update flag is set, a second tap only shows a toast, so at most one update
		// thread is started from here.
		if(bFlag)
		{
			Toast.makeText(this, R.string.UPDATE_RUNNING, Toast.LENGTH_SHORT).show();
			return;
		}
		
		boolean bNetStatus = HttpManager.GetNetStatus(this);
		if(!bNetStatus)	//如果此时网络无法连接，提示用户网络状态
			CommonFunc.ShowAlert(getBaseContext(), getString(R.string.WARNING), getString(R.string.NETWORK_ERROR), 1, 2);
		else
		{
			//重新启动升级线程
			Toast.makeText(this, R.string.UPDATE_PROMPT, Toast.LENGTH_SHORT).show();
			
			Thread threadUpdate = new ThreadUpdateVirusDB();
			// The flag is set before start() so a tap landing before the thread runs is already
			// rejected; the thread sets it again itself and clears it when done.
			UpdateManager.SetUpdateFlag(true);
			threadUpdate.start();
		}
	}
	
	private AdapterView.OnItemClickListener onListClickedListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			// Positions 0 to 5 match the order of the adapter's icon and text arrays; any other
			// position does nothing.
			switch(position)
			{
			case 0:
				ClickFullScan();
				break;
			case 1:
				ClickFastScan();
				break;
			case 2:
				ClickMonitor();
				break;
			case 3:
				ClickCloudScan();
				break;
			case 4:
				ClickViewLog();
				break;
			case 5:
				ClickUpdateVirusDB();
				break;
			}
		}			
	};
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread even though the update thread sends the messages.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case UPDATE_FINISHED:
				// Refreshes first so row 5 shows the version stored by the update before the alert
				// appears.
				m_listAdapter.notifyDataSetChanged();
				CommonFunc.ShowAlert(getBaseContext(), getString(R.string.INFORMATION), getString(R.string.UPDATE_FINISHED), 1, 2);
				break;
			case CONNECT_ERROR:
				CommonFunc.ShowAlert(getBaseContext(), getString(R.string.WARNING), getString(R.string.NETWORK_ERROR), 1, 2);
				break;
			case HAVE_NO_UPDATE:
				CommonFunc.ShowAlert(getBaseContext(), getString(R.string.INFORMATION), getString(R.string.NOT_NEED_UPDATE), 1, 2);
				break;
			case GET_SERVERIP_FAILED:
				CommonFunc.ShowAlert(getBaseContext(), getString(R.string.WARNING), getString(R.string.GET_SERVERIP_FAILED), 1, 2);
				break;
			case UPDATE_FAILED:
				CommonFunc.ShowAlert(getBaseContext(), getString(R.string.WARNING), getString(R.string.UPDATE_VIRUSDB_FALIED), 1, 2);
				break;
			case MUST_UPDATE_ASK:
				CommonFunc.ShowAlert(getBaseContext(), getString(R.string.INFORMATION), getString(R.string.MUST_UPDATE), 2, 2);
				break;
			case UPDATE_ASK:
				CommonFunc.ShowAlert(getBaseContext(), getString(R.string.INFORMATION), getString(R.string.FIND_NEW_VERSION), 2, 2);
				break;
			}
		}
	};

	//主界面列表数据适配器
	class ListMainAdapter extends BaseAdapter
	{
		/**
		 * getCount returns this array's length, so mTextFuncIds needs the same six entries in the
		 * same order or getView indexes past its end.
		 */
		private int[] mImageIds =
		{
			R.drawable.fullscan,
			R.drawable.fastscan,
			R.drawable.monitor,
			R.drawable.cloudscan,
			R.drawable.viewlog,
			R.drawable.updatecolor
		};
			
		private int[] mTextFuncIds =
		{
			R.string.FULL_SCAN,
			R.string.FAST_SCAN,
			R.string.REALTIME_MONITOR,
			R.string.CLOUD_SCAN,
			R.string.VIEW_LOG,
			R.string.UPDATE_VIRUSDB
		};
	
		public int getCount()
		{
			return mImageIds.length;
		}
	
		public Object getItem(int position)
		{
			// Items carry no data beyond their position; getView builds each row from the position
			// alone.
			return position;
		}
	
		public long getItemId(int position)
		{
			return position;
		}		
	
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MainViewHolder holder;
			// Recycled rows reuse the holder kept in the view's tag, so findViewById runs only
			// when a row is first inflated.
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.mainlistitem, parent, false);
				holder = new MainViewHolder();
				
				holder.m_txtFunc = (TextView)convertView.findViewById(R.id.txtFunc);
				holder.m_txtCaption = (TextView)convertView.findViewById(R.id.txtCaption);
				holder.m_imgFunc = (ImageView)convertView.findViewById(R.id.imgFunc);
				convertView.setTag(holder);
			}
			else
			{
				holder = (MainViewHolder)convertView.getTag();
			}
				
			holder.m_imgFunc.setImageResource(mImageIds[position]);
			holder.m_txtFunc.setText(mTextFuncIds[position]);
			
			//设置上次扫描时间
			if(position == 0 || position == 1 || position == 3)
			{				
				String strTime;
				if(position == 0)
				{
					strTime = CommonFunc.GetStringPreferences(ActivityMobiShield.this, 
							CommonDefine.PREF_KEY_LAST_FULL_SCAN,
							CommonDefine.PREF_NAME,
							"");
				}
				else if(1 == position)
				{
					strTime = CommonFunc.GetStringPreferences(ActivityMobiShield.this, 
							CommonDefine.PREF_KEY_LAST_FAST_SCAN,
							CommonDefine.PREF_NAME,
							"");
				}
				else
				{
					strTime = CommonFunc.GetStringPreferences(ActivityMobiShield.this, 
							CommonDefine.PREF_KEY_LAST_CLOUD_SCAN,
							CommonDefine.PREF_NAME,
							"");
				}
				
				// Null or empty means no scan was recorded; otherwise the LAST_SCAN_TIME text is
				// prefixed to the stored string as it is, e.g. stored "T" shows that prefix
				// followed by "T".
				if(strTime == null || strTime.equals(""))
					holder.m_txtCaption.setText(R.string.HAVENT_SCAN);
				else
				{
					String strLastScanTime = new StringBuilder(getString(R.string.LAST_SCAN_TIME))
								.append(strTime).toString();
					holder.m_txtCaption.setText(strLastScanTime);
				}
			}

			//设置实时监控标识
			if(position == 2)
			{
				if(m_bMonitorEnabled)
					holder.m_txtCaption.setText(R.string.MONITOR_ENABLED);
				else
					holder.m_txtCaption.setText(R.string.MONITOR_DISABLED);
			}
			
			//设置查看日志
			if(position == 4)
			{
				holder.m_txtCaption.setText(R.string.VIEW_LOG_INFO);
			}
			
			//设置病毒库版本
			if(position == 5)
			{
				// If no version was ever stored, DEFAULT_VIRUSDB_VERSION is shown after the
				// VIRUSDB_VERSION prefix.
				String strVersion = CommonFunc.GetStringPreferences(ActivityMobiShield.this, 
						CommonDefine.PREF_KEY_DB_VERSION,
						CommonDefine.PREF_NAME, 
						getString(R.string.DEFAULT_VIRUSDB_VERSION));
				
				//show it
				String strVirusDBVer = new StringBuilder(getString(R.string.VIRUSDB_VERSION))
							.append(strVersion).toString();
				holder.m_txtCaption.setText(strVirusDBVer);				
			}
			
			return convertView;
		}
	}
	
	//主界面列表项布局变量
	static final class MainViewHolder
	{
		ImageView m_imgFunc;
		TextView m_txtFunc;
		TextView m_txtCaption;
	}

	//病毒库更新线程
	private class ThreadUpdateVirusDB extends Thread
	{
		@Override
		public void run()
		{
			//设置病毒库更新线程启动标志true
			UpdateManager.SetUpdateFlag(true);
			
			//确认是否需要升级
			int iNeedUpdate = UpdateManager.IsNeedUpdate(ActivityMobiShield.this);
			
			// -1 becomes CONNECT_ERROR, NOT_NEED_UPDATE becomes HAVE_NO_UPDATE, and
			// ONLY_VIRUSDB_NEED_UPDATE runs the update, where -1 means UPDATE_FAILED and any other
			// result UPDATE_FINISHED; any other value sends no message, so no alert appears.
			switch(iNeedUpdate)
			{
			case -1:
				ActivityMobiShield.this.handler.sendEmptyMessage(CONNECT_ERROR);
				break;
			case UpdateManager.NOT_NEED_UPDATE:
				ActivityMobiShield.this.handler.sendEmptyMessage(HAVE_NO_UPDATE);
				break;
			case UpdateManager.ONLY_VIRUSDB_NEED_UPDATE:
				//执行升级操作
				int iUpdateVirusDB = UpdateManager.UpdateVirusDB(ActivityMobiShield.this);
				
				if(-1 == iUpdateVirusDB)
					ActivityMobiShield.this.handler.sendEmptyMessage(UPDATE_FAILED);
				else
					ActivityMobiShield.this.handler.sendEmptyMessage(UPDATE_FINISHED);
				break;
			default:
				break;
			}
			
			//更新完毕，设置病毒库更新线程启动标志false
			UpdateManager.SetUpdateFlag(false);
		}
	}
}
