/*
 * Splash activity that opens full screen without a title and reads the saved user name. A
 * background thread then shows a progress bar through handler messages, waits one second, and
 * creates the app folders on external storage. It then opens either the local login or the full
 * login screen and finishes itself. Message 0 shows the bar and message 1 hides it, so the view
 * changes happen on the thread that owns the handler.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import java.io.File;

public class Welcome extends Activity {

	/**
	 * Server endpoints exposed as public constants; none of them is read in this class.
	 */
	public static final String XML_URL = "https://service.dataserver.example/download/xml/servlet";
	public static final String LOGIN_URL = "https://service.dataserver.example/check/username/servlet";
	public static final String DAYBACK_URL = "https://service.dataserver.example/result/xml/consumptiontoday";
	public static final String NOTE_URL = "https://service.dataserver.example/result/xml/microdiary";
	public static final String INCOME_URL = "https://service.dataserver.example/result/xml/addreceipts";
	public static final String EXPENSES_URL = "https://service.dataserver.example/result/xml/expenddetail";
	public static final String VERSION_URL = "https://service.dataserver.example/result/xml/version";

	/**
	 * Preference key names; none of them is read in this class.
	 */
	public static final String CFG_MENU = "cfgmenu";
	public static final String CFG_VERSION = "cfgversion";
	public static final String CFG_PROJECT = "cfgproject";
	public static final String CFG_PROID = "cfgproid";
	public static final String CFG_OBJECTNAME = "cfgobjectname";
	public static final String CFG_OBJECTID = "cfgobjectid";
	public static final String CFG_REPORT = "cfgreport";

	private ProgressBar mProBar;
	private SharedPreferences settings;
	private String strUsername;
	final DBAdapter myDBHelper = new DBAdapter(this);
	private Thread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws an exception.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		settings = getSharedPreferences(ActivityLogin.CFG_SETTING, MODE_PRIVATE);
		// Defaults to an empty string when no name has been saved, which routes to the full login.
		strUsername = settings.getString(ActivityLogin.CFG_USERNAME, "");
		mProBar = (ProgressBar) findViewById(R.id.w_progressBar);
		
		LoginUser();
	}

	/**
	 * Created on the main thread, so handleMessage runs there; any value other than 0 or 1 is
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message mg) {
			switch (mg.what) {
			case 0:
				mProBar.setVisibility(View.VISIBLE);
				break;
			case 1:
				mProBar.setVisibility(View.GONE);
				break;
			}
		}
	};

	private void LoginUser() {
		thread = new Thread() {
			@Override
			public void run() {
				try {
					mHandler.sendEmptyMessage(0);
					// Keeps the splash screen visible for at least one second.
					sleep(1000);

					File dirFile = new File(Environment
							.getExternalStorageDirectory()
							+ "/mobiimoreclients");
					if (!dirFile.exists()) {
						// mkdir creates only one level, so the parent folder is made before the
						// download folder.
						dirFile.mkdir();
					}

					File downloadDir = new File(Environment
							.getExternalStorageDirectory()
							+ "/mobiimoreclients/download");
					if (!downloadDir.exists()) {
						downloadDir.mkdir();
					}

					// A stored user name plus a downloaded data file allows the local login
					File xmlFile = new File(Environment.getExternalStorageDirectory() + "/mobiimoreclients/download/iMoretest.xml");
					// Both conditions are needed: a saved name without the file, or the file
					// without a name, leads to ActivityLogin.
					if (!strUsername.equals("") && xmlFile.exists() ) {
						Intent intent = new Intent();
						intent.setClass(Welcome.this, ActivityLocLogin.class);
						startActivity(intent);
						// finish removes the splash screen from the back stack, so Back does not
						// return to it.
						finish();
					}

					else {
						Intent intent = new Intent();
						intent.setClass(Welcome.this, ActivityLogin.class);
						startActivity(intent);
						finish();
					}

					mHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();

	}
}
