/*
 * Lets the user set the month warning with a seek bar, as a percent of the stored monthly limit.
 * As the bar moves, it shows the percent and the amount that percent gives. onCreate loads the
 * limit and the stored percent, and the listener keeps m_iWarningPercent and m_iMonthWarning up to
 * date. OK stores the percent and sets or clears the over-warning flag; Cancel finishes without
 * writing.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.R;

public class ActivityMonthTrafficWarning extends Activity
{
	private TextView m_txtWarningVal;
	private SeekBar m_seekBarWarning;
	/**
	 * Read once in onCreate from preferences; 0 means no limit has been set.
	 */
	private int m_iMonthLimit = 0;
	private int m_iWarningPercent = 0;
	private int m_iMonthWarning = 0;
	
	private SeekBar.OnSeekBarChangeListener OnTrafficWarningSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
		{
			// Integer math drops the remainder. For example, limit 500 at progress 90 gives 450,
			// and limit 7 at progress 50 gives 3.
			m_iMonthWarning = m_iMonthLimit * progress / 100;
			m_iWarningPercent = progress;
			
			String strWarningVal = getString(R.string.MONTH_TRAFFIC_WARNING_VALUE);
			// MONTH_TRAFFIC_WARNING_VALUE is filled with the percent first and the amount second.
			strWarningVal = String.format(strWarningVal, progress, m_iMonthWarning);
			
			m_txtWarningVal.setText(strWarningVal);
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) { }
		public void onStopTrackingTouch(SeekBar seekBar) { }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monthtrafficwarning);
		
		m_txtWarningVal = (TextView)findViewById(R.id.txtWarningValue);
		m_seekBarWarning = (SeekBar)findViewById(R.id.seekBarWarining);
		
		m_iMonthLimit = CommonFunc.GetIntPreferences(this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
		// With no limit set, the seek bar gets no listener, so m_iWarningPercent stays 0. Pressing
		// OK then stores 0 for the warning.
		if(m_iMonthLimit > 0)
		{
			int iPercent = 0;
			
			m_iWarningPercent = CommonFunc.GetIntPreferences(this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
			
			iPercent = m_iWarningPercent;
			// The progress is set before the listener is attached, so this call does not reach
			// onProgressChanged, and the lines below fill in the text instead.
			m_seekBarWarning.setProgress(iPercent);
			m_seekBarWarning.setOnSeekBarChangeListener(OnTrafficWarningSeekBarChangeListener);
			
			m_iMonthWarning = m_iMonthLimit * iPercent / 100;
			
			String strWarningVal = getString(R.string.MONTH_TRAFFIC_WARNING_VALUE);
			strWarningVal = String.format(strWarningVal, iPercent, m_iMonthWarning);
			
			m_txtWarningVal.setText(strWarningVal);
		}
		
		Button btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Only the percent is stored, not the amount in m_iMonthWarning.
				CommonFunc.SetIntPreferences(ActivityMonthTrafficWarning.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING, CommonDefine.PREF_NAME, m_iWarningPercent);
				
				if(m_iWarningPercent > 0)
				{
					CommonFunc.SetBooleanPreferences(ActivityMonthTrafficWarning.this, CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, true);
				}
				else
				{
					int iDayWarning = CommonFunc.GetIntPreferences(ActivityMonthTrafficWarning.this, CommonDefine.PREF_KEY_DAY_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
					// The flag is cleared only if no day warning is set either; otherwise it stays
					// on.
					if(iDayWarning == 0)
					{
						CommonFunc.SetBooleanPreferences(ActivityMonthTrafficWarning.this, CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, false);
					}
				}
				
				ActivityMonthTrafficWarning.this.finish();
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ActivityMonthTrafficWarning.this.finish();
			}
		});
	}
}
