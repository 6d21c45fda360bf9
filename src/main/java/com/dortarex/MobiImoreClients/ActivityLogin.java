/*
 * Full login screen: it sends the typed user name and password to the server and, when the server
 * accepts them, downloads that user's item XML. It then stores the project fields and the
 * credentials in shared preferences, fills the item database and opens the main tab screen. The
 * preference file name and the credential keys are defined here and read back by the offline login
 * screen. login does the work on a worker thread that reports through mHandler. It sends 0 first,
 * and then in every path sends 1 (hide progress and re-enable the button) before a result code: 2
 * success, 3 network lost, 4 rejected credentials, 5 exception.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ActivityLogin extends Activity {
	private EditText user_Edit;
	private EditText pwd_Edit;
	private Button login_Button;
	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	private ImageButton m_Btn_Title;
	/**
	 * Shared with the offline login screen, which opens the same preference file and reads the
	 * saved user name and password under these keys.
	 */
	public static final String CFG_SETTING = "cfgsetting";
	public static final String CFG_USERNAME = "cfgusername";
	public static final String CFG_PASSWORD = "cfgpassword";
	private SharedPreferences settings;
	private ArrayList<MainXMLItem> m_arraylist;
	private ProgressDialog m_progressDialog = null;
	private File srcFile;
	final DBAdapter myDBHelper = new DBAdapter(this); 
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		setContentView(R.layout.activitylogin);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		m_logo_image = (ImageView)findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);
		m_MobiSafe= (TextView)findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);
		m_Title = (TextView)findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText("用户登录");
		user_Edit = (EditText)findViewById(R.id.login_username);
		pwd_Edit = (EditText)findViewById(R.id.login_password);
		m_Btn_Title = (ImageButton)findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);
		login_Button = (Button)findViewById(R.id.login_button);
		login_Button.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				if(CommonFunc.GetNetStatus(ActivityLogin.this)){
					// The button is disabled so a second click cannot start another thread while
					// one runs; only handler code 1 enables it again.
					login_Button.setClickable(false);
					login();
				}else{
					Toast.makeText(ActivityLogin.this, "网络状态错误。"+"请确保您的网络通畅", Toast.LENGTH_SHORT).show();
				}
				 
		 	}
		 	 
		});
 	}
	protected void login() {
	 
		        Thread thread = new Thread() {
				public void run() {
					
					
					mHandler.sendEmptyMessage(0);
					try {
						
						// The server's reply must be exactly "true" for the credentials to count
						// as accepted; any other text, including "true" with extra whitespace,
						// leads to code 4.
						String return_String = CommonFunc.UploadDataString("https://service.client.example/check/username/servlet", "uid=" + URLEncoder.encode(user_Edit.getText().toString()) + "&upwd=" + URLEncoder.encode(pwd_Edit.getText().toString()));
				 
						if(return_String.equals("true"))
						{
							if(CommonFunc.GetNetStatus(ActivityLogin.this))
							{							
								// The same URL-encoded credentials are posted to fetch the XML,
								// which is saved to a fixed path on external storage and then read
								// back as UTF-8.
								CommonFunc.PostDownloadFile("https://service.client.example/download/xml/servlet", "uid="+URLEncoder.encode(user_Edit.getText().toString())+"&upwd="+URLEncoder.encode(pwd_Edit.getText().toString()), Environment.getExternalStorageDirectory()+"/mobiimoreclients/download/iMoretest.xml");
								
								srcFile = new File(Environment.getExternalStorageDirectory()+"/mobiimoreclients/download/iMoretest.xml");
								String strXML = CommonFunc.file2String(srcFile, "utf-8");		
								m_arraylist = CommonFunc.ParseXML(ActivityLogin.this,strXML);
								
								// settings is assigned only here, so it stays null unless a login
								// reaches this point.
								settings = getSharedPreferences(CFG_SETTING, MODE_PRIVATE);
								settings.edit().putString(Welcome.CFG_PROJECT, m_arraylist.get(0).getProject()).commit();
								settings.edit().putString(Welcome.CFG_VERSION, m_arraylist.get(0).getVersion()).commit();
								settings.edit().putString(Welcome.CFG_OBJECTNAME, m_arraylist.get(0).getObjectName()).commit();
								settings.edit().putString(Welcome.CFG_PROID, m_arraylist.get(0).getProId()).commit();
								settings.edit().putString(Welcome.CFG_OBJECTID, m_arraylist.get(0).getObjectId()).commit();
								settings.edit().putString(CFG_USERNAME, user_Edit.getText().toString()).commit();
								// The credentials are saved so the offline screen can check a
								// typed password without asking the server.
								settings.edit().putString(CFG_PASSWORD, pwd_Edit.getText().toString()).commit();
								
								myDBHelper.OpenDB();
								// Unlike the offline path, every parsed item is added without
								// checking for existing data IDs, each starting with an inventory
								// of 0.0.
								for(int i = 0, count = m_arraylist.get(0).getSublist().size(); i < count; i++){
									ItemSQLItem itemSQLItem = new ItemSQLItem();
									itemSQLItem.m_ItemDataID = m_arraylist.get(0).getSublist().get(i).getDataId();
									itemSQLItem.m_ItemName = m_arraylist.get(0).getSublist().get(i).getDataTitle();
									itemSQLItem.m_ItemInventory = 0.0;
									itemSQLItem.m_ItemUnit = m_arraylist.get(0).getSublist().get(i).getUnit();
									
									
									myDBHelper.AddItem(itemSQLItem);
								}
								myDBHelper.CloseDB();
								// The dialog is hidden and the success toast is queued before the
								// main screen starts and this screen finishes.
								mHandler.sendEmptyMessage(1);
								mHandler.sendEmptyMessage(2);
								
								Intent intent = new Intent();
								intent.setClass(ActivityLogin.this,ActivityMain.class);
								startActivity(intent);
								finish();
							}
							else
							{
								// Accepted credentials but a network lost before the download are
								// reported as code 3.
								mHandler.sendEmptyMessage(1);
								mHandler.sendEmptyMessage(3);
							}
						}
						else
						{
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(4);
						}
				 		 
					} 
					catch (Exception e1) {
						mHandler.sendEmptyMessage(1);
						mHandler.sendEmptyMessage(5);
						e1.printStackTrace();
					}
				}
			};
			thread.start();
		 
	}
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: // show progress
					ShowProgressDialog();
					break;
				case 1: // hide progress
					m_progressDialog.dismiss(); 
					// The button is enabled again here, so any failed attempt can be retried after
					// the dialog closes.
					login_Button.setClickable(true);
					break;
				case 2: // login succeeded
					Toast.makeText(ActivityLogin.this, "登录成功", Toast.LENGTH_SHORT).show();
					break;
				case 3: // no bill
					Toast.makeText(ActivityLogin.this, getString(R.string.NOT_ANY_BILL), Toast.LENGTH_LONG).show();
					break;
				case 4: // wrong user name or password
					Toast.makeText(ActivityLogin.this, "用户名或密码错误，请重新输入", Toast.LENGTH_SHORT).show();
					break;
				case 5: // server failure
					Toast.makeText(ActivityLogin.this, getString(R.string.SERVES_FAIL), Toast.LENGTH_LONG).show();
					break; 
			}
		}
	};
	private void ShowProgressDialog() {
		m_progressDialog = new ProgressDialog(ActivityLogin.this); 
		m_progressDialog.setMessage(getString(R.string.PLEASE_WAIT));
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
	}
}
