/*
 * Tests the trip result screen as a ride hands it over: open() sets the track list and starts
 * TravelResultActivity with the figures as extras, and look() draws it so the map loads and the
 * trip gets saved. The checks then read the shown figures, the files under dir() (the day index
 * from index(), each trip's JSON and PNG), the map markers and the share panel with its intents. A
 * second case runs on a Chinese system, with trips that have no track, and saves two trips to the
 * same day.
 */
package com.renretro.coswheelcar;

import static com.renretro.coswheelcar.RideTest.LAT;
import static com.renretro.coswheelcar.RideTest.LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics gives the screenshots and the saved PNG real pixels, so the picture file can be
 * decoded.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripResultTest extends AppTest {
	/**
	 * The folder on external storage that holds the index, each trip's JSON file and its picture.
	 */
	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "renretro");
	}

	/** Opens the result as the ride's end-trip OK does: the figures as extras, the track in the static list. */
	static TravelResultActivity open(long mileage, long seconds, long max, long average, LatLng... track) {
		// The track goes in before the activity is built, because setup() already runs the screen
		// that reads it.
		TravelResultActivity.mLL = new ArrayList<>(Arrays.asList(track));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TravelResultActivity.class)
				.putExtra("mode", 1).putExtra("mileage", mileage).putExtra("wholetime", seconds)
				.putExtra("maxspeed", max).putExtra("averagespeed", average);
		return Robolectric.buildActivity(TravelResultActivity.class, intent).setup().get();
	}

	/** The saved days: day key to trip ids. */
	static JSONObject index() throws Exception {
		// The index is a JSON object whose keys are days and whose values are arrays of trip ids.
		return new JSONObject(CWUtils.getFileString(Constants.mapDataFile));
	}

	/** Draws the screen a few times, as looking at it does, letting the map load and answer. */
	static void look(TravelResultActivity result) throws Exception {
		// Each pass draws the screen and then idles for 100 ms, so the map has time to load before
		// the test reads the saved files.
		for (int i = 0; i < 3; i++) {
			StartApp.screenshot(result);
			idle(100);
		}
	}

	@Test
	public void resultShowsSavesDrawsAndShares() throws Exception {
		LatLng start = new LatLng(LAT, LON), end = new LatLng(LAT + 0.01, LON + 0.01);
		// The figures and how they show: 3600 m as "3.60" km, 1200 s as "00:20" and ":00"
		// (hours:minutes, then seconds), and speeds divided by 1000 (25300 as "25.3").
		TravelResultActivity result = open(3600, 1200, 25300, 10800, start, new LatLng(LAT + 0.005, LON), end);
		assertEquals("30", text(result, R.id.text_savetime));
		assertEquals("3.60", text(result, R.id.text_mileage));
		assertEquals("km", text(result, R.id.milage_unit));
		assertEquals("00:20", text(result, R.id.text_wholetime));
		assertEquals(":00", text(result, R.id.text_wholetime_second));
		assertEquals("25.3", text(result, R.id.text_maxspeed));
		assertEquals("10.8", text(result, R.id.text_averagespeed));

		look(result);
		JSONObject index = index();
		assertEquals(1, index.length());
		JSONArray day = index.getJSONArray(index.keys().next());
		assertEquals(1, day.length());
		String id = day.getString(0);
		JSONObject trip = new JSONObject(CWUtils.getFileString(id));
		assertEquals(3600, trip.getInt("mileage"));
		assertEquals(1800, trip.getInt("savetime")); // 30 min, as the history reads seconds
		assertEquals(1200, trip.getInt("costtime"));
		assertEquals(25300, trip.getInt("maxspeed"));
		assertEquals(10800, trip.getInt("averagespeed"));
		// A trip's id is its begin time, and that id also names its file.
		assertEquals(id, "" + trip.getInt("begintime"));
		assertEquals(id + ".png", trip.getString("imagename"));
		String[] files = dir().list();
		Arrays.sort(files);
		// The sorted listing holds exactly three entries: the trip, its picture and the index.
		assertEquals(Arrays.asList(id, id + ".png", Constants.mapDataFile), Arrays.asList(files));
		try (FileInputStream png = new FileInputStream(new File(dir(), id + ".png"))) {
			assertNotNull(BitmapFactory.decodeStream(png));
		}
		List<LatLng> markers = new ArrayList<>();
		for (Marker marker : ((MapView) result.findViewById(R.id.trip_map)).getMap().getMapScreenMarkers()) {
			markers.add(marker.getPosition());
		}
		// Markers sit on the first and last points only, not on the middle one.
		assertEquals(Arrays.asList(start, end), markers);

		View panel = result.findViewById(R.id.include_share), cancel = result.findViewById(R.id.btn_cancel_share);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		result.findViewById(R.id.btn_right).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals(View.VISIBLE, result.findViewById(R.id.btn_share_twitter).getVisibility());
		// On the default system Twitter is offered and WeChat is hidden.
		assertEquals(View.INVISIBLE, result.findViewById(R.id.btn_share_weixin).getVisibility());
		result.findViewById(R.id.btn_share_twitter).performClick();
		// Sharing starts a chooser that wraps an ACTION_SEND intent carrying the text and the
		// saved picture.
		Intent chooser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Twitter", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("My renretro travel trace!\nhttp://www.travelapp.example", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(dir(), id + ".png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		cancel.performClick();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(View.INVISIBLE, cancel.getVisibility());
	}

	/** Short trips without a track, on a Chinese system: m and h:m:s figures, no time saved, no picture, the day's list. */
	@Test
	@Config(qualifiers = "zh-rCN")
	public void shortTripsWithoutTrack() throws Exception {
		// 999 m stays in metres, and 3725 s is 1 h 2 min 5 s, which shows as "01:02" and ":05".
		TravelResultActivity result = open(999, 3725, 12700, 900, new LatLng[0]);
		assertEquals("0", text(result, R.id.text_savetime));
		assertEquals("999", text(result, R.id.text_mileage));
		assertEquals("m", text(result, R.id.milage_unit));
		assertEquals("01:02", text(result, R.id.text_wholetime));
		assertEquals(":05", text(result, R.id.text_wholetime_second));
		assertEquals("12.7", text(result, R.id.text_maxspeed));
		assertEquals("0.9", text(result, R.id.text_averagespeed));
		look(result);
		String first = index().getJSONArray(index().keys().next()).getString(0);
		// With no track there is no picture file.
		assertFalse(new File(dir(), first + ".png").exists());

		result.findViewById(R.id.btn_right).performClick();
		// On the Chinese system Facebook is hidden, and WeChat can be tapped.
		assertEquals(View.INVISIBLE, result.findViewById(R.id.btn_share_facebook).getVisibility());
		result.findViewById(R.id.btn_share_weixin).performClick();
		assertEquals("Wechat", shadowOf(result).getNextStartedActivity().getStringExtra(Intent.EXTRA_TITLE));

		// The wait makes the second trip's begin time, and so its id, differ from the first one's.
		Thread.sleep(1000);
		look(open(500, 60, 15000, 30000, new LatLng[0]));
		JSONObject index = index();
		assertEquals(1, index.length());
		JSONArray day = index.getJSONArray(index.keys().next());
		// Both trips share one day key and are kept in the order they were saved.
		assertEquals(2, day.length());
		assertEquals(first, day.getString(0));
		assertTrue(new File(dir(), day.getString(1)).exists());
	}
}
