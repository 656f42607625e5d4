/*
 * Checks each language button in turn: a click must set AppConfig.Language to its code, start
 * ViewPage and finish the menu.
 */
package com.melteza.nesycemperor_mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewControllerTest {

	@Test
	public void eachLanguageButtonSetsLanguageAndOpensStory() {
		int[][] buttons = { { R.id.btncn, 1 }, { R.id.btnen, 0 } };
		for (int[] button : buttons) {
			// Presets the other code (1 - code, so 0 before the Chinese button), so the assertion
			// below passes only if the click wrote the value.
			AppConfig.Language = 1 - button[1];
			ViewController menu = Robolectric.buildActivity(ViewController.class).setup().get();
			menu.findViewById(button[0]).performClick();
			assertEquals(button[1], AppConfig.Language);
			assertEquals(ViewPage.class.getName(),
					shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
			assertTrue(menu.isFinishing());
		}
	}
}
