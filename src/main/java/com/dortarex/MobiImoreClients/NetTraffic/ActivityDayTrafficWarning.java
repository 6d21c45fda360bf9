/*
 * Lets the user set a daily traffic warning value and saves it in preferences. It reuses the
 * monthtrafficlimit layout, replacing its title and caption texts. The OK handler writes the value
 * and then updates the shared over-warning flag: any positive value turns it on, and it is turned
 * off only when the month warning is also 0. Cancel closes without writing anything.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.R;

public class ActivityDayTrafficWarning extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monthtrafficlimit);
		
		TextView textTitle = (TextView)findViewById(R.id.txtMonthLimit);
		textTitle.setText(R.string.DAY_TRAFFIC_WARNING);
		
		TextView textCaption = (TextView)findViewById(R.id.txtInputMonthLimit);
		textCaption.setText(R.string.DAY_TRAFFIC_WARNING_CAPTION);

		
		final EditText editLimit = (EditText)findViewById(R.id.editMonthLimit);
		// A stored value of 0 or less leaves the field empty, so an empty field means no warning.
		int iLimit = CommonFunc.GetIntPreferences(this, CommonDefine.PREF_KEY_DAY_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
		if(iLimit > 0)
		{
			editLimit.setText(String.valueOf(iLimit));
		}
		
		Button btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String strDayWarning = editLimit.getText().toString();
				// Empty text is treated like 0: the stored day warning becomes 0, and the flag
				// logic below runs the same way.
				if(strDayWarning.length() > 0)
				{
					int iDayWarning = Integer.parseInt(strDayWarning);
					CommonFunc.SetIntPreferences(ActivityDayTrafficWarning.this, CommonDefine.PREF_KEY_DAY_TRAFFIC_WARNING, CommonDefine.PREF_NAME, iDayWarning);
					
					// A value of 0 does not clear the flag by itself; the flag stays on while a
					// month warning is set. For example, day 0 with month 90 leaves it true.
					if(iDayWarning > 0)
					{
						CommonFunc.SetBooleanPreferences(ActivityDayTrafficWarning.this, CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, true);
					}
					else
					{
						int iMonthWarning = CommonFunc.GetIntPreferences(ActivityDayTrafficWarning.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
						if(iMonthWarning == 0)
						{
							CommonFunc.SetBooleanPreferences(ActivityDayTrafficWarning.this, CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, false);
						}
					}
				}
				else
				{
					CommonFunc.SetIntPreferences(ActivityDayTrafficWarning.this, CommonDefine.PREF_KEY_DAY_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
					
					int iMonthWarning = CommonFunc.GetIntPreferences(ActivityDayTrafficWarning.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
					if(iMonthWarning == 0)
					{
						CommonFunc.SetBooleanPreferences(ActivityDayTrafficWarning.this, CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, false);
					}
				}
				
				// The activity closes on every OK path, only after the preferences are written.
				ActivityDayTrafficWarning.this.finish();
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ActivityDayTrafficWarning.this.finish();
			}
		});
	}
}
