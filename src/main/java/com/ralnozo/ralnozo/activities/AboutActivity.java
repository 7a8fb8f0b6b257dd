/*
 * Shows the about screen with scaled text, a button that opens a setup web page in the browser,
 * and a hidden button that opens EasterActivity. Pressing the hidden button starts the countdown,
 * and releasing or cancelling the touch stops it, so only an unbroken ten-second hold reaches
 * onFinish.
 */
package com.ralnozo.ralnozo.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;

public class AboutActivity extends BaseMenuJobActivity implements View.OnClickListener, View.OnTouchListener {
	protected Button easterEggButton;
	/**
	 * Ten-second countdown that ticks each second; onTick only logs the remaining whole seconds,
	 * and onFinish opens the hidden screen.
	 */
	protected CountDownTimer timer = new CountDownTimer(10000, 1000) {
		public void onTick(long millisUntilFinished) {
			Log.d("seconds remaining: ",  ""+(millisUntilFinished / 1000));			
		}

		public void onFinish() {
			Log.d("done...", "done, launching easter");
			onEaster();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		findViewById(R.id.create_account_button).setOnClickListener(this);

		// easter button
		findViewById(R.id.easter_egg_button).setOnTouchListener(this);

		super.initControls();
		
		TextView aboutMessageTextView = (TextView) findViewById(R.id.about_message);
		TextView aboutVersionTextView = (TextView) findViewById(R.id.about_version_text);
		scaleFontSizeFor(aboutMessageTextView);	
		scaleFontSizeFor(aboutVersionTextView);	
	}

	public void onClick(View v) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dictation-service.example/AndroidSetup"));  
		startActivity(viewIntent);  
	}

	public boolean onTouch(View v, MotionEvent event) {
		// reset the timer if user presses up!
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			Log.d("UP", "User let go of easter egg button... canceling timer");
			timer.cancel();
		}
		// start the timer if user presses down!
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			Log.d("DOWN", "User pressed easter egg button... starting timer");
			timer.start();
		}

		// Returning true consumes the DOWN event, which the view needs in order to keep delivering
		// the later UP or CANCEL that stops the timer.
		return true;
	}

	protected void onEaster() {
		timer.cancel();
		Intent intent = new Intent(this, EasterActivity.class);
		startActivity(intent);		
	}

}
