package com.melteza.nesycemperor_mb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app on its host, Robolectric: launches the activity that the manifest marks as
 * launcher and tells each screen that it moves on to. Run it with: mvn test -Dtest=Start
 * (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		// The host's stand-in for a device's decoder: every clip lasts a minute.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher comes from the manifest, so this follows whatever activity it names.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		// The cast requires the launcher to be Welcome and throws otherwise.
		System.out.println("Started " + launcher.getSimpleName() + " ("
				+ app.getString(R.string.app_name) + "), start sound playing: "
				+ ((Welcome) splash).mMediaPlayer.isPlaying());
		// Polls up to 100 × 100 ms = 10 s, because the splash moves on from its own thread.
		for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
			Thread.sleep(100);
		}
		// This is null if the splash started nothing within the wait, and the next print then
		// throws.
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println(launcher.getSimpleName() + " finishing: " + splash.isFinishing()
				+ "; next: " + next.getComponent().getShortClassName());
		// Built from the splash's own intent, as the device would start it.
		Activity menu = Robolectric.buildActivity(ViewController.class, next).setup().get();
		System.out.println("Menu buttons: " + ((Button) menu.findViewById(R.id.btncn)).getText()
				+ " | " + ((Button) menu.findViewById(R.id.btnen)).getText());
	}
}
