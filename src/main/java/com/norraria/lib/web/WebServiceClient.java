/*
 * Acts as the entry point for server calls. Each public method wraps its arguments in a payload
 * inside a RequestWrapper, builds the matching flow request and passes it to start, which numbers,
 * tracks and runs it. The requests call back through BaseHttpRequestListener and get mListener
 * back as the target for their results; requestDidComplete drops them from the tracked list.
 * Uploads form a chain: createUpload hashes the file, and the data-check, start-upload and
 * complete requests receive this object as UploadRequestListener to move the upload on. The file
 * bytes themselves go out in a direct PUT.
 */
package com.norraria.lib.web;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.google.common.io.ByteStreams;
import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.GCSCredentials;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.flow.AccountDetailsFlowRequest;
import com.norraria.lib.web.flow.AccountLicenceFlowRequest;
import com.norraria.lib.web.flow.AccountUpdateRequest;
import com.norraria.lib.web.flow.AccountUsageFlowRequest;
import com.norraria.lib.web.flow.ApplicationVersionFlowRequest;
import com.norraria.lib.web.flow.AuthFlowRequest;
import com.norraria.lib.web.flow.BackupCompleteRequest;
import com.norraria.lib.web.flow.BackupHistoryRequest;
import com.norraria.lib.web.flow.BackupInitiateRequest;
import com.norraria.lib.web.flow.BonusSpaceFlowRequest;
import com.norraria.lib.web.flow.CreateFolderFlowRequest;
import com.norraria.lib.web.flow.CreateRootFlowRequest;
import com.norraria.lib.web.flow.DataCheckFlowRequest;
import com.norraria.lib.web.flow.DeviceIgnoreFlowRequest;
import com.norraria.lib.web.flow.DeviceInfoFlowRequest;
import com.norraria.lib.web.flow.DeviceLicenceFlowRequest;
import com.norraria.lib.web.flow.DeviceUpdateRequest;
import com.norraria.lib.web.flow.DeviceUsageFlowRequest;
import com.norraria.lib.web.flow.DevicesFlowRequest;
import com.norraria.lib.web.flow.DownloadFlowRequest;
import com.norraria.lib.web.flow.DownloadLinkFlowRequest;
import com.norraria.lib.web.flow.FileCreateFlowRequest;
import com.norraria.lib.web.flow.FileRemoveFlowRequest;
import com.norraria.lib.web.flow.GoogleUploadCompleteFlowRequest;
import com.norraria.lib.web.flow.LoginValidateFlowRequest;
import com.norraria.lib.web.flow.PasswordResetFlowRequest;
import com.norraria.lib.web.flow.ResellerSkinFlowRequest;
import com.norraria.lib.web.flow.ResourceDataFlowRequest;
import com.norraria.lib.web.flow.ResourceListFlowRequest;
import com.norraria.lib.web.flow.ResourceMoveFlowRequest;
import com.norraria.lib.web.flow.SignupFlowRequest;
import com.norraria.lib.web.flow.StartUploadFlowRequest;
import com.norraria.lib.web.flow.ThumbnailLinkFlowRequest;
import com.norraria.lib.web.flow.ThumbnailLinkMultiRequest;
import com.norraria.lib.web.flow.billing.BillingHistoryRequest;
import com.norraria.lib.web.flow.sharing.ShareListRequest;
import com.norraria.lib.web.flow.sharing.ShareMemberRemoveRequest;
import com.norraria.lib.web.flow.sharing.ShareMembersIndexRequest;
import com.norraria.lib.web.flow.sharing.ShareRemoveRequest;
import com.norraria.lib.web.flow.sharing.ShareUpdateRequest;
import com.norraria.lib.web.flow.sharing.SharedToListRequest;
import com.norraria.lib.web.webmodel.AccountUpdateRequestPayload;
import com.norraria.lib.web.webmodel.AuthRequestPayload;
import com.norraria.lib.web.webmodel.BackupCompletePayload;
import com.norraria.lib.web.webmodel.BaseRequestPayload;
import com.norraria.lib.web.webmodel.BillingHistoryPayload;
import com.norraria.lib.web.webmodel.BonusSpacePayload;
import com.norraria.lib.web.webmodel.CreateFileRequestPayload;
import com.norraria.lib.web.webmodel.CreateFolderRequestPayload;
import com.norraria.lib.web.webmodel.DataCheckRequestPayload;
import com.norraria.lib.web.webmodel.DeleteFileRequestPayload;
import com.norraria.lib.web.webmodel.DeviceRequestPayload;
import com.norraria.lib.web.webmodel.DeviceUpdateRequestPayload;
import com.norraria.lib.web.webmodel.DownloadLinkRequestPayload;
import com.norraria.lib.web.webmodel.GoogleUploadCompleteRequestPayload;
import com.norraria.lib.web.webmodel.LoginRequestPayload;
import com.norraria.lib.web.webmodel.PagedResourceListRequestPayload;
import com.norraria.lib.web.webmodel.PartnerRequestPayload;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.ResourceIdsRequestPayload;
import com.norraria.lib.web.webmodel.ResourceMoveRequestPayload;
import com.norraria.lib.web.webmodel.ShareMemberRemovePayload;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.ShareRequestPayload;
import com.norraria.lib.web.webmodel.ShareUpdateRequestPayload;
import com.norraria.lib.web.webmodel.SignupRequestPayload;
import com.norraria.lib.web.webmodel.StartUploadRequestPayload;
import com.norraria.util.ALog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rdiff.RdiffSignature;

