/*
 * Implements every listener callback with an empty body, so a subclass overrides only the results
 * it cares about and every other call is ignored. Any callback left unoverridden discards its
 * arguments, which include failure notices and success flags.
 */
package com.norraria.lib.web;

import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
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

public class WebServiceClientListenerImpl implements
        WebServiceClientListener {
    /**
     * An unoverridden authFailed goes unnoticed; listeners that must react to rejected credentials
     * need to override it.
     */
    @Override
    public void authFailed() {
    }

    @Override
    public void loginFailed() {
    }

    /**
     * The upload callbacks do nothing here, so progress and completion are invisible unless a
     * subclass overrides them.
     */
    @Override
    public void uploadStarted(Upload upload) {

    }

    @Override
    public void uploadProgressed(Upload upload, float progress) {

    }

    /**
     * The tooLarge flag is ignored here. Subclasses that retry uploads must override this method to
     * act on it.
     */
    @Override
    public void uploadFailed(Upload upload, boolean tooLarge) {

    }

    @Override
    public void uploadComplete(Upload upload) {

    }

    @Override
    public void uploadCancelled(Upload upload) {

    }

    @Override
    public void getResellerInfoFailed() {

    }

    @Override
    public void getDevicesFailed() {

    }

    @Override
    public void deletedResource(ResourceObject resource) {

    }

    @Override
    public void failedToDeleteResource(ResourceObject resource) {

    }

    /**
     * Both the moved and not-moved collections are dropped, so a partial move goes unreported in
     * this base class.
     */
    @Override
    public void movedResources(boolean success,
                               Collection<ResourceObject> moved,
                               Collection<ResourceObject> notMoved,
                               ResourceObject fromFolder,
                               ResourceObject toFolder
    ) {

    }

    @Override
    public void gotAWSCredentials(AWSCredentialsObject awsCredentials) {

    }

    @Override
    public void failedToGetAWSCredentials() {

    }

    @Override
    public void failedToDownloadFile(RemoteResource remoteResource,
            boolean wasCancelled) {

    }

    /**
     * Ignoring this means no logout takes place on behalf of a listener that does not override it.
     */
    @Override
    public void triggerLogout(boolean manual) {

    }

    /**
     * The token and IDs passed here are discarded; storing them is the subclass's job.
     */
    @Override
    public void authWasSuccessful(String token,
                                  String userID,
                                  String deviceID,
                                  String email) {

    }

    @Override
    public void signupFailed() {

    }

    @Override
    public void gotVersion(String newVersionString, String url) {

    }

    @Override
    public void failedToDownloadThumbnail(RemoteResource remoteResource) {

    }

    @Override
    public void validateUserFailed() {

    }

    /**
     * Dropping the root resource leaves the device without a starting folder unless overridden.
     */
    @Override
    public void gotRootResource(String resourceId, DeviceObject device) {

    }

    @Override
    public void failedToGetRootResource() {

    }

    @Override
    public void sentPasswordResetRequest(boolean success, String message) {

    }

    /**
     * The success flag and message are ignored here, so neither outcome reaches the user by
     * default.
     */
    @Override
    public void resetPasswordComplete(
            boolean success,
            String message,
            String email
    ) {

    }

    @Override
    public void gotLastBackupInfo(BackupObject backup) {

    }

    @Override
    public void failedToGetBackupInfo() {

    }

    @Override
    public void completedBackup(boolean success) {

    }

    @Override
    public void gotResellerInfo() {

    }

    @Override
    public void signupWasSuccessful(
            String email,
            String password
    ) {

    }

    /**
     * The bonus amount is dropped here.
     */
    @Override
    public void addedBonus(boolean success, long bonusGB) {

    }

    @Override
    public void failedToGetResourceList(ResourceObject resource) {

    }

    @Override
    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {

    }

    @Override
    public void failedToGetEventList(DeviceObject parentDevice) {

    }

    @Override
    public void gotDevicesList(List<DeviceObject> devices) {

    }

    @Override
    public void gotEventList(
            DeviceObject parentDevice,
            List<ResourceObject> eventResources
    ) {
        
    }

    /**
     * The account data and the success flag are both ignored here.
     */
    @Override
    public void gotAccountDetails(AccountDetailsResponse account, boolean success) {
        
    }

    @Override
    public void gotDeviceInfo(DeviceObject device,
                              DeviceInfoFlowResponse info) {
        
    }

    @Override
    public void failedToGetDeviceInfo(DeviceObject device) {
        
    }

    @Override
    public void gotResourceList(List<ResourceObject> folderMetadata) {
        
    }

    /**
     * The licence parameter name differs from the interface's, which does not affect overriding.
     */
    @Override
    public void gotDeviceLicence(
            DeviceObject device,
            DeviceLicenceFlowResponse foundLicence
    ) {
        
    }

    @Override
    public void failedToGetDeviceLicence(DeviceObject device) {
        
    }

    @Override
    public void gotUsage(DeviceObject device, UsageFlowResponse usage) {
        
    }

    @Override
    public void failedToGetDeviceUsage(DeviceObject device) {
        
    }

    /**
     * Licence, usage, info and ignore-detail results are all discarded by default.
     */
    @Override
    public void gotAccountLicence(LicenceFlowResponse resp) {
        
    }

    @Override
    public void failedToGetAccountLicence() {
        
    }

    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {
        
    }

    @Override
    public void updatedName(boolean success) {
        
    }

    @Override
    public void updatedAccount(boolean success) {
        
    }

    @Override
    public void updatedDevice(String registrationID) {
        
    }

    @Override
    public void failedToGetDeviceIgnoreDetails(String reason) {
        
    }

    /**
     * A finished download is not announced unless a subclass overrides this method.
     */
    @Override
    public void downloadedFile(RemoteResource remoteResource) {
        
    }

    @Override
    public void gotDownloadLink(ResourceObject resourceObject, String downloadLink) {
        
    }

    @Override
    public void gotBackupHistory(
            boolean success, List<BackupHistoryResponse.BackupObject> backups
    ) {
        
    }

    @Override
    public void initiatedBackup(boolean success, String backupId) {
        
    }

    @Override
    public void gotBillingHistoryList(boolean success, List<BillingHistoryResponse.BillingItem> items) {
        
    }

    @Override
    public void folderCreated(String newFolderID, String parentResourceID) {
        
    }

    /**
     * Progress values are ignored; overriding is needed to show download progress.
     */
    @Override
    public void receivedDownloadProgressForFile(
            String downloadPath,
            float progress
    ) {
        
    }

    @Override
    public void gotRootResourceForSync(String resourceId) {
        
    }

    /**
     * Every share-related callback here ignores its success flag and data.
     */
    @Override
    public void gotShareList(boolean success, List<ShareObject> shares) {
        
    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {
        
    }

    @Override
    public void gotMembersList(
            boolean success, List<ShareMemberObject> members
    ) {
        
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

	/**
	 * Ignores the validated credentials and partner ID.
	 */
	@Override
	public void validatedUser(String email, String password, String partnerID) {
		
	}

}
