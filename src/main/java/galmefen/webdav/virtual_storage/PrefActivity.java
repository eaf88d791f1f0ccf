/*
 * Builds its whole screen from the preferences XML resource; the preference framework stores the
 * edited values, not this class.
 */
package galmefen.webdav.virtual_storage;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the active profile's keys: ip, id, pw, rip, download_path and r_download_path,
 * and the remote downloader's password, rpw.
 */
@SuppressWarnings("deprecation")
public class PrefActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
