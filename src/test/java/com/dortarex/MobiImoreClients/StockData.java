package com.dortarex.MobiImoreClients;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Test helper of the expense, report and stock tests: a logged-in account, its items, and the uploads' end. */
public class StockData {
	/**
	 * Stores the settings of the stand-in's account canteen01 (with the given password) and adds its catalogue's
	 * items, as the login does, with the given stock in catalogue order (大米, 面粉, 鸡蛋, 食用油); clears the
	 * stand-in's expense and report records.
	 */
	public static void login(String password, double... stock) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String xml = new String(Files.readAllBytes(new File(StubServer.dataDir, "catalogue-1001.xml").toPath()),
				StandardCharsets.UTF_8);
		MainXMLItem main = CommonFunc.ParseXML(app, xml).get(0);
		app.getSharedPreferences("cfgsetting", 0).edit().putString("cfgusername", "canteen01")
				.putString("cfgpassword", password).putString("cfgproject", main.getProject())
				.putString("cfgproid", main.getProId()).putString("cfgobjectid", main.getObjectId())
				.putString("cfgobjectname", main.getObjectName()).commit();
		DBAdapter db = new DBAdapter(app);
		db.OpenDB();
		for (int i = 0; i < main.getSublist().size(); i++) {
			ItemSQLItem item = new ItemSQLItem();
			item.m_ItemDataID = main.getSublist().get(i).getDataId();
			item.m_ItemName = main.getSublist().get(i).getDataTitle();
			item.m_ItemUnit = main.getSublist().get(i).getUnit();
			item.m_ItemInventory = i < stock.length ? stock[i] : 0;
			db.AddItem(item);
		}
		db.CloseDB();
		File[] old = StubServer.recordsDir.listFiles(
				(dir, name) -> name.startsWith("expenddetail-") || name.startsWith("consumptiontoday-"));
		for (File f : old == null ? new File[0] : old)
			f.delete();
	}

	public static DBAdapter db() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.OpenDB();
		return db;
	}

	public static ItemSQLItem item(String dataId) {
		DBAdapter db = db();
		try {
			return db.GetALLItemByDataID(dataId);
		} finally {
			db.CloseDB();
		}
	}

	/** Presses OK on the latest alert dialog and waits for the worker thread it starts to end. */
	public static void confirm() throws InterruptedException {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(15000);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
