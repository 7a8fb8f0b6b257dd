/*
 * Adds a four-tab bottom navigation bar (new job, job list, job status, settings), an options menu
 * with an about entry and tablet text scaling on top of BaseJobActivity. Subclasses must call
 * initControls after setting a layout that contains the four buttons, because onResume uses them
 * to highlight the tab that matches the concrete class name. Pressing a tab swaps the drawables so
 * only that tab looks selected, then calls its on* hook, which subclasses may override.
 * initControls also records the screen width in dp and a font factor, which scaleFontSizeFor
 * applies on screens at least 600 dp wide.
 */
package com.ralnozo.ralnozo.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;

/**
 * Base class for all menu type activites supporting the tabbed interface.
 *
 */
public class BaseMenuJobActivity extends BaseJobActivity {

	/**
	 * Optional right-hand button of the top bar; null when the layout lacks it.
	 */
	protected Button mTopRightNavigationButton;
	protected DisplayMetrics mDisplayMetrics;
	/**
	 * Screen width in dp divided by 360, set by initControls; it stays 0 until then, which
	 * disables scaling.
	 */
	protected float mFontScaleFactor;
	protected int mWidthInDp;
	protected Button mNewJobButton;
	protected Button mJobListButton;
	protected Button mJobStatusButton;
	protected Button mSettingsButton;

	/**
	 * Enables or disables all four tabs. Enabling restores the normal drawables, so afterwards no
	 * tab looks selected until setSelectedTabButton runs again.
	 */
	protected void SetNavBarEnabledState(boolean state) {
		mNewJobButton.setEnabled(state);
		mJobListButton.setEnabled(state);
		mJobStatusButton.setEnabled(state);
		mSettingsButton.setEnabled(state);

		if (state) {
			mNewJobButton.setBackgroundResource(R.drawable.button_dictate_normal);
			mJobListButton.setBackgroundResource(R.drawable.button_audio_files_normal);
			mJobStatusButton.setBackgroundResource(R.drawable.button_job_status_normal);
			mSettingsButton.setBackgroundResource(R.drawable.button_settings_normal);
		} else {
			mNewJobButton.setBackgroundResource(R.drawable.button_dictate_disabled);
			mJobListButton.setBackgroundResource(R.drawable.button_audio_files_disabled);
			mJobStatusButton.setBackgroundResource(R.drawable.button_job_status_disabled);
			mSettingsButton.setBackgroundResource(R.drawable.button_settings_disabled);
		}
	}

	/**
	 * Resets every tab to normal, then highlights one. Any button other than settings, status or
	 * list, null included, highlights the new job tab.
	 */
	protected void setSelectedTabButton(Button button) {
		mSettingsButton.setBackgroundResource(R.drawable.button_settings_normal);
		mJobStatusButton.setBackgroundResource(R.drawable.button_job_status_normal);
		mJobListButton.setBackgroundResource(R.drawable.button_audio_files_normal);
		mNewJobButton.setBackgroundResource(R.drawable.button_dictate_normal);

		if (button == mSettingsButton) {
			mSettingsButton.setBackgroundResource(R.drawable.button_settings_selected);
		} else if (button == mJobStatusButton) {
			mJobStatusButton.setBackgroundResource(R.drawable.button_job_status_selected);
		} else if (button == mJobListButton) {
			mJobListButton.setBackgroundResource(R.drawable.button_audio_files_selected);
		} else {
			mNewJobButton.setBackgroundResource(R.drawable.button_dictate_selected);
		}
	}

