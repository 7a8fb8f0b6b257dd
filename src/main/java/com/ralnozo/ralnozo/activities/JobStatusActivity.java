/*
 * Shows a job-status web page in a WebView and saves any file the page offers for download to
 * external storage, then opens it in a viewer app. The page URL comes from the launching intent's
 * extras on first creation, or from the saved state that onSaveInstanceState writes under the same
 * key. A download started in the page builds a DownloadTask, which streams the file on a
 * background thread. The task drives the one shared mProgressDialog: it shows the dialog before
 * the work starts, updates it with percentages and dismisses it when done. Cancelling that dialog
 * cancels the task.
 */
package com.ralnozo.ralnozo.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralnozo.ralnozo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;

public class JobStatusActivity extends BaseMenuJobActivity {
	public static final String STATUS_URL_KEY = "status_url";
	public static final String TEMP_FILENAME = "tmpspeakwrite.doc";
	private WebView mWebView;
	private String mUrl;

	protected ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView. The progress feature is what makes the setProgress calls in the
		// WebChromeClient visible.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		// A single dialog is shared by every download. Each new download replaces its cancel
		// listener, so cancelling always targets the most recent task.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Downloading file...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(true);
		
		mProgressDialog.dismiss();
			
		
		setContentView(R.layout.job_status);
		
		initControls();
		
