/*
 * Presents the traffic section's menu as a list of three rows, each with an icon, a title and a
 * caption, and opens the monitor, per-app traffic or settings screen depending on which row is
 * tapped. On creation it also starts ServiceNetTraffic unless the traffic-monitor preference is
 * off; a preference that was never stored counts as on. The adapter's row order and the click
 * switch share one order, so both must change together.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.R;

public class ActivityNetTraffic extends Activity{

	private ListView m_listNetTraffic;
	private ListNetTrafficAdapter m_listAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nettrafficlist);   
        m_listNetTraffic = (ListView) findViewById(R.id.listNetTraffic); 
        m_listAdapter = new ListNetTrafficAdapter();
        m_listNetTraffic.setAdapter(m_listAdapter);
        m_listNetTraffic.setOnItemClickListener(onListClickedListener);
        
        // This preference only controls the launch; nothing shown here stops the service when the
        // value is false.
        boolean bEnableTrafficMonitor = CommonFunc.GetBooleanPreferences(this, CommonDefine.PREF_KEY_ENABLE_TRAFFIC_MONITOR, CommonDefine.PREF_NAME, true);
        if (bEnableTrafficMonitor)
        {
        	Intent intentServiceMonitor = new Intent(ActivityNetTraffic.this, ServiceNetTraffic.class);
        	startService(intentServiceMonitor);
        }
        
	}
	
	private AdapterView.OnItemClickListener onListClickedListener =  new AdapterView.OnItemClickListener(){
    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		// Positions follow the adapter arrays' order: 0 is the monitor, 1 per-app traffic, 2
    		// settings. Any other position does nothing.
    		switch(position)
    		{
    			case 0:
    				Intent intentMonitor = new Intent(ActivityNetTraffic.this, ActivityNetTrafficMonitor.class);
    				startActivity(intentMonitor);
    				break;
    			case 1:
    				Intent intentAppTraffic = new Intent(ActivityNetTraffic.this, ActivityAppNetTraffic.class);
    				startActivity(intentAppTraffic);
    				break;
    			case 2:
    				Intent intentSettings = new Intent(ActivityNetTraffic.this, ActivityNetTrafficSettings.class);
    				startActivity(intentSettings);
    				break;
    			default:
    		        break;
    		}		
      	}
    
    }; 
    
    /**
     * Serves the fixed menu rows from three parallel resource-id arrays indexed by position.
     * getItem and getItemId just return the position, since the click listener works from the
     * position alone.
     */
    class ListNetTrafficAdapter extends BaseAdapter
	{
	
		private int[] mImageIds = {	R.drawable.nettraffic_monitor, 
										R.drawable.nettraffic_app, 
										R.drawable.nettraffic_settings};
		
		private int[] mTextFuncIds = {R.string.TRAFFIC_MONITOR, R.string.TRAFFIC_APP, R.string.TRAFFIC_SETTINGS};
	
		private int[] mTextCaptionIds ={R.string.TRAFFIC_MONITOR_CAPTION,	R.string.TRAFFIC_APP_CAPTION,
											R.string.TRAFFIC_SETTINGS_CAPTION};
	
		@Override
		public int getCount() {
			// The row count comes from the image array alone, so the two text arrays must be at
			// least as long or getView throws ArrayIndexOutOfBoundsException.
			return mImageIds.length;
		}
	
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
        
			NetTrafficViewHolder holder;
        	// A recycled row already carries its holder in its tag, so child lookups happen once
        	// per inflated row. The three setters below run for every row either way, because a
        	// recycled view still shows its previous row's content.
        	if (convertView == null) 
			{
        		convertView = getLayoutInflater().inflate(R.layout.mainlistitem, parent, false);           
				
        		holder = new NetTrafficViewHolder();
	            
        		holder.m_txtFunc = (TextView) convertView.findViewById(R.id.txtFunc);
        		holder.m_txtCaption = (TextView) convertView.findViewById(R.id.txtCaption);           
	            holder.m_imgFunc = (ImageView) convertView.findViewById(R.id.imgFunc);
	            
	            convertView.setTag(holder);
        	}
	        else 
	        {     
	        	holder = (NetTrafficViewHolder) convertView.getTag();          
	        }
        
	        holder.m_imgFunc.setImageResource(mImageIds[position]);
	        holder.m_txtFunc.setText(mTextFuncIds[position]);
	        holder.m_txtCaption.setText(mTextCaptionIds[position]);
	        
	        return convertView;
		}
	
	}

	/**
	 * Caches a row's child views; being static, it holds no reference to the activity.
	 */
	static final class NetTrafficViewHolder
	{
		TextView m_txtFunc;
		TextView m_txtCaption;
		ImageView m_imgFunc;
	}
	
}
