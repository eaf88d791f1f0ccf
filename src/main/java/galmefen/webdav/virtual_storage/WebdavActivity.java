/*
 * Manages a list of saved server profiles and lets the user select, add, edit and delete them, and
 * shows how much external storage is used. Each profile lives in its own private preferences file
 * named "profile" plus a one-based index, and the number of profiles is kept under "count" in the
 * "profile_count" file. Selecting a row copies that profile into the default preferences as the
 * active one. Adding and editing work through scratch keys ending in "2" in the default
 * preferences: these are filled first, PrefActivity2 is opened, and onActivityResult copies the
 * scratch keys back into a profile file.
 */
package galmefen.webdav.virtual_storage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Main screen activity; the static fields Upload_Path and currentPos are read and written through
 * the class rather than an instance.
 */
@SuppressLint("NewApi")
public class WebdavActivity extends Activity {
	/** Area of the reused variables **/
	private static final int addProfile=1;
	private static final int helpMenu=3;
	private static final int exitMenu=4;
	/**
	 * Request code for editing an existing profile; no menu item uses it.
	 */
	private static final int prefMenu = 2;
	/**
	 * Zero-based row of the profile being edited, set just before PrefActivity2 is started so
	 * onActivityResult knows which profile file to overwrite.
	 */
	public static int currentPos = 0;
	/**
	 * One Intent reused for each activity launch; its target class is reset with setClass before
	 * each use.
	 */
	Intent localIntent;
	/**
	 * Set once in onCreate from the active profile's "ip" value, or "n/a" if none has been
	 * selected.
	 */
	public static String Upload_Path = null;
	// ProgressBar : show storage usage
	ProgressBar myBar;
	TextView myTextView;
	SharedPreferences preferences;
	private ListView listview ;
	public MyAdapter adapter;
	/** End of the reused variables **/

	/** Area of Override **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Network calls on the main thread raise errors under the default StrictMode policy on
		// newer releases, and permitAll turns those checks off for this thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		this.setTitle(this.getResources().getString(R.string.app_full_name));
		localIntent = new Intent();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		/** IP Address **/
		Upload_Path=preferences.getString("ip", "n/a");

		// Must run before getSize and listview_setup, because both use the views that this call
		// looks up.
		findView();

		/** Get storage info **/
		getSize();

