/*
 * Asks the dictation service, using the account's login and password, which number to dial for a
 * given call number.
 */
package com.ralnozo.ralnozo.network;

import com.ralnozo.ralnozo.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PhoneNumberFetcher extends UrlFetcherBase {
	public PhoneNumberFetcher(String login, String password) {
		super(login, password);
	}

	/**
	 * Sends the number to call and returns the number to dial, from the phonenumber response
	 * header: the service's dial-in number, a comma, then the number to call.
	 */
	public String fetchPhoneNumber(String number) throws NetworkException {
		try {
			// URL-encoding turns a leading + into %2B and a space into +, so the number reaches
			// the service as one query value.
			return doFetchUrl(NetworkUtils.getPhoneNumberURL(), "&&PhoneNumber=" + URLEncoder.encode(number, "UTF-8"), "phonenumber");
		} catch (UnsupportedEncodingException ex) {
			throw new NetworkException("Could not encode the phone number.", ex);
		}
	}
}
