/*
 * Records an income receipt. The user sees the current date and a stored object name, enters an
 * amount and remarks, may photograph the receipt, and confirms an upload. onCreate reads login
 * values from shared preferences, and one click listener routes to camera capture, the upload
 * confirmation or the cancel confirmation. A confirmed upload builds an XML document on a
 * background thread, posts it, and saves a local record with state 0 after a "true" reply or state
 * 1 for other replies or no network. The thread reports to the UI only through mHandler codes 0 to
 * 5, and code 1 dismisses the dialog that code 0 creates.
 */
package com.dortarex.MobiImoreClients;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * 录入收据
 */
public class ActivityInCome extends Activity {
	private ImageButton m_Btn_Title;
	private TextView m_Title;
	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	
	private LinearLayout camera_button,okButton,cancelButton,img_ll;
	
	private TextView date_Text,scholl_Text;
	
	private ImageView img;
	
	private EditText money_edit,remarks_edit;
	
	private SharedPreferences settings;
	
	final DBAdapter myDBHelper = new DBAdapter(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activityincome);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);
		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);
		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(R.string.NEW_INCOME);	
		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);
		initViews();
		// The date is captured once, when the screen opens, and that same string goes into both
		// the uploaded XML and the local record.
		date_String = CommonFunc.getStrTime();
		
		date_Text.setText(date_String);
		// Every value read here defaults to an empty string, so escapeXml later receives an empty
		// string rather than null when a key is absent.
		settings = getSharedPreferences(ActivityLogin.CFG_SETTING,MODE_PRIVATE);
		school_String = settings.getString(Welcome.CFG_OBJECTNAME, "");
		proid_String = settings.getString(Welcome.CFG_PROID, "");
		objectid_String = settings.getString(Welcome.CFG_OBJECTID, "");
		strUsername = settings.getString(ActivityLogin.CFG_USERNAME, "");
		scholl_Text.setText(school_String);
		addViewsListener();
		// 限制金额最多两位小数，并处理开头的0
		money_edit.addTextChangedListener(new TextWatcher() {  
			// Changing the Editable here fires this watcher again, so one character is removed per
			// pass until the text fits.
			public void afterTextChanged(Editable edit) {  
				String strTemp = edit.toString();
				int iDotPos = strTemp.indexOf(".");
                // With no dot, or a dot at index 0, a leading zero followed by more text loses its
                // second character: typing "05" leaves "0".
                if (iDotPos <= 0)
                {
                	if (	(strTemp.length() > 0) 
                			&& strTemp.substring(0,1).equals("0")  
                			&& (strTemp.length() >= 2) 
                			&& !strTemp.substring(1,1).equals(".")
                			)
                		edit.delete(1, 2);
                }
                else
                {
                	// The count of digits after the dot is length minus dot index minus 1. For
                	// "1.234" the dot is at 1, giving 5-1-1=3 digits, so the character at index 4
                	// is deleted and "1.23" remains.
                	if (strTemp.length() - iDotPos - 1 > 2)
                		edit.delete(iDotPos + 3, iDotPos + 4);
                }
            }  
  
        	public void beforeTextChanged(CharSequence s, int start, int count,int after) { 
        	}  
  
        	public void onTextChanged(CharSequence s, int start,int before, int count) {  
        	}  
        });
	}
	
	private void initViews()
	{
		camera_button = (LinearLayout)findViewById(R.id.ic_img_button);
		okButton = (LinearLayout)findViewById(R.id.ic_Button01);
		cancelButton = (LinearLayout)findViewById(R.id.ic_Button02);
		date_Text = (TextView)findViewById(R.id.ic_date);
		scholl_Text = (TextView)findViewById(R.id.ic_school);
		img_ll = (LinearLayout)findViewById(R.id.ic_ll);
		img = (ImageView)findViewById(R.id.ic_img_view);
		money_edit = (EditText)findViewById(R.id.ic_money_edit);
		remarks_edit = (EditText)findViewById(R.id.ic_remarks);
	}
	
	private void addViewsListener()
	{
		camera_button.setOnClickListener(new textViewOnClickListener());
		cancelButton.setOnClickListener(new textViewOnClickListener());
		okButton.setOnClickListener(new textViewOnClickListener());
	}
	
	/**
	 * One listener type serves all three buttons and dispatches on the clicked view's id. It holds
	 * no state, so separate instances behave the same.
	 */
	private final class textViewOnClickListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
			switch(v.getId())
			{
			case R.id.ic_img_button:
				takePic();
				break;
			case R.id.ic_Button01:
				// An empty field or a lone "." is rejected here because Double parsing in the
				// upload thread would throw on either one. A value such as "1." still parses, as
				// 1.0.
				if (money_edit.getText().toString().equals("") || money_edit.getText().toString().equals("."))
				{
					Toast.makeText(ActivityInCome.this, getString(R.string.PLEASE_ENTER_MONEY), Toast.LENGTH_SHORT).show();
				}
				else
				{
					showupdate();
				}
				break;
			case R.id.ic_Button02:
				showcancelalert();
				break;
			}
		}
	}

	private File myCaptureFile;
	private static final int TAKE_PHOTOGRAPHY = 0;//拍照意图的请求码
	private String fileName,bootPath,filePath;
	
	public void takePic(){
		// The current time in milliseconds gives each capture a new file name under the app's
		// image directory.
		fileName = System.currentTimeMillis() + ".jpg";//用当前时间作为文件名
		bootPath = Environment
		.getExternalStorageDirectory()+"/mobiimoreclients/image/";
		filePath = bootPath+ fileName;
		File BootPathDir = new File(bootPath);
		if (!BootPathDir.exists()) {
			BootPathDir.mkdirs();//创建工作路径目录
		}
		
		myCaptureFile = new File(filePath);
	
		Uri uri = Uri.fromFile(myCaptureFile);
		
		Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// EXTRA_OUTPUT asks the camera app to write the photo to myCaptureFile. The returned
		// intent is not read, so onActivityResult works from filePath instead.
		imgCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		imgCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(imgCaptureIntent, TAKE_PHOTOGRAPHY);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Any result other than cancellation is processed, including custom result codes.
		if(requestCode == TAKE_PHOTOGRAPHY && resultCode != RESULT_CANCELED){
				try{
				// The last row of the external images table serves as a fallback. If the requested
				// file is still empty (length 0, which includes a missing file) and that gallery
				// image exists, the gallery image is copied into it.
				Uri originalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				Cursor cursor =getContentResolver().query(originalUri,null,null,null,null);
				cursor.moveToLast();
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
				File srcFile = new File(path);
				if(myCaptureFile.length() == 0 && srcFile.exists())
					CommonFunc.copyFile(srcFile, myCaptureFile);
				camera_button.setVisibility(View.GONE);
				// The resized JPEG bytes are Base64-encoded into imgString, which is the form
				// stored and uploaded. The string is then decoded back to a bitmap for the
				// preview.
				byte[] ZoomBitmap = CommonFunc.zoomBitmap(filePath);
				imgString = CommonFunc.encBase64B2S(ZoomBitmap);
				byte[] imgbyte = CommonFunc.decBase64S2B(imgString);
				bm = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
				img_ll.setVisibility(View.VISIBLE);
				img.setImageBitmap(bm);
				// Once encoded, the photo lives only in imgString, so the temporary file is
				// removed. Any exception in this block is printed and leaves the screen as it was
				// at the point of failure.
				File imgfile = new File(filePath);
				if(imgfile.exists()){
					imgfile.delete();
				}
			}catch(Exception e){ 
				e.printStackTrace();
			}
		}
	}
	
	
	private String imgString;
	public void UpdateIncome(){
		// The OK button is disabled so a second upload cannot start while this one runs, and
		// message 0 puts up the modal progress dialog.
		okButton.setClickable(false);
		mHandler.sendEmptyMessage(0);
		new Thread(){
			public void run() {
				if(CommonFunc.GetNetStatus(ActivityInCome.this)){
					try{
						StringBuilder strBuilder = new StringBuilder();
						strBuilder.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
						strBuilder.append("<ROOT>");
						strBuilder.append("<ProId>"+ escapeXml(proid_String) + "</ProId>");
						strBuilder.append("<ObjectId>" + escapeXml(objectid_String) + "</ObjectId>");
						strBuilder.append("<ObjectName>" + escapeXml(school_String) + "</ObjectName>");
						strBuilder.append("<Money>"+ Double.valueOf(money_edit.getText().toString()) + "</Money>");
						strBuilder.append("<Date>" + date_String + "</Date>");
						strBuilder.append("<Image>" + imgString + "</Image>");
						strBuilder.append("<GPS>" + CommonFunc.getGPS(ActivityInCome.this)+"</GPS>");	
						Log.e("GPSSSSSS", strBuilder.toString());
						strBuilder.append("<Remarks>" + escapeXml(remarks_edit.getText().toString()) + "</Remarks>");
						strBuilder.append("</ROOT>");
						// The request body is form-encoded: user name, stored password and the
						// whole XML document, each URL-encoded.
						String return_String = CommonFunc.UploadDataString("https://service.example/result/xml/addreceipts",
								"uid="+URLEncoder.encode(strUsername)+"&upwd="+URLEncoder.encode(settings.getString(ActivityLogin.CFG_PASSWORD, ""))+"&xml="+ URLEncoder.encode(strBuilder.toString()));
						// A "true" reply stores the record as state 0, then dismisses the dialog,
						// shows the success toast and closes the screen.
						if (return_String.equals("true")){
							IncomeSQLItem incomeSQLItem = new IncomeSQLItem();
							incomeSQLItem.m_IncomeDate = date_String;
							incomeSQLItem.m_IncomeCount = Double.parseDouble(money_edit.getText().toString());
							incomeSQLItem.m_IncomeRemarks = remarks_edit.getText().toString();
							incomeSQLItem.m_IncomeState = 0;
							incomeSQLItem.m_IncomeImage = imgString;
							myDBHelper.OpenDB();
							myDBHelper.AddIncome(incomeSQLItem);
							myDBHelper.CloseDB();
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(2);
							finish();
						}
						else if(return_String.equals("password error")){
							mHandler.sendEmptyMessage(4);
						}
						else{
							// Any other reply is stored locally with state 1, the same state used
							// when there is no network.
							IncomeSQLItem incomeSQLItem = new IncomeSQLItem();
							incomeSQLItem.m_IncomeDate = date_String;
							incomeSQLItem.m_IncomeCount = Double.parseDouble(money_edit.getText().toString());
							incomeSQLItem.m_IncomeRemarks = remarks_edit.getText().toString();
							incomeSQLItem.m_IncomeState = 1;
							incomeSQLItem.m_IncomeImage = imgString;
							myDBHelper.OpenDB();
							myDBHelper.AddIncome(incomeSQLItem);
							myDBHelper.CloseDB();
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(3);
							finish();
						}
					}	catch (IOException e){
						okButton.setClickable(true);
						mHandler.sendEmptyMessage(1);
						mHandler.sendEmptyMessage(5);
						e.printStackTrace();
					}
				}
					else{
					// Without a network the record is saved directly with state 1 and no upload is
					// attempted. The no-network toast explains this to the user.
					mHandler.sendEmptyMessage(1);
					mHandler.sendEmptyMessage(3);
					IncomeSQLItem incomeSQLItem = new IncomeSQLItem();
					incomeSQLItem.m_IncomeDate = date_String;
					incomeSQLItem.m_IncomeCount = Double.parseDouble(money_edit.getText().toString());
					incomeSQLItem.m_IncomeRemarks = remarks_edit.getText().toString();
					incomeSQLItem.m_IncomeState = 1;
					incomeSQLItem.m_IncomeImage = imgString;
					myDBHelper.OpenDB();
					myDBHelper.AddIncome(incomeSQLItem);
					myDBHelper.CloseDB();
					finish();
				}
			}
		}.start();
	}
	
	// 转义XML特殊字符
	private static String escapeXml(String text)
	{
		// Ampersands are replaced first so the entities made by the later replacements are not
		// escaped again. For example, "a<b" becomes "a&lt;b", whereas replacing "&" last would
		// give "a&amp;lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * The Handler is built during field initialisation on the main thread, so handleMessage runs
	 * there even when a background thread sends the message. Messages from one thread are handled
	 * in the order sent, which keeps 0 ahead of 1.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			
			case 0:
				ShowProgressDialog();
				break;
			case 1:
				m_progressDialog.dismiss();
				break;
			case 2:
				Toast.makeText(ActivityInCome.this, getString(R.string.UPDATE_SUCC), Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(ActivityInCome.this, getString(R.string.NO_NET), Toast.LENGTH_LONG).show();
				break;
			case 4:
				// This case dismisses the progress dialog itself because the password-error branch
				// sends no code 1.
				MyDialog mydia = new MyDialog(ActivityInCome.this, R.style.styles_dialog);
				mydia.show();
				m_progressDialog.dismiss();
				okButton.setClickable(true);
				break;
			case 5:
				Toast.makeText(ActivityInCome.this, getString(R.string.SERVES_FAIL), Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	private Bitmap bm;
	private ProgressDialog m_progressDialog;
	private String proid_String,objectid_String,school_String,date_String,strUsername;
	
	private void ShowProgressDialog()
	{
		// A fresh dialog is created for each upload, and code 1 dismisses whichever one was
		// created last.
		m_progressDialog = new ProgressDialog(ActivityInCome.this);
		m_progressDialog.setMessage(getString(R.string.DATA_UPDATING));
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
	}
	
	/**
	 * The cancel prompt's OK button tries to delete the image directory path, ignores any
	 * exception, and then closes the screen. Its negative button only closes the prompt.
	 */
	private void showcancelalert() 
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityInCome.this);
		alertDialog.setTitle(R.string.CANCEL);
		alertDialog.setMessage("是否取消操作？");
		alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				try{
					File imgfile = new File(bootPath);
					if(imgfile.exists()){
						imgfile.delete();
					}
				}catch(Exception e){
					
				}
				ActivityInCome.this.finish();
			}
		}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		}).create();
		alertDialog.show();
	}
	
	private void showupdate() 
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityInCome.this);
		alertDialog.setTitle(R.string.UPDATE);
		// The prompt repeats the entered amount with the currency suffix. Only its OK button
		// starts UpdateIncome.
		alertDialog.setMessage(getString(R.string.INCOME_MONEY) + ":" + money_edit.getText().toString() + getString(R.string.YUAN) + "\n\n是否上传数据？");
		alertDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				UpdateIncome();
			}
		}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		}).create();
		alertDialog.show();
	}
}
