/*
 * Shows one stored expense record, lets the user delete it or upload it, and reports the upload
 * outcome. onCreate reads the record id from the launching intent and loads the expense and its
 * linked item from the local database. It then fills the labels and decodes an optional Base64
 * image. Each of the two buttons opens a confirmation dialog. Deleting lowers the item's inventory
 * and removes the record on the UI thread. Uploading runs on a worker thread that builds an XML
 * document, posts it and marks the record as uploaded on success, reporting to mHandler by message
 * codes 0 to 5.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * 支出历史记录
 *
 */
public class ActivityExpensesHis extends Activity {
	/**
	 * Expense id read from the intent extra "id"; used to load the record in onCreate and again to
	 * delete it.
	 */
	private int m_id = 0;
	// 添加几个成员变量，表示几个相应的控件
	private LinearLayout okButton, cancelButton;
	/**
	 * Loaded once in onCreate and read afterwards by both dialogs, the deletion and the upload
	 * thread.
	 */
	private ExpensesSQLItem expensesSQLItem = null;
	private ImageButton m_Btn_Title;
	private TextView m_Title, m_MobiSafe;
	private ImageView m_logo_image;

	private TextView school_Text, date_Text, kind_Text, count_Text,
			total_Text, remarks_Text;
	private ImageView img, bottom_img;

	private LinearLayout img_ll, btn_ll;
	/**
	 * Decoded preview image; the reference is dropped when the user taps delete and when the
	 * upload thread ends.
	 */
	private Bitmap bm;
	/**
	 * Filled in onCreate from the settings and from the linked item; the upload thread reuses them
	 * to build the XML, and DataId also names the item whose inventory the deletion changes.
	 */
	private String date_String, unit_String, kind_String,
			img_String, school_String, proid_String, objectid_String, strUsername,
			DataId;
	private SharedPreferences settings;
	/**
	 * Created by ShowProgressDialog on message 0 and dismissed by message 1 or 4.
	 */
	private ProgressDialog m_progressDialog = null;