	protected void initControls() {
		mTopRightNavigationButton = (Button) findViewById(R.id.top_navigation_right_button);
		if (mTopRightNavigationButton != null) {
			mTopRightNavigationButton.setVisibility(View.INVISIBLE);
		}

		// Each branch sets the three other tabs to normal and the pressed one to selected before
		// calling its hook.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == mNewJobButton) {
					mSettingsButton.setBackgroundResource(R.drawable.button_settings_normal);
					mJobStatusButton.setBackgroundResource(R.drawable.button_job_status_normal);
					mJobListButton.setBackgroundResource(R.drawable.button_audio_files_normal);
					mNewJobButton.setBackgroundResource(R.drawable.button_dictate_selected);
					onNewJob();
				} else if (v == mJobListButton) {
					mSettingsButton.setBackgroundResource(R.drawable.button_settings_normal);
					mJobStatusButton.setBackgroundResource(R.drawable.button_job_status_normal);
					mNewJobButton.setBackgroundResource(R.drawable.button_dictate_normal);
					mJobListButton.setBackgroundResource(R.drawable.button_audio_files_selected);
					onJobList();
				} else if (v == mJobStatusButton) {
					mSettingsButton.setBackgroundResource(R.drawable.button_settings_normal);
					mJobListButton.setBackgroundResource(R.drawable.button_audio_files_normal);
					mNewJobButton.setBackgroundResource(R.drawable.button_dictate_normal);
					mJobStatusButton.setBackgroundResource(R.drawable.button_job_status_selected);
					onJobStatus();
				} else if (v == mSettingsButton) {
					mJobStatusButton.setBackgroundResource(R.drawable.button_job_status_normal);
					mJobListButton.setBackgroundResource(R.drawable.button_audio_files_normal);
					mNewJobButton.setBackgroundResource(R.drawable.button_dictate_normal);
					mSettingsButton.setBackgroundResource(R.drawable.button_settings_selected);
					onSettings();
				}

			}
		};

		// The four buttons are looked up without null checks, so the layout must contain all of
		// them.
		mNewJobButton = (Button) findViewById(R.id.dictate_navigation_button);
		mNewJobButton.setOnClickListener(listener);

		mJobListButton = (Button) findViewById(R.id.audiofiles_navigation_button);
		mJobListButton.setOnClickListener(listener);

		mJobStatusButton = (Button) findViewById(R.id.jobstatus_navigation_button);
		mJobStatusButton.setOnClickListener(listener);

		mSettingsButton = (Button) findViewById(R.id.settings_navigation_button);
		mSettingsButton.setOnClickListener(listener);

		// initialize the text scaling code
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		// screen width in dp
		mWidthInDp = (int) (getResources().getDisplayMetrics().widthPixels / mDisplayMetrics.density);
		mFontScaleFactor = (float) (mWidthInDp / 360.0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
			case R.id.about:
				onAbout();
				retval = true;
				break;
		}
		return retval;
	}

	protected void onAbout() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	protected void onNewJob() {
		Intent intent = new Intent(this, RecordingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Passes -1 as the mode, where openJobListActivity passes ACTION_JOB_LIST.
		intent.putExtra(RecordingActivity.MODE_KEY, -1);
		startActivity(intent);
		doFinish();
	}

	protected void onJobList() {
		getJobList(); // make sure joblist is initialized before opening JobListActivity
		openJobListActivity();
	}

	/**
	 * Opens authentication in job status flow and finishes this activity, so back does not return
	 * here.
	 */
	public void onJobStatus() {

		// authenticate before showing the job status
		Intent intent = new Intent(this, AuthenticateActivity.class);
		intent.putExtra(getString(R.string.flow_key), AuthenticateActivity.FLOW_JOB_STATUS);
		startActivity(intent);
		doFinish();
	}

	/**
	 * Unlike the other tabs this does not finish, so back returns to this screen.
	 */
	public void onSettings() {
		Intent intent = new Intent(this, OptionsActivity.class);
		startActivity(intent);
	}

	protected Button initTopNavigationButton(int resourceId, boolean visible, int titleId, View.OnClickListener listener) {
		Button button = (Button) findViewById(resourceId);
		// INVISIBLE keeps the button's space in the layout, unlike GONE.
		button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		button.setText(titleId);
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Matches the concrete subclass's simple name case-insensitively. Names with empty branches,
	 * and names not listed at all, leave the tabs as they are.
	 */
	private void setCorrectSelectedTab() {
		String className = getClass().getSimpleName();
		if (className.equalsIgnoreCase("aboutactivity")) {
			setSelectedTabButton(mSettingsButton);
		} else if (className.equalsIgnoreCase("AuthenticateActivity")) {

		} else if (className.equalsIgnoreCase("DialerActivity")) {
			setSelectedTabButton(mNewJobButton);
		} else if (className.equalsIgnoreCase("FileNameActivity")) {

		} else if (className.equalsIgnoreCase("JobListActivity")) {
			setSelectedTabButton(mJobListButton);
		} else if (className.equalsIgnoreCase("JobStatusActivity")) {
			setSelectedTabButton(mJobStatusButton);
		} else if (className.equalsIgnoreCase("JobSummaryActivity")) {
			setSelectedTabButton(mJobListButton);
		} else if (className.equalsIgnoreCase("LoginActivity")) {

		} else if (className.equalsIgnoreCase("OptionsActivity")) {
			setSelectedTabButton(mSettingsButton);
		} else if (className.equalsIgnoreCase("PlayingActivity")) {
			setSelectedTabButton(mJobListButton);
		} else if (className.equalsIgnoreCase("RecordingActivity")) {
			setSelectedTabButton(mNewJobButton);
		} else if (className.equalsIgnoreCase("SubmitActivity")) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after BaseJobActivity's sdcard check. It needs initControls to have run whenever
		// the class name selects a tab.
		setCorrectSelectedTab();
	}

	protected boolean canMakePhoneCall() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * getTextSize returns pixels, so the size is divided by the density and then scaled, and
	 * setTextSize(float) takes sp. Example: 32 px at density 2.0 is 16, and on an 800 dp wide
	 * screen the factor of about 2.22 gives about 35.6.
	 */
	protected void scaleFontSizeFor(TextView textView) {
		// only use dpi scaling if we are on a tablet (>= 600 dp)
		if (mDisplayMetrics != null && mDisplayMetrics.density != 0 && mFontScaleFactor != 0) {
			float currentSize = textView.getTextSize();
			float dipSize = currentSize / mDisplayMetrics.density;
			if (mWidthInDp >= 600) {
				float newSize = mFontScaleFactor * dipSize;
				textView.setTextSize(newSize);
			}
		}
	}

}
