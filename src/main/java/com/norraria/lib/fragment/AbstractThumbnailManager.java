/*
 * Supplies an empty body for each listener callback, so a subclass can override only the events it
 * handles and inherit no-ops for the rest. The class is not declared abstract, so it can also be
 * instantiated directly as a listener that ignores every callback. It holds no fields or shared
 * state, and every method returns at once, so the order in which callbacks arrive has no effect at
 * this level.
 */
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
 * Implements WebServiceClientListener, so an instance can be passed wherever that interface is
 * expected; because no method here has side effects, an override does not need to call super.
 */
public class AbstractThumbnailManager implements WebServiceClientListener {
    /**
     * The upload callbacks for start, progress, failure, cancel and completion each receive an
     * Upload, so an override can key per-upload state on that object; this class ignores them all.
     */
    public void uploadStarted(Upload upload) {

    }

    public void uploadProgressed(Upload upload, float progress) {

    }

    /**
     * tooLarge is passed through untouched; this base class does not tell retryable
     * failures from permanent ones.
     */
    public void uploadFailed(Upload upload, boolean tooLarge) {

    }

    public void uploadCancelled(Upload upload) {

    }

    public void uploadComplete(Upload upload) {

    }

    /**
     * Authentication success and failure come through separate methods, one carrying the token,
     * user, device and email and the other carrying nothing, so an override that tracks login
     * state has to handle both.
     */
    public void authWasSuccessful(String token, String userID, String deviceID, String email) {

    }

    public void authFailed() {

    }

    /**
     * Share callbacks report success through the success flag rather than through a separate
     * failure method.
     */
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
     * Both the device-scoped result and its failure pass the DeviceObject back, so an override can
     * tell which device a result or failure belongs to.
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

    /**
     * Unlike the device callbacks, history results carry a success flag beside the list, so an
     * override should check the flag before reading backups.
     */
    public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backups) {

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

    public void gotRootResourceForSync(String resourceId) {

    }

    public void updatedDevice(String registrationID) {

    }

    public void updatedName(boolean success) {

    }

    /**
     * Credentials also come as a got/failed pair; the AWSCredentialsObject is discarded here, so
     * nothing holds it after the call returns.
     */
    public void gotAWSCredentials(AWSCredentialsObject awsCredentials) {

    }

    public void failedToGetAWSCredentials() {

    }

    public void gotRootResource(String resourceId, DeviceObject device) {

    }

    public void failedToGetRootResource() {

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
     * wasCancelled lets an override tell a cancelled download apart from any other failure of the
     * same RemoteResource; both cases are ignored here.
     */
    public void failedToDownloadFile(RemoteResource remoteResource, boolean wasCancelled) {

    }

    public void receivedDownloadProgressForFile(String downloadPath, float progress) {

    }

    public void gotVersion(String newVersionString, String url) {

    }

    public void initiatedBackup(boolean success, String backupId) {

    }

    public void gotBillingHistoryList(boolean success, List<BillingHistoryResponse.BillingItem> items) {

    }

    public void gotShareList(boolean success, List<ShareObject> shares) {

    }

    public void folderCreated(String newFolderID, String parentResourceID) {

    }

    /**
     * The moved and notMoved collections arrive separately along with both folders, so an override
     * can handle a partial move; the success flag alone does not say which items went.
     */
    public void movedResources(boolean success, Collection<ResourceObject> moved, Collection<ResourceObject> notMoved, ResourceObject fromFolder, ResourceObject toFolder) {

    }

    public void gotDownloadLink(ResourceObject resourceObject, String downloadLink) {

    }

    public void failedToDownloadThumbnail(RemoteResource remoteResource) {

    }

    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {

    }

    public void gotAccountLicence(LicenceFlowResponse licenceDetails) {

    }

    public void failedToGetAccountLicence() {

    }

    public void gotAccountDetails(AccountDetailsResponse account, boolean success) {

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

    /**
     * bonusGB is a long that comes with the success flag; nothing here reads either value.
     */
    public void addedBonus(boolean success, long bonusGB) {

    }

    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {

    }

    /**
     * This is the only failure callback in the class that carries a String reason; all the others
     * pass nothing or only the object that failed.
     */
    public void failedToGetDeviceIgnoreDetails(String reason) {

    }

}
