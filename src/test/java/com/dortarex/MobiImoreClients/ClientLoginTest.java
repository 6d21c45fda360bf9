/*
 * Tests the online login, ActivityLogin, and the local login, ActivityLocLogin, against
 * StubServer, which is started before each test. login and localLogin fill the form and click,
 * opened waits for the next activity, toast waits for a toast, and items reads back the item
 * table. One test swaps StubServer.dataDir for a modified copy of the data; tearDown restores the
 * original kept in DATA. Shared preferences under CFG_SETTING hold the stored user, password and
 * catalogue fields.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** C2 online login and C3 local login against the data-server stand-in. */
@RunWith(AppTestRunner.class)
public class ClientLoginTest {
	/**
	 * The original data dir, saved before any test replaces it.
	 */
	private static final File DATA = StubServer.dataDir;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences ActivityLogin writes its stored user and catalogue fields to.
	 */
	private final SharedPreferences cfg = app.getSharedPreferences(ActivityLogin.CFG_SETTING, 0);

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@After
	public void tearDown() {
		StubServer.dataDir = DATA;
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private void login(String user, String password) {
		Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(login, R.id.login_username, user);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_button).performClick();
	}

	private void localLogin(String password) {
		Activity login = Robolectric.buildActivity(ActivityLocLogin.class).setup().get();
		type(login, R.id.loc_psd_edit, password);
		login.findViewById(R.id.loc_button).performClick();
	}

	private static String opened() throws InterruptedException {
		// Waits up to ten seconds; null when no activity opens.
		Intent next = Screens.waitFor(10000);
		return next == null ? null : next.getComponent().getClassName();
	}

	private static String toast() throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds; the reset below makes the next call
		// wait for a new toast.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++)
			Screens.settle(20);
		String text = ShadowToast.getTextOfLatestToast();
		ShadowToast.reset();
		return text;
	}

	private List<String> items() {
		DBAdapter db = new DBAdapter(app);
		db.OpenDB();
		List<String> list = new ArrayList<>();
		// One line per item: id, name, unit and inventory, e.g. "11 大米 公斤 0.0".
		for (ItemSQLItem item : db.GetALLItem())
			list.add(item.m_ItemDataID + " " + item.m_ItemName + " " + item.m_ItemUnit + " " + item.m_ItemInventory);
		db.CloseDB();
		return list;
	}

	private void offline() {
		// No active network makes the device appear offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void onlineLoginStoresCatalogueAndOpensMain() throws Exception {
		login("canteen01", "pass123");
		assertEquals(ActivityMain.class.getName(), opened());
		// Checks all stored fields at once, joined by spaces, the password included.
		assertEquals("第一食堂 3 1001 东区餐厅 2001 canteen01 pass123", cfg.getString("cfgproject", "") + " "
				+ cfg.getString("cfgversion", "") + " " + cfg.getString("cfgproid", "") + " "
				+ cfg.getString("cfgobjectname", "") + " " + cfg.getString("cfgobjectid", "") + " "
				+ cfg.getString(ActivityLogin.CFG_USERNAME, "") + " " + cfg.getString(ActivityLogin.CFG_PASSWORD, ""));
		// The catalogue's four items are stored, each with inventory 0.0.
		assertEquals(List.of("11 大米 公斤 0.0", "12 面粉 公斤 0.0", "13 鸡蛋 个 0.0", "14 食用油 升 0.0"), items());
	}

	@Test
	public void onlineLoginRefusesWrongPasswordAndNoNetwork() throws Exception {
		login("canteen01", "wrong");
		assertEquals("用户名或密码错误，请重新输入", toast());
		offline();
		// Offline, the same valid login is refused before anything is stored.
		login("canteen01", "pass123");
		assertEquals("网络状态错误。请确保您的网络通畅", toast());
		assertNull(Screens.waitFor(0));
		// Neither failed login stored items or a user name.
		assertEquals(0, items().size());
		assertEquals("", cfg.getString(ActivityLogin.CFG_USERNAME, ""));
	}

	@Test
	public void localLoginChecksStoredPasswordAndGoesOnOffline() throws Exception {
		// Stored credentials are what the local login checks against.
		cfg.edit().putString(ActivityLogin.CFG_USERNAME, "canteen01").putString(ActivityLogin.CFG_PASSWORD, "pass123")
				.commit();
		localLogin("pass12");
		assertEquals("密码错误", toast());
		assertNull(Screens.waitFor(0));
		// Offline from here: the local login below still succeeds.
		offline();
		localLogin("pass123");
		assertEquals(ActivityMain.class.getName(), opened());
	}

	/** Also: a password with the characters a form must encode (canteen03's), sent over TLS only. */
	@Test
	public void localLoginAddsOnlyNewItemsWhenVersionChanged() throws Exception {
		// A password with &, +, = and %, which must be encoded in a form.
		String password = "a&b+1=%";
		// Cleared so the last assertion sees only requests made during this test.
		StubServer.plainPaths.clear();
		login("canteen03", password);
		assertEquals(ActivityMain.class.getName(), opened());
		DBAdapter db = new DBAdapter(app);
		db.OpenDB();
		ItemSQLItem rice = new ItemSQLItem();
		rice.m_ItemDataID = "11";
		rice.m_ItemInventory = 5;
		// Item 11 gets inventory 5, so the version update below can be seen to keep existing rows.
		db.UpdateItem(rice);
		db.CloseDB();

		File data = tmp.newFolder("data");
		// Copies the served data to a temporary folder, so editing it leaves the original data dir
		// untouched.
		for (File f : DATA.listFiles())
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		File catalogue = new File(data, "catalogue-1001.xml");
		String xml = Files.readString(catalogue.toPath(), StandardCharsets.UTF_8).replace("</Resource>",
				"<Item><DataId>15</DataId><DataTitle>酱油</DataTitle><Unit>瓶</Unit></Item></Resource>");
		Files.writeString(catalogue.toPath(), xml, StandardCharsets.UTF_8);
		StubServer.dataDir = data;

		// same version: the catalogue is not fetched again
		localLogin(password);
		assertEquals(ActivityMain.class.getName(), opened());
		// Item 15 was not added.
		assertEquals(4, items().size());

		// Raising the version from 3 to 4 makes the next local login fetch the catalogue.
		Files.writeString(catalogue.toPath(), xml.replace("<Version>3<", "<Version>4<"), StandardCharsets.UTF_8);
		localLogin(password);
		assertEquals(ActivityMain.class.getName(), opened());
		// Only item 15 is new; item 11 keeps its inventory of 5.0.
		assertEquals(List.of("11 大米 公斤 5.0", "12 面粉 公斤 0.0", "13 鸡蛋 个 0.0", "14 食用油 升 0.0", "15 酱油 瓶 0.0"),
				items());
		assertEquals("4", cfg.getString("cfgversion", ""));
		// No plain-path request was made during the test, which the class comment describes as
		// sending over TLS only.
		assertEquals(List.of(), StubServer.plainPaths);
	}
}
