/*
 * Shows one stored income record, found by the "id" extra, and lets the user upload it or delete
 * it. onCreate reads the login and object values from shared settings, loads the row through
 * DBAdapter, and fills the texts and the optional image. The ok and cancel buttons each open a
 * confirmation dialog. The upload runs on a worker thread that builds an XML body and posts it
 * with the stored credentials, then reports back only through numbered mHandler messages, which
 * the main thread turns into the progress dialog, toasts and re-enabling of the ok button. A
 * successful upload or a delete writes to the database and closes the screen.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

public class ActivityInComeDetails extends Activity {
	private int m_id;
	private SharedPreferences settings;
	private IncomeSQLItem incomeSQLItem;
	private String date_String;
	private double money_Double = 0.0;
	private String remarks_String;
	private String img_String;
	private String objectid_String;
	private String proid_String;
	private String school_String;
	private String strUsername;
	private TextView school_Text;
	private TextView money_Text;
	private TextView date_Text;
	private TextView remarks_Text;
	private LinearLayout img_ll;
	private ImageView img;
	private LinearLayout btn_ll;
	private ImageView bottom_img;
	private LinearLayout okButton;
	private LinearLayout cancelButton;
	private DecimalFormat df = new DecimalFormat("0.00");
	private Bitmap bm;
	private ProgressDialog m_progressDialog;
	private ImageView m_logo_image;
	private TextView m_MobiSafe;
	private TextView m_Title;
	private ImageButton m_Btn_Title;

	/**
	 * Opened and closed around each database call; the worker thread in UpdateIncome uses this
	 * same helper to mark the row as uploaded.
	 */
	final DBAdapter myDBHelper = new DBAdapter(this);

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ic_details);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		// Set by ActivityInComeHis from the tapped row's m_IncomeID; getExtras() is read without a
		// check, so the screen must be started with that extra.
		m_id = getIntent().getExtras().getInt("id");
		settings = ActivityInComeDetails.this.getSharedPreferences(ActivityLogin.CFG_SETTING,
				Context.MODE_PRIVATE);
		// Each value defaults to an empty string when the setting is missing, and all four are
		// later written into the upload XML or the post body.
		school_String = settings.getString(Welcome.CFG_OBJECTNAME, "");
		proid_String = settings.getString(Welcome.CFG_PROID, "");
		strUsername = settings.getString(ActivityLogin.CFG_USERNAME, "");
		objectid_String = settings.getString(Welcome.CFG_OBJECTID, "");
		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);
		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);
		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(R.string.HIS_INCOME);
		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);
		school_Text = (TextView) findViewById(R.id.ic_d_school);
		school_Text.setText(school_String);

		myDBHelper.OpenDB();
		// The record is loaded once here, and every later field, the dialogs and the upload read
		// from the copies taken below.
		incomeSQLItem = myDBHelper.GetInComeByID(m_id);
		myDBHelper.CloseDB();
		date_Text = (TextView) findViewById(R.id.ic_d_date);
		date_String = incomeSQLItem.m_IncomeDate;
		date_Text.setText(date_String);

		money_Text = (TextView) findViewById(R.id.ic_d_money);
		money_Double = incomeSQLItem.m_IncomeCount;
		// Formatted with two decimals, so an amount of 12.5 shows as 12.50 followed by the
		// currency unit.
		money_Text.setText(getString(R.string.INCOME_MONEY) + ":"
				+ df.format(money_Double) + getString(R.string.YUAN));
		remarks_Text = (TextView) findViewById(R.id.ic_d_remarks);
		remarks_String = incomeSQLItem.m_IncomeRemarks;
		remarks_Text.setText(getString(R.string.REMAKRS) + ":" + remarks_String);

		img_String = incomeSQLItem.m_IncomeImage;
		img = (ImageView) findViewById(R.id.ic_d_imgview);
		img_ll = (LinearLayout) findViewById(R.id.ic_d_ll);
		// The image is kept as Base64 text; when it is null, or decoding throws, the image area
		// keeps the visibility set in the layout.
		if (img_String != null) {
			try {
				byte[] imgbyte = CommonFunc.decBase64S2B(img_String);
				bm = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
				img.setImageBitmap(bm);
				img_ll.setVisibility(View.VISIBLE);
			} catch (Exception e) {

			}
		}
		// 按钮
		btn_ll = (LinearLayout) findViewById(R.id.ic_d_btn_ll);
		bottom_img = (ImageView) findViewById(R.id.ic_d_bottom_img);
		// State 0 means the record was already uploaded, so the action buttons are hidden and the
		// bottom image stays; any other state keeps the buttons and hides the image.
		if (incomeSQLItem.m_IncomeState == 0) {// 表示已经上传了
			btn_ll.setVisibility(View.GONE);
		} else {
			bottom_img.setVisibility(View.GONE);
		}

		okButton = (LinearLayout) findViewById(R.id.ic_d_Button01);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled so that a second tap cannot start another upload; handler messages 1
				// and 4 make it clickable again.
				okButton.setClickable(false);
				showupdate();
			}
		});
		cancelButton = (LinearLayout) findViewById(R.id.ic_d_Button02);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bm != null)
					bm = null;
				showdelete();
			}
		});

	}

	/**
	 * Created on the main thread, so the upload worker changes the UI only through these codes: 0
	 * shows the progress dialog; 1 dismisses it and re-enables the ok button; 2, 3 and 5 show the
	 * success, no-network and server-failure toasts; 4 shows MyDialog and also does what 1 does.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ShowProgressDialog();
				break;
			case 1:
				// Relies on message 0 having created m_progressDialog; messages sent from one
				// thread are handled in the order they were sent.
				m_progressDialog.dismiss();
				okButton.setClickable(true);
				break;
			case 2:
				Toast.makeText(ActivityInComeDetails.this, getString(R.string.UPDATE_SUCC),
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(ActivityInComeDetails.this, getString(R.string.NO_NET),
						Toast.LENGTH_LONG).show();
				break;
			case 4:
				new MyDialog(ActivityInComeDetails.this, R.style.styles_dialog).show();
				m_progressDialog.dismiss();
				okButton.setClickable(true);
				break;
			case 5:
				Toast.makeText(ActivityInComeDetails.this, getString(R.string.SERVES_FAIL),
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	private void ShowProgressDialog() {
		// A new dialog is built for each upload; it cannot be cancelled, so it stays until the
		// worker sends 1 or 4.
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setMessage(getString(R.string.DATA_UPDATING));
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
	}

	private void showdelete() {
		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(
				this);
		alertDialog.setTitle(R.string.DELETE);
		alertDialog.setMessage("是否删除本条数据？");
		alertDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// After the delete, finish returns to the history list, whose onResume
							// reloads every row, so the removed record no longer appears.
							myDBHelper.OpenDB();
							myDBHelper.DeleteInCome(m_id);
							myDBHelper.CloseDB();
							finish();
						} catch (Exception e) {

						}
					}
				}).setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		alertDialog.show();
	}

	private void showupdate() {// 收据缴费
		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(
				this);
		alertDialog.setTitle(R.string.UPDATE);
		// Unlike the details text, this shows the raw double, so 12.5 appears as 12.5 rather than
		// 12.50.
		alertDialog
				.setMessage(getString(R.string.INCOME_MONEY) + ":" + money_Double
						+ getString(R.string.YUAN) + "\n\n是否上传数据？");
		alertDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UpdateIncome();
					}
				}).setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		alertDialog.show();
	}

	/**
	 * String.valueOf turns a null field into the text "null" before htmlEncode escapes markup
	 * characters; for example "A&B" becomes "A&amp;B".
	 */
	private static String xmlText(String value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	protected void UpdateIncome() {
		Thread tb = new Thread() {
			public void run() {
				// Sent before any other message, so the handler builds the dialog before a later 1
				// or 4 dismisses it.
				mHandler.sendEmptyMessage(0);
				if (CommonFunc.GetNetStatus(ActivityInComeDetails.this)) {
					try {
						String _strXMLProid = "<ProId>" + xmlText(proid_String) + "</ProId>";

						String _strXMLObjectid = "<ObjectId>" + xmlText(objectid_String) + "</ObjectId>";

						String _strXMLObjectName = "<ObjectName>" + xmlText(school_String) + "</ObjectName>";

						// The amount is written with Double's own string form, so 12.5 becomes
						// <Money>12.5</Money>.
						String _strXMLMoney = "<Money>" + money_Double + "</Money>";

						String _strXMLDate = "<Date>" + xmlText(date_String) + "</Date>";

						String _strXMLImage = "<Image>" + img_String + "</Image>";

						String _strXMLGPS = "<GPS>" + CommonFunc.getGPS(ActivityInComeDetails.this) + "</GPS>";

						String _strXMLRemarks = "<Remarks>" + xmlText(remarks_String) + "</Remarks>";

						String _strXMLData = _strXMLProid + _strXMLObjectid
								+ _strXMLObjectName + _strXMLMoney + _strXMLDate
								+ _strXMLImage + _strXMLGPS + _strXMLRemarks;
						String _strXML = "<?xml version=\"1.0\" encoding=\"GB2312\"?><ROOT>"
								+ _strXMLData + "</ROOT>";

						// Form body with three URL-encoded fields: the user name, the password
						// read from settings at send time, and the whole XML document.
						String _strPost = "uid="
								+ URLEncoder.encode(strUsername)
								+ "&upwd="
								+ URLEncoder.encode(settings.getString(ActivityLogin.CFG_PASSWORD, ""))
								+ "&xml=" + URLEncoder.encode(_strXML);

						String return_String = CommonFunc.UploadDataString(
								"https://service.receipts.example/result/xml/addreceipts", _strPost);
						// Only the exact reply "true" counts as success. The row's state is then
						// set to 0, so both this screen and the list treat it as uploaded; only
						// the id and state are filled in on the item passed to UpdateIncomeByID.
						if (return_String.equals("true")) {
							IncomeSQLItem incomeSQLItem = new IncomeSQLItem();
							incomeSQLItem.m_IncomeID = m_id;
							incomeSQLItem.m_IncomeState = 0;
							myDBHelper.OpenDB();
							myDBHelper.UpdateIncomeByID(incomeSQLItem);
							myDBHelper.CloseDB();
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(2);
							finish();
						} else if (return_String.equals("password error")) {
							// Message 4 dismisses the dialog and re-enables the button itself, so
							// no 1 is sent before it.
							mHandler.sendEmptyMessage(4);
						} else {
							// Any other reply is shown with the same no-network toast as a missing
							// connection.
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(3);
						}
					} catch (IOException e) {
						// A failure inside the upload call closes the dialog and shows the
						// server-failure toast instead of the no-network one.
						mHandler.sendEmptyMessage(1);
						mHandler.sendEmptyMessage(5);
						e.printStackTrace();
					}
				} else {
					// GetNetStatus reported no connection, so nothing is sent.
					mHandler.sendEmptyMessage(1);
					mHandler.sendEmptyMessage(3);
				}
			}
		};
		tb.start();
	}
}
