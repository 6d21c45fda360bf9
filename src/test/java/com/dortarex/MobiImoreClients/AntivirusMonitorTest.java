/*
 * Drives ServiceRealTimeMonitor: after AntivirusFixtures.install, a package-added broadcast leads
 * to a prompt activity for an infected package or a notification for a clean one, and a file moved
 * onto external storage leads to a file prompt. Each test creates the service with a
 * ServiceController and destroys it at the end. The virus database is released before and after
 * each test, so no test starts with one already loaded. Findings are checked through
 * AntivirusFixtures.log, and the prompt's buttons through the intents and dialogs they produce.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.dortarex.MobiImoreClients.AntiVirus.ServiceRealTimeMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;

/** A4: the real-time monitor service, its package receiver, its storage listener and the prompt. */
@RunWith(AppTestRunner.class)
public class AntivirusMonitorTest {
	@Before
	public void engineUnloaded() {
		// Starts each test with no virus database held in memory.
		CommonFunc.ReleaseVirusDB();
	}

	@After
	public void unload() {
		CommonFunc.ReleaseVirusDB();
	}

	private static Activity added(String pkg) throws InterruptedException {
		// Sends the broadcast the monitor's package receiver reacts to, then waits up to five
		// seconds for the next activity; returns null if none opens.
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		return Screens.next(5000);
	}

	@Test
	public void newPackagesArePromptedOrNotifiedSafe() throws Exception {
		// The service is only created, not started; the checks below show that creation alone is
		// enough for the monitor to react.
		ServiceController<ServiceRealTimeMonitor> monitor = Robolectric.buildService(ServiceRealTimeMonitor.class).create();
		// install returns the apk path, which the expected log row contains.
		String apk = install("com.virus.fakeplayer", "假播放器", "x");
		Activity prompt = added("com.virus.fakeplayer");
		assertTrue(Screens.text(prompt).contains("实时监控发现程序“假播放器”含有病毒：Android.Trojan.FakePlayer，是否卸载？\n"));
		// Confirming finishes the prompt and starts an uninstall of the package.
		prompt.findViewById(R.id.uninstallok).performClick();
		assertTrue(prompt.isFinishing());
		Intent uninstall = Screens.waitFor(0);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.virus.fakeplayer", uninstall.getDataString());
		// The finding is stored with state 1 once the user chooses to uninstall.
		assertEquals(Arrays.asList("假播放器|" + apk + "|installpkg|1|Android.Trojan.FakePlayer|com.virus.fakeplayer"),
				AntivirusFixtures.log());

		install("com.ad.demo", "广告演示", "x");
		prompt = added("com.ad.demo");
		// Cancelling finishes the prompt, starts nothing and leaves the row in state 0.
		prompt.findViewById(R.id.ignor_cancel).performClick();
		assertTrue(prompt.isFinishing());
		assertNull(Screens.waitFor(0));
		assertTrue(AntivirusFixtures.log().get(0).startsWith("广告演示|") && AntivirusFixtures.log().get(0).contains("|0|"));

		install("com.good.app", "好应用", "good");
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.good.app")));
		ShadowNotificationManager notices = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		// Polls up to 250 times, 20 ms each (about five seconds), until the clean-package
		// notification has been posted.
		for (int i = 0; i < 250 && notices.getNotification(20000) == null; i++)
			Screens.settle(20);
		Notification safe = notices.getNotification(20000);
		// A clean package gets a notification but no prompt activity.
		assertNull(Screens.waitFor(0));
		assertEquals("“好应用”已通过检测，未发现病毒", shadowOf(safe).getContentText());
		monitor.destroy();
	}

	@Test
	public void storageListenerFindsFileByFullPathAndStopsWithTheService() throws Exception {
		// an updated database whose first entry (index 0) is known by a file's MD5
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("dropper".getBytes("UTF-8"))));
		// A database file with a version line and one entry keyed by that MD5, written before the
		// service is created.
		AntivirusFixtures.write(new File(app().getFilesDir(), "virusdb.dat"), "version|1.0.2|20130101\nB1|Android.Trojan.Dropper|" + md5 + "|-\n");
		File sd = Environment.getExternalStorageDirectory();
		ServiceController<ServiceRealTimeMonitor> monitor = Robolectric.buildService(ServiceRealTimeMonitor.class).create();
		File drop = drop(sd, "dropper.bin");
		Activity prompt = Screens.next(5000);
		assertTrue(Screens.text(prompt).contains("实时监控发现文件“dropper.bin”含有病毒：Android.Trojan.Dropper，是否删除？\n"));
		// The finding is logged in state 0, with no package name, before the user answers.
		assertEquals(Arrays.asList("dropper.bin|" + drop.getPath() + "|bin|0|Android.Trojan.Dropper|"), AntivirusFixtures.log());
		prompt.findViewById(R.id.uninstallok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming deletes the dropped file and shows a result dialog.
		assertFalse(drop.exists());
		assertEquals("已删除“dropper.bin”", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// the prompt stays behind its result until that is read
		assertFalse(prompt.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prompt.isFinishing());

		// After destroy, a second drop must lead to neither a prompt nor a new log row.
		monitor.destroy();
		drop(sd, "again.bin");
		// Gives a still-running listener a full second to react, so the checks that follow are
		// meaningful.
		Screens.settle(1000);
		assertNull(Screens.waitFor(0));
		assertEquals(1, AntivirusFixtures.log().size());
	}

	/** Puts a file holding "dropper" into dir in one step, as a download finishing would. */
	private static File drop(File dir, String name) throws Exception {
		// Written to the cache dir first, outside the watched storage.
		File tmp = AntivirusFixtures.write(new File(app().getCacheDir(), name), "dropper");
		File target = new File(dir, name);
		// An atomic move makes the file appear at the target complete, so the listener never sees
		// it half-written.
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
		return target;
	}
}
