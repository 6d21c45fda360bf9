/*
 * Checks the virus-log screen: each test writes findings straight into the app database through
 * DBAdapter, dated a set number of minutes back, then opens ActivityVirusLog and reads its rows.
 * menu taps a row, picks an entry from the item dialog and returns the dialog that follows, idling
 * the main looper between steps so click handlers and posted dialogs run. icon reads which
 * drawable a row's state image was loaded from. The final checks compare the stored rows, read
 * back through AntivirusFixtures.log, with the row states the screen showed.
 */
package com.dortarex.MobiImoreClients;

import static com.dortarex.MobiImoreClients.AntivirusFixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.AntiVirus.ActivityVirusLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** A3: the virus log's rows, and its delete, trust and details actions. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h800dp")
public class AntivirusLogTest {
	/**
	 * Milliseconds in one minute; turns minutesAgo into a timestamp offset.
	 */
	private static final long MIN = 60 * 1000;
	/**
	 * Set by open; menu and icon read rows from it, so open must run before either.
	 */
	private ListView list;

	/** Logs a finding as the scanners do, minutesAgo before now. */
	private static void logged(String name, String path, long minutesAgo, String type, int state, String pkg) {
		DBAdapter db = new DBAdapter(app());
		db.OpenDB();
		// The extra ten seconds date each entry slightly more than minutesAgo whole minutes back
		// (5 becomes 5 min 10 s), so it is never newer than the count the row should show. Going
		// by the icon checks below, state 0 shows notdeal, 1 delete and 2 ignore.
		db.createlist(name, path, System.currentTimeMillis() - minutesAgo * MIN - 10000, type, state, "Android.Trojan.Sample", pkg);
		db.CloseDB();
	}

	private ActivityVirusLog open() {
		// setup runs create, start and resume, so the list is filled before it is read.
		ActivityVirusLog log = Robolectric.buildActivity(ActivityVirusLog.class).setup().get();
		list = log.getListView();
		return log;
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as dialogs posted by click handlers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row, picks the menu entry (0 delete, 1 trust, 2 details) and returns the dialog that follows. */
	private AlertDialog menu(int row, int item) {
		// Clears the recorded dialogs so getLatestAlertDialog cannot return one left by an earlier
		// call.
		ShadowAlertDialog.reset();
		// Clicking a row opens its item menu as a dialog.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		// If the chosen entry opens nothing new, the latest dialog is still the menu, which has
		// items but no message.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String msg(AlertDialog dlg) {
		CharSequence message = shadowOf(dlg).getMessage();
		// A null message becomes "", so a dialog without one compares as an empty string.
		return message == null ? "" : message.toString();
	}

	private static void ok(AlertDialog dlg) {
		// Idles after the click so the handler's follow-up, such as deleting the file and showing
		// the result, completes.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private int icon(int row) {
		ImageView img = list.getChildAt(row).findViewById(R.id.dealtype);
		// Gives the resource id the drawable was created from, for comparison with R.drawable
		// constants.
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailsDeleteFileTrustAndUninstallPackage() throws Exception {
		// The file really exists on external storage, so deleting it can succeed.
		File game = AntivirusFixtures.write(new File(Environment.getExternalStorageDirectory(), "game.apk"), "hello");
		logged("game.apk", game.getPath(), 5, "apk", 0, "");
		// An installed-package row three hours old, with the package name that uninstall uses.
		logged("假播放器", "/data/app/com.virus.fakeplayer.apk", 3 * 60, "installpkg", 0, "com.virus.fakeplayer");
		ActivityVirusLog log = open();
		// The newer row is listed first, each under a relative time.
		assertTrue(Screens.text(log).contains("查看日志\ngame.apk\n5 分钟前\n假播放器\n3 小时前\n"));
		assertEquals(R.drawable.notdeal, icon(0));

		// Entry 2 opens the details dialog with the file path and virus name.
		AlertDialog details = menu(0, 2);
		assertEquals(game.getPath(), ((TextView) details.findViewById(R.id.filepath)).getText().toString());
		assertEquals("Android.Trojan.Sample", ((TextView) details.findViewById(R.id.virtusname)).getText().toString());

		AlertDialog confirm = menu(0, 0);
		assertEquals("确定要删除该病毒吗？", msg(confirm));
		ok(confirm);
		// Confirming deletes the file on disk, then the row's icon turns to delete.
		assertFalse(game.exists());
		assertEquals("已删除“game.apk”", msg(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(R.drawable.delete, icon(0));

		// Trusting row 1 changes its icon to ignore.
		ok(menu(1, 1));
		assertEquals(R.drawable.ignore, icon(1));
		// Deleting an installpkg row starts an uninstall of its package instead of removing a
		// file.
		ok(menu(1, 0));
		Intent uninstall = Screens.waitFor(0);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.virus.fakeplayer", uninstall.getDataString());
		List<String> rows = AntivirusFixtures.log();
		// Both stored rows end in state 1, the deleted one and the uninstalled one.
		assertTrue(rows.get(0).startsWith("game.apk|" + game.getPath() + "|apk|1|"));
		assertTrue(rows.get(1).startsWith("假播放器|/data/app/com.virus.fakeplayer.apk|installpkg|1|"));
	}

	@Test
	public void relativeTimesAndTheMenuFollowTheRowState() throws Exception {
		// Expected displays: 0 and 90 minutes give 0 minutes and 1 hour ago, 30 h yesterday, 50 h
		// the day before, 100 h four days ago, and eight days a plain date.
		long[] minutes = { 0, 90, 30 * 60, 50 * 60, 100 * 60, 8 * 24 * 60 };
		// States cycle 0, 1, 2, so row 1 is deleted and row 2 trusted; no path under /nowhere
		// exists, so deleting fails.
		for (int i = 0; i < minutes.length; i++)
			logged("f" + i + ".apk", "/nowhere/f" + i + ".apk", minutes[i], "apk", i % 3, "");
		ActivityVirusLog log = open();
		// Uses the same ten-second offset as logged, so the expected date matches the row's.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - minutes[5] * MIN - 10000));
		assertTrue(Screens.text(log).contains("f0.apk\n0 分钟前\nf1.apk\n1 小时前\nf2.apk\n昨天\n"
				+ "f3.apk\n前天\nf4.apk\n4 天前\nf5.apk\n" + date + "\n"));
		assertEquals(R.drawable.delete, icon(1));
		assertEquals(R.drawable.ignore, icon(2));

		// a deleted row offers no delete and no trust; a trusted one can be deleted but not trusted again
		assertEquals("", msg(menu(1, 0)));
		assertEquals("", msg(menu(1, 1)));
		assertEquals("", msg(menu(2, 1)));
		assertEquals("确定要删除该病毒吗？", msg(menu(2, 0)));
		// a file that cannot be deleted: the failure shown, the row keeps its state and its delete
		ok(menu(0, 0));
		assertEquals("删除“f0.apk”失败", msg(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(R.drawable.notdeal, icon(0));
		assertEquals("确定要删除该病毒吗？", msg(menu(0, 0)));
		// Deleting apk rows only touches files, so no activity was started.
		assertNull(Screens.waitFor(0));
	}
}
