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

/**
 * Abstract base that implements the WebServiceClientListener callbacks as empty methods, so
 * subclasses override only the events they react to. It leaves gotAccountDetails and
 * resetPasswordComplete unimplemented, so any concrete subclass must supply both.
 */
public abstract class AbsBackupController implements WebServiceClientListener {


    /**
     * Only getApiClient sets this. A client created anywhere else would not report back to this
     * controller.
     */
    private WebServiceClient apiClient;

    /**
     * Builds the client on first use against the shared WebSession session and registers this
     * controller as its listener, so every response from it arrives at the callbacks below. Later
     * calls return the same client.
     */
    public WebServiceClient getApiClient() {
        if (apiClient == null) {
            apiClient = new WebServiceClient(WebSession.getInstance());
            apiClient.setListener(this);
        }
        return apiClient;
    }
    /**
     * Every callback from here down is empty. A response the client delivers is dropped unless a
     * subclass overrides the matching method.
     */
    @Override
    public void sentPasswordResetRequest(boolean successful, String userID) {

    }

    @Override
    public void validatedUser(String okuser, String okpassword, String okemail) {

    }

    @Override
    public void validateUserFailed() {

    }

    @Override
    public void signupWasSuccessful(String user, String password) {

    }

    @Override
    public void signupFailed() {

    }

    @Override
    public void authWasSuccessful(String user, String email, String license, String name) {

    }

    @Override
    public void authFailed() {

    }


    @Override
    public void triggerLogout(boolean usagenotify) {

    }

    @Override
    public void gotVersion(String newVersion, String releaseNotes) {

    }

    /**
     * Upload lifecycle callbacks, in the order an upload normally passes through them: started,
     * progressed, then one of complete, failed or cancelled.
     */
    @Override
    public void uploadStarted(Upload upload) {

    }

    @Override
    public void uploadProgressed(Upload upload, float percentage) {

    }

    @Override
    public void uploadComplete(Upload upload) {

    }

    @Override
    public void uploadFailed(Upload upload, boolean gotPermission) {

    }

    @Override
    public void uploadCancelled(Upload upload) {

    }

    @Override
    public void failedToGetBackupInfo() {

    }

    @Override
    public void failedToGetRootResource() {

    }


    @Override
    public void gotRootResourceForSync(String rootResource) {

    }

    @Override
    public void gotRootResource(String resource, DeviceObject device) {

    }

    @Override
    public void failedToGetResourceList(ResourceObject resource) {

    }

    @Override
    public void gotResourceList(List<ResourceObject> list) {

    }

    @Override
    public void gotLastBackupInfo(BackupObject backup) {

    }

    @Override
    public void folderCreated(String resourceUid, String name) {

    }

    @Override
    public void deletedResource(ResourceObject resourceObject) {

    }

    @Override
    public void failedToDeleteResource(ResourceObject resourceObject) {

    }

    @Override
    public void gotDownloadLink(ResourceObject resource, String link) {

    }

    @Override
    public void failedToGetAWSCredentials() {

    }

    @Override
    public void gotAWSCredentials(AWSCredentialsObject credentials) {

    }

    @Override
    public void initiatedBackup(boolean success, String backupId) {

    }

    @Override
    public void completedBackup(boolean success) {

    }

    @Override
    public void receivedDownloadProgressForFile(String backupId, float progress) {

    }

    @Override
    public void downloadedFile(RemoteResource resource) {

    }

    @Override
    public void failedToDownloadFile(RemoteResource resource, boolean gotPermission) {

    }

    @Override
    public void loginFailed() {

    }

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

    /**
     * The success flag comes first here. The list should not be relied on when it is false.
     */
    @Override
    public void gotShareList(boolean sucess, List<ShareObject> share) {

    }

    @Override
    public void gotSharedToList(boolean sucess, List<ShareObject> share) {

    }

    @Override
    public void updatedShare(boolean sucess, ShareObject share) {

    }

    @Override
    public void removedShare(boolean sucess, ShareObject share) {

    }

    @Override
    public void addedBonus(boolean sucess, long bonus) {

    }

    @Override
    public void gotMembersList(boolean sucess, List<ShareMemberObject> member) {

    }

    @Override
    public void removedMember(boolean sucess, String email) {

    }

    @Override
    public void gotResellerInfo() {

    }

    @Override
    public void getResellerInfoFailed() {

    }

    @Override
    public void gotEventList(DeviceObject device, List<ResourceObject> events) {

    }

    @Override
    public void failedToGetEventList(DeviceObject resource) {

    }

    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse details) {

    }

    @Override
    public void failedToGetDeviceIgnoreDetails(String id) {

    }

    @Override
    public void gotBackupHistory(boolean sucess, List<BackupHistoryResponse.BackupObject> history) {

    }

    @Override
    public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse response) {

    }

    @Override
    public void failedToGetDeviceInfo(DeviceObject device) {

    }

    @Override
    public void gotUsage(DeviceObject device, UsageFlowResponse response) {

    }

    @Override
    public void failedToGetDeviceUsage(DeviceObject device) {

    }

    @Override
    public void gotBillingHistoryList(boolean sucess, List<BillingHistoryResponse.BillingItem> items) {

    }

    @Override
    public void updatedDevice(String error) {

    }

    @Override
    public void updatedName(boolean sucess) {

    }

    @Override
    public void updatedAccount(boolean sucess) {

    }

    @Override
    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> resource) {

    }

    @Override
    public void failedToDownloadThumbnail(RemoteResource resource) {

    }

    /**
     * Reports one move request. Files that could not be moved arrive in failedFiles, separate from
     * the full resources collection.
     */
    @Override
    public void movedResources(boolean success, Collection<ResourceObject> resources, Collection<ResourceObject> failedFiles, ResourceObject workingDirectory, ResourceObject destinationDirectory) {

    }


}
