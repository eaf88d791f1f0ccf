/*
 * Launches Tabwidget twice through Device and checks its tab host: the four tab intents name
 * WebdavActivity, WebdavList, LocalList and RemoteActivity in that order, tab 0 is current by
 * default, and a "mode" extra of 2 selects the LocalList tab and starts that activity.
 */
package galmefen.webdav.virtual_storage;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class TabwidgetTest {
	@Test
	public void launchGivesTheFourTabsInOrderAndModePicksOne() {
		Device.launch(new Intent());
		List<String> activities = new ArrayList<String>();
		for (TabHost.TabSpec spec : Device.tabs()) {
			// getShortClassName gives names relative to the package, hence the leading dots in the
			// expected list.
			activities.add(Device.content(spec).getComponent().getShortClassName());
		}
		assertEquals("[.WebdavActivity, .WebdavList, .LocalList, .RemoteActivity]", activities.toString());
		assertEquals(0, Tabwidget.tabHost.getCurrentTab());

		Device.launch(new Intent().putExtra("mode", 2));
		assertEquals(2, Tabwidget.tabHost.getCurrentTab());
		assertEquals(LocalList.class, Device.startCurrentTab().get().getClass());
	}
}