/**
 * Builds and starts the flow requests, is their BaseHttpRequestListener and hands every result to
 * the WebServiceClientListener set with setListener. Each request runs on its own thread; results
 * come back on the thread that called the method here, which must have a Looper.
 */
public class WebServiceClient implements BaseHttpRequest.BaseHttpRequestListener, UploadRequestListener {

	/**
	 * A three-way choice for a server flag: turn it on, turn it off, or leave the server's value
	 * unchanged.
	 */
	public enum WebSetting {
		On, Off, Keep
	}

	/**
	 * Thrown before any request is built when the arguments cannot form one.
	 */
	public static class RequestNotValidException extends Exception {
		private static final long serialVersionUID = 1L;

		public RequestNotValidException(String message) {
			super(message);
		}
	}

	/**
	 * Static, so IDs keep rising across every WebServiceClient in the process.
	 */
	private static int sRequestCounter = 0;

	private WebSession mSession;
	private WebServiceClientListener mListener;
	/**
	 * Requests that were started and not yet reported complete; clear cancels these.
	 */
	private List<BaseHttpRequest> mRequests = new ArrayList<BaseHttpRequest>();

	public WebServiceClient(WebSession session) {
		mSession = session;
	}

	public void setListener(WebServiceClientListener listener) {
		mListener = listener;
	}

	/**
	 * Cancels every request still running; each one still reports its failure, flagged cancelled.
	 */
	public void clear() {
		// A copy is iterated so the list can change while requests are cancelled, for example
		// through requestDidComplete.
		for (BaseHttpRequest request : new ArrayList<BaseHttpRequest>(mRequests)) {
			request.cancel();
		}
		// Drops any request that had not removed itself, so none stays tracked after clear.
		mRequests.clear();
	}

	private void start(BaseHttpRequest request) {
		// The parent client and ID are set before start, so the request's first callbacks can
		// already use them.
		request.setParentClient(this);
		// Pre-increment, so the first request gets ID 1.
		request.setRequestID(++sRequestCounter);
		mRequests.add(request);
		ALog.out(request.toString());
		request.start();
	}

	private static RequestWrapper wrap(BaseRequestPayload payload) {
		RequestWrapper wrapper = new RequestWrapper();
		wrapper.setPayload(payload);
		return wrapper;
	}

	/**
	 * All toasts and string lookups here use the session's context, not an activity.
	 */
	private static Context context() {
		return WebSession.getSessionContext();
	}

	/* Platform */

	public static boolean isBlackberryAndroidRuntime() {
		return "qnx".equalsIgnoreCase(System.getProperty("os.name"));
	}

	public static boolean isKindleDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/* Errors */

