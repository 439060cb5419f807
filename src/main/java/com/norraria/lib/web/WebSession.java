/*
 * Keeps one process-wide login session and its stored settings, reached through the static
 * sSession and sContext once setSharedSession has run. The constructor only records the endpoint
 * and context, so initialise must run before the getters return stored values, and every
 * preference access needs sContext set. Login, signup, device and password requests each build a
 * fresh WebServiceClient with a one-off listener whose callbacks chain the next request. Licence,
 * share and forced-logout answers come through the one lazily built internal client, which writes
 * fields here and posts EventBus strings or broadcasts.
 */
package com.norraria.lib.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.PushMessage;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.util.ALog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The process-wide session: who is logged in (user id, access token, signing secret, this
 * device), the licence state, the user's settings, the share lists and the requests that change
 * any of them. Everything that must outlive a restart is kept in the "globalPrefs" preferences.
 */
public class WebSession {

	/**
	 * MenuHandler's sort dialog indexes values() by row, so the order here is the row order.
	 */
	public enum SortType {
		/**
		 * getSort and setSort store the ordinal, so reordering or inserting values changes what a
		 * saved sort reads back as; a stored 3 reads as DateDesc.
		 */
		NameAsc, NameDesc, DateAsc, DateDesc, SizeAsc, SizeDesc, KindAsc, KindDesc
	}

	/**
	 * Every path of getOrFetchCurrentDevice ends in one of these two calls, including the shortcut
	 * when the device and its root are already known.
	 */
	public interface DeviceRootListener {
		void gotDeviceRoot(DeviceObject device);

		void failedToGetDeviceRoot();
	}

	/**
	 * getSyncFolder answers with one of these, either from the cached folder or after device/roots
	 * has replied.
	 */
	public interface SyncFolderListener {
		void gotSyncFolder(ResourceObject syncFolder);

		void failedToGetSyncFolder();
	}

	/**
	 * verifyUserCredentials gives true only when validateUser accepted the password for the stored
	 * email address.
	 */
	public interface AuthCheckListener {
		void authConfirm(boolean success);
	}

	/**
	 * addBonus passes bonusSpace on unchanged from the client's bonusGB value.
	 */
	public interface BonusListener {
		void addedBonus(boolean success, long bonusSpace);
	}

	/**
	 * login gives true only after startSession has stored the new session, so isLoggedIn is
	 * already true inside the callback.
	 */
	public interface LoginListener {
		void loginComplete(boolean success);
	}

	/**
	 * resetPassword passes on the client's success flag and message unchanged.
	 */
	public interface PasswordResetListener {
		void passwordResetComplete(boolean success, String message);
	}

	/**
	 * setLicenceExpired sends this each time it writes the flag, even when the value is unchanged.
	 */
	public static final String BROADCAST_LICENCE_CHANGE = "com.norraria.lib.web.websession.licence.change";

	/**
	 * Session keys and user settings share this one file; logout removes the session, licence,
	 * passcode and camera-roll keys but keeps sort, wifi-only and the device name.
	 */
	private static final String PREFS = "globalPrefs";
	private static final String KEY_DEVICE_ID = "deviceID";
	private static final String KEY_USER_ID = "session.userID";
	private static final String KEY_TOKEN = "session.token";
	private static final String KEY_SECRET = "session.secret";
	private static final String KEY_EMAIL = "session.email";
	private static final String KEY_LICENCE_EXPIRED = "session.licenceExpired";
	private static final String KEY_LICENCE_TYPE = "session.licenceType";
	private static final String KEY_POWERED_BY = "session.poweredBy";
	private static final String KEY_SORT = "session.sort";
	private static final String KEY_CAMERA_ROLL = "session.cameraRoll";
	private static final String KEY_WIFI_ONLY = "session.wifiOnly";
	private static final String KEY_PASSCODE = "session.passcode";
	private static final String KEY_PASSCODE_FAILED = "session.passcodeFailed";
	private static final String KEY_DEVICE_NAME = "session.deviceName";

	/**
	 * Set only by setSharedSession, so getInstance returns null until that call.
	 */
	private static WebSession sSession;
	/**
	 * Every constructor call overwrites this, so all instances and the static helpers use the
	 * context of the most recently built WebSession.
	 */
	private static Context sContext;

