/*
 * Base for fetchers that send a POST with login, password and application ID in the query string
 * and read their answer from one response header. Subclasses pass the URL, any extra query text
 * and the header name to doFetchUrl.
 */
package com.ralnozo.ralnozo.network;

import android.util.Log;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.URL;
import java.util.List;
import java.util.Map;

public abstract class UrlFetcherBase {

	protected String login;
	protected String password;

	public UrlFetcherBase(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/**
	 * Null stays null; any other value is URL-encoded as UTF-8.
	 */
	private static String encodeParam(String value) throws UnsupportedEncodingException {
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

	protected String doFetchUrl(String urlBase, String params, String headerFieldName) throws NetworkException {
		String retval = null;
		HttpURLConnection httpConn = null;
		OutputStream os = null;
		try {
			// Parameters are joined with "&&". params is appended as is, so callers supply its
			// leading separator and any encoding.
			String urlString = urlBase
					+ "?AccountNumber=" + encodeParam(login)
					+ "&&PIN=" + encodeParam(password)
					+ "&&ApplicationID=" + "YOUR_APPLICATION_ID"
					+ (params == null ? "" : params);
			String boundary = "---------------------------" + Long.toString(System.currentTimeMillis(),16);
			URL url = new URL(urlString);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			httpConn.setRequestProperty("Accept-Language","en-us");
			httpConn.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);

			httpConn.connect();

			// The body is left empty: the output stream is opened and closed at once, so nothing
			// is written before the response code is read.
			os = httpConn.getOutputStream();
			os.close();
			os = null;

			int responseCode = httpConn.getResponseCode();

			switch (responseCode) {
				case 200:
					{
						Map<String, List<String>> header = httpConn.getHeaderFields();
						HttpPostUploader.logResponseHeader(header);
						// Only the first value of the named header is returned; a missing header
						// or any status other than 200 leaves the result null.
						List<String> field = header.get(headerFieldName); 
						retval = field == null ? null : field.get(0);
					}
					break;
				case 404:
				case 403:
				case 401:
				case 400:
					break;
			}
		} catch (Exception ex) {
			throw new NetworkException("Could not fetch URL.", ex);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch(Exception ex) {
					Log.d("OutputStream.close", ex.getMessage());
					ex.printStackTrace();
				}
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return retval;
	}
}
