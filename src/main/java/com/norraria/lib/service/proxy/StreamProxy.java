/*
 * Serves one remote file to MediaPlayer through a loopback socket and saves a full copy when it
 * can. init must run before getPort and start. start spawns one accept thread, plus one thread per
 * connection that runs serve and then relay. The caching flag lets only one relay at a time write
 * the .tmp file, and the volatile running flag ends both the accept loop and every copy loop.
 */
package com.norraria.lib.service.proxy;

import com.norraria.util.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

/**
 * Local HTTP proxy on 127.0.0.1 that MediaPlayer streams from. A request for "/<link>" is relayed
 * to the link with its Range header passed on. A download from the first byte is also written to
 * "<cache file>.tmp", which is renamed to the cache file once complete; the listener is then told.
 */
public class StreamProxy {

	public interface StreamListener {
		void onDownloadComplete();
	}

	private final File cacheFile;
	private final StreamListener listener;
	private ServerSocket serverSocket;
	private volatile boolean running;
	private boolean caching;

	public StreamProxy(File cacheFile, StreamListener listener) {
		this.cacheFile = cacheFile;
		this.listener = listener;
	}

	/**
	 * Binds to an ephemeral port on the loopback address.
	 */
	public void init() throws IOException {
		serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					try {
						// stop closes the socket, which makes accept throw; the running check
						// keeps that expected exception out of the log.
						final Socket client = serverSocket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}, "StreamProxy-client").start();
					} catch (IOException e) {
						if (running) {
							ALog.out("proxy accept failed: " + e);
						}
					}
				}
			}
		}, "StreamProxy").start();
	}

	/**
	 * Closes the listening socket; relays in progress end at their next block and keep no partial
	 * cache file in place.
	 */
	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			ALog.out("proxy close failed: " + e);
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			String requestLine = readLine(in);
			String range = null;
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				if (line.toLowerCase(Locale.US).startsWith("range:")) {
					// substring(6) drops the header name in any letter case, so "Range:
					// bytes=500-" gives "bytes=500-".
					range = line.substring(6).trim();
				}
			}
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			// A missing request line or a bare "/" ends the connection with no answer.
			if (parts.length < 2 || parts[1].length() < 2) {
				return;
			}
			// Everything after the leading slash must be a complete absolute URL.
			String link = parts[1].substring(1);
			ALog.out("proxying " + parts[0] + " " + link + " range " + range);

			HttpURLConnection conn = (HttpURLConnection) new URL(link).openConnection();
			conn.setRequestMethod(parts[0]);
			if (range != null) {
				conn.setRequestProperty("Range", range);
			}
			int code = conn.getResponseCode();

			StringBuilder head = new StringBuilder("HTTP/1.1 " + code + " " + conn.getResponseMessage() + "\r\n");
			for (String name : new String[]{"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
				String value = conn.getHeaderField(name);
				if (value != null) {
					head.append(name).append(": ").append(value).append("\r\n");
				}
			}
			head.append("Connection: close\r\n\r\n");
			OutputStream out = client.getOutputStream();
			out.write(head.toString().getBytes("ISO-8859-1"));

			// A status of 400 or more carries its body on the error stream, which may be null.
			InputStream body = code >= HttpURLConnection.HTTP_BAD_REQUEST ? conn.getErrorStream() : conn.getInputStream();
			if (body != null) {
				// Only a full body from byte 0 may become the cache: a 200, or a 206 for
				// "bytes=0-". A request for "bytes=500-" is relayed but not cached. The && means
				// startCaching runs only when fromStart holds, so other requests never take the
				// flag.
				boolean fromStart = (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) && (range == null || range.equals("bytes=0-"));
				relay(body, out, fromStart && startCaching(), conn.getContentLength());
			}
		} catch (IOException e) {
			ALog.out("proxy relay failed: " + e);
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				ALog.out("proxy client close failed: " + e);
			}
		}
	}

	/**
	 * Copies the body to the player. While caching, the download goes on to the end even after
	 * the player has closed its connection.
	 */
	private void relay(InputStream body, OutputStream out, boolean cache, int length) throws IOException {
		File tmp = new File(cacheFile.getPath() + ".tmp");
		OutputStream file = null;
		long total = 0;
		boolean clientOpen = true;
		try {
			if (cache) {
				file = new FileOutputStream(tmp);
			}
			byte[] buffer = new byte[16384];
			int n;
			while (running && (n = body.read(buffer)) != -1) {
				if (clientOpen) {
					try {
						out.write(buffer, 0, n);
					} catch (IOException e) {
						// The player hung up. Without a cache file the copy stops; with one, the
						// download goes on so the cache is completed.
						clientOpen = false;
						if (file == null) {
							break;
						}
					}
				}
				if (file != null) {
					file.write(buffer, 0, n);
				}
				total += n;
			}
		} finally {
			body.close();
			if (file != null) {
				file.close();
			}
			// The flag is released even on failure, so a later request from byte 0 can cache
			// again.
			if (cache) {
				stopCaching();
			}
		}
		// The rename needs the proxy still running and a byte count equal to Content-Length, or a
		// length of -1 when it is unknown. For example, a length of 1000000 with 400000 copied
		// leaves only the .tmp file.
		if (cache && running && (length < 0 || total == length) && tmp.renameTo(cacheFile)) {
			ALog.out("cached " + cacheFile);
			listener.onDownloadComplete();
		}
	}

	/**
	 * Synchronized, so when several client threads ask at once, exactly one gets true.
	 */
	private synchronized boolean startCaching() {
		if (caching) {
			return false;
		}
		caching = true;
		return true;
	}

	private synchronized void stopCaching() {
		caching = false;
	}

	/**
	 * Reads one byte at a time so nothing past the header block is taken from the socket. null
	 * means end of stream with nothing read, and an empty string marks the blank line.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return (c == -1 && sb.length() == 0) ? null : sb.toString();
	}
}
