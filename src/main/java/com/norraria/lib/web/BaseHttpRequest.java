/*
 * Runs one HTTP request on a background thread and reports what happens through an Android
 * Handler. Subclasses supply the API method, the path extension, an optional full URL and the HTTP
 * method. prepare() builds the URL from the session endpoint and the GET parameters, adds the
 * form-encoded POST body and sets the headers. run() then either reads a text body, unzipping it
 * when the server says gzip, or streams the body into a ".tmp" file that is renamed to the
 * download path when done. Each outcome becomes a message: handleMessage calls the listener first,
 * then passes the listener it returns to the subclass hook.
 */
package com.norraria.lib.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.norraria.util.ALog;
import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class BaseHttpRequest implements Runnable {

	/* Listener */

	public interface BaseHttpRequestListener {
		/**
		 * The listener returned by each of these three callbacks is handed by the handler to the
		 * matching subclass hook: handleFailureString, handleSuccessString or handleRequestStart.
		 */
		public WebServiceClientListener requestFailedWithError(BaseHttpRequest request,
				String error, boolean isCancelled);

		public WebServiceClientListener requestSucceededWithResult(BaseHttpRequest request,
				String result);

		public WebServiceClientListener requestStarted(BaseHttpRequest request);

		/**
		 * downloadPath is the final path, not the ".tmp" file, and progress is the fraction of
		 * bytes received, with resumed bytes counted.
		 */
		public void downloadProgressUpdated(String downloadPath, float progress);

		public void requestDidComplete(BaseHttpRequest request);
	}

	/* Constants */

	protected static final boolean LOGGING_ENABLED = true;

	/**
	 * Bundle keys shared by the post* methods on the worker thread and handleMessage on the
	 * handler's thread.
	 */
	private static final String BUNDLE_KEY_DATA = "bndle-key";
	private static final String BUNDLE_KEY_PROGRESS = "bndle-progress";
	private static final String BUNDLE_KEY_NETWORK = "bndle-network";

	/**
	 * Message codes sent from run() and read by handleMessage; the two sides must use the same
	 * values.
	 */
	private static final int HANDLER_KEY_SUCCESS = 0;
	private static final int HANDLER_KEY_FAILURE = 1;
	private static final int HANDLER_KEY_COMPLETE = 2;
	private static final int HANDLER_KEY_PROGRESS = 3;
	private static final int HANDLER_KEY_STARTED = 4;

	private static final int DOWNLOAD_BUFFER_SIZE = 10000;

	/* Members */

	private String downloadPath;
	/**
	 * Raw text of the last Content-Length response header; it stays a String until the download
	 * path parses it.
	 */
	private String contentLength;
	private WebServiceClient parentClient;
	private Handler requestHandler;
	private String requestURL;
	private Thread requestThread;
	private boolean running;
	private boolean cancelled;
	private BaseHttpRequestListener listener;
	private HttpUriRequest baseRequest;
	private List<RequestParameter> getParameters;
	private List<RequestParameter> postParameters;
	private WebSession session;
	/**
	 * Set by prepare() when the ".tmp" file already has bytes, and cleared in run() when the
	 * server answers 200 rather than 206.
	 */
	private boolean resumingDownload = false;
	private long resumedFileSize = 0;
	private int mRequestID;

	/* Initialization */

	public BaseHttpRequest(final WebSession session, final BaseHttpRequestListener listener,
			boolean doNotHandleResponse) {
		this.listener = listener;
		this.session = session;
		if (!doNotHandleResponse) {
			// The no-argument Handler binds to the Looper of the constructing thread, so every
			// listener and subclass callback runs on that thread, never on the request thread.
			requestHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (msg.what == HANDLER_KEY_SUCCESS) {
						// A success that arrives after cancel() is dropped without telling anyone;
						// a failure is still reported, carrying the cancelled flag.
						if (cancelled)
							return;
						String str = msg.getData().getString(BUNDLE_KEY_DATA);
						WebServiceClientListener childListener = listener
								.requestSucceededWithResult(BaseHttpRequest.this, str);
						BaseHttpRequest.this.handleSuccessString(str, childListener);
					} else if (msg.what == HANDLER_KEY_FAILURE) {
						Bundle data = msg.getData();
						String str = data.getString(BUNDLE_KEY_DATA);
						boolean isNetwork = data.getBoolean(BUNDLE_KEY_NETWORK, false);
						WebServiceClientListener childListener = listener
								.requestFailedWithError(BaseHttpRequest.this, str, cancelled);
						BaseHttpRequest.this.handleFailureString(str, cancelled, isNetwork,
								childListener);
					} else if (msg.what == HANDLER_KEY_COMPLETE) {
						listener.requestDidComplete(BaseHttpRequest.this);
						// running is cleared only here, so start() cannot launch the request again
						// until the COMPLETE message has been handled.
						running = false;
					} else if (msg.what == HANDLER_KEY_PROGRESS) {
						float progress = msg.getData().getFloat(BUNDLE_KEY_PROGRESS);
						String downloadPath = msg.getData().getString(BUNDLE_KEY_DATA);
						listener.downloadProgressUpdated(downloadPath, progress);
					} else if (msg.what == HANDLER_KEY_STARTED) {
						WebServiceClientListener childListener = listener
								.requestStarted(BaseHttpRequest.this);
						BaseHttpRequest.this.handleRequestStart(childListener);
					}
				}

			};
		}

	}

	/* Setup */

	public void addPostParameter(RequestParameter param) {
		if (postParameters == null)
			postParameters = new ArrayList<RequestParameter>();
		postParameters.add(param);
	}

	public void addGetParameter(RequestParameter param) {
		if (getParameters == null)
			getParameters = new ArrayList<RequestParameter>();
		getParameters.add(param);
	}

	/* Execution */

	public void start() {
		
		// Guards against a second thread while one run is still in progress.
		if (!running) {
			running = true;
			requestThread = new Thread(this);
			requestThread.start();
		}

	}

	/**
	 * Builds the request without running it; each call runs prepare() again, which creates a fresh
	 * request and recomputes the resume state.
	 */
	public HttpUriRequest getPreparedRequest() {
		prepare();
		return baseRequest;
	}

	protected void prepare() {
		
		// Determine entire URL with parameters.
		String newURL = overrideURL();
		if (newURL != null)
			requestURL = newURL;
		else {
			String urlEncParams = urlEncodedParams(getParameters);
			String pathExt = pathExtension();
			if (pathExt != null) {
				requestURL = session.getApiEndpoint() + apiMethod() + "/" + pathExt + "?"
						+ urlEncParams;
			} else {
				requestURL = session.getApiEndpoint() + apiMethod() + "?" + urlEncParams;
			}
		}

		
		ALog.out(requestURL);

		// Create the request.
		if (getHttpMethod() == HttpMethod.HttpMethodGet)
			baseRequest = new HttpGet(requestURL);
		else if (getHttpMethod() == HttpMethod.HttpMethodPost) {
			baseRequest = new HttpPost(requestURL);
			// POST parameters go in the body using the same encoding as GET parameters, joined
			// with "&".
			baseRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
			String strParams = urlEncodedParams(postParameters);
			StringEntity entity;
			try {
				entity = new StringEntity(strParams);
				((HttpPost)baseRequest).setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				postFailure(null, false);
				requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
			}
		}

		baseRequest.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;");
		// run() decompresses only when Content-Encoding is exactly "gzip", and only on the text
		// path. Downloads do not ask for it, since their bytes are written as received.
		if (getTmpDownloadPath() == null)
			baseRequest.addHeader("Accept-Encoding", "gzip");

		// The app's versionName for the User-Agent; it becomes an empty string when the package
		// lookup fails.
		String pkgVerName = null;
		try {
			Context appContext = WebSession.getSessionContext();
			PackageManager pm = appContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
			pkgVerName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (WebServiceClient.isBlackberryAndroidRuntime())
			baseRequest.addHeader("User-Agent", "Blackberry (AndroidRT) v"
						+ (pkgVerName == null? "" : pkgVerName) + " (Android " + Build.VERSION.RELEASE + ")");
		else
			baseRequest.addHeader("User-Agent", "Android v" + (pkgVerName == null? "" : pkgVerName)
					+ " (Android " + Build.VERSION.RELEASE + ")");
		
		if (getTmpDownloadPath() != null) {
			File fileTest = new File(getTmpDownloadPath());
			// Example: a 5000-byte ".tmp" file gives "Range: bytes=5000-", so the server is asked
			// only for the rest.
			if ((resumedFileSize = fileTest.length()) > 0) {
				baseRequest.addHeader("Range", "bytes=" + resumedFileSize + "-");
				resumingDownload = true;
			}
		}

	}

	@Override
	public void run() {

		// Prepare request.
		prepare();

		// Fail if request is null.
		if (baseRequest == null) {
			// baseRequest stays null when getHttpMethod() returns neither GET nor POST.
			postFailure(null, false);
			requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
			return;
		}

		// Cancel
		if (cancelled) {
			postFailure(null, false);
			requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
			return;
		}
		
		// Notify request started.
		requestHandler.sendEmptyMessage(HANDLER_KEY_STARTED);
		
		// Cancel
		if (cancelled) {
			postFailure(null, false);
			requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
			return;
		}

		// Initialize client.
		DefaultHttpClient client = (DefaultHttpClient) WebMethodHttpClient.newInstance(true);
		
		// Set timeout to 30 seconds
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		client.setParams(httpParameters);

		// Execute
		try {
			if (requestURL == null || requestURL.length() == 0) {
				postFailure(null, false);
				// This return is inside the try, so the finally block still sends COMPLETE; the
				// later returns in the download loop work the same way.
				return;
			}
			HttpResponse response = ApacheInstrumentation.execute(client,
					baseRequest);
			if (cancelled) {
				postFailure(null, false);
				return;
			}
			int status = response.getStatusLine().getStatusCode();
			ALog.out("Status Code: " + status);

			boolean containsGZip = false;
			Header[] headers = response.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				Header header = headers[i];
				if (header.getName().equalsIgnoreCase("Content-Length")) {
					contentLength = header.getValue();
				}
				if (header.getName().equalsIgnoreCase("Content-Encoding")) {
					// The value must be exactly "gzip"; the header name, by contrast, is matched
					// ignoring case.
					if (header.getValue().equals("gzip"))
						containsGZip = true;
				}
			}

			ALog.out("-------------------------------------------");

			if (getTmpDownloadPath() != null) {
				InputStream in;
				// Only 200 and 206 are saved to disk; any other status fails without reading the
				// body.
				if (status == HttpStatus.SC_OK || status == HttpStatus.SC_PARTIAL_CONTENT) {
					// A 200 answer carries the whole body, so the bytes on disk are written over.
					if (status == HttpStatus.SC_OK)
						resumingDownload = false;
					in = new BufferedInputStream(response.getEntity().getContent());
					ALog.out("Downloading to:\n" + getTmpDownloadPath());
					// Appends when resuming, otherwise truncates the ".tmp" file.
					FileOutputStream out = new FileOutputStream(getTmpDownloadPath(),
							resumingDownload);
					// Example: 5000 bytes already on disk and Content-Length 15000 give fileLength
					// 20000; progressIn starts at 5000, so after one 10000-byte read it reports
					// 0.75. Without a parsable length, fileLength stays -1 and no progress is
					// sent.
					int fileLength = -1;
					if (contentLength != null) {
						try {
							fileLength = Integer.parseInt(contentLength);
							if (resumingDownload)
								fileLength += resumedFileSize;
						} catch (NumberFormatException e) {
							// Just continue
						}
					}
					int progressIn = resumingDownload ? (int) resumedFileSize : 0;
					byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
					int cnt;
					try {
						while ((cnt = in.read(data, 0, DOWNLOAD_BUFFER_SIZE)) > 0) {

							if (cancelled) {
								out.close();
								in.close();
								postFailure(null, false);
								return;
							}

							out.write(data, 0, cnt);
							progressIn += cnt;
							if (fileLength >= 0 && getListener() != null)
								postProgress(((float) progressIn) / fileLength);
						}
						out.close();
						File fileTest = new File(getTmpDownloadPath());
						// Only after the whole body is written does the ".tmp" file replace the
						// final path.
						if (fileTest.exists())
							fileTest.renameTo(new File(getDownloadPath()));
						// A download success carries no bundle, so the handler passes a null
						// result to the listener.
						postSuccess(null);
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
						postFailure(null, false);
					} catch (IOException e) {
						e.printStackTrace();
						postFailure(null, false);
					} finally {
						out.close();
					}
					in.close();
				} else {
					postFailure(null, false);
				}
			} else {
				InputStream inputStream;
				if (containsGZip)
					inputStream = new GZIPInputStream(response.getEntity().getContent());
				else
					inputStream = response.getEntity().getContent();

				// The body is read whatever the status; for non-200 answers the server's text goes
				// to the failure path.
				String text = getResponseString(inputStream);

				if (status == HttpStatus.SC_OK) {
					postSuccess(text);
				} else {
					postFailure(text, false);
				}
			}

		} catch (ClientProtocolException e) {
			ALog.out();
			e.printStackTrace();
			postFailure(null, false);
		} catch (IOException e) {
			ALog.out();
			e.printStackTrace();
			// Only IOException is flagged as a network error, which makes handleFailureString show
			// the network message.
			postFailure(null, true);
		} finally {
			// COMPLETE is sent on every path through the try, after the success or failure
			// message.
			requestHandler.sendEmptyMessage(HANDLER_KEY_COMPLETE);
		}

	}

	private String getResponseString(InputStream in) throws IllegalStateException, IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;

		// readLine strips line endings and the lines are joined with nothing between them, so
		// "a\nb" becomes "ab".
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}

		return sb.toString();

	}

	private void postSuccess(String responseString) {
		Message msg = Message.obtain();
		if (responseString != null) {
			ALog.out(responseString);
			Bundle bundle = new Bundle();
			bundle.putString(BUNDLE_KEY_DATA, responseString);
			msg.setData(bundle);
		}
		msg.what = HANDLER_KEY_SUCCESS;
		requestHandler.sendMessage(msg);
	}

	private void postFailure(String responseString, boolean isNetwork) {
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putBoolean(BUNDLE_KEY_NETWORK, isNetwork);
		if (responseString != null) {
			ALog.out(responseString);
			bundle.putString(BUNDLE_KEY_DATA, responseString);
		}
		msg.setData(bundle);
		msg.what = HANDLER_KEY_FAILURE;
		requestHandler.sendMessage(msg);
	}

	private void postProgress(float progress) {
		Message msg = Message.obtain();
		// With progress 0 or less no bundle is attached, so the handler reads 0 and a null path.
		if (progress > 0) {
			Bundle bundle = new Bundle();
			bundle.putFloat(BUNDLE_KEY_PROGRESS, progress);
			bundle.putString(BUNDLE_KEY_DATA, getDownloadPath());
			msg.setData(bundle);
		}
		msg.what = HANDLER_KEY_PROGRESS;
		requestHandler.sendMessage(msg);
	}

	/**
	 * A cancelled request shows nothing. A network failure shows the network error, and a failure
	 * without a body shows the generic error. A failure with a server body shows nothing here,
	 * leaving it to the listener or a subclass.
	 */
	public void handleFailureString(String failureString, boolean wasCancelled, boolean isNetwork,
			WebServiceClientListener childListener) {
		ALog.out("" + isNetwork);
		if (!wasCancelled) {
			if (isNetwork)
				getParentClient().displayNetworkError();
			else if (failureString == null)
				getParentClient().displayGenericRequestError(null);
		}
	}

	/**
	 * The handler ignores the returned boolean.
	 */
	public abstract boolean handleSuccessString(String responseString,
			WebServiceClientListener listener);

	public abstract void handleRequestStart(WebServiceClientListener listener);

	public boolean isRunning() {
		return running;
	}

	public BaseHttpRequestListener getListener() {
		return listener;
	}

	/**
	 * Only sets the flag; run() sees it at its next check or buffer read, and a request that is
	 * already executing finishes first.
	 */
	public void cancel() {
		this.cancelled = true;
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	/* HTTP Method */

	public enum HttpMethod {
		HttpMethodPost, HttpMethodGet,
	}

	/* API */

	protected abstract String apiMethod();

	/**
	 * A non-null value replaces the whole URL, so the endpoint, apiMethod, pathExtension and GET
	 * parameters are not used.
	 */
	protected String overrideURL() {
		return null;
	}

	protected abstract String pathExtension();

	/**
	 * Subclasses are POST unless they override this.
	 */
	public HttpMethod getHttpMethod() {
		return HttpMethod.HttpMethodPost;
	}

	/* Parameter Handlers */

	private String urlEncodedParams(List<RequestParameter> params) {
		if (params == null)
			return "";
		StringBuilder strb = new StringBuilder();
		for (RequestParameter param : params) {
			if (strb.length() > 0)
				strb.append("&");
			strb.append(param.urlEncodedPair());
		}
		return strb.toString();
	}

	/**
	 * Same joining as urlEncodedParams but without encoding, giving raw "name=value" pairs.
	 */
	private String paramsToString(List<RequestParameter> params) {
		if (params == null)
			return "";
		StringBuilder strb = new StringBuilder();
		for (RequestParameter param : params) {
			if (strb.length() > 0)
				strb.append("&");
			strb.append(param.toString());
		}
		return strb.toString();
	}

	/**
	 * Gives the same encoded string that prepare() puts in the POST body.
	 */
	protected String getRequestString() {
		return urlEncodedParams(postParameters);
	}

	/* Getters/Setter */

	public WebServiceClient getParentClient() {
		return parentClient;
	}

	public void setParentClient(WebServiceClient parentClient) {
		this.parentClient = parentClient;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	/**
	 * The download is streamed into this sibling path and renamed to getDownloadPath() once
	 * finished.
	 */
	public String getTmpDownloadPath() {
		if (getDownloadPath() != null)
			return getDownloadPath() + ".tmp";
		return null;
	}
	
	public int getRequestID() {
		return mRequestID;
	}
	
	public void setRequestID(int requestID) {
		mRequestID = requestID;
	}

	@Override
	public String toString() {
		// Example: "REQ 7 [com.example.FooRequest]".
		return "REQ " + getRequestID() + " [" + this.getClass().getName() + "]";
	}

}
