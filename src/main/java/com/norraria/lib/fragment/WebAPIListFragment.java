/*
 * A list fragment that gives its subclasses one web service client, tied to the shared WebSession
 * and reporting back to this fragment. Every listener callback written here has an empty body, so
 * a subclass overrides only the responses it cares about. The host activity must implement
 * RefreshListener; onAttach captures it, and each later change of the refreshing flag is forwarded
 * to it. On pause, clear() is called on the client. A non-manual logout shows a session-expired
 * toast before logging out of the shared session.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.AccountDetailsResponse;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.BillingHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceIgnoreFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

import java.util.Collection;
import java.util.List;

public class WebAPIListFragment extends BaseListFragment implements WebServiceClientListener {

    /**
     * Created on the first getApiClient call; read it only through that getter, which also
     * registers this fragment as the listener.
     */
    private WebServiceClient apiClient;
    protected static final String KEY_LAST_UPDATE = "lastUpdate";

    /**
     * The host activity, set in onAttach; it stays null before attach, which is why setRefreshing
     * checks it.
     */
    private RefreshListener mRefreshListener;
    private boolean refreshing;

    /**
     * Builds the client lazily on the first call and returns that same instance afterwards.
     * Because onPause goes through here, pausing before any request still creates a client just to
     * clear it.
     */
    public WebServiceClient getApiClient() {
        if(apiClient==null) {
            apiClient = new WebServiceClient(WebSession.getInstance());
            apiClient.setListener(this);
        }
        return apiClient;
    }
	
	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Stores the flag and then notifies the activity on every call, even when the value has not
	 * changed.
	 */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		if(mRefreshListener!=null)
			  mRefreshListener.refreshStateChanged(refreshing);
	}

	/**
	 * Uses the Activity overload of onAttach, so the listener is captured only when the framework
	 * calls this version.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ALog.out();
		
		// A host that does not implement RefreshListener fails here with a ClassCastException that
		// names the activity, rather than failing later when the refresh state changes.
		try {
            mRefreshListener = (RefreshListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RefreshListener");
        }
	}
	
	 /**
	  * Calls clear() on the client each time the fragment pauses, going through the getter so the
	  * client always exists.
	  */
	 @Override
	    public void onPause() {
	        super.onPause();
	        getApiClient().clear();
	    }
	 
	 
	 /**
	  * A manual value of false is treated as an expired session, so only that case shows the
	  * toast. The same flag is then passed on to WebSession.logout.
	  */
	 @Override
		public void triggerLogout(boolean manual) {
			if(!manual)
				Toast.makeText(getActivity(), R.string.session_has_expired, Toast.LENGTH_LONG).show();
			WebSession.getInstance().logout(getActivity(), manual);
			
		}
	 
	 /**
	  * Implemented by the host activity, which receives each value passed to setRefreshing.
	  */
	 public interface RefreshListener {
			public void refreshStateChanged(boolean refreshState);
		}
	 
	 /**
	  * From here to the end of the class, each callback does nothing unless a subclass overrides
	  * it. A failed request is therefore silently ignored by any subclass that does not handle its
	  * failure method.
	  */
	 @Override
			public void validatedUser(String email, String password, String partnerID) {
				
			}

			@Override
			public void validateUserFailed() {
				
			}

			@Override
			public void gotDevicesList(List<DeviceObject> devices) {
				
			}

			@Override
			public void getDevicesFailed() {
				
			}

			@Override
			public void gotResourceList(List<ResourceObject> folderMetadata) {
				
			}

			@Override
			public void failedToGetResourceList(ResourceObject resource) {
				
			}

			@Override
			public void gotResellerInfo() {
				
			}

			@Override
			public void getResellerInfoFailed() {
				
			}

			@Override
			public void gotDownloadLink(ResourceObject resourceObject, String downloadLink) {
				
			}

			/**
			 * Upload callbacks each carry the Upload they refer to. uploadFailed also reports
			 * whether the failure was because the upload was too large.
			 */
			@Override
			public void uploadStarted(Upload upload) {

			}

			@Override
			public void uploadProgressed(Upload upload, float progress) {

			}

			@Override
			public void uploadComplete(Upload upload) {
				
			}

			@Override
			public void uploadFailed(Upload upload, boolean tooLarge) {
				
			}

			@Override
			public void uploadCancelled(Upload upload) {
				
			}

			@Override
			public void authWasSuccessful(String token, String userID, String deviceID, String email) {
				
			}

			@Override
			public void authFailed() {
				
			}

			@Override
			public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse info) {
				
			}

			@Override
			public void failedToGetDeviceInfo(DeviceObject device) {
				
			}

			@Override
			public void gotVersion(String newVersionString, String url) {
				
			}

			@Override
			public void gotRootResource(String resourceId, DeviceObject device) {
				
			}

			@Override
			public void failedToGetRootResource() {
				
			}

			@Override
			public void loginFailed() {
				
			}

			@Override
			public void deletedResource(ResourceObject resource) {
				
			}

			@Override
			public void failedToDeleteResource(ResourceObject resource) {
				
			}

			/**
			 * Success and failure of the account lookup come through one method with a success
			 * flag, not a separate failure callback.
			 */
			@Override
			public void gotAccountDetails(AccountDetailsResponse account, boolean success) {
				
			}

			@Override
			public void updatedName(boolean success) {
				
			}

			@Override
			public void signupWasSuccessful(String email, String password) {
				
			}

			@Override
			public void signupFailed() {
				
			}

			@Override
			public void failedToGetAWSCredentials() {
				
			}

			@Override
			public void gotAWSCredentials(AWSCredentialsObject awsCredentials) {
				
			}

			@Override
			public void updatedDevice(String registrationID) {
				
			}

			@Override
			public void sentPasswordResetRequest(boolean success, String message) {
				
			}

			@Override
			public void resetPasswordComplete(boolean success, String message, String email) {
				
			}

			@Override
			public void failedToGetDeviceIgnoreDetails(String reason) {

			}

			@Override
			public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {
			}

			@Override
			public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse deviceLicenceFlowResponse) {

			}

			@Override
			public void failedToGetDeviceLicence(DeviceObject device) {

			}

			@Override
			public void gotAccountLicence(LicenceFlowResponse accountLicenceFlowResponse) {

			}

			@Override
			public void failedToGetAccountLicence() {

			}

			@Override
			public void gotUsage(DeviceObject device, UsageFlowResponse usage) {

			}

			@Override
			public void failedToGetDeviceUsage(DeviceObject device) {

			}

			@Override
			public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backups) {

			}

			@Override
			public void failedToGetBackupInfo() {

			}

			@Override
			public void gotEventList(DeviceObject parentDevice, List<ResourceObject> eventResources) {

			}

			@Override
			public void failedToGetEventList(DeviceObject parentDevice) {

			}

			@Override
			public void updatedAccount(boolean success) {

			}

			@Override
			public void gotBillingHistoryList(boolean success, List<BillingHistoryResponse.BillingItem> items) {

			}

			@Override
			public void gotLastBackupInfo(BackupObject backup) {

			}

			@Override
			public void downloadedFile(RemoteResource remoteResource) {

			}

			@Override
			public void failedToDownloadFile(RemoteResource remoteResource, boolean wasCancelled) {

			}

			@Override
			public void failedToDownloadThumbnail(RemoteResource remoteResource) {

			}

			@Override
			public void receivedDownloadProgressForFile(String downloadPath, float progress) {

			}

			@Override
			public void completedBackup(boolean success) {

			}

			@Override
			public void initiatedBackup(boolean success, String backupId) {

			}

			@Override
			public void addedBonus(boolean success, long bonusGB) {

			}

			/**
			 * Reports both the resources that moved and those that did not, together with the
			 * source and destination folders, so a partial move can be shown.
			 */
			@Override
			public void movedResources(boolean success, Collection<ResourceObject> moved, Collection<ResourceObject> notMoved, ResourceObject fromFolder, ResourceObject toFolder) {

			}

			@Override
			public void folderCreated(String newFolderID, String parentResourceID) {

			}

			@Override
			public void gotSharedToList(boolean success, List<ShareObject> shares) {

			}

			@Override
			public void gotShareList(boolean success, List<ShareObject> shares) {

			}

			@Override
			public void gotMembersList(boolean success, List<ShareMemberObject> members) {

			}

			@Override
			public void updatedShare(boolean success, ShareObject share) {

			}

			@Override
			public void removedShare(boolean success, ShareObject share) {

			}

			@Override
			public void removedMember(boolean success, String member) {

			}

			@Override
			public void gotRootResourceForSync(String resourceId) {

			}

			/**
			 * Thumbnail links arrive as one batch of RemoteResource objects with a single success
			 * flag.
			 */
			@Override
			public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {

			}
}