	private String apiEndpoint;
	private String userID;
	private String accessToken;
	private String secret;
	private String emailAddress;
	private String deviceID;
	/**
	 * Changed only by initialise, setLicenceExpired and logout, and always mirrored in
	 * KEY_LICENCE_EXPIRED except by logout, which removes the key.
	 */
	private boolean licenceExpired;
	private String licenceType;
	private String poweredBy;
	/**
	 * Held in memory only and never written to preferences; logout clears it.
	 */
	private String backupID;
	/**
	 * First entry of a new passcode, kept until storePassCode receives the same code.
	 */
	private String tmpPasscode;
	/**
	 * Guards requestAccountDialog; stays true until setDisplayingExpiredDialog(false) is called.
	 */
	private boolean displayingExpiredDialog;
	private boolean displayingUpdateDialog;
	/**
	 * The internal client's answers replace these lists rather than filling them, and the getters
	 * hand out the live lists.
	 */
	private List<ShareObject> shares = new ArrayList<ShareObject>();
	private List<ShareObject> sharedTo = new ArrayList<ShareObject>();
	private List<String> shareMemberEmails = new ArrayList<String>();
	/**
	 * Built on first use by getInternalClient so every session-wide answer reaches the one
	 * listener below.
	 */
	private WebServiceClient internalClient;

	public WebSession(String apiEndpoint, Context appContext) {
		this.apiEndpoint = apiEndpoint;
		sContext = appContext;
	}

	public static void setSharedSession(WebSession session) {
		sSession = session;
	}

	public static WebSession getInstance() {
		return sSession;
	}

	public static Context getSessionContext() {
		return sContext;
	}

