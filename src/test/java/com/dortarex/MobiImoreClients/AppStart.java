package com.dortarex.MobiImoreClients;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The start command (see README): starts the app as Android does, under Robolectric, with the stand-in servers
 * up: resolves the manifest's launcher activity, follows the screens it opens and prints each one. With
 * -Dstart.user and -Dstart.password it then logs in on the login screen as a user would and, once ActivityMain
 * opens, prints its home tab's screen.
 */
@RunWith(AppTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity", launch);
		Activity screen = show(Screens.launch(launch));
		screen = show(Screens.next(5000));
		String user = System.getProperty("start.user");
		if (user != null && screen instanceof ActivityLogin) {
			((EditText) screen.findViewById(R.id.login_username)).setText(user);
			((EditText) screen.findViewById(R.id.login_password)).setText(System.getProperty("start.password", ""));
			screen.findViewById(R.id.login_button).performClick();
			Activity reached = Screens.next(10000);
			show(reached == null ? screen : reached);
			if (reached == null)
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			else if (reached instanceof ActivityMain)
				show(((ActivityMain) reached).getLocalActivityManager().getCurrentActivity());
		}
	}

	private static Activity show(Activity screen) {
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		System.out.print(Screens.text(screen));
		return screen;
	}
}
