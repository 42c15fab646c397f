/*
 * Checks the main screen's trip history page against trips written straight to storage. save()
 * writes the layout the page reads: the index file Constants.mapDataFile maps a day number to an
 * array of trip ids, each id names a JSON record file, and an optional PNG named after the id sits
 * in TripResultTest.dir(). page() opens a drawer page, and picking page 0 and then page 1 makes
 * the page load again. The tests cover one day's rows and totals, paging between days and stopping
 * at both ends, and an index that names a missing trip or cannot be read.
 */
package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripHistoryTest extends AppTest {
	/**
	 * Days count from the epoch, 86400 seconds each. DAY2 is three days after DAY1, so paging
	 * right must skip the empty days between them.
	 */
	static final int DAY1 = 20000, DAY2 = 20003;

	/** Saves a trip as the result screen does: its record file, its id in the day's list, and a picture if given. */
	static void save(int day, int second, int mileage, int saveTime, int costTime, int max, int average, boolean picture)
			throws Exception {
		// The id is the start in epoch seconds: DAY1 with 45300 gives 20000 × 86400 + 45300 =
		// 1728045300. The same value serves as the record's begintime and as its image name.
		long id = day * 86400L + second;
		JSONObject index = TripResultTest.index();
		JSONArray ids = index.optJSONArray("" + day);
		// The id is appended to any array the day already has, so several trips can share a day;
		// both the day and the id are stored as strings.
		index.put("" + day, (ids == null ? new JSONArray() : ids).put("" + id));
		CWUtils.writeFile(Constants.mapDataFile, index.toString());
		CWUtils.writeFile("" + id, new JSONObject().put("mileage", mileage).put("savetime", saveTime)
				.put("begintime", id).put("costtime", costTime).put("maxspeed", max).put("averagespeed", average)
				.put("imagename", id + ".png").toString());
		if (picture) {
			try (FileOutputStream out = new FileOutputStream(new File(TripResultTest.dir(), id + ".png"))) {
				// Only the picture's existence matters: with it the row's image_trace shows, and
				// without it the image stays hidden.
				Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.BLUE);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/** Opens the main screen's drawer and picks a page (1: the trips). */
	static MainSlidingActivity page(MainSlidingActivity main, int position) {
		// The btn_left looked up here is the one inside action_title.
		main.findViewById(R.id.action_title).findViewById(R.id.btn_left).performClick();
		shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(position);
		idle(200);
		return main;
	}

	static String date(int day) {
		// The day times 86400000 ms is formatted in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(day * 86400000L));
	}

	@Test
	public void tripsOfADayAndItsTotal() throws Exception {
		// Trace of the first row: 2450 m shows as "2.5 km", 90 s for both times shows as "1.5 m",
		// and the speeds 36000 and 18000 show as "36.0" and "18.0" km/h.
		save(DAY1, 45300, 2450, 90, 90, 36000, 18000, true);
		save(DAY2, 3600, 850, 45, 45, 15000, 12000, false);
		save(DAY2, 7260, 680, 0, 600, 16000, 14000, false);
		MainSlidingActivity main = page(Robolectric.buildActivity(MainSlidingActivity.class).setup().get(), 1);
		ListView list = main.findViewById(R.id.travel_listview);
		// The page opens on the first day that has trips.
		assertEquals(date(DAY1), text(main, R.id.text_date));
		assertEquals("2.5", text(main, R.id.text_wholemiles));
		assertEquals("km", text(main, R.id.km));
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("12:35", text(row, R.id.time));
		assertEquals("2.5 km", text(row, R.id.travel_distance) + " " + text(row, R.id.travel_distance_unit));
		assertEquals("2.5 km", text(row, R.id.mileage) + " " + text(row, R.id.mileage_unit));
		assertEquals("1.5 m", text(row, R.id.save_time) + " " + text(row, R.id.save_time_unit));
		assertEquals("1.5 m", text(row, R.id.cost_time) + " " + text(row, R.id.cost_time_seconds));
		assertEquals("36.0 km/h", text(row, R.id.max_speed) + " " + text(row, R.id.max_speed_unit));
		assertEquals("18.0 km/h", text(row, R.id.average_speed) + " " + text(row, R.id.average_speed_unit));
		assertEquals(View.VISIBLE, row.findViewById(R.id.image_trace).getVisibility());
		StartApp.screenshot(main);

		main.findViewById(R.id.btn_on_right).performClick();
		idle(100);
		assertEquals(date(DAY2), text(main, R.id.text_date));
		// The DAY2 total is 850 + 680 = 1530 m, shown as "1.5".
		assertEquals("1.5", text(main, R.id.text_wholemiles));
		assertEquals(2, list.getChildCount());
		row = list.getChildAt(0);
		// 3600 s into the day shows as "1:0", with hour and minute unpadded; 7260 s shows as "2:1"
		// below. 45 s stays in seconds because it is under a minute.
		assertEquals("1:0", text(row, R.id.time));
		assertEquals("850 m", text(row, R.id.travel_distance) + " " + text(row, R.id.travel_distance_unit));
		assertEquals("45 s", text(row, R.id.save_time) + " " + text(row, R.id.save_time_unit));
		assertEquals("45 s", text(row, R.id.cost_time) + " " + text(row, R.id.cost_time_seconds));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.image_trace).getVisibility());
		assertEquals("2:1", text(list.getChildAt(1), R.id.time));
	}

	/** Paging stops at the first and the last day; an empty history shows nothing and pages without failing. */
	@Test
	public void pagingStopsAtBothEnds() throws Exception {
		// With no history at all, every button press leaves the list empty, the date blank and the
		// total "0".
		MainSlidingActivity main = page(Robolectric.buildActivity(MainSlidingActivity.class).setup().get(), 1);
		ListView list = main.findViewById(R.id.travel_listview);
		for (int button : new int[] {R.id.btn_on_right, R.id.btn_on_left, R.id.btn_on_left}) {
			main.findViewById(button).performClick();
			idle(100);
			assertEquals(0, list.getChildCount());
			assertEquals("", text(main, R.id.text_date));
			assertEquals("0", text(main, R.id.text_wholemiles));
		}

		save(DAY1, 0, 100, 0, 10, 0, 0, false);
		save(DAY2, 0, 200, 0, 10, 0, 0, false);
		// Picking page 0 and then page 1 makes the page load the two trips saved just now.
		page(page(main, 0), 1);
		list = main.findViewById(R.id.travel_listview);
		// Left stays on DAY1 and the second right stays on DAY2, so both ends are checked.
		int[] buttons = {R.id.btn_on_left, R.id.btn_on_right, R.id.btn_on_right, R.id.btn_on_left};
		int[] days = {DAY1, DAY2, DAY2, DAY1};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			idle(100);
			assertEquals(date(days[i]), text(main, R.id.text_date));
			assertEquals(1, list.getChildCount());
		}
	}

	/** A day whose trip is gone shows nothing; a history that could not be read at first opens once it can be. */
	@Test
	public void aBrokenHistoryShowsNothingAndLoadsOnceReadable() throws Exception {
		// The index points DAY1 at id "123", whose record file is never written.
		CWUtils.writeFile(Constants.mapDataFile, new JSONObject().put("" + DAY1, new JSONArray().put("123")).toString());
		MainSlidingActivity main = page(Robolectric.buildActivity(MainSlidingActivity.class).setup().get(), 1);
		assertEquals(0, ((ListView) main.findViewById(R.id.travel_listview)).getChildCount());

		File map = new File(TripResultTest.dir(), Constants.mapDataFile);
		map.delete();
		// A directory at the index path makes reading it fail.
		map.mkdirs(); // a file that cannot be read
		page(page(main, 0), 1);
		map.delete();
		save(DAY1, 0, 100, 0, 10, 0, 0, false);
		// By now the index is readable again, and paging loads it and shows DAY1 with its one
		// trip.
		main.findViewById(R.id.btn_on_right).performClick();
		idle(100);
		assertEquals(date(DAY1), text(main, R.id.text_date));
		assertEquals(1, ((ListView) main.findViewById(R.id.travel_listview)).getChildCount());
	}
}
