/*
 * Gives tests and the launcher one set of helpers over Robolectric. Storage is mounted before
 * anything launches, and the launcher's static tabHost is the shared state that every tab lookup
 * reads. Tab activities are built from the content intents of the tab specs, not started by the
 * host. The input helpers imitate a user, and the await helpers poll while running the main
 * looper.
 */
package galmefen.webdav.virtual_storage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Android host as a device gives it: mounted external storage of some size, the launcher
 * started from the manifest, and a tab's activity started as the TabHost would start it.
 */
public class Device {
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = Environment.getExternalStorageDirectory().getPath();
		// Registers 4M total blocks, 1M free and 1M available for the storage path, so free-space
		// checks on it find room.
		ShadowStatFs.registerStats(path, 4 * 1024 * 1024, 1024 * 1024, 1024 * 1024);
	}

	/** Starts the launcher activity that the manifest names, with the given extras. */
	public static Tabwidget launch(Intent extras) {
		mountStorage();
		// Asks the package manager for the launch intent, so the activity started is the one the
		// manifest marks as launcher.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		intent.putExtras(extras);
		// setup runs the activity through create, start and resume, so onCreate has set tabHost
		// before this returns.
		return (Tabwidget) Robolectric.buildActivity(activityClass(intent), intent).setup().get();
	}

	/** The content intents of the launcher's tabs, in order; the current tab stays selected. */
	public static List<TabHost.TabSpec> tabs() {
		TabHost host = Tabwidget.tabHost;
		int current = host.getCurrentTab();
		List<TabHost.TabSpec> specs = new ArrayList<TabHost.TabSpec>();
		try {
			// The tab count is never read. The loop selects tabs until selecting or reading one
			// past the last throws IndexOutOfBoundsException.
			for (int i = 0;; i++) {
				host.setCurrentTab(i);
				specs.add(current());
			}
		} catch (IndexOutOfBoundsException end) {
			// Restores the tab that was selected before the scan.
			host.setCurrentTab(current);
		}
		return specs;
	}

	public static TabHost.TabSpec current() {
		return shadowOf(Tabwidget.tabHost).getCurrentTabSpec();
	}

	public static Intent content(TabHost.TabSpec spec) {
		return ((ShadowTabHost.ShadowTabSpec) shadowOf(spec)).getContentAsIntent();
	}

	public static String label(TabHost.TabSpec spec) {
		return ((ShadowTabHost.ShadowTabSpec) shadowOf(spec)).getIndicatorLabel();
	}

	/** Starts the activity of the launcher's current tab, as the TabHost would. */
	public static ActivityController<? extends Activity> startCurrentTab() {
		Intent intent = content(current());
		// Builds a new activity from the tab's intent and runs it through setup. Calling this
		// twice gives two separate instances.
		return Robolectric.buildActivity(activityClass(intent), intent).setup();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The class is looked up from the component name in the intent. The cast holds only
			// when that component is an activity.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each pass, so one that is already true returns at once
		// without running the looper.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			Thread.sleep(20);
		}
	}

	/** Waits until the file holds exactly these bytes. */
	public static void await(final File file, final byte[] content) throws Exception {
		// Reads the file on every pass, so a file still being written keeps the wait going until
		// its bytes match.
		await(() -> file.isFile() && Arrays.equals(content, Files.readAllBytes(file.toPath())));
	}

	/** Long-clicks a row, then picks an item of the dialog that opens. */
	public static void longClick(ListView list, int row, int item) {
		// Calls the listener directly with a null view and the row as both position and id, so the
		// row need not be laid out or visible.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		// Needs the listener to have shown an alert dialog; otherwise the latest dialog is null
		// and this fails.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Holds a finger on a shown row for a long press, then lifts it, as a user does. */
	public static void longPress(ListView list, int row) {
		// lets a frame lay out the rows first
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child indexes count from the first visible row, so a row scrolled off the screen has no
		// child here.
		View child = list.getChildAt(row - list.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the clock past twice the long-press timeout, so the pending long-press check
		// fires while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// runs a click that the lifted finger may post
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Types into the name field of the dialog shown last, then presses OK. */
	public static void typeAndConfirm(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.folder_name)).setText(text);
		// Clicking OK runs the dialog's own listener, and idle then runs whatever that listener
		// posted to the main thread.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
