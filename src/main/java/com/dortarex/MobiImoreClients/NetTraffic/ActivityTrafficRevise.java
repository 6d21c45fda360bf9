/*
 * Lets the user overwrite this month's mobile traffic total, entered in megabytes and kept in
 * preferences in bytes. onCreate fills the field from the cached month total, attaches a
 * TextWatcher that trims input as it is typed, and wires up OK and Cancel. OK either saves the
 * revised value and keeps today's cached total in line with it, or, when the field is empty,
 * recomputes both today's and the month's totals from the database. Cancel only closes the screen.
 */
package com.dortarex.MobiImoreClients.NetTraffic;

import android.app.Activity;
import android.database.SQLException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dortarex.MobiImoreClients.CommonDefine;
import com.dortarex.MobiImoreClients.CommonFunc;
import com.dortarex.MobiImoreClients.DBAdapter;
import com.dortarex.MobiImoreClients.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityTrafficRevise extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.trafficrevise);
		
		//本月流量：MB
		double dbMonthMobile = CommonFunc.GetLongPreferences(ActivityTrafficRevise.this, 
				CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, 0L) / 1024 / 1024.0;
		// The first division is done on a long, so bytes below a whole kilobyte are dropped before
		// the MB value is formed, e.g. 1572864 bytes gives 1536 and then 1.5. The format keeps at
		// most two decimals and no trailing zeros.
		DecimalFormat df = new DecimalFormat("#.##");
		String strMonthMobile = df.format(dbMonthMobile);
		final EditText editRevise = (EditText)findViewById(R.id.editTrafficRevise);
		editRevise.setText(strMonthMobile);
		editRevise.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable edit)
			{
				String strTemp = edit.toString(); 
				
				int iDotPos = strTemp.indexOf("."); 
				
				// A leading zero followed by another character is cut back, e.g. typing 05 leaves
				// 0. This branch also runs when the dot is the first character, since indexOf
				// returns 0 then.
				if(iDotPos <= 0)
				{
					//以“0”开头且长度大于1时，删除“0”后面的字符
					if(strTemp.length() > 0 
							&& strTemp.substring(0, 1).equals("0")
							&& strTemp.length() >= 2
							&& !strTemp.substring(1, 1).equals("."))
					{
						edit.delete(1, 2);
					}
				}
				else
				{
					//限制输入小数点后两位有效数字
					if(strTemp.length() - iDotPos - 1 > 2)
					{
						// E.g. in 1.234 the dot is at index 1 with three decimals, so the
						// character at index 4 is deleted, leaving 1.23. The edit calls this
						// watcher again, which then finds nothing to trim.
						edit.delete(iDotPos + 3, iDotPos + 4);
					}
				}
			}		

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after){}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count){}
			
		});
		
		Button btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				//修订后的流量：输入为MB，保存为B
				String strMonthRevise = editRevise.getText().toString();
				if(strMonthRevise.length() > 0)
				{
					try
					{
						// Input such as a lone dot makes parseDouble throw; that catch returns
						// without finish, so the screen stays open. A parsed value is converted
						// with 1024 per step, e.g. 1.5 MB becomes 1572864 bytes, and the cast
						// drops any fraction.
						double dbMonthRevise = Double.parseDouble(strMonthRevise);
						
						//手工设置的值转换成字节，按照1024算
						long lMonthRevise = (long)(1024 * dbMonthRevise * 1024);
						
						long lTodayMobile = CommonFunc.GetLongPreferences(ActivityTrafficRevise.this, 
								CommonDefine.PREF_KEY_TODAY_MOBILE, CommonDefine.PREF_NAME, 0L);
						
						//修订值小于今日流量时，今日流量也按修订值保存；否则今日流量从数据库重新读取
						if(lMonthRevise < lTodayMobile)
						{
							CommonFunc.SetLongPreferences(ActivityTrafficRevise.this, 
									CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, lMonthRevise);
							CommonFunc.SetLongPreferences(ActivityTrafficRevise.this, 
									CommonDefine.PREF_KEY_TODAY_MOBILE, CommonDefine.PREF_NAME, lMonthRevise);
						}
						else
						{
							// Formatting to yyyy-MM-dd and parsing back removes the time of day,
							// giving today's midnight in the default time zone as the key for
							// GetDayNetTraffic.
							Calendar c = Calendar.getInstance();
							long lCurTime = c.getTimeInMillis();							
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
							String strDate = simpleDateFormat.format(lCurTime);			
							Date d = simpleDateFormat.parse(strDate);
							long lDate = d.getTime();

							DBAdapter dbNetTraffic = new DBAdapter(ActivityTrafficRevise.this);
							dbNetTraffic.OpenDB();
													
							DayNetTrafficItem item = dbNetTraffic.GetDayNetTraffic(lDate);
							long lTodayMobileFromDB = 0;
							// When today has no record, today's traffic counts as zero.
							if(null != item)
								lTodayMobileFromDB = item.GetMobileRxBytes() + item.GetMobileTxBytes();

							CommonFunc.SetLongPreferences(ActivityTrafficRevise.this, 
									CommonDefine.PREF_KEY_TODAY_MOBILE, CommonDefine.PREF_NAME, lTodayMobileFromDB);
							CommonFunc.SetLongPreferences(ActivityTrafficRevise.this, 
									CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, lMonthRevise);

							dbNetTraffic.CloseDB();	
						}
						
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
						return;
					}
					catch (SQLException e)
					{
						// Database and date-parse failures are only printed; execution still
						// reaches finish.
						e.printStackTrace();
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// An empty field discards the manual revision, and both today's and the
					// month's totals are recomputed from the stored records.
					try
					{
						Calendar c = Calendar.getInstance();
						long lCurTime = c.getTimeInMillis();							
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						String strDate = simpleDateFormat.format(lCurTime);			
						Date d = simpleDateFormat.parse(strDate);
						long lDate = d.getTime();

						DBAdapter dbNetTraffic = new DBAdapter(ActivityTrafficRevise.this);
						dbNetTraffic.OpenDB();
												
						DayNetTrafficItem item = dbNetTraffic.GetDayNetTraffic(lDate);
						long lTodayMobileFromDB = 0;
						if(null != item)
							lTodayMobileFromDB = item.GetMobileRxBytes() + item.GetMobileTxBytes();

						CommonFunc.SetLongPreferences(ActivityTrafficRevise.this, 
								CommonDefine.PREF_KEY_TODAY_MOBILE, CommonDefine.PREF_NAME, lTodayMobileFromDB);

						long lMonthMobile = dbNetTraffic.GetMonthMobileTraffic();
						CommonFunc.SetLongPreferences(ActivityTrafficRevise.this, 
								CommonDefine.PREF_KEY_MONTH_MOBILE, CommonDefine.PREF_NAME, lMonthMobile);
						
						dbNetTraffic.CloseDB();	
					}
					catch (SQLException e)
					{
						e.printStackTrace();
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
				}
				
				finish();
			}
			
		});
		
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				finish();
			}		
		});
	}

}
