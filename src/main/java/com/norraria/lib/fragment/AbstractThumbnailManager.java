package com.norraria.lib.fragment;

import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.WebServiceClientListener;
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
 * Listener with every WebServiceClientListener callback left empty, so a subclass overrides only
 * the events it cares about. Any callback it does not override is dropped without effect.
 */
public class AbstractThumbnailManager implements WebServiceClientListener {
    /**
     * Upload lifecycle callbacks. All are no-ops here, so upload progress and outcome are ignored
     * unless a subclass overrides them.
     */
    public void uploadStarted(Upload upload) {

    }

    public void uploadProgressed(Upload upload, float progress) {

    }

    /**
     * permanentFailure is passed through untouched; this base class does not tell retryable
     * failures from permanent ones.
     */
    public void uploadFailed(Upload upload, boolean permanentFailure) {

    }

    public void uploadCancelled(Upload upload) {

    }

    public void uploadComplete(Upload upload) {

    }

    /**
     * Auth and login callbacks do nothing here, so tokens passed in are not stored by this class.
     */
    public void authWasSuccessful(String userId, String email, String accessToken, String refreshToken) {

    }

    public void authFailed() {

    }

    /**
     * Share callbacks report success through the outcome flag rather than through a separate
     * failure method.
     */
    public void removedMember(boolean outcome, String memberId) {

    }

    public void gotMembersList(boolean outcome, List<ShareMemberObject> members) {

    }

    public void removedShare(boolean outcome, ShareObject share) {

    }

    public void updatedShare(boolean outcome, ShareObject share) {

    }

    public void gotSharedToList(boolean outcome, List<ShareObject> shares) {

    }

    /**
     * Device callbacks come in got/failed pairs; both halves must be overridden for a subclass to
     * see every result.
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

    public void gotBackupHistory(boolean outcome, List<BackupHistoryResponse.BackupObject> backups) {

    }

    public void triggerLogout(boolean userLoggedOut) {

    }

    public void getResellerInfoFailed() {

    }

    public void gotResellerInfo() {

    }

    public void signupFailed() {

    }

    public void signupWasSuccessful(String userId, String email) {

    }

    public void completedBackup(boolean success) {

    }

    public void gotEventList(DeviceObject device, List<ResourceObject> list) {

    }

    public void failedToGetEventList(DeviceObject device) {

    }

    public void validatedUser(String userId, String token, String name) {

    }

    public void validateUserFailed() {

    }

    public void deletedResource(ResourceObject resource) {

    }

    public void failedToDeleteResource(ResourceObject resourceObject) {

    }

    public void gotRootResourceForSync(String deviceGuid) {

    }

    public void updatedDevice(String deviceGuid) {

    }

    public void updatedName(boolean outcome) {

    }

    public void gotAWSCredentials(AWSCredentialsObject credentials) {

    }

    public void failedToGetAWSCredentials() {

    }

    public void gotRootResource(String deviceGuid, DeviceObject device) {

    }

    public void failedToGetRootResource() {

    }

    public void sentPasswordResetRequest(boolean success, String errorMessage) {

    }

    public void resetPasswordComplete(boolean success, String email, String passcode) {

    }

    public void loginFailed() {

    }

    public void gotResourceList(List<ResourceObject> resources) {

    }

    public void failedToGetResourceList(ResourceObject resource) {

    }

    public void updatedAccount(boolean outcome) {

    }

    public void downloadedFile(RemoteResource resource) {

    }

    public void failedToDownloadFile(RemoteResource resource, boolean b) {

    }

    public void receivedDownloadProgressForFile(String url, float progress) {

    }

    public void gotVersion(String version, String changelog) {

    }

    public void initiatedBackup(boolean wasError, String errorMessage) {

    }

    public void gotBillingHistoryList(boolean outcome, List<BillingHistoryResponse.BillingItem> items) {

    }

    public void gotShareList(boolean outcome, List<ShareObject> shares) {

    }

    public void folderCreated(String folderId, String name) {

    }

    public void movedResources(boolean outcome, Collection<ResourceObject> succeeded, Collection<ResourceObject> failed, ResourceObject fromFolder, ResourceObject toFolder) {

    }

    public void gotDownloadLink(ResourceObject resource, String savePath) {

    }

    /**
     * Thumbnail callbacks. gotThumbnailLinks reports success as a flag alongside the collection,
     * and a per-resource failure arrives through failedToDownloadThumbnail.
     */
    public void failedToDownloadThumbnail(RemoteResource remoteResource) {

    }

    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {

    }

    public void gotAccountLicence(LicenceFlowResponse licenceDetails) {

    }

    public void failedToGetAccountLicence() {

    }

    public void gotAccountDetails(AccountDetailsResponse accountDetailsResponse, boolean success) {

    }

    public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse licenceInfo) {

    }

    public void failedToGetDeviceLicence(DeviceObject device) {

    }

    public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse info) {

    }

    public void failedToGetDeviceInfo(DeviceObject device) {

    }

    public void failedToGetBackupInfo() {

    }

    public void addedBonus(boolean success, long bonusAdded) {

    }

    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoreInfo) {

    }

    public void failedToGetDeviceIgnoreDetails(String deviceId) {

    }

}
