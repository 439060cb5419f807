package com.norraria.lib.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norraria.AppTestBase;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import rdiff.RdiffSignature;
import stubserver.StubApiServer;

/**
 * The API client against the stub server: the session's log-in, the sync folder's listing, an upload queued
 * through UploadService, its download (whole and resumed), and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest extends AppTestBase {

	/** Records what a WebServiceClient reports. */
	static class Recorder extends WebServiceClientListenerImpl {
		List<ResourceObject> list;
		RemoteResource downloaded;
		float firstProgress = -1;
		boolean listFailed, loginFailed, failedDownload, loggedOut;

		@Override
		public void gotResourceList(List<ResourceObject> resources) {
			list = resources;
		}

		@Override
		public void failedToGetResourceList(ResourceObject resource) {
			listFailed = true;
		}

		@Override
		public void downloadedFile(RemoteResource resource) {
			downloaded = resource;
		}

		@Override
		public void failedToDownloadFile(RemoteResource resource, boolean connection) {
			failedDownload = true;
		}

		@Override
		public void receivedDownloadProgressForFile(String path, float progress) {
			if (firstProgress < 0)
				firstProgress = progress;
		}

		@Override
		public void loginFailed() {
			loginFailed = true;
		}

		@Override
		public void triggerLogout(boolean notBadLogin) {
			loggedOut = true;
		}
	}

	private static List<ResourceObject> list(ResourceObject folder) throws Exception {
		Recorder r = new Recorder();
		boolean[] ok = new boolean[2];
		client(r).getContentsOfResource(folder, false, success -> {
			ok[0] = true;
			ok[1] = success;
		});
		waitFor("the listing", () -> ok[0]);
		assertTrue("listing of " + folder.getResourceID(), ok[1]);
		return r.list;
	}

	private static String md5(byte[] bytes) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private static Recorder download(ResourceObject resource) {
		Recorder r = new Recorder();
		client(r).getResource(resource);
		waitFor("download of " + resource.readableName(), () -> r.downloaded != null || r.failedDownload);
		assertFalse(r.failedDownload);
		return r;
	}

	/** Sign-up, listing, an upload that arrives whole, a second one found by file/datacheck, downloads. */
	@Test
	public void uploadListDownloadAndDataCheck() throws Exception {
		signUpAndLogIn("t4up", "secret1");
		assertTrue(WebSession.getInstance().isLoggedIn());
		ResourceObject sync = syncFolder();
		DeviceObject device = currentDevice();
		assertNotNull(device.getRootResourceID());

		createFolder(sync, "Docs");
		assertEquals(1, list(sync).size());
		assertEquals("Docs", sync.getChildren().get(0).readableName());

		// Content whose MD5 starts with a zero, which the data key "checksum.sigHash" keeps.
		byte[] bytes = new byte[150000];
		for (int seed = 0; md5(bytes).charAt(0) != '0'; seed++)
			new Random(seed).nextBytes(bytes);
		File file = new File(FileProxy.getUploadsFolder(), "report.bin");
		Files.write(file.toPath(), bytes);
		File signature = new File(FileProxy.getStorageRoot(), "report.sig");
		String dataKey = md5(bytes) + "." + Long.toHexString(RdiffSignature.generateSignature(file, signature));
		Upload first = uploadThroughService(device, file, sync.getResourceID());
		assertEquals(Upload.UploadStatus.UploadStatusComplete, first.getStatus());
		assertEquals(dataKey, first.getDataKey());
		assertNotNull("the bytes went through file/startupload", first.getGoogleCredentials());
		assertEquals(bytes.length, first.getUploadedBytes());

		ResourceObject listed = named(list(sync), "report.bin");
		assertNotNull(listed);
		assertEquals(bytes.length, listed.getFileSize());
		assertTrue(sync.getChildren().contains(listed));

		Recorder whole = download(listed);
		assertArrayEquals(bytes, Files.readAllBytes(new File(listed.localPath()).toPath()));
		assertFalse(new File(listed.localPath() + ".tmp").exists());

		File again = new File(FileProxy.getUploadsFolder(), "copy.bin");
		Files.write(again.toPath(), bytes);
		Upload second = uploadThroughService(device, again, sync.getResourceID());
		assertEquals(Upload.UploadStatus.UploadStatusComplete, second.getStatus());
		assertEquals(dataKey, second.getDataKey());
		assertNull("file/datacheck found the data, so no upload session", second.getGoogleCredentials());
		assertEquals(0, second.getUploadedBytes());
		assertEquals(bytes.length, named(list(sync), "copy.bin").getFileSize());

		// A download cut short: the first half is in the .tmp file, the rest comes with a Range request.
		File local = new File(listed.localPath());
		local.delete();
		byte[] half = new byte[bytes.length / 2];
		System.arraycopy(bytes, 0, half, 0, half.length);
		Files.write(new File(local.getPath() + ".tmp").toPath(), half);
		Recorder resumed = download(listed);
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
		assertTrue("progress starts past the kept half: " + resumed.firstProgress, resumed.firstProgress > 0.5f);
		assertTrue(whole.firstProgress > 0 && whole.firstProgress < 0.5f);
	}

	/** auth/login refuses the log-in, and auth/request reports loginFailed. */
	@Test
	public void wrongPasswordIsRefused() {
		String email = signUpAndLogIn("t4pw", "right");
		WebSession.getInstance().proceedWithLogout(app, false, false);
		assertFalse(logIn(email, "wrong"));
		assertFalse(WebSession.getInstance().isLoggedIn());

		Recorder r = new Recorder();
		client(r).requestAuthentication(email, "wrong", "1");
		waitFor("auth/request", () -> r.loginFailed);
		assertFalse(WebSession.getInstance().isLoggedIn());
	}

	/** A stored secret that no longer signs right: the server's "Unauthorized Token" logs the session out. */
	@Test
	public void refusedSignatureLogsOut() throws Exception {
		signUpAndLogIn("t4sig", "pw");
		ResourceObject sync = syncFolder();
		app.getSharedPreferences("globalPrefs", 0).edit()
				.putString("session.secret", "not-the-token").commit();
		WebSession.getInstance().initialise();
		client(new Recorder()).getContentsOfResource(sync, false, null);
		waitFor("the logout", () -> !WebSession.getInstance().isLoggedIn());
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	/** The hash is made over the payload as sent: characters the form encoding and Gson escape still sign right. */
	@Test
	public void signatureCoversThePayloadAsSent() throws Exception {
		signUpAndLogIn("t4chars", "pw");
		ResourceObject sync = syncFolder();
		String name = "a+b & c=d's <e> %20";
		createFolder(sync, name);
		assertNotNull(named(list(sync), name));
	}

	/** An error in the answer's envelope (the session stays) and an HTTP error each reach the listener. */
	@Test
	public void errorAnswersReachTheListener() throws Exception {
		signUpAndLogIn("t4err", "pw");
		ResourceObject missing = new ResourceObject();
		missing.setResourceID("999999999");
		missing.setResourceType(ResourceObject.ResourceType.ResourceTypeFolder.ordinal());
		Recorder r = new Recorder();
		WebServiceClient client = client(r);
		boolean[] answered = new boolean[2];
		client.getContentsOfResource(missing, false, success -> {
			answered[0] = true;
			answered[1] = success;
		});
		waitFor("the refused listing", () -> answered[0]);
		assertFalse(answered[1]);
		assertTrue(r.listFailed);
		assertFalse(r.loggedOut);
		assertTrue(WebSession.getInstance().isLoggedIn());

		ResourceObject file = new ResourceObject();
		file.setResourceID("1");
		file.setResourceType(ResourceObject.ResourceType.ResourceTypeFile.ordinal());
		file.setResourceFileName("gone.bin");
		client.downloadFileAtLink(file, "http://127.0.0.1:" + StubApiServer.PORT + "/blob/expired", false);
		waitFor("the refused download", () -> r.failedDownload);
		assertNull(r.downloaded);
		assertFalse(new File(file.localPath()).exists());
	}
}
