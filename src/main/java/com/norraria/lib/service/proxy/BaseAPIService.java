/*
 * Android service that owns one lazily built web-service client and registers itself as that
 * client's listener, so replies to requests made through getClient() come back as calls on this
 * object's callback methods. Every callback is overridden with an empty body, so a subclass
 * overrides only the replies it cares about and the rest are dropped. The client is built around
 * the shared WebSession instance. onBind returns null, so the service is meant to be started
 * rather than bound.
 */
package com.norraria.lib.service.proxy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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

public class BaseAPIService
    extends Service
    implements
    WebServiceClientListener
{
    /**
     * Stays null until the first getClient() call; read it through getClient() so the client
     * exists and has this service as its listener.
     */
    private WebServiceClient mClient;

    /**
     * Builds the client on first use and returns the same instance afterwards, so all requests
     * from this service share one client and one listener registration.
     */
    public WebServiceClient getClient() {
        if(mClient == null) {
            mClient = new WebServiceClient(WebSession.getInstance());
            // This registration is what ties the client's replies to the callback methods of this
            // service and its subclasses.
            mClient.setListener(this);
        }
        
        return mClient;
    }

    /**
     * Each reply from the client arrives as one of the methods below, and each body is empty, so a
     * reply that no subclass overrides is silently ignored.
     */
    @Override
    public void addedBonus(boolean success,
                           long bonusGB) {
    }

    /**
     * Login, signup, validation and password outcomes arrive as separate success and failure
     * methods; a subclass that overrides only one half never hears about the other outcome.
     */
    @Override
    public void authFailed() {
    }

    /**
     * Carries the token, user, device and email values of a successful sign-in; nothing here
     * stores them, so a subclass must keep any it needs.
     */
    @Override
    public void authWasSuccessful(String token,
                                  String userID,
                                  String deviceID,
                                  String email) {
    }

    @Override
    public void completedBackup(boolean success) {
    }

    @Override
    public void deletedResource(ResourceObject resource) {
    }

    @Override
    public void downloadedFile(RemoteResource remoteResource) {
    }

    @Override
    public void failedToDeleteResource(ResourceObject resource) {
    }

    /**
     * wasCancelled lets an override tell a cancelled download from a failed one, since both arrive
     * through this one method.
     */
    @Override
    public void failedToDownloadFile(RemoteResource remoteResource,
                                     boolean wasCancelled) {
    }

    @Override
    public void failedToDownloadThumbnail(RemoteResource remoteResource) {
    }

    @Override
    public void failedToGetAWSCredentials() {
    }

    @Override
    public void failedToGetAccountLicence() {
    }

    @Override
    public void failedToGetBackupInfo() {
    }

    @Override
    public void failedToGetDeviceIgnoreDetails(String reason) {
    }

    /**
     * Device-scoped failures pass back the DeviceObject they were requested for, so an override
     * can match the failure to the request for that device.
     */
    @Override
    public void failedToGetDeviceInfo(DeviceObject device) {
    }

    @Override
    public void failedToGetDeviceLicence(DeviceObject device) {
    }

    @Override
    public void failedToGetDeviceUsage(DeviceObject device) {
    }

    @Override
    public void failedToGetEventList(DeviceObject parentDevice) {
    }

    @Override
    public void failedToGetResourceList(ResourceObject resource) {
    }

    @Override
    public void failedToGetRootResource() {
    }

    @Override
    public void folderCreated(String newFolderID,
                              String parentResourceID) {
    }

    @Override
    public void getDevicesFailed() {
    }

    @Override
    public void getResellerInfoFailed() {
    }

    @Override
    public void gotAWSCredentials(AWSCredentialsObject awsCredentials) {
    }

    /**
     * Some replies report success as a flag beside the data rather than through a separate failure
     * method, so overrides should test the flag before using the data.
     */
    @Override
    public void gotAccountDetails(AccountDetailsResponse account,
                                  boolean success) {
    }

    @Override
    public void gotAccountLicence(LicenceFlowResponse response) {
    }

    @Override
    public void gotBackupHistory(boolean success,
                                 List<BackupHistoryResponse.BackupObject> backups) {
    }

    @Override
    public void gotBillingHistoryList(boolean success,
                                      List<BillingHistoryResponse.BillingItem> billingList) {
    }

    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {
    }

    @Override
    public void gotDeviceInfo(DeviceObject device,
                              DeviceInfoFlowResponse info) {
    }

    @Override
    public void gotDeviceLicence(DeviceObject device,
                                 DeviceLicenceFlowResponse deviceLicence) {
    }

    @Override
    public void gotDevicesList(List<DeviceObject> devices) {
    }

    @Override
    public void gotDownloadLink(ResourceObject resourceObject,
                                String downloadLink) {
    }

    @Override
    public void gotEventList(DeviceObject parentDevice,
                             List<ResourceObject> eventResources) {
    }

    @Override
    public void gotLastBackupInfo(BackupObject backup) {
    }

    @Override
    public void gotMembersList(boolean success,
                               List<ShareMemberObject> members) {
    }

    @Override
    public void gotResellerInfo() {
    }

    @Override
    public void gotResourceList(List<ResourceObject> folderMetadata) {
    }

    @Override
    public void gotRootResource(String resourceId,
                                DeviceObject device) {
    }

    /**
     * Unlike gotRootResource, which also carries the DeviceObject, this variant receives only the
     * resource ID.
     */
    @Override
    public void gotRootResourceForSync(final String resourceId) {
    }

    @Override
    public void gotShareList(boolean success,
                             List<ShareObject> shares) {
    }

    @Override
    public void gotSharedToList(boolean success,
                                List<ShareObject> shares) {
    }

    @Override
    public void gotThumbnailLinks(boolean success,
                                  Collection<RemoteResource> remotes) {
    }

    @Override
    public void gotUsage(DeviceObject device,
                         UsageFlowResponse usage) {
    }

    @Override
    public void gotVersion(String newVersionString,
                           String url) {
    }

    @Override
    public void initiatedBackup(boolean success,
                                String backupId) {
    }

    @Override
    public void loginFailed() {
    }

    /**
     * Reports moved and notMoved resources together along with both folders, so an override can
     * handle a partial move from a single call.
     */
    @Override
    public void movedResources(boolean success,
                               Collection<ResourceObject> moved,
                               Collection<ResourceObject> notMoved,
                               ResourceObject fromFolder,
                               ResourceObject toFolder) {
    }

    /**
     * Progress is keyed by the download path rather than by a RemoteResource, so an override
     * matches it to downloads by path.
     */
    @Override
    public void receivedDownloadProgressForFile(String downloadPath,
                                                float progress) {
    }

    @Override
    public void removedMember(boolean success,
                              String member) {
    }

    @Override
    public void removedShare(boolean success,
                             ShareObject share) {
    }

    @Override
    public void resetPasswordComplete(boolean success,
                                      String message,
                                      final String email) {
    }

    @Override
    public void sentPasswordResetRequest(boolean success,
                                         String message) {
    }

    @Override
    public void signupFailed() {
    }

    @Override
    public void signupWasSuccessful(String email,
                                    final String password) {
    }

    @Override
    public void triggerLogout(boolean manual) {
    }

    @Override
    public void updatedAccount(boolean success) {
    }

    @Override
    public void updatedDevice(String registrationID) {
    }

    @Override
    public void updatedName(boolean success) {
    }

    @Override
    public void updatedShare(boolean success,
                             ShareObject share) {
    }

    /**
     * Each upload callback receives an Upload object, so an override can tie the start, progress
     * and final complete, failed or cancelled call to one upload.
     */
    @Override
    public void uploadCancelled(Upload upload) {
    }

    @Override
    public void uploadComplete(Upload upload) {
    }

    /**
     * tooLarge separates a size rejection from other upload failures.
     */
    @Override
    public void uploadFailed(Upload upload,
                             boolean tooLarge) {
    }

    @Override
    public void uploadProgressed(Upload upload,
                                 float progress) {
    }

    @Override
    public void uploadStarted(Upload upload) {
    }

    @Override
    public void validateUserFailed() {
    }

    @Override
    public void validatedUser(String email,
                              String password,
                              String partnerID) {
    }

    /**
     * Returning null means bindService callers get no binder, so the service is reached through
     * startService and the client callbacks, not through binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
