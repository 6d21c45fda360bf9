/*
 * Shows a list of eight network-traffic settings whose row captions and toggle labels are read
 * again from shared preferences each time a row is bound. ListNetSettingsAdapter draws each row by
 * position from mTextFuncIds. onListClickedListener sends the same positions to sub-activities, a
 * settlement-day dialog, a clear-data confirmation or in-place toggles. Each tap and each resume
 * calls m_listAdapter.notifyDataSetChanged, so captions pick up new values. The order in
 * mTextFuncIds, the getView switch and the onItemClick switch must stay aligned, or a row shows
 * one setting and opens another.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;
import com.dortarex.MobiImoreClients.R;

public class ActivityNetTrafficSettings extends Activity
{
	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	private ImageButton m_Btn_Title;
	private ListView m_listSettings;
	/**
	 * Shared with the click listeners, which rebind the list through it after changing a
	 * preference.
	 */
	private ListNetSettingsAdapter m_listAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and its layout can only be
		// installed with setFeatureInt after it; requesting a window feature after the content is
		// set makes the framework throw.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.nettrafficlist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		
		
		//去除TitleBar的各个部件		
		m_logo_image = (ImageView)findViewById(R.id.imgLogo);		
		m_logo_image.setVisibility(View.GONE);
		
		m_MobiSafe = (TextView)findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);
		
		// Only the title text stays visible in the shared custom title bar, set to the settings
		// caption.
		m_Title = (TextView)findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(getString(R.string.TRAFFIC_SETTINGS));
		
		m_Btn_Title = (ImageButton)findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);
		
		
		m_listSettings = (ListView)findViewById(R.id.listNetTraffic);	
		m_listAdapter = new ListNetSettingsAdapter();		
		m_listSettings.setAdapter(m_listAdapter);
		m_listSettings.setOnItemClickListener(onListClickedListener);

	}
	
	
	protected void onResume()
	{
		super.onResume();
		
		// Rebinding makes getView read every preference again, so values changed while another
		// screen was in front are shown.
		m_listAdapter.notifyDataSetChanged();
	}

	
	class ListNetSettingsAdapter extends BaseAdapter {	
	
		/**
		 * Fixes the row order: position i in getView and onItemClick refers to entry i, which
		 * gives eight rows.
		 */
		private int[] mTextFuncIds = 
			 { 	R.string.MONTH_TRAFFIC_LIMIT,
		    	R.string.MONTH_TRAFFIC_WARNING, 
		    	R.string.SETTLEMENT_DAY,
		    	R.string.DAY_TRAFFIC_WARNING,
		    	R.string.TRAFFIC_REVISE,
		    	R.string.CLEAR_TRAFFIC_DATA,
		    	R.string.ENABLE_TRAFFIC_MONITOR,
		    	R.string.ENABLE_OVER_WARNING
			 };
	    
	    @Override
	    public int getCount()
	    {
	    	return mTextFuncIds.length;
	    }

	    @Override
	    public Object getItem(int position)
	    {
	    	// Rows have no data object, so the position itself serves as both item and id.
	    	return position;
	    }

	    @Override
	    public long getItemId(int position)
	    {
	    	return position;
	    }


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			NetTrafficViewHolder holder;
			// Recycled rows reuse the holder stored as the view's tag instead of looking up the
			// child views again.
			if(convertView == null) 
			{
				// Make up a new view
				convertView = getLayoutInflater().inflate(R.layout.nettrafficsettingslistitem, parent, false);
				holder = new NetTrafficViewHolder();
				holder.m_txtFunc = (TextView)convertView.findViewById(R.id.txtFunc);
				holder.m_txtCaption = (TextView)convertView.findViewById(R.id.txtCaption);
				holder.m_btnSwitch = (Button)convertView.findViewById(R.id.btnSwitch);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (NetTrafficViewHolder) convertView.getTag();
			}
	
			holder.m_txtFunc.setText(mTextFuncIds[position]);
			
			// Every case sets the visibility of both the caption and the switch, because a
			// recycled row may still show the other control from an earlier position.
			switch(position)
			{
			case 0:	
				{
					holder.m_txtCaption.setVisibility(View.VISIBLE);
					holder.m_btnSwitch.setVisibility(View.GONE);
					
					int iLimit = CommonFunc.GetIntPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
					// 0 is the preference default and means no limit is set; any other value is
					// shown in megabytes, e.g. 500 shows as 500M.
					if(0 == iLimit)
						holder.m_txtCaption.setText(R.string.HAVNT_SETTING);
					else
						holder.m_txtCaption.setText(iLimit + "M");
				}
				break;
			case 1:
				{
					holder.m_txtCaption.setVisibility(View.VISIBLE);
					holder.m_btnSwitch.setVisibility(View.GONE);
					
					int iWarning = CommonFunc.GetIntPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
					if(0 == iWarning)
					{
						holder.m_txtCaption.setText(R.string.HAVNT_SETTING);
					}
					else
					{
						int iLimit = CommonFunc.GetIntPreferences(ActivityNetTrafficSettings.this, 
								CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
						// The warning is shown only when a monthly limit also exists, matching
						// onItemClick, which won't open the warning screen without one. The stored
						// warning is printed as a percentage, e.g. 80 shows as 80%.
						if(0 == iLimit)
						{
							holder.m_txtCaption.setText(R.string.HAVNT_SETTING);
						}
						else
						{
							//预警值以%为单位显示
							int iPercent = iWarning;
							holder.m_txtCaption.setText(iPercent + "%");
						}
					}
				}
				break;
			case 2:
				{
					holder.m_txtCaption.setVisibility(View.VISIBLE);
					holder.m_btnSwitch.setVisibility(View.GONE);
					
					int iDay = CommonFunc.GetIntPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_SETTLEMENT_DAY, CommonDefine.PREF_NAME, 0);
					// The day is stored zero-based, so 1 is added before formatting, e.g. stored
					// 14 is formatted with 15. Outside the China locale the first three days are
					// replaced by English ordinals, so stored 0 shows as 1st.
					String strDay = ActivityNetTrafficSettings.this.getString(R.string.DAY);
					strDay = String.format(strDay, iDay + 1);
					if(!CommonFunc.LocaleIsChina())
					{
						if(0 == iDay)
							strDay = "1st";
						if(1 == iDay)
							strDay = "2nd";
						if(2 == iDay)
							strDay = "3rd";
					}
					holder.m_txtCaption.setText(strDay);
				}
				break;
			case 3:
				{
					holder.m_txtCaption.setVisibility(View.VISIBLE);
					holder.m_btnSwitch.setVisibility(View.GONE);
					
					int iWarning = CommonFunc.GetIntPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_DAY_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
					if(0 == iWarning)
						holder.m_txtCaption.setText(R.string.HAVNT_SETTING);
					else
						holder.m_txtCaption.setText(iWarning + "M");
				}
				break;
			case 4:
				holder.m_txtCaption.setVisibility(View.GONE);
				holder.m_btnSwitch.setVisibility(View.GONE);
				break;
			case 5:
				holder.m_txtCaption.setVisibility(View.GONE);
				holder.m_btnSwitch.setVisibility(View.GONE);
				break;
			case 6:
				{
					holder.m_txtCaption.setVisibility(View.GONE);
					holder.m_btnSwitch.setVisibility(View.VISIBLE);
					// The listener is replaced on every bind, so a recycled button always acts on
					// this row. It flips the monitor flag (enabled by default), stops
					// ServiceNetTraffic if it was enabled and starts it if it was disabled, then
					// rebinds so the label follows the new state.
					holder.m_btnSwitch.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v)
						{
							boolean bEnable = CommonFunc.GetBooleanPreferences(ActivityNetTrafficSettings.this, 
									CommonDefine.PREF_KEY_ENABLE_TRAFFIC_MONITOR, CommonDefine.PREF_NAME, true);
							CommonFunc.SetBooleanPreferences(ActivityNetTrafficSettings.this,
									CommonDefine.PREF_KEY_ENABLE_TRAFFIC_MONITOR, CommonDefine.PREF_NAME, !bEnable);
							
							if(bEnable)
							{
								//先停止服务
								Intent serviceNetTraffic = new Intent(ActivityNetTrafficSettings.this, ServiceNetTraffic.class);
								ActivityNetTrafficSettings.this.stopService(serviceNetTraffic);
							}
							else
							{
								Intent serviceNetTraffic = new Intent(ActivityNetTrafficSettings.this, ServiceNetTraffic.class);
								ActivityNetTrafficSettings.this.startService(serviceNetTraffic);
							}

							m_listAdapter.notifyDataSetChanged();
						}						
					});
					
					boolean bEnable = CommonFunc.GetBooleanPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_ENABLE_TRAFFIC_MONITOR, CommonDefine.PREF_NAME, true);
					if(bEnable)
					{
						holder.m_btnSwitch.setText(R.string.HAS_ENABLED);
					}
					else
					{
						holder.m_btnSwitch.setText(R.string.HAS_DISABLED);
					}
				}
				break;
			case 7:
				{
					holder.m_txtCaption.setVisibility(View.GONE);
					holder.m_btnSwitch.setVisibility(View.VISIBLE);
					// Flips the over-warning flag, which is disabled by default, without starting
					// or stopping any service.
					holder.m_btnSwitch.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v)
						{
							boolean bEnable = CommonFunc.GetBooleanPreferences(ActivityNetTrafficSettings.this, 
									CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, false);
							CommonFunc.SetBooleanPreferences(ActivityNetTrafficSettings.this,
									CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, !bEnable);
							
							m_listAdapter.notifyDataSetChanged();
						}						
					});
					
					boolean bEnable = CommonFunc.GetBooleanPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, false);
					
					if(bEnable)
						holder.m_btnSwitch.setText(R.string.HAS_ENABLED);
					else
						holder.m_btnSwitch.setText(R.string.HAS_DISABLED);
				}
				break;
			}
			
			return convertView;
		}
	
	}
	
	
	/**
	 * Holds one row's child views and is stored as that row's tag.
	 */
	static final class NetTrafficViewHolder
	{
		TextView m_txtFunc;
		TextView m_txtCaption;
		Button m_btnSwitch;
	}
	
	
	/**
	 * Handles taps on the row itself. The switch buttons on rows 6 and 7 have their own listeners
	 * from getView, and a tap on those rows toggles the same flags the same way.
	 */
	private AdapterView.OnItemClickListener onListClickedListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			switch(position)
			{
				case 0:
				{
					Intent intent = new Intent(ActivityNetTrafficSettings.this, ActivityMonthTrafficLimit.class);
					startActivity(intent); 
				}
				break;
				case 1:
				{
					int iLimit = CommonFunc.GetIntPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
					// Without a monthly limit, a long toast asks for the limit first and no screen
					// opens.
					if(0 == iLimit)
					{
						Toast toast = Toast.makeText(ActivityNetTrafficSettings.this, R.string.MONTH_TRAFFIC_LIMIT_FIRST, 
								Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						Intent intent = new Intent(ActivityNetTrafficSettings.this, ActivityMonthTrafficWarning.class);
						startActivity(intent); 
					}
				}
				break;
				case 2:
				{
					// Builds labels for days 1 to 31 the same way getView writes the caption for
					// row 2, so list index i matches the zero-based stored day.
					String[] strDays = new String[31];
					for(int i = 0; i < 31; i++)
					{
						String strDay = ActivityNetTrafficSettings.this.getString(R.string.DAY);
						strDay = String.format(strDay, i + 1);
						
						if(!CommonFunc.LocaleIsChina())
						{
							if(0 == i)
								strDay = "1st";
							if(1 == i)
								strDay = "2nd";
							if(2 == i)
								strDay = "3rd";
						}
						strDays[i] = strDay;
					}
					
					int iDay = CommonFunc.GetIntPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_SETTLEMENT_DAY, CommonDefine.PREF_NAME, 0);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityNetTrafficSettings.this);
					builder.setTitle(R.string.SETTLEMENT_DAY);

					// The stored day preselects its entry, and picking index 9 saves 9, which
					// shows as the 10th. The month mobile and Wi-Fi totals are then read from the
					// database, after the new day is stored, and cached in preferences before the
					// dialog closes.
					builder.setSingleChoiceItems(strDays, iDay, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CommonFunc.SetIntPreferences(ActivityNetTrafficSettings.this, 
									CommonDefine.PREF_KEY_SETTLEMENT_DAY, CommonDefine.PREF_NAME, which);
							
							m_listAdapter.notifyDataSetChanged();
							
							DBAdapter dbNetTraffic = new DBAdapter(ActivityNetTrafficSettings.this);
							dbNetTraffic.OpenDB();
							long lMonthMobile = dbNetTraffic.GetMonthMobileTraffic();
							CommonFunc.SetLongPreferences(ActivityNetTrafficSettings.this, 
									CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, lMonthMobile);
							long lMonthWifi = dbNetTraffic.GetMonthWifiTraffic();
							CommonFunc.SetLongPreferences(ActivityNetTrafficSettings.this, 
									CommonDefine.PREF_KEY_MONTH_WIFI, CommonDefine.PREF_NAME, lMonthWifi);
							dbNetTraffic.CloseDB();
				
							dialog.dismiss();
						}
					});
					
					// The button is labelled as cancel. The empty listener only supplies the
					// button, and the dialog closes on its own when it is pressed.
					builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which){}});//do nothing, just to implement method
					builder.show();
				}
				break;
				case 3:
				{
					Intent intent = new Intent(ActivityNetTrafficSettings.this, ActivityDayTrafficWarning.class);
					startActivity(intent); 
				}
				break;
				case 4:
				{
					Intent intent = new Intent(ActivityNetTrafficSettings.this, ActivityTrafficRevise.class);
					startActivity(intent); 
				}
				break;
				case 5:
				{	
					// Asks for confirmation and passes OnClearTrafficDataOKBtnClickListener, which
					// does the actual clearing.
					CommonFunc.ShowSimpleAlert(ActivityNetTrafficSettings.this, 
							ActivityNetTrafficSettings.this.getString(R.string.CLEAR_TRAFFIC_DATA), 
							ActivityNetTrafficSettings.this.getString(R.string.CLEAR_TRAFFIC_DATA_ASK), -1,
							2, OnClearTrafficDataOKBtnClickListener, null);	
				}
				break;
				case 6:
				{
					boolean bEnable = CommonFunc.GetBooleanPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_ENABLE_TRAFFIC_MONITOR, CommonDefine.PREF_NAME, true);
					CommonFunc.SetBooleanPreferences(ActivityNetTrafficSettings.this,
							CommonDefine.PREF_KEY_ENABLE_TRAFFIC_MONITOR, CommonDefine.PREF_NAME, !bEnable);
					
					if(bEnable)
					{
						//先停止服务
						Intent serviceNetTraffic = new Intent(ActivityNetTrafficSettings.this, ServiceNetTraffic.class);
						ActivityNetTrafficSettings.this.stopService(serviceNetTraffic);
					}
					else
					{
						Intent serviceNetTraffic = new Intent(ActivityNetTrafficSettings.this, ServiceNetTraffic.class);
						ActivityNetTrafficSettings.this.startService(serviceNetTraffic);
					}
				}
				break;
				case 7:
				{
					boolean bEnable = CommonFunc.GetBooleanPreferences(ActivityNetTrafficSettings.this, 
							CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, false);
					
					CommonFunc.SetBooleanPreferences(ActivityNetTrafficSettings.this,
							CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, !bEnable);
				}
				break;
			}
			
			
			// Runs after every branch, so row captions read preferences again even when the tap
			// only opened another screen.
			m_listAdapter.notifyDataSetChanged();
		}
		
	};
	
	
	/**
	 * Deletes every stored traffic record, then sets the four cached month and today totals to
	 * zero so anything that reads preferences no longer shows counts for the deleted data.
	 */
	private DialogInterface.OnClickListener OnClearTrafficDataOKBtnClickListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			DBAdapter dbNetTraffic = new DBAdapter(ActivityNetTrafficSettings.this);
			dbNetTraffic.OpenDB();
			int iRet = dbNetTraffic.DeleteAllTrafficData();
			dbNetTraffic.CloseDB();
			
			// The number of deleted rows is logged at error level, and only when it is positive.
			if(iRet > 0)
				Log.e("DeleteTrafficData", "" + iRet);
			
			//更新SharedPreferences
			CommonFunc.SetLongPreferences(ActivityNetTrafficSettings.this, 
					CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, 0L);
			CommonFunc.SetLongPreferences(ActivityNetTrafficSettings.this, 
					CommonDefine.PREF_KEY_MONTH_WIFI, CommonDefine.PREF_NAME, 0L);
			CommonFunc.SetLongPreferences(ActivityNetTrafficSettings.this, 
					CommonDefine.PREF_KEY_TODAY_MOBILE, CommonDefine.PREF_NAME, 0L);
			CommonFunc.SetLongPreferences(ActivityNetTrafficSettings.this, 
					CommonDefine.PREF_KEY_TODAY_WIFI, CommonDefine.PREF_NAME, 0L);
		}
		
	};

}
