/*
 * Shows a two-button language menu. A click stores that button's language code in the shared
 * AppConfig.Language, then starts ViewPage and finishes this activity, so the story screen reads
 * the choice when it starts.
 */
package com.melteza.nesycemperor_mb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Menu between the splash and the story: picks Chinese or English, then opens ViewPage.
 */
public class ViewController extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewcontroller);
		// 中文版
		findViewById(R.id.btncn).setOnClickListener(new btLanguageClickListener(1));
		// 英文版
		findViewById(R.id.btnen).setOnClickListener(new btLanguageClickListener(0));
	}

	/**
	 * One listener class serves both buttons, and each instance keeps the code it was built with.
	 */
	private class btLanguageClickListener implements View.OnClickListener {
		private final int language;

		btLanguageClickListener(int language) {
			this.language = language;
		}

		@Override
		public void onClick(View v) {
			AppConfig.Language = language;
			startActivity(new Intent(ViewController.this, ViewPage.class));
			finish();
		}
	}
}
