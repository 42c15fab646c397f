/*
 * Opens the forgot-password and register panels of the login screen. It checks that only one panel
 * is open at a time, that opening one dims the title and slides the form up by the panel's 360 px,
 * and that closing slides the form back. The screen is drawn with real traversals so the slides
 * run, and each tap waits 500 ms for its slide to end.
 */
package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

/** The classic login screen, drawn as on a device so that its slide animations run (1080 x 1920 px). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LoginPanelsTest extends AppTest {
	private Activity login;

	@Before
	public void openLogin() {
		// This switch is static, so the After method turns it off to keep other tests drawing as
		// usual.
		ShadowView.setUseRealDrawTraversals(true);
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CWUtils.init(login);
	}

	@After
	public void drawAsUsual() {
		ShadowView.setUseRealDrawTraversals(false);
	}

	private void tap(int id) {
		login.findViewById(id).performClick();
		idle(500);
	}

	/** Heights of the forgot-password and register panels. */
	private String panels() {
		return login.findViewById(R.id.layout_forgetpw).getHeight() + " " + login.findViewById(R.id.layout_regist).getHeight();
	}

	@Test
	public void panelsOpenAndCloseOneAtATime() {
		View title = login.findViewById(R.id.title_head);
		tap(R.id.btn_forget_pw);
		assertEquals("360 0", panels());
		assertEquals(0.2f, title.getAlpha(), 0);
		// Tapping register while the other panel is open closes it rather than switching; a second
		// tap then opens register.
		tap(R.id.btn_register);
		assertEquals("0 0", panels());
		assertEquals(1f, title.getAlpha(), 0);
		tap(R.id.btn_register);
		assertEquals("0 360", panels());
		// the group's own register button shares the toggle's id, and registers instead of closing
		login.findViewById(R.id.include_register).findViewById(R.id.btn_register).performClick();
		idle(500);
		assertEquals("0 360", panels());
		tap(R.id.btn_forget_pw);
		assertEquals("0 0", panels());

		tap(R.id.btn_skip);
		assertEquals(MainSlidingActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theFormSlidesBackAfterEachPanelAndATapOnItClosesThePanel() {
		View title = login.findViewById(R.id.title_head);
		float titleY = title.getY();
		tap(R.id.btn_register);
		assertEquals(titleY - 360, title.getY(), 0);
		// Taps on the form close an open panel: the title here, the user name field below.
		tap(R.id.title_head);
		assertEquals("0 0", panels());
		assertEquals(titleY, title.getY(), 0);

		tap(R.id.btn_forget_pw);
		tap(R.id.login_usr_name);
		assertEquals("0 0", panels());
		assertEquals(titleY, title.getY(), 0);
	}
}
