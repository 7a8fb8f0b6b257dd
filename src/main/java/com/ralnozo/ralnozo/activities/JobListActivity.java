/*
 * Shows the saved jobs in a grouped list and opens a job's summary when one is tapped. The list is
 * drawn on resume from whatever getJobList returns, and again when the loading thread reports
 * through postUpdateHandler. Results from the summary either go up to this screen's caller, ending
 * it, or leave it open to redraw on its next resume.
 */
package com.ralnozo.ralnozo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.RalnoZoApplication;
import com.ralnozo.ralnozo.jobs.JobList;
import com.ralnozo.ralnozo.views.AudioFilesListView;

/**
 * The jobs under Today, Yesterday and Older. A job tapped opens its summary.
 */
public class JobListActivity extends BaseMenuJobActivity {
	private static final int REQUEST_SUMMARY = 4;

	private AudioFilesListView mListView;
	private View mNoItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_list);
		initControls();

		mNoItems = findViewById(R.id.no_items);
		mListView = (AudioFilesListView) findViewById(R.id.job_list_today);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The inherited job is set before putJob, which is given only the intent, so the
				// summary receives the tapped job.
				job = mListView.getJob(groupPosition, childPosition);
				Intent intent = new Intent(JobListActivity.this, JobSummaryActivity.class);
				putJob(intent);
				startActivityForResult(intent, REQUEST_SUMMARY);
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null list, as while loading, leaves the views untouched until postUpdateHandler draws
		// it.
		showJobs(getJobList());
	}

	/**
	 * Runs on the loading thread once the list is built.
	 */
	@Override
	protected void postUpdateHandler() {
		// The views may only be changed on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showJobs(((RalnoZoApplication) getApplication()).jobList);
			}
		});
	}

	private void showJobs(JobList list) {
		if (list != null) {
			mListView.setJobList(list);
			// An empty list shows the no-items view in place of the list.
			mNoItems.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			mListView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// What the summary hands up goes on to this screen's caller; after a delete (5), or
		// anything else, the list shows again.
		if (resultCode == 2 || resultCode == 8 || resultCode == 10) {
			setResult(resultCode, data);
			finish();
		}
	}
}
