/*
 * Base fragment for screens that talk to the web service: it creates one WebServiceClient per
 * fragment on first use and registers itself as that client's listener, so server results come
 * back through the WebServiceClientListener methods here. Every one of those is empty except
 * triggerLogout, so a subclass overrides only the callbacks its own requests produce. The refresh
 * flag is mirrored to the host activity, which onAttach requires to implement
 * WebAPIListFragment.RefreshListener, and the client is cleared on every pause.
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

public class WebAPIFragment extends BaseFragment implements  WebServiceClientListener{
	
	protected static final String KEY_LAST_UPDATE = "lastUpdate";
	/**
	 * Timestamp starting at 0; KEY_LAST_UPDATE is the bundle key beside it, and both are visible
	 * to subclasses.
	 */
	protected long lastUpdated = 0;
	
	private WebServiceClient apiClient;
	private boolean refreshing;
	
	private WebAPIListFragment.RefreshListener mRefreshListener;

	/**
	 * Built lazily by the first caller, with this fragment as its listener; every later call
	 * returns the same client.
	 */
	public WebServiceClient getApiClient() {
		if (apiClient==null) {
			apiClient = new WebServiceClient(WebSession.getInstance());
			apiClient.setListener(this);
		}
		return apiClient;
	}
	
	public boolean isRefreshing() {
		return refreshing;
	}
	/**
	 * Stores the flag and forwards it to the host's RefreshListener; before onAttach the listener
	 * is null, so the change is only stored.
	 */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		if ( mRefreshListener != null )
			mRefreshListener.refreshStateChanged(refreshing);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Goes through getApiClient, so if no client exists yet one is created here and then
		// cleared, on every pause.
		getApiClient().clear();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ALog.out();
		// A host activity that does not implement RefreshListener makes attachment fail with a
		// ClassCastException whose message names the activity.
		try {
            mRefreshListener = (WebAPIListFragment.RefreshListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RefreshListener");
        }
	}
	
	@Override
	public void triggerLogout( boolean manual )
	{
		// The toast appears only for a logout that was not manual, i.e. an expired session. The
		// flag goes on to logout unchanged in both cases.
		if ( !manual )
		{
			Toast.makeText(getActivity(), R.string.session_has_expired, Toast.LENGTH_LONG).show();
		}
		WebSession.getInstance().logout(getActivity(), manual);
	}

	/**
	 * Every listener method from here to the end has an empty body, so results a subclass does not
	 * override are dropped without any effect.
	 */
	@Override
	public void signupWasSuccessful(String email, String password) {
		// no-op
	}

	@Override
	public void signupFailed() {
		// no-op
	}

	@Override
	public void loginFailed() {
		// no-op
	}

    @Override
    public void validatedUser(String email, String password, String partnerID) {
        // no-op
    }

    @Override
    public void validateUserFailed() {
    }

	/**
	 * The root resource comes in two forms: one carrying the DeviceObject it belongs to, and a
	 * sync variant carrying only the resource id.
	 */
	@Override
	public void gotRootResource(String resourceId, DeviceObject device) {
		// no-op
	}
	
	@Override
	public void gotRootResourceForSync(String resourceId) {
		// no-op
	}

	@Override
	public void failedToGetRootResource() {
		// no-op
	}

	@Override
	public void gotResourceList(List<ResourceObject> folderMetadata) {
		// no-op
	}

	@Override
	public void gotEventList(DeviceObject parentDevice, List<ResourceObject> eventResources) {
		// no-op
	}

	@Override
	public void gotVersion(String newVersionString, String url) {
		// no-op
	}

	@Override
	public void gotDownloadLink(ResourceObject resourceObject, String downloadLink) {
		// no-op
	}

	@Override
	public void gotAWSCredentials(AWSCredentialsObject awsCredentials) {
		// no-op
	}

	@Override
	public void failedToGetAWSCredentials() {
		// no-op
	}

	@Override
	public void failedToGetEventList(DeviceObject parentDevice) {
		// no-op
	}

	@Override
	public void failedToGetResourceList(ResourceObject resource) {
		// no-op
	}

	@Override
	public void gotDevicesList(List<DeviceObject> devices) {
		// no-op
	}
	
	@Override
	public void getDevicesFailed() {
		// no-op
	}

	@Override
	public void failedToGetBackupInfo() {
		// no-op
	}

	@Override
	public void gotLastBackupInfo(BackupObject backup) {
		// no-op
	}

	/**
	 * Device-scoped callbacks receive the DeviceObject together with the response, so an override
	 * can tell apart replies for several devices.
	 */
	@Override
	public void gotDeviceLicence(DeviceObject device,
			DeviceLicenceFlowResponse response) {
		// no-op
	}

	@Override
	public void failedToGetDeviceLicence(DeviceObject device) {
		// no-op
	}

	@Override
	public void gotDeviceInfo(DeviceObject device,
			DeviceInfoFlowResponse info) {
		// no-op
	}

	@Override
	public void failedToGetDeviceInfo(DeviceObject device) {
		// no-op
	}
	
	@Override
	public void gotUsage(DeviceObject device,
			UsageFlowResponse usage) {
		// no-op
	}

	@Override
	public void failedToGetDeviceUsage(DeviceObject device) {
		// no-op
	}

	/**
	 * Many results report a success boolean alongside their data instead of arriving through a
	 * separate failure callback.
	 */
	@Override
	public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backups) {
		// no-op
	}

	@Override
	public void gotAccountLicence(LicenceFlowResponse response) {
		// no-op
	}

	@Override
	public void failedToGetAccountLicence() {
		// no-op
	}

	@Override
	public void initiatedBackup(boolean success, String backupId) {
		// no-op
	}

	@Override
	public void completedBackup(boolean success) {
		// no-op
	}

	/**
	 * On a successful auth the token, user id, device id and email arrive together in one call.
	 */
	@Override
	public void authWasSuccessful(String token, String userID, String deviceID, String email) {
	}

	@Override
	public void authFailed() {
	}

	@Override
	public void addedBonus(boolean success, long bonusGB) {
	}

	@Override
	public void downloadedFile(RemoteResource remoteResource) {
	}

	@Override
	public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {
	}

	@Override
	public void failedToDownloadThumbnail(RemoteResource remoteResource) {
	}

	@Override
	public void gotShareList(boolean success, List<ShareObject> shares) {

	}

	/**
	 * Both the moved and the not-moved collections arrive with the source and target folders, so
	 * an override can report a partial move.
	 */
	@Override
	public void movedResources(boolean success, Collection<ResourceObject> moved, Collection<ResourceObject> notMoved, ResourceObject fromFolder, ResourceObject toFolder) {
	}

	@Override
	public void gotMembersList(boolean success,	List<ShareMemberObject> members) {

	}

	@Override
	public void getResellerInfoFailed() {
	}

	@Override
	public void gotResellerInfo() {
	}

	@Override
	public void removedMember(boolean success, String member) {
	}

	@Override
	public void updatedName(boolean success) {
	}

	/**
	 * Download progress is keyed by the download path, not by a RemoteResource.
	 */
	@Override
	public void receivedDownloadProgressForFile(String downloadPath, float progress) {
	}
	
	/**
	 * Each of the five upload callbacks receives the Upload concerned; uploadProgressed adds a
	 * float progress and uploadFailed adds a tooLarge flag.
	 */
	@Override
	public void uploadStarted(Upload upload) {
	}
	
	@Override
	public void uploadProgressed(Upload upload, float progress) {
	}
	
	@Override
	public void uploadCancelled(Upload upload) {
	}
	
	@Override
	public void uploadFailed(Upload upload, boolean tooLarge) {
	}
	
	@Override
	public void uploadComplete(Upload upload) {
	}

	@Override
	public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {
	}

	/**
	 * This failure carries a reason string, unlike most failure callbacks here, which carry only
	 * the object concerned or nothing.
	 */
	@Override
	public void failedToGetDeviceIgnoreDetails(String reason) {
	}

	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shares) {
	}

	@Override
	public void updatedDevice(String registrationID) {
	}

	@Override
	public void deletedResource(ResourceObject resource) {
	}
	
	@Override
	public void failedToDeleteResource(ResourceObject resource) {		
	}

	@Override
	public void folderCreated(String newFolderID, String parentResourceID) {
	}

	@Override
	public void updatedAccount(boolean success) {
	}

	/**
	 * wasCancelled lets an override tell a cancelled download apart from one that failed.
	 */
	@Override
	public void failedToDownloadFile(RemoteResource remoteResource, boolean wasCancelled) {		
	}

	/**
	 * Password-reset results carry the server's message string along with the success flag.
	 */
	@Override
	public void resetPasswordComplete(boolean success, String message, String email) {
		// no-op
	}

	@Override
	public void sentPasswordResetRequest(boolean success, String message) {
		// no-op
	}

	@Override
	public void gotAccountDetails(AccountDetailsResponse account, boolean success) {
		// no-op
	}
	
	@Override
	public void removedShare(boolean success, ShareObject share) {
		// no-op
	}

	@Override
	public void updatedShare(boolean success, ShareObject share) {
		// no-op
	}

	/**
	 * Billing items use the nested BillingItem type of BillingHistoryResponse.
	 */
	@Override
	public void gotBillingHistoryList(boolean success, List<BillingHistoryResponse.BillingItem> items) {
		// no-op
	}
}
