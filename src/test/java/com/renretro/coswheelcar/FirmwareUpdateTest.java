package com.renretro.coswheelcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galvivo.eb01.MainApplication;
import com.galvivo.eb01.ble.ContentUtils;
import com.renretro.coswheelcar.UpdateFirmWare.Command;
import com.renretro.coswheelcar.UpdateFirmWare.UpdateSteps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

public class FirmwareUpdateTest extends AppTest {
	private HomeFragment home;
	private ActivityController<MainSlidingActivity> main;

	/** Connects, opens the dashboard and its disconnect dialog, whose third button starts the update. */
	private AlertDialog updateDialog() {
		ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME = 40;
		connect();
		main = Robolectric.buildActivity(MainSlidingActivity.class).setup();
		home = (HomeFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
		main.get().findViewById(R.id.btn_connection).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update firmware", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		return dialog;
	}

	private static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		idle(0);
	}

	/** Waits for the whole sequence: the device is back from its second restart with the image written. */
	private void assertUpdated() throws Exception {
		waitFor(() -> device.getRestarts() == 2 && device.isConnected() && !home.mIsUpdating);
		assertEquals(UpdateSteps.Connect_Device, home.mCurStep);
		assertFalse(device.isInBootloader());
		byte[] image;
		try (InputStream in = home.getActivity().getAssets().open("EB_DFU_Release_Target__.bin")) {
			image = new byte[in.available()];
			in.read(image);
		}
		// the device holds the image's data (after its 16-byte header) at address 0
		assertArrayEquals(Arrays.copyOfRange(image, 16, image.length), Arrays.copyOf(device.getFlash(), image.length - 16));
	}

	@Test
	public void disconnectDialogStartsTheUpdate() throws Exception {
		updateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertUpdated();
		// back in its firmware, whose info the app reads on reconnecting
		waitFor(() -> "FW_A1_V1.2_X1.5".equals(MainApplication.getInstance().getCurrentDeviceInfo().getFirewareVersion()));
	}

	@Test
	public void deviceErrorOffersWaitAndTryAgain() throws Exception {
		// the device claims to be in its boot loader, so the update starts at erase, which it refuses
		device.setFirmwareVersion("FW_A1_BOOT");
		updateDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Try to update again?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wait", first.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		press(DialogInterface.BUTTON_NEGATIVE); // sends the same frame again: refused again
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(UpdateSteps.Send_Cmd_Erase_Flash, home.mCurStep);

		device.setFirmwareVersion("FW_A1_V1.2_X1.5");
		device.dropLink(); // the app reconnects and reads the info again
		waitFor(() -> MainApplication.getInstance().getCurrentDeviceInfo().getFirewareVersion().endsWith("X1.5"));
		press(DialogInterface.BUTTON_POSITIVE); // starts over from update mode
		assertUpdated();
	}

	@Test
	public void lostFramesAreSentAgainEverySecond() throws Exception {
		AlertDialog dialog = updateDialog();
		device.outOfRange();
		waitFor(() -> !device.isConnected());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(1500);
		assertEquals(UpdateSteps.Send_Cmd_Set_Enter_UpdateMode, home.mCurStep);
		device.inRange();
		assertUpdated();
	}

	@Test
	public void resendsEndWithTheDashboard() throws Exception {
		AlertDialog dialog = updateDialog();
		device.outOfRange();
		waitFor(() -> !device.isConnected());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		int sent = ContentUtils.getCmdIndex();
		waitFor(() -> ContentUtils.getCmdIndex() > sent + 1); // the frame goes out again every second
		main.pause().stop().destroy();
		int last = ContentUtils.getCmdIndex();
		idle(2500);
		assertEquals(last, ContentUtils.getCmdIndex());
	}

	@Test
	public void sendIntervalFollowsTheResendRate() {
		HomeFragment fragment = new HomeFragment();
		ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME = 40;
		int[][] sendsRepeatsInterval = {
				{60, 7, 50}, // above 50 sends, over 10 % resent: +10
				{101, 5, 45}, // above 100 sends, at most 5 %: -5
				{8, 5, 55}, // a rise after a fall is the last change
				{101, 0, 55},
				{4, 4, 55}}; // too few sends to judge
		for (int[] c : sendsRepeatsInterval) {
			fragment.wholeSendTimes = c[0];
			fragment.wholeRepeatTimes = c[1];
			fragment.AdjustSendPackageIntervalTime();
			assertEquals(c[2], ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME);
		}
		assertEquals(4, fragment.wholeRepeatTimes); // counts are kept until they lead to a change

		// past 145 ms the interval starts over at 40 and the rider is asked to use another phone
		AlertDialog dialog = updateDialog();
		ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME = 146;
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		assertEquals("Use another phone and have a try.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(40, ContentUtils.SEND_PACKAGE_INTERVAL_MILLITIME);
	}

	@Test
	public void framesAndReplyIndex() throws Exception {
		HomeFragment fragment = new HomeFragment();
		// 41 slots as hex: 0x02, opcode, two spare, a little-endian value, 32 data bytes, check value
		StringBuilder erase = new StringBuilder("02070000aaffffff");
		for (int i = 0; i < 32; i++) {
			erase.append("00");
		}
		assertEquals(erase + "b0", fragment.MakeCommandStr(Command.Cmd_Erase_Flash, -86L));

		Method next = HomeFragment.class.getDeclaredMethod("parseNextBinIndex", String.class);
		next.setAccessible(true);
		// the reply's address (slots 4..7) plus one frame of 32 bytes
		assertEquals(128L, next.invoke(null, "0202000060000000" + "00"));
		assertEquals(0x01020304L + 32, next.invoke(null, "0202000004030201"));
		assertEquals(-1L, next.invoke(null, "02020000600000"));
		assertEquals(-1L, next.invoke(null, "020200006000zz00"));
		assertEquals(-1L, next.invoke(null, (Object) null));
	}
}
