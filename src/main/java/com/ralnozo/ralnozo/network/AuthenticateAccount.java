/*
 * Checks an account number and PIN against the server by posting a multipart form that also
 * carries OS, device and app-version fields. authenticate guards against empty values, calls
 * authenticateAccount, and turns the outcome into a listener call plus a boolean result.
 * authenticateAccount builds a new boundary each time, and writeField and close use it to frame
 * each part and end the body. connectFail tells a refused or failed exchange apart from a plain
 * rejection, and callers can read it through hasConnectionFailed.
 */
package com.ralnozo.ralnozo.network;

import android.os.Build;
import android.util.Log;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class AuthenticateAccount {

	/**
	 * Set for HTTP 400, 401, 403 and 404 and for any exception during the request, and cleared at
	 * the start of each attempt.
	 */
	private boolean connectFail = false;
	private static final String APPLICATION_ID = "ApplicationID";
	private static final String APP_VERSION = "AppVersion";
	private static final String DETAILS = "Details";
	private static final String DEVICE = "Device";
	private static final String OPERATING_SYSTEM = "OperatingSystem";
	private static final String PREFIX = "--";
	private static final String PASSWORD = "PIN";
	private static final String PRIMARY_PHONE = "AccountNumber";
	private static final String NEWLINE = "\r\n";
	/**
	 * Shared by writeField and close, so it must be assigned before either is called.
	 */
	private String boundary;
	private static final String AUTHENTICATE_ACCOUNT_TAG = "AuthenticateAccount";

	private String _primaryPhone;
	private String _pin;
	private String _appVersion;
	private String _dimensions;

	public AuthenticateAccount(){}

	public AuthenticateAccount(String primaryPhone, String pin, String appVersion, String dimensions) {
		this._primaryPhone = primaryPhone;
		this._pin = pin;
		this._appVersion = appVersion;
		this._dimensions = dimensions;
	}

	public boolean hasConnectionFailed(){
		return connectFail;
	}

	public interface StatusListener{
		public void onSuccess(AuthenticateAccount authenticator);
		public void onError(AuthenticateAccount authenticator, int messageId);
	}

	/**
	 * A no-op listener used when none is set, so callers of getStatusListener never get null.
	 */
	private StatusListener defaultStatusListener = new StatusListener() {
		public void onSuccess(AuthenticateAccount authenticator) {}
		public void onError(AuthenticateAccount authenticator, int messageId) {}
	};

	private StatusListener statusListener;


	public void setStatusListener(StatusListener listener){
		statusListener = listener;
	}

	private StatusListener getStatusListener(){
		StatusListener sl = statusListener;
		if(sl == null) sl = defaultStatusListener;

		return sl;
	}


	public boolean authenticate(){
		boolean result = false;

		// An empty value returns false with no listener call; a null value throws
		// NullPointerException, since this check is outside the try.
		if (_primaryPhone.length() == 0 || _pin.length() == 0) {
			result = false;
		} else {

			try {
				if (authenticateAccount()) {
					result = true;
					getStatusListener().onSuccess(this);
				} else {
					// The server answered but did not confirm, so the listener gets
					// not_authenticate; after a failed exchange it gets connection_failure_message
					// instead.
					if(!connectFail){
						getStatusListener().onError(this, R.string.not_authenticate);
					}else{
						Log.d(AUTHENTICATE_ACCOUNT_TAG, "Connection failure");
						getStatusListener().onError(this, R.string.connection_failure_message);
					}
				}
			} catch (Exception ex) {
				// result is set before onSuccess, so an exception from a listener is logged and
				// true is still returned.
				String msg = ex.getMessage();
				if(msg == null) msg = "";
				Log.d(AUTHENTICATE_ACCOUNT_TAG + ".authenticate", msg);
				ex.printStackTrace();
			}
		}

		return result;
	}

	private boolean authenticateAccount() {
		boolean result = false;

		if (_primaryPhone.length() == 0 || _pin.length() == 0) {
			result = false;
		} else {
			connectFail = false;
			try {
				HttpURLConnection httpConn = null;
				boolean inputOpen = false;
				InputStream is = null;
				OutputStream os = null;
				// The boundary is dashes followed by the current time in hexadecimal; a clock of
				// 255 ms would end it with "ff".
				boundary = "---------------------------"
					+ Long.toString(System.currentTimeMillis(), 16);
				try {
					URL url = new URL(NetworkUtils.getAuthenticateURL() + Constants.CARRIER_INFO_STR);
					Log.d(AUTHENTICATE_ACCOUNT_TAG, "" + NetworkUtils.getAuthenticateURL() + Constants.CARRIER_INFO_STR);
					httpConn = (HttpURLConnection) url.openConnection();
					httpConn.setDoOutput(true);
					httpConn.setRequestMethod("POST");
					httpConn.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0");
					httpConn.setRequestProperty("Accept-Language", "en-us");
					httpConn.setRequestProperty("Content-type",
						"multipart/form-data; boundary=" + boundary);
					// The whole body is built in memory first, and then written in one call after
					// connect.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					writeField(baos, PRIMARY_PHONE, _primaryPhone);
					writeField(baos, PASSWORD, _pin);
					writeField(baos, APPLICATION_ID,
							"YOUR_APPLICATION_ID");

					String operating_system = android.os.Build.VERSION.RELEASE;
					String model = android.os.Build.MODEL;
					String manufacturer = android.os.Build.MANUFACTURER;
					String product = android.os.Build.PRODUCT;
					
					Log.d(AUTHENTICATE_ACCOUNT_TAG, "operating_system: " + operating_system);
					Log.d(AUTHENTICATE_ACCOUNT_TAG, "model: " + model + "\n" +
					  "manufacturer: " + manufacturer + "\n" +
					  "product: " + product + "\n" +
					  "app_version: " + _appVersion);
						
					// Joins release and SDK level with a comma, so release "10" on level 29 sends
					// "10,29".
					writeField(baos, OPERATING_SYSTEM, operating_system +
							"," + android.os.Build.VERSION.SDK_INT);
					writeField(baos, DEVICE, model + "," + _dimensions);
					writeField(baos, DETAILS, manufacturer + "," + product);
					writeField(baos, APP_VERSION, "Android " + _appVersion);
					// Writes the closing boundary; without it the server would see an unterminated
					// multipart body.
					close(baos);

					httpConn.connect();
					os = httpConn.getOutputStream();
					os.write(baos.toByteArray());

					// getResponseCode sends the request and reads the reply; only 200 with an
					// "authenticated" header exactly equal to "True" succeeds, and "true" fails.
					switch (httpConn.getResponseCode()) {
					case HttpURLConnection.HTTP_OK: {
						String authenticatedStr = httpConn
								.getHeaderField("authenticated");
						Log.d(AUTHENTICATE_ACCOUNT_TAG,
								"authenticate string: " + authenticatedStr);
						if (authenticatedStr != null
								&& authenticatedStr.equals("True")) {
							result = true;
						} else {
							result = false;
						}
						break;
					}
					case HttpURLConnection.HTTP_BAD_REQUEST: {
						Log.d(AUTHENTICATE_ACCOUNT_TAG, "HTTP BAD REQUEST");
						connectFail = true;
						break;
					}
					case HttpURLConnection.HTTP_UNAUTHORIZED: {
						Log.d(AUTHENTICATE_ACCOUNT_TAG, "HTTP UNAUTHORIZED");
						connectFail = true;
						break;
					}
					case HttpURLConnection.HTTP_NOT_FOUND: {
						Log.d(AUTHENTICATE_ACCOUNT_TAG, "HTTP NOT FOUND");
						connectFail = true;
						break;
					}
					case HttpURLConnection.HTTP_FORBIDDEN: {
						Log.d(AUTHENTICATE_ACCOUNT_TAG, "HTTP FORBIDDEN");
						connectFail = true;
						break;
					}
					// Other codes such as 500 leave connectFail false, so authenticate reports
					// them as not authenticated.
					default:
						result = false;
					}
				} catch (UnknownHostException ex) {
					connectFail = true;
					Log.d(AUTHENTICATE_ACCOUNT_TAG + ".authenticateAccount", "" + ex.getMessage());
					ex.printStackTrace();
				} catch (Exception ex) {
					connectFail = true;
					Log.d(AUTHENTICATE_ACCOUNT_TAG + ".authenticateAccount", "" + ex.getMessage());
					ex.printStackTrace();
				} finally {
					if (inputOpen) {
						is.close();
					}
					if (os != null) {
						os.close();
					}
					if (httpConn != null) {
						httpConn.disconnect();
					}
				}
			} catch (Exception ex) {
				Log.d(AUTHENTICATE_ACCOUNT_TAG + ".authenticateAccount.Top", ex.getMessage());
				ex.printStackTrace();

			}
		}
		return result;

	}

	private final void close(ByteArrayOutputStream baos) {
		try {
			// Produces "--", the boundary, "--" and CRLF, the terminator that follows the last
			// part.
			StringBuffer rv = new StringBuffer(PREFIX);
			rv.append(this.boundary);
			rv.append(PREFIX);
			rv.append(NEWLINE);
			baos.write(rv.toString().getBytes());
			baos.flush();
		} catch (Exception ex) {
			Log.d(AUTHENTICATE_ACCOUNT_TAG + ".close", ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void setAccountNumber(String accountNumber){
		this._primaryPhone = accountNumber;
	}

	public void setPin(String pin){
		this._pin = pin;
	}


	private final void writeField(ByteArrayOutputStream baos, String fieldName,
			String value) throws IOException {
		try {
			// Each part is "--boundary", CRLF, a Content-Disposition line naming the field, a
			// blank line, the value and CRLF.
			StringBuffer rv = new StringBuffer(PREFIX);
			rv.append(this.boundary);
			rv.append(NEWLINE);
			rv.append("Content-Disposition: form-data; name=\"").append(
					fieldName).append("\"");
			rv.append(NEWLINE);
			rv.append(NEWLINE);
			rv.append(value);
			rv.append(NEWLINE);
			// getBytes uses the platform default charset, and write errors are logged here rather
			// than passed to the caller.
			baos.write(rv.toString().getBytes());
			baos.flush();
		} catch (Exception ex) {
			Log.d(AUTHENTICATE_ACCOUNT_TAG + ".writeField", ex.getMessage());
			ex.printStackTrace();
		}

	}

}
