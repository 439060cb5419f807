/*
 * Gives subclasses a lazily created web-service client that reports back to this object, and
 * implements most listener callbacks as no-ops so a subclass overrides only the results it acts
 * on. Requests go out through getApiClient(), and their results come back to the overridden
 * methods of the same instance. The class is abstract. gotAccountDetails and resetPasswordComplete
 * are also declared by the listener interface but are not implemented here, so any concrete
 * subclass must supply them.
 */
package com.norraria.lib.service;

import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.BillingHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceIgnoreFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;

import java.util.Collection;
import java.util.List;

public abstract class AbsBackupController implements WebServiceClientListener {


    /**
     * Stays null until the first getApiClient() call, then holds the same client for the life of
     * this object.
     */
    private WebServiceClient apiClient;

    /**
     * Builds the client around the WebSession singleton on first use. Later calls return that same
     * instance, so the listener is registered only once.
     */
    public WebServiceClient getApiClient() {
        if (apiClient == null) {
            apiClient = new WebServiceClient(WebSession.getInstance());
            // Registering this object means a callback overridden by a subclass receives the
            // result of every request sent through this client.
            apiClient.setListener(this);
        }
        return apiClient;
    }
    /**
     * Account, sign-up and sign-in results are ignored unless a subclass overrides them.
     */
    @Override
    public void sentPasswordResetRequest(boolean success, String message) {

    }

    @Override
    public void validatedUser(String email, String password, String partnerID) {

    }

    @Override
    public void validateUserFailed() {

    }

    @Override
    public void signupWasSuccessful(String email, String password) {

    }

    @Override
    public void signupFailed() {

    }

    @Override
    public void authWasSuccessful(String token, String userID, String deviceID, String email) {

    }

    @Override
    public void authFailed() {

    }


    /**
     * Logout and version notices are dropped here as well.
     */
    @Override
    public void triggerLogout(boolean manual) {

    }

    @Override
    public void gotVersion(String newVersionString, String url) {

    }

    /**
     * Callbacks for an upload starting, progressing, completing, failing or being cancelled have
     * no effect at this level.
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

    /**
     * Backup and resource-tree results are discarded, in both their success and failure variants.
     * Subclasses that need to react must override them.
     */
    @Override
    public void failedToGetBackupInfo() {

    }

    @Override
    public void failedToGetRootResource() {

    }


    @Override
    public void gotRootResourceForSync(String resourceId) {

    }

    @Override
    public void gotRootResource(String resourceId, DeviceObject device) {

    }

    @Override
    public void failedToGetResourceList(ResourceObject resource) {

    }

    @Override
    public void gotResourceList(List<ResourceObject> folderMetadata) {

    }

    @Override
    public void gotLastBackupInfo(BackupObject backup) {

    }

    @Override
    public void folderCreated(String newFolderID, String parentResourceID) {

    }

    @Override
    public void deletedResource(ResourceObject resource) {

    }

    @Override
    public void failedToDeleteResource(ResourceObject resource) {

    }

    /**
     * Download-link, credential, backup start/finish and file-download callbacks do nothing unless
     * overridden.
     */
    @Override
    public void gotDownloadLink(ResourceObject resourceObject, String downloadLink) {

    }

    @Override
    public void failedToGetAWSCredentials() {

    }

    @Override
    public void gotAWSCredentials(AWSCredentialsObject awsCredentials) {

    }

    @Override
    public void initiatedBackup(boolean success, String backupId) {

    }

    @Override
    public void completedBackup(boolean success) {

    }

    @Override
    public void receivedDownloadProgressForFile(String downloadPath, float progress) {

    }

    @Override
    public void downloadedFile(RemoteResource remoteResource) {

    }

    @Override
    public void failedToDownloadFile(RemoteResource remoteResource, boolean wasCancelled) {

    }

    @Override
    public void loginFailed() {

    }

    /**
     * Licence, device-list and sharing results are accepted and ignored. The success flag and
     * payload are not inspected.
     */
    @Override
    public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse response) {

    }

    @Override
    public void failedToGetDeviceLicence(DeviceObject device) {

    }

    @Override
    public void failedToGetAccountLicence() {

    }

    @Override
    public void gotAccountLicence(LicenceFlowResponse response) {

    }

    @Override
    public void getDevicesFailed() {

    }

    @Override
    public void gotDevicesList(List<DeviceObject> devices) {

    }

    @Override
    public void gotShareList(boolean success, List<ShareObject> shares) {

    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {

    }

    @Override
    public void updatedShare(boolean success, ShareObject share) {

    }

    @Override
    public void removedShare(boolean success, ShareObject share) {

    }

    @Override
    public void addedBonus(boolean success, long bonusGB) {

    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {

    }

    @Override
    public void removedMember(boolean success, String member) {

    }

    @Override
    public void gotResellerInfo() {

    }

    @Override
    public void getResellerInfoFailed() {

    }

    /**
     * Event-list, ignore-list, history, device-info and usage callbacks are empty defaults.
     */
    @Override
    public void gotEventList(DeviceObject parentDevice, List<ResourceObject> eventResources) {

    }

    @Override
    public void failedToGetEventList(DeviceObject parentDevice) {

    }

    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {

    }

    @Override
    public void failedToGetDeviceIgnoreDetails(String reason) {

    }

    @Override
    public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backups) {

    }

    @Override
    public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse info) {

    }

    @Override
    public void failedToGetDeviceInfo(DeviceObject device) {

    }

    @Override
    public void gotUsage(DeviceObject device, UsageFlowResponse usage) {

    }

    @Override
    public void failedToGetDeviceUsage(DeviceObject device) {

    }

    /**
     * Billing, device, name and account update results are ignored here.
     */
    @Override
    public void gotBillingHistoryList(boolean success, List<BillingHistoryResponse.BillingItem> items) {

    }

    @Override
    public void updatedDevice(String registrationID) {

    }

    @Override
    public void updatedName(boolean success) {

    }

    @Override
    public void updatedAccount(boolean success) {

    }

    /**
     * Thumbnail link and thumbnail download results are ignored unless a subclass overrides them.
     */
    @Override
    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {

    }

    @Override
    public void failedToDownloadThumbnail(RemoteResource remoteResource) {

    }

    /**
     * Reports one move request. Files that could not be moved arrive in notMoved, separate from
     * the moved ones.
     */
    @Override
    public void movedResources(boolean success, Collection<ResourceObject> moved, Collection<ResourceObject> notMoved, ResourceObject fromFolder, ResourceObject toFolder) {

    }


}
