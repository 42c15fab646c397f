package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.bean.DeviceInfo;
import com.galvivo.eb01.ble.services.BleServiceImpl;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LightTest extends AppTest {
	private static final int[] BUTTONS = {R.id.btn_normal, R.id.btn_on, R.id.btn_smart,
			R.id.include_light_normal, R.id.include_light_alarm, R.id.include_light_strobe};
	private LightActivity lights;

	/** Connects and opens the light screen from the main screen's action-bar button. */
	private void openLights() {
		connect();
		MainSlidingActivity main = Robolectric.buildActivity(MainSlidingActivity.class).setup().get();
		main.findViewById(R.id.btn_right).performClick();
		lights = next(main, LightActivity.class).get();
		idle(100);
	}

	/** The car's front, back and smart light. */
	private String car() {
		return device.getFrontLight() + " " + device.getBackLight() + " " + device.getSmartLight();
	}

	/** The screen: AUTO, OFF, ON labels, then * for each highlighted button (modes, then patterns). */
	private String screen() {
		StringBuilder labels = new StringBuilder(), marks = new StringBuilder();
		for (int i = 0; i < BUTTONS.length; i++) {
			View item = lights.findViewById(BUTTONS[i]);
			if (i < 3) {
				labels.append(((TextView) item.findViewById(R.id.button)).getText()).append(' ');
			}
			marks.append(item.findViewById(R.id.background).getVisibility() == View.VISIBLE ? "*" : "-");
		}
		return labels.append(marks).toString();
	}

	/** Taps a button, lets the car answer, and checks the car's lights and the redrawn screen. */
	private void tap(int button, String car, String screen) {
		lights.findViewById(button).findViewById(R.id.button).performClick();
		for (int i = 0; i < 100 && !(car.equals(car()) && screen.equals(screen())); i++) {
			idle(20);
		}
		idle(100);
		assertEquals(car, car());
		assertEquals(screen, screen());
	}

	@Test
	public void modesAndPatternsReachTheCarAndRedraw() {
		openLights();
		assertEquals("On Off Off *--*--", screen()); // the car starts in AUTO with a steady front light
		tap(R.id.include_light_strobe, "3 0 1", "On Off Off *----*");
		tap(R.id.btn_smart, "3 1 0", "Off Off On --*--*"); // ON keeps the front pattern
		tap(R.id.btn_on, "0 0 0", "Off On Off -*----"); // OFF saves the front level
		tap(R.id.include_light_alarm, "0 0 0", "Off On Off -*----"); // no patterns while OFF
		tap(R.id.btn_smart, "3 1 0", "Off Off On --*--*"); // ON brings the saved level back
		tap(R.id.btn_normal, "0 0 1", "On Off Off *-----");
	}

	@Test
	public void onWithoutASavedLevelLightsLevelOneAndKeepsTheGear() {
		openLights();
		DeviceInfo car = MainApplication.getInstance().getCurrentDeviceInfo();
		BleServiceImpl.getInstance().setGearState(car, 2);
		waitFor(() -> car.getGearState() == 2);
		tap(R.id.btn_normal, "0 0 1", "On Off Off *-----");
		tap(R.id.btn_smart, "1 1 0", "Off Off On --**--");
		assertEquals(2, device.getGear());
	}
}
