/*
 * Tests new incomes on ActivityInCome and holds helpers shared by the other test classes. login
 * writes the settings the app reads, networkDown and upload control connectivity and the app's
 * upload thread, and confirm answers the latest AlertDialog. MediaStoreStandIn together with
 * takePhoto play the device camera. The rules checked are: state 0 after the server accepts, state
 * 1 otherwise, and a dialog asking for a new password when the server rejects the stored one.
 * element pulls single values out of the recorded XML.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** C6 new income, C14 its photo, and the upload rules: state 0 after "true", 1 otherwise, the password dialog. */
@RunWith(AppTestRunner.class)
public class IncomeTest {
	@Before
	public void setUp() throws Exception {
		// Every test starts logged in as canteen01. Single tests log in again to change user or
		// password.
		StubServer.start();
		login("canteen01", "pass123");
	}

	/** The settings the login screen stores. */
	static void login(String user, String password) {
		// Project id, object id and object name are fixed, so the sent ObjectName is always 东区餐厅.
		RuntimeEnvironment.getApplication().getSharedPreferences("cfgsetting", Context.MODE_PRIVATE).edit()
				.putString("cfgusername", user).putString("cfgpassword", password).putString("cfgproid", "1001")
				.putString("cfgobjectid", "2001").putString("cfgobjectname", "东区餐厅").commit();
	}

