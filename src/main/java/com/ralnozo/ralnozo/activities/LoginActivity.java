/*
 * A sign-in form that returns the entered login and password to the calling activity in the result
 * intent. Both fields are prefilled from the default shared preferences. The remember toggle
 * decides whether the credentials are stored for next time or removed. A separate button opens the
 * account-creation page in a browser.
 */
package com.ralnozo.ralnozo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralnozo.ralnozo.R;

public class LoginActivity extends BaseMenuJobActivity implements View.OnClickListener {
	private EditText mLoginEdit;
	private EditText mPasswordEdit;
	private ToggleButton mRememberButton;
	private Button mSignInButton;
	private ImageView mCreateAccountButton;

	private boolean m_remember = true;
	private String m_password, m_login;
	
	private final static int LOGIN_FAILURE_DIALOG = 256;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Stored credentials default to empty strings, and remember defaults to on.
		m_password = pref.getString(getString(R.string.password_key), "");
		m_login = pref.getString(getString(R.string.login_key), "");
		m_remember = pref.getBoolean(
				getString(R.string.remember_me_key), true);

		initControls();
		
		// On first creation with a stored login, the authentication-failure dialog is shown.
		// Otherwise the keyboard opens on the login field. Dismissing the dialog also opens the
		// keyboard, through the listener set in onCreateDialog.
		if((savedInstanceState == null) && (m_login != null) && (m_login.length() > 0)) {
			showDialog(LOGIN_FAILURE_DIALOG);
		} else {
			popupKeyboardForTextField(mLoginEdit);
		}
		
	}
	
	@Override
	protected void initControls() {
		super.initControls();
        mCreateAccountButton = (ImageView)findViewById(R.id.create_account_button);
        mCreateAccountButton.setOnClickListener(this);

        mLoginEdit = (EditText)findViewById(R.id.login);
		mLoginEdit.setText(m_login);
		// Puts the cursor after any prefilled text.
		mLoginEdit.setSelection(mLoginEdit.getText().length());

		mPasswordEdit = (EditText)findViewById(R.id.password);
		mPasswordEdit.setText(m_password);
		mPasswordEdit.setSelection(mPasswordEdit.getText().length());

		
		mRememberButton = (ToggleButton)findViewById(R.id.remember_button);
		mRememberButton.setChecked(m_remember);

		mSignInButton = (Button)findViewById(R.id.sign_in);
		mSignInButton.setOnClickListener(this);

		TextView rememberMeHeader = (TextView)findViewById(R.id.remember_me_header);
		scaleFontSizeFor(rememberMeHeader);
		
		TextView aboutMessage = (TextView)findViewById(R.id.about_message);
		scaleFontSizeFor(aboutMessage);
	}
	
	 public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.sign_in) {
			String password = mPasswordEdit.getText().toString();
			String login = mLoginEdit.getText().toString();

			String passwordKey = getString(R.string.password_key);
			String loginKey = getString(R.string.login_key);

			// Both fields must be non-empty. Otherwise the click does nothing and the activity
			// stays open.
			if ((login != null) && (!login.equals("")) && (password != null)
					&& (!password.equals(""))) {
				Intent intent = new Intent();
				intent.putExtra(passwordKey, password);
				intent.putExtra(loginKey, login);

				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = pref.edit();
				// Checked stores both values. Unchecked removes them, and those removals take
				// effect only with the final commit below, which also saves the toggle state.
				if (mRememberButton.isChecked()) {
					editor.putString(passwordKey,
							password);
					editor.putString(loginKey, login);
					editor.commit();
				} else {
					editor.remove(passwordKey);
					editor.remove(loginKey);
				}

				editor.putBoolean(
						getString(R.string.remember_me_key),
						mRememberButton.isChecked());
				editor.commit();
				// The result extras use the same keys as the stored preferences.
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (id == R.id.create_account_button) {
			// Opens the account-creation page in an external browser. This screen stays on the
			// back stack.
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.app-vendor.example/AndroidSetup"));
			startActivity(i);
		}

	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch(id) {
			case LOGIN_FAILURE_DIALOG: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				TextView text = new TextView(this, null, android.R.attr.textAppearanceMedium);
				text.setGravity(Gravity.CENTER);
				text.setText(R.string.authenticating_failure);
				builder.setView(text);
				// A null listener means OK only dismisses the dialog.
				builder.setPositiveButton(R.string.ok, null);
				dlg = builder.create();
				break;
			}
			default: {
				dlg = super.onCreateDialog(id);
			}
		}
		// Attached to every dialog this method returns, including ones from the superclass, so any
		// dismissal reopens the keyboard on the login field.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				popupKeyboardForTextField(mLoginEdit);
			}
		});
		return dlg;
	}
}
