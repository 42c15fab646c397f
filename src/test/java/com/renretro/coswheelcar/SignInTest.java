/*
 * Checks the sign-in screen, LoginActivity2. It covers which sign-in groups show under each system
 * locale, the labels the two visible sign-in buttons get back, and where the skip and website
 * buttons lead. It also checks that a location explanation is shown and must be accepted before
 * the permission request, and that a granted location fills LocalConfig.country. SingaporeGeocoder
 * replaces the platform geocoder only in the test that names it in @Config shadows, so the country
 * comes from a fixed box instead of a lookup service.
 */
package com.renretro.coswheelcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SignInTest extends AppTest {

	/** A geocoder that knows one country: Singapore, by its bounding box. */
	@Implements(Geocoder.class)
	public static class SingaporeGeocoder {
		/**
		 * Robolectric calls this in place of Geocoder.getFromLocation; maxResults is ignored, and
		 * at most one address ever comes back.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> found = new ArrayList<>();
			// The bounds are strict, so a point on an edge counts as outside. For example, 1.2868,
			// 103.8545 lies inside and yields Singapore, while 48.8566, 2.3522 lies outside and
			// yields an empty list.
			if (latitude > 1.15 && latitude < 1.48 && longitude > 103.6 && longitude < 104.1) {
				Address address = new Address(Locale.ENGLISH);
				address.setCountryName("Singapore");
				found.add(address);
			}
			return found;
		}
	}

	/**
	 * The results keep the order of ids so they can be compared with assertArrayEquals.
	 */
	private static int[] visibility(Activity signIn, int... ids) {
		int[] shown = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			shown[i] = signIn.findViewById(ids[i]).getVisibility();
		}
		return shown;
	}

	@Test
	public void buttonsSignInSkipAndOpenTheWebsite() {
		Activity signIn = Robolectric.buildActivity(LoginActivity2.class).setup().get();
		// Outside Chinese locales the first two groups show and the last two are hidden.
		assertArrayEquals(new int[] {View.VISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE},
				visibility(signIn, R.id.group_login_facebook, R.id.group_login_twitter, R.id.group_login_qq, R.id.group_login_weixin));

		Button facebook = signIn.findViewById(R.id.btn_login_facebook);
		Button twitter = signIn.findViewById(R.id.btn_login_twitter);
		// Clearing the labels first means the assertions below prove that the clicks set them, not
		// the layout.
		facebook.setText("");
		twitter.setText("");
		// each answer of the sign-in service sets the label from the platform's state: signed out
		signIn.findViewById(R.id.btn_login_facebook).performClick();
		signIn.findViewById(R.id.btn_login_twitter).performClick();
		// The answers arrive through the main looper, so it must run before the labels are read.
		idle(50);
		assertEquals("Facebook", facebook.getText().toString());
		assertEquals("Twitter", twitter.getText().toString());

		signIn.findViewById(R.id.btn_skip).performClick();
		assertEquals(MainSlidingActivity.class.getName(),
				shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
		signIn.findViewById(R.id.btn_renretro).performClick();
		Intent web = shadowOf(signIn).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Only the scheme is pinned; the address itself is not checked.
		assertEquals("http", web.getData().getScheme());
	}

	@Test
	@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
	public void aChineseSystemOffersQqAndWechat() {
		Activity signIn = Robolectric.buildActivity(LoginActivity2.class).setup().get();
		assertArrayEquals(new int[] {View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE},
				visibility(signIn, R.id.group_login_facebook, R.id.group_login_twitter, R.id.group_login_qq, R.id.group_login_weixin));
	}

	@Test
	public void theLocationExplanationComesBeforeThePermissionRequest() {
		Activity signIn = Robolectric.buildActivity(LoginActivity2.class).setup().get();
		// The explanation dialog is already up after setup, and no permission has been requested
		// yet.
		AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This app needs location access", shadowOf(explanation).getTitle().toString());
		assertNull(shadowOf(signIn).getLastRequestedPermission());

		// Accepting the explanation is what triggers the request, once the looper has run.
		explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		ShadowActivity.PermissionsRequest request = shadowOf(signIn).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
		// The request code is pinned at 123.
		assertEquals(123, request.requestCode);
	}

	@Test
	@Config(shadows = SingaporeGeocoder.class)
	public void aLocationFillsTheCountry() {
		// With the permission already granted, no explanation dialog appears, as checked below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location older = new Location(LocationManager.GPS_PROVIDER);
		older.setLatitude(48.8566);
		older.setLongitude(2.3522);
		older.setTime(System.currentTimeMillis() - 60000);
		Location marinaBay = new Location(LocationManager.NETWORK_PROVIDER);
		marinaBay.setLatitude(1.2868);
		marinaBay.setLongitude(103.8545);
		marinaBay.setTime(System.currentTimeMillis());
		// The older fix, outside the geocoder's box, is delivered first and the newer one, inside
		// it, second; Singapore results only if the newer fix is used.
		shadowOf(locations).simulateLocation(older);
		shadowOf(locations).simulateLocation(marinaBay);

		// The activity is not kept, because only the shared LocalConfig.country is checked.
		Robolectric.buildActivity(LoginActivity2.class).setup();
		idle(50);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// the newest fix decides
		assertEquals("Singapore", LocalConfig.country);
	}
}