	/**
	 * Every use opens the database and closes it again around a short run of calls.
	 */
	final DBAdapter myDBHelper = new DBAdapter(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 设置view
		setContentView(R.layout.historyexpenses);		
		// 设置标题栏资源
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		// 取出学校名字数据学号
		settings = getSharedPreferences(ActivityLogin.CFG_SETTING, MODE_PRIVATE);
		school_String = settings.getString(Welcome.CFG_OBJECTNAME, "");
		proid_String = settings.getString(Welcome.CFG_PROID, "");
		strUsername = settings.getString(ActivityLogin.CFG_USERNAME, "");
		objectid_String = settings.getString(Welcome.CFG_OBJECTID, "");

		// 取出传过来的数据id
		m_id = this.getIntent().getExtras().getInt("id");
		// 依据id，取出相应的支出数据内容

		myDBHelper.OpenDB();
		// The id comes from the history list, which passes the tapped row's expense id.
		expensesSQLItem = myDBHelper.GetExpensesByID(m_id);
		myDBHelper.CloseDB();

		// The shared custom title bar is reduced to the title text: logo, app label and title
		// button are hidden.
		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);
		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);
		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(getString(R.string.HISTORY_EXPENSES));
		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);

		school_Text = (TextView) findViewById(R.id.he_school);
		school_Text.setText(school_String);

		date_Text = (TextView) findViewById(R.id.he_date);
		date_String = expensesSQLItem.m_ExpensesDate;
		date_Text.setText(date_String);

		kind_Text = (TextView) findViewById(R.id.he_kind);

		count_Text = (TextView) findViewById(R.id.he_count);

		total_Text = (TextView) findViewById(R.id.he_total);

		remarks_Text = (TextView) findViewById(R.id.he_remarks);

		img = (ImageView) findViewById(R.id.he_img);
		img_ll = (LinearLayout) findViewById(R.id.he_img_ll);

		btn_ll = (LinearLayout) findViewById(R.id.he_Button_LL);

		bottom_img = (ImageView) findViewById(R.id.ex_bottom_img);

		// State 0 marks a record already uploaded (the upload thread writes 0 on success), so its
		// buttons are hidden; any other state hides the bottom image and keeps the buttons.
		if (expensesSQLItem.m_ExpensesState == 0) {
			btn_ll.setVisibility(View.GONE);
		} else {
			bottom_img.setVisibility(View.GONE);
		}

		myDBHelper.OpenDB();
		// The expense stores only the item's data id; name, unit and data id are read from the
		// item row for display, deletion and upload.
		ItemSQLItem itemSQLItem = myDBHelper
				.GetALLItemByDataID(expensesSQLItem.m_ExpensesDataID);
		kind_String = itemSQLItem.m_ItemName;
		unit_String = itemSQLItem.m_ItemUnit;
		DataId = itemSQLItem.m_ItemDataID;
		myDBHelper.CloseDB();

		kind_Text.setText(getString(R.string.EXPENSES_KIND) + ":" + kind_String
				+ "");

		// The unit is appended directly after the count with no separator.
		count_Text.setText(getString(R.string.COUNT) + ":"
				+ expensesSQLItem.m_ExpensesCount + unit_String + "");

		total_Text.setText(getString(R.string.TOTAL) + ":"
				+ expensesSQLItem.m_ExpensesTotal + getString(R.string.YUAN));

		remarks_Text.setText(getString(R.string.REMAKRS) + ":"
				+ expensesSQLItem.m_ExpensesRemarks);

		// A null string means the record has no picture; the same Base64 string is later placed
		// into the upload XML unchanged.
		img_String = expensesSQLItem.m_ExpensesImage;
		if (img_String != null) {
			try {
				// The container becomes visible only after the bitmap is set; any exception while
				// decoding is caught and leaves it as the layout defines it.
				byte[] imgbyte = CommonFunc.decBase64S2B(img_String);

				bm = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
				img.setImageBitmap(bm);
				img_ll.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}

		okButton = (LinearLayout) findViewById(R.id.he_Button01);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showupdate();
			}

		});

		cancelButton = (LinearLayout) findViewById(R.id.he_Button02);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bm != null) {
					bm = null;
				}
				showdelete();
			}

		});
	}

	/**
	 * Modal and not cancellable by the user; kept in m_progressDialog so messages 1 and 4 can
	 * dismiss it.
	 */
	private void ShowProgressDialog() {

		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setMessage(getString(R.string.DATA_UPDATING));
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
	}

	// 删除数据提示对话框
	private void showdelete() {
		// On OK the linked item's inventory is lowered by the expense count, then the expense row
		// is deleted and the screen closes; with inventory 10 and count 3, 7 is stored. If any
		// step throws, finish is skipped and the screen stays open.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.DELETE);

		alertDialog.setMessage("是否删除本条数据？");
		alertDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							myDBHelper.OpenDB();
							// Only the data id and the new inventory are set on this item before
							// it is passed to UpdateItem.
							ItemSQLItem item = new ItemSQLItem();
							double beforemoney = myDBHelper
									.GetALLItemByDataID(DataId).m_ItemInventory;
							item.m_ItemDataID = DataId;
							item.m_ItemInventory = beforemoney
									- expensesSQLItem.m_ExpensesCount;
							myDBHelper.UpdateItem(item);
							myDBHelper.DeleteExpenses(m_id);
							myDBHelper.CloseDB();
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

	// 上传数据提示对话框
	private void showupdate() {
		// Shows item name, total and count for confirmation; only OK starts UpdateExpenses, Cancel
		// does nothing.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.UPDATE);
		alertDialog
				.setMessage(""
						+ getString(R.string.EXPENSES_KIND)
						+ ":"
						+ kind_String
						+ "\n"
						+ getString(R.string.TOTAL)
						+ ":"
						+ expensesSQLItem.m_ExpensesTotal
						+ getString(R.string.YUAN)
						+ "\n"
						+ getString(R.string.COUNT)
						+ ":"
						+ expensesSQLItem.m_ExpensesCount
						+ unit_String
						+ "\n" + "\n是否上传数据？");

		alertDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateExpenses();
					}
				}).setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		alertDialog.show();
	}

	// 转义XML文本中的特殊字符
	private static String escapeXml(String text) {
		return String.valueOf(text).replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	protected void UpdateExpenses() {
		// Disabled while the upload runs and re-enabled by message 1 or 4, so another tap cannot
		// start a second upload meanwhile.
		okButton.setClickable(false);
		new Thread() {
			public void run() {
				// This runs on the worker thread, so the progress dialog is shown through
				// mHandler, which runs on the UI thread.
				mHandler.sendEmptyMessage(0);
				// Without a network connection nothing is sent; messages 1 and 3 close the
				// progress dialog and show the no-network toast.
				if (CommonFunc.GetNetStatus(ActivityExpensesHis.this)) {
					try {
						// 学校proid
						String proXml = "<ProId>" + escapeXml(proid_String) + "</ProId>";
						// 学校学号
						String objectIdXml = "<ObjectId>" + escapeXml(objectid_String)
								+ "</ObjectId>";
						// 学校名字
						String objectNameXml = "<ObjectName>" + escapeXml(school_String)
								+ "</ObjectName>";

						// 日期
						String dateXml = "<Date>" + escapeXml(date_String) + "</Date>";

						// 物品ID
						String dataIdXml = "<DataId>" + escapeXml(DataId) + "</DataId>";
						// 物品名
						String dataTitleXml = "<DataTitle>" + escapeXml(kind_String)
								+ "</DataTitle>";

						// 物品数量
						String countXml = "<Count>"
								+ expensesSQLItem.m_ExpensesCount + "</Count>";

						// 物品单位
						String unitXml = "<Unit>" + escapeXml(unit_String) + "</Unit>";
						// 物品总价
						String moneyXml = "<Money>"
								+ expensesSQLItem.m_ExpensesTotal + "</Money>";
						// 图片
						String imageXml = "<Image>" + img_String + "</Image>";

						// Location text is taken from CommonFunc at the moment of upload.
						String gpsXml = "<GPS>" + CommonFunc.getGPS(ActivityExpensesHis.this)
								+ "</GPS>";
						// 备注
						String remarksXml = "<Remarks>"
								+ escapeXml(expensesSQLItem.m_ExpensesRemarks)
								+ "</Remarks>";

						// Elements are concatenated in this fixed order under one Item root
						// element, with GB2312 named as the encoding in the declaration.
						String Xml = "<?xml version=\"1.0\" encoding=\"GB2312\"?><Item>"
								+ proXml + objectIdXml
								+ objectNameXml + dateXml + dataIdXml
								+ dataTitleXml + countXml + unitXml + moneyXml
								+ imageXml + gpsXml + remarksXml + "</Item>";

						String sURL = "https://upload.example/result/xml/expenddetail";
						// Form body carrying the stored user name and password and the XML, each
						// encoded by the one-argument URLEncoder.encode, which uses the platform
						// default charset.
						String sPrmtrs = "uid=" + URLEncoder.encode(strUsername) + "&upwd="
								+ URLEncoder.encode(settings.getString(ActivityLogin.CFG_PASSWORD, ""))
								+ "&xml=" + URLEncoder.encode(Xml);

						// The reply is compared as plain text: "true" means stored, "password
						// error" means rejected credentials, and anything else is handled like the
						// no-network case.
						String return_String = CommonFunc.UploadDataString(
								sURL, sPrmtrs);
						Log.e("return_String", return_String);
						if (return_String.equals("true")) {
							// Only the id and state 0 are set, marking the local record as
							// uploaded so this screen and the list treat it as done.
							ExpensesSQLItem expensesSQLItem1 = new ExpensesSQLItem();
							expensesSQLItem1.m_ExpensesID = expensesSQLItem.m_ExpensesID;
							expensesSQLItem1.m_ExpensesState = 0;
							myDBHelper.OpenDB();
							myDBHelper.UpdateExpensesByID(expensesSQLItem1);
							myDBHelper.CloseDB();

							// Message 1 closes the progress dialog before message 2 shows the
							// success toast; finish is called from the worker thread right after
							// posting them.
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(2);
							finish();
						} else if (return_String.equals("password error")) {
							// Message 4 shows the password dialog and does the dismissal and
							// re-enabling itself, so message 1 is not sent here.
							mHandler.sendEmptyMessage(4);
						} else {
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(3);
						}

					} catch (IOException e) {
						// An I/O failure during the upload closes the progress dialog and shows
						// the server-failure toast.
						mHandler.sendEmptyMessage(1);
						mHandler.sendEmptyMessage(5);
						e.printStackTrace();
					}
				} else {
					mHandler.sendEmptyMessage(1);
					mHandler.sendEmptyMessage(3);
				}
				// Reached on every path once the upload attempt is over.
				if (bm != null) {
					bm = null;
				}
			}
		}.start();

	}

	// 消息处理队列
	private Handler mHandler = new Handler() {
		// Created while the activity is constructed on the main thread, so messages run on that
		// thread and may touch views. Codes: 0 shows progress, 1 dismisses it and re-enables
		// upload, 2 success toast, 3 no-network toast, 4 password dialog plus dismissal, 5
		// server-failure toast.
		public void handleMessage(Message msg) { // 更新UI
			switch (msg.what) {
			case 0:
				ShowProgressDialog();
				break;
			case 1:
				m_progressDialog.dismiss();
				okButton.setClickable(true);
				break;
			case 2:
				Toast.makeText(ActivityExpensesHis.this,
						getString(R.string.UPDATE_SUCC), Toast.LENGTH_LONG)
						.show();
				break;
			case 3:
				Toast.makeText(ActivityExpensesHis.this,
						getString(R.string.NO_NET), Toast.LENGTH_LONG).show();
				break;
			case 4:
				new MyDialog(ActivityExpensesHis.this,
						R.style.styles_dialog).show();
				m_progressDialog.dismiss();
				okButton.setClickable(true);
				break;
			case 5:
				Toast.makeText(ActivityExpensesHis.this,
						getString(R.string.SERVES_FAIL), Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	};
}
