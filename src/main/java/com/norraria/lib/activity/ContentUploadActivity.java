/*
 * Base activity that uploads a list of local file paths into a remote folder. The target folder
 * comes from a resource ID in the launching intent, which createUploadIntent builds and onCreate
 * resolves through DataEngine. goToNextStep uploads each path through UploadService once the
 * current device is known. When there is no target folder, it instead fetches the sync folder and
 * opens the folder picker, whose RESULT_FOLDER_PICKED result makes this screen finish with the
 * same code.
 */
package com.norraria.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.ArrayList;

public class ContentUploadActivity extends BaseFragmentActivity
{
	public static final String EXTRA_ROOT_RESOURCE_ID = "root_id";
	private ResourceObject rootResource;

	/**
	 * Null when the intent carried no ID or when DataEngine returned nothing for it; goToNextStep
	 * then opens the folder picker instead of uploading.
	 */
	final ResourceObject getRootResource()
	{
		return rootResource;
	}

	/**
	 * Creates a useful {@link Intent} to launch this activity
	 * @param context
	 * @param parent to locate the folder in which to upload. If null, it will launch folder picker
	 * @param clazz pass the appropriate class that launches the correct activity
	 */
	public static Intent createUploadIntent(Context context, ResourceObject parent, Class<? extends ContentUploadActivity> clazz)
	{
		Intent intent = new Intent(context, clazz);

		if (parent != null)
		{
			intent.putExtra(EXTRA_ROOT_RESOURCE_ID, parent.getResourceID());
		}

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String rootId = getIntent().getStringExtra(EXTRA_ROOT_RESOURCE_ID);
		if (rootId != null)
		{
			rootResource = DataEngine.getEngine().resourceForID(rootId);
		}
	}

	public final void goToNextStep(final ArrayList<String> filePaths)
	{
		// A null or empty path list only shows the upload error toast.
		if (filePaths != null && filePaths.size() > 0)
		{
			if (getRootResource() != null)
			{
				WebSession.getInstance().getOrFetchCurrentDevice(new WebSession.DeviceRootListener()
				{
					@Override
					public void gotDeviceRoot(DeviceObject device)
					{
						// A null device starts no uploads, but the screen still finishes with
						// RESULT_FOLDER_PICKED.
						if (device != null)
						{
							for (String filePath : filePaths)
							{
								// One upload is started per path, in list order, all into the same
								// root folder.
								UploadService.startUpload(getApplicationContext(), device, filePath, getRootResource().getResourceID());
							}
						}

						// The same result code is checked in onActivityResult below.
						ContentUploadActivity.this.setResult(FolderResourceActivity.RESULT_FOLDER_PICKED);
						ContentUploadActivity.this.finish();
					}

					@Override
					public void failedToGetDeviceRoot()
					{
						// On failure the screen shows a toast and stays open, so the user can try
						// again.
						ALog.out();
						Toast.makeText(ContentUploadActivity.this, R.string.upload_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
			else
			{
				WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener()
				{
					@Override
					public void gotSyncFolder(ResourceObject syncRoot)
					{
						FolderResourceActivity.startFolderPicker(ContentUploadActivity.this, syncRoot, filePaths);
					}

					@Override
					public void failedToGetSyncFolder()
					{
						ALog.out();
						Toast.makeText(ContentUploadActivity.this, R.string.upload_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		else
		{
			ALog.out();
			Toast.makeText(ContentUploadActivity.this, R.string.upload_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int requestResult, Intent data)
	{
		super.onActivityResult(requestCode, requestResult, data);

		// Only a folder actually picked in the picker closes this screen, and it passes the same
		// result code on to its own caller.
		if (requestCode == FolderResourceActivity.REQUEST_FOLDER_PICKER && requestResult == FolderResourceActivity.RESULT_FOLDER_PICKED)
		{
			setResult(FolderResourceActivity.RESULT_FOLDER_PICKED);
			finish();
		}
	}

}