		mWebView = (WebView)findViewById(R.id.status_view);
		mWebView.setDownloadListener(new DownloadListener() {

			
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				//setup filename to save to
				String [] contentFragments = contentDisposition.split("filename=");
				// The name after "filename=" is used with semicolons and quotes stripped, so
				// `attachment; filename="notes.doc"` gives notes.doc. With no such part,
				// TEMP_FILENAME is used.
				String filename = TEMP_FILENAME;
				if(contentFragments != null && contentFragments.length > 1 && contentFragments[1] != null)
				{
					filename = contentFragments[1].replace(";", "").replace("\"", "");
				}
				
				
				Log.d("DownloadStart", 
						"url: " + url + 
						"\nmimeType: " + mimetype + 
						"\ncontentDisposition: " + contentDisposition + 
						"\nfilename: " + filename);
				
				
				final DownloadTask downloadTask = new DownloadTask(JobStatusActivity.this, filename, mimetype);
				
				downloadTask.execute(url);
				
				// cancel(true) only sets the cancelled flag and interrupts the thread. The copy
				// loop in doInBackground checks isCancelled between chunks and stops there.
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						downloadTask.cancel(true);
					}
				});
								
			}
		});
		
		
		
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		final Activity activity = this;
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// WebChromeClient reports 0 to 100, while the window progress bar runs 0 to 10000.
				// So 50 becomes 5000, and 100 becomes 10000, which ends the bar.
				activity.setProgress(progress * 100);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, "Page loading error! " + description, Toast.LENGTH_LONG).show();
			}
		});
		
		Bundle bundle = null;
		// A fresh start reads the URL from the intent extras. After recreation it reads the value
		// saved by onSaveInstanceState, so the same page reloads.
		if(savedInstanceState == null) {
			bundle = getIntent().getExtras();
		} else {
            bundle = savedInstanceState;
        }
		
		mUrl = getUrl(bundle);
		Log.d("JobStatusActivity", "mWebView is loading url: \n" + mUrl);
		mWebView.loadUrl(mUrl);
	}
	
	@Override
	public void onJobStatus() {

	}
	
	private String getUrl(Bundle b)
	{
		return b.getString(STATUS_URL_KEY);
	}
	
    @Override
    protected void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the same key that getUrl reads, so both restore paths work the same way.
        outState.putString(STATUS_URL_KEY, mUrl);
    }
	
	protected void onDestroy()
	{
		super.onDestroy();

		// Releases the WebView's internal resources once the activity is gone. The view must not
		// be used after this.
		mWebView.destroy();
	}
	
	
	
	/**
	 * Takes the URL string as its parameter, publishes whole-number percentages as progress, and
	 * returns null on success or an error text otherwise.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String>	
  
			{
				private Context context;
				private String filePath;
				private String mimeType;
				
				public DownloadTask(Context context, String filename, String mimeType) {
						
					this.context = context;
					// The target path is fixed when the task is built, on the UI thread, before
					// execute runs.
					this.filePath = this.getFilePathFor(filename);
					this.mimeType = mimeType;
				}
				
				/**
				 * getName keeps only the last path segment, so a name such as "a/b/c.doc" is
				 * written as c.doc directly in the external storage root. An empty name, ".", or
				 * ".." falls back to TEMP_FILENAME.
				 */
				private String getFilePathFor(String filename) {
					String name = new File(filename).getName();
					if (name.length() == 0 || name.equals(".") || name.equals("..")) {
						name = TEMP_FILENAME;
					}
					return new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append("/").append(name).toString();
				}
				
				@Override
		        protected String doInBackground(String... sUrl) {
		            // keep the CPU awake while the file is downloading
		            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		            // A partial wake lock keeps the CPU running while the screen is off. The outer
		            // finally releases it on every return path: success, error text or cancel.
		            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		            wl.acquire();
		            try {
		            InputStream input = null;
		            OutputStream output = null;
		            HttpURLConnection connection = null;
		            try {
		                URL url = new URL(sUrl[0]);
		                connection = (HttpURLConnection) url.openConnection();
		                connection.connect();

		                // expect HTTP 200 OK, so we don't mistakenly save error report
		                // instead of the file
		                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
		                    return "Server returned HTTP " + connection.getResponseCode()
		                        + " " + connection.getResponseMessage();

		                // this will be useful to display download percentage
		                // might be -1: server did not report the length
		                int fileLength = connection.getContentLength();
		                
		                

		                // download the file
		                input = connection.getInputStream();
		                
		                // Opening a FileOutputStream replaces any existing file of the same name.
		                output = new FileOutputStream(this.filePath);

		                byte data[] = new byte[4096];
		                long total = 0;
		                int count;
		                // Data is read in 4096-byte chunks. total is a long, so total*100 cannot
		                // overflow int on large files. For example, with a fileLength of 10000,
		                // after one chunk total is 4096 and the progress is 40 (integer division).
		                while ((count = input.read(data)) != -1) {
		                    // allow canceling with back button
		                    if (isCancelled()) {
		                        input.close();
		                        // Returning here skips the rest of the copy. The finally block
		                        // below still closes both streams and disconnects.
		                        return null;
		                    }
		                    total += count;
		                    // publishing the progress....
		                    if (fileLength > 0) // only if total length is known
		                        publishProgress((int) (total * 100 / fileLength));
		                    output.write(data, 0, count);
		                }
		            } catch (Exception e) {
		                // Any failure, such as a malformed URL, an I/O error or a storage write
		                // error, becomes the message shown in the error toast.
		                return e.toString();
		            } finally {
		                // The output is closed before the input. An IOException on close is
		                // ignored so that disconnect below still runs.
		                try {
		                    if (output != null)
		                        output.close();
		                    if (input != null)
		                        input.close();
		                } catch (IOException ignored) {
		                }

		                if (connection != null)
		                    connection.disconnect();
		            }
		            // null is the success signal that onPostExecute checks.
		            return null;
		            } finally {
		                wl.release();
		            }
		        }
				
				@Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		            // Runs on the UI thread before doInBackground, so the dialog is visible for
		            // the whole transfer.
		            mProgressDialog.show();
		        }

		        @Override
		        protected void onProgressUpdate(Integer... progress) {
		            super.onProgressUpdate(progress);
		            // if we get here, length is known, now set indeterminate to false
		            mProgressDialog.setIndeterminate(false);
		            mProgressDialog.setMax(100);
		            mProgressDialog.setProgress(progress[0]);
		        }

		        @Override
		        protected void onPostExecute(String result) {
		            // The user may already have cancelled and closed the dialog, so it is
		            // dismissed only if it is still up.
		            if(mProgressDialog.isShowing())
		            	mProgressDialog.dismiss();
		            if (result != null)
		                Toast.makeText(context,"Download error: "+result, Toast.LENGTH_LONG).show();
		            else {
		                Toast.makeText(context,"File downloaded", Toast.LENGTH_SHORT).show();
		                File file = new File(filePath);
		                Log.d("Get Intent ", this.filePath);
		                Intent myIntent = new Intent();
		                try {
		                         Intent.getIntent("/speakEasy/" + "/" + filePath);
		                } catch (URISyntaxException e) {
		                  Toast.makeText(context,"Error opening file", Toast.LENGTH_SHORT).show();
		                }
		                
		                // The file URI together with the server-reported MIME type lets the system
		                // pick a matching viewer. ActivityNotFoundException below covers the case
		                // where no installed app handles that type.
		                myIntent.setDataAndType(Uri.fromFile(file), this.mimeType);
		                Log.d("setAction" , myIntent.getType() + this.mimeType);
		                myIntent.setAction(android.content.Intent.ACTION_VIEW);
		                try {
		                    startActivity(myIntent);
		                } catch (ActivityNotFoundException e) {
		                    Toast.makeText(context,"Error opening file", Toast.LENGTH_SHORT).show();
		                }

		            }
		        }
				
				
			};

}
