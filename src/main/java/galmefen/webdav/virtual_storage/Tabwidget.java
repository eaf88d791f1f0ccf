/*
 * Builds a tab host whose four tabs each start one activity through an intent, then selects the
 * tab named by the launching intent.
 */
package galmefen.webdav.virtual_storage;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher: four tabs, 0 profiles, 1 WebDAV browser, 2 local files, 3 remote downloader. The
 * extra "mode" picks the tab that opens first.
 */
@SuppressWarnings("deprecation")
public class Tabwidget extends TabActivity {
	/**
	 * Static so that other classes can reach the tabs; it points at the host of the most recently
	 * created launcher.
	 */
	public static TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = getResources();
		tabHost = getTabHost();
		addTab("profiles", res.getString(R.string.tab_profiles), R.drawable.pref_48, WebdavActivity.class);
		addTab("webdav", res.getString(R.string.tab_webdav), R.drawable.dir, WebdavList.class);
		addTab("local", res.getString(R.string.tab_local), R.drawable.doc, LocalList.class);
		addTab("remote", res.getString(R.string.tab_remote), R.drawable.wired, RemoteActivity.class);
		// Without the extra, tab 0 opens.
		tabHost.setCurrentTab(getIntent().getIntExtra("mode", 0));
	}

	private void addTab(String tag, String label, int icon, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(label, getResources().getDrawable(icon))
				.setContent(new Intent(this, activity)));
	}
}
