package com.renretro.coswheelcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.galvivo.eb01.device.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric: the manifest's launcher entry of the given package,
 * with the stand-in device in range, follows the screens it opens for a few seconds, then prints
 * the activity it reached and writes a PNG of its screen to target/screens/.
 * Run: mvn -B test -Dtest=StartApp#app (the rider's app) or -Dtest=StartApp#deviceTool.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void app() throws Exception {
		start("com.renretro.coswheelcar.");
	}

	@Test
	public void deviceTool() throws Exception {
		start("com.galvivo.eb01.");
	}

	/** Starts the launcher activity whose class lies in the package, and returns the screen it reached. */
	public static Activity start(String classPrefix) throws Exception {
		StandInDevice.install(RuntimeEnvironment.getApplication());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		Intent intent = null;
		for (ResolveInfo entry : entries) {
			if (entry.activityInfo.name.startsWith(classPrefix)) {
				intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			}
		}
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		for (int tick = 0; tick < 40; tick++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			}
		}
		System.out.println("Reached " + activity.getClass().getName());
		System.out.println("Screen " + screenshot(activity));
		return activity;
	}

	/** Draws the activity's window into target/screens/<Activity>.png and returns the file. */
	public static File screenshot(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		File file = new File(dir, activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
