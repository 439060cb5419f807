/*
 * Hosts the upload chooser fragment and keeps its upload list current by refreshing it on each
 * upload broadcast while the screen is in the foreground. When started with a send action, on
 * first creation it turns the sent streams or text into local file paths and passes them to
 * goToNextStep. File URIs are used directly, content URIs are copied into the uploads folder and
 * text is written there, and any item that fails is left out.
 */
package com.norraria.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.fragment.UploadChooserFragment;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.service.UploadController;
import com.norraria.util.ALog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The app's share target and upload screen. It shows the upload choices with the live upload
 * queue, and files sent by another app (ACTION_SEND / ACTION_SEND_MULTIPLE) go straight on to the
 * folder picker and upload.
 */
public class UploadActivity extends ContentUploadActivity
{
	private static final String FRAGMENT_TAG = "upload-tag";
	private UploadChooserFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Reusing the fragment restored under FRAGMENT_TAG avoids a second copy after recreation;
		// the receiver relies on mFragment being set here.
		mFragment = (UploadChooserFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mFragment == null)
			ft.add(android.R.id.content, mFragment = new UploadChooserFragment(), FRAGMENT_TAG);
		else
			ft.attach(mFragment);
		ft.commit();

		setActionBarTitle(getString(R.string.upload));

		// Only the first creation handles what was sent, so a recreated screen does not upload twice.
		String action = getIntent().getAction();
		if (savedInstanceState == null && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)))
		{
			goToNextStep(receivedFilePaths());
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered in onResume and removed in onPause, so the list refreshes only while the
		// screen is visible and each registration is paired with exactly one unregister.
		registerReceiver(mReceiver, new IntentFilter(UploadController.BROADCAST_ID_UPLOAD));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			mFragment.refreshUploadList();
		}
	};

	/**
	 * Local paths for the sent streams: file URIs are used as they are, content URIs are copied into
	 * the uploads folder. Plain sent text with no stream becomes a note file.
	 */
	private ArrayList<String> receivedFilePaths()
	{
		ArrayList<Uri> uris = new ArrayList<Uri>();
		if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()))
		{
			// SEND_MULTIPLE carries a list of streams, while SEND carries at most one.
			ArrayList<Uri> sent = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (sent != null)
				uris.addAll(sent);
		}
		else
		{
			Uri sent = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			if (sent != null)
				uris.add(sent);
		}

		ArrayList<String> filePaths = new ArrayList<String>();
		for (Uri uri : uris)
		{
			String path = "file".equals(uri.getScheme()) ? uri.getPath() : copyToUploads(uri);
			if (path != null)
				filePaths.add(path);
		}

		String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		// Text is saved only when no stream URI came with it, so sharing a photo together with
		// some text uploads just the photo.
		if (uris.isEmpty() && text != null)
		{
			String path = saveText(text);
			if (path != null)
				filePaths.add(path);
		}
		return filePaths;
	}

	private String copyToUploads(Uri uri)
	{
		String name = null;
		// DISPLAY_NAME gives the sender's name for the content; with no row or a null value, the
		// URI's last path segment is used instead.
		Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				name = cursor.getString(0);
			cursor.close();
		}
		if (name == null)
			name = uri.getLastPathSegment();

		// Only the last segment of the sender's name is kept, so the copy stays in the uploads folder.
		File destFile = new File(FileProxy.getUploadsFolder(), new File(name).getName());
		try
		{
			InputStream in = getContentResolver().openInputStream(uri);
			// FileOutputStream truncates, so a file of the same name already in the uploads folder
			// is replaced.
			OutputStream out = new FileOutputStream(destFile);
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KB blocks until read returns -1 at the end of the stream.
			while ((read = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			return destFile.getAbsolutePath();
		}
		catch (IOException e)
		{
			ALog.out(e.toString());
			// A failed copy yields null, and receivedFilePaths leaves that URI out.
			return null;
		}
	}

	private String saveText(String text)
	{
		File destFile = new File(FileProxy.getUploadsFolder(), Utils.generateFilename("txt"));
		try
		{
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(destFile), Charset.forName("UTF-8"));
			writer.write(text);
			writer.close();
			return destFile.getAbsolutePath();
		}
		catch (IOException e)
		{
			ALog.out(e.toString());
			return null;
		}
	}
}
