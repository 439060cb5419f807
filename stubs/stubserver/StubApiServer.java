// A stand-in for the product's API server: a small in-memory server on the JDK's HttpServer, listening on
// loopback only. It answers the API methods at /api/<method> (ApiMethods) and the links it hands out:
// upload URLs (PUT /upload/<key>), download and thumbnail links (GET /blob/<token>, with Range) and public
// share links (GET /s/<share_key>).
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubApiServer {

	public static final int PORT = 18080;

	private final HttpServer http;
	private final ApiMethods api;

	private StubApiServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		api = new ApiMethods("http://127.0.0.1:" + PORT);
		http.createContext("/api/", this::handleApi);
		http.createContext("/upload/", this::handleUpload);
		http.createContext("/blob/", this::handleBlob);
		http.createContext("/s/", this::handleShareLink);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public static void main(String[] args) throws IOException {
		StubApiServer server = start();
		System.out.println("Stub API server at " + server.getApiEndpoint());
	}

	/** Starts a server on 127.0.0.1:18080. */
	public static StubApiServer start() throws IOException {
		return new StubApiServer();
	}

	public String getApiEndpoint() {
		return "http://127.0.0.1:" + PORT + "/api/";
	}

	/** Records an invoice for the account; account/billinghistory answers only what was recorded here. */
	public void recordInvoice(String email, Date date, String description, String amount, String invid) {
		api.recordInvoice(email, date, description, amount, invid);
	}

	/** Sets the account's storage space in bytes (account/licence sync_space; file/store answers 413 past it). */
	public void setSyncSpace(String email, long bytes) {
		api.setSyncSpace(email, bytes);
	}

	/** The push registration id that device/update stored on the device. */
	public String pushId(String deviceId) {
		return api.pushId(deviceId);
	}

	/** Takes a device off its account, as the account's web page does. */
	public void removeDevice(String deviceId) {
		api.removeDevice(deviceId);
	}

	private void handleApi(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring("/api/".length());
		Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		JsonObject answer = new JsonObject();
		JsonObject error = new JsonObject();
		answer.add("error", error);
		try {
			if (!"POST".equals(ex.getRequestMethod()))
				throw new ApiMethods.ApiError(405, "POST only");
			answer.add("payload", api.call(method, form.get("credentials"), form.get("payload"),
					ex.getRemoteAddress().getAddress().getHostAddress()));
			error.addProperty("code", 200);
			error.addProperty("message", "OK");
		} catch (ApiMethods.ApiError e) {
			error.addProperty("code", e.code);
			error.addProperty("message", e.getMessage());
		} catch (RuntimeException e) {
			error.addProperty("code", 400);
			error.addProperty("message", "Bad request: " + e);
		}
		send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handleUpload(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		if (!"PUT".equals(ex.getRequestMethod())) {
			send(ex, 405, "text/plain", new byte[0]);
			return;
		}
		boolean known = api.receiveUpload(ex.getRequestURI().getPath().substring("/upload/".length()), body);
		send(ex, known ? 200 : 404, "text/plain", new byte[0]);
	}

	private void handleBlob(HttpExchange ex) throws IOException {
		byte[] data = api.linkedBytes(ex.getRequestURI().getPath().substring("/blob/".length()));
		if (data == null || !"GET".equals(ex.getRequestMethod())) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, "application/octet-stream", data);
			return;
		}
		String[] ends = range.substring("bytes=".length()).split("-", -1);
		int from = Integer.parseInt(ends[0]);
		int to = ends[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ends[1]), data.length - 1);
		byte[] part = new byte[Math.max(0, to - from + 1)];
		if (part.length > 0) {
			System.arraycopy(data, from, part, 0, part.length);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		send(ex, 206, "application/octet-stream", part);
	}

	private void handleShareLink(HttpExchange ex) throws IOException {
		String password = parseForm(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery())
				.get("password");
		try {
			Object content = api.publicShare(ex.getRequestURI().getPath().substring("/s/".length()), password);
			if (content instanceof byte[])
				send(ex, 200, "application/octet-stream", (byte[]) content);
			else
				send(ex, 200, "text/plain; charset=utf-8", content.toString().getBytes(StandardCharsets.UTF_8));
		} catch (ApiMethods.ApiError e) {
			send(ex, e.code, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
