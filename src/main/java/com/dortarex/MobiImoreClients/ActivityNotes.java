/*
 * Lets the user write a note of up to 140 characters, optionally attach one camera photo, and
 * upload both as an XML form post along with the stored login and object settings. onCreate reads
 * the shared settings and wires up the buttons. takePic and onActivityResult produce the photo,
 * which is kept only as the Base64 string imgString once its file is deleted. UpdateNotes builds
 * the XML on a worker thread and reports progress and outcome by sending numbered messages to
 * mHandler, which shows dialogs and toasts on the UI thread. The cancel button asks for
 * confirmation before closing.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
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

public class ActivityNotes extends Activity {
	/**
	 * Request code passed to startActivityForResult and checked in onActivityResult to recognise
	 * the camera result.
	 */
	private static final int TAKE_PHOTOGRAPHY = 0;
	private ImageView m_logo_image;

	private TextView m_MobiSafe;

	private TextView m_Title;

	private ImageButton m_Btn_Title;
	
	private TextView date_Text;
	
	private TextView scholl_Text;
	
	private EditText notes_edit;
	
	private LinearLayout camera_button;
	
	private LinearLayout okButton;

	private LinearLayout cancelButton;
	
	private ImageView img;
	
	/**
	 * File the camera is asked to write to. It is set by takePic and read again when the result
	 * arrives, so onActivityResult relies on takePic having run first.
	 */
	private File myCaptureFile;
	
	private String proid_String;
	
	private String objectid_String;
	
	private String strUsername;
	
	private String date_String;
	
	private String school_String;
	
	private SharedPreferences settings;
	
	private ProgressDialog m_progressDialog;
	
	private LinearLayout img_ll;
	
	private Bitmap bm;
	
	/**
	 * Base64 of the compressed photo. It stays null until a picture has been taken, and it is what
	 * UpdateNotes places in the Image element.
	 */
	private String imgString;
	
	final DBAdapter myDBHelper = new DBAdapter(this);
	private String  bootPath;
	private String  filePath;
	private String fileName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activitynotes);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
		getWindow().setBackgroundDrawableResource(R.color.white);
		
		// School name, project id, object id and user name come from the saved settings and are
		// sent with the note. Each falls back to an empty string when never saved.
		settings = getSharedPreferences(ActivityLogin.CFG_SETTING,Context.MODE_PRIVATE);
		school_String = settings.getString(Welcome.CFG_OBJECTNAME,"");
		proid_String = settings.getString(Welcome.CFG_PROID, "");
		objectid_String = settings.getString(Welcome.CFG_OBJECTID, "");
		strUsername = settings.getString(ActivityLogin.CFG_USERNAME, "");

		m_logo_image = (ImageView) findViewById(R.id.imgLogo);
		m_logo_image.setVisibility(View.GONE);

		m_MobiSafe = (TextView) findViewById(R.id.txtMobiSafe);
		m_MobiSafe.setVisibility(View.GONE);

		m_Title = (TextView) findViewById(R.id.txtTitle);
		m_Title.setVisibility(View.VISIBLE);
		m_Title.setText(R.string.list_Blogs);

		m_Btn_Title = (ImageButton) findViewById(R.id.imgbtnTitlebar);
		m_Btn_Title.setVisibility(View.GONE);
		
		camera_button = (LinearLayout) findViewById(R.id.an_img_button);
		okButton = (LinearLayout) findViewById(R.id.an_Button01);
		cancelButton = (LinearLayout) findViewById(R.id.an_Button02);
		date_Text = (TextView) findViewById(R.id.an_date);
		scholl_Text = (TextView) findViewById(R.id.an_school);
		img_ll = (LinearLayout) findViewById(R.id.an_ll);
		img = (ImageView) findViewById(R.id.an_img_view);
		notes_edit = (EditText) findViewById(R.id.an_edit);
		
		// The note's date is fixed once when the screen opens, and that same value is both shown
		// and uploaded.
		date_String = CommonFunc.getStrTime();
		date_Text.setText(date_String);
		
		scholl_Text.setText(school_String);
		
		addViewsListener();
		notes_edit.addTextChangedListener(new textWatcherListener());	
	}
	
	private void addViewsListener() {
		camera_button.setOnClickListener(new textViewOnClickListener());
		cancelButton.setOnClickListener(new textViewOnClickListener());
		okButton.setOnClickListener(new textViewOnClickListener());
	}
	
	/**
	 * One listener type serves all three buttons and dispatches on the clicked view's id.
	 */
	private final class textViewOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.an_img_button:
				takePic();
				break;
			case R.id.an_Button01:
				UpdateNotes();
				break;
			case R.id.an_Button02:
				showcancelalert();
				break;
			}
		}
		
	}
	
	/**
	 * Caps the note at TEXT_MAX characters by cutting the excess just before the cursor after each
	 * edit.
	 */
	private final class textWatcherListener implements TextWatcher {
		private CharSequence temp;
		private static final int TEXT_MAX = 140;
		private int selectionStart;
		private int selectionEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			selectionStart = notes_edit.getSelectionStart();
			selectionEnd = notes_edit.getSelectionEnd();
			if (temp.length() > TEXT_MAX) {
				Toast.makeText(ActivityNotes.this, getString(R.string.BEYOND_COUNT),
						Toast.LENGTH_SHORT).show();
				// Removes the surplus characters that end at the cursor. For example, with 143
				// characters and the cursor at 50, 3 are over, so the range 47 to 50 is deleted.
				// Setting the text again moves the cursor, so it is put back at the position saved
				// before the deletion.
				s.delete(selectionStart - (temp.length() - TEXT_MAX)
						, selectionEnd);
				int tempSelection = selectionStart;
				notes_edit.setText(s);
				notes_edit.setSelection(tempSelection);
			}
		}

	}
	
	public void takePic() {

		// The current time in milliseconds names the file, so each capture gets its own name in
		// the app's image folder on external storage.
		fileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
		bootPath = Environment.getExternalStorageDirectory()+ "/mobiimoreclients/image/";
		filePath = bootPath + fileName;
		File BootPathDir = new File(bootPath);
		if (!BootPathDir.exists()) {
			BootPathDir.mkdirs();
		}
		myCaptureFile = new File(filePath);
		Uri uri = Uri.fromFile(myCaptureFile);
		// 指定照相机获取照片路径  
		final Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		imgCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		imgCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		// The result is handled in onActivityResult under the same request code.
		startActivityForResult(imgCaptureIntent, TAKE_PHOTOGRAPHY);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result other than a cancel is treated as a photo.
		if (requestCode == TAKE_PHOTOGRAPHY && resultCode != RESULT_CANCELED) {
			try {
				Uri originalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				Cursor cursor=this.getContentResolver().query(originalUri, null, null, null, null);
				// The last media-store row is taken as the newest picture, and its data column is
				// used as a file path.
				cursor.moveToLast();
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				cursor.close();
				File srcFile = new File(path);
				// If the camera left the requested file empty but the newest gallery image exists,
				// that image is copied into it. This way the later steps can always read from
				// filePath.
				if(myCaptureFile.length()==0&&srcFile.exists()){
					CommonFunc.copyFile(srcFile, myCaptureFile);
				}
				// Hiding the camera button limits the note to one picture.
				camera_button.setVisibility(View.GONE);
				byte[] zoomBitmap = CommonFunc.zoomBitmap(filePath);//压缩图片
				// The compressed bytes are kept as Base64 for the upload, then decoded again only
				// to build the preview bitmap.
				imgString = CommonFunc.encBase64B2S(zoomBitmap);
				byte[] imgbyte = CommonFunc.decBase64S2B(imgString);
				bm = BitmapFactory.decodeByteArray(imgbyte, 0, imgbyte.length);
				img_ll.setVisibility(View.VISIBLE);
				img.setImageBitmap(bm);
				// The photo file is removed once its data is held in imgString. Any exception
				// along the way is only printed, and the preview is left as it was.
				File imgfile = new File(filePath);
				if(imgfile.exists()){
					imgfile.delete();
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
	}
	
	/**
	 * An empty note only shows a prompt. Otherwise the upload runs on a new thread so the network
	 * call stays off the UI thread.
	 */
	private void UpdateNotes() {
		if(notes_edit.getText().toString().equals("")){
			Toast.makeText(this, getString(R.string.PLEASE_ENTER_NOTES), Toast.LENGTH_SHORT).show();
		}else{
			new Thread(){
				public void run () {
					okButton.setClickable(false);
					// Message 0 opens the progress dialog on the UI thread. Every exit path below
					// sends 1 to close it, except the password case, where message 4 closes it
					// itself.
					mHandler.sendEmptyMessage(0);
					if(CommonFunc.GetNetStatus(ActivityNotes.this)){
						try {
							String proid_strXml = "<ProId>"+proid_String+"</ProId>";
							String objId_strXml = "<ObjectId>"+objectid_String+"</ObjectId>";
							// The school name and the note text have &, < and > escaped so they
							// cannot break the XML. The other values are inserted as they are.
							String objName_strXml = "<ObjectName>"+school_String.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</ObjectName>";
							String date_strXml = "<Date>"+date_String+"</Date>";
							// escape markup characters in the user's text
							String event_strXml = "<Content>"+notes_edit.getText().toString()
									.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</Content>";
							String img_String = "<Image>"+imgString+"</Image>";
							String gps_strXml = "<GPS>"+CommonFunc.getGPS(ActivityNotes.this)+"</GPS>";
							
							String strXML = "<?xml version=\"1.0\" encoding=\"GB2312\"?><ROOT>"+proid_strXml+objId_strXml+objName_strXml+date_strXml
												+event_strXml+img_String+gps_strXml+"</ROOT>";
							// User name, stored password and the whole XML are URL-encoded into
							// one form body.
							String openString = "uid="+URLEncoder.encode(strUsername)+"&upwd="+URLEncoder.encode(settings.getString(ActivityLogin.CFG_PASSWORD, ""))+"&xml="+URLEncoder.encode(strXML);
							String urlPath = "https://upload.example/result/xml/microdiary";
							String return_String = CommonFunc.UploadDataString(urlPath, openString);
							// The server replies with a plain string. "true" means success and
							// closes the screen, "password error" shows the password dialog, and
							// anything else is reported as a network error.
							if(return_String.equals("true")){
								mHandler.sendEmptyMessage(1);
								mHandler.sendEmptyMessage(2);
								okButton.setClickable(true);
								ActivityNotes.this.finish();
								return;
							}else if(return_String.equals("password error")){
								mHandler.sendEmptyMessage(4);
								okButton.setClickable(true);
								return;
							}else{
								mHandler.sendEmptyMessage(1);
								mHandler.sendEmptyMessage(3);
								okButton.setClickable(true);
								return;
							}
														
						} catch (IOException e) {
							mHandler.sendEmptyMessage(1);
							mHandler.sendEmptyMessage(5);
							okButton.setClickable(true);
							e.printStackTrace();
							return;
						}
					}
					// Reached only when there is no network connection, which is reported the same
					// way as a failed upload.
					mHandler.sendEmptyMessage(1);
					mHandler.sendEmptyMessage(3);
					okButton.setClickable(true);
				}
			}.start();	
		}
	}
	
	private void ShowProgressDialog() {
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setMessage(getString(R.string.DATA_UPDATING));
		m_progressDialog.setCancelable(false);
		m_progressDialog.show();
	}
	
	private void showcancelalert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		
		alertDialog.setTitle(R.string.CANCEL);
		alertDialog.setMessage("是否取消操作？");
		alertDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any exception while deleting is ignored, so the screen still closes.
						try {
							File imgfile = new File(bootPath);
							if(imgfile.exists()){
								imgfile.delete();
							}
						} catch (Exception e) {
						}
						ActivityNotes.this.finish();					
					}
				});
		alertDialog.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					
						return;
					}
				});
		alertDialog.create();
		alertDialog.show();
	}
	
	/**
	 * Runs on the UI thread and maps the worker's message codes: 0 shows the progress dialog, 1
	 * dismisses it, 2 reports success, 3 a network error, 4 opens the password dialog and 5
	 * reports a server failure. Messages are handled in the order sent, so 1 closes the dialog
	 * before the toast that follows it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage (Message msg) {
			switch(msg.what) {
			case 0:
				ShowProgressDialog();
				break;
			case 1:
				m_progressDialog.dismiss();
				break;
			case 2:
				Toast.makeText(ActivityNotes.this, getString(R.string.UPDATE_SUCC),
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(ActivityNotes.this, getString(R.string.NET_ERROR),
						Toast.LENGTH_LONG).show();
				break;
			case 4:
				final MyDialog dialog = new MyDialog(ActivityNotes.this, R.style.styles_dialog);
				dialog.show();
				m_progressDialog.dismiss();
				okButton.setClickable(true);
				break;
			case 5:
				Toast.makeText(ActivityNotes.this, getString(R.string.SERVES_FAIL),
						Toast.LENGTH_LONG).show();
				break;
			}
			
		}
	};
}
