/*
 * Starts the app from its launcher intent and checks which login screen opens next: the online one
 * on a fresh install, the local one once a user name and the catalogue file are stored. start
 * launches through Screens and reads the next started activity's class name.
 */
package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** C1: the launcher activity opens the online login first, the local login once a user and the catalogue are stored. */
@RunWith(AppTestRunner.class)
public class ClientStartTest {
	private static String start() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Waits up to five seconds; if nothing opens, reading the component fails and the test
		// errors.
		Intent next = Screens.waitFor(5000);
		return next.getComponent().getClassName();
	}

	@Test
	public void freshInstallOpensLogin() throws Exception {
		assertEquals(ActivityLogin.class.getName(), start());
	}

	@Test
	public void storedUserAndCatalogueOpenLocalLogin() throws Exception {
		// A stored user name alone is not enough; the catalogue file must exist too.
		RuntimeEnvironment.getApplication().getSharedPreferences(ActivityLogin.CFG_SETTING, 0).edit()
				.putString(ActivityLogin.CFG_USERNAME, "canteen01").commit();
		File xml = new File(Environment.getExternalStorageDirectory(), "mobiimoreclients/download/iMoretest.xml");
		xml.getParentFile().mkdirs();
		// The file is empty: only its existence is needed.
		xml.createNewFile();
		assertEquals(ActivityLocLogin.class.getName(), start());
	}
}
