/*
 * Covers the income history: the list, one income's details, re-uploading it with its photo, and
 * deleting it. setUp starts the stub server, stores a login, and stores two incomes: one sent, and
 * one unsent with a small JPEG whose base64 is kept in picture for later comparison. Most helpers
 * come from IncomeTest. details opens row 0 from the list, back reloads the list, and reupload
 * presses OK and confirms while joining the upload thread.
 */
package com.dortarex.MobiImoreClients;

import static com.dortarex.MobiImoreClients.IncomeTest.confirm;
import static com.dortarex.MobiImoreClients.IncomeTest.element;
import static com.dortarex.MobiImoreClients.IncomeTest.incomes;
import static com.dortarex.MobiImoreClients.IncomeTest.login;
import static com.dortarex.MobiImoreClients.IncomeTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** C7: the income list, one income's details, its re-upload with its photo, and deleting it. */
@RunWith(AppTestRunner.class)
public class IncomeHistoryTest {
	/**
	 * Base64 of the 48×36 JPEG stored with the unsent income, to be compared with the Image
	 * element that gets sent.
	 */
	private String picture;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		login("canteen01", "pass123");
		Bitmap bitmap = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		// NO_WRAP keeps the string on one line, so it can equal the sent Image text exactly.
		picture = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
		// State 0 is sent, 1 unsent. The later date, 2024年03月02日, holds the photo and lists first.
		add("2024年03月01日", 100, 0, null);
		add("2024年03月02日", 25.5, 1, picture);
	}

	private static void add(String date, double money, int state, String image) {
		IncomeSQLItem item = new IncomeSQLItem();
		item.m_IncomeDate = date;
		item.m_IncomeCount = money;
		item.m_IncomeRemarks = "午餐";
		item.m_IncomeState = state;
		item.m_IncomeImage = image;
		// Each add opens and closes its own DBAdapter, so no connection is held between steps.
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.OpenDB();
		db.AddIncome(item);
		db.CloseDB();
	}

	/** Opens the newest income's details from the list. */
	private Activity details(ActivityController<ActivityInComeHis> history) throws Exception {
		// Row 0 is the newest income in the list.
		ListView list = (ListView) history.get().findViewById(R.id.historyListView);
		shadowOf(list).performItemClick(0);
		return Screens.next(1000);
	}

	private static Activity back(ActivityController<ActivityInComeHis> history) {
		// Pause and resume, then an idle main looper, make the history reload its rows.
		history.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		return history.get();
	}

	private void reupload(Activity screen) throws InterruptedException {
		upload(() -> {
			screen.findViewById(R.id.ic_d_Button01).performClick();
			confirm();
		});
	}

	@Test
	public void listShowsNewestFirstAndReuploadSendsTheRecordWithItsPhoto() throws Exception {
		// Records are counted first, so the new one is read at that index whatever was recorded
		// earlier.
		int before = StubServer.records("addreceipts").size();
		ActivityController<ActivityInComeHis> history = Robolectric.buildActivity(ActivityInComeHis.class).setup();
		assertEquals("收入历史\n2024年03月02日\n25.50元\n未上传\n2024年03月01日\n100.00元\n已上传\n",
				Screens.text(history.get()));

		Activity screen = details(history);
		String shown = Screens.text(screen);
		assertTrue(shown, shown.contains("2024年03月02日\n收入金额:25.50元\n备注:午餐\n"));
		// An unsent income shows its photo area and its action buttons.
		assertTrue(screen.findViewById(R.id.ic_d_ll).isShown());
		assertTrue(screen.findViewById(R.id.ic_d_btn_ll).isShown());
		reupload(screen);

		assertTrue(screen.isFinishing());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// The re-upload sends the stored photo, amount and original date.
		String xml = StubServer.records("addreceipts").get(before);
		assertEquals(picture, element(xml, "Image"));
		assertEquals("25.5", element(xml, "Money"));
		assertEquals("2024年03月02日", element(xml, "Date"));
		String list = Screens.text(back(history));
		assertTrue(list, list.contains("25.50元\n已上传\n"));
		assertFalse(StubServer.plainPaths.contains("/result/xml/addreceipts"));
	}

	@Test
	public void sentIncomeOffersNoButtonsAndUnsentIsDeleted() throws Exception {
		// This sent income is newer than the others, so it becomes row 0: it shows neither buttons
		// nor photo area.
		add("2024年03月03日", 7, 0, null);
		ActivityController<ActivityInComeHis> history = Robolectric.buildActivity(ActivityInComeHis.class).setup();
		Activity screen = details(history);
		assertFalse(screen.findViewById(R.id.ic_d_btn_ll).isShown());
		assertFalse(screen.findViewById(R.id.ic_d_ll).isShown());

		// Row 1 is now the unsent 2024年03月02日 income, whose delete leaves two incomes.
		shadowOf((ListView) history.get().findViewById(R.id.historyListView)).performItemClick(1);
		screen = Screens.next(1000);
		assertTrue(screen.findViewById(R.id.ic_d_Button02).isShown());
		screen.findViewById(R.id.ic_d_Button02).performClick();
		confirm();
		assertTrue(screen.isFinishing());
		assertEquals(2, incomes().length);
		assertFalse(Screens.text(back(history)).contains("25.50元"));
	}

	@Test
	public void refusedReuploadKeepsTheIncomeUnsent() throws Exception {
		int before = StubServer.records("addreceipts").size();
		ActivityController<ActivityInComeHis> history = Robolectric.buildActivity(ActivityInComeHis.class).setup();
		// The login changes after the list opens; the upload uses whatever login is stored when it
		// runs.
		login("canteen01", "wrong");
		Activity screen = details(history);
		reupload(screen);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyDialog);

		// An unknown user gets an answer other than "true", which the app reports as a network
		// problem.
		login("nobody", "pass123");
		screen = details(history);
		reupload(screen);
		assertEquals("网络异常，数据暂未上传", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		IncomeTest.networkDown();
		reupload(screen);
		assertEquals("网络异常，数据暂未上传", ShadowToast.getTextOfLatestToast());

		// Whether refused, unknown, or offline, the screen stays open, the income remains in state
		// 1, and nothing new is recorded.
		assertFalse(screen.isFinishing());
		assertEquals(1, incomes()[0].m_IncomeState);
		assertEquals(before, StubServer.records("addreceipts").size());
	}
}
