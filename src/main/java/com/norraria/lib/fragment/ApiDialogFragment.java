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
     * Null until the first getApiClient() call; always read it through that method.
     */
    private WebServiceClient apiClient;

    /**
     * Fixes the last superclass argument to false; callers cannot change it.
     */
    public ApiDialogFragment(String title, String buttonText1, String buttonText2, String buttonText3) {
        super(title, buttonText1, buttonText2, buttonText3, false);
    }

    /**
     * Lazily builds the client on the shared WebSession and registers this fragment as its
     * listener. All later calls reuse that instance, so every API result lands in this fragment's
     * callbacks.
     */
    public WebServiceClient getApiClient() {
        if (apiClient == null) {
            apiClient = new WebServiceClient(WebSession.getInstance());
            apiClient.setListener(this);
        }
        return apiClient;
    }

    /**
     * Clears the client before the superclass tears down. Because this goes through
     * getApiClient(), a client is created here if none existed yet, and is then cleared at once.
     */
    @Override
    public void onDestroy() {
        getApiClient().clear();
        super.onDestroy();
    }

    /**
     * Every WebServiceClientListener callback below is empty. Subclasses override only the
     * responses they handle, and any other result from the client is ignored.
     */
    public void uploadStarted(Upload upload) {

    }


    public void uploadProgressed(Upload upload, float percent) {

    }


    public void uploadFailed(Upload upload, boolean permanentFailure) {

    }


    public void uploadCancelled(Upload upload) {

    }


    public void uploadComplete(Upload upload) {

    }


    public void authWasSuccessful(String token, String userId, String deviceId, String email) {

    }


    public void authFailed() {

    }


    public void removedMember(boolean success, String email) {

    }


    public void gotMembersList(boolean success, List<ShareMemberObject> members) {

    }


    public void removedShare(boolean success, ShareObject share) {

    }


    public void updatedShare(boolean success, ShareObject share) {

    }


    public void gotSharedToList(boolean success, List<ShareObject> list) {

    }


    public void gotUsage(DeviceObject deviceObject, UsageFlowResponse usage) {

    }


    public void failedToGetDeviceUsage(DeviceObject deviceObject) {

    }


    public void gotDevicesList(List<DeviceObject> list) {

    }


    public void getDevicesFailed() {

    }


    public void gotLastBackupInfo(BackupObject backupObject) {

    }


    public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backupObjects) {

    }

    /**
     * Empty like the rest. Billing results are ignored unless a subclass overrides this.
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


    public void gotEventList(DeviceObject deviceObject, List<ResourceObject> list) {

    }


    public void failedToGetEventList(DeviceObject deviceObject) {

    }


    public void validatedUser(String email, String password, String partnerId) {

    }


    public void validateUserFailed() {

    }


    public void deletedResource(ResourceObject resourceObject) {

    }


    public void failedToDeleteResource(ResourceObject resourceObject) {

    }


    public void folderCreated(String folderId, String parentResourceId) {

    }


    public void movedResources(boolean moveOutcome, Collection<ResourceObject> successfullyMoved, Collection<ResourceObject> unsuccessfullyMoved, ResourceObject fromFolder, ResourceObject toFolder) {

    }


    public void gotRootResourceForSync(String rootResourceId) {

    }


    public void updatedDevice(String deviceGuid) {

    }


    public void updatedName(boolean outcome) {

    }


    public void gotAWSCredentials(AWSCredentialsObject credentials) {

    }


    public void gotRootResource(String rootResourceId, DeviceObject deviceObject) {

    }


    public void failedToGetRootResource() {

    }


    public void failedToGetAWSCredentials() {

    }


    public void sentPasswordResetRequest(boolean success, String message) {

    }


    public void resetPasswordComplete(boolean success, String email, String error) {

    }


    public void loginFailed() {

    }


    public void gotResourceList(List<ResourceObject> resourceObjects) {

    }


    public void failedToGetResourceList(ResourceObject resourceObject) {

    }


    public void updatedAccount(boolean success) {

    }


    public void downloadedFile(RemoteResource resource) {

    }


    public void failedToDownloadFile(RemoteResource resource, boolean savePathIsNull) {

    }


    public void receivedDownloadProgressForFile(String downloadPath, float percent) {

    }


    public void gotVersion(String versionNumber, String url) {

    }


    public void initiatedBackup(boolean success, String backupId) {

    }


    public void gotShareList(boolean success, List<ShareObject> list) {

    }


    /**
     * Empty; a subclass that requests download links must override this, or the link is discarded.
     */
    public void gotDownloadLink(ResourceObject resource, String downloadUrl) {

    }


    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> resources) {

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
    public void gotAccountDetails(AccountDetailsResponse accountDetailsResponse, boolean success) {

    }

    @Override
    public void gotDeviceLicence(final DeviceObject device, final DeviceLicenceFlowResponse licenceInfo) {

    }

    @Override
    public void failedToGetDeviceLicence(final DeviceObject deviceObject) {

    }

    @Override
    public void failedToGetDeviceInfo(DeviceObject deviceObject) {

    }

    @Override
    public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse deviceInfoFlowResponse) {

    }

    @Override
    public void failedToGetBackupInfo() {

    }

    @Override
    public void addedBonus(boolean success, long summaryBonus) {

    }

    /**
     * Empty; a subclass that requests ignore details must override both this and the failure
     * callback to see every result.
     */
    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse response) {
    }

    @Override
    public void failedToGetDeviceIgnoreDetails(String reason) {

    }

}