	static void networkDown() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Unlike the null network the other tests use, this leaves a WiFi network present but
		// disconnected, which must also count as offline.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
	}

	/** Does what starts an upload, then joins the app's upload thread and runs what it posted to the screen. */
	static void upload(Runnable start) throws InterruptedException {
		// A snapshot of the threads before the start, so only threads started by it are joined
		// afterwards.
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		start.run();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!running.contains(thread) && thread.getName().startsWith("Thread-"))
				thread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses OK on the latest AlertDialog and drains the main looper, so the dialog's follow-up
	 * runs before the test goes on.
	 */
	static void confirm() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's media store as far as the platform, the camera and the app use it: scanned files, newest last. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Each path's id is its index plus 1, so the first path inserted gets id 1.
		 */
		final List<String> paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			// The path is inserted and its new content URI returned under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path));
			return out;
		}

		Uri insert(Uri uri, String path) {
			paths.add(path);
			return ContentUris.withAppendedId(uri, paths.size());
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Every query returns all paths, oldest first, whatever selection is asked for.
			MatrixCursor rows = new MatrixCursor(new String[] { "_id", "_data" });
			for (int i = 0; i < paths.size(); i++)
				rows.addRow(new Object[] { i + 1, paths.get(i) });
			return rows;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return insert(uri, values.getAsString("_data"));
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/**
	 * Plays the camera on the app's capture request: writes a 1600x1200 photo where the app asked, or, like a
	 * camera that ignores that, into DCIM and the media store.
	 */
	static void takePhoto(Activity screen, int viewId, boolean toRequestedFile) throws Exception {
		// Registering under MediaStore.AUTHORITY routes the app's media store calls to this
		// provider.
		MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		screen.findViewById(viewId).performClick();
		Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The app's requested output URI ends in an id, and id − 1 is the index of its path.
		File requested = new File(media.paths.get((int) ContentUris.parseId(output) - 1));
		// The DCIM folder is two levels above the requested file's folder.
		File photo = toRequestedFile ? requested : new File(requested.getParentFile().getParentFile(), "DCIM/1.jpg");
		photo.getParentFile().mkdirs();
		Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		if (!toRequestedFile)
			media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo.getPath());
		// The result carries no data intent, as when the photo is written to the requested output.
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("the photo file is removed once encoded", requested.exists());
	}

	static String element(String xml, String tag) {
		// Returns the text between the first opening and the first closing tag, left escaped as
		// sent. For example, "<Money>12.34</Money>" with tag Money starts after the 7 characters
		// of "<Money>" and gives "12.34".
		return xml.substring(xml.indexOf("<" + tag + ">") + tag.length() + 2, xml.indexOf("</" + tag + ">"));
	}

	static IncomeSQLItem[] incomes() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.OpenDB();
		// GetALLIncome lists the newest first, so index 0 is the last income saved.
		IncomeSQLItem[] items = db.GetALLIncome();
		db.CloseDB();
		return items;
	}

	private Activity enter(String money, String remarks) {
		Activity screen = Robolectric.buildActivity(ActivityInCome.class).setup().get();
		((EditText) screen.findViewById(R.id.ic_money_edit)).setText(money);
		((EditText) screen.findViewById(R.id.ic_remarks)).setText(remarks);
		return screen;
	}

	private Activity upload(Activity screen) throws InterruptedException {
		upload(() -> {
			screen.findViewById(R.id.ic_Button01).performClick();
			confirm();
		});
		return screen;
	}

	/** Also: a lone decimal point is no amount; a password a form must encode (canteen03's) goes over TLS. */
	@Test
	public void newIncomeIsUploadedAndSavedAsSent() throws Exception {
		login("canteen03", "a&b+1=%");
		int before = StubServer.records("addreceipts").size();
		Activity screen = enter("", "");
		screen.findViewById(R.id.ic_Button01).performClick();
		// An empty amount is refused with a toast, and so is a lone ".".
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		((EditText) screen.findViewById(R.id.ic_money_edit)).setText(".");
		screen.findViewById(R.id.ic_Button01).performClick();
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.ic_money_edit)).setText("12.345");
		// The amount field keeps at most two decimals, so "12.345" becomes "12.34" as soon as it
		// is set.
		assertEquals("12.34", ((EditText) screen.findViewById(R.id.ic_money_edit)).getText().toString());
		((EditText) screen.findViewById(R.id.ic_remarks)).setText("早餐<现金>");
		upload(screen);

		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		List<String> sent = StubServer.records("addreceipts");
		assertEquals(before + 1, sent.size());
		String xml = sent.get(before);
		assertEquals("12.34", element(xml, "Money"));
		// The remark is escaped in the XML but saved unchanged in the database.
		assertEquals("早餐&lt;现金&gt;", element(xml, "Remarks"));
		assertEquals("东区餐厅", element(xml, "ObjectName"));
		// The date sent is the one the screen shows.
		assertEquals(((TextView) screen.findViewById(R.id.ic_date)).getText().toString(), element(xml, "Date"));
		IncomeSQLItem[] saved = incomes();
		assertEquals(1, saved.length);
		assertEquals(0, saved[0].m_IncomeState);
		assertEquals(12.34, saved[0].m_IncomeCount, 0.001);
		assertEquals("早餐<现金>", saved[0].m_IncomeRemarks);
		assertFalse(StubServer.plainPaths.contains("/result/xml/addreceipts"));
	}

	@Test
	public void photoIsShrunkEncodedPreviewedAndSent() throws Exception {
		int before = StubServer.records("addreceipts").size();
		Activity screen = enter("30", "");
		// With true, the simulated camera writes to the file the app requested.
		takePhoto(screen, R.id.ic_img_button, true);

		ImageView preview = (ImageView) screen.findViewById(R.id.ic_img_view);
		assertTrue(screen.findViewById(R.id.ic_ll).isShown());
		assertFalse(screen.findViewById(R.id.ic_img_button).isShown());
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// 1600×1200 is shrunk to 480×360, keeping the 4:3 shape.
		assertEquals(480, shown.getWidth());
		assertEquals(360, shown.getHeight());
		upload(screen);

		String image = element(StubServer.records("addreceipts").get(before), "Image");
		byte[] jpeg = Base64.decode(image, Base64.DEFAULT);
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(480, sent.getWidth());
		assertEquals(360, sent.getHeight());
		// The stored image is the same string that was sent.
		assertEquals(image, incomes()[0].m_IncomeImage);
	}

	@Test
	public void incomeIsSavedUnsentAfterAnotherAnswerOrWithoutNetwork() throws Exception {
		// "nobody" gets an answer other than "true": the income is kept unsent and the toast
		// reports a network problem.
		login("nobody", "pass123");
		upload(enter("5", "a"));
		assertEquals("网络异常，数据暂未上传", ShadowToast.getTextOfLatestToast());
		int before = StubServer.records("addreceipts").size();
		login("canteen01", "pass123");
		networkDown();
		upload(enter("6", "b"));

		// Offline, nothing reaches the stub, and the income is still saved in state 1.
		assertEquals(before, StubServer.records("addreceipts").size());
		IncomeSQLItem[] saved = incomes();
		assertEquals(2, saved.length);
		// "b" was entered last, so it comes first in the list.
		assertEquals("b", saved[0].m_IncomeRemarks);
		assertEquals(1, saved[0].m_IncomeState);
		assertEquals("a", saved[1].m_IncomeRemarks);
		assertEquals(1, saved[1].m_IncomeState);
	}

	@Test
	public void passwordErrorOpensDialogWhoseOkStoresTheNewPassword() throws Exception {
		// The rejected password shows MyDialog, saves no income, and keeps the screen open for a
		// retry.
		login("canteen01", "old");
		Activity screen = upload(enter("8", ""));
		assertFalse(screen.isFinishing());
		assertEquals(0, incomes().length);
		MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// OK with an empty password is refused with a toast, and the dialog stays open.
		dialog.mBtnOK.performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		dialog.mEdtPwd.setText("pass123");
		dialog.mBtnOK.performClick();
		assertFalse(dialog.isShowing());
		// The new password is written to cfgpassword, where the next upload reads it.
		assertEquals("pass123", RuntimeEnvironment.getApplication().getSharedPreferences("cfgsetting", 0)
				.getString("cfgpassword", ""));

		// The same screen retries, now succeeds, and saves the income as sent.
		upload(screen);
		assertTrue(screen.isFinishing());
		assertEquals(0, incomes()[0].m_IncomeState);
	}
}
