/*
 * Records one expense entry and uploads it. onCreate fills the form from saved settings and from
 * the local item list, and the kind and date are picked in child activities whose results return
 * through onActivityResult. The photo is taken with the camera and kept only as a Base64 string.
 * The OK button validates the form, shows a confirmation dialog and then starts UpdateExpenses on
 * a worker thread. That thread sends XML to the server, stores a local record marked uploaded (0)
 * or pending (1), adds the count to the item's inventory, and reports progress to the UI through
 * mHandler message codes.
 */
package com.dortarex.MobiImoreClients;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class ActivityExpenses extends Activity{
	/**
	 * The database adapter is shared by the UI thread and the upload thread; every use opens it,
	 * makes one call and closes it again.
	 */
	final DBAdapter myDBHelper = new DBAdapter(this);
	/**
	 * Every expense kind from the local database, loaded once in onCreate.
	 */
	private ItemSQLItem[] itemSQLItems = null;
	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	private ImageButton m_Btn_Title;
	
	
	/**
	 * Request codes that onActivityResult uses to tell the camera, date-picker and kind-picker
	 * results apart.
	 */
	private static final int TAKE_PHOTOGRAPHY = 0;
	private static final int CHOOSE_DATE = 17;
	private static final int CHOOSE_KIND = 18;
	/**
	 * Set by takePic before the camera starts and read again when its result arrives, so they
	 * describe the most recent capture.
	 */
	private String fileName;
	private String filePath;
	private String bootPath;
	private File myCaptureFile;
	private ImageView imgview;
	private Bitmap bitmap;
	private LinearLayout cancelButton;
	private LinearLayout okButton;
	private LinearLayout choose_date;
	private LinearLayout kind_ll;
	private ArrayAdapter<String> adapter;
	private String date_String;
	private TextView school_Text;
	private String school_String;
	private TextView date_Text;
	private TextView unit_Text;
	private TextView kind_Text;
	private LinearLayout img_Button;
	/**
	 * The compressed photo as Base64 text; it is the only copy kept after the temporary file is
	 * deleted, and it goes into both the upload XML and the local record.
	 */
	private String imgString;
	private LinearLayout img_ll;
	private EditText unitprice_edit;
	private EditText count_edit;
	private EditText remarks_edit;
	private SharedPreferences settings;
	private ProgressDialog m_progressDialog;
	private String proid_String;
	private String objectid_String;
	private String strUsername;
	/**
	 * DataId and dataid both get the data ID of the chosen kind; DataId goes into the upload XML,
	 * and dataid into the local expense record and the inventory update.
	 */
	private String DataId;
	private String dataid;
	private String itemName;
	private String itemUnit;
		
	/**
	 * Created on the UI thread, so the upload thread can change dialogs and toasts only by sending
	 * these codes: 0 shows the progress dialog, 1 dismisses it, 2 to 5 show a result, and 4 also
	 * re-enables the OK button.
	 */
	private Handler mHandler = new Handler(){  
    	@Override  
        public void handleMessage(Message msg) { 
    		switch(msg.what){
    		case 0: 
    			ShowProgressDialog();
    			break;
    		case 1:
    			m_progressDialog.dismiss();
    			break;
    		case 2:
    			Toast.makeText(ActivityExpenses.this, getString(R.string.UPDATE_SUCC), Toast.LENGTH_LONG).show();
    			break;
    		case 3:
    			Toast.makeText(ActivityExpenses.this, getString(R.string.NO_NET), Toast.LENGTH_LONG).show();
    			break;
    		case 4:
    			// Used for the "password error" reply; the progress dialog is dismissed here
    			// because that path sends no separate code 1.
    			new MyDialog(ActivityExpenses.this, R.style.styles_dialog).show();
    			m_progressDialog.dismiss();
    			okButton.setClickable(true);
    			break;
    		case 5:
    			Toast.makeText(ActivityExpenses.this, getString(R.string.SERVES_FAIL), Toast.LENGTH_LONG).show();
    			break;
    		}
    	}
    };
    
	/**
	 * Reads the stored school, project, object and user values, sets up the custom title bar, puts
	 * the current time into the date field, and wires each input to its picker, validator or
	 * dialog.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.newexpenses);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
        getWindow().setBackgroundDrawableResource(R.color.white);
        
        // Values missing from the preferences come back as empty strings, so the form still opens,
        // but the upload then carries empty tags.
        settings = getSharedPreferences(ActivityLogin.CFG_SETTING, MODE_PRIVATE);
        //得到学校名称
        school_String = settings.getString(Welcome.CFG_OBJECTNAME, "");
        proid_String = settings.getString(Welcome.CFG_PROID, "");
        objectid_String = settings.getString(Welcome.CFG_OBJECTID, "");
        strUsername = settings.getString(ActivityLogin.CFG_USERNAME, "");
        
        m_logo_image = (ImageView)findViewById(R.id.imgLogo);
    	m_logo_image.setVisibility(View.GONE);
    	m_MobiSafe = (TextView)findViewById(R.id.txtMobiSafe);
    	m_MobiSafe.setVisibility(View.GONE);
    	m_Title = (TextView)findViewById(R.id.txtTitle);
    	m_Title.setVisibility(View.VISIBLE);
    	m_Title.setText(getString(R.string.NEW_EXPENSES));
    	m_Btn_Title = (ImageButton)findViewById(R.id.imgbtnTitlebar);
    	m_Btn_Title.setVisibility(View.GONE);
        
		img_ll = (LinearLayout)findViewById(R.id.newexpenses_ll);
        kind_ll = (LinearLayout)findViewById(R.id.newexpenses_kind_ll);
        imgview = (ImageView)findViewById(R.id.newexpenses_img_view);
        //学校名称
        school_Text = (TextView)findViewById(R.id.newexpenses_school);
        //当前时间
        date_Text = (TextView)findViewById(R.id.newexpenses_date);
        //选择单位名称
        unit_Text = (TextView)findViewById(R.id.newexpenses_unit);
        //选择的种类
        kind_Text = (TextView)findViewById(R.id.newexpenses_kind_text);
        //输入总价
        unitprice_edit = (EditText)findViewById(R.id.newexpenses_unitprice_edit);
        //输入数量
        count_edit = (EditText)findViewById(R.id.newexpenses_count_edit);
        //备注
        remarks_edit = (EditText)findViewById(R.id.expenses_remarks);
        //学校名称
        school_Text.setText(school_String);
        //日期Text
        date_String = CommonFunc.getStrTime();
        date_Text.setText(date_String);
        //获取支出种类数据库信息
        myDBHelper.OpenDB();
		// Only the kind names are copied into the array built below; the full rows are looked up
		// by name again when a kind is chosen.
		itemSQLItems = myDBHelper.GetALLItem();
		myDBHelper.CloseDB();
		//存放种类名称的数组
		String[] strName = new String[itemSQLItems.length];
		//将查到的种类名称循环添加到数组中
		for(int i = 0;i < itemSQLItems.length;i++){
			strName[i] = itemSQLItems[i].m_ItemName;
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strName);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //当点击支出种类的父布局时
        kind_ll.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The chosen name comes back in onActivityResult under the request code
				// CHOOSE_KIND.
				Intent i = new Intent();
				i.setClass(ActivityExpenses.this, ChooseKind.class);
				startActivityForResult(i, CHOOSE_KIND);
			}
		});
    	// Keeps the total field to at most one leading zero and two decimal places; the watcher
    	// edits the text in place, so afterTextChanged runs again on the result.
    	unitprice_edit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable edit) {
				String strTemp = edit.toString();
				int iDotPos = strTemp.indexOf(".");
				// Covers text with no dot, or with a dot at the very start; for example "05" loses
				// its second character and becomes "0", while "0.5" has its dot at index 1 and
				// skips this branch.
				if(iDotPos <= 0){
					if(strTemp.length() > 0){
						if(strTemp.substring(0,1).equals("0")){
							if(strTemp.length() >= 2){
								if (!strTemp.substring(1, 1).equals(".")){
									edit.delete(1, 2);
								}
							}
						}
					}
				}else{
					// Counts the digits after the dot; for example, "1.234" has its dot at index 1
					// and 3 digits after it, so the character at index 4 is deleted, which leaves
					// "1.23".
					int iDotAfterSertch = strTemp.length() - iDotPos - 1;
					if(iDotAfterSertch > 2){
						edit.delete(iDotPos + 3 , iDotPos + 4);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}});
		// Enforces the same leading-zero and two-decimal rules on the count field.
		count_edit.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable edit) {
				String strTemp = edit.toString();
				int iDotPos = strTemp.indexOf(".");
				if(iDotPos <= 0){
					if(strTemp.length() > 0){
						if(strTemp.substring(0,1).equals("0")){
							if(strTemp.length() >= 2){
								if (!strTemp.substring(1, 1).equals(".")){
									edit.delete(1, 2);
								}
							}
						}
					}
				}else{
					int iDotAfterSertch = strTemp.length() - iDotPos - 1;
					if(iDotAfterSertch > 2){
						edit.delete(iDotPos + 3 , iDotPos + 4);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}});
		
        img_Button = (LinearLayout)findViewById(R.id.newexpenses_img_button);
        img_Button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				takePic();
			}
		});
        choose_date = (LinearLayout)findViewById(R.id.newexpenses_date_choose);
        choose_date.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(ActivityExpenses.this, ChooseDate.class);
				startActivityForResult(i, CHOOSE_DATE);
			}
        });
        okButton = (LinearLayout)findViewById(R.id.newexpenses_Button01);
        okButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The OK button proceeds only when both numbers are filled in, neither is just
				// ".", and a kind has been picked, so itemName, itemUnit and DataId are set before
				// the upload runs.
				if(unitprice_edit.getText().toString().equals("") || count_edit.getText().toString().equals("") || unitprice_edit.getText().toString().equals(".") || count_edit.getText().toString().equals(".") || kind_Text.getText().toString().equals("点击选择")){
					Toast.makeText(ActivityExpenses.this, getString(R.string.PLEASE_ENTER_THE_PRICE_COUNT), Toast.LENGTH_SHORT).show();
				}else{
					showupdate();
				}
			}
        });
        cancelButton = (LinearLayout)findViewById(R.id.newexpenses_Button02);
        cancelButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showcancelalert();
			}
        });
    }
	
	/**
	 * Builds a file name from the current time in milliseconds under the external storage image
	 * folder, creates that folder if it is missing, and asks the camera app to write the photo
	 * there.
	 */
	public void takePic(){
		fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
		bootPath = Environment.getExternalStorageDirectory()
				+ "/mobiimoreclients/image/";
		filePath = bootPath + fileName;
		File BootPathDir = new File(bootPath);
		
		if (!BootPathDir.exists()) {
			BootPathDir.mkdirs();
		}

		myCaptureFile = new File(filePath);

		Uri uri = Uri.fromFile(myCaptureFile);
		Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);		
		imgCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		imgCaptureIntent.putExtra(
				MediaStore.EXTRA_VIDEO_QUALITY, 1);

		startActivityForResult(imgCaptureIntent, TAKE_PHOTOGRAPHY);
	}
	/**
	 * Takes the results of the camera and the two pickers; a cancelled camera result leaves the
	 * form as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == TAKE_PHOTOGRAPHY) { 
			if (resultCode == RESULT_CANCELED) {
			} else {
				try {
					Uri originalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

					Cursor cursor = getContentResolver().query(originalUri,
							null, null, null, null);

					// Uses the path in the last row of the media store images table as a second
					// source for the photo.
					cursor.moveToLast();
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();

					File srcFile = new File(path);

					// Copies from the media store file only when the requested output file is
					// still empty, which covers a camera that saved the picture elsewhere.
					if (myCaptureFile.length() == 0 && srcFile.exists()) {
						CommonFunc.copyFile(srcFile, myCaptureFile);
					}					
					img_Button.setVisibility(View.GONE);					
					// The image is resized, encoded to Base64 for upload, and then decoded back
					// into a Bitmap for the preview, so the preview shows exactly the bytes that
					// will be sent.
					byte[] zoomBitmap = CommonFunc.zoomBitmap(filePath);					
					imgString = CommonFunc.encBase64B2S(zoomBitmap);
					
					byte[] imgbyte = CommonFunc.decBase64S2B(imgString);
					bitmap = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
					img_ll.setVisibility(View.VISIBLE);
					imgview.setImageBitmap(bitmap);	
					// The JPEG on disk is removed once encoded; any failure in this block is only
					// printed, and the add-photo button may already be hidden when that happens.
					File imgfile = new File(filePath);
					if (imgfile.exists()) {
						imgfile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(CHOOSE_DATE == requestCode){
			if(resultCode == RESULT_OK){
				// The picked date replaces the default current time and is later sent in the Date
				// tag.
				date_String = intent.getExtras().getString("date_String");
				date_Text.setText(date_String);
			}
		}else if(CHOOSE_KIND == requestCode){
			if(resultCode == RESULT_OK){
				// Looks up the full item row by its display name, so the names in the item table
				// are expected to be unique; the unit text and both ID fields follow the chosen
				// kind.
				String kind_String =intent.getExtras().getString("kind_name"); 
				kind_Text.setText(kind_String);
				ItemSQLItem name_ItemSQLItem = new ItemSQLItem();
				myDBHelper.OpenDB();
				name_ItemSQLItem =  myDBHelper.GetALLItemByName(kind_String);
				myDBHelper.CloseDB();
				dataid = name_ItemSQLItem.m_ItemDataID;
				itemName = name_ItemSQLItem.m_ItemName;
				itemUnit = name_ItemSQLItem.m_ItemUnit;
				unit_Text.setText(name_ItemSQLItem.m_ItemUnit);
				DataId = name_ItemSQLItem.m_ItemDataID;
			}
		}
	}
	/**
	 * Not cancelable, so the dialog stays until a handler message 1 or 4 dismisses it.
	 */
	private void ShowProgressDialog(){
		m_progressDialog = new ProgressDialog(ActivityExpenses.this);
		m_progressDialog.setMessage(getString(R.string.DATA_UPDATING));
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
	}
	/**
	 * On confirmation it attempts to delete the image folder path, ignores any error, and closes
	 * the activity without saving anything; the negative button only closes the dialog.
	 */
	private void showcancelalert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); 
		alertDialog.setTitle(R.string.CANCEL); 
		alertDialog.setMessage("是否取消操作？"); 
		alertDialog.setPositiveButton(
			R.string.OK,
			new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) {
					try {
						File imgfile = new File(bootPath);
						if (imgfile.exists()) {
							imgfile.delete();
						}
					} catch (Exception e) {

					}
					finish(); 
				}});
		
		alertDialog.setNegativeButton(
			R.string.CANCEL,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 

				}}).create(); 
		alertDialog.show();
	}
	/**
	 * Shows the kind, total and count with their units for confirmation; only the positive button
	 * starts the upload.
	 */
	private void showupdate(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this); 
		alertDialog.setTitle(R.string.UPDATE); 
		alertDialog.setMessage(getString(R.string.EXPENSES_KIND) + ":" + itemName + "\n" +
								getString(R.string.TOTAL) + ":" + unitprice_edit.getText().toString() + getString(R.string.YUAN) + "\n" +
								getString(R.string.COUNT) + ":" + count_edit.getText().toString() + itemUnit + "\n" + "\n" + "是否上传数据？"); 
		alertDialog.setPositiveButton(
			R.string.OK,
			new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) { 
					UpdateExpenses();
				}}); 
		
		alertDialog.setNegativeButton(
			R.string.CANCEL,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 

				}}).create(); 
		alertDialog.show();
	}
	//转义XML特殊字符，防止用户输入破坏上传的XML结构
	private static String escapeXml(String text){
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped twice; for example, "a<b&c" becomes "a&lt;b&amp;c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	/**
	 * Disables OK at once so repeated taps cannot start a second upload thread; the password-error
	 * and IOException paths turn it back on.
	 */
	protected void UpdateExpenses() {
		okButton.setClickable(false);
		Thread ThreadUpdate = new Thread(){
			public void run(){
				String xmlString;
				// The progress dialog is requested before the network check, so every path below
				// ends by sending code 1 or code 4.
				mHandler.sendEmptyMessage(0);
				if(CommonFunc.GetNetStatus(ActivityExpenses.this)){
					try {
						String proId_String = "<ProId>" + proid_String + "</ProId>";
						String objectId_String = "<ObjectId>" + objectid_String + "</ObjectId>";
						String objectName_String = "<ObjectName>" + escapeXml(school_String) + "</ObjectName>";
						String date_String1 = "<Date>" + date_String + "</Date>";
						String dataId_String = "<DataId>" + DataId + "</DataId>";
						String dataTitle_String = "<DataTitle>" + escapeXml(itemName) + "</DataTitle>";
						String count_String = "<Count>" + count_edit.getText().toString() + "</Count>";
						String unit_String = "<Unit>" + itemUnit + "</Unit>";
						String money_String = "<Money>" + unitprice_edit.getText().toString() + "</Money>";
						String image_String = "<Image>" + imgString + "</Image>";
						String gps_String = "<GPS>" + CommonFunc.getGPS(ActivityExpenses.this) + "</GPS>";
						String remarks_String = "<Remarks>" + escapeXml(remarks_edit.getText().toString()) + "</Remarks>";
						// Only the school name, kind name and remarks pass through escapeXml; the
						// other values go into their tags unchanged.
						xmlString = "<?xml version=\"1.0\" encoding=\"GB2312\"?><Item>" + 
						proId_String +
						objectId_String +
						objectName_String +
						date_String1 +
						dataId_String +
						dataTitle_String +
						count_String +
						unit_String +
						money_String +
						image_String +
						gps_String +
						remarks_String +
						"</Item>";
						// The user name, stored password and XML are each URL-encoded into a
						// form-style body; the reply text decides the branch below.
						String return_String = CommonFunc.UploadDataString("https://service.example/result/xml/expenddetail",
                                "uid=" + URLEncoder.encode(strUsername) + "&upwd=" + URLEncoder.encode(settings.getString(ActivityLogin.CFG_PASSWORD, ""))+ "&xml=" + URLEncoder.encode(xmlString));
						Log.e("return_String", return_String);
						// A reply of "true" stores the record with state 0, meaning it reached the
						// server.
						if(return_String.equals("true")){
							ExpensesSQLItem expensesSQLItem = new ExpensesSQLItem();
							expensesSQLItem.m_ExpensesDataID = dataid;
							expensesSQLItem.m_ExpensesDate = date_String;
							expensesSQLItem.m_ExpensesUnitPrice = Double.parseDouble(unitprice_edit.getText().toString());
							expensesSQLItem.m_ExpensesCount = Double.parseDouble(count_edit.getText().toString());
							expensesSQLItem.m_ExpensesTotal = Double.parseDouble(unitprice_edit.getText().toString());
							expensesSQLItem.m_ExpensesRemarks = remarks_edit.getText().toString();
							expensesSQLItem.m_ExpensesState = 0;
							expensesSQLItem.m_ExpensesImage = imgString;
							myDBHelper.OpenDB();
							myDBHelper.AddExpenses(expensesSQLItem);
							myDBHelper.CloseDB();
							try {
								// Waits two seconds before dismissing the progress dialog and
								// showing the success toast.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(2);
							// finish() closes the activity, but this thread keeps running, so the
							// inventory update after the if block still happens.
							finish();
						}else if(return_String.equals("password error")){
							// Returns before anything is saved or the inventory changes, so a
							// rejected password leaves no local trace.
							mHandler.sendEmptyMessage(4);
							return;
						}else{
							// Any other reply saves the record with state 1, meaning it is stored
							// locally but not confirmed by the server, and shows the no-network
							// toast.
							ExpensesSQLItem expensesSQLItem = new ExpensesSQLItem();
							expensesSQLItem.m_ExpensesDataID = dataid;
							expensesSQLItem.m_ExpensesDate = date_String;
							expensesSQLItem.m_ExpensesUnitPrice = Double.parseDouble(unitprice_edit.getText().toString());
							expensesSQLItem.m_ExpensesCount = Double.parseDouble(count_edit.getText().toString());
							expensesSQLItem.m_ExpensesTotal = Double.parseDouble(unitprice_edit.getText().toString());
							expensesSQLItem.m_ExpensesRemarks = remarks_edit.getText().toString();
							expensesSQLItem.m_ExpensesState = 1;
							expensesSQLItem.m_ExpensesImage = imgString;
							myDBHelper.OpenDB();
							myDBHelper.AddExpenses(expensesSQLItem);
							myDBHelper.CloseDB();
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(3);
							finish();
						}
					} catch (IOException e) {
						// An IOException also returns early, so nothing is stored locally and the
						// inventory does not change.
						mHandler.sendEmptyMessage(1);
						mHandler.sendEmptyMessage(5);
						okButton.setClickable(true);
						e.printStackTrace();								
						return;
					} 
				}else{
					// With no network the record is saved with state 1, as on an unknown reply.
					mHandler.sendEmptyMessage(1);
					mHandler.sendEmptyMessage(3);
					ExpensesSQLItem expensesSQLItem = new ExpensesSQLItem();
					expensesSQLItem.m_ExpensesDataID = dataid;
					expensesSQLItem.m_ExpensesDate = date_String;
					expensesSQLItem.m_ExpensesUnitPrice = Double.parseDouble(unitprice_edit.getText().toString());
					expensesSQLItem.m_ExpensesCount = Double.parseDouble(count_edit.getText().toString());
					expensesSQLItem.m_ExpensesTotal = Double.parseDouble(unitprice_edit.getText().toString());
					expensesSQLItem.m_ExpensesRemarks = remarks_edit.getText().toString();
					expensesSQLItem.m_ExpensesState = 1;
					expensesSQLItem.m_ExpensesImage = imgString;
					myDBHelper.OpenDB();
					myDBHelper.AddExpenses(expensesSQLItem);
					myDBHelper.CloseDB();
					finish();
				}
				// Runs after the three paths that saved a record, and not after the two that
				// returned early.
				myDBHelper.OpenDB();
				ItemSQLItem item = new ItemSQLItem();
				double beforemoney = myDBHelper.GetALLItemByDataID(dataid).m_ItemInventory;
				item.m_ItemDataID = dataid;
				// Adds the entered count to the stored inventory; for example, a stock of 3.5 and
				// a count of 2 give 5.5.
				item.m_ItemInventory = Double.parseDouble(count_edit.getText().toString()) + beforemoney;
				myDBHelper.UpdateItem(item);
				myDBHelper.CloseDB();
			}
		};
		ThreadUpdate.start();
	}
}
