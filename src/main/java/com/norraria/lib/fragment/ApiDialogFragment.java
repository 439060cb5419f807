/*
 * Pairs a dialog from JDIDialogFragment with empty WebServiceClientListener callbacks, so a
 * subclass can send requests through getApiClient and override only the responses it needs. The
 * client is built on first use over WebSession.getInstance() and registers this fragment as its
 * listener, so responses return to the same instance. onDestroy clears that client before the
 * superclass tears the fragment down.
 */
package com.norraria.lib.fragment;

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

import java.util.Collection;
import java.util.List;

/**
 * Dialog fragment that owns a lazily created {@link WebServiceClient} and receives its callbacks.
 */
public class ApiDialogFragment extends JDIDialogFragment implements WebServiceClientListener {
    /**
     * Null until getApiClient first runs; read it only through that method, because the listener
     * is attached when the client is created there.
     */
    private WebServiceClient apiClient;

    /**
     * Takes only dialog text; the client is not built here, only when a request or onDestroy first
     * calls getApiClient.
     */
    public ApiDialogFragment(String title, String message, String positiveText, String negativeText) {
        super(title, message, positiveText, negativeText, false);
    }

    /**
     * The first call builds the client and sets this fragment as its listener; every later call
     * returns that same object.
     */
    public WebServiceClient getApiClient() {
        if (apiClient == null) {
            apiClient = new WebServiceClient(WebSession.getInstance());
            apiClient.setListener(this);
        }
        return apiClient;
    }

    /**
     * Goes through getApiClient, so a client is built here if none existed yet, and clear() runs
     * on it before the superclass's own onDestroy.
     */
    @Override
    public void onDestroy() {
        getApiClient().clear();
        super.onDestroy();
    }

    /**
     * Every callback from here to the end has an empty body; a subclass overrides those that match
     * the requests it sends, and any response it does not override is dropped.
     */
    public void uploadStarted(Upload upload) {

    }


    public void uploadProgressed(Upload upload, float progress) {

    }


    public void uploadFailed(Upload upload, boolean tooLarge) {

    }


    public void uploadCancelled(Upload upload) {

    }


    public void uploadComplete(Upload upload) {

    }


    /**
     * The token and IDs are not stored, so a subclass that needs them after authentication must
     * keep them itself.
     */
    public void authWasSuccessful(String token, String userID, String deviceID, String email) {

    }


    public void authFailed() {

    }


    public void removedMember(boolean success, String member) {

    }


    public void gotMembersList(boolean success, List<ShareMemberObject> members) {

    }


    public void removedShare(boolean success, ShareObject share) {

    }


    public void updatedShare(boolean success, ShareObject share) {

    }


    public void gotSharedToList(boolean success, List<ShareObject> shares) {

    }


    /**
     * Device results and their failures both carry the DeviceObject, so a subclass can match each
     * one to the request that asked for it.
     */
    public void gotUsage(DeviceObject device, UsageFlowResponse usage) {

    }


    public void failedToGetDeviceUsage(DeviceObject device) {

    }


    public void gotDevicesList(List<DeviceObject> devices) {

    }


    public void getDevicesFailed() {

    }


    public void gotLastBackupInfo(BackupObject backup) {

    }


    public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backups) {

    }

    /**
     * Billing history, like backup history, comes with a success flag; an override should read
     * items only after checking it.
     */
    @Override
    public void gotBillingHistoryList(boolean success, List<BillingHistoryResponse.BillingItem> items) {

    }


    public void triggerLogout(boolean manual) {

    }


    public void getResellerInfoFailed() {

    }


    public void gotResellerInfo() {

    }


    public void signupFailed() {

    }


    public void signupWasSuccessful(String email, String password) {

    }


    public void completedBackup(boolean success) {

    }


    public void gotEventList(DeviceObject parentDevice, List<ResourceObject> eventResources) {

    }


    public void failedToGetEventList(DeviceObject parentDevice) {

    }


    public void validatedUser(String email, String password, String partnerID) {

    }


    public void validateUserFailed() {

    }


    public void deletedResource(ResourceObject resource) {

    }


    public void failedToDeleteResource(ResourceObject resource) {

    }


    public void folderCreated(String newFolderID, String parentResourceID) {

    }


    /**
     * moved and notMoved split the requested items between the two outcomes, so a subclass can
     * report a partial move from fromFolder to toFolder.
     */
    public void movedResources(boolean success, Collection<ResourceObject> moved, Collection<ResourceObject> notMoved, ResourceObject fromFolder, ResourceObject toFolder) {

    }


    public void gotRootResourceForSync(String resourceId) {

    }


    public void updatedDevice(String registrationID) {

    }


    public void updatedName(boolean success) {

    }


    public void gotAWSCredentials(AWSCredentialsObject awsCredentials) {

    }


    public void gotRootResource(String resourceId, DeviceObject device) {

    }


    public void failedToGetRootResource() {

    }


    public void failedToGetAWSCredentials() {

    }


    public void sentPasswordResetRequest(boolean success, String message) {

    }


    public void resetPasswordComplete(boolean success, String message, String email) {

    }


    public void loginFailed() {

    }


    public void gotResourceList(List<ResourceObject> folderMetadata) {

    }


    public void failedToGetResourceList(ResourceObject resource) {

    }


    public void updatedAccount(boolean success) {

    }


    public void downloadedFile(RemoteResource remoteResource) {

    }


    /**
     * wasCancelled separates a cancelled download from any other failure of the same
     * RemoteResource.
     */
    public void failedToDownloadFile(RemoteResource remoteResource, boolean wasCancelled) {

    }


    public void receivedDownloadProgressForFile(String downloadPath, float progress) {

    }


    public void gotVersion(String newVersionString, String url) {

    }


    public void initiatedBackup(boolean success, String backupId) {

    }


    public void gotShareList(boolean success, List<ShareObject> shares) {

    }


    public void gotDownloadLink(ResourceObject resourceObject, String downloadLink) {

    }


    /**
     * Thumbnail links arrive as one collection under a single success flag, while the failure of a
     * single thumbnail arrives through failedToDownloadThumbnail.
     */
    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {

    }


    public void failedToDownloadThumbnail(RemoteResource remoteResource) {

    }

    @Override
    public void gotAccountLicence(LicenceFlowResponse licenceDetails) {

    }

    @Override
    public void failedToGetAccountLicence() {

    }

    @Override
    public void gotAccountDetails(AccountDetailsResponse account, boolean success) {

    }

    /**
     * Declaring the parameters final lets an override capture device and licenceInfo in an
     * anonymous class or lambda, for example to post work to the UI thread.
     */
    @Override
    public void gotDeviceLicence(final DeviceObject device, final DeviceLicenceFlowResponse licenceInfo) {

    }

    @Override
    public void failedToGetDeviceLicence(final DeviceObject device) {

    }

    @Override
    public void failedToGetDeviceInfo(DeviceObject device) {

    }

    @Override
    public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse info) {

    }

    @Override
    public void failedToGetBackupInfo() {

    }

    @Override
    public void addedBonus(boolean success, long bonusGB) {

    }

    /**
     * The ignore-details pair sends a response object on success and a String reason on failure;
     * that reason is the only one any failure callback here receives.
     */
    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {
    }

    @Override
    public void failedToGetDeviceIgnoreDetails(String reason) {

    }

}
