/*
 * Shows a help screen whose only view is one padded text view holding the app's full name, a blank
 * line and the about text, under the help title.
 */
package galmefen.webdav.virtual_storage;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Help: the app's name and what it does.
 */
public class AboutActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.help);
		TextView text = new TextView(this);
		text.setPadding(16, 16, 16, 16);
		text.setText(getString(R.string.app_full_name) + "\n\n" + getString(R.string.about));
		setContentView(text);
	}
}
