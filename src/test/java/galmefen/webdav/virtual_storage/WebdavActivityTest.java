/*
 * Tests WebdavActivity, the first tab, which keeps WebDAV server profiles in numbered preference
 * files "profile1", "profile2" and so on, counted in "profile_count". Adding or editing goes
 * through PrefActivity2, with keys suffixed 2 in the default preferences serving as a buffer: the
 * activity fills them, the form changes them, and a RESULT_OK copies them into a slot file.
 * Selecting a profile copies its slot into the unsuffixed default keys. Other tests cover the
 * storage bar, the cache and Wi-Fi buttons, the download-folder button that switches to the
 * LocalList tab, and the menu.
 */
package galmefen.webdav.virtual_storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(AppTestRunner.class)
public class WebdavActivityTest {
	private WebdavActivity activity;
	private SharedPreferences preferences;
	private ListView list;

	@Before
	public void start() {
		// A launch without a "mode" extra leaves tab 0 current, which is this activity.
		Device.launch(new Intent());
		activity = (WebdavActivity) Device.startCurrentTab().get();
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		list = (ListView) activity.findViewById(R.id.listview);
	}

	/** Adds a profile as a user does: the + button, the form's keys, the form's return. */
	private void addProfile(String name, String url) {
		activity.addacc_btn_onClick(null);
		// getNextStartedActivityForResult consumes the recorded start, so later checks see only
		// newer ones.
		ShadowActivity.IntentForResult form = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PrefActivity2.class.getName(), form.intent.getComponent().getClassName());
		// A new profile begins with "ip2" set to this template URL.
		assertEquals("http://xxx.xxx.xxx.xxx/webdav/", preferences.getString("ip2", null));
		preferences.edit().putString("profile2", name).putString("ip2", url).putString("id2", name + "-user")
				.putString("pw2", name + "-pw").putString("rip2", "127.0.0.1").commit();
		// Returning RESULT_OK on the form's intent saves the suffixed keys into the next free slot
		// and raises the count.
		shadowOf(activity).receiveResult(form.intent, Activity.RESULT_OK, null);
	}

	private String profile(int slot, String key) {
		// Slot numbers start at 1, so list position 0 is the file "profile1".
		return activity.getSharedPreferences("profile" + slot, 0).getString(key, null);
	}

	@Test
	public void storageUsageShowsTheUsedShare() {
		// 16384MB total with 4096MB available leaves 12288MB used, and 12288 / 16384 is 75
		// percent.
		assertEquals(75, ((ProgressBar) activity.findViewById(R.id.myProgressBar1)).getProgress());
		assertEquals("Total Space16384MB\nAvailable Space:4096MB",
				((TextView) activity.findViewById(R.id.myTextView1)).getText().toString());
	}

	@Test
	public void addingProfilesListsThemInNewSlots() {
		addProfile("home", "http://127.0.0.1/a/");
		addProfile("work", "http://127.0.0.1/b/");
		assertEquals(2, activity.getSharedPreferences("profile_count", 0).getInt("count", 0));
		assertEquals("work", profile(2, "profile"));
		assertEquals("http://127.0.0.1/b/", profile(2, "ip"));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1 home", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void theHundredthProfileIsTheLast() {
		// With the count already at 100, neither the add button nor menu item 1 may open the form;
		// both leave no started activity.
		activity.getSharedPreferences("profile_count", 0).edit().putInt("count", 100).commit();
		activity.addacc_btn_onClick(null);
		assertEquals("Maximum 100 profiles", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void selectingAProfileMakesItActive() {
		addProfile("home", "http://127.0.0.1/a/");
		addProfile("work", "http://127.0.0.1/b/");
		// Position 1 is slot 2: its keys are copied into "profile", "ip", "id" and "pw", the
		// position is saved, the toast numbers it from 1, and the row becomes checked.
		list.performItemClick(null, 1, 1);
		assertEquals("work", preferences.getString("profile", null));
		assertEquals("http://127.0.0.1/b/", preferences.getString("ip", null));
		assertEquals("work-user", preferences.getString("id", null));
		assertEquals("work-pw", preferences.getString("pw", null));
		assertEquals(1, preferences.getInt("position", 0));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 Profile: work"));
		assertEquals(1, list.getCheckedItemPosition());
	}

	@Test
	public void editingAProfileRewritesItsSlot() {
		addProfile("home", "http://127.0.0.1/a/");
		addProfile("work", "http://127.0.0.1/b/");
		// Long-click item 0 edits; it loads slot 2 into the suffixed keys, so "profile2" reads
		// "work" before the change.
		Device.longClick(list, 1, 0);
		ShadowActivity.IntentForResult form = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PrefActivity2.class.getName(), form.intent.getComponent().getClassName());
		assertEquals("work", preferences.getString("profile2", null));
		preferences.edit().putString("profile2", "office").commit();
		shadowOf(activity).receiveResult(form.intent, Activity.RESULT_OK, null);
		// Only the changed key differs; the rest of slot 2, and all of slot 1, keep their values.
		assertEquals("office", profile(2, "profile"));
		assertEquals("http://127.0.0.1/b/", profile(2, "ip"));
		assertEquals("home", profile(1, "profile"));
	}

	@Test
	public void deletingAProfileShiftsTheLaterOnesDown() {
		addProfile("home", "http://127.0.0.1/a/");
		addProfile("work", "http://127.0.0.1/b/");
		// Long-click item 1 asks for confirmation; the positive button's work is posted, so the
		// main looper is idled before the slots are read.
		Device.longClick(list, 0, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getSharedPreferences("profile_count", 0).getInt("count", 0));
		// Slot 2's keys, password included, now sit in slot 1, so later slots move down by one
		// instead of leaving a gap.
		assertEquals("work", profile(1, "profile"));
		assertEquals("work-pw", profile(1, "pw"));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void clearingProfilesEmptiesEveryProfileFile() {
		addProfile("home", "http://127.0.0.1/a/");
		addProfile("work", "http://127.0.0.1/b/");
		activity.clearPref_btn_onClick(null);
		// Clearing empties every slot file, not just the count, and resets the count to 0.
		assertTrue(activity.getSharedPreferences("profile1", 0).getAll().isEmpty());
		assertTrue(activity.getSharedPreferences("profile2", 0).getAll().isEmpty());
		assertEquals(0, activity.getSharedPreferences("profile_count", 0).getInt("count", 0));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void clearCacheEmptiesTheCacheFolder() throws Exception {
		File cache = new File(Environment.getExternalStorageDirectory(), "cache");
		cache.mkdirs();
		// CACHEROOT is static and is set before the click, with a trailing slash; files of any
		// extension must be removed.
		Constants.CACHEROOT = cache.getPath() + "/";
		assertTrue(new File(cache, "a.txt").createNewFile());
		assertTrue(new File(cache, "b.mp3").createNewFile());
		activity.clearcache_btn_onClick(null);
		assertEquals(0, cache.list().length);
	}

	@Test
	public void wifiButtonOpensWifiSettings() {
		activity.wifi_btn_onClick(null);
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void downloadFolderButtonOpensTheLocalTabThere() {
		// The button hands the saved download path to LocalList as its current folder and switches
		// to tab 2.
		preferences.edit().putString("download_path", "/tmp/downloads").commit();
		activity.gotoDledPath_btn_onClick(null);
		assertEquals(new File("/tmp/downloads"), LocalList.mPresentFile);
		assertEquals(2, Tabwidget.tabHost.getCurrentTab());
	}

	@Test
	public void menuOpensHelpExitsAndStopsTasks() {
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Menu item 5 stops transfers by clearing the static WebdavList.isRunning flag; it is set
		// first so the change can be seen.
		WebdavList.isRunning = true;
		activity.onOptionsItemSelected(new RoboMenuItem(5));
		assertFalse(WebdavList.isRunning);

		// Menu item 4 finishes the activity only after the confirm dialog's positive button and an
		// idle main looper.
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShowsTheAppAndWhatItDoes() {
		// Builds AboutActivity on its own and reads the first child of its content view as a
		// TextView holding the app name and a description.
		ViewGroup content = (ViewGroup) Robolectric.buildActivity(AboutActivity.class).setup().get()
				.findViewById(android.R.id.content);
		String text = ((TextView) content.getChildAt(0)).getText().toString();
		assertTrue(text.startsWith("WebDAV Virtual Storage\n\nManages WebDAV profiles"));
	}
}
