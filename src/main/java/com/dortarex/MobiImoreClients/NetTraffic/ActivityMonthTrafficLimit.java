/*
 * Lets the user set the monthly traffic limit in the monthtrafficlimit layout and saves it in
 * preferences. A positive limit also sets the month warning to 90 percent and turns the
 * over-warning flag on. A limit of 0, or empty text, clears both the limit and the month warning,
 * and turns the flag off only when no day warning is set. Cancel finishes without writing.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.R;

public class ActivityMonthTrafficLimit extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monthtrafficlimit);
		
		final EditText editLimit = (EditText)findViewById(R.id.editMonthLimit);
		// The field is left empty when no positive limit is stored.
		int iLimit = CommonFunc.GetIntPreferences(this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
		if(iLimit > 0)
		{
			editLimit.setText(String.valueOf(iLimit));
		}
		
		Button btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String strMonthLimit = editLimit.getText().toString();
				if(strMonthLimit.length() > 0)
				{
					int iMonthLimit = Integer.parseInt(strMonthLimit);
					CommonFunc.SetIntPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, iMonthLimit);
					
					// Each time a positive limit is saved, any earlier month warning percent is
					// replaced with 90.
					if(iMonthLimit > 0)
					{
						// The month warning is stored as a percent of the limit, the unit
						// ActivityMonthTrafficWarning reads. So 90 with a limit of 500 gives 500 *
						// 90 / 100 = 450 there.
						int iMonthWarning = 90;
						CommonFunc.SetIntPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING, CommonDefine.PREF_NAME, iMonthWarning);
						
						CommonFunc.SetBooleanPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, true);
					}
					else
					{
						// Writing 0 here matches the empty-text branch, so zero and empty input
						// both leave the limit and the warning at 0.
						CommonFunc.SetIntPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
						CommonFunc.SetIntPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
						
						int iDayWarning = CommonFunc.GetIntPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_DAY_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
						// The flag is kept on while a day warning remains, since it covers both
						// the day and the month warning.
						if(iDayWarning == 0)
						{
							CommonFunc.SetBooleanPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, false);
						}
					}
				}
				else
				{
					CommonFunc.SetIntPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_LIMIT, CommonDefine.PREF_NAME, 0);
					CommonFunc.SetIntPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_MONTH_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
					
					int iDayWarning = CommonFunc.GetIntPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_DAY_TRAFFIC_WARNING, CommonDefine.PREF_NAME, 0);
					if(iDayWarning == 0)
					{
						CommonFunc.SetBooleanPreferences(ActivityMonthTrafficLimit.this, CommonDefine.PREF_KEY_ENABLE_OVER_WARNING, CommonDefine.PREF_NAME, false);
					}
				}
				
				ActivityMonthTrafficLimit.this.finish();
			}
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ActivityMonthTrafficLimit.this.finish();
			}
		});
	}
}
