/*
 * Shows remote thumbnails in image views through one Picasso instance shared by the whole process.
 * Its downloader keeps each fetched image as a file named by the MD5 of its URL. open builds that
 * instance on the first call. load hands the URL, placeholder and view to Picasso, which calls
 * DiskDownloader.load for the bytes. A URL whose file is already there is served from disk without
 * any network request.
 */
package com.norraria.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.google.common.io.ByteStreams;
import com.norraria.lib.Utils;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads thumbnails by URL into ImageViews through Picasso, keeping the downloaded images in a folder
 * under the cache directory given to open. One instance serves the whole process.
 */
public class ThumbnailCache {

	private static ThumbnailCache sCache;

	private final Picasso mPicasso;

	private ThumbnailCache(Picasso picasso) {
		mPicasso = picasso;
	}

	public static synchronized ThumbnailCache open(Context context, File cacheDir) {
		// Only the first call's context and cacheDir count; later calls return the same instance
		// and ignore their arguments.
		if (sCache == null) {
			// The application context is kept, not the caller's, so the long-lived instance holds
			// on to no activity.
			sCache = new ThumbnailCache(new Picasso.Builder(context.getApplicationContext())
					.downloader(new DiskDownloader(new File(cacheDir, "thumbnails"))).build());
		}
		return sCache;
	}

	/**
	 * A null URL shows only the placeholder.
	 */
	public void load(String url, int placeholderResId, ImageView view) {
		mPicasso.load(url).placeholder(placeholderResId).into(view);
	}

	/**
	 * Fetches an image once and keeps it under the MD5 of its URL.
	 */
	private static class DiskDownloader implements Downloader {
		private final File mDir;

		DiskDownloader(File dir) {
			mDir = dir;
		}

		@Override
		public Response load(Uri uri, int networkPolicy) throws IOException {
			File file = new File(mDir, Utils.md5(uri.toString()));
			// An existing file is used as it is, whatever networkPolicy asks, and this class never
			// expires it.
			boolean cached = file.exists();
			if (!cached) {
				HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
				try {
					int code = connection.getResponseCode();
					// Any status of 300 or more fails the load with the code and message, before
					// the folder is made or anything is written.
					if (code >= 300) {
						throw new ResponseException(code + " " + connection.getResponseMessage(), networkPolicy, code);
					}
					mDir.mkdirs();
					// Each fetch writes its own file, so one that runs beside it for the same URL
					// never truncates it; the rename puts only whole images under the URL's name.
					File tempFile = File.createTempFile(file.getName(), ".tmp", mDir);
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(tempFile);
					ByteStreams.copy(in, out);
					out.close();
					in.close();
					tempFile.renameTo(file);
				} finally {
					connection.disconnect();
				}
			}
			// cached tells Picasso whether the bytes came from disk; the length is the file's on
			// both paths.
			return new Response(new FileInputStream(file), cached, file.length());
		}

		@Override
		public void shutdown() {
		}
	}
}
