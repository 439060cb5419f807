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
 * Concrete base that turns every listener callback into a no-op, including gotAccountDetails and
 * resetPasswordComplete, so it can be instantiated as is. BackupTransferManager extends it and
 * overrides the upload callbacks it needs.
 */
public class AbsTransferManager implements WebServiceClientListener {

    /**
     * Set only by getApiClient. Responses from this client come back to this object's callbacks.
     */
    private WebServiceClient apiClient;

    /**
     * Lazily creates the client against the shared WebSession and registers this manager as
     * listener. Every later call returns that same instance.
     */
    public WebServiceClient getApiClient() {
        if (apiClient == null) {
            apiClient = new WebServiceClient(WebSession.getInstance());
            apiClient.setListener(this);
        }
        return apiClient;
    }

    @Override
    public void sentPasswordResetRequest(boolean successful, String userID) { }

    @Override
    public void validatedUser(String okuser, String okpassword, String okemail) { }

    @Override
    public void validateUserFailed() { }

    @Override
    public void signupWasSuccessful(String user, String password) { }

    @Override
    public void signupFailed() { }


    @Override
    public void authWasSuccessful(String user, String email, String license, String name) { }

    @Override
    public void authFailed() { }

    @Override
    public void triggerLogout(boolean usageNotify) { }

    @Override
    public void gotVersion(String newVersion, String releaseNotes) { }

    /**
     * Upload callbacks are no-ops here. A subclass that queues uploads must override them, or
     * queued uploads never change status.
     */
    @Override
    public void uploadStarted(Upload upload) { }

    @Override
    public void uploadProgressed(Upload upload, float percentage) { }

    @Override
    public void uploadComplete(Upload upload) { }

    @Override
    public void uploadFailed(Upload upload, boolean gotPermission) { }

    @Override
    public void uploadCancelled(Upload upload) { }

    @Override
    public void failedToGetBackupInfo() { }

    @Override
    public void failedToGetRootResource() {}

    @Override
    public void gotRootResourceForSync(String rootId) { }

    @Override
    public void gotRootResource(String rootId, DeviceObject device) { }

    @Override
    public void failedToGetResourceList(ResourceObject resource) { }

    @Override
    public void gotResourceList(List<ResourceObject> resources) { }

    @Override
    public void gotLastBackupInfo(BackupObject backup) { }

    @Override
    public void folderCreated(String folderId, String folderName) { }

    @Override
    public void deletedResource(ResourceObject resourceObject) { }

    @Override
    public void failedToDeleteResource(ResourceObject resourceObject) { }

    @Override
    public void gotDownloadLink(ResourceObject resource, String link) { }

    @Override
    public void failedToGetAWSCredentials() { }

    @Override
    public void gotAWSCredentials(AWSCredentialsObject credentialsObject) { }

    @Override
    public void initiatedBackup(boolean success, String backupId) { }

    @Override
    public void completedBackup(boolean success) { }

    @Override
    public void receivedDownloadProgressForFile(String filename, float percentage) { }

    @Override
    public void downloadedFile(RemoteResource resource) { }

    @Override
    public void failedToDownloadFile(RemoteResource resource, boolean gotPermission) { }

    @Override
    public void loginFailed() { }

    @Override
    public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse licence) { }

    @Override
    public void failedToGetDeviceLicence(DeviceObject device) { }

    @Override
    public void failedToGetAccountLicence() { }

    @Override
    public void gotAccountLicence(LicenceFlowResponse licence) { }

    @Override
    public void getDevicesFailed() { }

    @Override
    public void gotDevicesList(List<DeviceObject> list) { }

    @Override
    public void gotShareList(boolean sucess, List<ShareObject> list) { }

    @Override
    public void gotSharedToList(boolean sucess, List<ShareObject> list) { }

    @Override
    public void updatedShare(boolean sucess, ShareObject share) { }

    @Override
    public void removedShare(boolean sucess, ShareObject share) { }

    @Override
    public void addedBonus(boolean sucess, long count) { }

    @Override
    public void gotMembersList(boolean sucess, List<ShareMemberObject> list) { }

    @Override
    public void removedMember(boolean sucess, String removedEmail) { }

    @Override
    public void gotResellerInfo() { }

    @Override
    public void getResellerInfoFailed() { }

    @Override
    public void gotEventList(DeviceObject device, List<ResourceObject> list) { }

    @Override
    public void failedToGetEventList(DeviceObject resource) { }

    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse details) { }

    @Override
    public void failedToGetDeviceIgnoreDetails(String message) { }

    @Override
    public void gotBackupHistory(boolean sucess, List<BackupHistoryResponse.BackupObject> backups) { }

    @Override
    public void gotDeviceInfo(DeviceObject object, DeviceInfoFlowResponse info) { }

    @Override
    public void failedToGetDeviceInfo(DeviceObject object) { }

    @Override
    public void gotUsage(DeviceObject device, UsageFlowResponse usage) { }

    @Override
    public void failedToGetDeviceUsage(DeviceObject device) {}

    @Override
    public void gotBillingHistoryList(boolean sucess, List<BillingHistoryResponse.BillingItem> items) { }

    @Override
    public void updatedDevice(String message) {  }

    @Override
    public void updatedName(boolean sucess) { }

    @Override
    public void updatedAccount(boolean success) { }

    @Override
    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> resource) { }

    @Override
    public void failedToDownloadThumbnail(RemoteResource resource) { }

    @Override
    public void movedResources(boolean success, Collection<ResourceObject> resources, Collection<ResourceObject> failedFiles, ResourceObject workingDirectory, ResourceObject destinationDirectory) {

    }

    /**
     * Unlike most callbacks here, the success flag comes last.
     */
    @Override
    public void gotAccountDetails(AccountDetailsResponse details, boolean success) {

    }

    @Override
    public void resetPasswordComplete(boolean success, String message, String email) {

    }

}
