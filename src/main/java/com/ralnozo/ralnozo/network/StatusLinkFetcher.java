/*
 * Asks the dictation service, using the account's login and password, for the address of the
 * account's status page, sending no extra parameters.
 */
package com.ralnozo.ralnozo.network;

import com.ralnozo.ralnozo.utils.NetworkUtils;

public class StatusLinkFetcher extends UrlFetcherBase {
	public StatusLinkFetcher(String login, String password) {
		super(login, password);
	}

	/**
	 * The address of the account's status page, from the statuslink response header.
	 */
	public String fetchStatusUrl() throws NetworkException {
		return doFetchUrl(NetworkUtils.getStatusLinkURL(), null, "statuslink");
	}
}
