/*
 * Exercises WebServiceClient against the server the base class runs, and against small local HTTP
 * servers. Recorder collects whatever the client reports to its listener, and each test waits on
 * those fields because every request answers asynchronously. The main flow signs up, lists the
 * sync folder, uploads through UploadService and downloads the result, whole and resumed from a
 * half-written .tmp file. The other tests cover refused log-ins and signatures, error envelopes,
 * odd servers, flow answers handled directly, and version comparison.
 */
package com.norraria.lib.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.norraria.AppTestBase;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.web.flow.DeviceIgnoreFlowRequest;
import com.norraria.lib.web.flow.UploadCompleteFlowRequest;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeviceIgnoreFlowResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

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
		/**
		 * -1 means no progress was reported yet, so only the first report is kept.
		 */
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
		// Lambdas need effectively final locals, so the array holds the answered flag first and
		// the success flag second.
		boolean[] ok = new boolean[2];
		client(r).getContentsOfResource(folder, false, success -> {
			ok[0] = true;
			ok[1] = success;
		});
		waitFor("the listing", () -> ok[0]);
		assertTrue("listing of " + folder.getResourceID(), ok[1]);
		// Null if the client never called gotResourceList.
		return r.list;
	}

	private static String md5(byte[] bytes) throws Exception {
		// %032x restores the leading zeros that BigInteger drops. A digest starting 0x0a prints as
		// "0a…", not "a…".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private static Recorder download(ResourceObject resource) {
		Recorder r = new Recorder();
		client(r).getResource(resource);
		// Waits for either outcome so a failure ends the wait, then fails the test on the
		// assertion below.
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
		// The data key joins the hex MD5 and the hex form of the long returned by
		// generateSignature, with a dot between.
		String dataKey = md5(bytes) + "." + Long.toHexString(RdiffSignature.generateSignature(file, signature));
		Upload first = uploadThroughService(device, file, sync.getResourceID());
		assertEquals(Upload.UploadStatus.UploadStatusComplete, first.getStatus());
		assertEquals(dataKey, first.getDataKey());
		assertNotNull("the bytes went through file/startupload", first.getGoogleCredentials());
		assertEquals(bytes.length, first.getUploadedBytes());

		ResourceObject listed = named(list(sync), "report.bin");
		assertNotNull(listed);
		assertEquals(bytes.length, listed.getFileSize());
		// Listing fills the folder's children in place, so the listed entry is also found in
		// sync's children.
		assertTrue(sync.getChildren().contains(listed));

		Recorder whole = download(listed);
		assertArrayEquals(bytes, Files.readAllBytes(new File(listed.localPath()).toPath()));
		// The download goes through a .tmp file, which is gone once the file is complete.
		assertFalse(new File(listed.localPath() + ".tmp").exists());

		File again = new File(FileProxy.getUploadsFolder(), "copy.bin");
		Files.write(again.toPath(), bytes);
		// Same bytes under another name. The server already holds that data key, so the upload
		// completes without sending bytes.
		Upload second = uploadThroughService(device, again, sync.getResourceID());
		assertEquals(Upload.UploadStatus.UploadStatusComplete, second.getStatus());
		assertEquals(dataKey, second.getDataKey());
		assertNull("file/datacheck found the data, so no upload session", second.getGoogleCredentials());
		assertEquals(0, second.getUploadedBytes());
		assertEquals(bytes.length, named(list(sync), "copy.bin").getFileSize());

		// A download cut short: the first half is in the .tmp file, the rest comes with a Range request.
		File local = new File(listed.localPath());
		// The finished file is removed and half the bytes are left in .tmp, so the next download
		// resumes from 75000 of 150000 bytes.
		local.delete();
		byte[] half = new byte[bytes.length / 2];
		System.arraycopy(bytes, 0, half, 0, half.length);
		Files.write(new File(local.getPath() + ".tmp").toPath(), half);
		Recorder resumed = download(listed);
		assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
		// The kept half counts toward progress, so the first report is past 0.5, while a whole
		// download starts below it.
		assertTrue("progress starts past the kept half: " + resumed.firstProgress, resumed.firstProgress > 0.5f);
		assertTrue(whole.firstProgress > 0 && whole.firstProgress < 0.5f);
	}

	/** auth/login refuses the log-in, and auth/request reports loginFailed. */
	@Test
	public void wrongPasswordIsRefused() {
		String email = signUpAndLogIn("t4pw", "right");
		WebSession.getInstance().proceedWithLogout(app, false, false);
		// The first refusal comes from auth/login through the base class's logIn. The second sends
		// auth/request straight through the client with computer identity "1".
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
		// Overwrites the stored secret, and initialise reloads it, so the next signed request is
		// refused by the server.
		app.getSharedPreferences("globalPrefs", 0).edit()
				.putString("session.secret", "not-the-token").commit();
		WebSession.getInstance().initialise();
		client(new Recorder()).getContentsOfResource(sync, false, null);
		waitFor("the logout", () -> !WebSession.getInstance().isLoggedIn());
		// The logout starts the log-in screen.
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	/** The hash is made over the payload as sent: characters the form encoding and Gson escape still sign right. */
	@Test
	public void signatureCoversThePayloadAsSent() throws Exception {
		signUpAndLogIn("t4chars", "pw");
		ResourceObject sync = syncFolder();
		// Gson's default HTML-safe escaping rewrites <, >, &, = and ', and form encoding rewrites
		// +, & and %. The folder is listed only if the signature was made over the text actually
		// sent.
		String name = "a+b & c=d's <e> %20";
		createFolder(sync, name);
		assertNotNull(named(list(sync), name));
	}

	/** An error in the answer's envelope (the session stays) and an HTTP error each reach the listener. */
	@Test
	public void errorAnswersReachTheListener() throws Exception {
		signUpAndLogIn("t4err", "pw");
		ResourceObject missing = new ResourceObject();
		// An id the server does not know, so the listing is answered with an error inside the
		// envelope.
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
		// An envelope error reaches failedToGetResourceList but does not log the session out.
		assertFalse(r.loggedOut);
		assertTrue(WebSession.getInstance().isLoggedIn());

		ResourceObject file = new ResourceObject();
		file.setResourceID("1");
		file.setResourceType(ResourceObject.ResourceType.ResourceTypeFile.ordinal());
		file.setResourceFileName("gone.bin");
		// The server refuses this path, and the failed download leaves no local file.
		client.downloadFileAtLink(file, "http://127.0.0.1:" + StubApiServer.PORT + "/blob/expired", false);
		waitFor("the refused download", () -> r.failedDownload);
		assertNull(r.downloaded);
		assertFalse(new File(file.localPath()).exists());
	}

	/**
	 * Downloads from servers other than the stub: one that answers a resumed request with 200 and the whole body,
	 * one that compresses whatever the request accepts, and one that cuts the body short.
	 */
	@Test
	public void downloadsFromServersThatIgnoreRangeCompressOrCutShort() throws Exception {
		byte[] bytes = new byte[50000];
		new Random(7).nextBytes(bytes);
		// Port 0 takes a free loopback port, read back below to build the links.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/whole", ex -> {
			// Always answers 200 with the whole body, ignoring any Range header.
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
		http.createContext("/gzip", ex -> {
			byte[] body = bytes;
			String accepted = ex.getRequestHeaders().getFirst("Accept-Encoding");
			// Compresses only when the request accepts gzip, so the client must decode whatever
			// encoding it asked for.
			if (accepted != null && accepted.contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
					gz.write(bytes);
				}
				body = zipped.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			ResourceObject whole = new ResourceObject();
			whole.setResourceID("71");
			whole.setResourceType(ResourceObject.ResourceType.ResourceTypeFile.ordinal());
			whole.setResourceFileName("whole.bin");
			byte[] half = new byte[bytes.length / 2];
			System.arraycopy(bytes, 0, half, 0, half.length);
			// With half the bytes in .tmp the client asks for the rest. A 200 with the whole body
			// must replace the half, not be appended to it.
			Files.write(new File(whole.localPath() + ".tmp").toPath(), half);
			Recorder r = new Recorder();
			client(r).downloadFileAtLink(whole, base + "/whole", false);
			waitFor("the whole download", () -> r.downloaded != null || r.failedDownload);
			assertArrayEquals(bytes, Files.readAllBytes(new File(whole.localPath()).toPath()));

			ResourceObject zipped = new ResourceObject();
			zipped.setResourceID("72");
			zipped.setResourceType(ResourceObject.ResourceType.ResourceTypeFile.ordinal());
			zipped.setResourceFileName("zipped.bin");
			Recorder z = new Recorder();
			client(z).downloadFileAtLink(zipped, base + "/gzip", false);
			waitFor("the compressed download", () -> z.downloaded != null || z.failedDownload);
			assertArrayEquals(bytes, Files.readAllBytes(new File(zipped.localPath()).toPath()));
		} finally {
			http.stop(0);
		}

		// A body cut short: one failure and one completion.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = socket.accept()) {
					s.getInputStream().read(new byte[4096]);
					// The header promises 1000 bytes, but only five are sent before the socket
					// closes.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nshort".getBytes());
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}).start();
			ResourceObject cut = new ResourceObject();
			cut.setResourceID("73");
			cut.setResourceType(ResourceObject.ResourceType.ResourceTypeFile.ordinal());
			cut.setResourceFileName("cut.bin");
			int[] completions = new int[1];
			Recorder c = new Recorder();
			// Counts calls to requestDidComplete so a second completion for the same request would
			// show.
			WebServiceClient client = new WebServiceClient(WebSession.getInstance()) {
				@Override
				public void requestDidComplete(BaseHttpRequest request) {
					completions[0]++;
					super.requestDidComplete(request);
				}
			};
			client.setListener(c);
			client.downloadFileAtLink(cut, "http://127.0.0.1:" + socket.getLocalPort() + "/cut", false);
			waitFor("the cut download", () -> c.failedDownload && completions[0] > 0);
			// The sleep leaves time for any late answer before the count is checked, which must
			// stay at exactly one.
			Thread.sleep(300);
			waitFor("late answers", () -> true);
			assertEquals(1, completions[0]);
			assertNull(c.downloaded);
		}
	}

	/**
	 * A device/ignore answer without folder_paths is a failure; a failed device/update and a cancelled upload's
	 * upload/complete answer end quietly when the client has no listener.
	 */
	@Test
	public void flowAnswersWithoutFolderPathsOrListener() throws Exception {
		// Records which of the two callbacks ran.
		String[] failed = new String[1];
		WebServiceClientListenerImpl ignoreListener = new WebServiceClientListenerImpl() {
			@Override
			public void failedToGetDeviceIgnoreDetails(String reason) {
				failed[0] = "failed";
			}

			@Override
			public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse details) {
				failed[0] = "got";
			}
		};
		JsonObject ignore = new JsonObject();
		// The answer carries resource_ids and remove_from_selection but no folder_paths.
		ignore.add("resource_ids", new JsonArray());
		ignore.addProperty("remove_from_selection", false);
		// handleResponseSuccess is called directly with the JSON, so no HTTP request is made.
		new DeviceIgnoreFlowRequest(WebSession.getInstance(), client(ignoreListener), false, new RequestWrapper())
				.handleResponseSuccess(ignore, ignoreListener);
		assertEquals("failed", failed[0]);

		// Not logged in: the request is cancelled and fails.
		WebServiceClient client = client(null);
		client.updateDevice("Phone", null);
		waitForAnswers("device/update", client);

		Upload upload = new Upload();
		// A cancelled upload's upload/complete answer is still reported as handled, with a null
		// listener.
		upload.cancel();
		assertTrue(new UploadCompleteFlowRequest(WebSession.getInstance(), client, false, new RequestWrapper(), upload)
				.handleResponseSuccess(new JsonObject(), null));
	}

	/** Four-part version strings compare by major, minor and then build, the third part. */
	@Test
	public void versionsCompareByTheirBuildPart() {
		Version older = Version.versionFromString("2.1.5.9");
		assertTrue(older.versionIsGreaterThanReceiver(Version.versionFromString("2.1.6.1")));
		assertFalse(older.versionIsGreaterThanReceiver(Version.versionFromString("2.1.4.12")));
	}
}
