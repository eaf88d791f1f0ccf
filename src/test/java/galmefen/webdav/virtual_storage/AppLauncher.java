/*
 * Drives the app end to end on Robolectric. It copies system properties into the launch intent and
 * the default shared preferences, then launches the launcher from the manifest. It prints each
 * tab's label, marking the selected one, and starts the selected tab's activity. Finally it lets
 * background work deliver its results and prints the resulting view tree.
 */
package galmefen.webdav.virtual_storage;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on its Android host as a user does: the launcher from the manifest, then the
 * selected tab's activity, and prints the tabs and what that screen shows. Not a test: run it
 * with the README's start command (-Dmode=N picks the tab, -Dpref.KEY=VALUE sets an active profile key).
 */
@RunWith(AppTestRunner.class)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Intent extras = new Intent();
		if (System.getProperty("mode") != null) {
			extras.putExtra("mode", Integer.parseInt(System.getProperty("mode")));
		}
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("pref.")) {
				// Strips the prefix, so -Dpref.id=user stores "user" under the key id. Values are
				// always stored as strings.
				preferences.putString(name.substring("pref.".length()), System.getProperty(name));
			}
		}
		// Committed before launch so that the activities see the values in onCreate.
		preferences.commit();
		Tabwidget launcher = Device.launch(extras);
		System.out.println("== " + launcher.getTitle());
		int i = 0;
		for (TabHost.TabSpec spec : Device.tabs()) {
			System.out.println("tab " + i++ + ": " + Device.label(spec)
					+ (spec == Device.current() ? "  (selected)" : ""));
		}
		Activity screen = Device.startCurrentTab().get();
		// lets a listing or a connection that the screen started in the background arrive
		for (int wait = 0; wait < 20; wait++) {
			// Runs the queued main-thread tasks, then sleeps so that worker threads can post more.
			// Twenty rounds give about two seconds.
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			Thread.sleep(100);
		}
		System.out.println("== " + screen.getTitle());
		print(screen.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// Rows come from the adapter rather than from child views, so rows scrolled out of
			// view are printed too.
			System.out.println(indent + "list of " + (list.getAdapter() == null ? 0 : list.getAdapter().getCount()) + " rows");
			for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
				print(list.getAdapter().getView(row, null, list), indent + "  row " + row + ": ");
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int child = 0; child < group.getChildCount(); child++) {
				print(group.getChildAt(child), indent);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Only text views that hold text are printed. Other leaf views print nothing, except
			// progress bars.
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof android.widget.ProgressBar) {
			System.out.println(indent + "progress: " + ((android.widget.ProgressBar) view).getProgress() + "%");
		}
	}
}
