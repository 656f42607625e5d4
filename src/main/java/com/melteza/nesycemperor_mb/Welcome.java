/*
 * Shows a welcome screen with a start sound, then after a 3200 ms delay on a background thread
 * opens ViewController, recycles the layout's background bitmap and finishes. initSoundsmain must
 * run before the player is started, and the thread is started last.
 */
package com.melteza.nesycemperor_mb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.LinearLayout;

public class Welcome extends Activity implements Runnable {
	
	MediaPlayer mMediaPlayer;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		initSoundsmain();
		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
		// 延时3.2秒进入主页面
		new Thread(this).start();
	}

	/**
	 * Runs on the worker thread started in onCreate; an interrupt during the sleep skips the
	 * launch, the recycling and finish.
	 */
	public void run(){

		try {
			Thread.sleep(3200);	
			startActivity(new Intent(this, ViewController.class));
			//释放背景图片
			LinearLayout layout = (LinearLayout)findViewById(R.id.lyoutwelcome);
			 BitmapDrawable bitmapDrawable=(BitmapDrawable) layout.getBackground();
		        if (bitmapDrawable!=null) {
		            Bitmap hisBitmap=bitmapDrawable.getBitmap();
		            if (!hisBitmap.isRecycled()) {
		            	hisBitmap.recycle();
		            }
		        }
			finish();
		} catch (InterruptedException e) {			
		}
	}
	public void initSoundsmain() {
		mMediaPlayer = MediaPlayer.create(this, R.raw.p1_audio_start);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
