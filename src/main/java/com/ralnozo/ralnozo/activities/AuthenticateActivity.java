/*
 * Checks the user's login and password against the server on a background thread, then moves on to
 * the file name screen, the job status screen or a phone call, depending on the flow the caller
 * chose. On a first start the credentials come from the default preferences, and after recreation
 * they come from the saved state. If either is empty, LoginActivity is started for a result, and
 * its answer restarts the check. The thread is held on the application object and reports through
 * the static s_current, so a recreated instance neither repeats the check nor loses its outcome.
 */
package com.ralnozo.ralnozo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.TextView;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.RalnoZoApplication;
import com.ralnozo.ralnozo.network.AuthenticateAccount;
import com.ralnozo.ralnozo.network.NetworkException;
import com.ralnozo.ralnozo.network.PhoneNumberFetcher;
import com.ralnozo.ralnozo.network.SendToListFetcher;
import com.ralnozo.ralnozo.network.StatusLinkFetcher;

public class AuthenticateActivity extends BaseMenuJobActivity {

	private Thread mAuthenticatingThread;
	// The instance that the authenticating thread reports to, the newest one after a recreation.
	private static AuthenticateActivity s_current;

	private static final int REQUEST_CODE = 1;
	/**
	 * Both stay empty until read from preferences, saved state or the LoginActivity result; an
	 * empty value in either sends the user to LoginActivity.
	 */
	private String login = "";
	private String password = "";

	/**
	 * Values of mFlow, read from the flow extra; each one selects which screen
	 * onAuthenticationSuccess opens.
	 */
	public static final int FLOW_SUBMIT = 1;
	public static final int FLOW_JOB_STATUS = 2;
	public static final int FLOW_RECORD_CALL = 3;

	private int mFlow = FLOW_SUBMIT;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Setup the view
		setContentView(R.layout.authenticating);
		initControls();
		
		TextView progressMessageText = (TextView) findViewById(R.id.progress_message);
		scaleFontSizeFor(progressMessageText);		

		mHandler = new Handler();
		// A null state means a fresh start, so flow and job come from the launching intent and
		// credentials from the stored preferences; after recreation, all three come from the saved
		// state.
		if (savedInstanceState == null) {
			Intent intent = getIntent();

			getFlowFromBundle(intent.getExtras());

			getJobFromBundle(intent.getExtras());

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			login = sp.getString(getString(R.string.login_key), "");
			password = sp.getString(getString(R.string.password_key), "");
		} else {
			getFlowFromBundle(savedInstanceState);

			getJobFromBundle(savedInstanceState);

			getLoginFromBundle(savedInstanceState);
		}


