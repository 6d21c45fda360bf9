/*
 * Records one day's consumption: date, object name, headcount, report person, menu, an optional
 * photo and a quantity for each stock item loaded from the local database. onCreate reads the
 * saved settings, builds the item table through setItem and attaches one shared click listener.
 * Confirming runs UpdateDayBack on a worker thread, which either posts an XML report to the server
 * or stores the report locally, then writes the consumption rows and lowers each item's stock
 * through DBAdapter. The worker reports progress to the UI through numbered mHandler messages, and
 * editTexts must stay index-aligned with itemSQLItems.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ActivityDayBack extends Activity {

	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	/**
	 * Opened and closed around each batch of calls rather than held open for the activity's
	 * lifetime.
	 */
	final DBAdapter myDBHelper = new DBAdapter(this);
	/**
	 * Rows of the quantity table; index i here matches index i in editTexts, and both the stock
	 * check and the upload loops rely on that pairing.
	 */
	private ItemSQLItem[] itemSQLItems = null;
	private ProgressDialog m_progressDialog;
	/**
	 * Request codes that onActivityResult uses to tell the camera result from the date picker
	 * result.
	 */
	private static final int TAKE_PHOTOGRAPHY = 0; // 图像拍摄
	private static final int CHOOSE_DATE = 17;
	private ImageButton m_Btn_Title;
	private TableLayout m_tl;
	private LinearLayout choose_date, camera_button, okButton, cancelButton,img_ll;
	private TextView date_Text,scholl_Text;
	private EditText people_Edit;
	private SharedPreferences settings;
	private String date_String;
	/**
	 * report_String and menu_String hold the recent entries joined by the separator "#,%!", each
	 * entry followed by one separator.
	 */
	private String strUsername,school_String,proid_String,objectid_String,project_String,report_String,menu_String,imgString;
	private AutoCompleteTextView autoComplete,menu_autoComplete;
	private static String[] reportStrs = null;
	private static String[] menuStrs = null;
	private String fileName;
	private File myCaptureFile;
	private String filePath;
	private ImageView img;
	private String bootPath;
	private Bitmap bm;
	/**
	 * Set by the stock check in the OK handler and cleared right after the warning, so each tap
	 * checks again from scratch.
	 */
	private boolean IsBeyond = false;

	/**
	 * Filled by setItem in the same order as itemSQLItems, one field per row.
	 */
	ArrayList<EditText> editTexts = new ArrayList<EditText>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature has to be requested before setContentView, and the platform
		// throws if the order is reversed; setFeatureInt then installs the title layout.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activitydayback);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		// 设置背景
		getWindow().setBackgroundDrawableResource(R.color.white);

		settings = this.getSharedPreferences(ActivityLogin.CFG_SETTING,
				Context.MODE_PRIVATE);

		// Each setting falls back to an empty string when it has never been saved.
		school_String = settings.getString(Welcome.CFG_OBJECTNAME, "");
		proid_String = settings.getString(Welcome.CFG_PROID, "");
		objectid_String = settings.getString(Welcome.CFG_OBJECTID, "");
		project_String = settings.getString(Welcome.CFG_PROJECT, "");
		strUsername = settings.getString(ActivityLogin.CFG_USERNAME, "");
		report_String = settings.getString(Welcome.CFG_REPORT, "");
		menu_String = settings.getString(Welcome.CFG_MENU, "");

		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);

		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);

		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(this.getString(R.string.list_FeedBack));

		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);

		m_Btn_Title.setVisibility(View.GONE);

		m_tl = (TableLayout) findViewById(R.id.db_tl);

		camera_button= (LinearLayout) findViewById(R.id.db_img_button);

		okButton = (LinearLayout) findViewById(R.id.db_Button01);

		cancelButton = (LinearLayout) findViewById(R.id.db_Button02);

		date_Text = (TextView) findViewById(R.id.db_date);

		scholl_Text = (TextView) findViewById(R.id.db_school);
		
		img_ll = (LinearLayout) findViewById(R.id.db_ll);
		
		img = (ImageView) findViewById(R.id.db_img_view);

		// Starts as CommonFunc.getStrTime() and is replaced when a date comes back from
		// ChooseDate.
		date_String = CommonFunc.getStrTime();
		
		date_Text.setText(date_String);

		scholl_Text.setText(school_String);
		
		

		people_Edit = (EditText) findViewById(R.id.db_people_edit);
		

		choose_date = (LinearLayout) findViewById(R.id.db_date_choose);

		// An empty history string splits into a one-element array holding "", which the adapter
		// then shows as a single blank entry.
		reportStrs = report_String.split("#,%!");
		
		menuStrs = menu_String.split("#,%!");

		MyAdapter adapter = new MyAdapter(this, R.layout.my_text_item,
				reportStrs);
		MyAdapter menu_dapter = new MyAdapter(this,
				R.layout.my_text_item, menuStrs);
		
		autoComplete = (AutoCompleteTextView) findViewById(R.id.db_reportperson);
		autoComplete.setAdapter(adapter);
		// Tapping opens the full history list at once, without waiting for typed characters to
		// trigger suggestions.
		autoComplete
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						autoComplete.showDropDown();
					}
				});

		menu_autoComplete = (AutoCompleteTextView) findViewById(R.id.db_eatingmenu);
		menu_autoComplete.setAdapter(menu_dapter);
		menu_autoComplete
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu_autoComplete.showDropDown();
					}
				});
		// The table has to exist before the listeners run, because the OK handler walks
		// itemSQLItems and editTexts.
		setItem();
		addViewsListener();
	}

	/**
	 * Builds one table row per item returned by GetItemStockAndON: the name, a decimal input
	 * limited to eight characters, and the current stock with its unit.
	 */
	private void setItem() {
		int width = m_tl.getMeasuredWidth();
		myDBHelper.OpenDB();
		itemSQLItems = myDBHelper.GetItemStockAndON();
		myDBHelper.CloseDB();
		m_tl.setStretchAllColumns(true);// 列伸展，自动填满
		int row_length = itemSQLItems.length;
		// 通过for循环，初始化TableRow
		for (int row = 0; row < row_length; row++) {
			// 布置一行的参数
			TableRow tableRow = new TableRow(this);
			// Even rows get a translucent light-blue tint (alpha 60) so adjacent rows are easier
			// to tell apart.
			if (row % 2 == 0) {
				tableRow.setBackgroundColor(Color.argb(60, 135, 206, 235));
			}
			// 布置第一个单元格的参数
			TextView tv1 = new TextView(this);
			tv1.setGravity(Gravity.CENTER);
			// Cells take 40%, 30% and 40% of the table's measured width, and setStretchAllColumns
			// lets the columns fill the remaining space.
			tv1.setWidth((int) (width * 0.4));
			tv1.setText(itemSQLItems[row].m_ItemName);
			tv1.setTextSize(18);
			tv1.setTextColor(Color.BLACK);
			tableRow.addView(tv1);

			// 布置第二个单元格的参数
			EditText editText = new EditText(this);
			editText.setGravity(Gravity.CENTER);
			editText.setEllipsize(TextUtils.TruncateAt.START);
			editText.setWidth((int) (width * 0.3));
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Alpha 0 makes the input background fully transparent, so the row tint shows through.
			editText.setBackgroundColor(Color.argb(00, 135, 206, 235));
			editText.setHint(R.string.CLICK_TO_INPUT);
			editText.setHintTextColor(Color.rgb(16, 125, 201));
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
			tableRow.addView(editText);
			editTexts.add(editText);
			// 给EditText添加一个TextChangedListener监听器
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable edit) {
					// Keeps at most two digits after the decimal point by deleting the character
					// just past the second decimal each time one is typed.
					String strTemp = edit.toString();
					// 判断精确到小数点后几位
					int iDotPos = strTemp.indexOf(".");
					if (iDotPos > 0) {
						// For "1.234" the dot is at 1, 5-1-1 = 3 > 2, so delete(4, 5) removes the
						// "4" and leaves "1.23"; because keys arrive one at a time, one deletion
						// is enough.
						if (strTemp.length() - iDotPos - 1 > 2) {
							edit.delete(iDotPos + 3, iDotPos + 4);
						}
					} else {
						if (strTemp.length() > 0) {
							if (strTemp.substring(0, 1).equals("0")) {
								if (strTemp.length() >= 2) {
									if (!strTemp.substring(1, 1).equals(".")) {
										edit.delete(1, 2);
									}
								}
							}
						}
					}

				}
			});

			// 布置第三个单元格的参数
			TextView tv2 = new TextView(this);
			tv2.setGravity(Gravity.CENTER);
			tv2.setWidth((int) (width * 0.4));
			// A stock of 12.5 with unit "kg" shows as "12.50kg".
			DecimalFormat df = new DecimalFormat("0.00");
			tv2.setText(df.format(itemSQLItems[row].m_ItemInventory)
					+ itemSQLItems[row].m_ItemUnit);
			tv2.setTextColor(Color.BLACK);
			tv2.setTextSize(18);
			tableRow.addView(tv2);

			// 将TableRow加入TableLayout
			m_tl.addView(tableRow);
		}

	}

	/**
	 * All four views share one listener class, which branches on the view id.
	 */
	private void addViewsListener() {
		camera_button.setOnClickListener(new textViewOnClickListener());
		cancelButton.setOnClickListener(new textViewOnClickListener());
		okButton.setOnClickListener(new textViewOnClickListener());
		choose_date.setOnClickListener(new textViewOnClickListener());
	}
	
	/**
	 * Asks the camera app to write a JPEG named by the current milliseconds into the app's image
	 * folder on external storage, creating the folder if needed.
	 */
	public void takePic() { 
		fileName = System.currentTimeMillis() + ".jpg";
    	bootPath = Environment.getExternalStorageDirectory() + "/mobiimoreclients/image/";
	    filePath = bootPath + fileName;
	    File BootPathDir = new File(bootPath);
	    if (!BootPathDir.exists()) {
	    	BootPathDir.mkdirs();
		}
	    myCaptureFile = new File(filePath);
	    Uri uri = Uri.fromFile(myCaptureFile);
        Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imgCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        imgCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(imgCaptureIntent, TAKE_PHOTOGRAPHY); 
	} 

	// 转义XML特殊字符
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	public void UpdateDayBack(){
		// Blocks a second submission; only the password-error message or an IOException turns the
		// button back on, while the other outcomes finish the activity.
		okButton.setClickable(false);
		boolean report_exist = false;
		boolean menu_exist = false;
		// Adds the typed report person to the saved history when it is new.
		for (int j = 0; j < reportStrs.length; j++) {
			if (reportStrs[j].equals(autoComplete.getText().toString())) {
				report_exist = true;
				break;
			}
		}
		if (!report_exist) {
			report_String = report_String
					+ autoComplete.getText().toString() + "#,%!";
		}
		// 填报人记录超过5条时去掉最早的一条
		String[] newreportStrs = report_String.split("#,%!");
		if (newreportStrs.length > 5) {
			report_String = report_String.substring(report_String
					.indexOf("#,%!") + 4, report_String.length());
		}
		// commit writes synchronously, so the history is saved before the upload starts.
		settings.edit().putString(Welcome.CFG_REPORT, report_String).commit();

		// Same history update and five-entry trim as above, applied to the menu.
		for (int j = 0; j < menuStrs.length; j++) {
			if (menuStrs[j].equals(menu_autoComplete.getText().toString())) {
				menu_exist = true;
				break;
			}
		}
		if (!menu_exist) {
			menu_String = menu_String
					+ menu_autoComplete.getText().toString() + "#,%!";
		}
		// 菜单记录超过5条时去掉最早的一条
		String[] newmenuStrings = menu_String.split("#,%!");
		if (newmenuStrings.length > 5) {
			menu_String = menu_String.substring(menu_String
					.indexOf("#,%!") + 4, menu_String.length());
		}
		settings.edit().putString(Welcome.CFG_MENU, menu_String).commit();
		
		// Network and database work run off the UI thread, and every UI change goes back through
		// mHandler.
		new Thread() {
			public void run() {
				// Message 0 is always sent first, so the progress dialog exists before any later
				// message 1 dismisses it.
				mHandler.sendEmptyMessage(0);
				
				// 无网络时只保存到本地
				if (!CommonFunc.GetNetStatus(ActivityDayBack.this)) {
					mHandler.sendEmptyMessage(1);
					mHandler.sendEmptyMessage(3);
					DayExpensesSQLItem dayExpensesSQLItem = new DayExpensesSQLItem();
					dayExpensesSQLItem.m_DayExpensesDate = date_String;
					dayExpensesSQLItem.m_DayExpensesRealNumber = Integer.parseInt(people_Edit.getText().toString());
					dayExpensesSQLItem.m_DayExpensesReportPerson = autoComplete.getText().toString();
					dayExpensesSQLItem.m_DayExpensesMenu = menu_autoComplete.getText().toString();
					dayExpensesSQLItem.m_DayExpensesImage = imgString;
					dayExpensesSQLItem.m_DayExpensesState = 1;
					myDBHelper.OpenDB();
					myDBHelper.AddDayExpenses(dayExpensesSQLItem);
					// Only rows with a typed quantity produce a detail row and a stock change.
					for (int i =0;i<itemSQLItems.length;i++) {
						String edit_String = editTexts.get(i).getText().toString();
						if (!edit_String.equals("")) {
							DayExpensesItemSQLItem dayExpensesItemSQLItem = new DayExpensesItemSQLItem();
							// Each detail row takes whatever GetMAXID returns after the header row
							// was added, so AddDayExpenses has to run first.
							dayExpensesItemSQLItem.m_DayExpensesItemItemID = myDBHelper.GetMAXID();
							dayExpensesItemSQLItem.m_DayExpensesItemDataTitle = itemSQLItems[i].m_ItemName;
							dayExpensesItemSQLItem.m_DayExpensesItemDataID = itemSQLItems[i].m_ItemDataID;
							dayExpensesItemSQLItem.m_DayExpensesItemCount = Double.parseDouble(edit_String);
							myDBHelper.AddDayExpensesItem(dayExpensesItemSQLItem);
							
							ItemSQLItem item = new ItemSQLItem();
							// The stock is read again from the database rather than from the
							// cached array, then reduced by the entry; 10.00 in stock minus 2.5
							// stores 7.5.
							double beforemoney = myDBHelper.GetALLItemByDataID(itemSQLItems[i].m_ItemDataID).m_ItemInventory;
							item.m_ItemDataID = itemSQLItems[i].m_ItemDataID;
							item.m_ItemInventory = beforemoney - Double.parseDouble(edit_String);
							myDBHelper.UpdateItem(item);
						}
					}
					myDBHelper.CloseDB();
					finish();
				}else{
					try {
						StringBuilder strBuilder = new StringBuilder();
						// Builds the report by hand; text fields go through escapeXml, while Date,
						// GPS, Image, DataId and the numeric Count are inserted as they are.
						strBuilder.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
						strBuilder.append("<MainXML>");
						strBuilder.append("<Project>"+escapeXml(project_String)+"</Project>");
						strBuilder.append("<ProId>"+escapeXml(proid_String)+"</ProId>");
						strBuilder.append("<ObjectId>"+escapeXml(objectid_String)+"</ObjectId>");
						strBuilder.append("<ObjectName>"+escapeXml(school_String)+"</ObjectName>");
						strBuilder.append("<Date>"+date_String+"</Date>");
						strBuilder.append("<RealNumber>"+escapeXml(people_Edit.getText().toString())+"</RealNumber>");
						strBuilder.append("<ReportPerson>"+escapeXml(autoComplete.getText().toString())+"</ReportPerson>");
						strBuilder.append("<Menu>"+escapeXml(menu_autoComplete.getText().toString())+"</Menu>");
						strBuilder.append("<GPS>" + CommonFunc.getGPS(ActivityDayBack.this) + "</GPS>");
						strBuilder.append("<Image>"+imgString+"</Image>");
						strBuilder.append("<ExpensesDetails>");
						for (int i =0;i<itemSQLItems.length;i++) {
							String edit_String = editTexts.get(i).getText().toString();
							if (!edit_String.equals("")) {
								strBuilder.append("<Item>");
								strBuilder.append("<DataId>" + itemSQLItems[i].m_ItemDataID + "</DataId>");
								strBuilder.append("<DataTitle>" + escapeXml(itemSQLItems[i].m_ItemName) + "</DataTitle>");
								strBuilder.append("<Count>" + edit_String + "</Count>");
								strBuilder.append("</Item>");
							}
						}
						strBuilder.append("</ExpensesDetails>");
						strBuilder.append("</MainXML>");
						String return_String;

						// The user name, stored password and XML are URL-encoded and sent as form
						// fields; the server's reply is compared as plain text below.
						return_String =
								CommonFunc.UploadDataString("https://service.app.example/result/xml/consumptiontoday",
										"uid=" + URLEncoder.encode(strUsername) + "&upwd=" + URLEncoder.encode(settings.getString(ActivityLogin.CFG_PASSWORD, "")) +
										"&xml=" + URLEncoder.encode(strBuilder.toString()));

						Log.e("return_String", return_String);
						// Reply "true" stores the report with state 0 and shows the success toast;
						// any reply other than "password error" stores it with state 1, as in the
						// offline case.
						if (return_String.equals("true")) {
							DayExpensesSQLItem dayExpensesSQLItem = new DayExpensesSQLItem();
							dayExpensesSQLItem.m_DayExpensesDate = date_String;
							dayExpensesSQLItem.m_DayExpensesRealNumber = Integer.parseInt(people_Edit.getText().toString());
							dayExpensesSQLItem.m_DayExpensesReportPerson = autoComplete.getText().toString();
							dayExpensesSQLItem.m_DayExpensesMenu = menu_autoComplete.getText().toString();
							dayExpensesSQLItem.m_DayExpensesImage = imgString;
							dayExpensesSQLItem.m_DayExpensesState = 0;
							myDBHelper.OpenDB();
							myDBHelper.AddDayExpenses(dayExpensesSQLItem);
							for (int i =0;i<itemSQLItems.length;i++) {
								String edit_String = editTexts.get(i).getText().toString();
								if (!edit_String.equals("")) {
									DayExpensesItemSQLItem dayExpensesItemSQLItem = new DayExpensesItemSQLItem();
									dayExpensesItemSQLItem.m_DayExpensesItemItemID = myDBHelper.GetMAXID();
									dayExpensesItemSQLItem.m_DayExpensesItemDataTitle = itemSQLItems[i].m_ItemName;
									dayExpensesItemSQLItem.m_DayExpensesItemDataID = itemSQLItems[i].m_ItemDataID;
									dayExpensesItemSQLItem.m_DayExpensesItemCount = Double.parseDouble(edit_String);
									myDBHelper.AddDayExpensesItem(dayExpensesItemSQLItem);
									
									ItemSQLItem item = new ItemSQLItem();
									double beforemoney = myDBHelper.GetALLItemByDataID(itemSQLItems[i].m_ItemDataID).m_ItemInventory;
									item.m_ItemDataID = itemSQLItems[i].m_ItemDataID;
									item.m_ItemInventory = beforemoney - Double.parseDouble(edit_String);
									myDBHelper.UpdateItem(item);
								}
							}
							myDBHelper.CloseDB();
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(2);
							finish();
						} else if (return_String.equals("password error")) {
							mHandler.sendEmptyMessage(4);
						} else {
							DayExpensesSQLItem dayExpensesSQLItem = new DayExpensesSQLItem();
							dayExpensesSQLItem.m_DayExpensesDate = date_String;
							dayExpensesSQLItem.m_DayExpensesRealNumber = Integer.parseInt(people_Edit.getText().toString());
							dayExpensesSQLItem.m_DayExpensesReportPerson = autoComplete.getText().toString();
							dayExpensesSQLItem.m_DayExpensesMenu = menu_autoComplete.getText().toString();
							dayExpensesSQLItem.m_DayExpensesImage = imgString;
							dayExpensesSQLItem.m_DayExpensesState = 1;
							myDBHelper.OpenDB();
							myDBHelper.AddDayExpenses(dayExpensesSQLItem);
							for (int i =0;i<itemSQLItems.length;i++) {
								String edit_String = editTexts.get(i).getText().toString();
								if (!edit_String.equals("")) {
									DayExpensesItemSQLItem dayExpensesItemSQLItem = new DayExpensesItemSQLItem();
									dayExpensesItemSQLItem.m_DayExpensesItemItemID = myDBHelper.GetMAXID();
									dayExpensesItemSQLItem.m_DayExpensesItemDataTitle = itemSQLItems[i].m_ItemName;
									dayExpensesItemSQLItem.m_DayExpensesItemDataID = itemSQLItems[i].m_ItemDataID;
									dayExpensesItemSQLItem.m_DayExpensesItemCount = Double.parseDouble(edit_String);
									myDBHelper.AddDayExpensesItem(dayExpensesItemSQLItem);
									
									ItemSQLItem item = new ItemSQLItem();
									double beforemoney = myDBHelper.GetALLItemByDataID(itemSQLItems[i].m_ItemDataID).m_ItemInventory;
									item.m_ItemDataID = itemSQLItems[i].m_ItemDataID;
									item.m_ItemInventory = beforemoney - Double.parseDouble(edit_String);
									myDBHelper.UpdateItem(item);
								}
							}
							myDBHelper.CloseDB();
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(3);
							finish();
						}

					} catch (IOException e) {
						okButton.setClickable(true);
						mHandler.sendEmptyMessage(1);
						mHandler.sendEmptyMessage(5);
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// A cancelled capture leaves the form unchanged; any other result is processed as a new
		// photo.
		if (requestCode == TAKE_PHOTOGRAPHY) {
			if (resultCode == RESULT_CANCELED) 
			{ 
				
			} else {
				try {
					//打开已拍摄文件或新拍摄文件
					Uri originalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					Cursor cursor = getContentResolver().query(originalUri, null, null, null, null);
					cursor.moveToLast();
			        // 路径
			        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			        cursor.close();
			        File srcFile = new File(path);
					// When the camera left the requested output file empty, the latest stored
					// image is copied into it, so the steps below always read filePath.
					if(myCaptureFile.length() == 0  && srcFile.exists()){
						CommonFunc.copyFile(srcFile, myCaptureFile);
					}
					// Hiding the camera button allows one photo per report.
					camera_button.setVisibility(View.GONE);
					// The scaled JPEG bytes become the Base64 string sent as the Image element and
					// stored with the local record.
					byte[] zoomBitmap = CommonFunc.zoomBitmap(filePath);
					imgString = CommonFunc.encBase64B2S(zoomBitmap);
					// Decoding the string again means the preview shows exactly the bytes that
					// will be sent.
					byte[] imgbyte = CommonFunc.decBase64S2B(imgString);
					bm = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
					img_ll.setVisibility(View.VISIBLE);
					img.setImageBitmap(bm);
					//删除文件
					File imgfile = new File(filePath);
					if (imgfile.exists()){
						imgfile.delete();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (CHOOSE_DATE == requestCode && resultCode == RESULT_OK) {
			date_String = intent.getExtras().getString("date_String");
			date_Text.setText(date_String);
		}
	}

	private final class textViewOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.db_date_choose: {
				Intent i = new Intent();
				i.setClass(ActivityDayBack.this, ChooseDate.class);
				startActivityForResult(i, CHOOSE_DATE);
				break;
			}
			
			case R.id.db_img_button:
				takePic();
				break;

			case R.id.db_Button01:
				// Stops at the first row whose entry exceeds the stock shown in the table; 3.5
				// against a stock of 2.00 sets IsBeyond and blocks the upload.
				for (int i = 0; i < itemSQLItems.length; i++) {
					if (!editTexts.get(i).getText().toString().equals("")) {
						Double inputDouble = Double.parseDouble(editTexts
								.get(i).getText().toString());
						Double stocks = itemSQLItems[i].m_ItemInventory;
						if (inputDouble > stocks) {
							IsBeyond = true;
							break;
						}
					}
				}

				if (IsBeyond) {
					Toast.makeText(ActivityDayBack.this,
							getString(R.string.CANNOT_BEYOND_STOCK),
							Toast.LENGTH_SHORT).show();
					IsBeyond = false;
					break;
				}

				// Headcount, menu and report person are all required before the confirmation
				// dialog appears.
				if (!people_Edit.getText().toString().equals("")
						&& !menu_autoComplete.getText().toString().equals("")
						&& !autoComplete.getText().toString().equals("")) {
						showupdatealert();
						
				} else {
					Toast.makeText(ActivityDayBack.this,
							getString(R.string.DB_ALERT),
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.db_Button02:
				showcancelalert();
				break;
			}
		}
	}

	/**
	 * Created while the activity is being constructed on the main thread, so it uses the main
	 * looper, and these cases run on the UI thread even when the worker sends them.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ShowProgressDialog();
				break;

			case 1:
				m_progressDialog.dismiss();
				break;
			
			case 2:
				Toast.makeText(ActivityDayBack.this,
						getString(R.string.UPDATE_SUCC),
						Toast.LENGTH_LONG).show();
				break;
				
			case 3:
				Toast.makeText(ActivityDayBack.this,
						getString(R.string.NO_NET),
						Toast.LENGTH_LONG).show();
				break;
				
			// A password error shows MyDialog, closes the progress dialog and re-enables OK
			// without finishing.
			case 4:
				MyDialog msgDialog = new MyDialog(ActivityDayBack.this,
						R.style.styles_dialog);
				msgDialog.show();
				m_progressDialog.dismiss();
				okButton.setClickable(true);
				break;

			case 5:
				Toast.makeText(ActivityDayBack.this,
						getString(R.string.SERVES_FAIL),
						Toast.LENGTH_LONG).show();
				break;

			}

		}
	};

	/**
	 * Non-cancelable, so the user cannot dismiss it with back while the worker is still running.
	 */
	private void ShowProgressDialog() {
		m_progressDialog = new ProgressDialog(ActivityDayBack.this);
		m_progressDialog.setMessage(getString(R.string.DATA_UPDATING));
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
	}
	
	/**
	 * Confirming tries to delete the image folder path and then finishes without saving; the
	 * negative button only closes the dialog.
	 */
	private void showcancelalert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.CANCEL);
		alertDialog.setMessage("是否取消操作？");
		alertDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//删除文件
						try{
							File imgfile = new File(bootPath);
							if (imgfile.exists()){
								imgfile.delete();
							}
						}catch(Exception e){}
						finish();
					}
				})
				.setNegativeButton(R.string.CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}
	
	/**
	 * Lists the headcount, menu, report person and each typed quantity with its unit, for example
	 * "Rice:2.5kg", before asking whether to upload; OK starts UpdateDayBack.
	 */
	private void showupdatealert(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.UPDATE);
		StringBuilder sre = new StringBuilder();
		sre.append(getString(R.string.EATING_PEOPLE)+":"+people_Edit.getText().toString()+"\n"
				+getString(R.string.EATING_MENU)+":"+menu_autoComplete.getText().toString()+"\n"
				+getString(R.string.REPORT_PERSON)+":"+autoComplete.getText().toString()+"\n\n");
		for (int i=0;i<itemSQLItems.length;i++){
			String edit_String = editTexts.get(i).getText().toString();
			if (!edit_String.equals("")) {
				sre.append(itemSQLItems[i].m_ItemName+":"+edit_String+itemSQLItems[i].m_ItemUnit+"\n");
			}
		}
		sre.append("\n是否上传数据？");
		alertDialog.setMessage(sre.toString());
		alertDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UpdateDayBack();
					}
				})
				.setNegativeButton(R.string.CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		alertDialog.show();
	}
}
