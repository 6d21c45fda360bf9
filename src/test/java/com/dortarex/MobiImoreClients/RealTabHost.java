/*
 * Lets TabActivity and TabHost run their real framework code under Robolectric and gives each tab
 * a Robolectric-built activity. The LocalActivityManager shadow keeps one controller per tab id.
 * It reuses that controller when the tab is shown again, remembers the current activity, and tears
 * all of them down in start order on dispatchDestroy.
 */
package com.dortarex.MobiImoreClients;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity/TabHost shadows only record the tab Intents; these empty ones let the real framework
 * run, and the LocalActivityManager shadow starts each tab's activity with Robolectric (the real one needs a
 * running ActivityThread).
 */
public class RealTabHost {
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		/**
		 * Tab id to controller. Insertion order fixes the order in which dispatchDestroy tears the
		 * activities down.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		/**
		 * The activity of the tab last passed to startActivity; null before any tab and after
		 * dispatchDestroy.
		 */
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// A tab already started is reused, so switching back keeps that activity's state.
			ActivityController<? extends Activity> c = started.get(id);
			if (c == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
						intent.getComponent().getClassName(), true, getClass().getClassLoader());
				// Runs create, start, postCreate and resume, then returns only the window, whose
				// decor view the TabHost shows.
				c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
				started.put(id, c);
			}
			current = c.get();
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = started.get(id);
			// An id never started gives null.
			return c == null ? null : c.get();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Each activity is paused, stopped and destroyed in the order its tab was first
			// started.
			for (ActivityController<? extends Activity> c : started.values())
				c.pause().stop().destroy();
			// Clearing the map means a later startActivity builds new activities instead of
			// reusing destroyed ones.
			started.clear();
			current = null;
		}
	}
}
