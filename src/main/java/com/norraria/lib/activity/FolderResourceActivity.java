/*
 * Each folder level is a FolderBrowseFragment tagged with its resource id and pushed on the back
 * stack, so Back walks up again. The choose button acts on the fragment currently in the
 * container. With move ids it asks the web service to move those resources there; otherwise it
 * starts one UploadService upload per file path for the current device. The start methods pick the
 * mode by which extra they fill, and the result stays RESULT_CANCELED until the work has been
 * handed off.
 */
package com.norraria.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListenerImpl;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Lets the user walk the folders under a root and pick one, either as the target of file uploads
 * or as the destination of a move. Started for request 121; a finished pick answers 123.
 */
public class FolderResourceActivity extends BaseFragmentActivity implements FolderBrowseFragment.OnResourceSelectedListener,
		View.OnClickListener
{
	private static final String EXTRA_ROOT_RESOURCE_ID = "root_id";
	private static final String EXTRA_FILE_PATHS = "file_paths";
	/**
	 * The start methods fill only one of the file-path and move-id extras; a non-null move list is
	 * what selects move mode.
	 */
	private static final String EXTRA_MOVE_RESOURCE_IDS = "move_ids";
	/**
	 * Package-private, so callers in this package compare against these codes; uploads and moves
	 * use the same request code.
	 */
	static final int REQUEST_FOLDER_PICKER = 121;
	static final int RESULT_FOLDER_PICKED = 123;

	private ArrayList<String> mFilePaths;
	private ArrayList<String> mMoveIDs;
	private Button mChooseButton;
	private WebServiceClient mApiClient;

	/**
	 * Wraps the single path in a list so both upload entry points build the same intent.
	 */
	public static void startFolderPicker(Activity activity, ResourceObject root, String filePath)
	{
		ArrayList<String> filePaths = new ArrayList<String>();
		filePaths.add(filePath);
		startFolderPicker(activity, root, filePaths);
	}

	public static void startFolderPicker(Activity activity, ResourceObject root, ArrayList<String> filePaths)
	{
		Intent intent = new Intent(activity, FolderResourceActivity.class);
		intent.putExtra(EXTRA_ROOT_RESOURCE_ID, root.getResourceID());
		intent.putStringArrayListExtra(EXTRA_FILE_PATHS, filePaths);
		activity.startActivityForResult(intent, REQUEST_FOLDER_PICKER);
	}

	public static void startMoveFolderPicker(Activity activity, ResourceObject root, ArrayList<String> resourceIDs)
	{
		Intent intent = new Intent(activity, FolderResourceActivity.class);
		intent.putExtra(EXTRA_ROOT_RESOURCE_ID, root.getResourceID());
		intent.putStringArrayListExtra(EXTRA_MOVE_RESOURCE_IDS, resourceIDs);
		activity.startActivityForResult(intent, REQUEST_FOLDER_PICKER);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_folder_picker);

		// A missing extra reads back as null, which onCreate, onClick and uploadTo treat as that
		// mode being absent.
		mFilePaths = getIntent().getStringArrayListExtra(EXTRA_FILE_PATHS);
		mMoveIDs = getIntent().getStringArrayListExtra(EXTRA_MOVE_RESOURCE_IDS);

		mChooseButton = findViewById(R.id.btn_folder_picker_choose);
		mChooseButton.setText(mMoveIDs != null ? R.string.move_here : R.string.upload_here);
		mChooseButton.setOnClickListener(this);
		findViewById(R.id.btn_folder_picker_cancel).setOnClickListener(this);

		// Set first, so any exit before a finished pick, including Back or the cancel button,
		// reports cancelled.
		setResult(RESULT_CANCELED);
		// After recreation the fragment manager restores the whole stack of levels, so the root is
		// added only on first creation.
		if (savedInstanceState == null)
		{
			String rootID = getIntent().getStringExtra(EXTRA_ROOT_RESOURCE_ID);
			FolderBrowseFragment frag = newFolderFragment(rootID);
			// Tagged with the root id, the same way deeper levels are tagged with their own ids.
			getSupportFragmentManager().beginTransaction().add(R.id.folder_picker_container, frag, rootID).commit();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The client exists only if a move was attempted.
		if (mApiClient != null)
		{
			mApiClient.clear();
		}
	}

	/**
	 * Only folders are listed, and never the resources being moved, so a folder cannot be moved
	 * into itself.
	 */
	private FolderBrowseFragment newFolderFragment(String resourceID)
	{
		FolderBrowseFragment frag = FolderBrowseFragment.newInstance(resourceID, BaseResourceObject.ResourceType.ResourceTypeFolder, mMoveIDs);
		// Picker-only mode and the options menu are set before the fragment is added, for the root
		// and every deeper level alike.
		frag.setPickerOnly(true);
		frag.setHasOptionsMenu(true);
		return frag;
	}

	@Override
	public void onRootWasListed(ResourceObject rootResource)
	{
	}

	@Override
	public void onResourceSelected(ResourceObject resource)
	{
		// Selections that are not folders do nothing.
		if (resource.isFolder())
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter,
					R.anim.fragment_slide_right_exit);
			// Replace together with addToBackStack lets Back pop to the parent level, running the
			// reverse slide animations.
			ft.replace(R.id.folder_picker_container, newFolderFragment(resource.getResourceID()), resource.getResourceID());
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_folder_picker_cancel)
		{
			finish();
		}
		else if (v.getId() == R.id.btn_folder_picker_choose)
		{
			// The fragment in the container is the level on screen, and its root resource is the
			// folder that level lists.
			FolderBrowseFragment frag = (FolderBrowseFragment) getSupportFragmentManager().findFragmentById(R.id.folder_picker_container);
			// If that level has no root resource yet, the tap does nothing.
			if (frag != null && frag.getRootResource() != null)
			{
				if (mMoveIDs != null)
				{
					moveTo(frag.getRootResource());
				}
				else
				{
					uploadTo(frag.getRootResource());
				}
			}
		}
	}

	private void uploadTo(final ResourceObject folder)
	{
		// The current device is resolved first because each upload is started for a device.
		WebSession.getInstance().getOrFetchCurrentDevice(new WebSession.DeviceRootListener()
		{
			@Override
			public void gotDeviceRoot(DeviceObject device)
			{
				// A null device still finishes with RESULT_FOLDER_PICKED, with no uploads started.
				if (device != null && mFilePaths != null)
				{
					for (String filePath : mFilePaths)
					{
						// One upload per path, all into the same folder; three paths start three
						// uploads.
						UploadService.startUpload(getApplicationContext(), device, filePath, folder.getResourceID());
					}
				}
				setResult(RESULT_FOLDER_PICKED);
				finish();
			}

			@Override
			public void failedToGetDeviceRoot()
			{
				ALog.out();
				// On failure the picker stays open with its result still cancelled, so the user
				// can choose again.
				Toast.makeText(FolderResourceActivity.this, R.string.upload_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Resources the engine no longer knows are left out. The button stays disabled until the
	 * server answers; a failed request leaves the picker open for another try.
	 */
	private void moveTo(ResourceObject folder)
	{
		ArrayList<ResourceObject> resources = new ArrayList<ResourceObject>();
		for (String id : mMoveIDs)
		{
			ResourceObject resource = DataEngine.getEngine().resourceForID(id);
			if (resource != null)
			{
				resources.add(resource);
			}
		}
		// The client is created once and reused if the user retries after a failed move.
		if (mApiClient == null)
		{
			mApiClient = new WebServiceClient(WebSession.getInstance());
			mApiClient.setListener(new WebServiceClientListenerImpl()
			{
				@Override
				public void movedResources(boolean success, Collection<ResourceObject> moved, Collection<ResourceObject> notMoved,
						ResourceObject fromFolder, ResourceObject toFolder)
				{
					movedResourcesResult(success, notMoved, fromFolder, toFolder);
				}
			});
		}
		// Disabled before the request so a second tap cannot send the move twice;
		// movedResourcesResult enables it again only on failure.
		mChooseButton.setEnabled(false);
		// If every id was dropped, the request is still sent with an empty list.
		mApiClient.moveResources(resources, folder);
	}

	private void movedResourcesResult(boolean success, Collection<ResourceObject> notMoved, ResourceObject fromFolder, ResourceObject toFolder)
	{
		if (!success)
		{
			mChooseButton.setEnabled(true);
			Toast.makeText(this, R.string.there_was_an_error_with_the_request_please_try_again_, Toast.LENGTH_SHORT).show();
			return;
		}
		// A partial move still counts as success: the user is told, but the picker closes with
		// RESULT_FOLDER_PICKED.
		if (notMoved != null && notMoved.size() > 0)
		{
			Toast.makeText(this, R.string.some_items_could_not_be_moved, Toast.LENGTH_SHORT).show();
		}
		// The browsers showing either folder list it again from the server.
		for (ResourceObject folder : new ResourceObject[] { fromFolder, toFolder })
		{
			// One broadcast per known folder, so a move whose source and destination are both
			// known sends two.
			if (folder != null)
			{
				Intent refresh = new Intent(FolderBrowseFragment.INTENT_REFRESH_REQUIRED);
				refresh.putExtra(FolderBrowseFragment.EXTRA_INTENT_REFRESH_ID, folder.getResourceID());
				sendBroadcast(refresh);
			}
		}
		setResult(RESULT_FOLDER_PICKED);
		finish();
	}
}
