/*
 * Dialog that asks for a new password and stores it. onCreate loads layout_dialog, looks up the
 * field and both buttons, and gives each button its own instance of the inner listener, which
 * switches on the clicked view's id. OK with empty text shows a toast and keeps the dialog open;
 * otherwise the text is committed under ActivityLogin.CFG_PASSWORD in the
 * ActivityLogin.CFG_SETTING preferences and the dialog closes. Cancel only closes it.
 */
package com.dortarex.MobiImoreClients;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class MyDialog extends Dialog {

	private final class buttonOnClickListener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.dialog_btn_ok:
				strNewPwd = mEdtPwd.getText().toString();
				// Only exactly empty text is refused; a password of spaces passes.
				if(strNewPwd.equals("")){
					Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					//保存新密码
					settings = getContext().getSharedPreferences(ActivityLogin.CFG_SETTING, Context.MODE_PRIVATE);
					settings.edit().putString(ActivityLogin.CFG_PASSWORD, strNewPwd).commit();
					dismiss();
				}
				break;
			case R.id.dialog_btn_cancel:
				dismiss();
				break;
			}
		}
	}
	
	public MyDialog(Context context) {
		super(context);
		this.context = context;
	}

	public MyDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	Context context;
	/**
	 * The view fields stay null until onCreate runs when the dialog is first shown.
	 */
	public EditText mEdtPwd;
	public Button mBtnOK;
	public Button mBtnCancel;
	private SharedPreferences settings;
	private String strNewPwd;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog);

		mEdtPwd = (EditText)findViewById(R.id.dialog_edt_pwd);
		mBtnOK = (Button)findViewById(R.id.dialog_btn_ok);
		mBtnCancel = (Button)findViewById(R.id.dialog_btn_cancel);

		mBtnOK.setOnClickListener(new buttonOnClickListener());
		mBtnCancel.setOnClickListener(new buttonOnClickListener());
	}


}