	public void displayRequestError(String message, boolean asDialog, String title) {
		// A null title falls back to the generic error string.
		if (asDialog) {
			mSession.requestAlertDialog(title != null ? title : context().getString(R.string.error), message);
		} else {
			Toast.makeText(context(), message, Toast.LENGTH_LONG).show();
		}
	}

	public void displayGenericRequestError(String message) {
		// A null message falls back to the generic try-again text.
		Toast.makeText(context(), message != null ? message
				: context().getString(R.string.there_was_an_error_with_the_request_please_try_again_), Toast.LENGTH_LONG).show();
	}

	public void displayNetworkError() {
		Toast.makeText(context(), R.string.network_unavailable_please_try_again_later, Toast.LENGTH_LONG).show();
	}

	public void displayOutOfSpaceError() {
		// Out of space is shown not as a message but as the account dialog for the OutOfSpace
		// event type.
		mSession.requestAccountDialog(BusEvent.BusEventType.OutOfSpace, null);
	}

	/* Session */

	public void validateUser(String email, String password, boolean showErrors) {
		start(new LoginValidateFlowRequest(mSession, this, false, wrap(new LoginRequestPayload(email, password)),
				email, password, showErrors));
	}

	public void requestAuthentication(String email, String password, String partnerID) {
		// The payload carries this device's identity: its name override, the Android device type,
		// the UDID and an OS string built from Build.VERSION.RELEASE.
		AuthRequestPayload payload = new AuthRequestPayload(email, password, mSession.getDeviceNameOverride(),
				DeviceObject.DEVICE_TYPE_ANDROID, mSession.getDeviceUDID(), "Android " + Build.VERSION.RELEASE, partnerID);
		start(new AuthFlowRequest(mSession, this, false, wrap(payload), email));
	}

	public void signup(String email, String password, String name) {
		start(new SignupFlowRequest(mSession, this, false, wrap(new SignupRequestPayload(email, password, name)),
				email, password, name));
	}

	public void resetPassword(String email) {
		// A password reset reuses the login payload with a null password.
		start(new PasswordResetFlowRequest(mSession, this, false, wrap(new LoginRequestPayload(email, null)), email));
	}

	public void getResellerInfo(String partnerID) {
		start(new ResellerSkinFlowRequest(mSession, this, false, wrap(new PartnerRequestPayload(partnerID))));
	}

	public void getRootResources() {
		// Root resources are requested for this device's own ID.
		start(new CreateRootFlowRequest(mSession, this, false, wrap(new DeviceRequestPayload(mSession.getDeviceID()))));
	}

	public void updateDevice(String deviceName, String registrationID) {
		// The registration ID goes both into the payload and to the request, together with a flag
		// that is true exactly when it is null.
		start(new DeviceUpdateRequest(mSession, this, false,
				wrap(new DeviceUpdateRequestPayload(deviceName, registrationID)), registrationID, registrationID == null));
	}

	public void addBonus(int type, String comment) {
		start(new BonusSpaceFlowRequest(mSession, this, false, wrap(new BonusSpacePayload(type, comment))));
	}

	public void getShareList() {
		// Requests without arguments get an empty RequestWrapper with no payload.
		start(new ShareListRequest(mSession, this, false, new RequestWrapper()));
	}

	public void getSharedToList() {
		start(new SharedToListRequest(mSession, this, false, new RequestWrapper()));
	}

	public void getShareMembers() {
		start(new ShareMembersIndexRequest(mSession, this, false, new RequestWrapper()));
	}

	/* Account */

	public void getAccountDetails() {
		start(new AccountDetailsFlowRequest(mSession, this, false, new RequestWrapper()));
	}

	public void getAccountLicences() {
		start(new AccountLicenceFlowRequest(mSession, this, false, new RequestWrapper()));
	}

	public void getApplicationVersion() {
		start(new ApplicationVersionFlowRequest(mSession, this, false, new RequestWrapper()));
	}

	public void getBillingHistory(Date start, Date end) {
		start(new BillingHistoryRequest(mSession, this, false, wrap(new BillingHistoryPayload(start, end))));
	}

