/*
 * Shows one job's summary: time, duration, modification date and submission status. Its buttons
 * edit, email, submit or delete the job. The job comes from saved state on recreation or from the
 * intent otherwise, and it must be loaded before initControls reads its fields. Editing either
 * converts the job first or opens PlayingActivity with request code 3. onActivityResult then
 * decides from the request and result codes whether to pass a result back and finish. Emailing
 * fetches a download link on a worker thread and hands it to a share chooser.
 */
package com.ralnozo.ralnozo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.drawables.HeaderDrawable;
import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.network.NetworkException;
import com.ralnozo.ralnozo.network.SendEmailFetcher;
import com.ralnozo.ralnozo.utils.TimeUtils;

public class JobSummaryActivity extends BaseMenuJobActivity {
	private static final String WS_STRING = " ";
	
	private Button mDeleteButton;
	private TextView mTime;
	private TextView mDuration;
	private TextView mStatus;
	private TextView mModificationDate;
	private Button mEditButton;
    private ImageView mMicrophoneEditButton;
	private Button mEmailButton;
	
	private Button mSubmitButton;
	
	private ProgressDialog mProgress;
	
	/**
	 * Dismisses the email progress dialog whenever it handles a message, whatever the message
	 * holds.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mProgress.dismiss();
		}
	};
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private final static int CONNECTION_FAILURE_DIALOG = 256;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.job_summary);

		// The job is loaded before initControls, because initControls formats
		// job.modificationDate, duration and status.
		if(savedInstanceState != null) {
			getJobFromBundle(savedInstanceState);
		} else {
			getJobFromIntent();
		}
		
		initControls();
	}

	@Override
	protected void initControls() {
		super.initControls();

		mTime = (TextView)findViewById(R.id.time);
		mDuration = (TextView)findViewById(R.id.duration);
		mStatus = (TextView)findViewById(R.id.status);
		mModificationDate = (TextView)findViewById(R.id.date);
		
		scaleFontSizeFor(mTime);
		scaleFontSizeFor(mDuration);
		scaleFontSizeFor(mStatus);
		scaleFontSizeFor(mModificationDate);
		
		mEditButton = (Button)findViewById(R.id.edit_button);
		mEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				edit();
			}
		});
        mMicrophoneEditButton = (ImageView) findViewById(R.id.job_summary_microphone_button);
        mMicrophoneEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edit();
            }
        });

		mEmailButton = (Button)findViewById(R.id.email_button);
		mEmailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				email();
			}
		});
		
		
		mSubmitButton = (Button)findViewById(R.id.submit_button);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitCurrentJob();
			}
		});
		
		mDeleteButton = (Button)findViewById(R.id.delete_button);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askForDiscardingJob();
			}
		});

		// The time view and the date line are both taken from modificationDate, each formatted
		// with its own resource pattern.
		mTime.setText(DateFormat.format(getString(R.string.time_format), job.modificationDate));
		mDuration.setText(TimeUtils.millisToString(job.duration));
		mModificationDate.setText( new StringBuilder().append(getString(R.string.status_modified_ext)).append(WS_STRING).append(DateFormat.format(getString(R.string.date_format), job.modificationDate)).toString() );
		mStatus.setText(getStatusString());
		
 		int borderColor = getResources().getColor(R.color.audio_file_item_border_color);
		int backgroundColor = getResources().getColor(R.color.audio_file_item_background_color);
		final View header = findViewById(R.id.header);
		header.setBackgroundDrawable(new HeaderDrawable(borderColor, backgroundColor));

		// Highlights the job-list tab as the current section.
		mJobListButton.setBackgroundResource(R.drawable.button_audio_files_selected);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Status is refreshed on every resume, since the job may have been submitted while another
		// activity was in front.
		mStatus.setText(getStatusString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// By default every result finishes this screen. Result 10 is passed on without data.
		// Request 3 with result 2 or 8 is passed on with its data. Request 6 keeps the screen
		// open, and with result 7 it re-enters edit. Any other combination finishes without
		// setting a result.
		boolean needFinish = true;
		
		if(resultCode == 10) {
			setResult(resultCode);
        } else if ((requestCode == 3) && (resultCode == 2)) {
            setResult(resultCode, data);
        } else if ((requestCode == 3) && (resultCode == 8)) {
            setResult(resultCode, data);
		} else if((requestCode == 6) && (resultCode == 7)) {
			needFinish = false;
			edit();
		} else if(requestCode == 6) {
			needFinish = false;
		}
		
		if(needFinish) {
			finish();
		}
	}
	

	@Override
	protected void openJobListActivity() {
		// Result 5 is passed to the caller before finishing.
		setResult(5);
		finish();
	}
	
	private CharSequence getStatusString() {
		String retval;
		// A submitted job shows the submit date in short format. Any other status shows the fixed
		// not-submitted text.
		if(job.status == Job.STATUS_SUBMITTED) {
			retval = new StringBuilder().append(getString(R.string.status_submitted_ext)).append(WS_STRING).append(DateFormat.format(getString(R.string.short_date_format), job.submitDate)).toString();
		} else {
			retval = getString(R.string.job_summary_not_submitted);
		}
		return retval;
	}
	
	protected void onConvertJobFinish()
	{
	    super.onConvertJobFinish();
	    // After conversion, edit runs again and re-checks shouldConvertJob before opening
	    // PlayingActivity.
	    edit();
	}
	
	private void edit() {
		if(job != null) {
			if(job.shouldConvertJob()) {
				doConvertJob();
			} else {			
				Intent intent = new Intent(this, PlayingActivity.class);
				putJob(intent);
				// Request code 3 is the case onActivityResult matches for results from
				// PlayingActivity.
				startActivityForResult(intent, 3);
			}
		}
	}
	
	private void email() {		
		// The dialog is indeterminate and not cancelable, so the screen is blocked until the
		// worker thread dismisses it.
		mProgress =  ProgressDialog.show(this,    null,getResources().getString(R.string.loading_emailfile), true, false);
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					SendEmailFetcher emailFetcher = new SendEmailFetcher(job);
					String downloadLink = emailFetcher.fetchEmailUrl(getApplicationContext());
					// A null link means the fetch returned nothing. The failure dialog must be
					// shown from the UI thread, hence runOnUiThread.
					if(downloadLink == null) {
						runOnUiThread(new Runnable() {
							public void run() {
								showDialog(CONNECTION_FAILURE_DIALOG);
							}
						});
					} else {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						// NEW_TASK is set on the chooser's base intent before the start call.
						sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            sendIntent.setType("text/html");
			            // Every literal "URL" in the message template is replaced with the fetched
			            // link, then the HTML is turned into styled text for the mail body.
			            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.job_email_message).replaceAll("URL", downloadLink)));
			            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.job_email_subject));
			            startActivity(Intent.createChooser(sendIntent, getString(R.string.email_client_select_title)));
					}
					// Reached on both the null-link and success paths, so the progress dialog is
					// dismissed either way.
					mHandler.handleMessage(new Message());
				} catch(NetworkException ex) {
					mProgress.dismiss();
	            	toast(R.string.network_error, ex);
				}
			}
		});
		t.start();
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch(id) {
			case CONNECTION_FAILURE_DIALOG: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.connection_failure_title);
				TextView text = new TextView(this, null, android.R.attr.textAppearanceMedium);
				text.setGravity(Gravity.CENTER);
				text.setText(R.string.connection_failure_message);
				builder.setView(text);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Leaves RESULT_CANCELED as the result if the screen later finishes
						// without another setResult.
						setResult(Activity.RESULT_CANCELED);
					}
				});
				// Not cancelable: only the OK button closes it.
				builder.setCancelable(false);
				dlg = builder.create();
				break;
			}
			default: {
				dlg = super.onCreateDialog(id);
			}
		}
		return dlg;
	}
}
