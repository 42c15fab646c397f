package com.renretro.coswheelcar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.services.BleServiceImpl;
import com.galvivo.eb01.device.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: fresh singletons, the stand-in device in range, and waits that let
 * the device's radio thread and the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
	protected StandInDevice device;

	@Before
	public void setUpApp() {
		// the app's singletons outlive a test in the same class loader
		BleServiceImpl.bleService = null;
		MainApplication.instance = null;
		LocalConfig.country = "";
		device = StandInDevice.install(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDownApp() {
		device.remove();
	}

	/** Runs the main looper with real pauses until the condition holds (at most about 20 s). */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle(20);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Lets real time and the main looper's clock advance together. */
	public static void idle(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** The text of the TextView with the id under root. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Connects the app to the stand-in device the way the rider does: the device list, a tap, the info reply. */
	protected void connect() {
		ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
		ListView rows = list.get().findViewById(R.id.lv_device);
		waitFor(() -> rows.getAdapter().getCount() > 0);
		shadowOf(rows).performItemClick(0);
		waitFor(() -> list.get().isFinishing());
		list.pause().stop().destroy();
	}

	/** Starts the activity that the given one opened last, and returns its controller. */
	protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("nothing opened " + type.getSimpleName(), intent != null
				&& type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup();
	}
}
