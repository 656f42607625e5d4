/*
 * Starts the splash activity and checks that it plays the start sound. It then waits in real time
 * until the splash finishes and checks that it opened the menu and recycled its background bitmap.
 */
package com.melteza.nesycemperor_mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Test
	public void splashPlaysStartSoundThenOpensMenu() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertTrue(welcome.mMediaPlayer.isPlaying());
		assertEquals(R.raw.p1_audio_start, shadowOf(welcome.mMediaPlayer).getSourceResId());
		// The background is taken before waiting so its bitmap can still be checked after the
		// splash has moved on.
		BitmapDrawable background = (BitmapDrawable) welcome.findViewById(R.id.lyoutwelcome).getBackground();

		// Welcome sleeps 3.2 s on its own thread, then moves on.
		for (int i = 0; i < 100 && !welcome.isFinishing(); i++) {
			Thread.sleep(100);
		}
		// The loop gives up after 100 waits of 100 ms, so this fails if the splash has not
		// finished within about ten seconds.
		assertTrue(welcome.isFinishing());
		assertEquals(ViewController.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(background.getBitmap().isRecycled());
	}
}
