/*
 * Drives ViewPage under Robolectric, opening it from the menu as the app does and running the main
 * looper by hand so work the story posts takes effect. The tests read the story's static play and
 * back buttons and narration player, along with its pager, adapter, handler and private sound
 * pool. They check each page's picture and clip in both languages, page turns at a narration's
 * end, touch and key handling, the wake lock and the exit dialog. AppConfig and those statics
 * outlive a test, so setUp restores AutoPlay first.
 */
package com.melteza.nesycemperor_mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ViewPageTest {

	@Before
	public void setUp() {
		// About a minute a clip, a little more for some sources, so the bar's maximum tells which
		// clip set it.
		ShadowMediaPlayer.setMediaInfoProvider(
				source -> new ShadowMediaPlayer.MediaInfo(60000 + Math.abs(source.hashCode() % 1000), 0));
		// One test changes AutoPlay, so it is put back to 0, the value under which a narration's
		// end turns the page.
		AppConfig.AutoPlay = 0;
	}

	/** Opens the story as the app does, from the menu's button for one language. */
	private static ActivityController<ViewPage> open(int button) {
		ViewController menu = Robolectric.buildActivity(ViewController.class).setup().get();
		menu.findViewById(button).performClick();
		// The intent the menu started is handed on, so the story sees the same start the app gives
		// it.
		ActivityController<ViewPage> story = Robolectric.buildActivity(ViewPage.class,
				shadowOf(menu).getNextStartedActivity()).setup();
		// Runs whatever the story posted to the main looper while starting before the test looks
		// at it.
		idle();
		return story;
	}

	private static void idle() {
		// Runs only the tasks already due; the looper clock does not move, so delayed work waits
		// for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void key(ViewPage story, int code) {
		// Calls onKeyDown directly rather than dispatching the event, then idles so any work the
		// key posts has run.
		story.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle();
	}

	private static int shown(View view) {
		// Compares pictures by the resource id the drawable was made from; the view must be an
		// ImageView whose drawable came from a resource.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** The play and back buttons both have this visibility, and the narration plays or not. */
	private static void assertButtons(int visibility, boolean narrating) {
		assertEquals(visibility, ViewPage.play.getVisibility());
		assertEquals(visibility, ViewPage.back.getVisibility());
		assertEquals(narrating, ViewPage.mMediaPlayer.isPlaying());
	}

	private static void assertReturnedToMenu(ViewPage story, MediaPlayer narration) {
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(narration).getState());
		assertEquals(ViewController.class.getName(),
				shadowOf(story).getNextStartedActivity().getComponent().getClassName());
		assertTrue(story.isFinishing());
		// After leaving, no progress updates may still be queued on the story's handler.
		assertFalse(story.handler1.hasCallbacks(story.updateThread));
	}

	@Test
	public void eachPageShowsItsPictureAndPlaysItsNarration() throws Exception {
		String[] languages = { "cn", "en" };
		int[] buttons = { R.id.btncn, R.id.btnen };
		for (int l = 0; l < 2; l++) {
			ViewPage story = open(buttons[l]).get();
			SeekBar bar = (SeekBar) story.findViewById(R.id.mediaplay_seekbar);
			// Pages 0 to 14 use clip and picture names carrying page + 1; page 4, for example,
			// expects theemperornewclothes_en_5_5 and theemperornewclothes768_5. Page 15 is the
			// end page, with the bye clip and the end picture.
			for (int page = 0; page < 16; page++) {
				story.mPager.setCurrentItem(page);
				idle();
				int n = page + 1;
				int clip = page < 15 ? R.raw.class.getField(
						"theemperornewclothes_" + languages[l] + "_" + n + "_" + n).getInt(null) : R.raw.p3_audio_bye;
				int picture = page < 15 ? R.drawable.class.getField("theemperornewclothes768_" + n)
						.getInt(null) : R.drawable.p3_768_page_end;
				assertEquals(clip, shadowOf(ViewPage.mMediaPlayer).getSourceResId());
				assertTrue(ViewPage.mMediaPlayer.isPlaying());
				assertEquals(ViewPage.mMediaPlayer.getDuration(), bar.getMax());
				// Gets the page's fragment from the adapter so its picture view can be searched.
				Fragment shown = (Fragment) story.mAdapter.instantiateItem(story.mPager, page);
				assertEquals(picture, shown(shown.getView().findViewById(R.id.item_back_Image)));
			}
			// sp is private, so it is read by reflection. Fifteen plays of the page sound match
			// the fifteen turns from page 1 to page 15, because setting page 0 first is no turn.
			java.lang.reflect.Field sounds = ViewPage.class.getDeclaredField("sp");
			sounds.setAccessible(true);
			assertEquals(15, shadowOf((SoundPool) sounds.get(story))
					.getResourcePlaybacks(R.raw.p3_audio_btn_page).size());
			// Advances one second so the narration moves on and the bar's repeated updates run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The bar is set every 100 ms, so it trails the narration by less than that.
			assertTrue(bar.getProgress() > 0);
			assertEquals(ViewPage.mMediaPlayer.getCurrentPosition(), bar.getProgress(), 100);
		}
	}

	@Test
	public void narrationEndTurnsThePageUnlessLastOrAutoPlayOff() {
		ViewPage story = open(R.id.btnen).get();
		// The same story is reused from case to case. With AutoPlay 0, page 0 moves on to 1, while
		// page 15, the last, stays. With AutoPlay 1, page 3 stays.
		int[][] cases = { { 0, 0, 1 }, { 0, 15, 15 }, { 1, 3, 3 } }; // AutoPlay, page, page after
		for (int[] c : cases) {
			AppConfig.AutoPlay = c[0];
			story.mPager.setCurrentItem(c[1]);
			idle();
			ViewPage.mMediaPlayer.seekTo(ViewPage.mMediaPlayer.getDuration() - 250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			assertEquals(c[2], story.mPager.getCurrentItem());
		}
	}

	@Test
	public void tappingThePictureTogglesButtonsAndNarration() {
		ViewPage story = open(R.id.btncn).get();
		// The pager's first child holds page 0's picture.
		View picture = story.mPager.getChildAt(0).findViewById(R.id.item_layout_Image);
		// Taps alternate: the first shows the buttons and pauses the narration, the second hides
		// them and resumes it. The third shows them again, and the play button then hides them and
		// resumes as well.
		picture.performClick();
		assertButtons(View.VISIBLE, false);
		picture.performClick();
		assertButtons(View.INVISIBLE, true);
		picture.performClick();
		ViewPage.play.performClick();
		assertButtons(View.INVISIBLE, true);
	}

	@Test
	public void backButtonAndBackKeyReturnToTheMenu() {
		ViewPage story = open(R.id.btncn).get();
		MediaPlayer narration = ViewPage.mMediaPlayer;
		ViewPage.back.performClick();
		assertReturnedToMenu(story, narration);

		// The first story has finished, so the back-key half opens a fresh one.
		story = open(R.id.btncn).get();
		narration = ViewPage.mMediaPlayer;
		key(story, KeyEvent.KEYCODE_BACK);
		assertReturnedToMenu(story, narration);
	}

	@Test
	public void dpadTurnsPagesWithinTheStory() {
		ViewPage story = open(R.id.btnen).get();
		// Left on page 0 and right on page 15 do nothing, so turning never leaves the sixteen
		// pages.
		key(story, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, story.mPager.getCurrentItem());
		key(story, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(story, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, story.mPager.getCurrentItem());
		key(story, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, story.mPager.getCurrentItem());
		story.mPager.setCurrentItem(15);
		idle();
		key(story, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(15, story.mPager.getCurrentItem());
	}

	@Test
	public void centreKeyHighlightsAndPressesTheButtons() {
		ViewPage story = open(R.id.btncn).get();
		// While the buttons show, the back button starts out highlighted (its back1 image). Right
		// and left then move the highlight between the buttons instead of turning the page, and
		// centre presses the highlighted one.
		key(story, KeyEvent.KEYCODE_DPAD_CENTER);
		assertButtons(View.VISIBLE, false);
		assertEquals(R.drawable.p3_768_page_btn_play, shown(ViewPage.play));
		assertEquals(R.drawable.p3_768_page_btn_back1, shown(ViewPage.back));
		key(story, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(0, story.mPager.getCurrentItem());
		assertEquals(R.drawable.p3_768_page_btn_play1, shown(ViewPage.play));
		assertEquals(R.drawable.p3_768_page_btn_back, shown(ViewPage.back));
		key(story, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(R.drawable.p3_768_page_btn_play, shown(ViewPage.play));
		assertEquals(R.drawable.p3_768_page_btn_back1, shown(ViewPage.back));
		key(story, KeyEvent.KEYCODE_DPAD_CENTER);
		assertButtons(View.INVISIBLE, true);

		// Shows the buttons again, highlights back and presses it, which must leave for the menu.
		key(story, KeyEvent.KEYCODE_DPAD_CENTER);
		key(story, KeyEvent.KEYCODE_DPAD_LEFT);
		MediaPlayer narration = ViewPage.mMediaPlayer;
		key(story, KeyEvent.KEYCODE_DPAD_CENTER);
		assertReturnedToMenu(story, narration);
	}

	@Test
	public void wakeLockIsHeldOnlyWhileTheStoryIsInFront() {
		ActivityController<ViewPage> story = open(R.id.btncn);
		// The latest wake lock is the one taken while the story opened.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Pausing the activity releases the lock and pauses the narration, and resuming takes both
		// back.
		story.pause();
		assertFalse(lock.isHeld());
		assertFalse(ViewPage.mMediaPlayer.isPlaying());
		story.resume();
		assertTrue(lock.isHeld());
		assertTrue(ViewPage.mMediaPlayer.isPlaying());
	}

	@Test
	public void exitDialogStaysOnTheStoryWhenAskedToWatchMore() {
		ViewPage story = open(R.id.btncn).get();
		// The dialog is opened directly, and its negative button must close it without leaving the
		// story.
		story.dialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出确认", shadowOf(dialog).getTitle().toString());
		assertEquals("确定要退出故事吗?", shadowOf(dialog).getMessage().toString());
		assertEquals("立刻退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Button stay = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("再看一会", stay.getText().toString());
		stay.performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(story.isFinishing());
		assertTrue(ViewPage.mMediaPlayer.isPlaying());
	}
}