		/** Setup the list **/
		adapter = new MyAdapter(this);
		listview_setup();
		refresh_listview();
	}

	/**
	 * Rebuilds the row labels from the profile files, each shown as its one-based index and name,
	 * for example "2 Office". The stored selection is checked again after rebuilding so the active
	 * profile stays highlighted.
	 */
	private void refresh_listview() {
		int count = getSharedPreferences("profile_count", MODE_PRIVATE).getInt("count", 0);
		adapter.arr.clear();
		// With a count of zero the list is cleared but notifyDataSetChanged is not called from
		// here.
		if( count > 0) {
			for(int i=0;i<count;i++) {
				SharedPreferences diff_pref= getSharedPreferences("profile"+(i+1), MODE_PRIVATE);
				adapter.arr.add((i+1) + " " +   diff_pref.getString("profile", "n/a") );
			}
			adapter.notifyDataSetChanged() ;
		}

		/* Position: Zero based */
		listview .setItemChecked(preferences.getInt("position", 0), true) ;
	}
	/**
	 * Sets up single-choice mode, the adapter and the click handlers: a short tap selects a
	 * profile and a long press opens the edit/delete dialog.
	 */
	private void listview_setup() {
		listview .setChoiceMode(ListView.CHOICE_MODE_SINGLE) ;
		listview .setAdapter(adapter) ;
		listview .setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Copies every field of the tapped profile into the default preferences, which become
			// the active profile, and stores the row as "position" so refresh_listview can check
			// it again later.
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int pos, final long rowId) {

				/* Get data corresponding position */
				SharedPreferences diff_pref= getSharedPreferences("profile"+(pos+1), MODE_PRIVATE);
				String profile = diff_pref.getString("profile", "n/a");
				String ip = diff_pref.getString("ip", "n/a");
				String id = diff_pref.getString("id", "n/a");
				String pw = diff_pref.getString("pw", "n/a");
				String rip = diff_pref.getString("rip", "n/a");
				String download_path = diff_pref.getString("download_path", "n/a");
				String r_download_path = diff_pref.getString("r_download_path", "n/a");

				/* Display info */
				showToast((pos+1) + " Profile: " + profile + " URL: " + ip + ", id: " + id + ", Remote IP: " + rip, Toast.LENGTH_SHORT);

				/* Update preferences */
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("profile", profile);
				editor.putString("ip", ip);
				editor.putString("id", id);
				editor.putString("pw", pw);
				editor.putString("rip", rip);
				editor.putString("download_path", download_path);
				editor.putString("r_download_path", r_download_path);
				editor.putInt("position", pos);
				editor.commit();

			}


		});

		/** Long click opens the profile settings dialog **/
		listview .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				createFunctionDialog(position).show();
				// Consumes the long press, so the row is not also clicked (which would select it).
				return true;
			}
		});

	}
	/**
	 * Builds the Edit/Delete dialog for the row at pos, and each list entry shows its icon to the
	 * left of its label.
	 */
	private Dialog createFunctionDialog(final int pos) {
		IconItem[] items = new IconItem[] {
				new IconItem("Edit", R.drawable.edit_32),
				new IconItem("Delete", R.drawable.trash_32),
		};

		// The ArrayAdapter shows each IconItem through its toString, and the getView override then
		// adds the item's icon to the same text view.
		ListAdapter dialogAdapter = new ArrayAdapter<IconItem>(
				this,
				android.R.layout.select_dialog_item,
				android.R.id.text1,
				items){
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				//put the image on the text view
				TextView tv = (TextView)v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				return v;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.pref_48);
		builder.setTitle("Profile settings");
		builder.setAdapter( dialogAdapter, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int item ) {
				switch( item )
				{
				case 0: /* Edit */
				{
					// The scratch keys must be filled from the chosen profile before PrefActivity2
					// opens, so that the editor starts with that profile's current values.
					UpdatePref2(pos);
					localIntent.setClass(WebdavActivity.this, PrefActivity2.class);
					// Must be set before the editor starts, because onActivityResult reads it to
					// choose which profile file receives the edited values.
					currentPos = pos;
					startActivityForResult(localIntent, prefMenu);
				}
				break;
				case 1: {/* Delete */
					Resources localResources = getResources();
					AlertDialog.Builder confirm = new AlertDialog.Builder(WebdavActivity.this);
					confirm.setMessage(localResources.getString(R.string.delete_confirm));
					confirm.setIcon(R.drawable.help_48);

					confirm.setTitle(localResources.getString(R.string.prompt));
					confirm.setPositiveButton(localResources.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,  int which) {
							dialog.dismiss();

							adapter.arr.clear();
							SharedPreferences prof_pref= getSharedPreferences("profile_count", MODE_PRIVATE);
							int count=prof_pref.getInt("count", 0);

							/* Shift the following profiles down by one slot */
							for( int i=pos ; ; i++ ){
								if( count == i ) {
									/* Erase the slot past the last profile */
									SharedPreferences diff_pref= getSharedPreferences("profile"+(i+1), MODE_PRIVATE);
									diff_pref.edit().clear().commit();

									SharedPreferences.Editor editor = preferences.edit();
									// The stored selection moves up one row only when a row above
									// it was deleted.
									if (pos < preferences.getInt("position", 0))
										editor.putInt("position", preferences.getInt("position", 0)-1);
									editor.commit();
									listview .setItemChecked(preferences.getInt("position", 0), true);
									break;
								}
								SharedPreferences diff_pref= getSharedPreferences("profile"+(i+1), MODE_PRIVATE);
								SharedPreferences diff_pref_next= getSharedPreferences("profile"+(i+2), MODE_PRIVATE);

								SharedPreferences.Editor editor = diff_pref.edit();
								editor.putString("profile", diff_pref_next.getString("profile", "n/a"));
								editor.putString("ip", diff_pref_next.getString("ip", "n/a"));
								editor.putString("id", diff_pref_next.getString("id", "n/a"));
								editor.putString("pw", diff_pref_next.getString("pw", "n/a"));
								editor.putString("rip", diff_pref_next.getString("rip", "n/a"));
								editor.putString("download_path", diff_pref_next.getString("download_path", "n/a"));
								editor.putString("r_download_path", diff_pref_next.getString("r_download_path", "n/a"));
								editor.commit();
							}
							/* Update count  */
							count -= 1;
							SharedPreferences.Editor editor = prof_pref.edit();
							editor.putInt("count", count);
							editor.commit();

							/* Present */
							adapter.notifyDataSetChanged() ;
							// Rebuilds the labels from the shifted files so the row numbers close
							// the gap left by the deleted profile.
							refresh_listview();
						}
					});
					confirm.setNegativeButton(localResources.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					confirm.create().show();
				}
				}
			}
		} );

		return builder.create();
	}

	private void findView() {
		myBar = (ProgressBar) findViewById(R.id.myProgressBar1);
		myTextView = (TextView) findViewById(R.id.myTextView1);
		listview = (ListView) findViewById(R.id.listview) ;
	}

	/**
	 * Deletes only the direct entries of the cache directory and does not recurse into
	 * subdirectories; the toast is shown even when the directory does not exist.
	 */
	public void clearcache_btn_onClick(View view) {
		/* Clear cache directory */
		File dir = new File(Constants.CACHEROOT);
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				new File(dir, children[i]).delete();
			}
		}
		showToast("Cached files has been cleared", Toast.LENGTH_SHORT);
	}
	/** Add + button onclick **/
	public void addacc_btn_onClick(View view) {
		// Caps the list at 100 profiles; the same check is repeated in the menu handler.
		int count = getSharedPreferences("profile_count", MODE_PRIVATE).getInt("count", 0);
		if( count == 100 )
			showToast("Maximum 100 profiles", Toast.LENGTH_SHORT);
		else {
			// Fills the scratch keys with placeholder values so that PrefActivity2 opens a blank
			// profile.
			ClearPref2();
			localIntent.setClass(this, PrefActivity2.class);
			startActivityForResult(localIntent, addProfile);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		if(requestCode == addProfile) {
			/** Add profile **/
			SharedPreferences prof_pref= getSharedPreferences("profile_count", MODE_PRIVATE);
			int count=prof_pref.getInt("count", 0);

			// The new count doubles as the one-based index of the new file. For example, with 2
			// profiles the count becomes 3 and the values go into "profile3".
			count += 1;
			SharedPreferences.Editor editor = prof_pref.edit();
			editor.putInt("count", count);
			editor.commit();

			/** Add profile indexed preference **/
			SharedPreferences diff_pref= getSharedPreferences("profile"+(count), MODE_PRIVATE);
			editor = diff_pref.edit();
			editor.putString("profile", preferences.getString("profile2", "n/a"));
			editor.putString("ip", preferences.getString("ip2", "n/a"));
			editor.putString("id", preferences.getString("id2", "n/a"));
			editor.putString("pw", preferences.getString("pw2", "n/a"));
			editor.putString("rip", preferences.getString("rip2", "n/a"));
			editor.putString("download_path", preferences.getString("download_path2", "n/a"));
			editor.putString("r_download_path", preferences.getString("r_download_path2", "n/a"));
			editor.commit();

			refresh_listview();
		}
		else if( requestCode == prefMenu){
			// currentPos is zero-based and profile files are one-based, hence the +1.
			SharedPreferences diff_pref= getSharedPreferences("profile"+(currentPos+1), MODE_PRIVATE);
			SharedPreferences.Editor editor = diff_pref.edit();
			editor.putString("profile", preferences.getString("profile2", "n/a"));
			editor.putString("ip", preferences.getString("ip2", "n/a"));
			editor.putString("id", preferences.getString("id2", "n/a"));
			editor.putString("pw", preferences.getString("pw2", "n/a"));
			editor.putString("rip", preferences.getString("rip2", "n/a"));
			editor.putString("download_path", preferences.getString("download_path2", "n/a"));
			editor.putString("r_download_path", preferences.getString("r_download_path2", "n/a"));
			editor.commit();

			refresh_listview();
		}

	}


	/** onclick functions **/
	public void wifi_btn_onClick(View view) {
		this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	/**
	 * Clears every profile file and the count. The active profile copied into the default
	 * preferences stays in place.
	 */
	public void clearPref_btn_onClick(View view) {
		int count = getSharedPreferences("profile_count", MODE_PRIVATE).getInt("count", 0);
		if( count > 0) {
			for(int i=0;i<count;i++) {
				SharedPreferences diff_pref= getSharedPreferences("profile"+(i+1), MODE_PRIVATE);
				diff_pref.edit().clear().commit();
			}
		}

		getSharedPreferences("profile_count", MODE_PRIVATE).edit().clear().commit();
		adapter.arr.clear();
		adapter.notifyDataSetChanged();
	}


	/**
	 * Opens the active profile's download folder, or external storage if none is stored, by
	 * setting the shared starting folder and switching to the tab at index 2.
	 */
	public void gotoDledPath_btn_onClick(View view) {
		String download_path = preferences.getString("download_path", Environment.getExternalStorageDirectory().toString());
		LocalList.mPresentFile = new File(download_path);
		Tabwidget.tabHost.setCurrentTab(2);


	}

	/** Menu button onclick **/
	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Resources localResources = getResources();
		// The third argument sets the order of the menu items, so they appear as add, help, exit,
		// stop even though they are added in a different order.
		menu.add(Menu.NONE, addProfile, Menu.FIRST, localResources.getString(R.string.addProfile)) .setIcon(R.drawable.add);
		menu.add(Menu.NONE, exitMenu, 3, localResources.getString(R.string.exit)) .setIcon(R.drawable.exit_48);
		menu.add(Menu.NONE, helpMenu, 2, localResources.getString(R.string.help)) .setIcon(R.drawable.help_48);
		// Item ID 5 has no named constant; onOptionsItemSelected matches it by its literal value.
		menu.add(Menu.NONE, 5, 4, "Stop all running tasks") .setIcon(R.drawable.remove);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// Same flow as the add button: enforce the 100-profile cap, reset the scratch keys and
		// start the editor.
		case addProfile:{
			int count = getSharedPreferences("profile_count", MODE_PRIVATE).getInt("count", 0);
			if( count == 100 )
				showToast("Maximum 100 profiles", Toast.LENGTH_SHORT);
			else {
				ClearPref2();
				localIntent.setClass(this, PrefActivity2.class);
				startActivityForResult(localIntent, addProfile);
			}
		}
		break;
		case helpMenu:
			localIntent.setClass(this, AboutActivity.class);
			this.startActivity(localIntent);
			break;
		case exitMenu:
			/* Exit */
			exitDialog();
			break;
		case 5:
			// Clears the shared running flag that WebdavList exposes.
			WebdavList.isRunning=false;
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// On the first Back press the default handling still runs, but false is returned.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			super.onKeyDown(keyCode, event);
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/** Exit dialog **/
	public void exitDialog() {
		Resources localResources = getResources();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(localResources.getString(R.string.finish_confirm));

		dialog.setTitle(localResources.getString(R.string.prompt));
		dialog.setPositiveButton(localResources.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,  int which) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.setNegativeButton(localResources.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	}

	/**
	 * Shows used space as a percentage of the bar's maximum. For example, with a maximum of 100, a
	 * total of 8000 MB and 2000 MB available, 100 * 2000 / 8000 = 25, so the bar is set to 75. If
	 * no card is mounted, the bar and text stay cleared.
	 */
	private void getSize() {
		myTextView.setText("");
		myBar.setProgress(0);
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs statfs = new StatFs(path.getPath());
			long blocSize = statfs.getBlockSize();
			long totalBlocks = statfs.getBlockCount();
			long availaBlock = statfs.getAvailableBlocks();
			long total = totalBlocks * blocSize;
			long available = availaBlock * blocSize;
			// The product is taken in long before dividing, so large byte counts do not wrap
			// around the int range.
			long maxValue = myBar.getMax() * available / total;
			myBar.setProgress(100 - (int) maxValue);
			String Text = "Total Space" + total / 1024 / 1024 + "MB\n"
					+ "Available Space:" + available / 1024 / 1024 + "MB";
			myTextView.setText(Text);
		} else if (status.equals(Environment.MEDIA_REMOVED)) {
			showToast("SDCARD not exists", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * The placeholder URL and paths are only default values shown in the editor for a new profile.
	 */
	private void ClearPref2(){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("profile2", "");
		editor.putString("ip2", "http://xxx.xxx.xxx.xxx/webdav/");
		editor.putString("id2", "");
		editor.putString("pw2", "");
		editor.putString("rip2", "");
		editor.putString("download_path2", "/mnt/sdcard/WEBDAV_VIRTUAL_STORAGE/");
		editor.putString("r_download_path2", "D:\\MyDownload\\");
		editor.commit();
	}

	/**
	 * Copies profile position+1 into the scratch keys so the editor can show and change it without
	 * touching the stored profile until the result comes back.
	 */
	private void UpdatePref2(int position) {
		SharedPreferences diff_pref= getSharedPreferences("profile"+(position+1), MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("profile2", diff_pref.getString("profile", "n/a"));
		editor.putString("ip2", diff_pref.getString("ip", "n/a"));
		editor.putString("id2", diff_pref.getString("id", "n/a"));
		editor.putString("pw2", diff_pref.getString("pw", "n/a"));
		editor.putString("rip2", diff_pref.getString("rip", "n/a"));
		editor.putString("download_path2", diff_pref.getString("download_path", "n/a"));
		editor.putString("r_download_path2", diff_pref.getString("r_download_path", "n/a"));
		editor.commit();
	}

	/**
	 * Shows the same prompt as exitDialog, but both buttons only close the dialog.
	 */
	public void confirmDialog() {
		Resources localResources = getResources();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(localResources.getString(R.string.finish_confirm));

		dialog.setTitle(localResources.getString(R.string.prompt));
		dialog.setPositiveButton(localResources.getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,  int which) {
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(localResources.getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();
	}
	private void showToast(String msg, int len) {
		Toast t = Toast.makeText(this, msg, len);
		t.show();
	}

	/**
	 * Backs the list view with the row labels in arr, which refresh_listview and the delete
	 * handler fill. getItem returns the row index instead of the label.
	 */
	private class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		public ArrayList<String> arr;

		public MyAdapter(Context context){
			this.context = context;
			inflater = LayoutInflater.from(context);
			arr = new ArrayList<String>();
		}
		@Override
		public int getCount() {
			return arr.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are inflated only when there is no view to reuse; otherwise the recycled row
			// just gets new text.
			if(view == null)
				view = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
			TextView profileItem = (TextView)view.findViewById(android.R.id.text1);

			profileItem.setText(arr.get(position)) ;
			return view;
		}
	}




	/**
	 * Pairs a dialog label with a drawable resource ID, and toString returns the label, which is
	 * the text ArrayAdapter shows.
	 */
	private class IconItem {
		public IconItem(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}
		public final String text;
		public final int icon;
		public String toString() {
			return text;
		}
	}

}
