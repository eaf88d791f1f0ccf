/*
 * Tests WebdavList, the tab that browses a WebDAV folder, against a local WebdavServer that start
 * seeds with docs/readme.txt, notes.txt, a 300,001-byte song.mp3 and an empty folder. open stores
 * the server URL and account in preferences, clears the static sardine client and launches
 * Tabwidget in mode 1. Listing completes asynchronously, so every check waits on the adapter's
 * "name" values through awaitRows. In every listing here, row 0 is the current folder and a click
 * on it goes up; tap and long-press dialogs are driven by item index. Results are read from the
 * server's root, the download folder, the cache folder, toasts, and statics such as
 * Constants.ROOT, LOCALDOWNROOT and WebdavActivity.Upload_Path.
 */
package galmefen.webdav.virtual_storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.github.sardine.SardineFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

@RunWith(AppTestRunner.class)
public class WebdavListTest {
	private WebdavServer server;
	private WebdavList activity;
	private ListView list;
	private File downloads;
	private File cache;
	/**
	 * Built by the same seeded generator that RemoteActivityTest uses, so equal sizes give equal
	 * bytes.
	 */
	private final byte[] song = bytes(300001);

	/**
	 * Seeding Random with the size makes the data repeat across runs and across calls of the same
	 * size, which lets tests compare downloads byte for byte.
	 */
	static byte[] bytes(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	@Before
	public void start() throws Exception {
		server = new WebdavServer();
		server.file("docs/readme.txt", "read me".getBytes());
		server.file("notes.txt", "some notes".getBytes());
		server.file("song.mp3", song);
		// Writing a placeholder creates the folder, and deleting it leaves "empty" with no files,
		// which the listing shows as a message row.
		server.file("empty/.keep", new byte[0]).delete();
		Device.mountStorage();
		File storage = Environment.getExternalStorageDirectory();
		downloads = new File(storage, "My Downloads");
		cache = new File(storage, "cache");
		// Set before open so the activity uses the test's cache folder.
		Constants.CACHEROOT = cache.getPath() + "/";
		activity = open(server.url);
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private WebdavList open(String url) throws Exception {
		// commit writes synchronously, so the launched activity reads the new URL and credentials.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ip", url).putString("id", "user").putString("pw", "secret")
				.putString("download_path", downloads.getPath() + "/").commit();
		// Clearing the static client makes the next launch build one from the preferences just
		// written instead of reusing an older one.
		WebdavList.sardine = null;
		return launch();
	}

	private WebdavList launch() {
		// Mode 1 selects the WebdavList tab.
		Device.launch(new Intent().putExtra("mode", 1));
		WebdavList screen = (WebdavList) Device.startCurrentTab().get();
		list = (ListView) screen.findViewById(R.id.mServerList);
		return screen;
	}

	private void awaitRows(final String... names) throws Exception {
		try {
			// Compares the whole ordered list, so a missing, extra or misplaced row keeps it
			// waiting; on failure the rows last seen go into the message.
			Device.await(() -> names().equals(Arrays.asList(names)));
		} catch (AssertionError e) {
			throw new AssertionError("rows " + names(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// An adapter that is still null counts as no rows.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add((String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("name"));
		}
		return names;
	}

	private static void awaitNewToast(final int shownBefore, final String text) throws Exception {
		// The toast count must grow as well, since the latest toast may already carry the same
		// text from an earlier action.
		Device.await(() -> ShadowToast.shownToastCount() > shownBefore && text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void click(int row, int item) {
		// A folder row opens on the tap and row 0 goes up; a file row opens a dialog, and an item
		// is picked only when item is 0 or more.
		list.performItemClick(null, row, row);
		if (item >= 0) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
	}

	@Test
	public void listsTheFolderCurrentRowFirstThenFoldersThenFiles() throws Exception {
		// Row 0 at the root has an empty name; row 2 is the empty folder.
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		click(2, -1);
		awaitRows("empty", "no files in this location");
		click(0, -1);
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		Locale locale = Locale.getDefault();
		// The folder is entered under a German default locale, and the finally restores the
		// JVM-wide default for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			click(1, -1);
			awaitRows("docs", "readme.txt");
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aSecondLaunchInTheSameProcessListsTheFolder() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// A second launch in the same process, with the static client already set, must list the
		// folder again and leave no progress dialog showing.
		activity = launch();
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void aWrongUrlShowsTheErrorDialog() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// A URL for a folder that does not exist shows the error dialog and leaves no rows.
		activity = open(server.url + "missing/");
		Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertTrue(names().isEmpty());

		activity = open(server.url);
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// docs is removed on the server behind the list, so the next click reaches a missing
		// folder and must show a new error dialog.
		SardineFactory.begin().delete(server.url + "docs/");
		click(1, -1);
		Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		assertTrue(names().isEmpty());
	}

	@Test
	public void noNetworkGivesAToast() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, open toasts instead of listing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open(server.url);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No network connectivity"));
	}

	@Test
	public void entersAFolderAndGoesBackUp() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		click(1, -1);
		awaitRows("docs", "readme.txt");
		// Entering a folder moves the static Constants.ROOT to it.
		assertEquals(server.url + "docs/", Constants.ROOT);
		click(0, -1);
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		click(1, -1);
		awaitRows("docs", "readme.txt");
		// The back key is consumed and climbs one folder, as row 0 does.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
	}

	@Test
	public void refreshShowsNewFilesAndAPreferenceChangeReconnects() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		server.file("added.txt", new byte[] { 1 });
		activity.REFRESH(null);
		awaitRows("", "docs", "empty", "added.txt", "notes.txt", "song.mp3");
		// The preference change updates Constants.ROOT at once, and menu item 4 then lists from
		// the new root.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ip", server.url + "docs/").commit();
		assertEquals(server.url + "docs/", Constants.ROOT);
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		awaitRows("docs", "readme.txt");
	}

	@Test
	public void createsAFolderWithASpaceThenOpensAFile() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// Menu item 1 asks for a folder name; the space must survive into the folder created on
		// the server.
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		Device.typeAndConfirm("Old Reports");
		assertTrue(new File(server.root, "Old Reports").isDirectory());
		awaitRows("", "Old Reports", "docs", "empty", "notes.txt", "song.mp3");
		// With "Old Reports" sorted first, row 4 is notes.txt, and item 0 opens it through an
		// activity started for result.
		click(4, 0);
		Device.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
	}

	@Test
	public void deletesAFileAndAFolder() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// On a file row, long-click item 0 deletes.
		Device.longClick(list, 3, 0);
		Device.await(() -> !new File(server.root, "notes.txt").exists());
		// a touch that ended earlier has given the list its swipe background
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// On a folder row the long-press dialog puts delete at item 1, and the long press must not
		// have entered the folder.
		Device.longPress(list, 1);
		assertEquals(server.url, Constants.ROOT);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Device.await(() -> !new File(server.root, "docs").exists());
	}

	@Test
	public void renamesWithAMove() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// Long-click item 1 renames; the file moves on the server with its content intact.
		Device.longClick(list, 3, 1);
		Device.typeAndConfirm("renamed notes.txt");
		assertFalse(new File(server.root, "notes.txt").exists());
		assertEquals("some notes", new String(Files.readAllBytes(new File(server.root, "renamed notes.txt").toPath())));
	}

