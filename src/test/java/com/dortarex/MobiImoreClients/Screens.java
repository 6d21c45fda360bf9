package com.dortarex.MobiImoreClients;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: runs the app's screens the way Android hands them on, and reads what a screen shows. */
public class Screens {
	/** Lets the main looper and the app's worker threads run until the next activity is started, then starts it. */
	public static Activity next(long timeoutMs) throws InterruptedException {
		Intent intent = waitFor(timeoutMs);
		return intent == null ? null : launch(intent);
	}

	public static Intent waitFor(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null || System.currentTimeMillis() > end)
				return intent;
			Thread.sleep(20);
		}
	}

	public static Activity launch(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
					intent.getComponent().getClassName(), true, Screens.class.getClassLoader());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Idles the main looper while worker threads finish (up to timeoutMs). */
	public static void settle(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts of a screen, title bar included, one a line. */
	public static String text(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
