/*
 * Builds each dictation service endpoint by appending a fixed path to a base address read from the
 * default shared preferences.
 */
package com.ralnozo.ralnozo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Addresses of the dictation service. The base address is kept in the app's preferences, so an
 * address saved on the server address screen lasts until it is restored to the default.
 */
public class NetworkUtils {
	public static final String DEFAULT_SERVER = "http://www.dictation-service.example";
	private static final String SERVER_KEY = "server_address";

	/**
	 * setContext must run before setServer or restoreServer, which reach the preferences through
	 * it. getServer alone falls back to the default without it.
	 */
	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getServer() {
		return context == null ? DEFAULT_SERVER : getPreferences().getString(SERVER_KEY, DEFAULT_SERVER);
	}

	public static void setServer(String server) {
		// commit writes before returning, so the next getServer sees the new base.
		getPreferences().edit().putString(SERVER_KEY, server).commit();
	}

	public static void restoreServer() {
		// Removing the key makes getServer return DEFAULT_SERVER again.
		getPreferences().edit().remove(SERVER_KEY).commit();
	}

	public static String getAuthenticateURL() {
		return getServer() + "/authenticate";
	}

	public static String getUploadFileURL() {
		// A base B gives B/upload, and every endpoint joins the same way.
		return getServer() + "/upload";
	}

	public static String getSendListURL() {
		return getServer() + "/sendtolist";
	}

	public static String getEmailDownloadURL() {
		return getServer() + "/email";
	}

	public static String getStatusLinkURL() {
		return getServer() + "/statuslink";
	}

	public static String getPhoneNumberURL() {
		return getServer() + "/phonenumber";
	}
}
