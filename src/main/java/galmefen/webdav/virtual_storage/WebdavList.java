/*
 * An Android activity that browses a WebDAV server through a Sardine client one folder at a time
 * and acts on the listed entries: open, stream, download (one stream, two or three byte ranges, or
 * followed by an unzip), delete, rename, copy or move, and paste. Server address, credentials and
 * download folder are copied from shared preferences into static Constants fields, and
 * Constants.ROOT holds the current folder, growing and shrinking as the user navigates. Listing,
 * open, delete, download and upload run on worker threads that post numbered messages to the
 * Handler at the end of the class, which redraws the list (11), reports results, or shows the
 * error dialog (0). Downloads post progress notifications, and the static isRunning flag is the
 * stop signal their read loops check.
 */
package galmefen.webdav.virtual_storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the preference listener, so editing the server address or credentials drops
 * the current client and listing.
 */
public class WebdavList extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private ListView mFileDirList;
	/**
	 * Result of the latest Sardine list call. sardineThread and listFile fill it for fillFile to
	 * turn into rows, and open and the downFile variants overwrite it with the listing of a single
	 * file.
	 */
	private List<DavResource> resources = null;

	/**
	 * Static, so the client outlives the activity. It is rebuilt after something sets it to null
	 * (a preference change, a refresh, or a failed listing) and for a screen with no rows yet.
	 */
	public static Sardine sardine = null;
	/**
	 * Icon ids indexed by fillFile: 0 for the current-folder row, 1 for a folder, 2 for a generic
	 * file, 3 for audio, 4 for images, 5 for video and 6 for the empty-folder notice.
	 */
	private int[] mPictures;
	/**
	 * One map per list row, in sorted display order, so a list position indexes straight into it.
	 * Keys are picture, type, name, size, size2, date and date_long. It is null before the first
	 * listing and after a failed one, and connectSardine then lists again.
	 */
	private ArrayList<HashMap<String, Object>> recordItem;
	/**
	 * Content type that marks a folder in server responses. It is also stored as the row type of
	 * every folder row.
	 */
	private static String isDir = "httpd/unix-directory";
	/**
	 * Row type of the listed folder's own row and of the empty-folder notice. ComparatorValues
	 * sorts these rows ahead of all others.
	 */
	private static String currDir = "currdirectory";
	/**
	 * Number of folders entered below the starting ROOT. The back key and row 0 climb a level only
	 * while it is above zero.
	 */
	private int dept = 0;
	TextView textCurrentPath;
	/**
	 * Shared by createFunctionDialogShort and createFunctionDialogLong. Each call puts its own
	 * adapter and listener on it before creating the dialog.
	 */
	AlertDialog.Builder builder;
	ProgressDialog progressDialog;
	/**
	 * 0 for copy and 1 for move. CopyFile sets it and PasteFile reads it.
	 */
	private int pasteMode;
	/**
	 * Full source URL remembered by CopyFile. PasteFile sends it together with DESTINATIONFILE
	 * appended to whatever ROOT is current at paste time.
	 */
	private String SOURCEURL = null;
	private String DESTINATIONFILE = null;
	/**
	 * Set to true by the first copy or move pick and never reset. PasteFile refuses to run until
	 * then.
	 */
	private boolean isExistRootCache = false;
	private String selectedFile;
	Resources localResources;
	NetworkInfo networkInfo;
	ConnectivityManager connMgr;
	Date cachedDate;
	/**
	 * Reused by the open and stream paths. The action and data are set again before each start.
	 */
	Intent localIntent;
	SharedPreferences preferences;
	/**
	 * Row the user last tapped or long-pressed. Worker threads read recordItem at this index when
	 * they run, not when they are started.
	 */
	private int mPresentDown = 0;
	/**
	 * Raised by each downFile variant so every download posts under its own notification id.
	 */
	public static int taskno = 0;
	/**
	 * Last file produced by open. When a viewer started with request code 1 returns, UpLoadThread
	 * writes this file back to the server.
	 */
	File outputFile;
	NotificationManager nm;
	/**
	 * Shared progress notification built in onCreate. sendProgress and sendProgress2 swap in a new
	 * content view and post it under each download's id.
	 */
	Notification notification;
	/**
	 * Set to true when an open, download or stream starts. The download loops stop when it turns
	 * false, and onActivityResult clears it when a stream's player returns.
	 */
	static boolean isRunning;

	String status = "initial";
	/**
	 * These exist only while streaming. onActivityResult with request code 2 stops both.
	 */
	StreamProxy streamProxy;
	StreamThread streamThread;

	/**
	 * The order of calls matters here. initPreferences fills Constants before anything reads them,
	 * and initVariable creates the progress dialog already showing, which onResume either keeps
	 * for the listing or dismisses. The notification built here is the template that the progress
	 * methods repost.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files);
		initPreferences();
		initVariable();
		builder = new AlertDialog.Builder(WebdavList.this);

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.down_24;
		notification.tickerText = "Download Started";
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Tapping the progress notification opens Tabwidget with mode 0.
		Intent intent = new Intent(WebdavList.this, Tabwidget.class).putExtra(
				"mode", 0);
		PendingIntent pi = PendingIntent.getActivity(WebdavList.this, 0,
				intent, 0);
		notification.contentIntent = pi;
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		// The progress bar runs from 0 to 100 and starts empty.
		notification.contentView.setProgressBar(R.id.status_progress, 100, 0,
				false);

	}

	@Override
	protected void onResume() {
		// networkInfo is read once in initVariable, so this check sees connectivity as it was when
		// the activity was created.
		if (networkInfo != null && networkInfo.isConnected()) {
			connectSardine();
		} else {
			progressDialog.dismiss();
			showToast(
					"No network connectivity, please check your Wifi/3G/4G connection",
					Toast.LENGTH_LONG);
		}
		super.onResume();
	}

	/**
	 * If building the client throws, message 0 is posted, which dismisses the progress dialog and
	 * shows the error dialog.
	 */
	private void connectSardine() {
		// Connect a Network
		Message msg_listData;
		msg_listData = new Message();
		try {
			// Builds a client and lists when none exists or this screen has no rows yet, and does
			// nothing otherwise. Callers that want a fresh listing set sardine to null first.
			if (sardine == null || recordItem == null) {
				progressDialog.show();
				sardine = SardineFactory.begin(Constants.USERNAME,
						Constants.PASSWORD);
				sardine.enableCompression();
				if (sardine != null) {
					// The listing runs off the UI thread. sardineThread reports back through the
					// handler with 11 on success or 0 on failure.
					new Thread(new sardineThread()).start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg_listData.what = 0;
			handler.sendMessageDelayed(msg_listData, 100);
		}
	}

	/**
	 * A missing key falls back to "n/a", and that value is then used in requests as it stands. The
	 * listener registered here makes later edits reach onSharedPreferenceChanged.
	 */
	public void initPreferences() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Constants.ROOT = preferences.getString("ip", "n/a");
		Constants.USERNAME = preferences.getString("id", "n/a");
		Constants.PASSWORD = preferences.getString("pw", "n/a");
		Constants.LOCALDOWNROOT = preferences.getString("download_path", "n/a");
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Rereads all four settings whichever key changed, ignoring the prefs argument. It then nulls
	 * sardine and resources, so the next connectSardine builds a client with the new credentials
	 * and lists again.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Constants.ROOT = preferences.getString("ip", "n/a");
		Constants.USERNAME = preferences.getString("id", "n/a");
		Constants.PASSWORD = preferences.getString("pw", "n/a");
		Constants.LOCALDOWNROOT = preferences.getString("download_path", "n/a");
		sardine = null;
		resources = null;
	}

	/**
	 * Looks up the views and system services and shows the progress dialog at once. onResume or
	 * message 11 dismisses it.
	 */
	public void initVariable() {

		mFileDirList = (ListView) findViewById(R.id.mServerList);
		mPictures = new int[] { R.drawable.back, R.drawable.dir,
				R.drawable.doc, R.drawable.music_note, R.drawable.picture,
				R.drawable.video, R.drawable.warning, };
		textCurrentPath = (TextView) findViewById(R.id.currentPath);
		textCurrentPath.setSelected(true);

		connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// This is the only place connectivity is sampled.
		networkInfo = connMgr.getActiveNetworkInfo();
		localIntent = new Intent();
		localResources = this.getResources();
		progressDialog = ProgressDialog.show(WebdavList.this,
				localResources.getString(R.string.load_dialog_tile),
				localResources.getString(R.string.dialog_mess));
		setTitle("Webdav Virtual Storage");
	}

	/**
	 * Lists ROOT synchronously on the caller's thread; the rename and paste paths call it on the
	 * UI thread. A failed list call is tried once more. If the second try also fails, the client
	 * and rows are dropped and the error dialog is shown, so the next connectSardine starts over.
	 * sardineThread follows the same steps off the UI thread.
	 */
	public void listFile() {
		try {
			// ROOT stores spaces as %20, and the path label shows them as spaces again.
			textCurrentPath.setText(Constants.ROOT.replaceAll("%20", " "));
			resources = sardine.list(Constants.ROOT);
		} catch (Exception e) {
			// no rows of an earlier listing stand in for this one
			resources = null;
			Log.e("sardine", "sardine.list error 1");
			e.printStackTrace();
		}
		if (resources == null) {
			showToast("Trying to reconnect...", Toast.LENGTH_SHORT);
			try {
				resources = sardine.list(Constants.ROOT);
			} catch (IOException e) {
				Log.e("sardine", "sardine.list error 2");
				e.printStackTrace();
			}
			if (resources == null) {
				sardine = null;
				recordItem = null;
				// Clears the list so no rows from the old folder stay clickable against the nulled
				// recordItem.
				mFileDirList.setAdapter(null);
				errorDialog();
			}
		}
		if (resources != null && sardine != null) {
			fillFile();
		}
	}

	private void errorDialog() {
		Resources localResources = this.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(localResources.getString(R.string.error));
		builder.setTitle(localResources.getString(R.string.prompt));
		builder.setPositiveButton(localResources.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Turns resources into rows. The first listed entry is taken as the folder itself and becomes
	 * row 0. The others are classed as folder or file from their content type, ETag and
	 * isDirectory, and files get an icon from their extension. The rows are then sorted and bound,
	 * and the click, long-click and touch listeners are attached again on every call.
	 */
	public void fillFile() {
		recordItem = new ArrayList<HashMap<String, Object>>();
		int count = 0;
		for (DavResource res : resources) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			long size = res.getContentLength();
			Date date = res.getModified();
			// If the folder is the only entry, it is empty, and a notice row with the warning icon
			// is added as well. Both rows carry currDir, so they sort ahead of everything else.
			if (count == 0) {
				if (resources.size() == 1) {
					HashMap<String, Object> map1 = new HashMap<String, Object>();
					map1.put("picture", mPictures[6]);
					map1.put("type", currDir);
					map1.put("name", "no files in this location");
					recordItem.add(map1);
				}
				count++;
				map.put("picture", mPictures[0]);
				map.put("type", currDir);
				map.put("name", res.getName());
				recordItem.add(map);
				continue;
			}

			// With no content type, an entry without an ETag is taken as a folder and one with an
			// ETag as a file. These rows get no size2, date or date_long, which is why open
			// accepts a missing date_long.
			if (res.getContentType() == null) {
				if (res.getEtag() == null) {
					map.put("picture", mPictures[1]);
					map.put("type", isDir);
				} else {
					map.put("picture", mPictures[2]);
					map.put("type", "file");
				}
				map.put("name", res.getName());
				map.put("size", "" + size);
				recordItem.add(map);
				continue;
			}

			// The folder content type is matched without regard to case. isDirectory is the
			// fallback when the server sends some other type.
			if (res.getContentType().equalsIgnoreCase(isDir)) {
				map.put("picture", mPictures[1]);
				map.put("type", isDir);
				map.put("name", res.getName());
				map.put("size", "" + size);
				recordItem.add(map);
				continue;
			} else if (res.isDirectory()) {
				map.put("picture", mPictures[1]);
				map.put("type", isDir);
				map.put("name", res.getName());
				map.put("size", "" + size);
				recordItem.add(map);
				continue;
			} else {
				// lastIndexOf returns -1 for a name without a dot, and substring(-1, ...) then
				// throws, which leaves the extension empty and the icon generic. For example,
				// "song.MP3" gives ".MP3", which is matched case-insensitively as audio.
				String item_ext = "";
				try {
					item_ext = res.getName();
					item_ext = item_ext.substring(
							item_ext.lastIndexOf("."),
							item_ext.length());
				} catch (IndexOutOfBoundsException e) {
					item_ext = "";
				}

				if (item_ext.equalsIgnoreCase(".mp3")
						|| item_ext.equalsIgnoreCase(".m4a")) {
					map.put("picture", mPictures[3]);
				} else if (item_ext.equalsIgnoreCase(".jpeg")
						|| item_ext.equalsIgnoreCase(".jpg")
						|| item_ext.equalsIgnoreCase(".png")
						|| item_ext.equalsIgnoreCase(".gif")
						|| item_ext.equalsIgnoreCase(".tiff")) {
					map.put("picture", mPictures[4]);
				} else if (item_ext.equalsIgnoreCase(".m4v")
						|| item_ext.equalsIgnoreCase(".3gp")
						|| item_ext.equalsIgnoreCase(".wmv")
						|| item_ext.equalsIgnoreCase(".mp4")
						|| item_ext.equalsIgnoreCase(".ogg")
						|| item_ext.equalsIgnoreCase(".wav")
						|| item_ext.equalsIgnoreCase(".avi")) {
					map.put("picture", mPictures[5]);
				} else {
					map.put("picture", mPictures[2]);
				}
				map.put("type", "file");
				map.put("name", res.getName());

				// Converts bytes to megabytes, rounded to two places for display. For example,
				// 1,572,864 bytes gives 1.5 and shows "1.5 MB", and 5,242,880 bytes shows "5.0
				// MB".
				double sized = (double) size / 1024;
				sized = sized / 1024;
				// a point as decimal separator in every locale, so parseDouble reads it back
				DecimalFormat decim = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
				Double size2 = Double.parseDouble(decim.format(sized));
				map.put("size2", size2 + " MB");
				map.put("size", "" + size);
				// date holds the Date.toString text for display. date_long holds epoch
				// milliseconds, which open parses back into a number.
				map.put("date", "" + date);
				map.put("date_long", "" + date.getTime());

				recordItem.add(map);

			}

		}
		Collections.sort(recordItem, new ComparatorValues());

		// SimpleAdapter pairs keys and view ids by index over the four ids, so picture, name,
		// size2 and date fill the four views and size is not shown.
		SimpleAdapter listItemAdapter = new SimpleAdapter(this,
				recordItem,// 数据来源
				R.layout.items,// ListItem的XML布局实现
				new String[] { "picture", "name", "size2", "date", "size" },
				new int[] { R.id.listpicture, R.id.listName, R.id.listSize,
						R.id.listDate });
		mFileDirList.setAdapter(listItemAdapter);
		mFileDirList.setOnItemLongClickListener(new listOnLongClickListener());
		mFileDirList.setOnItemClickListener(new listOnClickListener());
		mFileDirList.setOnTouchListener(new listOnTouchListener());
	}

	/**
	 * Item ids 1 to 4 are the cases that onOptionsItemSelected handles.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, R.string.create_folder).setIcon(R.drawable.add);
		menu.add(0, 2, 1, R.string.paste).setIcon(R.drawable.paste_32);
		menu.add(0, 3, 2, "Upload Location").setIcon(R.drawable.upload);
		menu.add(0, 4, 3, "Refresh").setIcon(R.drawable.refresh_48);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			createNewFolderDialog().show();
			break;
		case 2:
			PasteFile();
			break;
		case 3:
			// Only records the current folder as WebdavActivity's upload target. Nothing is
			// uploaded here.
			WebdavActivity.Upload_Path = Constants.ROOT;
			break;
		case 4:
			progressDialog.show();
			// Nulling the client makes connectSardine build a new one and list ROOT again.
			sardine = null;
			connectSardine();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Same as the Refresh menu item. The View parameter matches the signature a layout's onClick
	 * attribute calls.
	 */
	public void REFRESH(View v) {
		progressDialog.show();
		sardine = null;
		connectSardine();
	}

	/**
	 * Creates the folder at ROOT plus the trimmed name with spaces as %20, so " My Docs " becomes
	 * ROOT + "My%20Docs". The request runs on the UI thread inside the click handler. Message 1 is
	 * posted whether or not it succeeded, so ROOT is listed again either way.
	 */
	public Dialog createNewFolderDialog() {
		View layout = View.inflate(this, R.layout.create_new_folder, null);
		final EditText nameInput = (EditText) layout
				.findViewById(R.id.folder_name);

		// A builder of its own, as RenameFile has: the activity's shared builder would keep this
		// view for the Open/Download and long-click dialogs.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setTitle(WebdavList.this.getResources().getString(
						R.string.create_folder));
		builder.setView(layout);

		builder.setPositiveButton(localResources.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.show();
						try {
							sardine.createDirectory(Constants.ROOT
									+ nameInput.getText().toString().trim()
											.replaceAll(" ", "%20"));
						} catch (IOException e) {
							e.printStackTrace();
							progressDialog.dismiss();
							showToast("Error create folder", Toast.LENGTH_SHORT);
						}
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessageDelayed(msg, 100);
					}
				});

		builder.setNegativeButton(localResources.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		return builder.create();
	}

	/**
	 * Pairs a label with a drawable id. ArrayAdapter shows the label through toString, and the
	 * adapters below put the icon to the left of it.
	 */
	private class IconItem {
		public final String text;
		public final int icon;

		public IconItem(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Action menu for a tapped file. The chosen index follows the item order: 0 opens, 1 streams,
	 * 2 downloads on one stream, 3 downloads in two ranges, and 4 downloads and unzips.
	 */
	public Dialog createFunctionDialogShort() {
		final IconItem[] items = { new IconItem(localResources
				.getString(R.string.open), R.drawable.search), // open
				new IconItem(localResources.getString(R.string.stream),
						R.drawable.television), // streaming
				new IconItem(localResources.getString(R.string.download),
						R.drawable.down_32), // download
				new IconItem("Parallel Downloads", R.drawable.down_32), // parallel
																		// downloads
				new IconItem("Download & Un-Zip", R.drawable.down_32)// download
																		// un-zip
		};

		// Uses the platform's dialog row layout and sets each item's icon as the left drawable of
		// its text view.
		ListAdapter adapter2 = new ArrayAdapter<IconItem>(this,
				android.R.layout.select_dialog_item, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(
						items[position].icon, 0, 0, 0);
				return v;
			}
		};

		builder.setAdapter(adapter2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:

					new Thread(new OpenThread()).start();

					break;
				case 1:
					long size = Long.parseLong((String) recordItem.get(
							mPresentDown).get("size"));
					final String name = (String) recordItem
							.get(mPresentDown).get("name");
					String type = (String) recordItem.get(mPresentDown)
							.get("type");
					// Streaming points the player at a loopback URL on StreamProxy.PORT and starts
					// StreamThread and StreamProxy for this file and its size. Unknown extensions
					// leave before isRunning is set or any thread starts.
					localIntent.setAction(Intent.ACTION_VIEW);
					String item_ext = "";
					try {
						item_ext = name;
						item_ext = item_ext.substring(
								item_ext.lastIndexOf("."),
								item_ext.length());

					} catch (IndexOutOfBoundsException e) {
						item_ext = "";
					}
					if (item_ext.equalsIgnoreCase(".mp3")
							|| item_ext.equalsIgnoreCase(".m4a")
							|| item_ext.equalsIgnoreCase(".flac")) {
						localIntent.setDataAndType(
								Uri.parse("http://127.0.0.1:" + StreamProxy.PORT + "/" + name),
								"audio/*");
						showToast("Audio file type, " + name, Toast.LENGTH_LONG);
					} else if (item_ext.equalsIgnoreCase(".m4v")
							|| item_ext.equalsIgnoreCase(".3gp")
							|| item_ext.equalsIgnoreCase(".wmv")
							|| item_ext.equalsIgnoreCase(".mp4")
							|| item_ext.equalsIgnoreCase(".ogg")
							|| item_ext.equalsIgnoreCase(".wav")
							|| item_ext.equalsIgnoreCase(".mov")
							|| item_ext.equalsIgnoreCase(".avi")) {
						localIntent.setDataAndType(
								Uri.parse("http://127.0.0.1:" + StreamProxy.PORT + "/" + name),
								"video/*");
						showToast("Video file type, " + name, Toast.LENGTH_LONG);
					} else if (item_ext.equalsIgnoreCase(".mkv")) {
						localIntent.setDataAndType(
								Uri.parse("http://127.0.0.1:" + StreamProxy.PORT + "/" + name),
								"video/mkv");
					} else {
						showToast("Unknown file type, " + name, Toast.LENGTH_LONG);
						break;
					}
					// onActivityResult clears this again when the player returns with request code
					// 2.
					isRunning = true;
					streamThread = new StreamThread(name, type,
							Constants.REMOTEDOWNROOT, Constants.ROOT, true);
					streamThread.start();
					streamProxy = new StreamProxy(size);
					streamProxy.start();
					// Request code 2 makes onActivityResult shut down the proxy and the stream
					// thread once the chosen app returns.
					startActivityForResult(Intent.createChooser(localIntent,
							"streaming"), 2);
					break;
				case 2:
					// Download paths are built from REMOTEDOWNROOT, so it is pinned to the current
					// folder before the thread starts.
					Constants.REMOTEDOWNROOT = Constants.ROOT;
					new Thread(new DownLoadThread()).start();
					break;
				case 3:
					// Two-range download through download2 and downFile2.
					Constants.REMOTEDOWNROOT = Constants.ROOT;
					new Thread(new DownLoadThread2()).start();
					break;
				case 4:
					// Single-stream download followed by an unzip on the same worker thread.
					Constants.REMOTEDOWNROOT = Constants.ROOT;
					new Thread(new DownLoadUnZipThread()).start();
					break;
				case 5:
					Constants.REMOTEDOWNROOT = Constants.ROOT;
					new Thread(new DownLoadThread3()).start();
					break;
				}
			}
		});
		return builder.create();
	}

	/**
	 * Mode 1 is the file menu: delete, rename, copy and move. Mode 2 is the folder menu and puts
	 * download first, which shifts every other index up by one. Both modes reuse the shared
	 * builder.
	 */
	public Dialog createFunctionDialogLong(int mode) {
		if (mode == 1) {
			final IconItem[] items = {
					new IconItem(localResources.getString(R.string.delete),
							R.drawable.trash_32), // delete
					new IconItem(localResources.getString(R.string.rename),
							R.drawable.edit_32), // rename
					new IconItem(localResources.getString(R.string.copy),
							R.drawable.copy_32), // copy
					new IconItem(localResources.getString(R.string.move),
							R.drawable.cut_32) // move
			};

			ListAdapter adapter2 = new ArrayAdapter<IconItem>(this,
					android.R.layout.select_dialog_item, android.R.id.text1,
					items) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setCompoundDrawablesWithIntrinsicBounds(
							items[position].icon, 0, 0, 0);
					return v;
				}
			};

			builder.setAdapter(adapter2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						new Thread(new DeleteThread()).start();
						break;
					case 1:
						RenameFile(
								(String) recordItem.get(mPresentDown).get(
										"name")).show();
						break;
					case 2:
						// Copy and move only remember the source here. PasteFile sends the request
						// later, into whatever folder is current at that point.
						CopyFile((String) recordItem.get(mPresentDown).get(
								"name"), (String) recordItem.get(mPresentDown)
								.get("type"), 0);
						break;
					case 3:
						CopyFile((String) recordItem.get(mPresentDown).get(
								"name"), (String) recordItem.get(mPresentDown)
								.get("type"), 1);
						break;
					}
				}
			});
		} else if (mode == 2) {
			final IconItem[] items = {
					new IconItem(localResources.getString(R.string.download),
							R.drawable.down_32), // download
					new IconItem(localResources.getString(R.string.delete),
							R.drawable.trash_32), // delete
					new IconItem(localResources.getString(R.string.rename),
							R.drawable.edit_32), // rename
					new IconItem(localResources.getString(R.string.copy),
							R.drawable.copy_32), // copy
					new IconItem(localResources.getString(R.string.move),
							R.drawable.cut_32) // move
			};

			ListAdapter adapter2 = new ArrayAdapter<IconItem>(this,
					android.R.layout.select_dialog_item, android.R.id.text1,
					items) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setCompoundDrawablesWithIntrinsicBounds(
							items[position].icon, 0, 0, 0);
					return v;
				}
			};

			builder.setAdapter(adapter2, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Constants.REMOTEDOWNROOT = Constants.ROOT;
						new Thread(new DownLoadThread()).start();
						break;
					case 1:
						new Thread(new DeleteThread()).start();
						break;
					case 2:
						RenameFile(
								(String) recordItem.get(mPresentDown).get(
										"name")).show();
						break;
					case 3:
						CopyFile((String) recordItem.get(mPresentDown).get(
								"name"), (String) recordItem.get(mPresentDown)
								.get("type"), 0);
						break;
					case 4:
						CopyFile((String) recordItem.get(mPresentDown).get(
								"name"), (String) recordItem.get(mPresentDown)
								.get("type"), 1);
						break;
					}
				}
			});
		}

		return builder.create();
	}

	/**
	 * Position 0 is the current-folder row and has no long-press menu. Returning false there
	 * leaves the press unhandled.
	 */
	class listOnLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (position > 0) {
				mPresentDown = position;

				// File rows get menu mode 1, and all other rows get mode 2, which offers download.
				if (recordItem.get(mPresentDown).get("type")
						.toString().equalsIgnoreCase("file")) {
					createFunctionDialogLong(1).show();
				} else {
					createFunctionDialogLong(2).show();
				}
				// handled, so the row's click does not follow
				return true;
			}

			return false;
		}

	}

	/**
	 * A file row opens the short action menu. Every other row goes to changeDirectory, which
	 * decides by position and type.
	 */
	class listOnClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mPresentDown = position;

			if (recordItem.get(mPresentDown).get("type")
					.toString().equalsIgnoreCase("file")) {
				createFunctionDialogShort().show();
			} else {
				changeDirectory();
			}

		}
	}

	/**
	 * The listener sits on the whole list, which it shifts right or left by the horizontal drag
	 * distance. A drag of 100 pixels right sets padding 100 and turns the background green, and
	 * 100 left turns it red. Between -75 and 75 the last colour stays until release resets it to
	 * black. Returning false lets the list still handle the touch.
	 */
	class listOnTouchListener implements View.OnTouchListener {
		private int padding = 0;
		private int initialx = 0;
		private int currentx = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				padding = 0;
				initialx = (int) event.getX();
				currentx = (int) event.getX();
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				currentx = (int) event.getX();
				padding = currentx - initialx;
			}
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				padding = 0;
				initialx = 0;
				currentx = 0;
			}
			// background follows the swipe: black at rest, green right, red left
			if (padding == 0) {
				v.setBackgroundColor(Color.BLACK);
			}
			if (padding > 75) {
				v.setBackgroundColor(Color.GREEN);
			}
			if (padding < -75) {
				v.setBackgroundColor(Color.RED);
			}
			v.setPadding(padding, 0, 0, 0);
			return false;
		}
	}

	/**
	 * Row 0 climbs one level, but only while dept is above zero. A folder row below it appends its
	 * name and a slash to ROOT and raises dept, so "dav/" with folder "My Files" becomes
	 * "dav/My%20Files/". Any other row leaves ROOT as it is. In every case message 1 relists ROOT
	 * after 50 ms, and message 11 dismisses the dialog shown here.
	 */
	public void changeDirectory() {
		progressDialog.show();
		selectedFile = (String) recordItem.get(mPresentDown).get("name");
		selectedFile = selectedFile.replaceAll(" ", "%20");
		if (mPresentDown == 0 && dept > 0) {
			upLevel();
		} else if (((String) (recordItem.get(mPresentDown).get("type")))
				.equalsIgnoreCase(isDir) && mPresentDown > 0) {
			dept++;
			Constants.ROOT = (Constants.ROOT + selectedFile + "/").replaceAll(
					" ", "%20");
		}
		createMsg(1, 50);
	}

	/**
	 * fileName arrives as ROOT plus the row name. Spaces in the whole string become %20, and a
	 * folder gets a trailing slash. The toasts are made on the calling thread, for which
	 * DeleteThread prepares a Looper.
	 */
	public boolean deleteFileFromDir(String fileName, String type) {
		boolean result = false;
		String destDel = fileName.replaceAll(" ", "%20");
		if (type.equals(isDir)) {
			destDel += "/";
		}

		try {
			sardine.delete(destDel);
			showToast("Delete completed " + destDel, Toast.LENGTH_SHORT);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			showToast("Delete failed " + destDel, Toast.LENGTH_SHORT);
		}

		return result;
	}

	/**
	 * Makes sure there is a local copy in CACHEROOT and hands it to a viewer. A cached file is
	 * reused only when its length equals the listed size; otherwise downFile fetches it into the
	 * cache. A folder type only shows a toast. The method returns false on any exception,
	 * including a name that resolves outside the cache folder.
	 */
	public boolean open(String fileName, String type, String size,
			String date_long) {
		try {
			if (type.equals(isDir)) {
				showToast("Cannot open a folder directly!", Toast.LENGTH_LONG);
			} else {
				Log.i("openFile", "fileName: " + fileName);
				Constants.REMOTEDOWNROOT = Constants.ROOT;
				// Throws before anything is read or written if the name would leave CACHEROOT.
				resolveInside(new File(Constants.CACHEROOT), fileName);
				String CACHEROOT_filename = Constants.CACHEROOT + fileName;
				File cacheFile = new File(CACHEROOT_filename);
				Log.i("cache name", "" + cacheFile.getName());
				long size1 = Long.parseLong(size);
				Log.i("date_long", "" + date_long);
				// rows without a content type have no date_long
				long date1 = date_long == null ? 0 : Long.parseLong(date_long);

				// if the cache file exists
				if (cacheFile.exists()) {
					Log.i("cache exists", "" + CACHEROOT_filename);
					// if the file name matches with the original file
					if (cacheFile.getName().equals(fileName)) {
						Log.i("File Found!", "" + cacheFile.getName());
						Log.i("size(cache)", "" + cacheFile.length());
						Log.i("size(file)", "" + size1);
						Log.i("date(cache)", "" + cacheFile.lastModified());
						Log.i("date(file)", "" + date1);

						// if the size matches, continue without downloading
						if (cacheFile.length() == size1) {
							Log.i("Matched!", "" + cacheFile.getName());
							outputFile = cacheFile;
							String remote_file = Constants.REMOTEDOWNROOT
									+ fileName.replace(" ", "%20");
							resources = sardine.list(remote_file);
						}
						// otherwise, download the file
						else {
							outputFile = downFile(fileName, true, size1);
						}
					}
					// otherwise, download the file
					else {
						outputFile = downFile(fileName, true, size1);
					}
				}
				// otherwise, download the file
				else {
					outputFile = downFile(fileName, true, size1);
				}
				// Spreadsheets, documents, slides and text open through a chooser with request
				// code 1. When that viewer returns, the file in outputFile is uploaded back to
				// ROOT.
				OpenFile(outputFile);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Downloads one file, or a whole folder tree, into LOCALDOWNROOT through downFile. It returns
	 * true when every file completed.
	 */
	public boolean download(String fileName, String type, long size) {
		String remoteRoot = Constants.REMOTEDOWNROOT;
		String localRoot = Constants.LOCALDOWNROOT;
		try {
			int tmpCount = 0;
			// Folder download. Both global roots are extended by the folder name, the folder is
			// walked, and both roots are cut back afterwards. Recursion into subfolders relies on
			// this push and pop staying balanced. A walk that fails, here or in a subfolder, puts
			// both roots back as they were and returns false.
			if (type.equals(isDir)) {
				resolveInside(new File(Constants.LOCALDOWNROOT), fileName);
				Constants.REMOTEDOWNROOT += fileName + "/";
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT.replaceAll(
						" ", "%20");
				Constants.LOCALDOWNROOT += fileName + "/";
				// The first listed entry is the folder itself. It only triggers creating the
				// matching local folder.
				for (DavResource res : sardine.list(Constants.REMOTEDOWNROOT)) {
					if (tmpCount == 0) {
						tmpCount++;
						File newdir = new File(Constants.LOCALDOWNROOT);
						if (!newdir.exists()) {
							newdir.mkdir();
						}
						continue;
					}
					// Entries with neither a content type nor an ETag, or with the folder content
					// type, are subfolders, as in fillFile. They are downloaded recursively with
					// size 0.
					if ((res.getContentType() == null && res.getEtag() == null)
							|| res.isDirectory()) {
						if (!download(res.getName(), isDir, 0)) {
							throw new IOException("Sub-folder failed: " + res.getName());
						}
						continue;
					}
					Log.i("downFile in Folder", "fileName: " + res.getName());
					downFile(res.getName(), false, res.getContentLength());
				}
				// Pops the folder again: decodes %20, drops the last path segment and the slash
				// after it, then encodes again. For example, "dav/Docs/" has the last segment
				// "Docs", and 9 - 4 - 1 = 4 characters are kept, giving "dav/". LOCALDOWNROOT is
				// cut back the same way.
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT
						.replaceAll("%20", " ");
				String[] temp = Constants.REMOTEDOWNROOT.split("/");
				selectedFile = temp[temp.length - 1];
				int len = Constants.REMOTEDOWNROOT.length()
						- selectedFile.length();
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT.substring(
						0, len - 1);
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT.replaceAll(
						" ", "%20");
				Constants.LOCALDOWNROOT = Constants.LOCALDOWNROOT.replaceAll(
						"%20", " ");
				temp = Constants.LOCALDOWNROOT.split("/");
				selectedFile = temp[temp.length - 1];
				len = Constants.LOCALDOWNROOT.length() - selectedFile.length();
				Constants.LOCALDOWNROOT = Constants.LOCALDOWNROOT.substring(0,
						len - 1);
			} else {
				Log.i("downFile Single", "fileName: " + fileName);
				// A single file is always fetched from ROOT, which overrides the REMOTEDOWNROOT
				// the caller set.
				Constants.REMOTEDOWNROOT = Constants.ROOT;
				downFile(fileName, false, size);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Constants.REMOTEDOWNROOT = remoteRoot;
			Constants.LOCALDOWNROOT = localRoot;
			return false;
		}
	}

	/**
	 * Same folder walk and rollback as download, but every file goes through downFile2, which
	 * fetches two byte ranges.
	 */
	public boolean download2(String fileName, String type, long size) {
		String remoteRoot = Constants.REMOTEDOWNROOT;
		String localRoot = Constants.LOCALDOWNROOT;
		try {
			int tmpCount = 0;
			if (type.equals(isDir)) {
				resolveInside(new File(Constants.LOCALDOWNROOT), fileName);
				Constants.REMOTEDOWNROOT += fileName + "/";
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT.replaceAll(
						" ", "%20");
				Constants.LOCALDOWNROOT += fileName + "/";
				for (DavResource res : sardine.list(Constants.REMOTEDOWNROOT)) {
					if (tmpCount == 0) {
						tmpCount++;
						File newdir = new File(Constants.LOCALDOWNROOT);
						if (!newdir.exists()) {
							newdir.mkdir();
						}
						continue;
					}
					if ((res.getContentType() == null && res.getEtag() == null)
							|| res.isDirectory()) {
						if (!download2(res.getName(), isDir, 0)) {
							throw new IOException("Sub-folder failed: " + res.getName());
						}
						continue;
					}
					Log.i("downFile2 in Folder", "fileName: " + res.getName());
					downFile2(res.getName(), false, res.getContentLength());
				}
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT
						.replaceAll("%20", " ");
				String[] temp = Constants.REMOTEDOWNROOT.split("/");
				selectedFile = temp[temp.length - 1];
				int len = Constants.REMOTEDOWNROOT.length()
						- selectedFile.length();
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT.substring(
						0, len - 1);
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT.replaceAll(
						" ", "%20");
				Constants.LOCALDOWNROOT = Constants.LOCALDOWNROOT.replaceAll(
						"%20", " ");
				temp = Constants.LOCALDOWNROOT.split("/");
				selectedFile = temp[temp.length - 1];
				len = Constants.LOCALDOWNROOT.length() - selectedFile.length();
				Constants.LOCALDOWNROOT = Constants.LOCALDOWNROOT.substring(0,
						len - 1);
			} else {
				Log.i("downFile2 Single", "fileName: " + fileName);
				Constants.REMOTEDOWNROOT = Constants.ROOT;
				downFile2(fileName, false, size);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Constants.REMOTEDOWNROOT = remoteRoot;
			Constants.LOCALDOWNROOT = localRoot;
			return false;
		}
	}

	/**
	 * Same folder walk and rollback as download. Files inside a folder go through downFile3, which
	 * fetches three byte ranges.
	 */
	public boolean download3(String fileName, String type, long size) {
		String remoteRoot = Constants.REMOTEDOWNROOT;
		String localRoot = Constants.LOCALDOWNROOT;
		try {
			int tmpCount = 0;
			if (type.equals(isDir)) {
				resolveInside(new File(Constants.LOCALDOWNROOT), fileName);
				Constants.REMOTEDOWNROOT += fileName + "/";
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT.replaceAll(
						" ", "%20");
				Constants.LOCALDOWNROOT += fileName + "/";
				for (DavResource res : sardine.list(Constants.REMOTEDOWNROOT)) {
					if (tmpCount == 0) {
						tmpCount++;
						File newdir = new File(Constants.LOCALDOWNROOT);
						if (!newdir.exists()) {
							newdir.mkdir();
						}
						continue;
					}
					if ((res.getContentType() == null && res.getEtag() == null)
							|| res.isDirectory()) {
						if (!download3(res.getName(), isDir, 0)) {
							throw new IOException("Sub-folder failed: " + res.getName());
						}
						continue;
					}
					Log.i("downFile3 in Folder", "fileName: " + res.getName());
					downFile3(res.getName(), false, res.getContentLength());
				}
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT
						.replaceAll("%20", " ");
				String[] temp = Constants.REMOTEDOWNROOT.split("/");
				selectedFile = temp[temp.length - 1];
				int len = Constants.REMOTEDOWNROOT.length()
						- selectedFile.length();
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT.substring(
						0, len - 1);
				Constants.REMOTEDOWNROOT = Constants.REMOTEDOWNROOT.replaceAll(
						" ", "%20");
				Constants.LOCALDOWNROOT = Constants.LOCALDOWNROOT.replaceAll(
						"%20", " ");
				temp = Constants.LOCALDOWNROOT.split("/");
				selectedFile = temp[temp.length - 1];
				len = Constants.LOCALDOWNROOT.length() - selectedFile.length();
				Constants.LOCALDOWNROOT = Constants.LOCALDOWNROOT.substring(0,
						len - 1);
			} else {
				Log.i("downFile3 Single", "fileName: " + fileName);
				Constants.REMOTEDOWNROOT = Constants.ROOT;
				downFile2(fileName, false, size);
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Constants.REMOTEDOWNROOT = remoteRoot;
			Constants.LOCALDOWNROOT = localRoot;
			return false;
		}
	}

	/**
	 * Streams one file from REMOTEDOWNROOT into LOCALDOWNROOT, or into CACHEROOT when cache is
	 * true, under its own notification id. Progress is posted every 301 reads and once at the end,
	 * and the local file's modification time is then set from the server's listing. When isRunning
	 * is cleared the loop stops, a "force stopped" notification is posted, and an exception is
	 * thrown instead of returning.
	 */
	public File downFile(String fileName, boolean cache, long lsize)
			throws Exception {
		// The name is checked before the try, so a name that escapes the target folder throws
		// before any request, file or notification is made.
		resolveInside(new File(cache ? Constants.CACHEROOT
				: Constants.LOCALDOWNROOT), fileName);
		File outputFile = null;
		InputStream fis = null;
		FileOutputStream fos = null;
		try {
			File destDir;
			if (cache == false) {
				destDir = new File(Constants.LOCALDOWNROOT);
			} else {
				destDir = new File(Constants.CACHEROOT);
			}
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			taskno++;
			int taskno2 = taskno;
			outputFile = new File(destDir, fileName);
			Map<String, String> addProps = new HashMap<String, String>(1);
			int size = (int) lsize;
			// Asks for bytes 0 through lsize. The range end is inclusive, so this covers the whole
			// file; for example, a 1000-byte file asks for "bytes=0-1000".
			addProps.put("Range", "bytes=" + 0 + "-" + size);
			String remote_file = Constants.REMOTEDOWNROOT
					+ fileName.replace(" ", "%20");
			fis = sardine.get(remote_file, addProps);

			fos = new FileOutputStream(outputFile);

			byte[] buffer = new byte[8000];
			int byteread = 0; // 读取的字节数
			int previous = 0;
			int progress = 0;
			long downloaded = 0;
			long time = System.currentTimeMillis();
			sendProgress(1, outputFile.getPath(), taskno2, progress, 1);
			while ((byteread = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, byteread);
				downloaded += byteread;
				previous++;
				if (previous > 300) {
					// For example, 4,000,000 of 8,000,000 bytes gives 50. speed is bytes per
					// millisecond, which is about KB/s.
					progress = (int) (downloaded * 100 / lsize);
					previous = 0;
					long speed = downloaded / (System.currentTimeMillis() - time);
					System.out.println("" + speed); // KB/s
					sendProgress2(1, outputFile.getPath(), taskno2, progress,
							1, speed);
				}
				// The stop flag is checked after each chunk is written, so a stop keeps what
				// arrived so far.
				if (isRunning == false) {
					Log.i("!isRunning", "break");
					break;
				}
			}
			// Math.max guards a zero size and a zero elapsed time in the final report.
			progress = (int) (downloaded * 100 / Math.max(1, lsize));
			sendProgress2(2, outputFile.getPath(), taskno2, progress, 1,
					downloaded / Math.max(1, System.currentTimeMillis() - time));
			Log.i("dled size", "" + outputFile.length());

			fos.close();
			String remote = Constants.REMOTEDOWNROOT
					+ fileName.replace(" ", "%20");
			// Lists the downloaded file so its server modification time can be copied onto the
			// local copy. The time passes through a MEDIUM date-time string and is parsed back
			// before it is applied.
			resources = sardine.list(remote);
			for (DavResource res : resources) {
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.MEDIUM);
				// 2) get a String representation of the date,
				// in the format specified by the DateFormat
				// object
				String d = df.format(res.getModified());
				// 3) get the data back out
				DateFormat df2 = DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM, DateFormat.MEDIUM);
				cachedDate = df2.parse(d);
				if (outputFile.setLastModified(cachedDate.getTime()) == false) {
					Log.e("Failed", "cannot update last modified time stamp");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast("Download exception", Toast.LENGTH_SHORT);
			throw e; // the caller reports the failure
		} finally {
			closeQuietly(fos, fis);
			// This runs on success and on failure alike. A cleared isRunning is reported and
			// rethrown as a plain exception, which replaces any exception the try threw.
			if (isRunning == false) {
				GenerateNotification("All downloads force stopped",
						outputFile.toString());
				throw new Exception();
			} else if (cache) {
				GenerateNotification("Cache completed", outputFile.toString());
			}
		}
		return outputFile;
	}

	/**
	 * Works like downFile, but fetches the file as two ranges on two streams, read alternately
	 * into one RandomAccessFile channel. For example, a 1000-byte file asks for bytes 0-500 and
	 * 500-1000. Each half is written from its own start offset, so byte 500 arrives on both
	 * streams and lands in the same position.
	 */
	public File downFile2(String fileName, boolean cache, long lsize)
			throws Exception {
		resolveInside(new File(cache ? Constants.CACHEROOT
				: Constants.LOCALDOWNROOT), fileName);
		File outputFile = null;
		InputStream fis = null, fis2 = null;
		RandomAccessFile raf = null;
		try {
			File destDir;
			if (cache == false) {
				destDir = new File(Constants.LOCALDOWNROOT);
			} else {
				destDir = new File(Constants.CACHEROOT);
			}
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			taskno++;
			int taskno2 = taskno;
			outputFile = new File(destDir, fileName);
			Map<String, String> addProps = new HashMap<String, String>(1);
			int size = (int) lsize;
			addProps.put("Range", "bytes=" + 0 + "-" + size / 2);
			String remote_file1 = Constants.REMOTEDOWNROOT
					+ fileName.replace(" ", "%20");
			fis = sardine.get(remote_file1, addProps);
			Map<String, String> addProps2 = new HashMap<String, String>(1);
			addProps2.put("Range", "bytes=" + size / 2 + "-" + size);
			String remote_file2 = Constants.REMOTEDOWNROOT
					+ fileName.replace(" ", "%20");
			fis2 = sardine.get(remote_file2, addProps2);

			try {
				raf = new RandomAccessFile(outputFile, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			FileChannel ofc = raf.getChannel();
			byte[] buffer = new byte[8000];
			byte[] buffer2 = new byte[8000];
			int byteread = 0; // 读取的字节数
			int previous = 0;
			int progress = 0;
			long downloaded1 = 0;
			long downloaded2 = 0;
			sendProgress(1, outputFile.getPath(), taskno2, progress, 1);
			boolean t1 = true, t2 = true;
			long time = System.currentTimeMillis();
			// Each pass reads at most one chunk from each stream. A finished stream keeps
			// returning -1, so the loop ends only when both are done.
			while (t1 || t2) {
				byteread = fis.read(buffer);
				if (byteread != -1) {
					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, byteread);
					// Each chunk is placed by absolute position, so the two streams can interleave
					// without overwriting each other.
					ofc.position(0 + downloaded1);
					downloaded1 += byteread;
					while (byteBuffer.hasRemaining()) {
						ofc.write(byteBuffer);
					}
				} else {
					t1 = false;
				}
				byteread = fis2.read(buffer2);
				if (byteread != -1) {
					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer2, 0, byteread);
					ofc.position(size / 2 + downloaded2);
					downloaded2 += byteread;
					while (byteBuffer.hasRemaining()) {
						ofc.write(byteBuffer);
					}
				} else {
					t2 = false;
				}
				previous++;
				if (previous > 300) {
					// Averages the two halves against half the size. For a 1000-byte file with 300
					// and 200 bytes read, 250 * 100 / 500 gives 50.
					progress = (int) ((downloaded1 + downloaded2) / 2 * 100 / (lsize / 2));
					previous = 0;
					long speed = (downloaded1 + downloaded2)
							/ (System.currentTimeMillis() - time);
					System.out.println("" + speed);
					sendProgress2(1, outputFile.getPath(), taskno2, progress,
							1, speed);
				}
				if (isRunning == false) {
					Log.i("!isRunning", "break");
					break;
				}
			}
			progress = (int) ((downloaded1 + downloaded2) / 2 * 100 / Math.max(1, lsize / 2));
			sendProgress2(2, outputFile.getPath(), taskno2, progress, 1,
					(downloaded1 + downloaded2)
							/ Math.max(1, System.currentTimeMillis() - time));
			Log.i("dled size", "" + outputFile.length());
			ofc.close();
			raf.close();

			String remote3 = Constants.REMOTEDOWNROOT
					+ fileName.replace(" ", "%20");
			resources = sardine.list(remote3);
			for (DavResource res : resources) {
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.MEDIUM);
				// 2) get a String representation of the date,
				// in the format specified by the DateFormat
				// object
				String d = df.format(res.getModified());
				// 3) get the data back out
				DateFormat df2 = DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM, DateFormat.MEDIUM);
				cachedDate = df2.parse(d);
				if (outputFile.setLastModified(cachedDate.getTime()) == false) {
					Log.e("Failed", "cannot update last modified time stamp");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast("Download exception", Toast.LENGTH_SHORT);
			throw e; // the caller reports the failure
		} finally {
			closeQuietly(raf, fis, fis2);
			if (isRunning == false) {
				GenerateNotification("All downloads force stopped",
						outputFile.toString());
				throw new Exception();
			} else if (cache) {
				GenerateNotification("Cache completed", outputFile.toString());
			}
		}
		return outputFile;
	}

	/**
	 * Works like downFile2 with three ranges: 0 to size/3, size/3 to 2*size/3, and 2*size/3 to
	 * size, each written from its start offset. For example, a 900-byte file asks for 0-300,
	 * 300-600 and 600-900.
	 */
	public File downFile3(String fileName, boolean cache, long lsize)
			throws Exception {
		resolveInside(new File(cache ? Constants.CACHEROOT
				: Constants.LOCALDOWNROOT), fileName);
		File outputFile = null;
		InputStream fis = null, fis2 = null, fis3 = null;
		RandomAccessFile raf = null;
		try {
			File destDir;
			if (cache == false) {
				destDir = new File(Constants.LOCALDOWNROOT);
			} else {
				destDir = new File(Constants.CACHEROOT);
			}
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			taskno++;
			int taskno2 = taskno;
			outputFile = new File(destDir, fileName);
			Map<String, String> addProps = new HashMap<String, String>(1);
			int size = (int) lsize;
			addProps.put("Range", "bytes=" + 0 + "-" + size / 3);
			String remote_file1 = Constants.REMOTEDOWNROOT
					+ fileName.replace(" ", "%20");
			fis = sardine.get(remote_file1, addProps);
			Map<String, String> addProps2 = new HashMap<String, String>(1);
			addProps2.put("Range", "bytes=" + size / 3 + "-" + 2 * size / 3);
			String remote_file2 = Constants.REMOTEDOWNROOT
					+ fileName.replace(" ", "%20");
			fis2 = sardine.get(remote_file2, addProps2);
			Map<String, String> addProps3 = new HashMap<String, String>(1);
			addProps3.put("Range", "bytes=" + 2 * size / 3 + "-" + size);
			String remote_file3 = Constants.REMOTEDOWNROOT
					+ fileName.replace(" ", "%20");
			fis3 = sardine.get(remote_file3, addProps3);
			try {
				raf = new RandomAccessFile(outputFile, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			FileChannel ofc = raf.getChannel();
			// One buffer serves all three streams. This works because each chunk is written out
			// before the next read reuses it.
			byte[] buffer = new byte[2048];
			int byteread = 0; // 读取的字节数
			int previous = 0;
			int progress = 0;
			long downloaded1 = 0;
			long downloaded2 = 0;
			long downloaded3 = 0;
			sendProgress(1, outputFile.getPath(), taskno2, progress, 1);
			boolean t1 = true, t2 = true, t3 = true;
			long time = System.currentTimeMillis();
			while (t1 || t2 || t3) {
				byteread = fis.read(buffer);
				if (byteread != -1) {
					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, byteread);
					ofc.position(0 + downloaded1);
					downloaded1 += byteread;
					while (byteBuffer.hasRemaining()) {
						ofc.write(byteBuffer);
					}
				} else {
					t1 = false;
				}
				byteread = fis2.read(buffer);
				if (byteread != -1) {
					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, byteread);
					ofc.position(size / 3 + downloaded2);
					downloaded2 += byteread;
					while (byteBuffer.hasRemaining()) {
						ofc.write(byteBuffer);
					}
				} else {
					t2 = false;
				}
				byteread = fis3.read(buffer);
				if (byteread != -1) {
					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, byteread);
					ofc.position(2 * size / 3 + downloaded3);
					downloaded3 += byteread;
					while (byteBuffer.hasRemaining()) {
						ofc.write(byteBuffer);
					}
				} else {
					t3 = false;
				}
				previous++;
				if (previous > 300) {
					progress = (int) ((downloaded1 + downloaded2 + downloaded3) / 3
							* 100 / (lsize));
					previous = 0;
					long speed = (downloaded1 + downloaded2 + downloaded3)
							/ (System.currentTimeMillis() - time);
					System.out.println("" + speed);
					sendProgress2(1, outputFile.getPath(), taskno2, progress,
							1, speed);
				}
				if (isRunning == false) {
					Log.i("!isRunning", "break");
					break;
				}
			}
			// The final report divides the full sum by the size, so 900 of 900 bytes gives 100.
			progress = (int) ((downloaded1 + downloaded2 + downloaded3) * 100 / Math.max(1, lsize));
			sendProgress2(2, outputFile.getPath(), taskno2, progress, 1,
					(downloaded1 + downloaded2 + downloaded3)
							/ Math.max(1, System.currentTimeMillis() - time));
			Log.i("dled size", "" + outputFile.length());
			ofc.close();
			raf.close();

			String remote3 = Constants.REMOTEDOWNROOT
					+ fileName.replace(" ", "%20");
			resources = sardine.list(remote3);
			for (DavResource res : resources) {
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.MEDIUM);
				// 2) get a String representation of the date,
				// in the format specified by the DateFormat
				// object
				String d = df.format(res.getModified());
				// 3) get the data back out
				DateFormat df2 = DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM, DateFormat.MEDIUM);
				cachedDate = df2.parse(d);
				if (outputFile.setLastModified(cachedDate.getTime()) == false) {
					Log.e("Failed", "cannot update last modified time stamp");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast("Download exception", Toast.LENGTH_SHORT);
			throw e; // the caller reports the failure
		} finally {
			closeQuietly(raf, fis, fis2, fis3);
			if (isRunning == false) {
				GenerateNotification("All downloads force stopped",
						outputFile.toString());
				throw new Exception();
			} else if (cache) {
				GenerateNotification("Cache completed", outputFile.toString());
			}
		}
		return outputFile;
	}

	/** Closes each stream that was opened, so a failed or stopped download leaks none. */
	private static void closeQuietly(Closeable... streams) {
		// A close that fails is only printed, so the remaining streams are still closed.
		for (Closeable stream : streams) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the second half of a file, from size/2 to size, on its own thread into the given
	 * output file at offset size/2. Progress posts under taskno2 every 201 reads. With which set
	 * to 2, sendProgress sets only the text and not the progress bar. start creates a new Thread
	 * on every call.
	 */
	class SpecialDownloadThread implements Runnable {

		Thread thread;
		String fileName;
		int size;
		File outputFile;
		int taskno2;

		public SpecialDownloadThread(String fn, int s, File out, int ts) {
			fileName = fn;
			size = s;
			outputFile = out;
			taskno2 = ts;
		}

		public void start() {
			thread = new Thread(this);
			thread.start();
		}

		public void run() {
			// Prepares a Looper on this worker thread, since sendProgress may create a toast here.
			Looper.prepare();
			Map<String, String> addProps2 = new HashMap<String, String>(1);
			addProps2.put("Range", "bytes=" + size / 2 + "-" + size);
			InputStream fis2;

			try {
				fis2 = sardine.get(Constants.REMOTEDOWNROOT
						+ fileName.replace(" ", "%20"), addProps2);

				RandomAccessFile raf = null;
				try {
					raf = new RandomAccessFile(outputFile, "rw");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				FileChannel ofc = raf.getChannel();
				byte[] buffer = new byte[4096];
				int byteread = 0;
				int previous = 0;
				long downloaded = 0;
				int progress = 0;
				while ((byteread = fis2.read(buffer)) != -1) {
					try {
						ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, byteread);
						ofc.position(size / 2 + downloaded);
						downloaded += byteread;
						while (byteBuffer.hasRemaining()) {
							ofc.write(byteBuffer);
						}
						previous++;
						if (previous > 200) {
							// Measured against half the size: 250 of the 500 bytes in a 1000-byte
							// file gives 50.
							progress = (int) (downloaded * 100 / (size / 2));
							previous = 0;
							sendProgress(1, outputFile.getPath(), taskno2,
									progress, 2);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// throws the progress to 100% at the end
				progress = (int) (downloaded * 100 / (size / 2));
				sendProgress(2, outputFile.getPath(), taskno2, progress, 2);
				ofc.close();
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void detectExtension(String item_ext, File file) {
		if (item_ext.equalsIgnoreCase(".mp3") || item_ext.equalsIgnoreCase(".wma")
				|| item_ext.equalsIgnoreCase(".m4a")) {
			localIntent.setDataAndType(Uri.fromFile(file), "audio/*");
			startActivity(localIntent);
		} else if (item_ext.equalsIgnoreCase(".jpeg")
				|| item_ext.equalsIgnoreCase(".jpg")
				|| item_ext.equalsIgnoreCase(".png")
				|| item_ext.equalsIgnoreCase(".gif")
				|| item_ext.equalsIgnoreCase(".tiff")) {
			localIntent.setDataAndType(Uri.fromFile(file), "image/*");
			startActivity(localIntent);
		} else if (item_ext.equalsIgnoreCase(".xls")
				|| item_ext.equalsIgnoreCase(".xlsx")
				|| item_ext.equalsIgnoreCase(".xlxt")
				|| item_ext.equalsIgnoreCase(".xlt")) {
			localIntent.setDataAndType(Uri.fromFile(file),
					"application/vnd.ms-excel");
			startActivityForResult(Intent.createChooser(localIntent, "test"), 1);
		} else if (item_ext.equalsIgnoreCase(".docx")
				|| item_ext.equalsIgnoreCase(".dot")
				|| item_ext.equalsIgnoreCase(".doc")) {
			localIntent.setDataAndType(Uri.fromFile(file), "application/msword");
			startActivityForResult(Intent.createChooser(localIntent, "test"), 1);
		} else if (item_ext.equalsIgnoreCase(".ppt")
				|| item_ext.equalsIgnoreCase(".pps")
				|| item_ext.equalsIgnoreCase(".ppa")
				|| item_ext.equalsIgnoreCase(".pptx")) {
			localIntent.setDataAndType(Uri.fromFile(file),
					"application/vnd.ms-powerpoint");
			startActivityForResult(Intent.createChooser(localIntent, "test"), 1);
		} else if (item_ext.equalsIgnoreCase(".m4v")
				|| item_ext.equalsIgnoreCase(".3gp")
				|| item_ext.equalsIgnoreCase(".wmv")
				|| item_ext.equalsIgnoreCase(".mp4")
				|| item_ext.equalsIgnoreCase(".ogg")
				|| item_ext.equalsIgnoreCase(".wav")
				|| item_ext.equalsIgnoreCase(".avi")) {
			localIntent.setDataAndType(Uri.fromFile(file), "video/*");
			startActivity(localIntent);
		} else if (item_ext.equalsIgnoreCase(".pdf")) {
			localIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
			// Only the PDF branch catches a missing viewer and answers with a toast.
			try {
				startActivity(localIntent);
			} catch (ActivityNotFoundException e) {
				showToast("Sorry, couldn't find a pdf viewer", Toast.LENGTH_LONG);
			}
		} else if (item_ext.equalsIgnoreCase(".txt")) {
			localIntent.setDataAndType(Uri.fromFile(file), "text/plain");
			startActivityForResult(Intent.createChooser(localIntent, "test"), 1);
		} else if (item_ext.equalsIgnoreCase(".htm")
				|| item_ext.equalsIgnoreCase(".xml")
				|| item_ext.equalsIgnoreCase(".html")) {
			localIntent.setDataAndType(Uri.fromFile(file), "text/*");
			startActivity(localIntent);
		} else if (item_ext.equalsIgnoreCase(".apk")) {
			localIntent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(localIntent);
		} else if (file.exists()) {
			localIntent.setAction(android.content.Intent.ACTION_VIEW);
			localIntent.setDataAndType(Uri.fromFile(file), "*/*");
			startActivity(localIntent);
			if (file.exists()) {
				showToast("Sorry, couldn't find default application to open "
						+ file.getName(), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * The extension is taken from the full path. A path without a dot makes substring(-1) throw,
	 * which leaves the extension empty.
	 */
	public void OpenFile(File file) {
		Log.i("OpenFile", "" + file);

		localIntent.setAction(android.content.Intent.ACTION_VIEW);
		String item_ext = "";
		try {
			item_ext = file.toString();
			item_ext = item_ext.substring(item_ext.lastIndexOf("."),
					item_ext.length());
		} catch (IndexOutOfBoundsException e) {
			item_ext = "";
		}
		detectExtension(item_ext, file);
	}

	/**
	 * Request 1 returns from a viewer for editable documents and uploads outputFile to ROOT.
	 * Request 2 closes the proxy's socket, stops the proxy, clears isRunning and stops the stream
	 * thread; any exception there is only printed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1) { // opened
			new Thread(new UpLoadThread()).start();
		} else if (requestCode == 2) { // streaming
			try {
				if (streamProxy.socket != null) {
					streamProxy.socket.close();
				}
				streamProxy.stop();
				isRunning = false;
				streamThread.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts 5 after a successful upload and 99 after a failed one.
	 */
	class UpLoadThread implements Runnable {
		@Override
		public void run() {
			Looper.prepare();
			createMsg(uploadFile(outputFile) ? 5 : 99, 500);
		}
	}

	/** Returns whether the file was uploaded. */
	public boolean uploadFile(File file) {
		InputStream fis = null;
		try {

			final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
				public void propertyChange(final PropertyChangeEvent event) {
					Log.v("event", "" + event.getNewValue());
				}
			};

			fis = new FileInputStream(file);
			// ProgressInputStream wraps the file stream together with its length. Its change
			// events are only logged.
			ProgressInputStream pis = new ProgressInputStream(fis, file
					.length());
			pis.addPropertyChangeListener(propertyChangeListener);
			String fileName2 = file.getName().replaceAll(" ", "%20");
			// A PUT to the current ROOT at upload time, plus the file name with spaces as %20.
			sardine.put(Constants.ROOT + fileName2, pis);
			Log.i("upload", Constants.ROOT + file.getName());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeQuietly(fis);
		}
	}

	/**********************************************************
	 * Delete
	 **********************************************************/
	class DeleteThread implements Runnable {
		/**
		 * Reads the row at mPresentDown when it runs. It posts 4 after a delete and 99 on failure;
		 * neither message relists the folder.
		 */
		public void run() {
			Looper.prepare();
			boolean result;
			result = deleteFileFromDir(Constants.ROOT
					+ ((String) recordItem.get(mPresentDown).get("name")),
					(String) recordItem.get(mPresentDown).get("type"));
			Message msg_listData;
			msg_listData = new Message();
			if (result) {
				msg_listData.what = 4;
			} else {
				msg_listData.what = 99;
			}
			handler.sendMessageDelayed(msg_listData, 100);
		}
	}

	/**********************************************************
	 * Open
	 **********************************************************/
	class OpenThread implements Runnable {
		public void run() {
			Looper.prepare();
			// Set first, since downFile treats false as a stop request and throws.
			isRunning = true;
			boolean result;
			result = open((String) recordItem.get(mPresentDown).get("name"),
					(String) recordItem.get(mPresentDown).get("type"),
					(String) recordItem.get(mPresentDown).get("size"),
					(String) recordItem.get(mPresentDown).get("date_long"));
			Message msg_listData;
			msg_listData = new Message();
			if (result) {
				msg_listData.what = 2;
			} else {
				msg_listData.what = 99;
			}
			handler.sendMessageDelayed(msg_listData, 100);
		}
	}

	/**********************************************************
	 * Download
	 **********************************************************/
	class DownLoadThread implements Runnable {
		/**
		 * isRunning is set before the download, since downFile treats false as a stop request. The
		 * name travels in the message bundle, so message 3 names the file that was downloaded even
		 * if another row is selected meanwhile.
		 */
		public void run() {
			isRunning = true;
			Looper.prepare();
			String name = (String) recordItem.get(mPresentDown).get("name");
			String type = (String) recordItem.get(mPresentDown).get("type");
			long size = Long.parseLong((String) recordItem.get(mPresentDown)
					.get("size"));
			boolean result;

			Message msg_listData;
			msg_listData = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			msg_listData.setData(bundle);

			result = download(name, type, size);

			if (result) {
				msg_listData.what = 3;
			} else {
				msg_listData.what = 99;
			}
			handler.sendMessageDelayed(msg_listData, 500);
		}
	}

	/**********************************************************
	 * Download2
	 **********************************************************/
	class DownLoadThread2 implements Runnable {
		/**
		 * Same as DownLoadThread, but through download2.
		 */
		public void run() {
			isRunning = true;
			Looper.prepare();
			String name = (String) recordItem.get(mPresentDown).get("name");
			String type = (String) recordItem.get(mPresentDown).get("type");
			long size = Long.parseLong((String) recordItem.get(mPresentDown)
					.get("size"));
			boolean result;

			Message msg_listData;
			msg_listData = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			msg_listData.setData(bundle);

			result = download2(name, type, size);

			if (result) {
				msg_listData.what = 3;
			} else {
				msg_listData.what = 99;
			}
			handler.sendMessageDelayed(msg_listData, 500);
		}
	}

	/**********************************************************
	 * Download3
	 **********************************************************/
	class DownLoadThread3 implements Runnable {
		/**
		 * Same as DownLoadThread, but through download3.
		 */
		public void run() {
			isRunning = true;
			Looper.prepare();
			String name = (String) recordItem.get(mPresentDown).get("name");
			String type = (String) recordItem.get(mPresentDown).get("type");
			long size = Long.parseLong((String) recordItem.get(mPresentDown)
					.get("size"));
			boolean result;

			Message msg_listData;
			msg_listData = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			msg_listData.setData(bundle);

			result = download3(name, type, size);

			if (result) {
				msg_listData.what = 3;
			} else {
				msg_listData.what = 99;
			}
			handler.sendMessageDelayed(msg_listData, 500);
		}
	}

	/**********************************************************
	 * Download & Un-Zip
	 **********************************************************/
	class DownLoadUnZipThread implements Runnable {
		/**
		 * Downloads with the single-stream path and then unzips on this thread. Decompress gets
		 * the zip path inside LOCALDOWNROOT, where download put the file.
		 */
		public void run() {
			isRunning = true;
			Looper.prepare();
			String name = (String) recordItem.get(mPresentDown).get("name");
			String type = (String) recordItem.get(mPresentDown).get("type");
			long size = Long.parseLong((String) recordItem.get(mPresentDown)
					.get("size"));
			boolean result;

			Message msg_listData;
			msg_listData = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			msg_listData.setData(bundle);

			result = download(name, type, size);
			if (result) {
				msg_listData.what = 22;
				// Unzips into a folder named after the file without its last extension, so
				// "photos.zip" gives LOCALDOWNROOT + "photos"; a name without a dot unzips into
				// LOCALDOWNROOT itself.
				String zipFile = Constants.LOCALDOWNROOT + name;
				Log.i("", zipFile);
				String unzipLocation = Constants.LOCALDOWNROOT
						+ name.substring(0, Math.max(name.lastIndexOf("."), 0));
				Log.i("", unzipLocation);
				Decompress d = new Decompress(zipFile, unzipLocation);
				d.unzip();
			} else {
				msg_listData.what = 99;
			}
			handler.sendMessageDelayed(msg_listData, 500);
		}
	}

	/**
	 * The worker counterpart of listFile. It lists ROOT with one retry, then posts 11 so fillFile
	 * builds rows on the UI thread from the resources written here. After two failures it clears
	 * sardine and recordItem and posts 0.
	 */
	class sardineThread implements Runnable {
		@Override
		public void run() {
			Looper.prepare();
			try {
				resources = sardine.list(Constants.ROOT);
			} catch (Exception e) {
				// no rows of an earlier listing stand in for this one
				resources = null;
				Log.e("sardine", "sardine.list error 1");
				e.printStackTrace();
			}
			if (resources == null) {
				try {
					resources = sardine.list(Constants.ROOT);
				} catch (Exception e2) {
					Log.e("sardine", "sardine.list error 2");
					e2.printStackTrace();
				}
				if (resources == null) {
					sardine = null;
					recordItem = null;
					Message msg_listData;
					msg_listData = new Message();
					msg_listData.what = 0;
					handler.sendMessageDelayed(msg_listData, 100);
				}

			}
			if (resources != null && sardine != null) {
				Message msg_listData;
				msg_listData = new Message();
				msg_listData.what = 11;
				handler.sendMessageDelayed(msg_listData, 100);
			}
		}
	}

	// 排序
	public static final class ComparatorValues implements
			Comparator<HashMap<String, Object>> {

		/**
		 * Orders rows as currDir rows first, then folders, then files, each group by name through
		 * String.compareTo. That comparison is case-sensitive, so "Zeta" sorts before "alpha".
		 */
		@Override
		public int compare(HashMap<String, Object> object1,
				HashMap<String, Object> object2) {
			String type1 = (String) object1.get("type");
			String type2 = (String) object2.get("type");

			String name1 = (String) object1.get("name");
			String name2 = (String) object2.get("name");
			int result;
			// If either row is currDir, the first row sorts ahead when it is currDir and behind
			// otherwise.
			if (type1.equals(currDir) || type2.equals(currDir)) {
				if (type1.equals(currDir)){
			        result = -1;
				}else{
					result = 1;
				}
			} else if (type1.equals(isDir) && type2.equals(isDir)) {
				if (name1.compareTo(name2) > 0) {
					result = 1;
				} else {
					result = -1;
				}
			} else if (type1.equals(isDir) || type2.equals(isDir)) {
				if (type1.equals(isDir)) {
					result = -1;
				} else {
					result = 1;
				}
			} else {
				if (name1.compareTo(name2) > 0) {
					result = 1;
				} else {
					result = -1;
				}
			}
			return result;
		}
	}

	/**
	 * Sends the remembered copy or move on the UI thread, to the current ROOT plus the remembered
	 * name. Message 7 dismisses the dialog, shows a toast and relists; message 0 shows the error
	 * dialog.
	 */
	public void PasteFile() {
		if (isExistRootCache == false)
			showToast(localResources.getString(R.string.cannotpaste_toast), Toast.LENGTH_SHORT);
		else {
			progressDialog.show();

			try {
				switch (pasteMode) {
				case 0:
					sardine.copy(SOURCEURL, Constants.ROOT + DESTINATIONFILE);
					break;
				case 1:
					sardine.move(SOURCEURL, Constants.ROOT + DESTINATIONFILE);
					break;
				}
				createMsg(7, 50);
			} catch (Exception e) {
				e.printStackTrace();
				createMsg(0, 50);
			}
		}
	}

	public Dialog RenameFile(String fileName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View layout = View.inflate(this, R.layout.create_new_folder, null);
		final EditText nameInput = (EditText) layout
				.findViewById(R.id.folder_name);
		// The field starts with the current name. The new name is used as typed, without trimming,
		// with spaces as %20.
		nameInput.setText(fileName);
		builder.setTitle(getResources().getString(R.string.rename_prompt));
		builder.setView(layout);
		final String fileName2 = fileName;

		// Rename is a WebDAV MOVE within ROOT. The listing is refreshed whether or not the move
		// succeeded; the toast says which.
		builder.setPositiveButton(localResources.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							sardine.move(Constants.ROOT + // old name
									fileName2.replaceAll(" ", "%20"),
									Constants.ROOT + // new name
											nameInput.getText().toString()
													.replaceAll(" ", "%20"));
							showToast(Constants.ROOT + nameInput.getText(), Toast.LENGTH_LONG);
						} catch (IOException e) {
							e.printStackTrace();
							showToast("Rename failed", Toast.LENGTH_LONG);
						}
						listFile();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(localResources.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	/**
	 * Remembers the source under the current ROOT and the bare name, adding a trailing slash for a
	 * folder. For example, the folder "My Docs" gives SOURCEURL = ROOT + "My%20Docs/" and
	 * DESTINATIONFILE = "My%20Docs/".
	 */
	public void CopyFile(String fileName, String type, int mode) {
		if (type.equalsIgnoreCase(isDir)) {
			SOURCEURL = Constants.ROOT + fileName.replace(" ", "%20") + "/";
			DESTINATIONFILE = fileName.replace(" ", "%20") + "/";
		} else {
			SOURCEURL = Constants.ROOT + fileName.replace(" ", "%20");
			DESTINATIONFILE = fileName.replace(" ", "%20");
		}
		isExistRootCache = true;
		pasteMode = mode;
		showToast(localResources.getString(R.string.copy_toast) + fileName, Toast.LENGTH_SHORT);
	}

	/**
	 * Posts a one-off notification under id 0 and cancels any earlier one with that id first. type
	 * serves as both ticker and title, and text as the body.
	 */
	private void GenerateNotification(String type, String text) {
		String ns = NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationManager.cancel(0);
		int icon = android.R.drawable.btn_star_big_on;
		CharSequence tickerText = type;
		Notification notification = new Notification();
		notification.icon = icon;
		notification.tickerText = tickerText;
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(WebdavList.this, Tabwidget.class);
		intent.putExtra("mode", 0);
		PendingIntent contentIntent = PendingIntent.getActivity(
				WebdavList.this, 0, intent, 0);
		notification.setLatestEventInfo(WebdavList.this, type, text,
				contentIntent);
		mNotificationManager.notify(0, notification);
	}

	// DOWNLOAD NOTIFICATION

	private void sendProgress(int flag, String filepath, int id, int progress,
			int which) {
		// Swaps in a fresh view each time, so only what this call sets is shown. Flag 1 updates a
		// running download and flag 2 marks it done, and which set to 1 also sets the bar. Each
		// download posts under its own id, so parallel downloads keep separate entries.
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		switch (flag) {
		case 1: // downloading: update message
			try {
				String title = "Downloading: " + progress + "% " + filepath;
				notification.contentView.setTextViewText(R.id.status_text,
						title);
				if (which == 1) {
					notification.contentView.setProgressBar(
							R.id.status_progress, 100, progress, false);
				}
				notification.tickerText = "Download Started";
				nm.notify(id, notification);
			} catch (Exception e) {
				showToast("e.toString()", Toast.LENGTH_SHORT);
			}
			break;
		case 2: // downloaded: remove the item, update message
			try {
				String title = "Downloaded: " + progress + "% " + filepath;
				notification.contentView.setTextViewText(R.id.status_text,
						title);
				if (which == 1) {
					notification.contentView.setProgressBar(
							R.id.status_progress, 100, progress, false);
				}
				// The ticker names only the last path segment, so ".../music/song.mp3" gives
				// "Download Completed song.mp3".
				String[] s = filepath.split("/");
				notification.tickerText = "Download Completed "
						+ s[s.length - 1];
				nm.cancel(id);
				nm.notify(id, notification);
			} catch (Exception e) {
				showToast("e.toString()", Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	private void sendProgress2(int flag, String filepath, int id, int progress,
			int which, long speed) {
		// Same as sendProgress with the speed in front of the text, for example "120KB/s
		// Downloading: 40% " followed by the path.
		notification.contentView = new RemoteViews(getPackageName(),
				R.layout.notification);
		switch (flag) {
		case 1: // downloading: update message
			try {
				String title = speed + "KB/s" + " Downloading: " + progress
						+ "% " + filepath;
				notification.contentView.setTextViewText(R.id.status_text,
						title);
				if (which == 1) {
					notification.contentView.setProgressBar(
							R.id.status_progress, 100, progress, false);
				}
				notification.tickerText = "Download Started";
				nm.notify(id, notification);
			} catch (Exception e) {
				showToast("e.toString()", Toast.LENGTH_SHORT);
			}
			break;
		case 2: // downloaded: remove the item, update message
			try {
				String title = speed + "KB/s" + " Downloaded: " + progress
						+ "% " + filepath;
				notification.contentView.setTextViewText(R.id.status_text,
						title);
				if (which == 1) {
					notification.contentView.setProgressBar(
							R.id.status_progress, 100, progress, false);
				}
				String[] s = filepath.split("/");
				notification.tickerText = "Download Completed "
						+ s[s.length - 1];
				nm.cancel(id);
				nm.notify(id, notification);
			} catch (Exception e) {
				showToast("e.toString()", Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	/**********************************************************
	 * UI Thread
	 **********************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first dismisses the progress dialog. At dept 0 it passes the key to the default
		// handling; otherwise it climbs one folder and relists. Only the climb returns true, and
		// any other key returns false.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				ret = false;
			} else if (dept == 0) {
				super.onKeyDown(keyCode, event);
			} else {
				upLevel();
				createMsg(1, 50);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Drops the last segment of ROOT together with the slash after it, so ROOT must end with a
	 * slash, as changeDirectory leaves it. For example, "dav/Docs/" is 9 characters with last
	 * segment "Docs", and 9 - 4 - 1 = 4 characters are kept, giving "dav/".
	 */
	private void upLevel() {
		progressDialog.show();
		String[] temp = Constants.ROOT.split("/");
		selectedFile = temp[temp.length - 1];
		int len = Constants.ROOT.length() - selectedFile.length();
		Constants.ROOT = Constants.ROOT.substring(0, len - 1);
		Constants.ROOT = Constants.ROOT.replaceAll(" ", "%20");
		dept--;
	}

	/**
	 * All delayed UI work goes through here, so callers on worker threads never touch views
	 * directly.
	 */
	private void createMsg(int what, long time) {
		Message msg = new Message();
		msg.what = what;
		handler.sendMessageDelayed(msg, time);
	}

	private void showToast(String msg, int len) {
		Toast t = Toast.makeText(this, msg, len);
		t.show();
	}

	/**
	 * Rejects any name that, once resolved, lands outside dir, such as "../x". The canonical
	 * target must start with dir's canonical path plus a separator. The IOException makes open and
	 * the download methods fail before any file is written.
	 */
	private File resolveInside(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		if (!target.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Created while the activity is constructed on the UI thread, so every message runs there.
	 * Worker threads and dialog buttons post here to touch views. An exception in any case is only
	 * printed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1: // listData: run sardineThread
					new Thread(new sardineThread()).start();
					break;
				case 2: // open: show where the file was cached
					// Reads the name from mPresentDown at display time, not from the message.
					showToast("Cached to: "
							+ Constants.CACHEROOT
							+ recordItem.get(mPresentDown).get("name"),
							Toast.LENGTH_SHORT);
					break;
				case 3: // download: show where the file was saved
					showToast("Downloaded to: " + Constants.LOCALDOWNROOT
							+ msg.getData().getString("name"), Toast.LENGTH_SHORT);
					break;
				case 4: // delete: show the deleted path
					showToast(Constants.ROOT
							+ recordItem.get(mPresentDown)
									.get("name") + "deleted", Toast.LENGTH_SHORT);
					break;
				case 5: // upload: upload success
					showToast("Upload write back success", Toast.LENGTH_SHORT);
					break;
				case 7: // paste completed
					progressDialog.dismiss();
					showToast(localResources.getString(R.string.paste_toast), Toast.LENGTH_SHORT);
					listFile();
					break;
				case 11: // fillFile
					// resources was filled by sardineThread just before this message was posted.
					fillFile();
					textCurrentPath.setText(Constants.ROOT.replaceAll("%20", " "));
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					break;
				case 99: // error: catching error
					showToast("Error!", Toast.LENGTH_SHORT);
					break;
				case 0: // Unknown Error
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showToast("Unknown Error", Toast.LENGTH_SHORT);
					// Clears the list so no stale rows point into the nulled recordItem.
					mFileDirList.setAdapter(null);
					textCurrentPath.setText(Constants.ROOT.replaceAll("%20", " "));
					errorDialog();
					break;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

}
