/*
 * Shows a picture book as a swipeable pager of pages, each pairing one drawable with one narration
 * track picked by AppConfig.Language (1 uses the cn arrays, 0 the en arrays). onCreate builds the
 * adapter and the first player. The page listener then swaps the player for each selected page,
 * and a repeating Runnable mirrors playback into the seek bar and can turn pages automatically.
 * Fragments and listeners share the static play, back, imageview and mMediaPlayer fields, so a tap
 * in any page pauses or resumes the same player. D-pad keys drive paging and a two-button
 * selection mode through isplay and curbtn.
 */
package com.melteza.nesycemperor_mb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

public class ViewPage extends FragmentActivity {

	/**
	 * One page: it reads its index from the arguments, zooms its background picture, and turns
	 * taps on the overlay image into showing or hiding the play and back buttons.
	 */
	public static class ImageDetailFragment extends Fragment {
		private static final String IMAGE_DATA_EXTRA = "resId";
		private int mImageNum;
		private ImageView mImageView;

		/**
		 * The index travels in the arguments Bundle, so the framework can recreate the fragment
		 * for the same page from its saved state.
		 */
		static ImageDetailFragment newInstance(int imageNum) {
			final ImageDetailFragment f = new ImageDetailFragment();
			final Bundle args = new Bundle();
			args.putInt(IMAGE_DATA_EXTRA, imageNum);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments the index becomes -1, which is not a position in the picture
			// arrays.
			mImageNum = getArguments() != null ? getArguments().getInt(
					IMAGE_DATA_EXTRA) : -1;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final View v = inflater.inflate(R.layout.viewpageitem, container,
					false);
			mImageView = (ImageView) v.findViewById(R.id.item_back_Image);
			// Scales from 120% down to 90% wide and 85% tall over 4000 ms, pivoting 45% across and
			// 30% down the view; setFillAfter keeps the final scale after it ends.
			Animation animation = new ScaleAnimation(1.2f, 0.90f, 1.2f, 0.85f,
					Animation.RELATIVE_TO_SELF, 0.45f,
					Animation.RELATIVE_TO_SELF, 0.3f);
			animation.setDuration(4000);
			animation.setFillAfter(true);
			mImageView.startAnimation(animation);
			// Each created page overwrites this static field, so onKeyDown clicks the overlay of
			// whichever page set it last.
			imageview = (ImageView) v.findViewById(R.id.item_layout_Image);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// resId stays 0 when Language is neither 0 nor 1.
			int resId = 0;
			if (AppConfig.Language == 1) {
				resId = picItemscn[mImageNum];
			}
			if (AppConfig.Language == 0) {
				resId = picItemsen[mImageNum];
			}
			mImageView.setImageResource(resId);
			imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap toggles the overlay: hidden buttons appear and narration pauses, or
					// visible buttons hide and narration resumes.
					if (play.getVisibility() == View.INVISIBLE) {
						play.setVisibility(View.VISIBLE);
						back.setVisibility(View.VISIBLE);
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
						}
					} else {
						play.setVisibility(View.INVISIBLE);
						back.setVisibility(View.INVISIBLE);
						if (mMediaPlayer != null) {
							mMediaPlayer.start();
						}
					}
				}
			});
			imageview.setFocusable(false);
		}
	}

	/**
	 * Supplies size pages and builds a fresh ImageDetailFragment for each position the pager asks
	 * for.
	 */
	public static class MyAdapter extends FragmentStatePagerAdapter {
		private int size;

		public MyAdapter(FragmentManager fm, int length) {
			super(fm);
			this.size = length;
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public Fragment getItem(int position) {
			return ImageDetailFragment.newInstance(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}
	}

	/**
	 * 1-based number of the selected page (position + 1), which is also the 0-based index of the
	 * next page; autoplay and the right key pass it straight to setCurrentItem.
	 */
	public int count = 1;

	MyAdapter mAdapter;

	ViewPager mPager;

	static ImageButton play;

	static ImageButton back;
	PowerManager powerManager = null;

	PowerManager.WakeLock wakeLock = null;

	/**
	 * Both picture arrays must match the music arrays in length and order, because one pager
	 * position indexes a picture and a track.
	 */
	public static final int[] picItemscn = { R.drawable.theemperornewclothes768_1,
			R.drawable.theemperornewclothes768_2, R.drawable.theemperornewclothes768_3,
			R.drawable.theemperornewclothes768_4, R.drawable.theemperornewclothes768_5,
			R.drawable.theemperornewclothes768_6, R.drawable.theemperornewclothes768_7,
			R.drawable.theemperornewclothes768_8, R.drawable.theemperornewclothes768_9,
			R.drawable.theemperornewclothes768_10, R.drawable.theemperornewclothes768_11,
			R.drawable.theemperornewclothes768_12, R.drawable.theemperornewclothes768_13,
			R.drawable.theemperornewclothes768_14, R.drawable.theemperornewclothes768_15,R.drawable.p3_768_page_end };

	/**
	 * 英文版的图片加载
	 * */
	public static final int[] picItemsen = { R.drawable.theemperornewclothes768_1,
			R.drawable.theemperornewclothes768_2,R.drawable.theemperornewclothes768_3,
			R.drawable.theemperornewclothes768_4, R.drawable.theemperornewclothes768_5,
			R.drawable.theemperornewclothes768_6, R.drawable.theemperornewclothes768_7,
			R.drawable.theemperornewclothes768_8, R.drawable.theemperornewclothes768_9,
			R.drawable.theemperornewclothes768_10, R.drawable.theemperornewclothes768_11,
			R.drawable.theemperornewclothes768_12, R.drawable.theemperornewclothes768_13,
			R.drawable.theemperornewclothes768_14, R.drawable.theemperornewclothes768_15,R.drawable.p3_768_page_end };

	// 页面播放对象
	static MediaPlayer mMediaPlayer;

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		// 页数改变的时候
		@Override
		public void onPageSelected(int position) {
			// Page-turn effect at full volume in both channels, priority 0, no loop, at 0.5
			// playback rate.
			sp.play(pagepass, 1, 1, 0, 0, 0.5f);
			System.out.println(position);
			count = position + 1;
			// 判断当前位置，按钮都隐藏
			if (position == maxlength - 1) {
				play.setVisibility(View.INVISIBLE);
				back.setVisibility(View.INVISIBLE);
			} else {
				play.setVisibility(View.INVISIBLE);
				back.setVisibility(View.INVISIBLE);
			}
			// Drops the old player before building the one for the new position; the seek bar max
			// is then reset to the new track's length in ms.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			// One of these two branches must run for the getDuration call below to have a player.
			if (AppConfig.Language == 1) {
				mMediaPlayer = MediaPlayer.create(ViewPage.this,
						musicItemscn[position]);
			}
			if (AppConfig.Language == 0) {
				mMediaPlayer = MediaPlayer.create(ViewPage.this,
						musicItemsen[position]);
			}
			seekbar.setMax(mMediaPlayer.getDuration());
			if (!mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}

		}

		// Hides both buttons on every scroll tick, whatever the position, so any swipe dismisses
		// the overlay.
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// 正在翻页的时候
			// 判断当前位置，按钮都隐藏
			if (position == maxlength - 1) {
				play.setVisibility(View.INVISIBLE);
				back.setVisibility(View.INVISIBLE);
			} else {
				play.setVisibility(View.INVISIBLE);
				back.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	};
	private static ImageView imageview;

	private SeekBar seekbar;

	/**
	 * Page count for the current language, set in onCreate before the adapter is built from it; it
	 * is static, so the page listener's last-page check can read it.
	 */
	static int maxlength = 0;
	private int musiclocal;

	/**
	 * Sound ids returned by SoundPool.load: musiclocal backs playsplocal, and pagepass backs the
	 * page-turn effect.
	 */
	private int pagepass;
	private SoundPool sp;
	Bitmap bm;

	final int[] musicItemscn = { R.raw.theemperornewclothes_cn_1_1,
			R.raw.theemperornewclothes_cn_2_2, R.raw.theemperornewclothes_cn_3_3,
			R.raw.theemperornewclothes_cn_4_4, R.raw.theemperornewclothes_cn_5_5,
			R.raw.theemperornewclothes_cn_6_6, R.raw.theemperornewclothes_cn_7_7,
			R.raw.theemperornewclothes_cn_8_8, R.raw.theemperornewclothes_cn_9_9,
			R.raw.theemperornewclothes_cn_10_10, R.raw.theemperornewclothes_cn_11_11,
			R.raw.theemperornewclothes_cn_12_12, R.raw.theemperornewclothes_cn_13_13,
			R.raw.theemperornewclothes_cn_14_14, R.raw.theemperornewclothes_cn_15_15,R.raw.p3_audio_bye };

	final int[] musicItemsen = { R.raw.theemperornewclothes_en_1_1,
			R.raw.theemperornewclothes_en_2_2, R.raw.theemperornewclothes_en_3_3,
			R.raw.theemperornewclothes_en_4_4, R.raw.theemperornewclothes_en_5_5,
			R.raw.theemperornewclothes_en_6_6, R.raw.theemperornewclothes_en_7_7,
			R.raw.theemperornewclothes_en_8_8, R.raw.theemperornewclothes_en_9_9,
			R.raw.theemperornewclothes_en_10_10, R.raw.theemperornewclothes_en_11_11,
			R.raw.theemperornewclothes_en_12_12, R.raw.theemperornewclothes_en_13_13,
			R.raw.theemperornewclothes_en_14_14, R.raw.theemperornewclothes_en_15_15,R.raw.p3_audio_bye };
	/**
	 * Key-mode state: true means left and right turn pages; false means the buttons are shown and
	 * left and right move the selection between play (curbtn 0) and back (curbtn 1).
	 */
	private boolean isplay = true;
	private short curbtn = 0;

	Handler handler1 = new Handler();
	/**
	 * Runs on the main thread every 100 ms once onCreate posts it; the back button listener is the
	 * only place in this class that removes it.
	 */
	Runnable updateThread = new Runnable() {
		// 更新进度，接近结尾时自动翻页
		public void run() {
			seekbar.setProgress(mMediaPlayer.getCurrentPosition());
			if (AppConfig.AutoPlay == 0) {
				// With autoplay on, the page turns once playback is within 300 ms of the end. For
				// example, a 20000 ms track advances when progress reaches 19700, and since count
				// is the next index, this moves forward one page.
				if (seekbar.getProgress() >= mMediaPlayer.getDuration() - 300) {
					// 自动翻页
					mPager.setCurrentItem(count);

				}
			}
			handler1.postDelayed(updateThread, 100);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// maxlength must be set here, before the adapter is created with it.
		if (AppConfig.Language == 1) {
			maxlength = picItemscn.length;
		}
		if (AppConfig.Language == 0) {
			maxlength = picItemsen.length;
		}
		// 显示当前的布局
		setContentView(R.layout.viewpage);
		//声明唤醒，保持屏幕常亮
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Keeps the screen on. It is acquired in onResume and released in onPause, and the
		// lifecycle runs onResume first, so each release follows an acquire.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"My Lock");
		// 构建类的实例
		mAdapter = new MyAdapter(getSupportFragmentManager(), maxlength);
		// 定义viewpage对象,并且赋值布局对象
		mPager = (ViewPager) findViewById(R.id.viewpager);
		// 加载适配器
		mPager.setAdapter(mAdapter);
		// 加载动作事件
		mPager.setOnPageChangeListener(pageChangeListener);
		// The pager, buttons and seek bar are made unfocusable so none of them takes key focus,
		// leaving the D-pad to onKeyDown.
		mPager.setFocusable(false);
		play = (ImageButton) findViewById(R.id.play);
		// 加载按钮操作事件
		play.setVisibility(View.INVISIBLE);// 设置不可见
		play.setOnClickListener(new btplayOnClickListener());
		play.setFocusable(false);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new btOnbackClickListener());
		back.setVisibility(View.INVISIBLE);
		back.setFocusable(false);

		/**
		 * 加载本地声音播放对象
		 * */
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		// The pool holds up to 10 streams on the system audio stream; the two loads return ids
		// used later by play.
		musiclocal = sp.load(ViewPage.this, R.raw.p3_audio_btn_all, 1);
		pagepass = sp.load(ViewPage.this, R.raw.p3_audio_btn_page, 1);
		/**
		 * 加载默认MediaPlayer对象
		 * */
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		// Because mMediaPlayer is static, a player from an earlier instance may still exist, and
		// it is stopped above only if it is playing. The first page's track is created and started
		// here.
		if (AppConfig.Language == 1) {
			// 如果是中文版，加载中文音频
			mMediaPlayer = MediaPlayer.create(this, musicItemscn[0]);
		}
		if (AppConfig.Language == 0) {
			// 如果是英文版，加载英文音频
			mMediaPlayer = MediaPlayer.create(this, musicItemsen[0]);
		}
		/**
		 * 加载seekbar控件和mediaplayer进度关联
		 * */
		seekbar = (SeekBar) findViewById(R.id.mediaplay_seekbar);
		// The seek bar is display-only: it is disabled, and its max equals the track length in ms,
		// so setProgress can take getCurrentPosition directly.
		seekbar.setMax(mMediaPlayer.getDuration());
		seekbar.setEnabled(false);
		seekbar.setFocusable(false);
		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
		// 更新监听动作
		handler1.post(updateThread);
	}

	/**
	 * Button effect at 0.2 volume in both channels, at normal rate.
	 */
	public void playsplocal() {
		// 播放音效
		sp.play(musiclocal, 0.2f, 0.2f, 0, 0, 1);
	}

	/**
	 * Exit confirmation: the positive button stops narration and ends the process with
	 * System.exit(0), and the negative button only closes the dialog.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出故事吗?");
		builder.setTitle("退出确认");
		builder.setPositiveButton("立刻退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				System.exit(0);
			}
		});
		builder.setNegativeButton("再看一会", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* 中间选择 */
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter or center first toggles the page overlay through the tap handler. It then
			// either enters button mode with play selected, or clicks the selected button and
			// returns to page mode.
			imageview.performClick();
			if (isplay) {
				curbtn = 0;
				play.setImageResource(R.drawable.p3_768_page_btn_play);
				back.setImageResource(R.drawable.p3_768_page_btn_back1);
				isplay = false;
			} else {
				if (curbtn == 0) {
					play.performClick();
				}else {
					back.performClick();
				}
				isplay = true;
			}
		}
		/* 左键切换按钮 */
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (isplay) {
				/* 上一页 */
				if (count > 1) {
					// Trace on page index 3 (count 4): the first call targets index 3, already
					// shown; the second targets index 2, whose onPageSelected resets count to 3,
					// so one press moves back one page.
					Log.e("hello %s", String.valueOf(count));
					mPager.setCurrentItem(--count);
					mPager.setCurrentItem(--count);
					Log.e("hello %s", String.valueOf(count));
				}
			} else {
				// Left and right both flip the selection between the two buttons, swapping each
				// button's image to show which is selected.
				if (curbtn == 0) {
					curbtn = 1;
					play.setImageResource(R.drawable.p3_768_page_btn_play1);
					back.setImageResource(R.drawable.p3_768_page_btn_back);
				}else if (curbtn == 1) {
					curbtn = 0;
					play.setImageResource(R.drawable.p3_768_page_btn_play);
					back.setImageResource(R.drawable.p3_768_page_btn_back1);
				}
			}
		}
		/* 右键切换按钮 */
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (isplay) {
				/* 下一页 */
				if (count < picItemscn.length) {
					// count is already the next page's index; the bound check stops at the last
					// page.
					mPager.setCurrentItem(count);
				}
			} else {
				if (curbtn == 0) {
					curbtn = 1;
					play.setImageResource(R.drawable.p3_768_page_btn_play1);
					back.setImageResource(R.drawable.p3_768_page_btn_back);
				}else if (curbtn == 1) {
					curbtn = 0;
					play.setImageResource(R.drawable.p3_768_page_btn_play);
					back.setImageResource(R.drawable.p3_768_page_btn_back1);
				}
			}

		}
		/* 返回退出 */
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 按返回键，触发停止事件
			back.performClick();
		}

		// Every key, handled or not, is reported as unhandled.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		wakeLock.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
		}
		wakeLock.acquire();
	}

	/**
	 * Leaves the story: stops narration, opens ViewController, stops the progress loop and
	 * finishes this activity; the back key in onKeyDown also ends up here.
	 */
	private class btOnbackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 停止当前音乐播放
			mMediaPlayer.stop();
			Intent intent = new Intent(ViewPage.this, ViewController.class);
			ViewPage.this.startActivity(intent);
			// 按钮单击操作去掉handler
			handler1.removeCallbacks(updateThread);
			ViewPage.this.finish();
		}
	}

	/**
	 * Hides both buttons and resumes the paused narration.
	 */
	private class btplayOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			play.setVisibility(View.INVISIBLE);
			back.setVisibility(View.INVISIBLE);
			if (mMediaPlayer != null) {
				mMediaPlayer.start();
			}
		}
	}
}
