/*
 * Lets a caller pick a file and returns its file URI as the activity result. The result is set to
 * cancelled at start, so leaving without a choice reports a cancel. It starts with a retained
 * devices fragment. Choosing a device or a folder pushes a picker-only folder browser onto the
 * back stack, so Back walks up the chain. A local file finishes at once, and a file that needs a
 * download finishes only after a download dialog succeeds.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.DevicesFragment;
import com.norraria.lib.fragment.DownloadDialogFragment;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.SkinManager;

import java.io.File;

public class FilePickerActivity extends BaseFragmentActivity implements FolderBrowseFragment.OnResourceSelectedListener, DevicesFragment.OnDeviceSelectedListener
{
    /**
     * Only the first pushed entry carries this name. Later ones are unnamed.
     */
    private static final String INITIAL_BACKSTACK_NAME = "bs1";
    private static final String FRAGMENT_TAG = "picker-tag";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActionBarTitle(SkinManager.getProductName(this));

        // The canceled result holds until completePicker replaces it, including after a failed
        // download.
        setResult(RESULT_CANCELED);

        // The retained devices fragment survives reconfiguration and is found again by tag, so it
        // is reattached rather than added twice.
        DevicesFragment devicesFrag = (DevicesFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (devicesFrag == null)
        {
            devicesFrag = new DevicesFragment();
            devicesFrag.setRetainInstance(true);
            devicesFrag.setHasOptionsMenu(true);
            ft.add(android.R.id.content, devicesFrag, FRAGMENT_TAG);
        }
        else
        {
            ft.attach(devicesFrag);
        }

        ft.commit();
    }

    @Override
    public void onRootWasListed(ResourceObject root)
    {
    }

    @Override
    public void onResourceSelected(final ResourceObject res)
    {
        // Folders are pushed as a new browser fragment, files end the pick, and files that need a
        // download are downloaded first.
        if (res.isFolder())
        {
            // We need to push that sub resource
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The enter and exit animations slide the new folder in from the side, and the pop
            // animations reverse them when Back is pressed.
            ft.setCustomAnimations
                    (
                            R.anim.fragment_slide_left_enter,
                            R.anim.fragment_slide_left_exit,
                            R.anim.fragment_slide_right_enter,
                            R.anim.fragment_slide_right_exit
                    );

            FolderBrowseFragment folderFrag = FolderBrowseFragment.newInstance(res.getResourceID());
            folderFrag.setPickerOnly(true);
            folderFrag.setHasOptionsMenu(true);
            // Each folder fragment is tagged with its resource ID.
            ft.replace(android.R.id.content, folderFrag, res.getResourceID());

            // save it to the stack if this is the first replace
            String backStateName = (getSupportFragmentManager().getBackStackEntryCount() == 0) ? INITIAL_BACKSTACK_NAME : null;
            ft.addToBackStack(backStateName);

            ft.commit();
        }
        else if (!res.needsDownload())
        {
            completePicker(res);
        }
        else
        {
            // The dialog is shown with id 0. When the download succeeds, the picker finishes with
            // the downloaded resource.
            DownloadDialogFragment.show(this, res, 0, new DownloadDialogFragment.DownloadDialogListener()
            {
                @Override
                public void downloadComplete(ResourceObject resource, int id)
                {
                    completePicker(resource);
                }

                @Override
                public void downloadFailed(ResourceObject resource, int id, boolean failedLocalFile)
                {
                    // On failure the picker stays open and the result stays canceled, so the user
                    // can pick again.
                    Toast.makeText(FilePickerActivity.this, R.string.there_was_an_error_with_the_request_please_try_again_, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onDeviceSelected(DeviceObject device)
    {
        // We need to push that device root
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations
                (
                        R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit
                );

        FolderBrowseFragment folderFrag = FolderBrowseFragment.newDeviceInstance(device);
        folderFrag.setPickerOnly(true);
        folderFrag.setHasOptionsMenu(true);
        // The device's root folder fragment is tagged with the root resource ID.
        ft.replace(android.R.id.content, folderFrag, device.getRootResourceID());

        // save it to the stack if this is the first replace
        String backStateName = (getSupportFragmentManager().getBackStackEntryCount() == 0) ? INITIAL_BACKSTACK_NAME : null;
        ft.addToBackStack(backStateName);

        ft.commit();
    }

    private void completePicker(ResourceObject res)
    {
        // return the file uri results
        Intent resultIntent = new Intent();
        // Uri.fromFile gives a file-scheme URI for the resource's local path, which is the only
        // data the caller gets back.
        resultIntent.setData(Uri.fromFile(new File(res.localPath())));
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
