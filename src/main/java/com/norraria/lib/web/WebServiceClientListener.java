/*
 * Defines the callbacks a web service client uses to report each request's outcome to its caller.
 * Most requests have a matching pair, a success method that carries the fetched data and a failure
 * method, while others use a single method with a boolean success flag. Implementers that need
 * only a few callbacks can extend the empty WebServiceClientListenerImpl instead.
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

/**
 * Callbacks for web service client results.
 */
public interface WebServiceClientListener {

	void loginFailed();

	void authFailed();

	void signupFailed();

	void gotAWSCredentials(AWSCredentialsObject awsCredentials);

	void failedToGetAWSCredentials();

	/**
	 * Reports the resource whose download stopped, with a flag telling whether it stopped by
	 * cancellation.
	 */
	void failedToDownloadFile(
			RemoteResource remoteResource,
			boolean wasCancelled
	);

	void uploadStarted(Upload upload);

	/**
	 * Called repeatedly for one upload between uploadStarted and its completing, failing or
	 * cancelling callback.
	 */
	void uploadProgressed(
			Upload upload,
			float progress
	);

	void uploadFailed(Upload upload, boolean tooLarge);

	void uploadComplete(Upload upload);

	void uploadCancelled(Upload upload);

	void deletedResource(ResourceObject resource);

	void failedToDeleteResource(ResourceObject resource);

	/**
	 * One callback covers both outcomes: success says whether the move worked, and the moved and
	 * not moved resources are reported separately along with the source and the target folder.
	 */
	void movedResources(
			boolean success,
			Collection<ResourceObject> moved,
			Collection<ResourceObject> notMoved,
			ResourceObject fromFolder,
			ResourceObject toFolder
	);

	/**
	 * Download progress is keyed by the local download path, not by the remote resource object.
	 */
	void receivedDownloadProgressForFile(
			String downloadPath,
			float progress
	);

	void downloadedFile(RemoteResource remoteResource);

	void triggerLogout(boolean manual);

	/**
	 * Passes back the email, password and partner ID that were checked.
	 */
	void validatedUser(
			String email,
			String password,
			String partnerID
	);

	void validateUserFailed();

	/**
	 * Delivers the root resource ID together with the device it belongs to.
	 */
	void gotRootResource(String resourceId, DeviceObject device);

	void failedToGetRootResource();

	void sentPasswordResetRequest(
			boolean success,
			String message
	);

	/**
	 * Carries a success flag, a message and the email the reset was for.
	 */
	void resetPasswordComplete(
			boolean success,
			String message,
			String email
	);

	void gotLastBackupInfo(BackupObject backup);

	void failedToGetBackupInfo();

	void gotAccountLicence(LicenceFlowResponse licenceStatus);

	void failedToGetAccountLicence();

	void completedBackup(boolean success);

	void getResellerInfoFailed();

	void gotResellerInfo();

	/**
	 * Passes back the credentials used for the new account.
	 */
	void signupWasSuccessful(
			String email,
			String password
	);

	/**
	 * Carries the token, user ID, device ID and email produced by a successful authentication.
	 */
	void authWasSuccessful(
			String token,
			String userID,
			String deviceID,
			String email
	);

	/**
	 * The bonus is given in whole gigabytes as a long.
	 */
	void addedBonus(
			boolean success, long bonusGB
	);

	void getDevicesFailed();

	void gotVersion(String newVersionString, String url);

	void failedToGetResourceList(ResourceObject resource);

	void failedToGetEventList(DeviceObject parentDevice);

	/**
	 * The event list is tied to the device it was requested for, which the failure callback also
	 * reports.
	 */
	void gotEventList(
			DeviceObject parentDevice, List<ResourceObject> eventResources
	);

	void gotResourceList(List<ResourceObject> folderMetadata);

	/**
	 * A single callback reports both outcomes for a batch of thumbnail links, via the success
	 * flag.
	 */
	void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes);

	void failedToDownloadThumbnail(RemoteResource remoteResource);

	void gotDevicesList(List<DeviceObject> devices);

	void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse info);

	void failedToGetDeviceInfo(DeviceObject device);

	/**
	 * Device info, licence and usage each have success and failure callbacks keyed by the device
	 * object.
	 */
	void gotDeviceLicence(
			DeviceObject device, DeviceLicenceFlowResponse licence
	);

	void failedToGetDeviceLicence(DeviceObject device);

	void gotUsage(DeviceObject device, UsageFlowResponse usage);

	void failedToGetDeviceUsage(DeviceObject device);

	void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources);

	/**
	 * The ignore-details failure carries a reason string instead of a device.
	 */
	void failedToGetDeviceIgnoreDetails(String reason);

	void updatedDevice(String registrationID);

	/**
	 * Note the argument order: here the response comes before the success flag.
	 */
	void gotAccountDetails(AccountDetailsResponse account, boolean success);

	void updatedName(boolean success);

	void updatedAccount(boolean success);

	void gotBackupHistory(
			boolean success, List<BackupHistoryResponse.BackupObject> backups
	);

	/**
	 * Carries the new backup's ID along with the success flag.
	 */
	void initiatedBackup(boolean success, String backupId);

	void gotDownloadLink(
			ResourceObject resourceObject, String downloadLink
	);

	void gotBillingHistoryList(boolean success, List<BillingHistoryResponse.BillingItem> items);

	/**
	 * Reports the new folder's ID and its parent's ID as strings.
	 */
	void folderCreated(String newFolderID, String parentResourceID);

	void gotRootResourceForSync(String resourceId);

	/**
	 * Share callbacks all use a success flag rather than a separate failure method.
	 */
	void gotShareList(boolean success, List<ShareObject> shares);

	void gotSharedToList(boolean success, List<ShareObject> shares);

	void gotMembersList(
			boolean success, List<ShareMemberObject> members
	);

	void updatedShare(boolean success, ShareObject share);

	void removedShare(boolean success, ShareObject share);

	void removedMember(boolean success, String member);

}