	/**
	 * Exactly one value is expected to be non-null; its JSON name is the field the answer must
	 * confirm.
	 */
	public void updateAccount(String email, String password, String name, String phone, String mobile) {
		// Picks the first non-null argument in the order email, password, name, phone, mobile. For
		// example, only name set gives "name", and all null gives "phone_number_alt".
		String field = email != null ? "email" : password != null ? "password" : name != null ? "name"
				: phone != null ? "phone_number" : "phone_number_alt";
		start(new AccountUpdateRequest(mSession, this, false,
				wrap(new AccountUpdateRequestPayload(email, password, name, phone, mobile)), field));
	}

	/* Devices */

	public void getDevicesList() {
		start(new DevicesFlowRequest(mSession, this, false, new RequestWrapper()));
	}

	public void getDeviceInfo(DeviceObject device) {
		start(new DeviceInfoFlowRequest(mSession, this, false, wrap(new DeviceRequestPayload(device.getComputerID())),
				device, false));
	}

	/**
	 * A null device asks for the account-wide usage.
	 */
	public void getDeviceUsage(DeviceObject device) {
		if (device == null) {
			start(new AccountUsageFlowRequest(mSession, this, false, new RequestWrapper()));
		} else {
			start(new DeviceUsageFlowRequest(mSession, this, false,
					wrap(new DeviceRequestPayload(device.getComputerID())), device));
		}
	}

	/**
	 * A null device means this device.
	 */
	public void getDeviceLicences(DeviceObject device) {
		String deviceID = device != null ? device.getComputerID() : mSession.getDeviceID();
		// The request is given the original device, null included, while the payload carries the
		// resolved ID.
		start(new DeviceLicenceFlowRequest(mSession, this, false, wrap(new DeviceRequestPayload(deviceID)), device));
	}

	public void getDeviceIgnoreDetails() {
		start(new DeviceIgnoreFlowRequest(mSession, this, false, wrap(new DeviceRequestPayload(mSession.getDeviceID()))));
	}

	public void getBackupHistory(String deviceID) {
		start(new BackupHistoryRequest(mSession, this, false, wrap(new DeviceRequestPayload(deviceID))));
	}

	public void initiateBackup() {
		start(new BackupInitiateRequest(mSession, this, false, wrap(new DeviceRequestPayload(mSession.getDeviceID()))));
	}

	public void completeBackup(String backupID, int addedFiles) {
		start(new BackupCompleteRequest(mSession, this, false, wrap(new BackupCompletePayload(backupID, addedFiles))));
	}

	/* Resources */

	public void getContentsOfResource(ResourceObject folder, boolean includeDetail,
			ResourceListFlowRequest.FolderListCallback callback) throws RequestNotValidException {
		// A folder without a resource ID cannot be listed, so this throws instead of sending, and
		// the callback is never called.
		if (folder == null || folder.getResourceID() == null) {
			throw new RequestNotValidException("No folder to list");
		}
		PagedResourceListRequestPayload payload = new PagedResourceListRequestPayload();
		payload.setFolder_id(folder.getResourceID());
		payload.setInclude_detail(includeDetail);
		ResourceListFlowRequest request = new ResourceListFlowRequest(mSession, this, false, wrap(payload), folder);
		// The callback is set before start, so it is in place before any result can arrive.
		request.setCallback(callback);
		start(request);
	}

	public void getResourceDetails(DeviceObject device, ResourceObject parent, List<BaseResourceObject> resources,
			boolean events) {
		// Only the resources' IDs are sent.
		List<String> ids = new ArrayList<String>();
		for (BaseResourceObject resource : resources) {
			ids.add(resource.getResourceID());
		}
		start(new ResourceDataFlowRequest(mSession, this, false, wrap(new ResourceIdsRequestPayload(ids)), device));
	}

	public void createFolder(ResourceObject parent, String name) {
		start(new CreateFolderFlowRequest(mSession, this, false,
				wrap(new CreateFolderRequestPayload(parent.getResourceID(), name)), parent.getResourceID()));
	}

	public void deleteResource(ResourceObject resource) {
		// The folder flag tells the server whether it is deleting a folder or a file.
		start(new FileRemoveFlowRequest(mSession, this, false, wrap(new DeleteFileRequestPayload(resource.getResourceID(),
				resource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder)), resource));
	}

