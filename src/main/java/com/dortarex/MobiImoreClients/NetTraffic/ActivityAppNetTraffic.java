/*
 * Shows a list of installed apps with the bytes each one has sent and received. The list is built
 * off the UI thread. onResume starts ThreadInitAppNetTrafficList, which calls
 * InitAppNetTrafficList to refill m_listAppNetTraffic and then sends message 0 to handler.
 * handleMessage, on the main thread, dismisses the progress dialog and then shows either the list
 * or the not-supported text. The adapter is built over that same list object in onCreate, so the
 * worker's changes appear once notifyDataSetChanged is called. m_bLoading keeps loads from
 * overlapping, and onDestroy dismisses any dialog still open.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ActivityAppNetTraffic extends Activity
{
	private ImageView m_logo_image;
	private TextView m_MobiSafe, m_Title;
	private ImageButton m_Btn_Title;
	/**
	 * Shown instead of the list when CommonFunc.isOMS is true, or when the load finds no app with
	 * traffic.
	 */
	private TextView m_textNotSupport;
    private AppNetTrafficAdapter m_appAdapter;
    private ListView m_listApp;
    private List<AppNetTrafficItem> m_listAppNetTraffic;
    ProgressDialog m_progressDialog;
    /**
     * Set in onResume before the worker starts, and cleared only in handleMessage for message 0.
     */
    private boolean m_bLoading = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the custom title layout to take effect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.appnettrafficlist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		
		// The shared title bar layout is reused here: its logo, name text and button are hidden,
		// and only the title text is shown.
		m_logo_image = (ImageView)findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);

		m_MobiSafe = (TextView)findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);

		m_Title = (TextView)findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(getString(R.string.TRAFFIC_APP));
		
		m_Btn_Title = (ImageButton)findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);
		
		m_textNotSupport = (TextView)findViewById(R.id.textNotSupport);
		
		m_listApp = (ListView)findViewById(R.id.listApp);
		
		m_listAppNetTraffic = new ArrayList<AppNetTrafficItem>();

        // The adapter keeps a reference to m_listAppNetTraffic, so later changes to that list
        // reach the ListView without building a new adapter.
        m_appAdapter = new AppNetTrafficAdapter(this.getBaseContext(), m_listAppNetTraffic);
        m_listApp.setAdapter(m_appAdapter);
	}
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	if(m_progressDialog != null)
    		m_progressDialog.dismiss();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// When isOMS is true, no thread starts and no dialog is shown.
    	boolean bOPhone = CommonFunc.isOMS(this);
    	if(bOPhone)
    	{
    		m_textNotSupport.setVisibility(View.VISIBLE);
    		m_listApp.setVisibility(View.GONE);
    	}
    	else if(!m_bLoading)
    	{
    		// The list stays hidden until the handler gets message 0 from the worker thread. A
    		// resume while a load runs starts no second one.
    		m_bLoading = true;
    		ShowProgressDialog();
    		m_listApp.setVisibility(View.GONE);
    		
    		Thread threadInitList = new ThreadInitAppNetTrafficList();
    		threadInitList.start();
    	}
    }
    
    /**
     * Runs on the worker thread. It clears the shared list, walks every installed application and
     * adds at most one item per UID that has reported traffic.
     */
    private void InitAppNetTrafficList()
    {
    	// Keyed by UID so that packages sharing a UID are counted once. The first package seen for
    	// a UID supplies the item and later ones are skipped, because the counters below are read
    	// per UID, not per package.
    	Map<Integer, String> mapApps = new TreeMap<Integer, String>();
    	m_listAppNetTraffic.clear();

    	final PackageManager packageManager = getPackageManager();
    	List<ApplicationInfo> packageList = packageManager.getInstalledApplications(0);
    	for (ApplicationInfo applicationInfo : packageList)
    	{
    		// One fixed package is always left out of the list.
    		if(applicationInfo.packageName.equals("com.dortarex.MobiShield"))
				continue;

    		int iUID = applicationInfo.uid;
    		// The UID is recorded before the traffic check, so a UID with no traffic is still
    		// marked as seen, and later packages with that UID are skipped as well.
    		if (mapApps.containsKey(iUID))
    		{
    			continue;
    		}
    		else
    		{
    			mapApps.put(iUID, packageManager.getApplicationLabel(applicationInfo).toString());
    		}
    		
    		long lRxByte = 0;
			long lTxByte = 0;
			
			// Below FROYO the byte counts come from NetTrafficCounter_15, otherwise from
			// NetTrafficCounter_20; both are queried with the same UID.
			int iSDK = CommonFunc.GetSDKVersion();
			if(iSDK < Build.VERSION_CODES.FROYO) 
			{
				lRxByte = NetTrafficCounter_15.GetRxByteByUid(iUID);
				lTxByte = NetTrafficCounter_15.GetTxByteByUid(iUID);
			}
			else 	
			{
				lRxByte = NetTrafficCounter_20.GetRxByteByUid(iUID);
				lTxByte = NetTrafficCounter_20.GetTxByteByUid(iUID);
			}
			
			// An app is dropped only when both counts are zero or negative; one positive count is
			// enough to list it.
			if(lRxByte <= 0 && lTxByte <= 0)
				continue;
			
    		String strAppName = applicationInfo.loadLabel(packageManager).toString();
    		String strPkgName = applicationInfo.packageName;
    		Drawable drawableIcon =  applicationInfo.loadIcon(packageManager);
    		
    		AppNetTrafficItem appItem = new AppNetTrafficItem();
    		appItem.SetAppIcon(drawableIcon);
    		appItem.SetAppName(strAppName);
    		appItem.SetPkgName(strPkgName);
    		appItem.SetUID(iUID);
    		// Total is the sum of both directions. For example, rx 3000 and tx 1000 give total
    		// 4000, upload 1000 and download 3000.
    		appItem.SetTotal(lRxByte + lTxByte);
    		appItem.SetUpload(lTxByte);
    		appItem.SetDownload(lRxByte);
    		
    		m_listAppNetTraffic.add(appItem);
    	}
    }
    
    private class ThreadInitAppNetTrafficList extends Thread
	{
		public void run()
		{
			InitAppNetTrafficList();
			// Sent only after InitAppNetTrafficList returns, so the handler always sees the
			// finished list.
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to that
	 * thread's looper and handleMessage can touch views.
	 */
	private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
	        switch (msg.what)
	        {
		        case 0:
		        	m_bLoading = false;
		        	try
		        	{
		        		// The dismiss is wrapped so that an exception from it is only printed and
		        		// the list is still shown.
		        		m_progressDialog.dismiss();
		        	}
		        	catch(Exception e)
		        	{
		        		e.printStackTrace();
		        	}
		        	
		        	// An empty result reuses the not-supported text instead of showing an empty
		        	// list.
		        	if(m_listAppNetTraffic.size() < 1)
		        	{
		        		m_textNotSupport.setVisibility(View.VISIBLE);
		        		m_listApp.setVisibility(View.GONE);
		        	}
		        	else
		        	{
		        		m_appAdapter.notifyDataSetChanged();
		        		m_textNotSupport.setVisibility(View.GONE);
		        		m_listApp.setVisibility(View.VISIBLE);

		        	}
		        	break;
		        }
        }
    };
    
    /**
     * Not cancelable, so the user cannot close it; it closes in handleMessage or in onDestroy.
     */
    private void ShowProgressDialog()
    {
		m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setMessage(getString(R.string.PLEASE_WAIT));
        m_progressDialog.setCancelable(false);
        m_progressDialog.show();
    }
    
    /**
     * Binds each AppNetTrafficItem to one row of the appnettrafficlistitem layout.
     */
    class AppNetTrafficAdapter extends ArrayAdapter<AppNetTrafficItem>
	{
        private List<AppNetTrafficItem> mListApp;

        AppNetTrafficAdapter(Context context, List<AppNetTrafficItem> objects)
        {
            super(context, R.layout.appnettrafficlistitem, objects);
            mListApp = objects;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ListViewHolder viewHolder;

            // A row is inflated only when no recycled view is passed in. Its child views are found
            // once and cached in a ListViewHolder stored as the tag, so reused rows skip
            // findViewById.
            if(convertView == null)
            {
            	convertView = getLayoutInflater().inflate(R.layout.appnettrafficlistitem, parent, false);
                
                viewHolder = new ListViewHolder();
                viewHolder.m_imgAppIcon = (ImageView)convertView.findViewById(R.id.imgAppIcon);
                viewHolder.m_txtAppName = (TextView)convertView.findViewById(R.id.textAppName);
                viewHolder.m_txtTotal = (TextView)convertView.findViewById(R.id.textAppTotal);
                viewHolder.m_txtUpload = (TextView)convertView.findViewById(R.id.textAppUpload);
                viewHolder.m_txtDownload = (TextView)convertView.findViewById(R.id.textAppDownload);
                
                convertView.setTag(viewHolder);
            }
            else
            {
            	viewHolder = (ListViewHolder)convertView.getTag();
            }

            // Binds only when position is inside mListApp; otherwise the row is returned with
            // whatever it showed before.
            if(mListApp.size() - 1 >= position)
            {
	            AppNetTrafficItem appItem = mListApp.get(position);
	
	            // A null item only shows a short toast and leaves the row's previous contents in
	            // place.
	            if(appItem == null)
	            	Toast.makeText(ActivityAppNetTraffic.this.getBaseContext(), "appItem is null", Toast.LENGTH_SHORT).show();
	            else
	            {
	            	// Raw byte counts are turned into readable size strings by
	            	// Formatter.formatFileSize.
	            	String strTotal =  Formatter.formatFileSize(ActivityAppNetTraffic.this, appItem.GetTotal());
	            	String strUpload =  Formatter.formatFileSize(ActivityAppNetTraffic.this, appItem.GetUpload());
	            	String strDownload =  Formatter.formatFileSize(ActivityAppNetTraffic.this, appItem.GetDownload());
	            	
	            	viewHolder.m_imgAppIcon.setImageDrawable(appItem.GetAppIcon());
	            	viewHolder.m_txtAppName.setText(appItem.GetAppName());
	            	viewHolder.m_txtTotal.setText(strTotal);
	            	viewHolder.m_txtUpload.setText(strUpload);
	            	viewHolder.m_txtDownload.setText(strDownload);
	            }
            }

            return convertView;
        }
    }
    
    /**
     * Caches the five views of one row so getView can rebind a reused row without searching its
     * layout.
     */
    static final class ListViewHolder
    {
    	ImageView m_imgAppIcon;
    	TextView m_txtAppName;
    	TextView m_txtTotal;
    	TextView m_txtUpload;
    	TextView m_txtDownload;
    }
}
