/*
 * One pager page per resource. It finds its resource by the ID in its arguments, starts a download
 * through the API client in onResume when the resource needs one, and follows the client's
 * progress, done and failed callbacks. Once the file is local, showFile picks a photo view, a text
 * view or the open button. onPause stops the download and clears the in-flight flag, so every
 * return to the page asks again for a file that is still missing.
 */
package com.norraria.lib.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.norraria.lib.R;
import com.norraria.lib.ResourceUtils;
import com.norraria.lib.Utils;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.view.TypedTextView;
import com.norraria.util.ALog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * One page of the viewer: downloads its resource into the cache with a progress bar, then shows
 * it as an image, as text, or with a button that opens it in another app.
 */
public class ResourceDownloaderFragment extends WebAPIFragment implements View.OnClickListener {

	private static final String KEY_RESOURCE_ID = "resID";
	/**
	 * Longest side a shown photo is decoded to, and the most characters of a text file shown.
	 */
	private static final int MAX_IMAGE_SIDE = 2048;
	private static final int MAX_TEXT_CHARS = 200000;

	private ResourceObject thisResource;
	/**
	 * True from the request in onResume until the download finishes, fails or the page is paused;
	 * it keeps onResume from asking twice.
	 */
	private boolean downloading;
	private ProgressBar mProgress;
	private TypedTextView mStatus;

	/**
	 * The resource is passed only by ID; setting it directly with setThisResource before onCreate
	 * skips the lookup.
	 */
	public static ResourceDownloaderFragment newInstance(String resourceID) {
		ResourceDownloaderFragment fragment = new ResourceDownloaderFragment();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_RESOURCE_ID, resourceID);
		fragment.setArguments(bundle);
		return fragment;
	}

	public ResourceObject getThisResource() {
		return thisResource;
	}

	public void setThisResource(ResourceObject resource) {
		thisResource = resource;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page recreated by the pager has lost its field, so the resource is found again by ID.
		if (thisResource == null && getArguments() != null && getArguments().getString(KEY_RESOURCE_ID) != null) {
			thisResource = DataEngine.getEngine().resourceForID(getArguments().getString(KEY_RESOURCE_ID));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_resource_downloader, container, false);
		mProgress = v.findViewById(R.id.pb_downloader);
		// Progress is kept in percent, to match receivedDownloadProgressForFile.
		mProgress.setMax(100);
		mStatus = v.findViewById(R.id.tv_downloader_status);
		v.findViewById(R.id.btn_downloader_open).setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A resource that could not be found shows the generic error in place of the spinner, and
		// nothing else.
		if (thisResource == null) {
			mProgress.setVisibility(View.GONE);
			mStatus.setText(R.string.there_was_an_error_with_the_request_please_try_again_);
			return;
		}
		((ImageView) getView().findViewById(R.id.iv_downloader_icon)).setImageResource(Utils.getLargeIconForViewableFile(thisResource));
		((TypedTextView) getView().findViewById(R.id.tv_downloader_name)).setText(thisResource.readableName());

		// A file that is already local is shown at once, without touching the API client.
		if (!thisResource.needsDownload()) {
			showFile();
		} else if (!downloading) {
			downloading = true;
			mProgress.setProgress(0);
			mProgress.setVisibility(View.VISIBLE);
			mStatus.setText(R.string.loading);
			getApiClient().getResource(thisResource);
		}
	}

	@Override
	public void onPause() {
		// The base clears the client, which ends a running download; onResume starts it again.
		super.onPause();
		downloading = false;
	}

	@Override
	public void receivedDownloadProgressForFile(String downloadPath, float progress) {
		// Progress for any other path is ignored. The fraction is scaled to percent, so 0.37 sets
		// 37 and 1.0 sets 100.
		if (mProgress != null && thisResource != null && thisResource.localPath().equals(downloadPath)) {
			mProgress.setProgress((int) (progress * 100.0f));
		}
	}

	@Override
	public void downloadedFile(RemoteResource remoteResource) {
		downloading = false;
		// When the view is gone, nothing is drawn, since showFile needs the view.
		if (getView() != null) {
			showFile();
		}
	}

	/**
	 * A download cancelled by onPause reports wasCancelled and shows no error.
	 */
	@Override
	public void failedToDownloadFile(RemoteResource remoteResource, boolean wasCancelled) {
		if (!wasCancelled && getView() != null) {
			downloading = false;
			mProgress.setVisibility(View.GONE);
			mStatus.setText(R.string.download_error_please_try_again_later_);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_downloader_open && thisResource != null) {
			ResourceUtils.openResource(thisResource, getActivity());
		}
	}

	/**
	 * Photos and text files are shown in place; any other file gets the open-with button.
	 */
	private void showFile() {
		View v = getView();
		// Hides the spinner and clears the status, whatever is shown afterwards.
		mProgress.setVisibility(View.GONE);
		mStatus.setText(null);

		if (thisResource.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) {
			Bitmap bitmap = decodeImage(thisResource.localPath());
			if (bitmap != null) {
				ImageView image = v.findViewById(R.id.iv_downloader_image);
				image.setImageBitmap(bitmap);
				image.setVisibility(View.VISIBLE);
				v.findViewById(R.id.ll_downloader_info).setVisibility(View.GONE);
				return;
			}
		} else if (isText()) {
			String text = readText(thisResource.localPath());
			if (text != null) {
				((TypedTextView) v.findViewById(R.id.tv_downloader_text)).setText(text);
				v.findViewById(R.id.sv_downloader_text).setVisibility(View.VISIBLE);
				v.findViewById(R.id.ll_downloader_info).setVisibility(View.GONE);
				return;
			}
		}
		// Reached for other types and also when decoding or reading fails, so every file can still
		// be opened in another app.
		v.findViewById(R.id.btn_downloader_open).setVisibility(View.VISIBLE);
	}

	private boolean isText() {
		String ext = thisResource.extension();
		if (ext == null) {
			return false;
		}
		// The extension is lower-cased before the lookup, so FILE.TXT maps to text/plain just as
		// file.txt does.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		return type != null && type.startsWith("text/");
	}

	/**
	 * Decodes the photo halved as often as needed to fit MAX_IMAGE_SIDE on its longest side.
	 */
	private static Bitmap decodeImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactoryInstrumentation.decodeFile(path, options);
		int sample = 1;
		// For example, 4000 by 3000: 4000 is over 2048, so the sample doubles to 2; 2000 fits, so
		// the sample stays 2 and the result is about 2000 by 1500. Powers of two are used because
		// the decoder rounds sample sizes down to them.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIDE) {
			sample *= 2;
		}
		// Fresh options, so the second pass decodes pixels with only the sample size set.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactoryInstrumentation.decodeFile(path, options);
	}

	private static String readText(String path) {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			Reader reader = new InputStreamReader(new FileInputStream(path), Charset.forName("UTF-8"));
			int read;
			// The length is checked before each read, so the text can exceed MAX_TEXT_CHARS by up
			// to 4095 characters from the last block.
			while (text.length() < MAX_TEXT_CHARS && (read = reader.read(buffer)) > 0) {
				text.append(buffer, 0, read);
			}
			reader.close();
		} catch (IOException e) {
			ALog.out(e.toString());
			// An unreadable file gives null, and showFile then falls back to the open button.
			return null;
		}
		return text.toString();
	}
}
