/*
 * Uploads a file, with optional photo metadata and photo files, to the upload URL as one multipart
 * HTTP POST and reports the outcome through a StatusListener. Callers set credentials, file,
 * photos and destination, then call upload(), which runs uploadLarge() to build and send the
 * request. ProgressFileBody parts stream their files and push a running byte count to setProgress,
 * which passes it to the listener along with the summed size. abort() cancels the in-flight POST
 * and sets a flag that suppresses the result callbacks.
 */
package com.ralnozo.ralnozo.network;

import android.util.Log;

import com.ralnozo.ralnozo.R;
import com.ralnozo.ralnozo.jobs.PhotoHolder;
import com.ralnozo.ralnozo.jobs.PhotoInfo;
import com.ralnozo.ralnozo.utils.FileUtils;
import com.ralnozo.ralnozo.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPostUploader {
	private static final String HTTP_POST_UPLOADER_TAG = "HttpPostUploader";

	private static final String METADATA_FILENAME = "metadata.xml";
	private static final String APPLICATION_ID_STRING = "ApplicationID";
	private static final String PRIMARY_PHONE_STRING  = "AccountNumber";
	private static final String PASSWORD_STRING       = "PIN";
	private static final String CUSTOM_FILENAME_STRING = "CustomFilename";
	private static final String SEND_TO_ENTITY_STRING = "EntityIdString";

	private static final String CUSTOMERJOBNUMBER_HEADER = "customerjobnumber";

	public interface StatusListener {
		void onSuccess(HttpPostUploader uploader, String jobNumber);
		void onError(HttpPostUploader uploader, int msgId);
		void onError(HttpPostUploader uploader, String msg);
		void onProgressChanged(HttpPostUploader uploader, int currentProgress, int max);
		void onStatusChanged(HttpPostUploader uploader, int newStatus);
	}

	/**
	 * File part that streams the file in 4096-byte blocks and adds each block to the shared
	 * progress count. Its constructor adds the file's length to fileSize, so the total is known
	 * before sending starts.
	 */
	private class ProgressFileBody extends FileBody {
		private final File file;

		public ProgressFileBody(final File file, final String mimeType) {
			super(file, mimeType);
			this.file = file;
			setTotal();
		}

		private void setTotal() {
			// Sums over every body built for one request; uploadLarge resets fileSize to 0 before
			// it creates any body.
			fileSize += (int) file.length();
		}

		public void writeTo(final OutputStream out) throws IOException {
			if (out == null) {
				throw new IllegalArgumentException("Output stream may not be null");
			}
			final InputStream in = new FileInputStream(this.file);
			try {
				final byte[] tmp = new byte[4096];
				int l;
				// fileProgress is not reset per part, so progress runs across all files of the
				// request. For example, with a 10000-byte file and a 5000-byte photo, the listener
				// sees 4096, 8192 and 10000, then 14096 and 15000, each out of 15000.
				while ((l = in.read(tmp)) != -1) {
					out.write(tmp, 0, l);
					// Report about added block
					HttpPostUploader.this.setProgress(fileProgress + l);
				}
				out.flush();
			} finally {
				in.close();
			}
		}
	}

	private StatusListener statusListener;

	private File _file;
	private LinkedList<PhotoHolder> _photos;
	private String _accountNumber;
	private String _customFileName;
	private String _pin;
	private boolean connectFail;
	private String mDestId;
	/**
	 * Bytes written so far and the total bytes of all ProgressFileBody parts in the current
	 * request; uploadLarge resets both.
	 */
	private int fileProgress = 0;
	private int fileSize = 0;
	public static final int STATUS_NONE = 0;
	public static final int STATUS_SENDING_HEADER = 1;
	public static final int STATUS_SENDING_AUDIO = 2;
	public static final int STATUS_SENDING_OTHER = 3;


	public int status = STATUS_NONE;

	private HttpPost mPost = null;
	/**
	 * Set by abort(). It is checked before the request runs and again before a 200 result is
	 * reported, and it is cleared in uploadLarge's finally block.
	 */
	private boolean m_needAbort = false;

	public HttpPostUploader(String accountNumber, String pin) {
		_accountNumber = accountNumber;
		_pin = pin;
	}

	public synchronized void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	public synchronized StatusListener getStatusListener() {
		return statusListener;
	}

	public void setPhotos(LinkedList<PhotoHolder> photos) {
		_photos = photos;
	}

	public void setAccountNumber(String accountNumber) {
		_accountNumber = accountNumber;
	}

	public void setCustomFileName(String customFilename) {
		_customFileName = customFilename;
	}

	public void setPin(String pin) {
		_pin = pin;
	}

	public void setFile(File file) {
		_file = file;
	}

	/**
	 * Runs the upload synchronously and reports the generic connection-failure message once
	 * connectFail has been set by a 400, 401, 403 or 404. getStatusListener() is not null-checked,
	 * so a listener must be set first.
	 */
	public void upload() throws Exception {
		uploadLarge();
		if (connectFail) {
			getStatusListener().onError(this, R.string.connection_failure_message);
		}
	}

	/**
	 * Aborts the current POST if there is one, and flags the abort so that a pending upload skips
	 * sending and a finished one skips its callbacks.
	 */
	public void abort() throws Exception {
		if (mPost != null)
			if (!mPost.isAborted())
				mPost.abort();
		m_needAbort = true;
	}

	/**
	 * Resets the progress counters, then adds the parts in order: credentials, optional custom
	 * filename, application ID, optional destination, main file, photo parts. A 200 leads to
	 * onSuccess or onError; 400–404 only set connectFail; other codes give no callback. An
	 * IOException becomes a NetworkException.
	 */
	private void uploadLarge() throws NetworkException {
		String jobNumber = null;
		HttpClient client = new DefaultHttpClient();
		try {
			fileSize = 0;
			fileProgress = 0;
			mPost = new HttpPost(NetworkUtils.getUploadFileURL() + Constants.CARRIER_INFO_STR);

			MultipartEntity me = new MultipartEntity();
			me.addPart(PRIMARY_PHONE_STRING, new StringBody(_accountNumber));
			me.addPart(PASSWORD_STRING,      new StringBody(_pin));
			if (_customFileName != null && _customFileName.length() > 0) {
				me.addPart(CUSTOM_FILENAME_STRING, new StringBody(_customFileName));
			}
			me.addPart(APPLICATION_ID_STRING,new StringBody("YOUR_APPLICATION_ID"));
			// The destination part is sent only when no photos are attached.
			if (mDestId != null && _photos == null) {
				me.addPart(SEND_TO_ENTITY_STRING, new StringBody(mDestId));
			}
			// The part is named after the file itself, so _file must be set before upload.
			me.addPart(_file.getName(), new ProgressFileBody(_file, FileUtils.getMimeType(_file)));

			//BEGIN secondary upload methods
			appendPhotos(me);

			mPost.setEntity(me);

			if (!m_needAbort) {
				if (!mPost.isAborted()) {
					HttpResponse resp = client.execute(mPost);
					switch(resp.getStatusLine().getStatusCode()) {
					case 200:
						// Only the first customerjobnumber header is used. A 200 without that
						// header reports data_not_sent.
						Header[] hdrs = resp.getHeaders(CUSTOMERJOBNUMBER_HEADER);
						Header h = null;
						if (hdrs.length > 0) {
							h  = hdrs[0];
						}
						if (h != null) {
							jobNumber = h.getValue();
						}
						StatusListener sl = getStatusListener();
						Log.d(HTTP_POST_UPLOADER_TAG, "custom job number = " + jobNumber);
						Log.d(HTTP_POST_UPLOADER_TAG, "response = " + resp.getStatusLine());
						// A second abort check: if abort() ran while the request was in flight,
						// neither callback fires.
						if (!m_needAbort) {
							if (!mPost.isAborted()) {
								if (jobNumber != null) {
									sl.onSuccess(this, jobNumber);
								} else {
									sl.onError(this, R.string.data_not_sent);
								}
							}
						}
						break;
					case 400:
						Log.d(HTTP_POST_UPLOADER_TAG, "HTTP BAD REQUEST");
						connectFail = true;
						break;
					case 401:
						Log.d(HTTP_POST_UPLOADER_TAG, "HTTP UNAUTHORIZED");
						connectFail = true;
						break;
					case 403:
						Log.d(HTTP_POST_UPLOADER_TAG, "HTTP FORBIDDEN");
						connectFail = true;
						break;
					case 404:
						Log.d(HTTP_POST_UPLOADER_TAG, "HTTP NOT FOUND");
						connectFail = true;
						break;
					}
				}
			}
		} catch (IOException ex) {
			throw new NetworkException("Error uploading file.", ex);
		} finally {
			// Clears the abort flag so the next upload is not treated as aborted, and shuts down
			// this call's client connections.
			m_needAbort = false;
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Adds a metadata.xml part that holds each photo's toXmlString() inside a Job element, one per
	 * line, then one image/jpeg part per photo, named after its file. For example, holders with 2
	 * and 1 photos give three XML entries and three file parts.
	 */
	private void appendPhotos(MultipartEntity me) {
		if (_photos != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Job>");
			for (PhotoHolder ph : _photos) {
				int l = ph.size();
				for (int i = 0; i < l; ++i) {
					PhotoInfo pi = ph.get(i);
					sb.append(pi.toXmlString());
					sb.append("\n");
				}
			}
			sb.append("\n</Job>");
				
			InputStream is = new ByteArrayInputStream(sb.toString().getBytes());
			me.addPart(METADATA_FILENAME, new InputStreamBody(is, "text/xml", METADATA_FILENAME));

			for (PhotoHolder ph : _photos) {
				int l = ph.size();
				for (int i = 0; i < l; ++i) {
					PhotoInfo pi = ph.get(i);
					File f = new File(pi.filename);
					me.addPart(f.getName(), new ProgressFileBody(f, "image/jpeg"));
				}
			}

			// Clears the list so a later upload on this instance sends no photos unless setPhotos
			// is called again.
			_photos = null;
		}
	}

	static void logResponseHeader(Map<String, List<String>> header) {
		Set<String> keys = header.keySet();
		for (String key: keys) {
			Log.d(HTTP_POST_UPLOADER_TAG, "header key: " + key);
		}
	}

	/**
	 * Called from ProgressFileBody while the request body is written; with no listener set, it
	 * only stores the value.
	 */
	private void setProgress(int newProgress) {
		fileProgress = newProgress;
		StatusListener sl = getStatusListener();
		if (sl != null) sl.onProgressChanged(this, fileProgress, fileSize);
	}

	public int getFileProgress() {
		return fileProgress;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setDestination(String destId) {
		mDestId = destId;
	}
}