	public void moveResources(List<ResourceObject> resources, ResourceObject destination) {
		start(new ResourceMoveFlowRequest(mSession, this, false,
				wrap(new ResourceMoveRequestPayload(resources, destination)), resources, destination));
	}

	/**
	 * Fetches a download link and then the file itself into the resource's local path.
	 */
	public void getResource(ResourceObject resource) {
		// This is the same request as getResourceDownloadLink with linkOnly false and streaming
		// left at the payload's default.
		start(new DownloadLinkFlowRequest(mSession, this, false,
				wrap(new DownloadLinkRequestPayload(resource.getResourceID())), resource, false));
	}

	public void getResourceDownloadLink(ResourceObject resource, boolean linkOnly, boolean streaming) {
		DownloadLinkRequestPayload payload = new DownloadLinkRequestPayload(resource.getResourceID());
		payload.setStreaming(streaming);
		start(new DownloadLinkFlowRequest(mSession, this, false, wrap(payload), resource, linkOnly));
	}

	public void getResourceThumbnailLink(RemoteResource resource) {
		List<String> ids = new ArrayList<String>();
		ids.add(resource.getResourceID());
		start(new ThumbnailLinkFlowRequest(mSession, this, false, wrap(new ResourceIdsRequestPayload(ids)), resource,
				false));
	}

	public void getThumbnailMultiLink(ArrayList<? extends RemoteResource> resources) {
		List<String> ids = new ArrayList<String>();
		for (RemoteResource resource : resources) {
			ids.add(resource.getResourceID());
		}
		// One request covers every resource's thumbnail link at once.
		start(new ThumbnailLinkMultiRequest(mSession, this, false, wrap(new ResourceIdsRequestPayload(ids)), resources));
	}

	/**
	 * Plain GET of the link into the resource's local path (or its thumbnail path), resumed from a
	 * leftover .tmp file.
	 */
	public void downloadFileAtLink(RemoteResource resource, String link, boolean thumbnail) {
		// This request takes no payload and works from the link directly.
		start(new DownloadFlowRequest(mSession, this, false, resource, link, thumbnail));
	}

	/* Shares */

	/**
	 * A null share key creates the share. Keep leaves the password protection as it is on the
	 * server, so that flag is not sent at all.
	 */
	public void updateOrCreateShare(String shareKey, ResourceObject resource, boolean aclPublic, boolean aclPrivate,
			WebSetting passwordSetting, String password, List<String> memberEmails, boolean notifyMembers) {
		// A null resource sends a null ID and name. passwordSetting On sends true; Off and Keep
		// both send false, and Keep is told apart by the last request argument.
		ShareUpdateRequestPayload payload = new ShareUpdateRequestPayload(
				resource != null ? resource.getResourceID() : null,
				resource != null ? resource.readableName() : null, password, shareKey, aclPrivate, aclPublic,
				passwordSetting == WebSetting.On, null);
		// A null list leaves members unset, while an empty list sets an empty one; every member
		// gets the same notify flag.
		if (memberEmails != null) {
			List<ShareUpdateRequestPayload.ShareMember> members = new ArrayList<ShareUpdateRequestPayload.ShareMember>();
			for (String email : memberEmails) {
				members.add(payload.new ShareMember(email, notifyMembers));
			}
			payload.setMembers(members);
		}
		// The first flag is true for a null share key and marks a create.
		start(new ShareUpdateRequest(mSession, this, false, wrap(payload), shareKey == null,
				passwordSetting == WebSetting.Keep));
	}

	public void removeShare(ShareObject share) {
		start(new ShareRemoveRequest(mSession, this, false, wrap(new ShareRequestPayload(share.getShare_key())), share));
	}

	public void removeMemberFromShare(ShareObject share, String email) {
		start(new ShareMemberRemoveRequest(mSession, this, false,
				wrap(new ShareMemberRemovePayload(share.getShare_key(), email)), email));
	}

	/* Uploads */

