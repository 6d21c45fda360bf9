/*
 * Main screen after login. It builds a tab host with three tabs (home, traffic, shield), switched
 * by a radio group. On each launch it counts app openings and, when the network is up and
 * UpdateManager's flag says the statistics are not yet uploaded, it starts their upload on a
 * background thread. The back key opens an exit confirmation; confirming deletes the cached image
 * folder on external storage and finishes the activity.
 */
package com.dortarex.MobiImoreClients;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.dortarex.MobiImoreClients.AntiVirus.ActivityMobiShield;
import com.dortarex.MobiImoreClients.AntiVirus.UpdateManager;
import com.dortarex.MobiImoreClients.NetTraffic.ActivityNetTraffic;

import java.io.File;

public class ActivityMain extends TabActivity 
{

	private TabHost m_tabHostMain = null;
	private ImageButton m_Btn_Title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activitymain);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		
		m_Btn_Title = (ImageButton)findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);

 		try 
		{
			m_tabHostMain = this.getTabHost();
			// Entry i of the name IDs, the tag array and the content intents together form tab i;
			// TAB_TAGS needs at least three entries or the loop throws, and the catch then leaves
			// fewer tabs in place.
			int[] arrTabName = {R.string.TAB_HOME, R.string.TAB_FLOW, R.string.TAB_VIRUS};
			String[] arrTabTag = getResources().getStringArray(R.array.TAB_TAGS);
			TabHost.TabSpec[] arrTabSpec = new TabHost.TabSpec[3];
			
			for (int i = 0; i < 3; i++) 
			{
				arrTabSpec[i] = m_tabHostMain.newTabSpec(arrTabTag[i]);
				arrTabSpec[i].setIndicator(getString(arrTabName[i]));
				if (i == 0)
				{
					arrTabSpec[i].setContent(new Intent(this, ActivityHome.class));
				}
				if (i == 1)
				{
					arrTabSpec[i].setContent(new Intent(this, ActivityNetTraffic.class));
				}
				if (i == 2)
				{
					arrTabSpec[i].setContent(new Intent(this, ActivityMobiShield.class));
				}
				
				m_tabHostMain.addTab(arrTabSpec[i]);
			}

			// The radio IDs map to tab indices 0, 1 and 2, so this mapping must match the order in
			// which the tabs were added above.
			InitRadioButtons();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The count defaults to 0, so the first launch stores 1.
		int iOpenTimes = CommonFunc.GetIntPreferences(this, CommonDefine.PREF_KEY_OPEN_TIMES, CommonDefine.PREF_NAME, 0);
		iOpenTimes = iOpenTimes + 1;
		CommonFunc.SetIntPreferences(this, CommonDefine.PREF_KEY_OPEN_TIMES, CommonDefine.PREF_NAME, iOpenTimes);
		
		boolean bNetStatus = HttpManager.GetNetStatus(this);
		if (bNetStatus)
		{
			boolean bUploadStaInfo = UpdateManager.GetUploadStaInfoFlag();
			if (!bUploadStaInfo)
			{
				// The upload makes a network request, so it runs on its own thread rather than the
				// UI thread.
				ThreadUploadStatisticInfo thredUpload = new ThreadUploadStatisticInfo();
				thredUpload.start();
			}
		}
	}
	private class ThreadUploadStatisticInfo extends Thread
	{
		@Override
		public void run()
		{
			UpdateManager.UploadStatisticInfo("http://stats.vendor.example/statistic/statistic.php", ActivityMain.this);
		}
	}
	private void InitRadioButtons()
	{
		RadioGroup rg = (RadioGroup)findViewById(R.id.tab_radio);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
		{
			public void onCheckedChanged(RadioGroup group, int checkedId) 
			{
				switch(checkedId)
				{
					case R.id.radioFileSafe:
						getTabHost().setCurrentTab(0);
						break;
					case R.id.radioSettings:
						getTabHost().setCurrentTab(1);
						break;
					case R.id.radioSysMng:
						getTabHost().setCurrentTab(2);
						break;
				}
			}
		});
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Only the ACTION_DOWN of the back key is consumed, showing the dialog and returning true;
		// its ACTION_UP and all other keys go to the default dispatch.
		boolean bRet = false;
		int pressKey = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN && pressKey == KeyEvent.KEYCODE_BACK)
		{
			showexitalert();
			bRet = true;
		}
		else
		{
			bRet = super.dispatchKeyEvent(event);
		}	
		return bRet;
	}
    
	private void showexitalert()
	{
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	
    	alertDialog.setTitle(R.string.EXIT);
    	alertDialog.setMessage("是否退出本软件？");
    	alertDialog.setPositiveButton(R.string.EXIT, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which) 
    		{       	
            	// The image cache folder is removed only on a confirmed exit, before the activity
            	// finishes.
            	File imgFile = new File(Environment.getExternalStorageDirectory()+"/mobiimoreclients/image/");
            	if(imgFile.exists())
            	{
            		CommonFunc.delDir(imgFile);
            	}
            	
            	ActivityMain.this.finish(); 
    		}
    	});
    	
    	// The cancel listener is empty: the dialog closes and the app keeps running.
    	alertDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
    	{
    	  	public void onClick(DialogInterface dialog, int which) 
    	  	{
    		
    	    } 
    	}).create();
    	alertDialog.show();
	} 
}
