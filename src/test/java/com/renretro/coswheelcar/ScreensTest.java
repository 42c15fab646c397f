package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class ScreensTest extends AppTest {

	@Test
	public void splashLeadsToSignIn() {
		Activity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The splash moves on after a delay, so this polls until a start is recorded; peeking
		// leaves the intent in place for the getNextStartedActivity call below.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(LoginActivity2.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void everyActivityInTheManifestOpens() throws Exception {
		connect(); // the device tool's control screen works on the connected device
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// The count is pinned, so adding or removing an activity in the manifest means changing
		// this number too.
		assertEquals(13, activities.length);
		for (ActivityInfo info : activities) {
			// Every activity gets the same extras, so screens that read a mode, a place or a
			// destination when they are created have values to read.
			Intent intent = new Intent().setClassName(info.packageName, info.name)
					.putExtra("mode", 1)
					.putExtra("lat", 1.2868).putExtra("long", 103.8545).putExtra("destination", "Marina Bay");
			Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
					.setup().get();
			idle(100);
			// Passing needs setup to run without throwing and the window to have its content
			// frame; info.name names the activity that failed.
			assertNotNull(info.name, activity.getWindow().getDecorView().findViewById(android.R.id.content));
		}
	}

	@Test
	public void drawerOpensEveryPage() {
		assertPages(AboutFragment.class);
	}

	@Test
	@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
	public void drawerOpensTheStoreInChinese() {
		assertPages(StoreFragment.class);
	}

	/** Picks each drawer row in Index_Page order and checks the page and its title. */
	private void assertPages(Class<? extends Fragment> storePage) {
		FragmentActivity main = Robolectric.buildActivity(MainSlidingActivity.class).setup().get();
		// Indexed by drawer position: 0 home, 1 trips, 2 health, 3 the locale-dependent store
		// slot, 4 about.
		Class<?>[] pages = {HomeFragment.class, TravelsFragment.class, HealthFragment.class, storePage, AboutFragment.class};
		// outside Chinese locales the store entry shows the About page, titled so
		int[] titles = {R.string.home, R.string.locus, R.string.setup,
				storePage == StoreFragment.class ? R.string.store : R.string.about, R.string.about};
		// Position 0 comes last, so the home row is picked after another page has replaced it
		// rather than while it is already showing.
		for (int position : new int[] {1, 2, 3, 4, 0}) {
			main.findViewById(R.id.btn_left).performClick();
			ListView rows = main.findViewById(R.id.drawer_list);
			shadowOf(rows).performItemClick(position);
			idle(100);
			Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			assertEquals(pages[position], page.getClass());
			// Being resumed proves the fragment transaction ran during the idle, not only that it
			// was queued.
			assertTrue(page.isResumed());
			assertEquals(main.getString(titles[position]),
					((TextView) main.findViewById(R.id.text_title)).getText().toString());
		}
	}
}
