/*
 * Runs the upload of the current job through an AsyncSender, which it gets from the application
 * using the login and password taken from the intent extras or from saved state. On a first start
 * it gives the sender the job and the optional file name and starts it. After a restore it calls
 * getJobFromBundle and redraws from the sender's current state without starting it again. A
 * PeriodicTask checks the sender every 250 ms on mHandler and sends done, error and abort statuses
 * to handlers. Each handler joins the sender, clears mSender and shows one of three dialogs. The
 * cancel button sets mAborting, so a later done or error status is shown as a cancel.
 */
package com.ralnozo.ralnozo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.RalnoZoApplication;
import com.ralnozo.ralnozo.network.AsyncSender;
import com.ralnozo.ralnozo.network.InvalidStateException;
import com.ralnozo.ralnozo.utils.Converters;
import com.ralnozo.ralnozo.utils.PeriodicTask;

public class SubmitActivity extends BaseMenuJobActivity
		implements  View.OnClickListener
		 {
	
	/**
	 * Bundle key for the status text in message, so the text survives a restart of the activity.
	 */
	private static final String MESSAGE_KEY = "message_key";
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; any other id goes to the
	 * superclass.
	 */
	private static final int DIALOG_COMPLETED = 0;
	private static final int DIALOG_CANCEL = 1;
	private static final int CONNECTION_FAILURE_DIALOG = 2;

    private Handler mHandler;

    private TextView mUploadSize;
    private AsyncSender mSender;
    private ProgressBar mProgress;
    private TextView mMessages;

    /**
     * Text that grows with each addMessage call and is saved under MESSAGE_KEY.
     */
    private String message = "";

    private String login;
	private String password;
	private String fileName;
	
	/**
	 * Set by the cancel button and cleared by onAbort; while it is true, onSentFiles and onError
	 * hand off to onAbort instead of showing their own dialogs.
	 */
	private boolean mAborting = false;

    /**
     * Posted by addMessage so the progress views are redrawn on mHandler's thread.
     */
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	mHandler = new Handler();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit);
        mProgress = (ProgressBar)findViewById(R.id.progress);
        mMessages = (TextView)findViewById(R.id.progress_message);
        mUploadSize = (TextView)findViewById(R.id.upload_size);
        mUploadSize.setText(getString(R.string.prepare_upload));
        
        super.initControls();
         

        scaleFontSizeFor(mMessages);
        scaleFontSizeFor(mUploadSize);
        Button button = (Button)findViewById(R.id.button_cancel);
        button.setOnClickListener(this);

        Bundle extras;
        // The first start reads the intent extras; a restore reads the bundle that
        // onSaveInstanceState filled under the same resource keys.
        if(savedInstanceState == null) {
        	extras = getIntent().getExtras();
        } else {
        	extras = savedInstanceState;
        }
        login = extras.getString(getString(R.string.login_key));
        password = extras.getString(getString(R.string.password_key));
        if(extras.containsKey(getString(R.string.file_name_key))) {
        	fileName = extras.getString(getString(R.string.file_name_key));
        }
        // A failure here is only printed, and mSender stays null.
        try {
			mSender = ((RalnoZoApplication)getApplication()).getAsyncSender(login, password);
		} catch (InvalidStateException e) {
			e.printStackTrace();
		}


        // The destination always comes from the intent, even after a restore; a missing or empty
        // value sets it to null.
        String sendItem = getIntent().getStringExtra(FileNameActivity.SENDTO_KEY);
        if (sendItem != null && sendItem.length() > 0){
            mSender.setDestination(sendItem);
        }else
            mSender.setDestination(null);

        // After a restore the sender is not started again; the progress bar and status text are
        // redrawn from its current state.
        if (savedInstanceState != null){
        	getJobFromBundle(savedInstanceState);
    		updateProgress();
    		this.message = savedInstanceState.getString(MESSAGE_KEY);
    		this.mMessages.setText(getMessageFromStatus());
        } else {
        	getJobFromIntent();
            try {
				mSender.setJob(job, fileName);
			} catch (InvalidStateException e) {
				e.printStackTrace();
			}
            
            mSender.start();        	
        }
        
        // Polls the sender status until it is aborted
        new PeriodicTask(mHandler, new PeriodicTask.Task(){

			@Override
			public boolean doTask() {
				// Returning true keeps polling. Polling ends only when mSender is null or the
				// status is abort. Done and error keep it going, so their handlers can run on
				// later ticks until the posted runnable clears mSender.
				if (mSender != null){
	                int status = mSender.getStatus();
	                if (status == AsyncSender.STATUS_ABORT)
	                {
	                	onAbort();
	                } else {
	                    if ( status == AsyncSender.STATUS_DONE)
	                    	onSentFiles(mSender);
	                    else if (status == AsyncSender.STATUS_ERROR)
	                    	onError();
	                    updateProgress();
	                    return true;
	                }
				}
				return false;
			}}, 250L);
        
        enableWakeLock();
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
    	// Stores the credentials and the optional file name under the same keys onCreate reads
    	// back.
    	super.onSaveInstanceState(bundle);
    	bundle.putString(MESSAGE_KEY, message);
    	bundle.putString(getString(R.string.login_key), login);
    	bundle.putString(getString(R.string.password_key), password);
    	if(fileName != null) {
    		bundle.putString(getString(R.string.file_name_key), fileName);
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	try {
    		// mSender is null here if a finishing handler cleared it or the first fetch failed. A
    		// new sender is then fetched and started with the same job and file name, and no
    		// destination is set on it.
    		if(mSender == null) {
				mSender = ((RalnoZoApplication)getApplication()).getAsyncSender(login, password);
		        mSender.setJob(job, fileName);
		        mSender.start();
    		}
		} catch (InvalidStateException ex) {
			ex.printStackTrace();
		}
    }
    
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so it cannot leave this screen; every other key goes to the
		// superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
    

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch(id){
            case DIALOG_COMPLETED:
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	TextView message = new TextView(this, null, android.R.attr.textAppearanceMedium);
            	message.setGravity(Gravity.CENTER);
            	// With a customer job number and a file name, the dialog shows the file name and
            	// renames the job. With only the number, it shows the number. With no number, it
            	// shows the not-uploaded text.
            	if(this.job.customerJobNumber != null) {
            		if(fileName != null) {
            			message.setText(fileName + " " + getString(R.string.job_custom_filename_message));
            			renameJob(fileName);
            		} else {
            			message.setText(getString(R.string.job_number_message) + " " + this.job.customerJobNumber);
            		}
            	} else {
            		message.setText(R.string.job_not_uploaded);
            	}

                builder.setView(message);
                builder.setTitle(R.string.job_number_title);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	onNewJob();
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_CANCEL:
            	builder = new AlertDialog.Builder(this);
            	message = new TextView(this, null, android.R.attr.textAppearanceMedium);
            	message.setGravity(Gravity.CENTER);
                message.setText(getString(R.string.uploading_cancel));
                builder.setView(message);
                builder.setTitle(R.string.job_number_title);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	onNewJob();
                    }
                });
                dialog = builder.create();
                break;
            case CONNECTION_FAILURE_DIALOG:
            	builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.connection_failure_title);
            	message = new TextView(this, null, android.R.attr.textAppearanceMedium);
            	message.setGravity(Gravity.CENTER);
                message.setText(R.string.connection_failure_message);
                builder.setView(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	// Closing the connection-failure dialog ends the activity with
                    	// RESULT_CANCELED.
                    	setResult(RESULT_CANCELED);
                    	finish();
                    }
                });
                builder.setCancelable(false);
                dialog = builder.create();
                break;
            default:
            	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    

    @Override
    public void onClick(View view) {
    	switch(view.getId()){
    		case R.id.button_cancel:
    			// mAborting is set before abort, so a done or error status that arrives while the
    			// abort is under way is shown as a cancel.
    			if (mSender != null){
    				mAborting = true;
    				mSender.abort();
    			}
    			break;
        }
    	
    }

    /**
     * Each of these callbacks appends a status string to message and schedules a progress redraw.
     */
    public void onAuthenticated(AsyncSender sender, boolean success) {
        addMessage(success? R.string.done :R.string.failed );
    }

    public void onAuthenticating(AsyncSender sender) {
        addMessage(R.string.authenticating);
    }

    public void onSendingFiles(AsyncSender sender) {
        addMessage(R.string.sending_data);
    }

    /**
     * STATUS_DONE keeps polling alive, so this can be reached on more than one tick until mSender is
     * cleared.
     */
    public void onSentFiles(AsyncSender sender) {
    	// A completion that arrives after the user pressed cancel is reported as a cancel.
    	if( mAborting){
    		onAbort();
    		return;
    	}
    		
        addMessage(R.string.done);
        mHandler.post(new Runnable(){
            @Override
			public void run() {
        		try {
                    if( mSender != null){
                        // If the sender was aborted in the meantime, no completion dialog is
                        // shown; the poll sends the abort status to onAbort.
                        if( mSender.getStatus() == AsyncSender.STATUS_ABORT)
                            return;
                        // Waits for the sender to finish. Setting mSender to null then makes the
                        // next poll return false and stops it from reporting done again.
                        mSender.join();
                        mSender = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();  
                }
                playSound(RalnoZoApplication.BEEP_UPLOAD_COMPLETED_ID);
                showDialog(DIALOG_COMPLETED);
            }
        });
    }

    public void onAbort() {
    	// The flag is cleared before the cancel dialog is scheduled.
    	mAborting = false;
        mHandler.post(new Runnable(){
            @Override
			public void run() {
        		try {
                    if( mSender != null){
                        // Joins and clears the sender before showing the dialog, the same way
                        // onSentFiles does.
                        mSender.join();
                        mSender = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();  
                }
                showDialog(DIALOG_CANCEL);                            
            }
        });
    }

    public void onError() {
    	if( mAborting){
    		onAbort();
        } else {
        	mHandler.post(new Runnable(){
                @Override
    			public void run() {
            		try {
                        if( mSender != null){
                            mSender.join();
                            mSender = null;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();  
                    }
                	showDialog(CONNECTION_FAILURE_DIALOG);                            
                }
            });

        }
    }


    /**
     * Reads mSender without a null check, so the caller must make sure a sender exists.
     */
    private void updateProgress(){
        String message = getString( R.string.sending_data);
        int progress = mSender.getUploadProgress();
        int total = mSender.getUploadTotal();
        Log.i("SubmitActivity", message+" "+progress+" / "+total);
        // With a known total the bar is determinate. For example, progress 512 and total 1024 set
        // max 1024 and progress 512, and both values are formatted by Converters.formatByteValue
        // with " MB" added. A total of 0 or less makes the bar indeterminate and the text ends in
        // "...".
        if( total>0){
            mProgress.setIndeterminate(false);   
            mProgress.setMax(total);
            mProgress.setProgress(progress);
            mUploadSize.setText(message+" "+Converters.formatByteValue(progress)+" / "+Converters.formatByteValue(total)+" MB");
        } else {
            mUploadSize.setText(message+"...");
            mProgress.setIndeterminate(true);
        }
        mProgress.invalidate();
        mUploadSize.invalidate();
    }

    private void addMessage(int stringId){
        // The text is appended and never cleared, and the redraw is posted instead of run
        // directly.
        message += getResources().getString(stringId);
        mHandler.post(updateProgress);
    }
    
    /**
     * Sending and done have their own text, and any other status shows waiting; with no sender the text
     * is empty.
     */
    private String getMessageFromStatus() {
    	String message;
    	if(mSender == null) {
    		message = "";
    	} else {
	    	int status = mSender.getStatus();
	    	switch(status){
		    	case AsyncSender.STATUS_SENDING:
		    		message = getString(R.string.sending_data);
		    		break;
		    	case AsyncSender.STATUS_DONE:
		    		message = getString(R.string.done);
		    		break;
		    	default:
		    		message = getString(R.string.waiting);
	    	}
    	}
    	return message;
    }

}
