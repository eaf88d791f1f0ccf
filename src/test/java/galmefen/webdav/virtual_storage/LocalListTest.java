/*
 * Tests the local file browser tab against the fake external storage and a WebDAV server that each
 * test starts. start writes a fixed tree and points the profile's upload URL at the server's "up"
 * folder. It then resets LocalList's static folder and starts the local tab's activity. Row 0 of
 * every listing is the parent path, so folder and file rows start at 1.
 */
package galmefen.webdav.virtual_storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class LocalListTest {
	private LocalList activity;
	private ListView list;
	private File storage;
	private WebdavServer server;
	/**
	 * 70000 bytes, which the listing shows as 0.07 MB.
	 */
	private final byte[] song = WebdavListTest.bytes(70000);

	@Before
	public void start() throws Exception {
		Device.mountStorage();
		storage = Environment.getExternalStorageDirectory();
		write("Music/song.mp3", song);
		write("Photos/a.jpg", "jpeg".getBytes());
		write("Photos/sub/b.png", "png".getBytes());
		write("Zoo.txt", "zoo".getBytes());
		write("apple.pdf", "pdf".getBytes());
		write("data.xyz", "xyz".getBytes());
		server = new WebdavServer();
		new File(server.root, "up").mkdirs();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("ip", server.url + "up/").putString("id", "user").putString("pw", "secret").commit();
		// LocalList keeps its folder in a static field that outlives an activity. Clearing it
		// keeps one test's folder from carrying into the next, so the screen opens at storage.
		LocalList.mPresentFile = null;
		Device.launch(new Intent());
		// Runs the first tab's activity once, as on launch, before switching to tab 2.
		Device.startCurrentTab();
		Tabwidget.tabHost.setCurrentTab(2);
		activity = (LocalList) Device.startCurrentTab().get();
		list = (ListView) activity.findViewById(R.id.mServerList);
	}

	@After
	public void stop() throws Exception {
		// Stops the server so that the next test can start its own.
		server.stop();
	}

	private File write(String path, byte[] content) throws Exception {
		File file = new File(storage, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	@SuppressWarnings("unchecked")
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter row is a map whose "name" holds the text the row shows; for row 0 that
			// text is a path.
			names.add((String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("name"));
		}
		return names;
	}

	@Test
	public void firstStartListsExternalStorageFoldersFirst() {
		assertEquals(storage, LocalList.mPresentFile);
		// Folders come before files, and uppercase sorts before lowercase, so Zoo.txt comes before
		// apple.pdf.
		assertEquals(Arrays.asList(storage.getParent(), "Music", "Photos", "Zoo.txt", "apple.pdf", "data.xyz"), names());
		assertEquals(storage.getAbsolutePath(), activity.getTitle().toString());

		Locale locale = Locale.getDefault();
		// A German default locale checks that the size text keeps a dot as its decimal mark, where
		// German formatting would use a comma.
		Locale.setDefault(Locale.GERMANY);
		try {
			// Clicking row 1 enters Music, whose row 1 is then song.mp3.
			list.performItemClick(null, 1, 1);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("0.07 MB", ((Map<?, ?>) list.getAdapter().getItem(1)).get("size"));
	}

	@Test
	public void aLongPressOpensTheDialogOfAFileRowOnly() {
		// Row 0, the parent path, opens no dialog. Row 2, the Photos folder, does, and the long
		// press leaves the current folder unchanged.
		Device.longPress(list, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Device.longPress(list, 2);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(storage, LocalList.mPresentFile);
	}

	@Test
	public void entersAFolderAndGoesBackUp() throws Exception {
		// Inside Photos, row 0 is the storage path it was entered from, and the sub folder is
		// listed before a.jpg.
		list.performItemClick(null, 2, 2);
		assertEquals(Arrays.asList(storage.getPath(), "sub", "a.jpg"), names());
		list.performItemClick(null, 1, 1);
		assertEquals(Arrays.asList(storage.getPath() + "/Photos", "b.png"), names());
		// Back returns true, because the key is handled as going up one folder instead of closing
		// the screen.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList(storage.getPath(), "sub", "a.jpg"), names());
		list.performItemClick(null, 0, 0);
		assertEquals(Arrays.asList(storage.getParent(), "Music", "Photos", "Zoo.txt", "apple.pdf", "data.xyz"), names());
		// Clicking the parent row at the storage root leaves the current folder unchanged.
		list.performItemClick(null, 0, 0);
		assertEquals(storage, LocalList.mPresentFile);

		write("new.txt", new byte[1]);
		// A new file appears only after REFRESH reads the folder again.
		activity.REFRESH(null);
		assertTrue(names().contains("new.txt"));
		new File(storage, "Music/song.mp3").delete();
		list.performItemClick(null, 1, 1);
		// An empty folder still has the parent row, followed by a placeholder row.
		assertEquals(Arrays.asList(storage.getPath(), "no file in this location"), names());
	}

	@Test
	public void opensFilesWithAViewerByType() {
		list.performItemClick(null, 4, 4);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(new File(storage, "apple.pdf").getPath(), view.getData().getPath());

		// Makes startActivity fail when no activity resolves the intent, so that the app's
		// not-found toasts are reached.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		list.performItemClick(null, 4, 4);
		assertEquals("Sorry, couldn't find a pdf viewer", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 5, 5);
		// An extension with no known type gives the generic message, with the file name in it.
		assertEquals("Sorry, couldn't find default application to open data.xyz", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void createsFolders() {
		// Menu item 1 creates a folder.
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		Device.typeAndConfirm("Docs");
		assertTrue(new File(storage, "Docs").isDirectory());
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		// A blank name falls back to the create_folder string as the folder name.
		Device.typeAndConfirm("  ");
		assertTrue(new File(storage, activity.getString(R.string.create_folder)).isDirectory());
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		Device.typeAndConfirm("Docs");
		assertEquals("Folder already existed", ShadowToast.getTextOfLatestToast());
		assertTrue(names().contains("Docs"));
	}

	@Test
	public void uploadsAFileToTheUploadLocation() throws Exception {
		list.performItemClick(null, 1, 1);
		// Row 1 of Music is song.mp3; dialog item 0 uploads it to the profile's ip URL.
		Device.longClick(list, 1, 0);
		Device.await(new File(server.root, "up/song.mp3"), song);
		Device.await(() -> activity.getString(R.string.upload_toast).equals(ShadowToast.getTextOfLatestToast()));
		list.performItemClick(null, 0, 0);
		// Row 2 of storage is the Photos folder, and uploading it this way fails with a toast.
		Device.longClick(list, 2, 0);
		Device.await(() -> "Upload failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void deletesAFolderWithItsContents() {
		// Dialog item 1 deletes; a folder goes together with its nested files.
		Device.longClick(list, 2, 1);
		assertFalse(new File(storage, "Photos").exists());
		assertFalse(names().contains("Photos"));
	}

	@Test
	public void renames() {
		// Row 3 is Zoo.txt, and dialog item 2 renames it.
		Device.longClick(list, 3, 2);
		Device.typeAndConfirm("Zebra.txt");
		assertFalse(new File(storage, "Zoo.txt").exists());
		assertTrue(new File(storage, "Zebra.txt").isFile());
		assertTrue(names().contains("Zebra.txt"));
	}

	@Test
	public void copiesAndMovesThenPastes() throws Exception {
		// Pasting before anything has been copied only shows a toast.
		activity.pasteFile();
		assertEquals(activity.getString(R.string.cannotpaste_toast), ShadowToast.getTextOfLatestToast());
		// Item 3 copies Zoo.txt. Item 5, chosen from a row inside Music, pastes it into Music and
		// leaves the source in place.
		Device.longClick(list, 3, 3);
		list.performItemClick(null, 1, 1);
		Device.longClick(list, 1, 5);
		assertArrayEquals("zoo".getBytes(), Files.readAllBytes(new File(storage, "Music/Zoo.txt").toPath()));
		assertTrue(new File(storage, "Zoo.txt").exists());

		list.performItemClick(null, 0, 0);
		// Item 4 marks apple.pdf for a move; menu item 2 pastes it into Photos, and the source is
		// removed.
		Device.longClick(list, 4, 4);
		list.performItemClick(null, 2, 2);
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		// Paste runs in the background, so the result is awaited instead of checked at once.
		Device.await(new File(storage, "Photos/apple.pdf"), "pdf".getBytes());
		assertFalse(new File(storage, "apple.pdf").exists());

		// Lets the earlier toast expire before the next one is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.performItemClick(null, 0, 0);
		// Copying the Music folder and pasting it into Photos fails, and the toast names the
		// folder.
		Device.longClick(list, 1, 3);
		list.performItemClick(null, 2, 2);
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		Device.await(() -> "Paste failed: Music".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Paste failed: Music", ShadowToast.getTextOfLatestToast());
		activity.pasteFile();
		assertEquals("Paste failed: Music", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zipsUnzipsAndZipsAndUploads() throws Exception {
		// Item 7 zips Photos into Photos.zip, next to the folder.
		Device.longClick(list, 2, 7);
		final File zip = new File(storage, "Photos.zip");
		Device.await(() -> zip.isFile() && names().contains("Photos.zip"));
		write("Photos/a.jpg", "changed".getBytes());
		// Item 8 unpacks into the folder the zip is named after, so the changed a.jpg is
		// overwritten with its zipped bytes.
		Device.longClick(list, names().indexOf("Photos.zip"), 8);
		Device.await(new File(storage, "Photos/a.jpg"), "jpeg".getBytes());
		Device.await(new File(storage, "Photos/sub/b.png"), "png".getBytes());
		// Moved into Music and renamed without ".zip", the archive unpacks into Music itself, so
		// a.jpg lands there.
		Files.move(zip.toPath(), new File(storage, "Music/Photos").toPath());
		list.performItemClick(null, 1, 1);
		Device.longClick(list, names().indexOf("Photos"), 8);
		Device.await(new File(storage, "Music/a.jpg"), "jpeg".getBytes());
		list.performItemClick(null, 0, 0);

		// Item 6 zips Music and uploads Music.zip, then deletes the local zip.
		Device.longClick(list, 1, 6);
		Device.await(() -> new File(server.root, "up/Music.zip").isFile() && !new File(storage, "Music.zip").exists());
		// Unpacking the uploaded archive shows that song.mp3 was stored at the top level.
		new Decompress(new File(server.root, "up/Music.zip").getPath(), server.root + "/out").unzip();
		assertArrayEquals(song, Files.readAllBytes(new File(server.root, "out/song.mp3").toPath()));

		// a folder that takes more than a second to zip is uploaded whole
		byte[] video = WebdavListTest.bytes(96 * 1024 * 1024);
		write("Video/film.mp4", video);
		activity.REFRESH(null);
		Device.longClick(list, names().indexOf("Video"), 6);
		// The wait ends only after the local zip is gone and the completion toast is showing.
		Device.await(() -> !new File(storage, "Video.zip").exists() && "Zip and Upload Completed".equals(ShadowToast.getTextOfLatestToast()));
		new Decompress(new File(server.root, "up/Video.zip").getPath(), server.root + "/out").unzip();
		assertArrayEquals(video, Files.readAllBytes(new File(server.root, "out/film.mp4").toPath()));
	}
}