		if ((login == null) || (login.equals("")) || (password == null) || (password.equals(""))) {
			onAuthenticationFailure();
		} else {
			initAuthenticatingThread();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK carries the credentials entered in LoginActivity under the same keys as the
		// preferences, and the check runs again with them; a cancelled login ends this screen, and
		// any other result code is ignored.
		switch (resultCode) {
		case RESULT_OK:
			password = data.getStringExtra(getString(R.string.password_key));
			login = data.getStringExtra(getString(R.string.login_key));
			initAuthenticatingThread();
			break;

		case RESULT_CANCELED:
			finish();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keeps the flow and the current credentials so that a recreated instance resumes without
		// reading the preferences again.
		outState.putInt(getString(R.string.flow_key), mFlow);
		outState.putString(getString(R.string.login_key), login);
		outState.putString(getString(R.string.password_key), password);
	}

	/**
	 * The thread is kept on the application so that a recreated activity reuses it while it is
	 * still alive. This avoids starting a second authentication, and the thread reports to the
	 * recreated activity.
	 */
	private void initAuthenticatingThread() {
		// Set before the reuse check so that a thread that is still running delivers its outcome
		// to this newest instance instead of a destroyed one.
		s_current = this;
		//Do not restart the thread if it is already running.
		RalnoZoApplication app = (RalnoZoApplication)getApplication();
		mAuthenticatingThread = app.authenticatingThread;
		if(mAuthenticatingThread == null ||
				mAuthenticatingThread.getState() == Thread.State.TERMINATED) {
			mAuthenticatingThread = new Thread(new Runnable() {
				public void run() {
					String appVersion = "error";
					try {
						appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e1) {}

					Display display = getWindowManager().getDefaultDisplay(); 
					DisplayMetrics displayMetrics = new DisplayMetrics();
					display.getMetrics(displayMetrics);
					// Puts the longer side first whatever the orientation, so a 1080 by 1920
					// screen at 480 dpi gives 1920x1080,480 in either rotation.
					int width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
					int height = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
					String dimensions = height + "x" + width + "," + displayMetrics.densityDpi;

					if ((login == null) || (login.equals("")) || (password == null) || (password.equals("")))
					{
						s_current.onAuthenticationFailure();
					} else {
						AuthenticateAccount aa = new AuthenticateAccount(login, password, appVersion, dimensions);
						boolean retval = aa.authenticate();

						if(!retval){
							// A failed check splits two ways: a connection problem shows the
							// dialog that closes this screen, while rejected credentials send the
							// user back to LoginActivity to try again.
							if (aa.hasConnectionFailed()) {
								s_current.onConnectionFailure();
							} else {
								s_current.onAuthenticationFailure();
							}
						}
						else{
							try {
								s_current.onAuthenticationSuccess();
							} catch (NetworkException ex) {
								// Network errors raised while fetching data for the next screen
								// become a toast instead of ending the thread with an exception.
								s_current.toast(R.string.network_error, ex);
							}
						}
					}
				}
			});//start a new Thread
			// Stored before start so that any instance created afterwards finds it and does not
			// start a second check.
			app.authenticatingThread = mAuthenticatingThread;
			mAuthenticatingThread.start();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that a connection failure reported after destruction posts no dialog to this
		// instance.
		mHandler = null;
	}

	private static final int CONNECTION_FAILURE_DIALOG = 0x100;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
        switch (id) {
            case CONNECTION_FAILURE_DIALOG: {
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(R.string.connection_failure_title);
        		
    			//set the textview for the dialog title
    	        TextView text = new TextView(this, null, android.R.attr.textAppearanceMedium);
    	        text.setGravity(Gravity.CENTER);
    	        text.setText(R.string.connection_failure_message);
    	        builder.setView(text);
                
    			//setup button
        		builder.setPositiveButton(R.string.ok,
        			new DialogInterface.OnClickListener() {
        				// Ends this screen with a cancelled result, so a caller that started it
        				// for a result learns that nothing was authenticated.
        				public void onClick(DialogInterface dialog, int which) {
        					//Go away please!
        					setResult(RESULT_CANCELED);
                    		finish();
        				}
        			}
        			);
        		
        		//the dialog can only be closed with the button
        		builder.setCancelable(false);
        		
        		dlg = builder.create();
        		break;
            }
	        default:
	            dlg = super.onCreateDialog(id);
	            break;
	     }
		 return dlg;
	}
	
	private void onConnectionFailure() {
		// Called from the authenticating thread; with no handler, which means after onDestroy, the
		// failure is dropped without any message.
		if (mHandler != null) {
			//The dialog must be shown on the UI thread
			mHandler.post(new Runnable() {
				public void run() {
					showDialog(CONNECTION_FAILURE_DIALOG);
				}
			});
			return;
		}
	}

	private void onAuthenticationFailure() {
		Intent intent = new Intent(AuthenticateActivity.this, LoginActivity.class);
		startActivityForResult(intent, REQUEST_CODE);
	}

	private void onAuthenticationSuccess() throws NetworkException {
		Intent intent = null;

		// Each flow uses the same credentials to fetch what its next step needs, and any
		// NetworkException thrown by a fetcher is turned into a toast by run().
		switch(mFlow) {
		case FLOW_SUBMIT:
			// fetch the "sendto" string and send the user to the filename pick activity
			SendToListFetcher sendtoFetcher = new SendToListFetcher(login, password);
			String fetchResponse = sendtoFetcher.fetchSendToString();
			intent = new Intent(AuthenticateActivity.this, FileNameActivity.class);
                        
                        // The send-to list is passed on only when the fetch returned text, so
                        // FileNameActivity gets no extra on a null or empty reply.
                        if (fetchResponse != null && fetchResponse.length() > 0) {
                            intent.putExtra(FileNameActivity.SENDTO_KEY, fetchResponse);
                        }
			break;
		case FLOW_RECORD_CALL:
			// fetch the phone number and set up a call intent here
			PhoneNumberFetcher f = new PhoneNumberFetcher(login, password);
			// The number to dial is read from the launching intent even after recreation, and the
			// call starts at once, so this branch returns without adding the job or credential
			// extras the other flows get.
			String number = f.fetchPhoneNumber(getIntent().getExtras().getString(DialerActivity.PHONE_NUMBER));
			intent = new Intent(Intent.ACTION_CALL);

			number = addExtraPauses(number);
			intent.setData(Uri.parse("tel:"+number));
			startActivity(intent);
			finish();
			return;
		case FLOW_JOB_STATUS:
			// fetch the status url and send the user to the job status activity
			StatusLinkFetcher fetcher = new StatusLinkFetcher(login, password);
			String link = fetcher.fetchStatusUrl();
			intent = new Intent(AuthenticateActivity.this, JobStatusActivity.class);
			intent.putExtra(JobStatusActivity.STATUS_URL_KEY, link);
			break;
		}

		// intent is null only when mFlow matches no case; then no screen is opened and this one
		// just finishes.
		if (intent != null) {
			putJob(intent);

			intent.putExtra(getString(R.string.password_key), password);
			intent.putExtra(getString(R.string.login_key), login);

			// Only the submit flow starts its next screen for a result, and it sets this screen's
			// own result before finishing.
			if (mFlow == FLOW_SUBMIT) {
				setResult(7);
				startActivityForResult(intent, 6);
			} else {
				startActivity(intent);
			}
		}

		finish();
	}

	/**
	 * Inserts two more commas at the last comma of the number, so 5551234,99 becomes 5551234,,,99
	 * and the pause before the last part is longer.
	 */
	private String addExtraPauses(String number) {
		int index = number.lastIndexOf(',');		
		StringBuffer sb = new StringBuffer(number);

		sb.insert(index, ",,");
		return sb.toString();
	}

	//***************************************************************************
	//* Bundle helper methods.
	//***************************************************************************
	private void getFlowFromBundle(Bundle bundle) {
		// A bundle without the flow key falls back to the submit flow.
		mFlow = bundle.getInt(getString(R.string.flow_key), FLOW_SUBMIT);
	}

	private void getLoginFromBundle(Bundle savedInstanceState) {
		// Restores the credentials saved by onSaveInstanceState; a missing key leaves null, which
		// onCreate treats the same as an empty value.
		login = savedInstanceState.getString(getString(R.string.login_key));
		password = savedInstanceState.getString(getString(R.string.password_key));
	}
}
