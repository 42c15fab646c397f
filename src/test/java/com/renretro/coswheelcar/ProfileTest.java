/*
 * Checks the profile screen, InformationActivity: the edit button puts it into editing mode and
 * the save button takes it back out. The gender spinner must show the sping_gender strings in
 * order, both as items and as dropdown rows, and the left button must close the screen. mode()
 * reduces the screen's state to one string, so each step is checked with one comparison.
 */
package com.renretro.coswheelcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileTest extends AppTest {

	/** Save group, edit group, the six edit arrows and the three fields, as V(isible) I(nvisible) E(nabled) D(isabled). */
	private static String mode(Activity profile) {
		// The letters come in a fixed order: eight visibility letters for the save group, the edit
		// group and the six arrows, then three letters for the fields, eleven in all.
		StringBuilder seen = new StringBuilder();
		for (int id : new int[] {R.id.group_save, R.id.group_edit, R.id.sanjiao1, R.id.sanjiao2, R.id.sanjiao3,
				R.id.sanjiao4, R.id.sanjiao5, R.id.sanjiao6}) {
			seen.append(profile.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : 'I');
		}
		for (int id : new int[] {R.id.edit_nickname, R.id.edtext_job, R.id.edtext_hobby}) {
			seen.append(profile.findViewById(id).isEnabled() ? 'E' : 'D');
		}
		return seen.toString();
	}

	@Test
	public void editAndSaveSwitchModesAndTheSpinnerListsTheGenders() {
		Activity profile = Robolectric.buildActivity(InformationActivity.class).setup().get();
		// "IVIIIIIIDDD" is the viewing mode on opening: save hidden, edit shown, all six arrows
		// hidden and the three fields disabled.
		assertEquals("IVIIIIIIDDD", mode(profile));
		profile.findViewById(R.id.btn_edit).performClick();
		// Editing inverts every letter: save shown, edit hidden, arrows shown, fields enabled.
		assertEquals("VIVVVVVVEEE", mode(profile));
		profile.findViewById(R.id.btn_save).performClick();
		assertEquals("IVIIIIIIDDD", mode(profile));

		Spinner gender = profile.findViewById(R.id.spinner_gender);
		SpinnerAdapter genders = gender.getAdapter();
		String[] expected = profile.getResources().getStringArray(R.array.sping_gender);
		assertEquals(expected.length, genders.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], genders.getItem(i));
			// A null convertView makes the adapter build a fresh row, and the FrameLayout gives it
			// a parent to inflate against.
			View row = genders.getDropDownView(i, null, new FrameLayout(profile));
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.spinner_item_label)).getText().toString());
		}
		// With no selection made, the spinner shows the first gender.
		assertEquals(expected[0], ((TextView) gender.getSelectedView()).getText().toString());

		profile.findViewById(R.id.btn_left).performClick();
		assertTrue(profile.isFinishing());
	}
}
