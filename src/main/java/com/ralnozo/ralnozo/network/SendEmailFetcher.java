/*
 * Posts a job's file with the application ID to the email download URL and returns the link that
 * the server sends back in the EmailDownloadUrl header. When there is no active network it returns
 * null without sending a request. A 200 stores the first matching header value, or null if the
 * header is absent; 400–404 only write a log line. IOExceptions are wrapped in NetworkException,
 * and the client's connections are shut down in every case.
 */
package com.ralnozo.ralnozo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.ralnozo.ralnozo.jobs.Job;
import com.ralnozo.ralnozo.utils.FileUtils;
import com.ralnozo.ralnozo.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendEmailFetcher {
	private static final String SEND_EMAIL_FETCHER_TAG = "SendEmailFetcher";
	private static final String APPLICATION_ID_STRING = "ApplicationID";
	private static final String SOUNDFILEURL_HEADER = "EmailDownloadUrl";

	/**
	 * Streams the file in 4096-byte blocks; unlike the uploader's version, it reports no progress.
	 */
	private class ProgressFileBody extends FileBody {
		private final File file;

		public ProgressFileBody(final File file, final String mimeType) {
			super(file, mimeType);
			this.file = file;
		}

		public void writeTo(final OutputStream out) throws IOException {
			if (out == null) {
				throw new IllegalArgumentException("Output stream may not be null");
			}
			final InputStream in = new FileInputStream(this.file);
			try {
				final byte[] tmp = new byte[4096];
				int l;
				while ((l = in.read(tmp)) != -1) {
					out.write(tmp, 0, l);
				}
				out.flush();
			} finally {
				in.close();
			}
		}
	}

	private String emailLink;
	private Job job;

	public SendEmailFetcher(Job job) {
		this.job = job;
	}

	public String fetchEmailUrl(Context context) throws NetworkException {
		HttpClient client = new DefaultHttpClient();
		try {
			// The Context is needed only to reach ConnectivityManager for the active-network
			// check.
			ConnectivityManager connec = 
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connec.getActiveNetworkInfo() != null) {
				HttpPost post = new HttpPost(NetworkUtils.getEmailDownloadURL() + Constants.CARRIER_INFO_STR);

				MultipartEntity me = new MultipartEntity();
				me.addPart(APPLICATION_ID_STRING,new StringBody("YOUR_APPLICATION_ID"));
				// The job supplies the attached file; its name becomes the part name, and
				// FileUtils supplies its MIME type.
				File file = job.getFileToSubmit();
				me.addPart(file.getName(), new ProgressFileBody(file, FileUtils.getMimeType(file)));
				post.setEntity(me);

				HttpResponse resp = client.execute(post);

				switch(resp.getStatusLine().getStatusCode()) {
				case 200:
					Header[] hdrs = resp.getHeaders(SOUNDFILEURL_HEADER);
					Header h = null;
					if (hdrs.length > 0) {
						h  = hdrs[0];
					}
					emailLink = h == null ? null : h.getValue();
					break;
				case 400:
					Log.d(SEND_EMAIL_FETCHER_TAG, "HTTP BAD REQUEST");
					break;
				case 401:
					Log.d(SEND_EMAIL_FETCHER_TAG, "HTTP UNAUTHORIZED");
					break;
				case 403:
					Log.d(SEND_EMAIL_FETCHER_TAG, "HTTP FORBIDDEN");
					break;
				case 404:
					Log.d(SEND_EMAIL_FETCHER_TAG, "HTTP NOT FOUND");
					break;
				}
			} else {
				emailLink = null;
			}
		} catch (IOException ex) {
			throw new NetworkException("Error fetching email URL.", ex);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return emailLink;
	}
}
