/*
 * Shows the second preferences XML resource as an editable list; the preference framework saves
 * each change as it is made.
 */
package galmefen.webdav.virtual_storage;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the scratch keys (profile2, ip2, ...) that WebdavActivity copies into a profile slot when
 * this form returns.
 */
@SuppressWarnings("deprecation")
public class PrefActivity2 extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences2);
	}
}
