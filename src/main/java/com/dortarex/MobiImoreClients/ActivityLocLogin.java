/*
 * Offline re-login screen: it checks the typed password against the one that the full login screen
 * saved in shared preferences, then opens the main tab screen. With a match and a live network,
 * loclogin runs on a worker thread. It asks the server for the current list version, and only when
 * that reply differs from the stored version does it re-download the item XML, rewrite the stored
 * project fields and add the new items to the database. The worker only posts codes to mHandler: 0
 * shows the progress dialog, 1 dismisses it and 5 reports a server failure. Code 1 relies on the
 * dialog that code 0 created, so 0 is always sent first.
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
import android.util.Log;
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

public class ActivityLocLogin  extends Activity{
	private EditText pwd_Edit;
	private Button button;
	private SharedPreferences settings;
	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	private ImageButton m_Btn_Title;
	private ArrayList<MainXMLItem> m_arraylist;
	private ProgressDialog m_progressDialog = null;
	private File srcFile;
	private String psd;
	private String user;
	/**
	 * Built with the activity as context when the activity object is created; it is opened and
	 * closed only around the item merge in loclogin.
	 */
	final DBAdapter myDBHelper = new DBAdapter(this);
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		setContentView(R.layout.activityloclogin);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		settings = getSharedPreferences(ActivityLogin.CFG_SETTING, MODE_PRIVATE);
		m_logo_image = (ImageView)findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);
		m_MobiSafe= (TextView)findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);
		m_Title = (TextView)findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText("用户登录");
		pwd_Edit = (EditText)findViewById(R.id.loc_psd_edit);
		m_Btn_Title = (ImageButton)findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);
		button = (Button)findViewById(R.id.loc_button);
		// Both values are read once when the screen is created, so changes to the stored
		// credentials are not seen until the activity is recreated.
		psd = settings.getString(ActivityLogin.CFG_PASSWORD, "");
		user = settings.getString(ActivityLogin.CFG_USERNAME, "");
		button.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// An exact string comparison with the saved password; a mismatch only shows a
				// toast and leaves the screen open for another try.
				if(psd.equals(pwd_Edit.getText().toString())){
					// With a network, loclogin may refresh the item list before moving on;
					// offline, the list already stored is used as it is.
					if(CommonFunc.GetNetStatus(ActivityLocLogin.this)){
						loclogin();
					}else{
						Toast.makeText(ActivityLocLogin.this, "登录成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(ActivityLocLogin.this,ActivityMain.class);
						startActivity(intent);
						finish();
					}
				}else{
					Toast.makeText(ActivityLocLogin.this, "密码错误", Toast.LENGTH_SHORT).show();
				}
		 	}
		 	 
		});
 	}
	protected void loclogin() {
	 
		        Thread thread = new Thread() {
				public void run() {
					
					
					// The dialog is created on the UI thread before any network work starts; every
					// path below, including the catch, ends by sending code 1 to dismiss it.
					mHandler.sendEmptyMessage(0);
					try {
						
						// The network is checked again here because it can drop between the click
						// and the start of the thread.
						if(CommonFunc.GetNetStatus(ActivityLocLogin.this))
						{
						   	String pro_id = settings.getString(Welcome.CFG_PROID, "");
						   	// The reply body is used verbatim as the version string. For example,
						   	// with a stored "3", a reply of "4" triggers the download while a
						   	// reply of "3" goes straight to the main screen.
						   	String return_String = CommonFunc.UploadDataString("https://service.client.example/result/xml/version", "pro_id=" + pro_id);
						   	Log.e("",return_String);
							String version = settings.getString(Welcome.CFG_VERSION, "");
							File xmlFile = new File(Environment.getExternalStorageDirectory()+"/mobiimoreclients/download/iMoretest.xml");
							// Re-download the item list only when the server reports a newer version
							if(!version.equals(return_String)){
								 
								// The old copy is removed before the new download is written to
								// the same path, which is then read back as UTF-8 and parsed.
								xmlFile.delete();
								CommonFunc.PostDownloadFile("https://service.client.example/download/xml/servlet", "uid="+URLEncoder.encode(user)+"&upwd="+URLEncoder.encode(psd), Environment.getExternalStorageDirectory()+"/mobiimoreclients/download/iMoretest.xml");
								srcFile = new File(Environment.getExternalStorageDirectory()+"/mobiimoreclients/download/iMoretest.xml");
								String strXML = CommonFunc.file2String(srcFile, "utf-8");		
								m_arraylist = CommonFunc.ParseXML(ActivityLocLogin.this,strXML);
								// Only the first parsed element supplies the project fields. An
								// empty list makes get(0) throw, and the catch turns that into
								// codes 1 and 5 without leaving the screen.
								settings.edit().putString(Welcome.CFG_PROJECT, m_arraylist.get(0).getProject()).commit();
								settings.edit().putString(Welcome.CFG_VERSION, m_arraylist.get(0).getVersion()).commit();
								settings.edit().putString(Welcome.CFG_OBJECTNAME, m_arraylist.get(0).getObjectName()).commit();
								settings.edit().putString(Welcome.CFG_PROID, m_arraylist.get(0).getProId()).commit();
								settings.edit().putString(Welcome.CFG_OBJECTID, m_arraylist.get(0).getObjectId()).commit();
								myDBHelper.OpenDB();
								

								
								// Add only the items not already stored in the database
								ArrayList<String> dataids = new ArrayList<String>();
								// The stored data IDs are collected so that existing rows keep
								// their inventory, and only unseen items are added at 0.0. For
								// example, with A and B stored and A, B, C parsed, only C is
								// inserted.
								ItemSQLItem[] itemSQLItems = myDBHelper.GetALLItem();
								for(int i = 0, count = itemSQLItems.length; i < count; i++)
									dataids.add(itemSQLItems[i].m_ItemDataID);
								for(int i = 0, count = m_arraylist.get(0).getSublist().size(); i < count; i++){
									if(!dataids.contains(m_arraylist.get(0).getSublist().get(i).getDataId()))
									{
										ItemSQLItem itemSQLItem = new ItemSQLItem();
										itemSQLItem.m_ItemDataID = m_arraylist.get(0).getSublist().get(i).getDataId();
										itemSQLItem.m_ItemName = m_arraylist.get(0).getSublist().get(i).getDataTitle();
										itemSQLItem.m_ItemInventory = 0.0;
										itemSQLItem.m_ItemUnit = m_arraylist.get(0).getSublist().get(i).getUnit();
										
										
										myDBHelper.AddItem(itemSQLItem);
									}
								}
								myDBHelper.CloseDB();
								// This overwrites the version taken from the XML with the server's
								// reply, after the items are stored, so the next login compares
								// against this reply.
								settings.edit().putString(Welcome.CFG_VERSION, return_String).commit();
								Intent intent = new Intent();
								intent.setClass(ActivityLocLogin.this,ActivityMain.class);
								startActivity(intent);
								finish();
								mHandler.sendEmptyMessage(1);
							}
							else
							{
								Intent intent = new Intent();
								intent.setClass(ActivityLocLogin.this,ActivityMain.class);
								startActivity(intent);
								finish();
								mHandler.sendEmptyMessage(1);
							}
						}
						else
						{
							Intent intent = new Intent();
							intent.setClass(ActivityLocLogin.this,ActivityMain.class);
							startActivity(intent);
							finish();
							mHandler.sendEmptyMessage(1);
						}
				 		 
					} 
					catch (Exception e1) {
						// On any exception the dialog is dismissed and the server-failure toast is
						// shown; no navigation happens, so the user stays on this screen.
						mHandler.sendEmptyMessage(1);
						mHandler.sendEmptyMessage(5);
						e1.printStackTrace();
					}
				}
			};
			thread.start();
		 
	}
	/**
	 * Created on the UI thread, so the dialog and toasts are touched only there, while the worker
	 * thread just posts message codes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: // show progress
					ShowProgressDialog();
					break;
				case 1: // hide progress
					m_progressDialog.dismiss(); 
					break;
				case 2: // login succeeded
					Toast.makeText(ActivityLocLogin.this, "登录成功", Toast.LENGTH_SHORT).show();
					break;
				case 3: // no bill
					Toast.makeText(ActivityLocLogin.this, getString(R.string.NOT_ANY_BILL), Toast.LENGTH_LONG).show();
					break;
				case 4: // update app now
					MyDialog nt = new MyDialog(ActivityLocLogin.this,R.style.styles_dialog);
					nt.show();
					m_progressDialog.dismiss();
					break;
				case 5: // server failure
					Toast.makeText(ActivityLocLogin.this, getString(R.string.SERVES_FAIL), Toast.LENGTH_LONG).show();
					break; 
			}
		}
	};
	/**
	 * A new dialog is made each time code 0 arrives; it is not cancelable, so the back key cannot
	 * close it while the worker runs.
	 */
	private void ShowProgressDialog() {
		m_progressDialog = new ProgressDialog(ActivityLocLogin.this); 
		m_progressDialog.setMessage(getString(R.string.PLEASE_WAIT));
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
	}
}