	@Test
	public void copiesAndMovesIntoTheFolderShown() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// Menu item 2 pastes, and with nothing copied yet it only toasts.
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(activity.getString(R.string.cannotpaste_toast), ShadowToast.getTextOfLatestToast());
		// Long-click item 2 copies notes.txt; pasting inside empty writes the copy there while the
		// original stays.
		Device.longClick(list, 3, 2);
		click(2, -1);
		awaitRows("empty", "no files in this location");
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		Device.await(new File(server.root, "empty/notes.txt"), "some notes".getBytes());
		assertTrue(new File(server.root, "notes.txt").exists());
		Device.await(() -> activity.getString(R.string.paste_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.progressDialog.isShowing());

		click(0, -1);
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// On a folder, long-click item 4 marks docs for a move, so pasting inside empty leaves no
		// docs at the root.
		Device.longClick(list, 1, 4);
		click(2, -1);
		awaitRows("empty", "notes.txt");
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		Device.await(new File(server.root, "empty/docs/readme.txt"), "read me".getBytes());
		assertFalse(new File(server.root, "docs").exists());
	}

	@Test
	public void uploadLocationIsTheFolderShown() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		click(1, -1);
		awaitRows("docs", "readme.txt");
		// Menu item 3 takes the folder being shown as the upload target.
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(server.url + "docs/", WebdavActivity.Upload_Path);
	}

	@Test
	public void opensIntoTheCacheAndUploadsTheEditBack() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// Item 0 on a file downloads it into the cache under the same name and starts a chooser
		// for result with request code 1; the wrapped view intent carries text/plain and the
		// cached path.
		click(3, 0);
		final File cached = new File(cache, "notes.txt");
		Device.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertArrayEquals("some notes".getBytes(), Files.readAllBytes(cached.toPath()));
		ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, viewer.requestCode);
		Intent view = viewer.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", view.getType());
		assertEquals(cached.getPath(), view.getData().getPath());

		// The new text has the same 10 bytes as "some notes", and after the second open the cache
		// still holds it, so the cached copy was not fetched again.
		Files.write(cached.toPath(), "CACHED ten".getBytes());
		click(3, 0);
		Device.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		viewer = shadowOf(activity).getNextStartedActivityForResult();
		assertArrayEquals("CACHED ten".getBytes(), Files.readAllBytes(cached.toPath()));

		Files.write(cached.toPath(), "edited notes".getBytes());
		// RESULT_OK from the viewer uploads the cache file back over the server copy.
		shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, null);
		Device.await(new File(server.root, "notes.txt"), "edited notes".getBytes());

		click(1, -1);
		awaitRows("docs", "readme.txt");
		click(1, 0);
		Device.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		viewer = shadowOf(activity).getNextStartedActivityForResult();
		// docs is deleted before the viewer returns, so the upload fails and toasts "Error!".
		SardineFactory.begin().delete(server.url + "docs/");
		shadowOf(activity).receiveResult(viewer.intent, Activity.RESULT_OK, null);
		Device.await(() -> "Error!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void streamsToAPlayerWhileTheFileArrives() throws Exception {
		server.file("Track 01.mp3", song);
		activity.REFRESH(null);
		awaitRows("", "docs", "empty", "Track 01.mp3", "notes.txt", "song.mp3");
		// Row 3 is "Track 01.mp3" because capitals sort before lowercase; item 1 streams it,
		// starting the player for result with request code 2.
		click(3, 1);
		ShadowActivity.IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, player.requestCode);
		Intent view = player.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The player gets a local address on port 8888 with the name unescaped, not the server
		// URL, and reading it must yield all 300,001 bytes.
		assertEquals("http://127.0.0.1:8888/Track 01.mp3", view.getData().toString());
		URLConnection connection = new URL(view.getData().toString()).openConnection();
		// The read timeout keeps the test from hanging if the local stream stalls.
		connection.setReadTimeout(10000);
		InputStream in = connection.getInputStream();
		assertArrayEquals(song, in.readAllBytes());
		in.close();
		// The player's return ends the stream and clears isRunning.
		shadowOf(activity).receiveResult(player.intent, Activity.RESULT_OK, null);
		assertFalse(WebdavList.isRunning);
	}

	@Test
	public void downloadsAFileAndAFolderWithASubFolder() throws Exception {
		server.file("My Album/disc 1/track 1.bin", song);
		server.file("My Album/disc 1/track 2.txt", "two".getBytes());
		server.file("My Album/zz cover.txt", "cover".getBytes());
		activity.REFRESH(null);
		awaitRows("", "My Album", "docs", "empty", "notes.txt", "song.mp3");
		// Row 5 is song.mp3 now that "My Album" is listed; item 2 downloads it.
		click(5, 2);
		Device.await(new File(downloads, "song.mp3"), song);
		// Long-click item 0 on a folder downloads it whole, sub-folders included, toasts its
		// destination, and leaves LOCALDOWNROOT at the download path.
		Device.longClick(list, 1, 0);
		Device.await(() -> ("Downloaded to: " + downloads.getPath() + "/My Album").equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(song, Files.readAllBytes(new File(downloads, "My Album/disc 1/track 1.bin").toPath()));
		assertArrayEquals("two".getBytes(), Files.readAllBytes(new File(downloads, "My Album/disc 1/track 2.txt").toPath()));
		assertArrayEquals("cover".getBytes(), Files.readAllBytes(new File(downloads, "My Album/zz cover.txt").toPath()));
		assertEquals(downloads.getPath() + "/", Constants.LOCALDOWNROOT);

		// a download that can't be written says so, and a folder's leaves the download folder as it was
		File blocked = new File(downloads, "blocked");
		// A plain file named blocked serves as the download folder, so nothing can be created
		// under it.
		blocked.createNewFile();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("download_path", blocked.getPath() + "/").commit();
		activity.REFRESH(null);
		awaitRows("", "My Album", "docs", "empty", "notes.txt", "song.mp3");
		// The count is taken before each action so awaitNewToast waits for that action's toast,
		// not the previous "Error!".
		int shown = ShadowToast.shownToastCount();
		click(5, 2);
		awaitNewToast(shown, "Error!");
		shown = ShadowToast.shownToastCount();
		Device.longClick(list, 1, 0);
		awaitNewToast(shown, "Error!");
		assertEquals(blocked.getPath() + "/", Constants.LOCALDOWNROOT);
	}

	@Test
	public void parallelDownloadGivesAnIdenticalFile() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// Item 3 on song.mp3 downloads it in parallel, and the result must still match the source
		// byte for byte.
		click(4, 3);
		Device.await(new File(downloads, "song.mp3"), song);
	}

	@Test
	public void downloadsAndUnzips() throws Exception {
		File folder = new File(server.root, "album");
		server.file("album/a.bin", song);
		server.file("album/sub/b.txt", "b".getBytes());
		List<String> files = new ArrayList<String>();
		files.add(folder.getPath() + "/a.bin");
		files.add(folder.getPath() + "/sub/b.txt");
		// Compress zips the two files into album.zip beside the folder, and albumzip is a byte
		// copy without the .zip extension.
		new Compress(files, folder.getPath() + ".zip").zip();
		Files.copy(new File(server.root, "album.zip").toPath(), new File(server.root, "albumzip").toPath());
		activity.REFRESH(null);
		awaitRows("", "album", "docs", "empty", "album.zip", "albumzip", "notes.txt", "song.mp3");
		// Item 4 on row 4, album.zip, downloads and unzips under downloads/album; on row 5,
		// albumzip, the entries land directly in the download folder, so sub/b.txt appears there.
		click(4, 4);
		Device.await(new File(downloads, "album/sub/b.txt"), "b".getBytes());
		Device.await(new File(downloads, "album/a.bin"), song);
		click(5, 4);
		Device.await(new File(downloads, "sub/b.txt"), "b".getBytes());
	}

	@Test
	public void swipeColoursTheList() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		// All events share one timestamp; only their positions matter.
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Dragging right from x 10 to x 100 turns the background green and pads the list left by
		// 90, the distance moved.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 10, 0));
		assertEquals(0xFF00FF00, ((ColorDrawable) list.getBackground()).getColor());
		assertEquals(90, list.getPaddingLeft());
		// Dragging back past the start, to x -80, turns it red.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -80, 10, 0));
		assertEquals(0xFFFF0000, ((ColorDrawable) list.getBackground()).getColor());
		// Lifting the finger resets the background to black and the padding to 0.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -80, 10, 0));
		assertEquals(0xFF000000, ((ColorDrawable) list.getBackground()).getColor());
		assertEquals(0, list.getPaddingLeft());
	}

	private static HashMap<String, Object> row(String type, String name) {
		HashMap<String, Object> row = new HashMap<String, Object>();
		row.put("type", type);
		row.put("name", name);
		return row;
	}

	@Test
	public void rowsSortCurrentFolderThenFoldersThenFilesByCaseSensitiveName() {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(Arrays.asList(
				row("file", "z.txt"), row("httpd/unix-directory", "b"), row("file", "Y.txt"),
				row("currdirectory", "here"), row("httpd/unix-directory", "A")));
		// ComparatorValues puts "currdirectory" first, then "httpd/unix-directory" rows, then
		// files, each group by case-sensitive name: "A" precedes "b" and "Y.txt" precedes "z.txt"
		// because capitals sort before lowercase letters.
		Collections.sort(rows, new WebdavList.ComparatorValues());
		List<Object> names = new ArrayList<Object>();
		for (HashMap<String, Object> row : rows) {
			names.add(row.get("name"));
		}
		assertEquals(Arrays.asList("here", "A", "b", "Y.txt", "z.txt"), names);
	}

	@Test
	public void aNameThatLeavesItsFolderIsNotFetched() throws Exception {
		awaitRows("", "docs", "empty", "notes.txt", "song.mp3");
		server.file("escape.bin", song);
		// escape.bin exists on the server and REMOTEDOWNROOT is the root, so only the ".." in the
		// name can stop the fetch; download and open must both return false.
		Constants.REMOTEDOWNROOT = server.url;
		assertFalse(activity.download("../escape.bin", "file", song.length));
		assertFalse(activity.open("../escape.bin", "file", "" + song.length, "0"));
		// Neither the download folder's parent nor the cache's parent may gain the file.
		assertFalse(new File(downloads.getParentFile(), "escape.bin").exists());
		assertFalse(new File(cache.getParentFile(), "escape.bin").exists());
	}
}
