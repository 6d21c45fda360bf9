/*
 * Runs fast and full scans started from the antivirus home, ActivityMobiShield, against the
 * shipped database. startScan taps a home-list row (1 fast, 0 full) and waits for
 * ActivityScanDialog to open. finish joins the static scan thread and then idles the main looper,
 * so the counters and result dialog it posts are in place before the checks. Results are read from
 * the scan screen's counters, the result dialog, the log rows and the scan records. The virus
 * database is released before each test so every scan starts without one loaded.
 */
package com.dortarex.MobiImoreClients;

import static com.dortarex.MobiImoreClients.AntivirusFixtures.app;
import static com.dortarex.MobiImoreClients.AntivirusFixtures.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.MobiImoreClients.AntiVirus.ActivityMobiShield;
import com.dortarex.MobiImoreClients.AntiVirus.ActivityScanDialog;
import com.dortarex.MobiImoreClients.AntiVirus.ActivityVirusLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** A2: fast and full scan from the antivirus home, against the shipped database. */
@RunWith(AppTestRunner.class)
public class AntivirusScanTest {
	/**
	 * Built and set up in openHome; startScan reads its list.
	 */
	private ActivityController<ActivityMobiShield> home;

	@Before
	public void openHome() {
		// No virus database is held in memory when the test begins.
		CommonFunc.ReleaseVirusDB();
		home = Robolectric.buildActivity(ActivityMobiShield.class).setup();
	}

	/** Taps a row of the home list and opens the scan screen it starts. */
	private ActivityScanDialog startScan(int row) throws InterruptedException {
		ListView list = home.get().findViewById(R.id.listMobiShield);
		// The row index doubles as its item id.
		list.performItemClick(list.getChildAt(row), row, row);
		// Waits up to two seconds; the cast fails if some other activity opens.
		return (ActivityScanDialog) Screens.next(2000);
	}

	private static void finish() throws InterruptedException {
		// m_threadScan is static, so it refers to the latest scan; joins for up to 20 seconds,
		// then runs the UI updates it posted.
		ActivityScanDialog.m_threadScan.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String message(AlertDialog dlg) {
		// Expects a message; the result dialogs always carry one.
		return shadowOf(dlg).getMessage().toString();
	}

	private static int installedCount() {
		// A fast scan counts each installed application once, so this is its expected file count.
		return app().getPackageManager().getInstalledApplications(0).size();
	}

	@Test
	public void fastScanFindsInstalledVirusLogsItAndOpensLog() throws Exception {
		install("com.virus.fakeplayer", "假播放器", "x");
		install("com.some.tool", "工具", "hello");	// its apk matches by MD5, which a fast scan does not read
		// Row 1 starts the fast scan.
		ActivityScanDialog scan = startScan(1);
		finish();
		assertEquals("快速扫描", text(scan, R.id.txtScanType));
		// Only the fake player counts; the tool's apk would match by MD5 alone.
		assertEquals("1", text(scan, R.id.txtVirusCount));
		assertEquals("" + installedCount(), text(scan, R.id.txtFilesCount));
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("扫描完成，发现1个病毒，请查看日志处理", message(result));
		String apk = new File(app().getCacheDir(), "com.virus.fakeplayer.apk").getPath();
		assertEquals(Arrays.asList("假播放器|" + apk + "|installpkg|0|Android.Trojan.FakePlayer|com.virus.fakeplayer"),
				AntivirusFixtures.log());
		assertEquals(Arrays.asList("A1=1"), AntivirusFixtures.scanRecords());

		// The result dialog's positive button opens the virus log and finishes the scan screen.
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ActivityVirusLog.class.getName(), Screens.waitFor(0).getComponent().getClassName());
		assertTrue(scan.isFinishing());
		// Pausing and resuming makes the home re-read its last-scan time; only the leading "20" is
		// checked because the time varies.
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Screens.text(home.get()).contains("快速扫描\n上次扫描：20"));
	}

	@Test
	public void fullScanAlsoChecksPackageFilesAndApksOnStorage() throws Exception {
		String tool = install("com.some.tool", "工具", "hello");
		install("com.ad.demo", "广告演示", "x");
		// With storage mounted, the full scan also walks external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		// Same content as the tool's apk, so it matches by MD5 too.
		File game = AntivirusFixtures.write(new File(sd, "download/game.apk"), "hello");
		AntivirusFixtures.write(new File(sd, "note.txt"), "hello");	// not an apk: counted, not scanned
		AntivirusFixtures.write(new File(sd, "clean.apk"), "clean");
		ActivityScanDialog scan = startScan(0);
		finish();
		assertEquals("全盘扫描", text(scan, R.id.txtScanType));
		// Three findings: the tool package by its apk's MD5, the ad package and game.apk on
		// storage.
		assertEquals("3", text(scan, R.id.txtVirusCount));
		// Installed applications plus the three files on storage, note.txt included.
		assertEquals("" + (installedCount() + 3), text(scan, R.id.txtFilesCount));
		assertEquals("扫描完成，发现3个病毒，请查看日志处理", message(ShadowAlertDialog.getLatestAlertDialog()));
		List<String> log = AntivirusFixtures.log();
		assertEquals(3, log.size());
		assertTrue(log.contains("工具|" + tool + "|installpkg|0|Android.Trojan.Sample|com.some.tool"));
		assertTrue(log.contains("game.apk|" + game.getPath() + "|apk|0|Android.Trojan.Sample|"));
		List<String> records = AntivirusFixtures.scanRecords();
		assertTrue(records.contains("A3=2") && records.contains("A2=1"));
		// A full scan stores the time it ran.
		assertFalse(CommonFunc.GetStringPreferences(app(), "LastFullScanTime", "DortaRex_MobiImoreClient", "").isEmpty());
	}

	@Test
	public void stopAndBackEndTheScanCleanResultCloses() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Two hundred clean apks keep the scan busy long enough to stop it midway.
		for (int i = 0; i < 200; i++)
			AntivirusFixtures.write(new File(Environment.getExternalStorageDirectory(), "f" + i + ".apk"), "clean" + i);
		ActivityScanDialog scan = startScan(0);
		Screens.settle(100);	// the scan has begun
		scan.findViewById(R.id.btnStopScan).performClick();
		finish();
		// Stopping cut the walk short of all 200 files.
		assertTrue(Integer.parseInt(text(scan, R.id.txtFilesCount)) < 200);
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("扫描完成，未发现病毒", message(result));
		// On a clean result the positive button only closes the scan screen and opens nothing.
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scan.isFinishing());
		assertNull(Screens.waitFor(0));

		// Clears the first scan's dialogs so the next result read is the second scan's.
		ShadowAlertDialog.reset();
		scan = startScan(0);
		Screens.settle(100);
		// onKeyDown returns true: Back is consumed and stops the scan.
		assertTrue(scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		finish();
		assertTrue(Integer.parseInt(text(scan, R.id.txtFilesCount)) < 200);
		assertEquals("扫描完成，未发现病毒", message(ShadowAlertDialog.getLatestAlertDialog()));
		// After Back the screen stays open behind its result.
		assertFalse(scan.isFinishing());

		// a screen gone before its scan has begun takes the scan, which shares its database, with it
		Robolectric.buildActivity(ActivityScanDialog.class).setup().destroy();
		// The destroyed screen's scan thread is no longer running.
		assertFalse(ActivityScanDialog.m_threadScan.isAlive());
	}
}