	private static SharedPreferences getPrefs() {
		// Throws if no WebSession has been constructed yet, since sContext is still null.
		return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Loads the stored session, so a restart stays logged in. Until device/licence has answered,
	 * the licence counts as expired and free.
	 */
	public void initialise() {
		// On a fresh install the ids stay null, so isLoggedIn is false until a login.
		SharedPreferences prefs = getPrefs();
		userID = prefs.getString(KEY_USER_ID, null);
		accessToken = prefs.getString(KEY_TOKEN, null);
		secret = prefs.getString(KEY_SECRET, null);
		emailAddress = prefs.getString(KEY_EMAIL, null);
		deviceID = prefs.getString(KEY_DEVICE_ID, null);
		licenceExpired = prefs.getBoolean(KEY_LICENCE_EXPIRED, true);
		licenceType = prefs.getString(KEY_LICENCE_TYPE, "free");
		poweredBy = prefs.getString(KEY_POWERED_BY, null);
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// offline.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public String getApiEndpoint() {
		return apiEndpoint;
	}

	/**
	 * A web page of the product site, such as "android-upgrade" or "account".
	 */
	public String generateEndpointUrl(String endpoint) {
		// Joins the skin's product site and the endpoint with a slash, without encoding the
		// endpoint.
		return SkinManager.getProductWebsite(sContext) + "/" + endpoint;
	}

	/* Login state */

	public boolean isLoggedIn() {
		// Only the token and the user id decide this; the secret and device id are not checked.
		return accessToken != null && userID != null;
	}

	public String getUserID() {
		return userID;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getSecret() {
		return secret;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
		getPrefs().edit().putString(KEY_EMAIL, emailAddress).commit();
	}

	public String getDeviceID() {
		return deviceID;
	}

	public DeviceObject getCurrentDeviceOrNull() {
		// Returns null when DataEngine has no device for the stored id, and every caller here
		// checks for that.
		return DataEngine.getEngine().deviceForID(deviceID);
	}

	public boolean isThisDevice(DeviceObject device) {
		// False when either id is null, because equals(null) is false.
		return device != null && device.getComputerID() != null && device.getComputerID().equals(deviceID);
	}

	public String getDeviceUDID() {
		// The platform's ANDROID_ID for this device, read on every call.
		return android.provider.Settings.Secure.getString(sContext.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	public String getDeviceNameOverride() {
		// Falls back to Build.MODEL until a name is set; logout keeps the stored name.
		return getPrefs().getString(KEY_DEVICE_NAME, Build.MODEL);
	}

	public void setDeviceNameOverride(String name) {
		getPrefs().edit().putString(KEY_DEVICE_NAME, name).commit();
	}

	public String getBackupID() {
		return backupID;
	}

	public void setBackupID(String backupID) {
		this.backupID = backupID;
	}

	/**
	 * The session's own client, for requests whose answers concern the session rather than a
	 * screen.
	 */
	public WebServiceClient getInternalClient() {
		if (internalClient == null) {
			internalClient = new WebServiceClient(this);
			internalClient.setListener(new WebServiceClientListenerImpl() {
				@Override
				public void folderCreated(String newFolderID, String parentResourceID) {
					// When a folder is made inside the sync root, the refresh id becomes the sync
					// tab's title string instead of the parent id, so the sync tab receives the
					// refresh.
					String id = parentResourceID;
					ResourceObject parent = DataEngine.getEngine().resourceForID(parentResourceID);
					if (parent != null && parent.isSyncRoot()) {
						id = sContext.getString(R.string.sync_tab);
					}
					Intent refreshIntent = new Intent("com.norraria.refreshreq");
					refreshIntent.putExtra("com.norraria.refreshreq.id", id);
					sContext.sendBroadcast(refreshIntent);
				}

				@Override
				public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse licence) {
					// Only poweredBy is taken from the licence answer here, and it is persisted so
					// a restart keeps it.
					poweredBy = licence.getPowered_by();
					getPrefs().edit().putString(KEY_POWERED_BY, poweredBy).commit();
				}

				@Override
				public void gotShareList(boolean success, List<ShareObject> list) {
					// A failed or null answer keeps the old list, but the event is still posted so
					// listeners refresh either way.
					if (success && list != null) {
						shares = list;
					}
					EventBus.getDefault().post("sharesUpdated");
				}

				@Override
				public void gotSharedToList(boolean success, List<ShareObject> shares) {
					// Same rule as gotShareList: the old list stays on failure and the event is
					// always posted.
					if (success && shares != null) {
						sharedTo = shares;
					}
					EventBus.getDefault().post("sharesInUpdated");
				}

				@Override
				public void gotMembersList(boolean success, List<ShareMemberObject> members) {
					// Removes duplicates and nulls while keeping first-seen order; members a, b, a
					// and a null address give [a, b]. No event is posted, and a failure keeps the
					// previous list.
					if (success && members != null) {
						List<String> emails = new ArrayList<String>();
						for (ShareMemberObject member : members) {
							if (member.getEmail() != null && !emails.contains(member.getEmail())) {
								emails.add(member.getEmail());
							}
						}
						shareMemberEmails = emails;
					}
				}

				@Override
				public void triggerLogout(boolean manual) {
					// Manual and forced logouts take the same path: the full cache is cleared and
					// the login screen is shown.
					proceedWithLogout(sContext, false, true);
				}
			});
		}
		return internalClient;
	}

	/* Log in, sign up, password reset */

	/**
	 * Checks the account (auth/login), applies the partner skin when this build is skinned, then
	 * opens the session for this device (auth/request). Errors are shown through
	 * requestAlertDialog before the listener hears false.
	 */
	public void login(final String email, final String password, final LoginListener listener) {
		// A new client per login, so this listener sees only this attempt's callbacks.
		final WebServiceClient client = new WebServiceClient(this);
		client.setListener(new WebServiceClientListenerImpl() {
			@Override
			public void validatedUser(String validEmail, String validPassword, String partnerID) {
				// The vendor partner id is always stored; with the reseller skin on, reseller info
				// is fetched before authentication, otherwise authentication starts at once with
				// the partner id the server returned.
				SkinManager.setVendorPartnerID(partnerID, sContext);
				if (SkinManager.enableResellerSkin(sContext)) {
					SkinManager.setPartnerID(partnerID, sContext);
					client.getResellerInfo(partnerID);
				} else {
					client.requestAuthentication(email, password, partnerID);
				}
			}

			@Override
			public void gotResellerInfo() {
				// Both images download on their own threads and are not awaited, so authentication
				// goes ahead while they are still loading.
				downloadSkinImage(SkinManager.getIconUrl(sContext), SkinManager.getIconPath(sContext));
				downloadSkinImage(SkinManager.getLogoUrl(sContext), SkinManager.getLogoPath(sContext));
				// Uses the partner id saved in SkinManager by the validatedUser step.
				client.requestAuthentication(email, password, SkinManager.getPartnerID(sContext));
			}

			@Override
			public void authWasSuccessful(String token, String userID, String deviceID, String email) {
				startSession(token, userID, deviceID, email);
				listener.loginComplete(true);
			}

			@Override
			public void validateUserFailed() {
				listener.loginComplete(false);
			}

			@Override
			public void getResellerInfoFailed() {
				listener.loginComplete(false);
			}

			@Override
			public void loginFailed() {
				listener.loginComplete(false);
			}
		});
		client.validateUser(email, password, true);
	}

	/**
	 * Creates the account (account/create) and then logs it in.
	 */
	public void signup(final String email, final String password, String name, final LoginListener listener) {
		WebServiceClient client = new WebServiceClient(this);
		client.setListener(new WebServiceClientListenerImpl() {
			@Override
			public void signupWasSuccessful(String emailField, String passwordField) {
				// The caller's email and password are passed to login, not the values echoed in
				// the callback.
				login(email, password, listener);
			}

			@Override
			public void signupFailed() {
				listener.loginComplete(false);
			}
		});
		client.signup(email, password, name);
	}

	public void resetPassword(String email, final PasswordResetListener listener) {
		WebServiceClient client = new WebServiceClient(this);
		client.setListener(new WebServiceClientListenerImpl() {
			@Override
			public void sentPasswordResetRequest(boolean success, String message) {
				listener.passwordResetComplete(success, message);
			}
		});
		client.resetPassword(email);
	}

	/**
	 * Requests are signed with the access token as the secret.
	 */
	private void startSession(String token, String newUserID, String newDeviceID, String email) {
		// The secret and the token are the same value for now; both are persisted separately.
		accessToken = token;
		secret = token;
		userID = newUserID;
		deviceID = newDeviceID;
		emailAddress = email;
		// One commit writes all five keys together.
		getPrefs().edit().putString(KEY_TOKEN, accessToken).putString(KEY_SECRET, secret)
				.putString(KEY_USER_ID, userID).putString(KEY_DEVICE_ID, deviceID).putString(KEY_EMAIL, emailAddress)
				.commit();
		// Goes through the internal client, so the answer arrives in gotDeviceLicence there.
		updateLicenceInfo();
	}

	private void downloadSkinImage(final String url, final String path) {
		// A skin without this image gives a null url, and nothing is downloaded.
		if (url == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = ApacheInstrumentation.execute(WebMethodHttpClient.newInstance(true),
							new HttpGet(url));
					// Only a 200 answer writes the file; other statuses leave any existing file as
					// it is, and an IOException is only printed.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// Replaces any earlier file at this path.
						OutputStream out = new FileOutputStream(path);
						response.getEntity().writeTo(out);
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Checks a password of the logged-in account without any popup.
	 */
	public void verifyUserCredentials(String password, final AuthCheckListener listener) {
		WebServiceClient client = new WebServiceClient(this);
		client.setListener(new WebServiceClientListenerImpl() {
			@Override
			public void validatedUser(String email, String password, String partnerID) {
				listener.authConfirm(true);
			}

			@Override
			public void validateUserFailed() {
				listener.authConfirm(false);
			}
		});
		// Checks against the stored email, so it needs a logged-in session.
		client.validateUser(emailAddress, password, false);
	}

	/* Log out */

	public void logout(Activity activity, boolean manual) {
		// Clears the whole cache and shows the login screen.
		proceedWithLogout(activity, false, true);
	}

	/**
	 * Forgets the session and this user's data: with onlyData only the stored data files go,
	 * otherwise the whole cache. With showLogin the log-in screen replaces every open screen.
	 */
	public void proceedWithLogout(Context context, boolean onlyData, boolean showLogin) {
		ALog.out();
		// In-memory state is cleared before preferences, the sync service and the data, in that
		// order.
		userID = null;
		accessToken = null;
		secret = null;
		emailAddress = null;
		deviceID = null;
		backupID = null;
		tmpPasscode = null;
		licenceExpired = true;
		licenceType = "free";
		poweredBy = null;
		// New lists are assigned, so any list a caller got earlier from a getter keeps its old
		// contents.
		shares = new ArrayList<ShareObject>();
		sharedTo = new ArrayList<ShareObject>();
		shareMemberEmails = new ArrayList<String>();
		getPrefs().edit().remove(KEY_USER_ID).remove(KEY_TOKEN).remove(KEY_SECRET).remove(KEY_EMAIL)
				.remove(KEY_DEVICE_ID).remove(KEY_LICENCE_EXPIRED).remove(KEY_LICENCE_TYPE).remove(KEY_POWERED_BY)
				.remove(KEY_PASSCODE).remove(KEY_PASSCODE_FAILED).remove(KEY_CAMERA_ROLL).commit();
		// The sync service is stopped before DataEngine clears its data.
		context.stopService(new Intent(context, SyncService.class));
		DataEngine.getEngine().clearData(onlyData);
		if (showLogin) {
			Intent login = new Intent(context, LoginActivity.class);
			// NEW_TASK is needed because the context may be the application context from
			// triggerLogout; CLEAR_TASK drops every open screen behind the login screen.
			login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(login);
		}
	}

	/* Devices */

	/**
	 * This device with its root folder id; fetches the device list (account/devices) and the
	 * roots (device/roots) when they are not known yet.
	 */
	public void getOrFetchCurrentDevice(final DeviceRootListener listener) {
		DeviceObject device = getCurrentDeviceOrNull();
		// The request is skipped only when both the device and its root id are already known.
		if (device != null && device.getRootResourceID() != null) {
			listener.gotDeviceRoot(device);
			return;
		}
		final WebServiceClient client = new WebServiceClient(this);
		client.setListener(new WebServiceClientListenerImpl() {
			@Override
			public void gotDevicesList(List<DeviceObject> devices) {
				// Looks the device up again in DataEngine instead of searching the returned list.
				if (getCurrentDeviceOrNull() == null) {
					listener.failedToGetDeviceRoot();
				} else {
					client.getRootResources();
				}
			}

			@Override
			public void getDevicesFailed() {
				listener.failedToGetDeviceRoot();
			}

			@Override
			public void gotRootResource(String resourceId, DeviceObject device) {
				if (device != null && resourceId != null) {
					listener.gotDeviceRoot(device);
				} else {
					listener.failedToGetDeviceRoot();
				}
			}

			@Override
			public void failedToGetRootResource() {
				listener.failedToGetDeviceRoot();
			}
		});
		// A known device without a root goes straight to device/roots, skipping the device list.
		if (device == null) {
			client.getDevicesList();
		} else {
			client.getRootResources();
		}
	}

	/**
	 * The account's sync folder, fetched through device/roots when not known yet.
	 */
	public void getSyncFolder(final SyncFolderListener listener) {
		ResourceObject syncFolder = DataEngine.getEngine().getSyncFolder();
		if (syncFolder != null) {
			listener.gotSyncFolder(syncFolder);
			return;
		}
		WebServiceClient client = new WebServiceClient(this);
		client.setListener(new WebServiceClientListenerImpl() {
			@Override
			public void gotRootResourceForSync(String resourceId) {
				// The answer's resourceId is not used; the folder is looked up again in
				// DataEngine.
				ResourceObject folder = DataEngine.getEngine().getSyncFolder();
				if (folder != null) {
					listener.gotSyncFolder(folder);
				} else {
					listener.failedToGetSyncFolder();
				}
			}

			@Override
			public void failedToGetRootResource() {
				listener.failedToGetSyncFolder();
			}
		});
		client.getRootResources();
	}

	/**
	 * Sends the name stored with setDeviceNameOverride (device/update).
	 */
	public void updateDeviceName() {
		// The name is read now, so the local update below applies the name that was actually sent.
		final String name = getDeviceNameOverride();
		WebServiceClient client = new WebServiceClient(this);
		client.setListener(new WebServiceClientListenerImpl() {
			@Override
			public void updatedName(boolean success) {
				DeviceObject device = getCurrentDeviceOrNull();
				if (success && device != null) {
					// The cached device is renamed only after the server has accepted the new
					// name.
					device.setComputerName(name);
				}
			}
		});
		// A null push id sends only the name.
		client.updateDevice(name, null);
	}

	/**
	 * Sent from the main thread, since the push service calls this from its worker thread.
	 */
	public void registerForPushNotificationsWithID(final String registrationID) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// A null name sends only the push registration id.
				getInternalClient().updateDevice(null, registrationID);
			}
		});
	}

	/* Licence */

	/**
	 * Asks device/licence for this device; the answer sets the expiry and type here.
	 */
	public void updateLicenceInfo() {
		// The device passed here may be null when DataEngine does not know this device yet.
		getInternalClient().getDeviceLicences(getCurrentDeviceOrNull());
	}

	public boolean isLicenceExpired() {
		return licenceExpired;
	}

	public void setLicenceExpired(boolean expired) {
		licenceExpired = expired;
		getPrefs().edit().putBoolean(KEY_LICENCE_EXPIRED, expired).commit();
		sContext.sendBroadcast(new Intent(BROADCAST_LICENCE_CHANGE));
	}

	public String getLicenceType() {
		return licenceType;
	}

	public void setLicenceType(String type) {
		licenceType = type;
		getPrefs().edit().putString(KEY_LICENCE_TYPE, type).commit();
	}

	public boolean hasValidLicence() {
		// Needs an unexpired licence whose type is anything other than free in any letter case; an
		// unexpired licence of type "Free" gives false, and so does a null type.
		return !licenceExpired && licenceType != null && !licenceType.equalsIgnoreCase("free");
	}

	public boolean supportsInAppUpgrade() {
		return SkinManager.enableInAppUpgrade(sContext);
	}

	public String getPoweredBy() {
		return poweredBy;
	}

	public void addBonus(int type, String what, final BonusListener listener) {
		WebServiceClient client = new WebServiceClient(this);
		client.setListener(new WebServiceClientListenerImpl() {
			@Override
			public void addedBonus(boolean success, long bonusGB) {
				listener.addedBonus(success, bonusGB);
			}
		});
		client.addBonus(type, what);
	}

	/* Settings */

	public SortType getSort() {
		// The stored ordinal indexes values(); an unset key gives NameAsc.
		return SortType.values()[getPrefs().getInt(KEY_SORT, SortType.NameAsc.ordinal())];
	}

	public void setSort(SortType sort) {
		getPrefs().edit().putInt(KEY_SORT, sort.ordinal()).commit();
	}

	public boolean shouldBackupCameraRoll() {
		return getPrefs().getBoolean(KEY_CAMERA_ROLL, false);
	}

	/**
	 * With startBackup, switching the backup on also starts it.
	 */
	public void setShouldBackupCameraRoll(boolean enabled, boolean startBackup) {
		getPrefs().edit().putBoolean(KEY_CAMERA_ROLL, enabled).commit();
		// Switching the backup off only stores the flag; it does not stop a backup here.
		if (enabled && startBackup) {
			SyncService.startBackup(sContext, false);
		}
	}

	public boolean wifiSyncOnly() {
		// Defaults to true, so sync waits for wifi until the user changes it.
		return getPrefs().getBoolean(KEY_WIFI_ONLY, true);
	}

	public void setWifiSyncOnly(boolean wifiOnly) {
		getPrefs().edit().putBoolean(KEY_WIFI_ONLY, wifiOnly).commit();
	}

	/**
	 * A granted storage permission starts the camera-roll backup when it is switched on.
	 */
	public void handleStoragePermissionResult(int requestCode, String[] permissions, int[] grantResults,
			Activity activity) {
		// Both arrays bound the loop. The suffix matches both READ_ and WRITE_EXTERNAL_STORAGE,
		// and the backup starts at most once because the loop returns after the first match.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (permissions[i].endsWith("EXTERNAL_STORAGE") && grantResults[i] == PackageManager.PERMISSION_GRANTED
					&& shouldBackupCameraRoll()) {
				SyncService.startBackup(activity, false);
				return;
			}
		}
	}

	/* Passcode: only its MD5 is stored */

	public boolean passcodeEnabled() {
		// Counts as enabled whenever a hash is stored.
		return getPrefs().getString(KEY_PASSCODE, null) != null;
	}

	public void storeTmpPassCode(String code) {
		tmpPasscode = code;
	}

	/**
	 * Null clears the passcode. Otherwise it is stored only if it repeats the one given to
	 * storeTmpPassCode.
	 */
	public boolean storePassCode(String code) {
		if (code == null) {
			getPrefs().edit().remove(KEY_PASSCODE).commit();
			return true;
		}
		// After storeTmpPassCode("1234"), passing "1243" returns false and keeps the first entry
		// so the user can retry, while "1234" stores its hash and clears the first entry.
		if (!code.equals(tmpPasscode)) {
			return false;
		}
		tmpPasscode = null;
		getPrefs().edit().putString(KEY_PASSCODE, Utils.md5(code)).commit();
		return true;
	}

	/** The right code also clears the count of wrong ones. */
	public boolean validatePasscode(String code) {
		// With no passcode stored the comparison is against null, so every code fails.
		boolean valid = Utils.md5(code).equals(getPrefs().getString(KEY_PASSCODE, null));
		if (valid) {
			// Only a right code clears the count; wrong codes are counted separately through
			// passcodeFailed.
			getPrefs().edit().remove(KEY_PASSCODE_FAILED).commit();
		}
		return valid;
	}

	/** Counts one more wrong code; the count lasts until the right code or the log-out. Gives the count. */
	public int passcodeFailed() {
		// If the stored count is 2, this writes 3 and returns 3.
		int failed = getPrefs().getInt(KEY_PASSCODE_FAILED, 0) + 1;
		getPrefs().edit().putInt(KEY_PASSCODE_FAILED, failed).commit();
		return failed;
	}

	public boolean hasErrorLog() {
		File log = FileProxy.getLogFile();
		// True only when the log file exists and is not empty.
		return log.exists() && log.length() > 0;
	}

	/* Shares */

	public List<ShareObject> getShares() {
		return shares;
	}

	public List<ShareObject> getSharedTo() {
		return sharedTo;
	}

	public List<String> getShareMemberEmails() {
		return shareMemberEmails;
	}

	/**
	 * Refreshes the user's own shares (share/index) and the known member addresses
	 * (share/member/index); "sharesUpdated" is posted on the EventBus when the list has answered.
	 */
	public void updateShares() {
		// Both requests go through the internal client; only the share list answer posts an event,
		// because the member list answer posts none.
		getInternalClient().getShareList();
		getInternalClient().getShareMembers();
	}

	/**
	 * Refreshes the shares others made with this user (share/in/index), then posts
	 * "sharesInUpdated".
	 */
	public void updateInShares() {
		getInternalClient().getSharedToList();
	}

	public ShareObject getShareForResource(String resourceID) {
		for (ShareObject share : shares) {
			// A null resourceID never matches, so the result is null.
			if (resourceID != null && resourceID.equals(share.getResource_id())) {
				return share;
			}
		}
		return null;
	}

	public ShareObject getShareForShareID(String shareID) {
		// Own shares are searched before shares from others, so a key found in both lists returns
		// the user's own share.
		for (ShareObject share : shares) {
			if (shareID.equals(share.getShare_key())) {
				return share;
			}
		}
		for (ShareObject share : sharedTo) {
			if (shareID.equals(share.getShare_key())) {
				return share;
			}
		}
		return null;
	}

	public void removeShare(ShareObject share) {
		// Changes only the local list of own shares; the server is not contacted here.
		shares.remove(share);
	}

	/* Dialogs shown by the screens */

	public void requestAlertDialog(String title, String message) {
		// Not sticky, so only screens registered at this moment receive it.
		EventBus.getDefault().post(new BusEvent(title, message));
	}

	/**
	 * Sticky, so a screen opened later still shows it; one account dialog at a time.
	 */
	public void requestAccountDialog(BusEvent.BusEventType type, PushMessage push) {
		// Later requests are dropped until a screen calls setDisplayingExpiredDialog(false).
		if (displayingExpiredDialog) {
			return;
		}
		displayingExpiredDialog = true;
		EventBus.getDefault().postSticky(new BusEvent(type, push));
	}

	public void setDisplayingExpiredDialog(boolean displaying) {
		displayingExpiredDialog = displaying;
	}

	public void setDisplayingUpdateDialog(boolean displaying) {
		displayingUpdateDialog = displaying;
	}
}