	/**
	 * Works out the file's size, MD5 and rdiff signature hash off the calling thread, then asks the
	 * server whether it already holds that data (file/datacheck).
	 */
	public void createUpload(final Upload upload) {
		// The Handler is bound to the calling thread's Looper, so the data check is built and
		// started there once hashing finishes.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Hashing reads the whole file twice, first for the MD5 and then for the rdiff
				// signature, so it runs on its own thread.
				final boolean prepared = computeDataKey(upload);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A failure is reported with false as the second argument, and no request
						// is started.
						if (!prepared) {
							if (mListener != null) {
								mListener.uploadFailed(upload, false);
							}
							return;
						}
						DataCheckFlowRequest request = new DataCheckFlowRequest(mSession, WebServiceClient.this, false,
								wrap(new DataCheckRequestPayload(upload.getDataKey())), upload);
						// The data check gets this client as UploadRequestListener, so its answer
						// can lead on to uploadDataToResumableUpload or uploadCreateFileForUpload.
						request.setUploadListener(WebServiceClient.this);
						start(request);
					}
				});
			}
		}).start();
	}

	private static boolean computeDataKey(Upload upload) {
		File file = new File(upload.getLocalPath());
		try {
			// length() is 0 for a missing file; the FileInputStream below then throws, which gives
			// false.
			upload.setFileSize(file.length());
			InputStream in = new FileInputStream(file);
			upload.setChecksum(Utils.MD5fromInputStream(in));
			in.close();
			// Only the returned long is kept, as hex; the signature bytes go into a null stream.
			long signature = RdiffSignature.generateSignature(new FileInputStream(file), ByteStreams.nullOutputStream(),
					RdiffSignature.DEFAULT_BLOCK_SIZE, RdiffSignature.DEFAULT_STRONG_SUM_LEN,
					RdiffSignature.DEFAULT_STRONG_SUM_ALGORITHM);
			upload.setSigHash(Long.toHexString(signature));
			// A null MD5 counts as failure even when nothing was thrown.
			return upload.getChecksum() != null;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Without an upload session yet, asks for one (file/startupload). With one, sends the file's
	 * bytes to the session URL in a single PUT and then reports the upload complete
	 * (upload/gcomplete).
	 */
	@Override
	public void uploadDataToResumableUpload(final Upload upload) {
		// Without GCS credentials there is no upload session yet, so the start-upload request goes
		// first. It gets this client as listener, so its answer can return here with credentials
		// set.
		if (upload.getGoogleCredentials() == null) {
			StartUploadFlowRequest request = new StartUploadFlowRequest(mSession, this, false,
					wrap(new StartUploadRequestPayload(upload.getDataKey())), upload);
			request.setUploadListener(this);
			start(request);
			return;
		}

		// Captures the calling thread so progress and the result are reported on it.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean sent = putUploadData(upload, handler);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Cancellation is checked first, so a cancelled upload is reported as
						// cancelled whether or not the PUT failed.
						if (upload.isCancelled()) {
							if (mListener != null) {
								mListener.uploadCancelled(upload);
							}
						} else if (sent) {
							// Only a 200 or 201 from the PUT leads to the complete request.
							completeGoogleUpload(upload);
						} else if (mListener != null) {
							mListener.uploadFailed(upload, false);
						}
					}
				});
			}
		}).start();
	}

	private boolean putUploadData(final Upload upload, final Handler handler) {
		File file = new File(upload.getLocalPath());
		// Redirects are followed. The params set below replace the client's defaults with
		// 30-second connect and read timeouts.
		DefaultHttpClient client = (DefaultHttpClient) WebMethodHttpClient.newInstance(true);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		client.setParams(params);
		// Bytes read but not yet reported; progress goes out every 64 KB and once at the end.
		final long[] unreported = { 0 };
		try {
			// The wrapper counts bytes as the HTTP client reads them, so progress tracks what was
			// sent. A one-element array holds the count because the anonymous class cannot change
			// a local variable.
			InputStream in = new FilterInputStream(new FileInputStream(file)) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					if (upload.isCancelled()) {
						// Throwing aborts the PUT from inside the client's read; the IOException
						// lands in the catch below and gives false, which the caller reports as a
						// cancellation.
						throw new IOException("Upload cancelled");
					}
					int count = super.read(b, off, len);
					if (count > 0) {
						unreported[0] += count;
						// With reads of 16384 bytes, every fourth read posts 65536 bytes.
						if (unreported[0] >= 65536) {
							postUploadProgress(upload, handler, unreported);
						}
					}
					return count;
				}
			};
			HttpPut put = new HttpPut(upload.getGoogleCredentials().getUrl());
			// The length is set up front, so the PUT goes out with a fixed Content-Length.
			InputStreamEntity entity = new InputStreamEntity(in, file.length());
			entity.setContentType("application/octet-stream");
			put.setEntity(entity);
			HttpResponse response = ApacheInstrumentation.execute(client, put);
			int status = response.getStatusLine().getStatusCode();
			// The response body is consumed so the connection is released.
			EntityUtils.consume(response.getEntity());
			in.close();
			// Reports the remainder under 64 KB; a 100000-byte file gives 65536 and then 34464.
			postUploadProgress(upload, handler, unreported);
			ALog.out("Upload status " + status);
			// Any other status, such as a 4xx, counts as failure.
			return status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void postUploadProgress(final Upload upload, Handler handler, long[] unreported) {
		// Reads and resets the count on the upload thread; the posted runnable adds the bytes on
		// the handler's thread, so the upload's total changes only there.
		final long bytes = unreported[0];
		unreported[0] = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				upload.addUploadedBytes(bytes);
				if (mListener != null) {
					mListener.uploadProgressed(upload, upload.getProgress());
				}
			}
		});
	}

	private void completeGoogleUpload(Upload upload) {
		GCSCredentials credentials = upload.getGoogleCredentials();
		// The payload starts with null and then gets its upload list and dataset set.
		GoogleUploadCompleteRequestPayload payload = new GoogleUploadCompleteRequestPayload(null);
		List<GoogleUploadCompleteRequestPayload.Upload> uploads = new ArrayList<GoogleUploadCompleteRequestPayload.Upload>();
		// The entry pairs the data key with the session's upload key and bucket, plus the file
		// size and MD5.
		uploads.add(payload.new Upload(upload.getDataKey(), credentials.getUpload_key(), credentials.getBucket(),
				upload.getFileSize(), upload.getChecksum()));
		payload.setUploads(uploads);
		payload.setDataset(datasetFor(upload));
		GoogleUploadCompleteFlowRequest request = new GoogleUploadCompleteFlowRequest(mSession, this, false,
				wrap(payload), upload);
		// With this client as listener, completion can lead on to uploadCreateFileForUpload.
		request.setUploadListener(this);
		start(request);
	}

	@Override
	public void uploadCreateFileForUpload(Upload upload) {
		// Creates the file entry from the upload's data key, name, parent, size, dataset and
		// target device.
		start(new FileCreateFlowRequest(mSession, this, false, wrap(new CreateFileRequestPayload(upload.getDataKey(),
				upload.getResourceName(), upload.getParentResourceID(), upload.getFileSize(), datasetFor(upload),
				upload.getTargetDeviceID())), upload));
	}

	private static String datasetFor(Upload upload) {
		// Uploads bound for a device go to the backup dataset, and all others go to sync.
		return upload.isDestinationIsDevice() ? "backup" : "sync";
	}

	/* BaseHttpRequestListener */

	@Override
	public WebServiceClientListener requestFailedWithError(BaseHttpRequest request, String error, boolean isCancelled) {
		ALog.out(request.toString(), "" + isCancelled);
		// Logs the request and the cancelled flag, then returns the listener so the request
		// delivers its own failure; the result is null if no listener was set.
		return mListener;
	}

	@Override
	public WebServiceClientListener requestSucceededWithResult(BaseHttpRequest request, String result) {
		// Same pattern: the request itself passes its result to the returned listener.
		return mListener;
	}

	@Override
	public WebServiceClientListener requestStarted(BaseHttpRequest request) {
		return mListener;
	}

	@Override
	public void downloadProgressUpdated(String downloadPath, float progress) {
		// Progress is dropped when no listener is set.
		if (mListener != null) {
			mListener.receivedDownloadProgressForFile(downloadPath, progress);
		}
	}

	@Override
	public void requestDidComplete(BaseHttpRequest request) {
		// Removing a request that is no longer in the list, such as one already dropped by clear,
		// does nothing.
		mRequests.remove(request);
	}
}
