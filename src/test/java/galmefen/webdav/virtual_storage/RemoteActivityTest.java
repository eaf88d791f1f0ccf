/*
 * Drives RemoteActivity under Robolectric against two local servers: a WebdavServer holding a
 * 2,000,000-byte file.bin, and a child Java process running stubs/RemoteDownloader.java whose
 * printed lines the test watches. Each test sets the "rip" and "r_download_path" preferences in
 * start and opens the activity as tab 3 of Tabwidget. It then proves each button or menu action by
 * waiting for the matching stub log line, status text, list row or file on disk. The stub must
 * print its listening line before any connect, and stop must end both servers so the next test
 * starts from nothing.
 */
package galmefen.webdav.virtual_storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class RemoteActivityTest {
	/**
	 * Child process of the current test; it stays null in tests that never call startStub, and
	 * stop only destroys it when set.
	 */
	private Process stub;
	/**
	 * Synchronized because the reader thread started in startStub appends lines while Device.await
	 * polls contains from the test thread.
	 */
	private final List<String> stubOutput = Collections.synchronizedList(new ArrayList<String>());
	private WebdavServer files;
	private File downloads;
	/**
	 * Random bytes seeded by their size, so every run sends the same 2,000,000 bytes and
	 * Device.await(file, content) can compare them byte for byte.
	 */
	private final byte[] content = WebdavListTest.bytes(2000000);

	@Before
	public void start() throws Exception {
		// Storage is mounted first because the download folder on the next line is resolved under
		// the external storage directory.
		Device.mountStorage();
		downloads = new File(Environment.getExternalStorageDirectory(), "remote");
		files = new WebdavServer();
		files.file("file.bin", content);
		// The download path keeps its trailing slash, and commit writes synchronously, so the
		// values are stored before open builds the activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("rip", "127.0.0.1").putString("r_download_path", downloads.getPath() + "/").commit();
	}

	@After
	public void stop() throws Exception {
		// destroy is followed by waitFor so the stub has exited before the next test starts
		// another one that prints the same listening address.
		if (stub != null) {
			stub.destroy();
			stub.waitFor();
		}
		files.stop();
	}

	/** Starts the stand-in server as the README does. */
	private void startStub(String password) throws Exception {
		// The test's own Java runtime launches the stub straight from its source file, with the
		// password as its only argument; merging stderr into stdout lets error output reach
		// stubOutput too.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RemoteDownloader.java", password)
				.redirectErrorStream(true).start();
		final BufferedReader lines = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		// The reader thread ends when the stream closes or throws after destroy, so nothing has to
		// join it.
		new Thread(() -> {
			try {
				for (String line; (line = lines.readLine()) != null;) {
					stubOutput.add(line);
				}
			} catch (Exception ended) {
			}
		}).start();
		// Blocks until the stub accepts connections; without it a connect could race the stub's
		// start.
		awaitStub("listening on /127.0.0.1:8221");
	}

	private void awaitStub(final String line) throws Exception {
		// Matches whole lines only, so callers pass the stub's output exactly, double spaces
		// included.
		Device.await(() -> stubOutput.contains(line));
	}

	private ActivityController<RemoteActivity> open(Intent intent) throws Exception {
		// The tab host is launched and switched to index 3, the RemoteActivity tab in
		// TabwidgetTest's order, before the activity is built from the given intent and taken
		// through setup.
		Device.launch(new Intent());
		Tabwidget.tabHost.setCurrentTab(3);
		intent.setClass(RuntimeEnvironment.getApplication(), RemoteActivity.class);
		return Robolectric.buildActivity(RemoteActivity.class, intent).setup();
	}

	private RemoteActivity connect() throws Exception {
		final RemoteActivity activity = open(new Intent()).get();
		// Waits for both sides of the login: the status text the activity shows and the stub's
		// acceptance line.
		Device.await(() -> "Status: Connected".equals(text(activity, R.id.textstatus)));
		awaitStub("login accepted");
		return activity;
	}

	private static String text(RemoteActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(RemoteActivity activity, int row) {
		// Rows are the adapter's maps; the tests read their "url", "progress" and "path" keys.
		return (Map<String, Object>) ((ListView) activity.findViewById(R.id.id_list_view)).getAdapter().getItem(row);
	}

	private File sendTask(RemoteActivity activity, String name) {
		((EditText) activity.findViewById(R.id.texturl)).setText(files.url + "file.bin");
		((EditText) activity.findViewById(R.id.textfilename)).setText(name);
		// Sends the task; the returned file is only where the download should land and does not
		// exist yet.
		activity.btnSend_onClick(null);
		return new File(downloads, name);
	}

	@Test
	public void connectsOnResumeOrFromTheMenu() throws Exception {
		final RemoteActivity activity = open(new Intent()).get();
		// With no stub running, the first connect attempt fails and shows this status.
		Device.await(() -> "Status: Not Connected 2".equals(text(activity, R.id.textstatus)));
		assertEquals("Remote Server: 127.0.0.1", text(activity, R.id.textView1));
		startStub("1234567890");
		// Menu item 1 retries the connection once the stub is up.
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		Device.await(() -> "Status: Connected".equals(text(activity, R.id.textstatus)));
		awaitStub("login accepted");
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheSetPasswordLogsIn() throws Exception {
		// No "rpw" preference is set yet, and with the stub started on a different password the
		// first login must be refused.
		startStub("another password");
		RemoteActivity activity = open(new Intent()).get();
		awaitStub("login refused");
		assertFalse(stubOutput.contains("login accepted"));
		// Storing the stub's password under "rpw" and reconnecting through menu item 1 makes the
		// next login succeed.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("rpw", "another password").commit();
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		awaitStub("login accepted");
	}

	@Test
	public void sendsAndStartsATaskThenStopDeletesTheFile() throws Exception {
		startStub("1234567890");
		final RemoteActivity activity = connect();
		final File file = sendTask(activity, "got.bin");
		assertEquals(files.url + "file.bin", row(activity, 0).get("url"));
		// The task is started only after the stub has logged its path packet, so btnStart acts on
		// a task the stub already holds.
		awaitStub("packet 6  path  " + file.getPath());
		activity.btnStart_onClick(null);
		Device.await(file, content);
		// The progress value is compared as a boxed Integer because the row map holds objects.
		Device.await(() -> Integer.valueOf(100).equals(row(activity, 0).get("progress")));
		// Stopping the finished task removes its downloaded file.
		activity.btnStop_onClick(null);
		Device.await(() -> !file.exists());
	}

	@Test
	public void pausesAndResumesOneTask() throws Exception {
		startStub("1234567890");
		RemoteActivity activity = connect();
		ListView list = (ListView) activity.findViewById(R.id.id_list_view);
		File file = sendTask(activity, "paused.bin");
		// Long-click item 2 on row 0 and then item 0 send the two packets awaited below.
		Device.longClick(list, 0, 2);
		awaitStub("packet 4  0  pause for certain seconds?");
		Device.longClick(list, 0, 0);
		awaitStub("packet 2  0  scheduled start?");
		// After half a second the file is still empty, so nothing was fetched before btnPause.
		Thread.sleep(500);
		assertEquals(0, file.length());
		activity.btnPause_onClick(null);
		Device.await(file, content);
		// Long-click item 1 on the row removes the file that arrived in full after btnPause.
		Device.longClick(list, 0, 1);
		Device.await(() -> !file.exists());
	}

	@Test
	public void refreshFillsTheRowsFromTheServerAndAClickShowsTheUrl() throws Exception {
		startStub("1234567890");
		// The first activity only sends two tasks and is then paused and stopped, so rows seen
		// later can come only from menu item 4 asking the stub for its list.
		ActivityController<RemoteActivity> first = open(new Intent());
		Device.await(() -> "Status: Connected".equals(text(first.get(), R.id.textstatus)));
		sendTask(first.get(), "listed.bin");
		sendTask(first.get(), "listed2.bin");
		// Waiting for the second path packet makes sure the stub holds both tasks before the first
		// activity goes away.
		awaitStub("packet 6  path  " + new File(downloads, "listed2.bin").getPath());
		first.pause().stop();

		final RemoteActivity activity = connect();
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		Device.await(() -> ((ListView) activity.findViewById(R.id.id_list_view)).getAdapter() != null);
		assertEquals(new File(downloads, "listed.bin").getPath(), row(activity, 0).get("path"));
		assertEquals(new File(downloads, "listed2.bin").getPath(), row(activity, 1).get("path"));
		ListView list = (ListView) activity.findViewById(R.id.id_list_view);
		// A click on row 0 toasts that task's URL.
		list.performItemClick(null, 0, 0);
		assertEquals(files.url + "file.bin", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSharedUrlFillsTheUrlField() throws Exception {
		// Both share routes fill the URL field: the EXTRA_TEXT of ACTION_SEND, and the data URI of
		// ACTION_VIEW with port, path and query kept as given.
		RemoteActivity shared = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://example.org/a.iso")).get();
		assertEquals("http://example.org/a.iso", text(shared, R.id.texturl));
		RemoteActivity viewed = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org:8080/b/c.zip?v=2"))).get();
		assertEquals("http://example.org:8080/b/c.zip?v=2", text(viewed, R.id.texturl));
	}

	@Test
	public void menuOpensPreferencesHelpAndExits() throws Exception {
		RemoteActivity activity = open(new Intent()).get();
		// Menu items 2, 3 and 5 open preferences, open help and finish the activity.
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(PrefActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The path label shows the new value without reopening the activity, backslashes and all,
		// exactly as stored.
		preferences.edit().putString("r_download_path", "D:\\Elsewhere\\").commit();
		assertEquals("D:\\Elsewhere\\", text(activity, R.id.textpath));
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(5));
		assertTrue(activity.isFinishing());
	}
}
