/*
 * Lets the user pick a date on a DatePicker, echoes the choice as text, and returns it to the
 * caller as the extra date_String. The picker starts at today's date. OK sets RESULT_OK with the
 * formatted date, while Cancel finishes without a result.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

public class ChooseDate extends Activity {
	private DatePicker datePicker;
	
	private EditText editText;
	
	private Button okButton;
	
	private Button cancelButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choosedate);
		
		editText = (EditText) findViewById(R.id.choosedate_edit);
		datePicker = (DatePicker) findViewById(R.id.datepicker);
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int monthofyear = calendar.get(Calendar.MONTH);
		int dayofmonth = calendar.get(Calendar.DAY_OF_MONTH);
		// DatePicker months count from 0, hence the +1 in the displayed text.
		editText.setText("您选择的日期："+datePicker.getYear()+
				"年"+(datePicker.getMonth()+1)+
				"月"+datePicker.getDayOfMonth()+"日");
		// The listener rewrites the echo text on every change, reading the values back from the
		// picker rather than from its parameters.
		datePicker.init(year, monthofyear, dayofmonth, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				editText.setText("您选择的日期："+datePicker.getYear()+
						"年"+(datePicker.getMonth()+1)+
						"月"+datePicker.getDayOfMonth()+"日");				
			}
		});
		
		okButton = (Button) findViewById(R.id.choosedateButton01);
			okButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					String m_year_String = datePicker.getYear()+"年";
					String m_month_String = (datePicker.getMonth()+1)+"月";
					// Month and day are zero-padded to two digits. For example, month index 2 and
					// day 5 give "03月05日" after the year.
					if((datePicker.getMonth()+1)<10){
						m_month_String = "0"+(datePicker.getMonth()+1)+"月";
					}
					String m_day_String = (datePicker.getDayOfMonth())+"日";
					if((datePicker.getDayOfMonth())<10){
						m_day_String = "0"+(datePicker.getDayOfMonth())+"日";
					}					
					intent.putExtra("date_String", m_year_String+m_month_String+m_day_String);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		cancelButton = (Button) findViewById(R.id.choosedateButton02);
			cancelButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	}
	
}
