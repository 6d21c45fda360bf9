package com.dortarex.MobiImoreClients;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper for the antivirus tests: installed packages, files, and what the virus log and ScanRecord hold. */
public class AntivirusFixtures {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs a package whose apk (its source dir) holds content, as the package manager would list it. */
	public static String install(String pkg, String label, String content) throws IOException {
		File apk = write(new File(app().getCacheDir(), pkg + ".apk"), content);
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.sourceDir = ai.publicSourceDir = apk.getPath();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = ai;
		shadowOf(app().getPackageManager()).installPackage(pi);
		return apk.getPath();
	}

	public static File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
		return file;
	}

	/** The virus log, newest first, a row as "filename|filepath|filetype|state|virusname|package". */
	public static List<String> log() {
		DBAdapter db = new DBAdapter(app());
		db.OpenDB();
		List<String> rows = new ArrayList<>();
		Cursor c = db.getAllVirtuslist();
		while (c.moveToNext())
			rows.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getString(4) + "|" + c.getInt(5) + "|"
					+ c.getString(6) + "|" + c.getString(7));
		c.close();
		db.CloseDB();
		return rows;
	}

	/** ScanRecord as "virusid=count" entries. */
	public static List<String> scanRecords() {
		DBAdapter db = new DBAdapter(app());
		db.OpenDB();
		List<String> rows = new ArrayList<>();
		Cursor c = db.GetAllScanRecord();
		while (c.moveToNext())
			rows.add(c.getString(1) + "=" + c.getInt(2));
		c.close();
		db.CloseDB();
		return rows;
	}
}
