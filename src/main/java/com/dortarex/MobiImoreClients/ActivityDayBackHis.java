/*
 * Shows one saved daily consumption record, chosen by the integer id in the launching intent, and
 * lets the user upload it to the server or delete it. onCreate loads the record and its item lines
 * from DBAdapter, fills the header texts, decodes the optional Base64 photo and builds the item
 * table. setItem and both dialogs read the same dayExpensesItemSQLItem array. Uploading runs on a
 * worker thread that builds an XML document and posts it with the stored credentials; it reports
 * progress and outcome to mHandler by message code, and only the handler touches views. Deleting
 * returns each item's consumed quantity to stock before removing the record.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class ActivityDayBackHis extends Activity {
	private SharedPreferences settings;
	private String strUsername;
	private String school_String;
	private String proid_String;
	private String objectid_String;
	private String project_String;

	private DayExpensesSQLItem dayExpensesSQLItem;
	private DayExpensesItemSQLItem[] dayExpensesItemSQLItem = null;

	private String date_String;

	private TableLayout m_tl;

	private LinearLayout img_ll;

	private TextView date_Text;
	private TextView scholl_Text;
	private TextView people_Text;
	private TextView menu_Text;
	private TextView report_Text;
	private ImageView img;
	private LinearLayout okButton;
	private LinearLayout cancelButton;

	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	private ImageButton m_Btn_Title;

	private LinearLayout btn_ll;

	private int m_id;

	private String imgString;
	private Bitmap bm;
	
	private ProgressDialog m_progressDialog;

	final DBAdapter myDBHelper = new DBAdapter(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.db_his);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);

		// getExtras must carry an int under "id"; it keys every database read, the state update
		// after a successful upload, and the delete.
		Bundle bundle = getIntent().getExtras();
		m_id = bundle.getInt("id");

		// Project, object and user values come from the shared settings file named by
		// ActivityLogin.CFG_SETTING; each falls back to an empty string when its key is absent.
		settings = getSharedPreferences(ActivityLogin.CFG_SETTING, MODE_PRIVATE);
		school_String = settings.getString(Welcome.CFG_OBJECTNAME, "");

		proid_String = settings.getString(Welcome.CFG_PROID, "");
		objectid_String = settings.getString(Welcome.CFG_OBJECTID, "");
		project_String = settings.getString(Welcome.CFG_PROJECT, "");

		strUsername = settings.getString(ActivityLogin.CFG_USERNAME, "");

		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);

		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);

		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(getString(R.string.DAYBACK_HIS));

		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);

		m_tl = (TableLayout) findViewById(R.id.db_his_tl);

		img_ll = (LinearLayout) findViewById(R.id.db_his_ll);

		okButton = (LinearLayout) findViewById(R.id.db_his_Button01);
		cancelButton = (LinearLayout) findViewById(R.id.db_his_Button02);

		date_Text = (TextView) findViewById(R.id.db_his_date);
		scholl_Text = (TextView) findViewById(R.id.db_his_school);

		img_ll = (LinearLayout) findViewById(R.id.db_his_ll);
		img = (ImageView) findViewById(R.id.db_his_img_view);

		scholl_Text.setText(school_String);

		people_Text = (TextView) findViewById(R.id.db_his_people);
		menu_Text = (TextView) findViewById(R.id.db_his_menu);
		report_Text = (TextView) findViewById(R.id.db_his_report);

		myDBHelper.OpenDB();
		dayExpensesSQLItem = myDBHelper.GetDayExpensesByID(m_id);
		myDBHelper.CloseDB();
		date_String = dayExpensesSQLItem.m_DayExpensesDate;
		date_Text.setText(date_String);

		people_Text.setText(getString(R.string.EATING_PEOPLE) + ":"
				+ dayExpensesSQLItem.m_DayExpensesRealNumber + getString(R.string.PEOPLE));
		menu_Text.setText(getString(R.string.EATING_MENU) + ":"
				+ dayExpensesSQLItem.m_DayExpensesMenu);
		report_Text.setText(getString(R.string.REPORT_PERSON) + ":"
				+ dayExpensesSQLItem.m_DayExpensesReportPerson);

		// The stored image is Base64 text; it is kept in imgString because the upload sends the
		// same text unchanged.
		imgString = dayExpensesSQLItem.m_DayExpensesImage;

		// With no image, or if decoding throws, the photo panel is not made visible here and the
		// error is dropped.
		if (imgString != null) {
			try {
				byte[] imgbyte = CommonFunc.decBase64S2B(imgString);
				bm = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);

				img.setImageBitmap(bm);
				img_ll.setVisibility(View.VISIBLE);
			} catch (Exception e) {

			}
		}

		btn_ll = (LinearLayout) findViewById(R.id.db_his_Button_ll);
		// State 0 is the value a successful upload writes back, so an already uploaded record
		// shows no upload or delete buttons.
		if (dayExpensesSQLItem.m_DayExpensesState == 0) {
			btn_ll.setVisibility(View.GONE);
		}

		setItem();
		addViewsListener();

	}

	private void setItem() {

		// Each cell is given 40% of this width, e.g. 1000 px gives 400 px cells; stretchAllColumns
		// then spreads the columns across the table.
		int width = m_tl.getMeasuredWidth();

		myDBHelper.OpenDB();
		dayExpensesItemSQLItem = myDBHelper
				.GetDayItemByItem(m_id);
		myDBHelper.CloseDB();

		m_tl.setStretchAllColumns(true);

		int rowLength = dayExpensesItemSQLItem.length;

		for (int i = 0; i < rowLength; i++) {

			TableRow tableRow = new TableRow(this);
			// Rows 0, 2, 4 and so on get a translucent sky-blue background (alpha 60 of 255) to
			// stripe the table.
			if (i % 2 == 0) {
				tableRow.setBackgroundColor(Color.argb(60, 135, 206, 235));
			}

			/* 创建一个TextView添加TableRow中 */
			TextView tv1 = new TextView(this);
			tv1.setGravity(Gravity.CENTER);
			tv1.setWidth((int) (width * 0.4));
			tv1.setText(dayExpensesItemSQLItem[i].m_DayExpensesItemDataTitle);
			tv1.setTextSize(18);
			tv1.setTextColor(Color.BLACK);
			tableRow.addView(tv1);

			/* 创建一个TextView添加TableRow中 */
			TextView tv2 = new TextView(this);
			tv2.setGravity(Gravity.CENTER);
			tv2.setWidth((int) (width * 0.4));
			DecimalFormat df = new DecimalFormat("0.00");
			// The unit is stored on the stock item, so each row looks up its item by data id; the
			// quantity is shown with two decimals, e.g. 2 with unit kg gives 2.00kg.
			myDBHelper.OpenDB();
			ItemSQLItem itemSQLItem = myDBHelper
					.GetALLItemByDataID(dayExpensesItemSQLItem[i].m_DayExpensesItemDataID);
			myDBHelper.CloseDB();
			tv2.setText(df.format(dayExpensesItemSQLItem[i].m_DayExpensesItemCount) + itemSQLItem.m_ItemUnit);
			tv2.setTextColor(Color.BLACK);
			tv2.setTextSize(18);
			tableRow.addView(tv2);

			m_tl.addView(tableRow);
		}

	}

	private void addViewsListener() {
		cancelButton.setOnClickListener(new textViewOnClickListener());
		okButton.setOnClickListener(new textViewOnClickListener());
	}

	private final class textViewOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Button01 asks to upload and Button02 asks to delete; both act only after the user
			// confirms a dialog.
			case R.id.db_his_Button01:
				showupdatealert();
				break;
			case R.id.db_his_Button02:
				showdelete();
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Runs on the UI thread and turns the worker's message codes into UI changes: 0 opens the
	 * progress dialog and locks the upload button, 1 closes it and unlocks the button, and 2 to 5
	 * report the outcome.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // show progress dialog

				okButton.setClickable(false);
				ShowProgressDialog();
				break;

			case 1: // dismiss progress dialog
				// Code 1 assumes code 0 was handled first, since m_progressDialog is created only
				// by ShowProgressDialog.
				m_progressDialog.dismiss();
				okButton.setClickable(true);
				break;

			case 2: // upload succeeded
				Toast.makeText(ActivityDayBackHis.this,
						getString(R.string.UPDATE_SUCC), Toast.LENGTH_LONG).show();
				break;

			case 3: // no network
				Toast.makeText(ActivityDayBackHis.this, getString(R.string.NO_NET),
						Toast.LENGTH_LONG).show();
				break;
			case 4: // password rejected by server
				// A rejected password gets its own dialog; this case closes the progress dialog
				// itself, so the worker sends no code 1 with it.
				new MyDialog(ActivityDayBackHis.this, R.style.styles_dialog).show();
				m_progressDialog.dismiss();

				okButton.setClickable(true);
				break;

			case 5: // server failure
				Toast.makeText(ActivityDayBackHis.this, getString(R.string.SERVES_FAIL),
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};

	// Escapes characters that would break the surrounding XML markup
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		// Ampersands are replaced first so the entities made for < and > are not escaped again;
		// e.g. A&B<C becomes A&amp;B&lt;C. Non-string values are turned into text by
		// String.valueOf first.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void UpdateDayBack() {

		// Network, database and upload work runs off the UI thread and every view change goes
		// through mHandler; message pairs are posted in order, so the progress dialog closes
		// before the toast appears.
		new Thread() {
			public void run() {
				mHandler.sendEmptyMessage(0);
				if (CommonFunc.GetNetStatus(ActivityDayBackHis.this)) {
					try {

						StringBuilder strBuilder = new StringBuilder();
						// The body is a MainXML document holding the record's header fields, GPS
						// text, the Base64 image and one Item element per expense line; only the
						// free-text fields pass through escapeXml.
						strBuilder
								.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>");
						strBuilder.append("<MainXML>");

						strBuilder.append("<Project>" + project_String
								+ "</Project>");
						strBuilder.append("<ProId>" + proid_String + "</ProId>");
						strBuilder.append("<ObjectId>" + objectid_String
								+ "</ObjectId>");
						strBuilder.append("<ObjectName>" + escapeXml(school_String)
								+ "</ObjectName>");
						strBuilder.append("<Date>" + date_String + "</Date>");
						strBuilder
								.append("<RealNumber>"
										+ dayExpensesSQLItem.m_DayExpensesRealNumber
										+ "</RealNumber>");
						strBuilder
								.append("<ReportPerson>"
										+ escapeXml(dayExpensesSQLItem.m_DayExpensesReportPerson)
										+ "</ReportPerson>");
						strBuilder.append("<Menu>"
								+ escapeXml(dayExpensesSQLItem.m_DayExpensesMenu)
								+ "</Menu>");
						strBuilder.append("<GPS>"
								+ CommonFunc.getGPS(ActivityDayBackHis.this)+ "</GPS>");
						strBuilder.append("<Image>" + imgString + "</Image>");

						strBuilder.append("<ExpensesDetails>");

						for (int i = 0; i < dayExpensesItemSQLItem.length; i++) {
							strBuilder.append("<Item>");

							strBuilder
									.append("<DataId>"
											+ dayExpensesItemSQLItem[i].m_DayExpensesItemDataID
											+ "</DataId>");
							strBuilder
									.append("<DataTitle>"
											+ escapeXml(dayExpensesItemSQLItem[i].m_DayExpensesItemDataTitle)
											+ "</DataTitle>");
							strBuilder
									.append("<Count>"
											+ dayExpensesItemSQLItem[i].m_DayExpensesItemCount
											+ "</Count>");
							strBuilder.append("</Item>");

						}

						strBuilder.append("</ExpensesDetails>");
						strBuilder.append("</MainXML>");

						// Credentials and the XML are sent as one form-encoded string of uid, upwd
						// and xml parameters, each value URL-encoded; the reply is compared as
						// plain text.
						String return_String = CommonFunc.UploadDataString(
								"https://service.example/result/xml/consumptiontoday",
								"uid=" + URLEncoder.encode(strUsername)
										+ "&"
										+ "upwd="
										+ URLEncoder.encode(settings.getString(ActivityLogin.CFG_PASSWORD,""))
										+ "&"+"xml="
										+ URLEncoder
												.encode(strBuilder.toString()));
						Log.e("return_String", return_String);
						// 回调
						if (return_String.equals("true")) {
							DayExpensesSQLItem dayExpensesSQLItem = new DayExpensesSQLItem();

							dayExpensesSQLItem.m_DayExpensesID = m_id;
							dayExpensesSQLItem.m_DayExpensesState = 0;

							myDBHelper.OpenDB();

							myDBHelper.UpdateDayBackByID(dayExpensesSQLItem);

							myDBHelper.CloseDB();

							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(2);
							finish();

						} else {
							// "password error" sends only code 4; any other reply is treated like
							// a lost connection and sends codes 1 and 3.
							if (return_String.equals("password error")) {
								// 密码重置
								mHandler.sendEmptyMessage(4);
								return;
							} else {
								mHandler.sendEmptyMessage(1);
								mHandler.sendEmptyMessage(3);//有网络

								return;
							}
						}
					} catch (IOException e) {
						// An I/O failure during the upload closes the dialog and reports a server
						// failure with code 5.
						mHandler.sendEmptyMessage(1);
						mHandler.sendEmptyMessage(5);//无服务器
						e.printStackTrace();
					}
					
				} else {
					mHandler.sendEmptyMessage(1);
					mHandler.sendEmptyMessage(3);

				}

			}

		}.start();

	}

	/**
	 * Not cancelable, so the user cannot dismiss it while the worker is still running; the
	 * handler's code 1 or 4 closes it.
	 */
	private void ShowProgressDialog() {
		m_progressDialog = new ProgressDialog(ActivityDayBackHis.this);
		m_progressDialog.setMessage(getString(R.string.DATA_UPDATING));
		m_progressDialog.setCancelable(false);//取消按钮
		m_progressDialog.show();
	}

	private void showdelete() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(R.string.DELETE);
		alertDialog.setMessage("是否删除本条数据？");
		alertDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							myDBHelper.OpenDB();

							// Adds each line's consumed count back to its stock item, e.g.
							// inventory 3.5 and count 1.5 write 5.0, before the line rows and then
							// the record itself are deleted.
							for (int i = 0; i < dayExpensesItemSQLItem.length; i++) {

								ItemSQLItem itemSQLItem = new ItemSQLItem();

								double beforemoney = myDBHelper.GetALLItemByDataID(dayExpensesItemSQLItem[i].m_DayExpensesItemDataID).m_ItemInventory;
								
								itemSQLItem.m_ItemDataID = dayExpensesItemSQLItem[i].m_DayExpensesItemDataID;
								itemSQLItem.m_ItemInventory = dayExpensesItemSQLItem[i].m_DayExpensesItemCount + beforemoney;
								
								myDBHelper.UpdateItem(itemSQLItem);
							}
							
							myDBHelper.DeleteDayBackItem(m_id);

							myDBHelper.DeleteDayBack(m_id);

							myDBHelper.CloseDB();

							// The screen closes only when every step has succeeded; an exception
							// is dropped and the screen stays open.
							finish();
						} catch (Exception e) {

						}
					}
				}).setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();

		alertDialog.show();

	}

	private void showupdatealert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(R.string.UPDATE);

		// The confirmation text lists people, menu and reporter, then a blank line, then one
		// title:count+unit line per item; here the count is printed unformatted, unlike the
		// two-decimal table.
		StringBuilder sre = new StringBuilder();
		sre.append(getString(R.string.EATING_PEOPLE) + ":"
				+ dayExpensesSQLItem.m_DayExpensesRealNumber + "\n");
		sre.append(getString(R.string.EATING_MENU) + ":"
				+ dayExpensesSQLItem.m_DayExpensesMenu + "\n");
		sre.append(getString(R.string.REPORT_PERSON) + ":"
				+ dayExpensesSQLItem.m_DayExpensesReportPerson + "\n\n");

		myDBHelper.OpenDB();
		for (int i = 0; i < dayExpensesItemSQLItem.length; i++) {

			ItemSQLItem itemSQLItem = myDBHelper.GetALLItemByDataID(dayExpensesItemSQLItem[i].m_DayExpensesItemDataID);

			sre.append(dayExpensesItemSQLItem[i].m_DayExpensesItemDataTitle
					+ ":" + dayExpensesItemSQLItem[i].m_DayExpensesItemCount + itemSQLItem.m_ItemUnit + "\n");
		}
		myDBHelper.CloseDB();

		sre.append("\n是否上传数据？");

		alertDialog.setMessage(sre.toString());
		alertDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Confirming starts the background upload; cancelling does nothing.
						UpdateDayBack();
					}
				}).setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();

		alertDialog.show();

	}

}
