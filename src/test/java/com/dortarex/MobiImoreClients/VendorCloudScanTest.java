/*
 * Checks the antivirus cloud scan end to end against the stub server. setUp writes four APKs under
 * /data/app, each holding a classes.dex entry, and registers them with the shadow package manager.
 * Most tests tap row 3 of the antivirus home list. Results are read from the scan's last alert
 * dialog, the app's SQLite database and the upload records the stub server keeps. tearDown
 * restores the server's data directory and deletes the APKs, and removes /data/app and its parent
 * only when setUp created them.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;

import com.dortarex.MobiImoreClients.AntiVirus.ActivityCloudScanDialog;
import com.dortarex.MobiImoreClients.AntiVirus.ActivityMobiShield;
import com.dortarex.MobiImoreClients.AntiVirus.ActivityVirusLog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * A5: the cloud scan sends the user packages under /data/app (where the code looks for them) with their MD5 to the
 * vendor's server, logs the viruses it names, uploads classes.dex where it asks, and keeps the results for reuse.
 */
@RunWith(AppTestRunner.class)
public class VendorCloudScanTest {
	/** package, label: a virus of the shipped database, a risk and a dex request of the server's list, a clean one */
	private static final String[][] APPS = { { "com.virus.fakeplayer", "Player" },
			{ "com.example.flashlight.plus", "Flashlight" }, { "com.example.wallpaper.free", "Wallpaper" },
			{ "com.example.notes.clean", "Notes" } };
	/**
	 * The scan looks for packages here, so the APKs are written to this real path on the host.
	 */
	private static final File APP_DIR = new File("/data/app");
	/**
	 * Kept so tearDown can undo a test that points the server at another data directory.
	 */
	private static final File DATA = StubServer.dataDir;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	/**
	 * True when setUp had to create /data/app, so tearDown removes only directories it made.
	 */
	private boolean madeDir;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		madeDir = !APP_DIR.exists();
		APP_DIR.mkdirs();
		for (String[] a : APPS) {
			File apk = new File(APP_DIR, a[0] + "-1.apk");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
				zip.putNextEntry(new ZipEntry("classes.dex"));
				// The dex body differs per package, so an uploaded record shows which APK's
				// classes.dex was sent.
				zip.write(("dex\n035 classes of " + a[0]).getBytes("UTF-8"));
			}
			PackageInfo info = new PackageInfo();
			info.packageName = a[0];
			info.versionName = "1.0";
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.applicationInfo.processName = a[0];
			// Both source paths point at the written APK, which the scan hashes and reads the dex
			// from.
			info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
			info.applicationInfo.nonLocalizedLabel = a[1];
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}

	@After
	public void tearDown() {
		StubServer.dataDir = DATA;
		for (String[] a : APPS)
			new File(APP_DIR, a[0] + "-1.apk").delete();
		// File.delete fails on a non-empty directory, so the parent goes only if nothing else is
		// left in it.
		if (madeDir && APP_DIR.delete())
			APP_DIR.getParentFile().delete();
	}

	private static ListView home() {
		return Robolectric.buildActivity(ActivityMobiShield.class).setup().get().findViewById(R.id.listMobiShield);
	}

	/** Taps the cloud scan row, runs the scan screen and returns its result dialog. */
	private static AlertDialog cloudScan(ListView list) throws Exception {
		// The dialog already shown, if any; the wait below ends once a different one becomes the
		// latest.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).performItemClick(3);
		assertTrue(Screens.next(2000) instanceof ActivityCloudScanDialog);
		// Up to 500 rounds of 20 ms, about ten seconds, running main-looper tasks each round so
		// the scan's posted result can appear.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Rows of two columns of the app's database, as "a=b" separated by spaces. */
	private String query(String sql) {
		StringBuilder out = new StringBuilder();
		// Opened read-only straight from the app's database file, apart from any DBAdapter
		// connection the app holds.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DBAdapter.DB_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext())
				out.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
		}
		db.close();
		return out.toString().trim();
	}

	@Test
	public void cloudScanLogsVirusesUploadsDexAndReusesResults() throws Exception {
		ListView list = home();
		int dexBefore = StubServer.records("vir_dex").size();
		// The expected end message is formatted with 1 and 2, which match the single v and the two
		// b results asserted below.
		String found = app.getString(R.string.CLOUD_SCAN_END, 1, 2);

		AlertDialog result = cloudScan(list);
		assertEquals(found, shadowOf(result).getMessage().toString());
		// Each installed package gets one row with the server's result letter: v for the virus, b
		// for the two packages on the server's list, w for the clean one.
		assertEquals("com.example.flashlight.plus=b com.example.notes.clean=w com.example.wallpaper.free=b"
				+ " com.virus.fakeplayer=v", query("select softid, lastscanresult from CloudScanRecord order by softid"));
		assertEquals("com.virus.fakeplayer=Android.Trojan.FakePlayer", query("select strsave1, virusname from Virtusinfo"));
		byte[] apk = Files.readAllBytes(new File(APP_DIR, "com.example.notes.clean-1.apk").toPath());
		// Sign 1 keeps the digest non-negative, and %032X pads it back to 32 uppercase hex digits
		// when it starts with zero bytes.
		String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
		assertEquals("com.example.notes.clean=" + md5,
				query("select softid, softmd5 from CloudScanRecord where softid = 'com.example.notes.clean'"));
		List<String> dex = StubServer.records("vir_dex");
		assertEquals(dexBefore + 1, dex.size());
		String upload = dex.get(dex.size() - 1);
		assertTrue(upload, upload.startsWith("os=android;imei="));
		// Only the wallpaper package's dex is uploaded, as semicolon-separated fields ending in
		// the dex contents setUp wrote.
		assertTrue(upload, upload.endsWith(";id=com.example.wallpaper.free;ver=1.0;dex=dex\n035 classes of com.example.wallpaper.free"));

		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the result dialog opens the virus log screen.
		Intent next = Screens.waitFor(1000);
		assertEquals(ActivityVirusLog.class.getName(), next.getComponent().getClassName());

		// the next scan answers from the kept results: the same counts, no second dex upload
		assertEquals(found, shadowOf(cloudScan(list)).getMessage().toString());
		assertEquals(dexBefore + 1, StubServer.records("vir_dex").size());
		// Neither the scan path nor the dex path was requested over plain HTTP.
		assertFalse(StubServer.plainPaths.contains("/antivirus/vir_cloud.php"));
		assertFalse(StubServer.plainPaths.contains("/antivirus/vir_dex.php"));
	}

	/** A server that fails the scan gives the network error alone, not a clean result beside it. */
	@Test
	public void failedUploadEndsWithTheNetworkErrorOnly() throws Exception {
		// An empty data folder makes the stub server fail on its data files, so the scan request
		// gets status 500.
		StubServer.dataDir = tmp.newFolder("nodata");
		AlertDialog error = cloudScan(home());
		assertEquals(app.getString(R.string.NETWORK_ERROR), shadowOf(error).getMessage().toString());
		// Half a second later the error must still be the latest dialog, so no clean result
		// followed it.
		Screens.settle(500);
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Stop ends the scan thread by the time the screen is gone, and no result follows. */
	@Test
	public void stopEndsTheScanWithTheScreen() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ActivityController<ActivityCloudScanDialog> scan = Robolectric.buildActivity(ActivityCloudScanDialog.class).setup();
		// Gives the scan thread time to start before Stop is pressed.
		Screens.settle(100);
		scan.get().findViewById(R.id.btnStopScan).performClick();
		scan.destroy();
		// No live thread may have a frame in the scan dialog class or its nested classes, whose
		// names share that prefix.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				assertFalse(frame.getClassName().startsWith(ActivityCloudScanDialog.class.getName()));
		Screens.settle(300);
		// With the screen gone, no new dialog appears.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void withoutNetworkTheCloudScanTellsSo() throws Exception {
		ListView list = home();
		// A null active network makes the app see no connection.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		shadowOf(list).performItemClick(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.NETWORK_ERROR),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No scan screen is started within 200 ms.
		assertNull(Screens.waitFor(200));
	}
}
